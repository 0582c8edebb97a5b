// Substituto simples de uma peça do aparelho que só existe no Android (org.webrtc):
// a tela do celular via MediaProjection: entrega quadros I420 do tamanho pedido, na taxa
// pedida, ao observador até parar. pararProjecao() faz o papel do sistema encerrando a projeção
// (o "Parar de compartilhar" do aparelho): a captura para e o callback recebe onStop.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid {
    private static volatile ScreenCapturerAndroid atual;

    private final MediaProjection.Callback aoParar;
    private CapturerObserver observador;
    private volatile int largura, altura, fps;
    private volatile Thread tela;

    public ScreenCapturerAndroid(Intent permissao, MediaProjection.Callback aoParar) { this.aoParar = aoParar; }

    public void initialize(SurfaceTextureHelper ajudante, Context ctx, CapturerObserver observador) {
        this.observador = observador;
    }

    /**
     * Unlike Android, which ignores fps and sends texture frames, this stub sends I420 frames
     * paced by fps.
     */
    public synchronized void startCapture(int largura, int altura, int fps) {
        changeCaptureFormat(largura, altura, fps);
        atual = this;
        tela = new Thread(this::capturar, "tela-do-aparelho");
        tela.setDaemon(true);
        tela.start();
    }

    public void changeCaptureFormat(int largura, int altura, int fps) {
        this.largura = largura;
        this.altura = altura;
        this.fps = fps;
    }

    public synchronized void stopCapture() throws InterruptedException {
        Thread t = tela;
        tela = null;
        if (atual == this) atual = null;
        if (t != null && t != Thread.currentThread()) t.join();
    }

    public void dispose() {}

    /** O sistema encerra a projeção em curso. */
    public static void pararProjecao() throws InterruptedException {
        ScreenCapturerAndroid c = atual;
        if (c == null) return;
        c.stopCapture();
        c.aoParar.onStop();
    }

    // A tela: fundo cinza com uma faixa clara que desce a cada quadro.
    private void capturar() {
        long n = 0;
        while (tela == Thread.currentThread()) {
            int w = largura, h = altura;
            JavaI420Buffer b = JavaI420Buffer.allocate(w, h);
            for (int y = 0; y < h; y++) {
                byte luz = (byte) (Math.abs(y - n * 8 % h) < 16 ? 235 : 128);
                for (int x = 0; x < w; x++) b.getDataY().put(y * b.getStrideY() + x, luz);
            }
            for (int i = 0; i < b.getStrideU() * ((h + 1) / 2); i++) {
                b.getDataU().put(i, (byte) 128);
                b.getDataV().put(i, (byte) 128);
            }
            VideoFrame q = new VideoFrame(b, 0, System.nanoTime());
            observador.onFrameCaptured(q);
            q.release();
            n++;
            try { Thread.sleep(1000 / Math.max(1, fps)); } catch (InterruptedException e) { return; }
        }
    }
}
