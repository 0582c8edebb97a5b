// Substituto simples do ARCore de um celular (com.google.ar.core), que aqui não roda: um
// aparelho com ARCore instalado cuja câmera olha uma parede lisa a 1 m, achada como plano.
package com.google.ar.core;

public class HitResult {
    private final Trackable alvo;
    private final Pose pose;

    HitResult(Trackable alvo, Pose pose) { this.alvo = alvo; this.pose = pose; }

    public Trackable getTrackable() { return alvo; }
    public Pose getHitPose() { return pose; }
    public Anchor createAnchor() { return new Anchor(pose); }
}
