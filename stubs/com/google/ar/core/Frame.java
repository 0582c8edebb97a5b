// Substituto simples do ARCore de um celular (com.google.ar.core), que aqui não roda: um
// aparelho com ARCore instalado cuja câmera olha uma parede lisa a 1 m, achada como plano.
package com.google.ar.core;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Um quadro: a imagem da câmera (640x480, paisagem) aparece girada 90° na tela em retrato do
 * tamanho dado em setDisplayGeometry.
 */
public class Frame {
    static final int LARGURA = 640, ALTURA = 480;

    private final Camera camera;
    private final Plane parede;
    private final int largura, altura;

    Frame(Camera camera, Plane parede, int largura, int altura) {
        this.camera = camera;
        this.parede = parede;
        this.largura = largura;
        this.altura = altura;
    }

    public Camera getCamera() { return camera; }

    public Image acquireCameraImage() { return new ImagemDaCamera(); }

    public void transformCoordinates2d(Coordinates2d de, float[] entrada, Coordinates2d para, float[] saida) {
        for (int i = 0; i + 1 < entrada.length; i += 2) {
            float x = entrada[i], y = entrada[i + 1];
            if (de == para) { saida[i] = x; saida[i + 1] = y; }
            else if (de == Coordinates2d.IMAGE_PIXELS) {
                saida[i] = (1f - y / ALTURA) * largura;
                saida[i + 1] = x / LARGURA * altura;
            } else {
                saida[i] = y / altura * LARGURA;
                saida[i + 1] = (1f - x / largura) * ALTURA;
            }
        }
    }

    /** O raio do ponto da tela até a parede. */
    public List<HitResult> hitTest(float x, float y) {
        if (camera.getTrackingState() != TrackingState.TRACKING) return Collections.emptyList();
        float ndcX = 2f * x / largura - 1f, ndcY = 1f - 2f * y / altura;
        float px = ndcX * Camera.TAN_MEIO_CAMPO * camera.aspecto() * -Plane.Z;
        float py = ndcY * Camera.TAN_MEIO_CAMPO * -Plane.Z;
        List<HitResult> r = new ArrayList<>();
        r.add(new HitResult(parede, new Pose(px, py, Plane.Z)));
        return r;
    }

    /** A parede já é achada como plano: nada a estimar. */
    public List<HitResult> hitTestInstantPlacement(float x, float y, float distancia) {
        // Always empty here, while ARCore returns instant placement hits when that mode is on.
        return Collections.emptyList();
    }

    // A cena lisa: cinza médio, sem cor (YUV_420_888 em três planos).
    private static final class ImagemDaCamera extends Image {
        private final Plane[] planos = { new Plano(LARGURA, ALTURA, 120), new Plano(LARGURA / 2, ALTURA / 2, 128),
            new Plano(LARGURA / 2, ALTURA / 2, 128) };

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return LARGURA; }
        @Override public int getHeight() { return ALTURA; }
        @Override public long getTimestamp() { return System.nanoTime(); }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planos; }
        /**
         * Does nothing here. ARCore camera images must be closed, and acquiring too many unclosed
         * ones throws.
         */
        @Override public void close() {}
    }

    private static final class Plano extends Image.Plane {
        private final int passo;
        private final ByteBuffer dados;

        Plano(int largura, int altura, int valor) {
            passo = largura;
            byte[] b = new byte[largura * altura];
            java.util.Arrays.fill(b, (byte) valor);
            dados = ByteBuffer.wrap(b);
        }

        @Override public int getRowStride() { return passo; }
        @Override public int getPixelStride() { return 1; }
        @Override public ByteBuffer getBuffer() { return dados; }
    }
}
