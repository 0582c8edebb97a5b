// Substituto simples do ARCore de um celular (com.google.ar.core), que aqui não roda: um
// aparelho com ARCore instalado cuja câmera olha uma parede lisa a 1 m, achada como plano.
package com.google.ar.core;

public class Config {
    public enum PlaneFindingMode { DISABLED, HORIZONTAL, VERTICAL, HORIZONTAL_AND_VERTICAL }
    public enum InstantPlacementMode { DISABLED, LOCAL_Y_UP }
    public enum FocusMode { FIXED, AUTO }
    public enum DepthMode { DISABLED, AUTOMATIC }

    public Config(Session sessao) {}

    /**
     * The mode is ignored here; ARCore's Config keeps it.
     */
    public Config setPlaneFindingMode(PlaneFindingMode m) { return this; }
    public Config setInstantPlacementMode(InstantPlacementMode m) { return this; }
    public Config setFocusMode(FocusMode m) { return this; }
    public Config setDepthMode(DepthMode m) { return this; }
}
