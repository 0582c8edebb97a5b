// Substituto da biblioteca WebRTC do Android (org.webrtc), que não carrega numa JVM de desktop:
// só os membros que os plugins chamam, repassando o trabalho de verdade à webrtc-java.
package org.webrtc;

public class RtpReceiver {
    public final dev.onvoid.webrtc.RTCRtpReceiver nativo;

    RtpReceiver(dev.onvoid.webrtc.RTCRtpReceiver nativo) { this.nativo = nativo; }
}
