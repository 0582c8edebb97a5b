/*
 * Shares the device screen over WebRTC as send-only video. telaIniciar first asks for consent when
 * MainActivity.SUPORTE is set, then for the screen-capture permission. aoPermitir starts
 * ChamadaService, and after a delay comecar builds the capturer, source and track. criarConexao
 * then produces one non-trickle offer per viewer, and telaResposta applies the matching answer,
 * keyed by the same peer id. All connections in pcs send the one shared track. The factory and EGL
 * context outlive each sharing session, while parar tears down the capture, the rotation listener
 * and every connection.
 */
package com.seltelor.fappzap;

import android.app.Activity;
import android.content.Context;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Compartilha a tela do aparelho via WebRTC.
 *
 * Uma única captura (sessão MediaProjection) alimenta uma conexão de saída
 * por espectador; cada conexão só recebe a MESMA faixa de vídeo
 * (addTransceiver). Só vídeo, sem áudio.
 */
@CapacitorPlugin(name = "TelaNativa")
public class TelaPlugin extends Plugin {

    // peer (padrão "1:1") → conexão de saída; todas usam a mesma fonte.
    private final Map<String, PeerConnection> pcs = new ConcurrentHashMap<>();
    /**
     * Delayed starts, offer delivery and rotation callbacks are all posted to this main-looper
     * handler, so respondido and ultimoTamanho are only touched from the main thread.
     */
    private final Handler principal = new Handler(Looper.getMainLooper());

    /**
     * comecar creates these lazily on the first capture and reuses them afterwards; egl supplies
     * the shared context for the encoder, the decoder and the SurfaceTextureHelper.
     */
    private PeerConnectionFactory fabrica;
    private EglBase egl;

    // Fonte compartilhada por todos os espectadores.
    private ScreenCapturerAndroid capturador;
    /**
     * Set together in comecar and nulled together in parar; a non-null faixa is what telaIniciar
     * treats as a capture already running.
     */
    private SurfaceTextureHelper ajudante;
    private VideoSource fonte;
    private VideoTrack faixa;

    // Vigia de rotação: ao girar o aparelho reaproveita a MESMA sessão
    // MediaProjection mudando o formato da captura.
    private int[] ultimoTamanho;
    /**
     * Kept so parar can unregister the same listener instance.
     */
    private android.hardware.display.DisplayManager.DisplayListener ouvinteRotacao;

    @PluginMethod
    public void telaIniciar(final PluginCall call) {
        // The consent flag is written into the call's own data, so the recursive call skips this
        // branch; a refusal rejects without touching any capture state.
        if (MainActivity.SUPORTE && !call.getBoolean("_consentido", false)) {
            // Consentimento explícito primeiro. Sim → marca e chama de novo.
            // Não → devolve erro.
            getActivity().runOnUiThread(() -> ConsentimentoOrigem.midia(getActivity(), getBridge().getWebView().getUrl(), sim -> {
                if (!sim) { call.reject("sem permissão para a tela"); return; }
                call.getData().put("_consentido", true);
                telaIniciar(call);
            }));
            return;
        }
        // Later viewers reuse the running capture, with no new permission prompt, and only get a
        // connection of their own.
        if (faixa != null) {
            // Já está compartilhando pra outro espectador: só cria a conexão.
            principal.post(() -> criarConexao(call));
            return;
        }
        // Only reached when no track exists; it clears leftovers such as stale entries in pcs
        // before a fresh permission request.
        parar();
        MediaProjectionManager mpm = (MediaProjectionManager)
                getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The string names the @ActivityCallback method that receives the user's answer.
        startActivityForResult(call, mpm.createScreenCaptureIntent(), "aoPermitir");
    }

    @ActivityCallback
    private void aoPermitir(PluginCall call, ActivityResult resultado) {
        // Without a saved call there is nobody to resolve or reject, so the result is dropped.
        if (call == null) return;
        if (resultado.getResultCode() != Activity.RESULT_OK || resultado.getData() == null) {
            call.reject("compartilhamento cancelado");
            return;
        }
        final android.content.Intent dados = resultado.getData();
        Context ctx = getContext();
        // Sobe o serviço em primeiro plano da captura antes de começar.
        android.content.Intent servico = new android.content.Intent(ctx, ChamadaService.class)
                .putExtra("tela", true);
        // startForegroundService exists only from API 26; older versions use startService.
        if (android.os.Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(servico); else ctx.startService(servico);
        // Dá 700 ms para o serviço subir antes de capturar.
        principal.postDelayed(() -> {
            // If building the capture throws, parar undoes the partial state, so faixa stays null
            // and the next telaIniciar asks for permission again.
            try { comecar(call, dados); }
            catch (Exception e) { parar(); call.reject("não consegui capturar a tela: " + e.getMessage()); }
        }, 700);
    }

    private void comecar(final PluginCall call, final android.content.Intent dados) {
        Context ctx = getContext();
        // Only the first capture initialises WebRTC; the factory and EGL stay until
        // handleOnDestroy.
        if (fabrica == null) {
            PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(ctx).createInitializationOptions());
            egl = EglBase.create();
            fabrica = PeerConnectionFactory.builder()
                    .setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl.getEglBaseContext(), true, true))
                    .setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext()))
                    .createPeerConnectionFactory();
        }
        capturador = new ScreenCapturerAndroid(dados, new MediaProjection.Callback() {
            // The projection's stop is only reported to JS as telaParou; no teardown happens here.
            @Override public void onStop() { notifyListeners("telaParou", new JSObject()); }
        });
        ajudante = SurfaceTextureHelper.create("FappTela", egl.getEglBaseContext());
        // true marks the source as a screencast.
        fonte = fabrica.createVideoSource(true); // screencast
        capturador.initialize(ajudante, ctx, fonte.getCapturerObserver());
        // Capture starts at the scaled display size at 15 fps, and vigiarRotacao then records that
        // size as its baseline.
        int[] t = tamanhoDaCaptura();
        capturador.startCapture(t[0], t[1], 15); // 15 fps
        vigiarRotacao();

        faixa = fabrica.createVideoTrack("tela", fonte);
        criarConexao(call);
    }

    // Cria ou REFAZ o peer de UM espectador. Reaproveita a mesma fonte/faixa.
    private void criarConexao(final PluginCall call) {
        // Callers with a single viewer can omit peer; telaResposta uses the same default, so the
        // answer finds this connection.
        final String peer = call.getString("peer", "1:1");
        // Re-offering to a peer that already has a connection replaces it, and errors while
        // closing the old one are ignored.
        PeerConnection antiga = pcs.remove(peer); // descarta a conexão anterior do mesmo peer
        if (antiga != null) try { antiga.close(); antiga.dispose(); } catch (Exception ignored) {}

        // ICE servers come from ChamadaNativaPlugin.servidores applied to this call's data, and
        // Unified Plan is required for addTransceiver.
        PeerConnection.RTCConfiguration cfg = new PeerConnection.RTCConfiguration(
                ChamadaNativaPlugin.servidores(call.getData()));
        cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;

        // Não-trickle + devolve o offer assim que o ICE termina de coletar.
        final boolean[] respondido = {false};
        // One-element arrays let the lambda and the observer share mutable state; while ref is
        // still empty, devolverOffer returns without doing anything.
        final PeerConnection[] ref = new PeerConnection[1];
        final Runnable devolverOffer = () -> {
            PeerConnection p = ref[0];
            // Delivery is one-shot: whichever runs first, ICE COMPLETE or the 5 s timer, resolves
            // the call, and the other returns here.
            if (respondido[0] || p == null) return;
            respondido[0] = true;
            // If a newer criarConexao replaced this peer's entry, or telaSemPeer removed it, the
            // stale call is rejected instead of getting an offer for a closed connection.
            if (pcs.get(peer) != p) { call.reject("conexão da tela substituída"); return; } // substituída no meio
            JSObject r = new JSObject();
            // onIceCandidate sends nothing, so the candidates reach the viewer only inside this
            // local description as it stands when read.
            r.put("sdp", p.getLocalDescription().description);
            call.resolve(r);
        };
        PeerConnection pc = fabrica.createPeerConnection(cfg, new PeerConnection.Observer() {
            @Override public void onSignalingChange(PeerConnection.SignalingState s) {}
            @Override public void onIceConnectionChange(PeerConnection.IceConnectionState s) {}
            @Override public void onIceConnectionReceivingChange(boolean a) {}
            @Override public void onIceGatheringChange(PeerConnection.IceGatheringState s) {
                // Posted so the check on respondido happens on the main thread, like the timer.
                if (s == PeerConnection.IceGatheringState.COMPLETE) principal.post(devolverOffer);
            }
            @Override public void onIceCandidate(IceCandidate c) {}
            @Override public void onIceCandidatesRemoved(IceCandidate[] c) {}
            @Override public void onAddStream(MediaStream s) {}
            @Override public void onRemoveStream(MediaStream s) {}
            @Override public void onDataChannel(DataChannel d) {}
            @Override public void onRenegotiationNeeded() {}
            @Override public void onAddTrack(RtpReceiver r, MediaStream[] s) {}
            @Override public void onConnectionChange(PeerConnection.PeerConnectionState s) {
                JSObject d = new JSObject();
                // The state name is lowercased, e.g. CONNECTED becomes "connected", and the peer
                // id is sent along so JS can tell viewers apart.
                d.put("estado", s.name().toLowerCase());
                d.put("peer", peer);
                notifyListeners("telaConexao", d);
            }
        });
        // When no other viewer is connected, the shared capture is stopped as well, so it does not
        // keep running with no connections.
        if (pc == null) {
            if (pcs.isEmpty()) parar();
            call.reject("não consegui criar a conexão da tela");
            return;
        }
        ref[0] = pc;
        pcs.put(peer, pc);
        // SEND_ONLY: the viewer receives the shared track, and nothing is received back.
        pc.addTransceiver(faixa, new RtpTransceiver.RtpTransceiverInit(
                RtpTransceiver.RtpTransceiverDirection.SEND_ONLY));

        // Empty constraints; SdpVazio supplies no-op callbacks, so only the ones needed are
        // overridden.
        pc.createOffer(new SdpVazio() {
            @Override public void onCreateSuccess(SessionDescription sdp) {
                pc.setLocalDescription(new SdpVazio() {
                    @Override public void onSetSuccess() {
                        // Se a coleta de ICE não completar, devolve a offer
                        // como estiver depois de 5 s; `respondido` evita a
                        // resposta dupla.
                        principal.postDelayed(devolverOffer, 5000);
                    }
                    @Override public void onSetFailure(String e) { call.reject("offer da tela: " + e); }
                }, sdp);
            }
            @Override public void onCreateFailure(String e) { call.reject("offer da tela: " + e); }
        }, new MediaConstraints());
    }

    @PluginMethod
    public void telaResposta(PluginCall call) {
        String sdp = call.getString("sdp", "");
        PeerConnection pc = pcs.get(call.getString("peer", "1:1"));
        // A missing connection and an empty SDP both get the same rejection.
        if (pc == null || sdp.isEmpty()) { call.reject("sem compartilhamento ativo"); return; }
        pc.setRemoteDescription(new SdpVazio() {
            @Override public void onSetSuccess() { call.resolve(); }
            @Override public void onSetFailure(String e) { call.reject("answer da tela: " + e); }
        }, new SessionDescription(SessionDescription.Type.ANSWER, sdp));
    }

    /** Um espectador saiu → só fecha a conexão dele. */
    @PluginMethod
    public void telaSemPeer(PluginCall call) {
        // Only this viewer's connection is closed; the capture and any other connections keep
        // running, and the call resolves even when the peer was unknown.
        PeerConnection pc = pcs.remove(call.getString("peer", ""));
        if (pc != null) try { pc.close(); pc.dispose(); } catch (Exception ignored) {}
        call.resolve();
    }

    @PluginMethod
    public void telaParar(PluginCall call) {
        parar();
        call.resolve();
    }

    /** Tamanho da captura: a tela inteira escalada para no máximo 1280 px
     *  no lado maior, mantendo a proporção, com os lados arredondados para
     *  números pares. */
    private int[] tamanhoDaCaptura() {
        int[] tam = new int[2];
        android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
        android.view.WindowManager wm = (android.view.WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(dm);
        // The larger side is capped at 1280 and smaller screens are not enlarged. For example,
        // 1440x2560 gives a scale of 0.5 and a size of 720x1280, while 1439x2560 gives 719 wide,
        // which & ~1 makes even as 718.
        double escala = Math.min(1.0, 1280.0 / Math.max(dm.widthPixels, dm.heightPixels));
        tam[0] = ((int) (dm.widthPixels * escala)) & ~1;
        tam[1] = ((int) (dm.heightPixels * escala)) & ~1;
        return tam;
    }

    /** Ao girar, o listener muda o formato da MESMA sessão de captura —
     *  sem pedir permissão de novo, sem derrubar a conexão. */
    private void vigiarRotacao() {
        final android.hardware.display.DisplayManager dm = (android.hardware.display.DisplayManager)
                getContext().getSystemService(Context.DISPLAY_SERVICE);
        ultimoTamanho = tamanhoDaCaptura();
        dm.registerDisplayListener(ouvinteRotacao = new android.hardware.display.DisplayManager.DisplayListener() {
            @Override public void onDisplayAdded(int id) {}
            @Override public void onDisplayRemoved(int id) {}
            @Override public void onDisplayChanged(int id) {
                if (capturador == null) return;
                int[] t = tamanhoDaCaptura();
                // Display changes that keep the same scaled size are skipped, while a rotation
                // swaps the sides, e.g. 720x1280 becomes 1280x720, and resizes the running
                // capture.
                if (ultimoTamanho != null && t[0] == ultimoTamanho[0] && t[1] == ultimoTamanho[1]) return;
                ultimoTamanho = t;
                try { capturador.changeCaptureFormat(t[0], t[1], 15); } catch (Exception ignored) {}
            }
        }, principal);
    }

    /**
     * The listener is removed first so no resize reaches a disposed capturer, and connections are
     * closed before the track and source they send are disposed. Each step has its own try, so one
     * failure does not skip the rest, and null checks let this run repeatedly.
     */
    private void parar() {
        if (ouvinteRotacao != null) {
            try {
                ((android.hardware.display.DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE))
                        .unregisterDisplayListener(ouvinteRotacao);
            } catch (Exception ignored) {}
            ouvinteRotacao = null;
        }
        try { if (capturador != null) capturador.stopCapture(); } catch (Exception ignored) {}
        try { if (capturador != null) capturador.dispose(); } catch (Exception ignored) {}
        for (PeerConnection pc : pcs.values()) try { pc.close(); pc.dispose(); } catch (Exception ignored) {}
        pcs.clear();
        try { if (faixa != null) faixa.dispose(); } catch (Exception ignored) {}
        try { if (fonte != null) fonte.dispose(); } catch (Exception ignored) {}
        try { if (ajudante != null) ajudante.dispose(); } catch (Exception ignored) {}
        // Nulling faixa makes the next telaIniciar request screen permission again.
        capturador = null; faixa = null; fonte = null; ajudante = null;
    }

    @Override
    protected void handleOnDestroy() {
        // parar runs first so every connection, track and source is gone before the factory that
        // made them is disposed.
        parar();
        // A fábrica e o EGL duram entre um compartilhamento e outro; só saem com o plugin.
        if (fabrica != null) fabrica.dispose();
        if (egl != null) egl.release();
        fabrica = null;
        egl = null;
        super.handleOnDestroy();
    }

    /**
     * A no-op SdpObserver that the anonymous subclasses above extend, overriding only the
     * callbacks they need.
     */
    private static class SdpVazio implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription sdp) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String e) {}
        @Override public void onSetFailure(String e) {}
    }
}
