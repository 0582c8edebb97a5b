// Substituto simples de uma peça do aparelho que só existe no Android (org.webrtc):
// a webrtc-java não usa GL: contexto EGL sem efeito.
package org.webrtc;

public class EglBase {
    public static final int[] CONFIG_PIXEL_BUFFER = {};

    public interface Context {}

    private final Context contexto = new Context() {};

    public static EglBase create() { return new EglBase(); }
    public static EglBase create(Context compartilhado, int[] config) { return new EglBase(); }

    public Context getEglBaseContext() { return contexto; }
    public void createDummyPbufferSurface() {}
    public void makeCurrent() {}
    public void release() {}
}
