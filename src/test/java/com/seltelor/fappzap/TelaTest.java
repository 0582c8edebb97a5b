/*
 * Robolectric tests for TelaNativa screen sharing, with each viewer played by a Colega.
 * telaIniciar shows a consent dialog, then the system capture request, which appears only for the
 * first viewer. It starts ChamadaService with the tela extra and replies with an offer SDP. The
 * viewer's answer goes back through telaResposta. Received frame sizes are checked before and
 * after rotation. Other tests cover removing a viewer, the projection stopping, denied consent and
 * a cancelled capture.
 */
package com.seltelor.fappzap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Display;

import com.getcapacitor.JSObject;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.webrtc.ScreenCapturerAndroid;

@RunWith(RobolectricTestRunner.class)
public class TelaTest {

    /** A tela de permissão de captura do sistema devolve o resultado. */
    private static void captura(Pagina p, int resultado) {
        // Takes the capture intent the plugin started for a result. A data intent is returned only
        // on RESULT_OK; a cancel returns null.
        Intent pedido = shadowOf(p.atividade).getNextStartedActivityForResult().intent;
        shadowOf(p.atividade).receiveResult(pedido, resultado, resultado == Activity.RESULT_OK ? new Intent() : null);
        p.rodar();
    }

    private static String iniciar(Pagina p, String peer) throws Exception {
        String id = p.mandar("TelaNativa", "telaIniciar", Colega.peer(peer));
        // The consent dialog comes before the capture request, so it is answered first.
        p.consentir(true);
        return id;
    }

    @Test
    public void compartilhaATelaComUmEspectador() throws Exception {
        Pagina p = new Pagina();
        String conexao = p.ouvir("TelaNativa", "telaConexao");
        try (Colega colega = new Colega()) {
            AtomicReference<String> tamanho = new AtomicReference<>();
            // Records each received frame as "WxH" so size changes can be awaited.
            colega.aoReceber(q -> tamanho.set(q.buffer.getWidth() + "x" + q.buffer.getHeight()));
            String id = iniciar(p, "a");
            captura(p, Activity.RESULT_OK);
            Intent servico = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // Capturing runs inside ChamadaService, started with the tela extra set.
            assertEquals(ChamadaService.class.getName(), servico.getComponent().getClassName());
            assertTrue(servico.getBooleanExtra("tela", false));

            String sdp = p.resposta(id)
                .getJSONObject("data").getString("sdp");
            // The offer carries video and its candidates inline.
            assertTrue(sdp.contains("m=video") && sdp.contains("a=candidate"));
            assertTrue(p.chamar("TelaNativa", "telaResposta",
                Colega.peer("a").put("sdp", colega.responder(sdp))).getBoolean("success"));
            p.evento(conexao, d -> "a".equals(d.optString("peer")) && "connected".equals(d.optString("estado")));
            colega.conectado.get(10, TimeUnit.SECONDS);
            // Robolectric's default display is 320x470 dp, so portrait frames arrive at that size.
            esperarTamanho(p, tamanho, "320x470");

            // Girar o aparelho muda o formato da mesma captura.
            ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w470dp-h320dp");
            // After the display turns to landscape, the same capture is expected to deliver
            // 470x320 frames.
            esperarTamanho(p, tamanho, "470x320");
            p.chamar("TelaNativa", "telaParar", null);
        }
    }

    /**
     * Uses Pagina's wait, which fails after 20 s.
     */
    private static void esperarTamanho(Pagina p, AtomicReference<String> tamanho, String esperado) throws Exception {
        p.esperarQue(() -> esperado.equals(tamanho.get()), "o espectador não recebeu " + esperado);
    }

    /** Mais um espectador entra na mesma captura e tudo é conectado. */
    private static void conectar(Pagina p, String conexao, String nome, Colega colega, boolean pedirCaptura) throws Exception {
        // Each viewer goes through consent. Only the first needs the capture request, since later
        // viewers join the running capture.
        String id = iniciar(p, nome);
        if (pedirCaptura) captura(p, Activity.RESULT_OK);
        String sdp = p.resposta(id)
            .getJSONObject("data").getString("sdp");
        p.chamar("TelaNativa", "telaResposta", Colega.peer(nome).put("sdp", colega.responder(sdp)));
        // Waits for this viewer's own connected event, because the listener receives events for
        // all viewers.
        p.evento(conexao, d -> nome.equals(d.optString("peer")) && "connected".equals(d.optString("estado")));
    }

    @Test
    public void segundoEspectadorSemPedirDeNovoEParadas() throws Exception {
        Pagina p = new Pagina();
        String conexao = p.ouvir("TelaNativa", "telaConexao");
        String parou = p.ouvir("TelaNativa", "telaParou");
        try (Colega a = new Colega(); Colega b = new Colega()) {
            conectar(p, conexao, "a", a, true);
            conectar(p, conexao, "b", b, false);
            // Joining b started no new capture request.
            assertEquals(null, shadowOf(p.atividade).peekNextStartedActivityForResult());

            // Removing b makes later answers for b fail as if nothing were shared.
            p.chamar("TelaNativa", "telaSemPeer", new JSObject().put("peer", "b"));
            assertEquals("sem compartilhamento ativo", p.chamar("TelaNativa", "telaResposta",
                Colega.peer("b").put("sdp", "v=0")).getJSONObject("error").getString("message"));
            // An empty SDP for a still-active viewer is rejected with an error.
            assertTrue(p.chamar("TelaNativa", "telaResposta", Colega.peer("a").put("sdp", "")).has("error"));

            // Stops the projection from outside the plugin, which should emit telaParou.
            ScreenCapturerAndroid.pararProjecao();
            p.evento(parou, d -> true);
            p.chamar("TelaNativa", "telaParar", null);
            // After telaParar, even viewer a gets the "no active share" error.
            assertEquals("sem compartilhamento ativo", p.chamar("TelaNativa", "telaResposta",
                Colega.peer("a").put("sdp", "v=0")).getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void consentimentoNegadoECapturaCancelada() throws Exception {
        Pagina p = new Pagina();
        String id = p.mandar("TelaNativa", "telaIniciar", Colega.peer("a"));
        // Denying consent ends the call before any capture request.
        p.consentir(false);
        assertEquals("sem permissão para a tela", p.resposta(id).getJSONObject("error").getString("message"));

        String id2 = iniciar(p, "a");
        // Cancelling the system capture screen rejects the pending start.
        captura(p, Activity.RESULT_CANCELED);
        assertEquals("compartilhamento cancelado", p.resposta(id2).getJSONObject("error").getString("message"));
    }
}
