// Substituto simples do ARCore de um celular (com.google.ar.core), que aqui não roda: um
// aparelho com ARCore instalado cuja câmera olha uma parede lisa a 1 m, achada como plano.
package com.google.ar.core;

public class Pose {
    private final float x, y, z;

    Pose(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }

    public float tx() { return x; }
    public float ty() { return y; }
    public float tz() { return z; }
}
