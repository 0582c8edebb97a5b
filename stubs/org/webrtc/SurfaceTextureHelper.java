// Substituto simples de uma peça do aparelho que só existe no Android (org.webrtc):
// a textura da GPU onde a tela é capturada.
package org.webrtc;

public class SurfaceTextureHelper {
    /**
     * Unlike Android, this makes no GL thread or texture.
     */
    public static SurfaceTextureHelper create(String nome, EglBase.Context egl) { return new SurfaceTextureHelper(); }

    public void dispose() {}
}
