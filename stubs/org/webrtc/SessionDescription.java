// Substituto da biblioteca WebRTC do Android (org.webrtc), que não carrega numa JVM de desktop:
// só os membros que os plugins chamam, repassando o trabalho de verdade à webrtc-java.
package org.webrtc;

import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;

public class SessionDescription {
    public enum Type { OFFER, PRANSWER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    static SessionDescription de(RTCSessionDescription d) {
        if (d == null) return null;
        Type t = d.sdpType == RTCSdpType.OFFER ? Type.OFFER
            : d.sdpType == RTCSdpType.PR_ANSWER ? Type.PRANSWER : Type.ANSWER;
        return new SessionDescription(t, d.sdp);
    }

    RTCSessionDescription nativa() {
        RTCSdpType t = type == Type.OFFER ? RTCSdpType.OFFER
            : type == Type.PRANSWER ? RTCSdpType.PR_ANSWER : RTCSdpType.ANSWER;
        return new RTCSessionDescription(t, description);
    }
}
