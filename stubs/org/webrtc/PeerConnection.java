// Substituto da biblioteca WebRTC do Android (org.webrtc), que não carrega numa JVM de desktop:
// só os membros que os plugins chamam, repassando o trabalho de verdade à webrtc-java.
package org.webrtc;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCPeerConnectionState;
import dev.onvoid.webrtc.RTCRtpReceiver;
import dev.onvoid.webrtc.RTCRtpSender;
import dev.onvoid.webrtc.RTCRtpTransceiver;
import dev.onvoid.webrtc.RTCRtpTransceiverDirection;
import dev.onvoid.webrtc.RTCRtpTransceiverInit;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.RTCSignalingState;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import dev.onvoid.webrtc.media.audio.AudioOptions;
import dev.onvoid.webrtc.media.video.CustomVideoSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Wraps a webrtc-java RTCPeerConnection behind the Android org.webrtc API, converting its states,
 * candidates and streams into the Android types.
 */
public class PeerConnection {
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public static class IceServer {
        final RTCIceServer nativo = new RTCIceServer();

        public static Builder builder(String url) { return builder(Collections.singletonList(url)); }
        public static Builder builder(List<String> urls) { return new Builder(urls); }

        public static class Builder {
            private final IceServer s = new IceServer();

            Builder(List<String> urls) { s.nativo.urls = new ArrayList<>(urls); }
            public Builder setUsername(String u) { s.nativo.username = u; return this; }
            public Builder setPassword(String p) { s.nativo.password = p; return this; }
            public IceServer createIceServer() { return s; }
        }
    }

    /** A webrtc-java só conhece o Unified Plan. */
    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        final List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    /**
     * Every callback here has an empty default, unlike the Android library, where most Observer
     * methods are abstract and must be implemented.
     */
    public interface Observer {
        default void onSignalingChange(SignalingState s) {}
        default void onIceConnectionChange(IceConnectionState s) {}
        default void onIceConnectionReceivingChange(boolean recebendo) {}
        default void onIceGatheringChange(IceGatheringState s) {}
        default void onIceCandidate(IceCandidate c) {}
        default void onIceCandidatesRemoved(IceCandidate[] c) {}
        default void onAddStream(MediaStream s) {}
        default void onRemoveStream(MediaStream s) {}
        default void onDataChannel(DataChannel d) {}
        default void onRenegotiationNeeded() {}
        default void onAddTrack(RtpReceiver r, MediaStream[] s) {}
        default void onConnectionChange(PeerConnectionState s) {}
    }

    private final PeerConnectionFactory fabrica;
    private final RTCPeerConnection nativa;

    PeerConnection(PeerConnectionFactory fabrica, RTCConfiguration cfg, Observer obs) {
        this.fabrica = fabrica;
        dev.onvoid.webrtc.RTCConfiguration c = new dev.onvoid.webrtc.RTCConfiguration();
        for (IceServer s : cfg.iceServers) c.iceServers.add(s.nativo);
        nativa = fabrica.nativa.createPeerConnection(c, new PeerConnectionObserver() {
            @Override public void onSignalingChange(RTCSignalingState s) {
                obs.onSignalingChange(SignalingState.valueOf(s.name().replace("PR_", "PR")));
            }
            @Override public void onIceConnectionChange(RTCIceConnectionState s) {
                obs.onIceConnectionChange(IceConnectionState.valueOf(s.name()));
            }
            @Override public void onIceConnectionReceivingChange(boolean r) { obs.onIceConnectionReceivingChange(r); }
            @Override public void onIceGatheringChange(RTCIceGatheringState s) {
                obs.onIceGatheringChange(IceGatheringState.valueOf(s.name()));
            }
            @Override public void onIceCandidate(RTCIceCandidate c) { obs.onIceCandidate(candidato(c)); }
            @Override public void onIceCandidatesRemoved(RTCIceCandidate[] cs) {
                IceCandidate[] r = new IceCandidate[cs.length];
                for (int i = 0; i < cs.length; i++) r[i] = candidato(cs[i]);
                obs.onIceCandidatesRemoved(r);
            }
            @Override public void onAddStream(dev.onvoid.webrtc.media.MediaStream s) { obs.onAddStream(new MediaStream(s)); }
            @Override public void onRemoveStream(dev.onvoid.webrtc.media.MediaStream s) { obs.onRemoveStream(new MediaStream(s)); }
            @Override public void onDataChannel(dev.onvoid.webrtc.RTCDataChannel d) { obs.onDataChannel(new DataChannel(d)); }
            @Override public void onRenegotiationNeeded() { obs.onRenegotiationNeeded(); }
            @Override public void onAddTrack(RTCRtpReceiver r, dev.onvoid.webrtc.media.MediaStream[] ss) {
                MediaStream[] m = new MediaStream[ss.length];
                for (int i = 0; i < ss.length; i++) m[i] = new MediaStream(ss[i]);
                obs.onAddTrack(new RtpReceiver(r), m);
            }
            @Override public void onConnectionChange(RTCPeerConnectionState s) {
                obs.onConnectionChange(PeerConnectionState.valueOf(s.name()));
            }
        });
    }

    private static IceCandidate candidato(RTCIceCandidate c) {
        return new IceCandidate(c.sdpMid, c.sdpMLineIndex, c.sdp);
    }

    /**
     * Returns nothing in this stub, while the Android method returns the RtpSender for the added
     * track.
     */
    public void addTrack(MediaStreamTrack faixa, List<String> streamIds) {
        nativa.addTrack(faixa.nativa, streamIds);
    }

    /**
     * Returns nothing here, whereas the Android method returns the created RtpTransceiver.
     */
    public void addTransceiver(MediaStreamTrack faixa, RtpTransceiver.RtpTransceiverInit init) {
        RTCRtpTransceiverInit i = new RTCRtpTransceiverInit();
        i.direction = init.direcao;
        nativa.addTransceiver(faixa.nativa, i);
    }

    public void createOffer(SdpObserver obs, MediaConstraints mc) {
        // OfferToReceiveAudio/Video: sem transceptor daquele tipo, a oferta pede para receber.
        if (mc.verdade("OfferToReceiveAudio")) receber("audio");
        if (mc.verdade("OfferToReceiveVideo")) receber("video");
        nativa.createOffer(new RTCOfferOptions(), criado(obs));
    }

    /**
     * The constraints are ignored in this stub, so every answer is created with default options.
     */
    public void createAnswer(SdpObserver obs, MediaConstraints mc) {
        nativa.createAnswer(new RTCAnswerOptions(), criado(obs));
    }

    private void receber(String tipo) {
        for (RTCRtpTransceiver t : nativa.getTransceivers()) {
            dev.onvoid.webrtc.media.MediaStreamTrack f = t.getReceiver().getTrack();
            if (f != null && tipo.equals(f.getKind())) return;
        }
        dev.onvoid.webrtc.media.MediaStreamTrack f = "audio".equals(tipo)
            ? fabrica.nativa.createAudioTrack("recebe-audio", fabrica.nativa.createAudioSource(new AudioOptions()))
            : fabrica.nativa.createVideoTrack("recebe-video", new CustomVideoSource());
        RTCRtpTransceiverInit i = new RTCRtpTransceiverInit();
        i.direction = RTCRtpTransceiverDirection.RECV_ONLY;
        nativa.addTransceiver(f, i).getSender().replaceTrack(null);
        f.dispose();
    }

    private static CreateSessionDescriptionObserver criado(SdpObserver obs) {
        return new CreateSessionDescriptionObserver() {
            @Override public void onSuccess(RTCSessionDescription d) { obs.onCreateSuccess(SessionDescription.de(d)); }
            @Override public void onFailure(String erro) { obs.onCreateFailure(erro); }
        };
    }

    private static SetSessionDescriptionObserver aplicado(SdpObserver obs) {
        return new SetSessionDescriptionObserver() {
            @Override public void onSuccess() { obs.onSetSuccess(); }
            @Override public void onFailure(String erro) { obs.onSetFailure(erro); }
        };
    }

    public void setLocalDescription(SdpObserver obs, SessionDescription sd) {
        nativa.setLocalDescription(sd.nativa(), aplicado(obs));
    }

    public void setRemoteDescription(SdpObserver obs, SessionDescription sd) {
        nativa.setRemoteDescription(sd.nativa(), aplicado(obs));
    }

    public SessionDescription getLocalDescription() { return SessionDescription.de(nativa.getLocalDescription()); }

    public PeerConnectionState connectionState() {
        return PeerConnectionState.valueOf(nativa.getConnectionState().name());
    }

    public IceGatheringState iceGatheringState() {
        return IceGatheringState.valueOf(nativa.getIceGatheringState().name());
    }

    // As faixas locais saem dos transmissores antes de fechar, para poderem ser liberadas depois.
    public void close() {
        try {
            for (RTCRtpSender s : nativa.getSenders()) s.replaceTrack(null);
        } catch (RuntimeException jaFechada) {}
        nativa.close();
    }

    /**
     * Only closes the connection in this stub; the Android dispose also frees the native object
     * after closing it.
     */
    public void dispose() { close(); }
}
