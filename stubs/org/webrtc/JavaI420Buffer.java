// Substituto da biblioteca WebRTC do Android (org.webrtc), que não carrega numa JVM de desktop:
// só os membros que os plugins chamam, repassando o trabalho de verdade à webrtc-java.
package org.webrtc;

import dev.onvoid.webrtc.media.video.NativeI420Buffer;

import java.nio.ByteBuffer;

/** Os planos são a memória do buffer nativo: o que se pinta neles vai no vídeo. */
public class JavaI420Buffer {
    final NativeI420Buffer nativo;

    private JavaI420Buffer(NativeI420Buffer nativo) { this.nativo = nativo; }

    public static JavaI420Buffer allocate(int largura, int altura) {
        return new JavaI420Buffer(NativeI420Buffer.allocate(largura, altura));
    }

    public ByteBuffer getDataY() { return nativo.getDataY(); }
    public ByteBuffer getDataU() { return nativo.getDataU(); }
    public ByteBuffer getDataV() { return nativo.getDataV(); }
    public int getStrideY() { return nativo.getStrideY(); }
    public int getStrideU() { return nativo.getStrideU(); }
    public int getStrideV() { return nativo.getStrideV(); }
}
