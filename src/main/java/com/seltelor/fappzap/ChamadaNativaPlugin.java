/*
 * Capacitor plugin exposing native WebRTC audio peer connections to the web layer, each stored
 * under a string id that defaults to "p". criar asks for microphone permission if needed, builds a
 * PeerConnection with ICE servers from the call's config and stores it in peers; the other methods
 * look the entry up and reject when it is missing. One PeerConnectionFactory and audio device
 * module are created lazily and shared by all peers until the plugin is destroyed. Offers and
 * answers are returned only after ICE gathering completes or 3 seconds pass, so the SDP already
 * carries the gathered candidates. Audio mode switches to communication when a connection is
 * created and back to normal when the last one closes.
 */
package com.seltelor.fappzap;

import android.Manifest;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.audio.JavaAudioDeviceModule;

@CapacitorPlugin(
    name = "ChamadaNativa",
    permissions = {
        @Permission(
            alias = "microfone",
            strings = { Manifest.permission.RECORD_AUDIO }
        )
    }
)
public class ChamadaNativaPlugin extends Plugin {

    // iceCompleto is written from the WebRTC gathering callback and read in the SDP observer,
    // hence volatile; aoCompletarIce holds at most one pending callback, cleared with getAndSet or
    // compareAndSet so it runs only once.
    private static class Peer {
        PeerConnection pc;
        AudioTrack mic;
        AudioSource micSource;
        volatile boolean iceCompleto = false;
        final AtomicReference<Runnable> aoCompletarIce = new AtomicReference<>();
    }

    // Concurrent map because WebRTC observer callbacks and plugin calls can reach it from
    // different threads.
    private final Map<String, Peer> peers = new ConcurrentHashMap<>();
    private PeerConnectionFactory factory;
    private JavaAudioDeviceModule adm;

    // Synchronized so that two first calls racing cannot build two factories; after
    // handleOnDestroy clears factory, the next call builds a new one.
    private synchronized PeerConnectionFactory fabrica() {
        if (factory != null) return factory;
        Context ctx = getContext();
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(ctx).createInitializationOptions()
        );
        adm = JavaAudioDeviceModule.builder(ctx)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .createAudioDeviceModule();
        factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(adm)
            .createPeerConnectionFactory();
        return factory;
    }

    // Reads iceServers from the config: "urls" may be an array or a single value, and username and
    // credential are optional. Any parse error ends the loop but keeps servers already added; e.g.
    // [{"urls": ["a","b"], "username": "u"}] gives one server with two URLs and a username.
    static List<PeerConnection.IceServer> servidores(JSObject config) {
        List<PeerConnection.IceServer> lista = new ArrayList<>();
        try {
            JSONArray arr = config != null ? config.getJSONArray("iceServers") : null;
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    Object urls = o.get("urls");
                    List<String> urlList = new ArrayList<>();
                    if (urls instanceof JSONArray) {
                        JSONArray u = (JSONArray) urls;
                        for (int j = 0; j < u.length(); j++) urlList.add(u.getString(j));
                    } else {
                        urlList.add(String.valueOf(urls));
                    }
                    PeerConnection.IceServer.Builder b = PeerConnection.IceServer.builder(urlList);
                    if (o.has("username")) b.setUsername(o.getString("username"));
                    if (o.has("credential")) b.setPassword(o.getString("credential"));
                    lista.add(b.createIceServer());
                }
            }
        } catch (Exception ignored) {}
        // With no usable entries, a single default STUN server is used so ICE still has something
        // to query.
        if (lista.isEmpty()) {
            lista.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());
        }
        return lista;
    }

    @PluginMethod
    public void criar(PluginCall call) {
        if (getPermissionState("microfone") != PermissionState.GRANTED) {
            // Capacitor calls aposPermissao with this same call once the user answers the prompt.
            requestPermissionForAlias("microfone", call, "aposPermissao");
            return;
        }
        criarDeVerdade(call);
    }

    @PermissionCallback
    private void aposPermissao(PluginCall call) {
        if (getPermissionState("microfone") != PermissionState.GRANTED) {
            call.reject("permissão de microfone negada");
            return;
        }
        criarDeVerdade(call);
    }

    private void criarDeVerdade(PluginCall call) {
        String id = call.getString("id", "p");
        // Closing an older peer under the same id releases its connection first; if it was the
        // only one, audio mode briefly returns to normal before being set again below.
        fechar(id); // derruba um resto antigo com o mesmo id, se houver

        PeerConnection.RTCConfiguration cfg = new PeerConnection.RTCConfiguration(
            servidores(call.getObject("config"))
        );
        cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;

        Peer p = new Peer();
        p.pc = fabrica().createPeerConnection(cfg, new PeerConnection.Observer() {
            @Override public void onSignalingChange(PeerConnection.SignalingState s) {}
            @Override public void onIceConnectionChange(PeerConnection.IceConnectionState s) {}
            @Override public void onIceConnectionReceivingChange(boolean b) {}
            @Override public void onIceGatheringChange(PeerConnection.IceGatheringState s) {
                // Sets the flag before taking the waiting callback, so an SDP observer arriving
                // later sees iceCompleto and returns at once.
                if (s == PeerConnection.IceGatheringState.COMPLETE) {
                    p.iceCompleto = true;
                    Runnable esperando = p.aoCompletarIce.getAndSet(null);
                    if (esperando != null) esperando.run();
                }
            }
            @Override public void onIceCandidate(IceCandidate c) {}
            @Override public void onIceCandidatesRemoved(IceCandidate[] c) {}
            @Override public void onAddStream(MediaStream stream) {} // áudio remoto toca sozinho
            @Override public void onRemoveStream(MediaStream stream) {}
            @Override public void onDataChannel(DataChannel dc) {}
            @Override public void onRenegotiationNeeded() {}
            @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {}
            // Emits a "conexao" event with the id and lowercase state name, e.g. CONNECTED becomes
            // "connected".
            @Override public void onConnectionChange(PeerConnection.PeerConnectionState s) {
                JSObject ev = new JSObject();
                ev.put("id", id);
                ev.put("estado", s.name().toLowerCase());
                notifyListeners("conexao", ev);
            }
        });

        // On failure no map entry is stored and the audio mode is left unchanged.
        if (p.pc == null) {
            call.reject("não consegui criar a conexão");
            return;
        }
        // Áudio em modo de comunicação enquanto houver conexão aberta.
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);

        // put replaces any entry with this id; only now do peer lookups find it.
        peers.put(id, p);
        JSObject ret = new JSObject();
        ret.put("id", id);
        call.resolve(ret);
    }

    // Rejects the call itself, so callers just return when this gives null.
    private Peer peer(PluginCall call) {
        String id = call.getString("id", "p");
        Peer p = peers.get(id);
        if (p == null) { call.reject("conexão não existe (ou já foi fechada)"); return null; }
        return p;
    }

    @PluginMethod
    public void addMic(PluginCall call) {
        Peer p = peer(call);
        if (p == null) return;
        // A second addMic on the same peer adds no further track and simply resolves.
        if (p.mic == null) {
            MediaConstraints mc = new MediaConstraints();
            mc.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
            mc.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
            mc.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
            p.micSource = fabrica().createAudioSource(mc);
            p.mic = fabrica().createAudioTrack("mic0", p.micSource);
            p.pc.addTrack(p.mic, Collections.singletonList("fz"));
        }
        call.resolve();
    }

    @PluginMethod
    public void setMudo(PluginCall call) {
        Peer p = peer(call);
        if (p == null) return;
        if (p.mic != null) {
            // mudo true disables the track; a missing value counts as false and enables it.
            // Without a microphone track the call resolves with no effect.
            p.mic.setEnabled(!Boolean.TRUE.equals(call.getBoolean("mudo", false)));
        }
        call.resolve();
    }

    // Creates the offer or answer, sets it as local description and only then resolves with type
    // and sdp, after waiting for ICE as described below.
    private void descricaoLocal(PluginCall call, boolean offer) {
        final Peer alvo = peer(call);
        if (alvo == null) return;
        MediaConstraints mc = new MediaConstraints();
        // Asks to receive audio and no video.
        mc.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        mc.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));

        SdpObserver depoisCriar = new SdpObserver() {
            @Override public void onCreateSuccess(SessionDescription sd) {
                alvo.pc.setLocalDescription(new SdpObserver() {
                    @Override public void onCreateSuccess(SessionDescription s) {}
                    @Override public void onSetSuccess() {
                        // Espera o ICE terminar (com teto de 3 s): aí o SDP já
                        // vai com os candidatos — dispensa trickle ICE.
                        Runnable devolver = () -> {
                            // Fechada enquanto esperava: a conexão já foi liberada e não é lida.
                            if (peers.get(call.getString("id", "p")) != alvo) { call.reject("conexão fechada"); return; }
                            // The description read now includes candidates gathered since it was
                            // set; the created sd is the fallback if none is available.
                            SessionDescription atual = alvo.pc.getLocalDescription();
                            JSObject ret = new JSObject();
                            ret.put("type", offer ? "offer" : "answer");
                            ret.put("sdp", atual != null ? atual.description : sd.description);
                            call.resolve(ret);
                        };
                        // Gathering already done: resolve straight away without scheduling the
                        // timer.
                        if (alvo.iceCompleto) { devolver.run(); return; }
                        alvo.aoCompletarIce.set(devolver);
                        // ICE may have completed just before the set, without seeing it.
                        if (alvo.iceCompleto && alvo.aoCompletarIce.compareAndSet(devolver, null)) devolver.run();
                        // After 3 seconds the timer resolves with whatever candidates exist;
                        // compareAndSet ensures only one of the timer and the gathering callback
                        // runs devolver.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            if (alvo.aoCompletarIce.compareAndSet(devolver, null)) {
                                devolver.run();
                            }
                        }, 3000);
                    }
                    @Override public void onCreateFailure(String e) {}
                    // A failure to set the description rejects, so the ICE wait never starts.
                    @Override public void onSetFailure(String e) { call.reject("setLocalDescription: " + e); }
                }, sd);
            }
            @Override public void onSetSuccess() {}
            @Override public void onCreateFailure(String e) { call.reject((offer ? "createOffer: " : "createAnswer: ") + e); }
            @Override public void onSetFailure(String e) {}
        };

        if (offer) alvo.pc.createOffer(depoisCriar, mc);
        else alvo.pc.createAnswer(depoisCriar, mc);
    }

    @PluginMethod
    public void createOffer(PluginCall call) { descricaoLocal(call, true); }

    @PluginMethod
    public void createAnswer(PluginCall call) { descricaoLocal(call, false); }

    @PluginMethod
    public void setRemoteDescription(PluginCall call) {
        Peer alvo = peer(call);
        if (alvo == null) return;
        // "offer" gives OFFER; any other value, including a missing type, is treated as ANSWER.
        String tipo = call.getString("type", "answer");
        SessionDescription.Type t = "offer".equals(tipo)
            ? SessionDescription.Type.OFFER : SessionDescription.Type.ANSWER;
        String sdp = call.getString("sdp", "");
        SessionDescription sd = new SessionDescription(t, sdp);
        alvo.pc.setRemoteDescription(new SdpObserver() {
            @Override public void onCreateSuccess(SessionDescription s) {}
            @Override public void onSetSuccess() { call.resolve(); }
            @Override public void onCreateFailure(String e) {}
            @Override public void onSetFailure(String e) { call.reject("setRemoteDescription: " + e); }
        }, sd);
    }

    @PluginMethod
    public void estado(PluginCall call) {
        Peer alvo = peer(call);
        if (alvo == null) return;
        JSObject ret = new JSObject();
        // Both states are reported as lowercase enum names, matching the "conexao" event format.
        ret.put("connectionState", alvo.pc.connectionState().name().toLowerCase());
        ret.put("iceGatheringState", alvo.pc.iceGatheringState().name().toLowerCase());
        call.resolve(ret);
    }

    @PluginMethod
    public void fechar(PluginCall call) {
        fechar(call.getString("id", "p"));
        call.resolve();
    }

    // Removing first means a second close of the same id finds nothing and returns; disposal
    // errors are ignored so the audio-mode reset still runs.
    private void fechar(String id) {
        Peer p = peers.remove(id);
        if (p == null) return;
        try { p.pc.close(); p.pc.dispose(); } catch (Exception ignored) {}
        try { if (p.micSource != null) p.micSource.dispose(); } catch (Exception ignored) {}
        // Audio mode goes back to normal only when no peers remain open.
        if (peers.isEmpty()) {
            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            am.setMode(AudioManager.MODE_NORMAL);
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Iterates over a copy because fechar removes entries from peers.
        for (String id : new ArrayList<>(peers.keySet())) fechar(id);
        // A fábrica e o módulo de áudio só saem com o plugin.
        if (factory != null) factory.dispose();
        if (adm != null) adm.release();
        // Clearing both lets fabrica build fresh instances if the plugin is used again.
        factory = null;
        adm = null;
        super.handleOnDestroy();
    }
}
