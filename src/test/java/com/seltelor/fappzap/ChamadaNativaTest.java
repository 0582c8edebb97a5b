/*
 * Robolectric tests for the ChamadaNativa plugin, which Pagina drives the way the page would: it
 * sends bridge calls and reads the replies and events that come back. The first test has the
 * device make the offer. It first checks that a pending offer is rejected when the connection
 * closes mid-gathering. It then runs a full call with a webrtc-java peer (Colega) that connects,
 * carries audio and closes. The second test has the peer offer and the device answer, and the
 * third denies the microphone permission. Along the way, AudioManager's mode is checked on create
 * and on close.
 */
package com.seltelor.fappzap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.JSObject;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ChamadaNativaTest {
    private AudioManager audio;

    @Before
    public void preparar() {
        audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Builds the options with the connection id; more keys are chained onto the returned JSObject
     * with put.
     */
    private static JSObject id(String id) { return new JSObject().put("id", id); }

    @Test
    public void chamadaComOColegaPeloLadoQueOferece() throws Exception {
        // Granting RECORD_AUDIO first makes criar skip the permission request that
        // semMicrofoneNaoCria exercises.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Pagina p = new Pagina();
        // Registered before any call, so connection-state events are collected; the returned
        // callbackId is what those events carry.
        String conexao = p.ouvir("ChamadaNativa", "conexao");
        // Fechada antes do fim da coleta (o STUN não responde): a oferta pendente é recusada.
        try (DatagramSocket mudo = new DatagramSocket(new InetSocketAddress("10.203.0.1", 0))) {
            // The STUN server points at this bound socket, which is never read, so no STUN reply
            // arrives and gathering stays pending.
            p.chamar("ChamadaNativa", "criar", id("c0").put("config", new JSObject().put("iceServers",
                new JSONArray().put(new JSObject().put("urls", "stun:10.203.0.1:" + mudo.getLocalPort())))));
            // Sent without waiting, because this offer cannot resolve while gathering is pending;
            // the callbackId is kept to read the rejection later.
            String oferta = p.mandar("ChamadaNativa", "createOffer", id("c0"));
            ShadowLooper principal = shadowOf(Looper.getMainLooper());
            // Waits until the main looper holds a task scheduled more than 2 s ahead, so the close
            // below happens while the offer is still waiting on that cap.
            p.esperarQue(() -> principal.getLastScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 2000,
                "o teto de 3 s não foi armado");
            p.chamar("ChamadaNativa", "fechar", id("c0"));
            // The pending offer is answered only after fechar, and its error is the closing
            // message rather than a timeout.
            assertEquals("conexão fechada", p.resposta(oferta).getJSONObject("error").getString("message"));
        }
        try (Colega colega = new Colega()) {
            JSONObject criada = p.chamar("ChamadaNativa", "criar", id("c1").put("config", Colega.configuracao()));
            assertEquals("c1", criada.getJSONObject("data").getString("id"));
            assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
            assertTrue(p.chamar("ChamadaNativa", "addMic", id("c1")).getBoolean("success"));

            String id = p.mandar("ChamadaNativa", "createOffer", id("c1"));
            JSONObject oferta = p.resposta(id).getJSONObject("data");
            assertEquals("offer", oferta.getString("type"));
            assertTrue(oferta.getString("sdp").contains("m=audio"));
            assertTrue(oferta.getString("sdp").contains("a=candidate"));

            String resposta = colega.responder(oferta.getString("sdp"));
            assertTrue(p.chamar("ChamadaNativa", "setRemoteDescription",
                id("c1").put("type", "answer").put("sdp", resposta)).getBoolean("success"));
            // Filters on id c1 because this listener receives events for every connection on the
            // plugin.
            p.evento(conexao, d -> "c1".equals(d.optString("id")) && "connected".equals(d.optString("estado")));
            // Both ends must reach connected: the device through its event, the peer through its
            // own future.
            colega.conectado.get(10, TimeUnit.SECONDS);
            JSONObject estado = p.chamar("ChamadaNativa", "estado", id("c1")).getJSONObject("data");
            assertEquals("connected", estado.getString("connectionState"));
            assertEquals("complete", estado.getString("iceGatheringState"));

            // Polls real time for up to 10 s in 100 ms steps, since received RTP bytes show up
            // asynchronously in the peer's stats.
            long fim = System.currentTimeMillis() + 10_000;
            while (colega.bytesRecebidos() == 0 && System.currentTimeMillis() < fim) Thread.sleep(100);
            assertTrue("o áudio chega ao colega", colega.bytesRecebidos() > 0);

            assertTrue(p.chamar("ChamadaNativa", "setMudo", id("c1").put("mudo", true)).getBoolean("success"));
            assertTrue(p.chamar("ChamadaNativa", "fechar", id("c1")).getBoolean("success"));
            // Closing the last call restores MODE_NORMAL.
            assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
            // Once closed, the id is unknown, so any further call on it fails.
            assertEquals("conexão não existe (ou já foi fechada)",
                p.chamar("ChamadaNativa", "addMic", id("c1")).getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void colegaOfereceEOAparelhoResponde() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Pagina p = new Pagina();
        String conexao = p.ouvir("ChamadaNativa", "conexao");
        try (Colega colega = new Colega()) {
            // No id is given; the event check below expects the default id "p".
            p.chamar("ChamadaNativa", "criar", new JSObject().put("config", Colega.configuracao()));
            assertTrue(p.chamar("ChamadaNativa", "setRemoteDescription",
                new JSObject().put("type", "offer").put("sdp", colega.ofertarAudio())).getBoolean("success"));
            // The mic is added after the remote offer and before createAnswer, so the answer can
            // carry the device's audio; null options go out as an empty object.
            p.chamar("ChamadaNativa", "addMic", null);
            JSONObject resposta = p.chamar("ChamadaNativa", "createAnswer", null).getJSONObject("data");
            assertEquals("answer", resposta.getString("type"));
            colega.aceitar(resposta.getString("sdp"));
            p.evento(conexao, d -> "p".equals(d.optString("id")) && "connected".equals(d.optString("estado")));
            p.chamar("ChamadaNativa", "fechar", null);
        }
    }

    @Test
    public void semMicrofoneNaoCria() throws Exception {
        Pagina p = new Pagina();
        // Sent without waiting, because the reply is held until the permission result arrives.
        String id = p.mandar("ChamadaNativa", "criar", null);
        ShadowActivity.PermissionsRequest pedido = shadowOf(p.atividade).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, pedido.requestedPermissions[0]);
        // Simulates the user denying the request that criar raised.
        p.atividade.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
            new int[]{PackageManager.PERMISSION_DENIED});
        JSONObject r = p.resposta(id);
        assertFalse(r.getBoolean("success"));
        assertEquals("permissão de microfone negada", r.getJSONObject("error").getString("message"));
    }
}
