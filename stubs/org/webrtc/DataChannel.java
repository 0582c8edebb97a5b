// Substituto da biblioteca WebRTC do Android (org.webrtc), que não carrega numa JVM de desktop:
// só os membros que os plugins chamam, repassando o trabalho de verdade à webrtc-java.
package org.webrtc;

public class DataChannel {
    public final dev.onvoid.webrtc.RTCDataChannel nativo;

    DataChannel(dev.onvoid.webrtc.RTCDataChannel nativo) { this.nativo = nativo; }
}
