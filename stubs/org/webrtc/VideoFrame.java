// Substituto da biblioteca WebRTC do Android (org.webrtc), que não carrega numa JVM de desktop:
// só os membros que os plugins chamam, repassando o trabalho de verdade à webrtc-java.
package org.webrtc;

public class VideoFrame {
    final dev.onvoid.webrtc.media.video.VideoFrame nativo;

    /**
     * Only I420 buffers here; Android takes any Buffer.
     */
    public VideoFrame(JavaI420Buffer buffer, int rotation, long timestampNs) {
        nativo = new dev.onvoid.webrtc.media.video.VideoFrame(buffer.nativo, rotation, timestampNs);
    }

    VideoFrame(dev.onvoid.webrtc.media.video.VideoFrame nativo) { this.nativo = nativo; }

    public void release() { nativo.release(); }
}
