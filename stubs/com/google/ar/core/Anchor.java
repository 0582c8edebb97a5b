// Substituto simples do ARCore de um celular (com.google.ar.core), que aqui não roda: um
// aparelho com ARCore instalado cuja câmera olha uma parede lisa a 1 m, achada como plano.
package com.google.ar.core;

/** Fica rastreada, no mesmo ponto da parede, até ser solta. */
public class Anchor {
    private final Pose pose;
    private volatile boolean solta;

    Anchor(Pose pose) { this.pose = pose; }

    public Pose getPose() { return pose; }
    public TrackingState getTrackingState() { return solta ? TrackingState.STOPPED : TrackingState.TRACKING; }
    public void detach() { solta = true; }
}
