// Substituto da biblioteca WebRTC do Android (org.webrtc), que não carrega numa JVM de desktop:
// só os membros que os plugins chamam, repassando o trabalho de verdade à webrtc-java.
package org.webrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
