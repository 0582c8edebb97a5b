// Substituto simples de uma peça do aparelho que só existe no Android (org.webrtc):
// a prévia de vídeo na tela do aparelho: uma SurfaceView que recebe os quadros como VideoSink.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public SurfaceViewRenderer(Context ctx) { super(ctx); }

    /**
     * These do nothing here, unlike Android's renderer.
     */
    public void init(EglBase.Context egl, RendererCommon.RendererEvents eventos) {}
    public void setMirror(boolean espelhar) {}
    public void setScalingType(RendererCommon.ScalingType tipo) {}
    public void release() {}

    /** Sem GL aqui: o quadro não é desenhado. */
    @Override
    public void onFrame(VideoFrame quadro) {}
}
