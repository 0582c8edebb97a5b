// Substituto simples do ARCore de um celular (com.google.ar.core), que aqui não roda: um
// aparelho com ARCore instalado cuja câmera olha uma parede lisa a 1 m, achada como plano.
package com.google.ar.core;

/** A parede: o plano z = -1 m, com 4 m x 4 m à frente da câmera. */
public class Plane implements Trackable {
    static final float Z = -1f, METADE = 2f;

    public boolean isPoseInPolygon(Pose p) {
        return Math.abs(p.tx()) <= METADE && Math.abs(p.ty()) <= METADE;
    }
}
