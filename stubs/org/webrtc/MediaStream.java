// Substituto da biblioteca WebRTC do Android (org.webrtc), que não carrega numa JVM de desktop:
// só os membros que os plugins chamam, repassando o trabalho de verdade à webrtc-java.
package org.webrtc;

public class MediaStream {
    public final dev.onvoid.webrtc.media.MediaStream nativo;

    MediaStream(dev.onvoid.webrtc.media.MediaStream nativo) { this.nativo = nativo; }
}
