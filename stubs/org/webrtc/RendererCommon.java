// Substituto simples de uma peça do aparelho que só existe no Android (org.webrtc):
// tipos do renderizador de vídeo.
package org.webrtc;

public class RendererCommon {
    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    public interface RendererEvents {}
}
