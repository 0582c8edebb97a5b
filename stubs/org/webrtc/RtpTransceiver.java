// Substituto da biblioteca WebRTC do Android (org.webrtc), que não carrega numa JVM de desktop:
// só os membros que os plugins chamam, repassando o trabalho de verdade à webrtc-java.
package org.webrtc;

import dev.onvoid.webrtc.RTCRtpTransceiverDirection;

public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }

    public static class RtpTransceiverInit {
        final RTCRtpTransceiverDirection direcao;

        public RtpTransceiverInit(RtpTransceiverDirection direction) {
            direcao = RTCRtpTransceiverDirection.valueOf(direction.name());
        }
    }
}
