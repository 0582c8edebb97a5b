// Substituto simples do ARCore de um celular (com.google.ar.core), que aqui não roda: um
// aparelho com ARCore instalado cuja câmera olha uma parede lisa a 1 m, achada como plano.
package com.google.ar.core;

/** Câmera na origem olhando para -z, com 60° de campo vertical. */
public class Camera {
    static final float TAN_MEIO_CAMPO = (float) Math.tan(Math.toRadians(30));

    private final TrackingState estado;
    private final float aspecto;

    Camera(TrackingState estado, float aspecto) {
        this.estado = estado;
        this.aspecto = aspecto;
    }

    public TrackingState getTrackingState() { return estado; }

    // Perspectiva do OpenGL, em colunas.
    public void getProjectionMatrix(float[] m, int o, float perto, float longe) {
        java.util.Arrays.fill(m, o, o + 16, 0f);
        float f = 1f / TAN_MEIO_CAMPO;
        m[o] = f / aspecto;
        m[o + 5] = f;
        m[o + 10] = (longe + perto) / (perto - longe);
        m[o + 11] = -1f;
        m[o + 14] = 2f * longe * perto / (perto - longe);
    }

    public void getViewMatrix(float[] m, int o) {
        java.util.Arrays.fill(m, o, o + 16, 0f);
        // Always identity here, while ARCore's view matrix follows the tracked device pose.
        m[o] = m[o + 5] = m[o + 10] = m[o + 15] = 1f;
    }

    float aspecto() { return aspecto; }
}
