// Substituto simples do ARCore de um celular (com.google.ar.core), que aqui não roda: um
// aparelho com ARCore instalado cuja câmera olha uma parede lisa a 1 m, achada como plano.
package com.google.ar.core;

import android.content.Context;

/**
 * A sessão: depois de resume, cada update dá um quadro novo; o primeiro ainda não rastreia,
 * como num celular. pause e close encerram.
 */
public class Session {
    private final Plane parede = new Plane();
    private int largura = 1, altura = 1;
    private boolean rodando, fechada;
    private long quadros;

    public Session(Context ctx) {}

    /**
     * Ignored here, while ARCore fills this texture with the camera image on each update.
     */
    public void setCameraTextureName(int textura) {}
    public boolean isDepthModeSupported(Config.DepthMode modo) { return modo == Config.DepthMode.DISABLED; }
    public void configure(Config cfg) {}

    public void setDisplayGeometry(int rotacao, int largura, int altura) {
        this.largura = largura;
        this.altura = altura;
    }

    public synchronized void resume() {
        if (fechada) throw new IllegalStateException("sessão fechada");
        rodando = true;
        quadros = 0;
    }

    public synchronized Frame update() {
        if (!rodando) throw new IllegalStateException("sessão pausada");
        quadros++;
        return new Frame(new Camera(quadros > 1 ? TrackingState.TRACKING : TrackingState.PAUSED,
            (float) largura / altura), parede, largura, altura);
    }

    public synchronized void pause() { rodando = false; }

    public synchronized void close() {
        rodando = false;
        fechada = true;
    }
}
