/*
 * Stands in for the remote browser in tests: a webrtc-java peer connection with a headless audio
 * module. Every instance shares one lazily built factory. As answerer, the peer takes the device's
 * offer through responder. As offerer, it calls ofertarAudio and then aceitar with the device's
 * answer. Both paths hand back complete SDP only after local ICE gathering finishes. Tests watch
 * the conectado future and the received-byte stats, and can attach a consumer for incoming video
 * frames.
 */
package com.seltelor.fappzap;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionFactory;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCPeerConnectionState;
import dev.onvoid.webrtc.RTCRtpTransceiver;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.RTCStatsType;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import dev.onvoid.webrtc.media.audio.AudioOptions;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;
import dev.onvoid.webrtc.media.video.VideoFrame;
import dev.onvoid.webrtc.media.video.VideoTrack;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import com.getcapacitor.JSObject;

import org.json.JSONArray;

/** O colega do outro lado: um par webrtc-java, como o navegador dele. */
class Colega implements AutoCloseable {
    // O servidor de ICE que a página passa: na rede isolada dos testes, sem ninguém ali.
    static final String STUN = "stun:10.203.0.1:3478";
    /**
     * Built once, under the class lock in the constructor, and shared by every instance in the
     * JVM.
     */
    private static PeerConnectionFactory fabrica;

    final RTCPeerConnection pc;
    /**
     * A single count, released the first time gathering reports COMPLETE; local waits on it before
     * reading the SDP.
     */
    private final CountDownLatch iceCompleto = new CountDownLatch(1);
    /**
     * Completed on the first CONNECTED; later completions are no-ops.
     */
    final CompletableFuture<Void> conectado = new CompletableFuture<>();
    /**
     * Volatile because the video sink runs on a WebRTC thread while the test thread sets or clears
     * it.
     */
    private volatile Consumer<VideoFrame> aoReceberQuadro;

    /**
     * Same shape as the config the plugins take: an iceServers array of objects with urls.
     */
    static JSObject configuracao() {
        return new JSObject().put("iceServers",
            new JSONArray().put(new JSObject().put("urls", STUN)));
    }

    /** As opções do colega para TelaNativa e ArNativo: o peer e os servidores de ICE. */
    static JSObject peer(String nome) {
        // Adds the peer name the screen and AR plugins key their connections by.
        return configuracao().put("peer", nome);
    }

    Colega() {
        synchronized (Colega.class) {
            // The headless audio module lets the factory work without real audio hardware.
            if (fabrica == null) fabrica = new PeerConnectionFactory(new HeadlessAudioDeviceModule());
        }
        RTCConfiguration c = new RTCConfiguration();
        RTCIceServer s = new RTCIceServer();
        s.urls = Collections.singletonList(STUN);
        c.iceServers.add(s);
        pc = fabrica.createPeerConnection(c, new PeerConnectionObserver() {
            // Candidates are not forwarded one by one, since the SDP is read only after gathering
            // is complete.
            @Override public void onIceCandidate(RTCIceCandidate c) {}
            @Override public void onIceGatheringChange(RTCIceGatheringState e) {
                if (e == RTCIceGatheringState.COMPLETE) iceCompleto.countDown();
            }
            @Override public void onConnectionChange(RTCPeerConnectionState e) {
                if (e == RTCPeerConnectionState.CONNECTED) conectado.complete(null);
            }
            @Override public void onTrack(RTCRtpTransceiver t) {
                // Only video tracks get a sink; incoming audio is measured through stats instead.
                if (t.getReceiver().getTrack() instanceof VideoTrack)
                    ((VideoTrack) t.getReceiver().getTrack()).addSink(q -> {
                        Consumer<VideoFrame> c = aoReceberQuadro;
                        // Releasing in finally frees each frame even when no consumer is set or
                        // the consumer throws.
                        try { if (c != null) c.accept(q); } finally { q.release(); }
                    });
            }
        });
    }

    /** Cada quadro de vídeo que chega (vale só durante a chamada). */
    void aoReceber(Consumer<VideoFrame> c) { aoReceberQuadro = c; }

    /** Responde à oferta do aparelho com o SDP completo (sem trickle). */
    String responder(String oferta) throws Exception {
        // The remote offer must be applied before createAnswer can produce a matching answer.
        aplicar(true, new RTCSessionDescription(RTCSdpType.OFFER, oferta));
        CompletableFuture<RTCSessionDescription> r = new CompletableFuture<>();
        pc.createAnswer(new RTCAnswerOptions(), criado(r));
        return local(r);
    }

    /** Oferece uma chamada de áudio ao aparelho. */
    String ofertarAudio() throws Exception {
        // The audio track is added before createOffer, so the offer includes an audio section.
        pc.addTrack(fabrica.createAudioTrack("colega", fabrica.createAudioSource(new AudioOptions())),
            Collections.singletonList("colega"));
        CompletableFuture<RTCSessionDescription> r = new CompletableFuture<>();
        pc.createOffer(new RTCOfferOptions(), criado(r));
        return local(r);
    }

    /** Aplica a descrição criada e devolve o SDP local já com os candidatos. */
    private String local(CompletableFuture<RTCSessionDescription> r) throws Exception {
        // Setting the local description starts gathering; it then waits up to 15 s for COMPLETE
        // before reading the SDP.
        aplicar(false, r.get(10, TimeUnit.SECONDS));
        iceCompleto.await(15, TimeUnit.SECONDS);
        return pc.getLocalDescription().sdp;
    }

    /** Bytes de mídia que já chegaram do aparelho. */
    long bytesRecebidos() throws Exception {
        CompletableFuture<Long> total = new CompletableFuture<>();
        // Sums bytesReceived over all INBOUND_RTP entries, giving 0 when there are none. For
        // example, streams with 100 and 250 bytes give 350. Going through Number accepts whichever
        // boxed numeric type the stats hold.
        pc.getStats(r -> total.complete(r.getStats().values().stream()
            .filter(s -> s.getType() == RTCStatsType.INBOUND_RTP)
            .mapToLong(s -> ((Number) s.getAttributes().get("bytesReceived")).longValue()).sum()));
        return total.get(10, TimeUnit.SECONDS);
    }

    /**
     * Applies the device's answer to an offer made by ofertarAudio.
     */
    void aceitar(String resposta) throws Exception {
        aplicar(true, new RTCSessionDescription(RTCSdpType.ANSWER, resposta));
    }

    /**
     * Turns the callback-based set into a blocking call. A failure surfaces from get as an
     * ExecutionException wrapping an AssertionError, and more than 10 s gives a TimeoutException.
     */
    private void aplicar(boolean remota, RTCSessionDescription d) throws Exception {
        CompletableFuture<Void> f = new CompletableFuture<>();
        SetSessionDescriptionObserver o = new SetSessionDescriptionObserver() {
            @Override public void onSuccess() { f.complete(null); }
            @Override public void onFailure(String e) { f.completeExceptionally(new AssertionError(e)); }
        };
        if (remota) pc.setRemoteDescription(d, o); else pc.setLocalDescription(d, o);
        f.get(10, TimeUnit.SECONDS);
    }

    private static CreateSessionDescriptionObserver criado(CompletableFuture<RTCSessionDescription> r) {
        return new CreateSessionDescriptionObserver() {
            @Override public void onSuccess(RTCSessionDescription d) { r.complete(d); }
            @Override public void onFailure(String e) { r.completeExceptionally(new AssertionError(e)); }
        };
    }

    @Override
    public void close() {
        // Clearing the consumer first stops frames still arriving from reaching the test.
        aoReceberQuadro = null;
        pc.close();
    }
}
