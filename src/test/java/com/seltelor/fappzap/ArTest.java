/*
 * Robolectric tests of the ArNativo plugin, driven through a Pagina. A Colega peer answers the
 * plugin's SDP offer, and the frames it receives are inspected. Marks are placed and erased
 * through normalized touch points. The session is ended in four ways: by the page, by the
 * on-screen button, by a peer leaving, or by the activity pausing. conectar runs the join sequence
 * (consent, offer, answer, connection) that every later step depends on. The last test covers the
 * two ways the camera can be refused.
 */
package com.seltelor.fappzap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.getcapacitor.JSObject;

import dev.onvoid.webrtc.media.video.I420Buffer;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ArTest {

    /**
     * Touch points are fractions of the view, from 0 to 1 on each axis, so ponto(0.25, 0.5) is a
     * quarter across and halfway down.
     */
    private static JSObject ponto(double x, double y) { return new JSObject().put("x", x).put("y", y); }

    /** Um colega entra na RA: consentimento, oferta, resposta e conexão. */
    private static void conectar(Pagina p, String nome, Colega colega) throws Exception {
        // arIniciar is sent with mandar, and its reply is read later by id, because it only
        // resolves after the consent dialog is answered.
        String id = p.mandar("ArNativo", "arIniciar", Colega.peer(nome));
        p.consentir(true);
        JSONObject oferta = p.resposta(id).getJSONObject("data");
        assertEquals(nome, oferta.getString("peer"));
        // The offer must carry a video section. The peer's answer SDP goes back through arResposta
        // under the same peer name.
        assertTrue(oferta.getString("sdp").contains("m=video"));
        assertTrue(p.chamar("ArNativo", "arResposta", Colega.peer(nome).put("sdp", colega.responder(oferta.getString("sdp"))))
            .getBoolean("success"));
        // Waits up to ten seconds for the peer connection; a timeout throws and fails the test.
        colega.conectado.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void marcaDoColegaChegaNoVideoDele() throws Exception {
        // Granting the camera permission up front means arIniciar skips the runtime request that
        // semConsentimentoOuSemCamera exercises.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Pagina p = new Pagina();
        String marca = p.ouvir("ArNativo", "arMarca");
        try (Colega colega = new Colega()) {
            // {rotação, largura, altura, V no ponto (320, 360) da imagem, Y em (291, 360), à esquerda do anel}
            AtomicReference<int[]> visto = new AtomicReference<>();
            colega.aoReceber(q -> {
                I420Buffer b = q.buffer.toI420();
                // The chroma planes are half size, so V at row 180, column 160 is pixel (320,
                // 360). The & 0xff mask turns the signed byte into 0..255.
                visto.set(new int[]{q.rotation, b.getWidth(), b.getHeight(),
                    b.getDataV().get(180 * b.getStrideV() + 160) & 0xff, b.getDataY().get(360 * b.getStrideY() + 291) & 0xff});
            });
            conectar(p, "a", colega);
            // All three overlay buttons must be in the activity's view tree as soon as the first
            // peer is connected.
            for (String t : new String[]{"Sair da RA", "🧽 Apagar", "🧹 Limpar tudo"}) assertTrue(t, Pagina.comTexto(p.atividade.getWindow().getDecorView(), t) != null);
            p.esperarQue(() -> visto.get() != null, "sem vídeo da RA");
            // Frames reach the peer as 640×480 with a rotation of 90.
            assertEquals(90, visto.get()[0]);
            assertEquals(640, visto.get()[1]);
            assertEquals(480, visto.get()[2]);

            // By the mapping below, x=0.25 and y=0.5 land at (640×0.5, (1−0.25)×480) = (320, 360),
            // the pixel sampled in aoReceber. The arMarca event echoes the owner and the label and
            // says how the mark was placed.
            assertTrue(p.chamar("ArNativo", "arToque", ponto(0.25, 0.5).put("dono", "ana").put("texto", "cano")).getBoolean("success"));
            JSONObject m = p.evento(marca, d -> true);
            assertTrue(m.getBoolean("ok"));
            assertEquals("superfície", m.getString("como"));
            assertEquals("ana", m.getString("dono"));
            assertEquals("cano", m.getString("texto"));
            // O anel vermelho (V ≈ 197; a parede é cinza, V = 128) em (largura*y, (1-x)*altura).
            // A etiqueta fica colada à esquerda do anel: fundo escuro sobre a parede (Y = 120).
            p.esperarQue(() -> visto.get()[3] > 165 && visto.get()[4] < 90, "a marca com etiqueta não apareceu no vídeo do colega");
            // arParar ends the session before the try block closes the peer.
            p.chamar("ArNativo", "arParar", null);
        }
    }

    /**
     * Calls a method that reports through arMarca and returns the next such event; the predicate
     * accepts any event.
     */
    private static JSONObject marca(Pagina p, String ouvinte, String metodo, JSObject opcoes) throws Exception {
        p.chamar("ArNativo", metodo, opcoes);
        return p.evento(ouvinte, d -> true);
    }

    @Test
    public void apagarLimparBotoesSairEParar() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Pagina p = new Pagina();
        String ouvinte = p.ouvir("ArNativo", "arMarca");
        String parou = p.ouvir("ArNativo", "arParou");
        try (Colega a = new Colega(); Colega b = new Colega()) {
            conectar(p, "a", a);
            conectar(p, "b", b);
            // The two marks belong to owners x and y, at the left and right quarters. A touch
            // without y is rejected as an error reply, not as an event.
            assertTrue(marca(p, ouvinte, "arToque", ponto(0.25, 0.5).put("dono", "x")).getBoolean("ok"));
            assertTrue(marca(p, ouvinte, "arToque", ponto(0.75, 0.5).put("dono", "y")).getBoolean("ok"));
            assertEquals("toque sem coordenadas", p.chamar("ArNativo", "arToque", new JSObject().put("x", 0.1))
                .getJSONObject("error").getString("message"));

            // Erasing at (0.5, 0.1), far from both marks, yields ok=false with "nenhuma marca
            // ali".
            JSONObject longe = marca(p, ouvinte, "arApagar", ponto(0.5, 0.1));
            assertFalse(longe.getBoolean("ok"));
            assertEquals("nenhuma marca ali", longe.getString("como"));
            // arLimpar with an owner removes only that owner's marks: x's mark at 0.25 is already
            // gone, while y's mark at 0.75 is still there to be erased.
            p.chamar("ArNativo", "arLimpar", new JSObject().put("dono", "x"));
            assertFalse(marca(p, ouvinte, "arApagar", ponto(0.25, 0.5)).getBoolean("ok"));
            assertEquals("apagada", marca(p, ouvinte, "arApagar", ponto(0.75, 0.5)).getString("como"));

            // Só o colega b sai; a segue.
            p.chamar("ArNativo", "arSemPeer", new JSObject().put("peer", "b"));
            // After arSemPeer for b, an answer for b is refused as if no session existed. a is
            // still connected, so an empty SDP for a gets a different error.
            assertEquals("RA não está ativa", p.chamar("ArNativo", "arResposta", Colega.peer("b").put("sdp", "v=0"))
                .getJSONObject("error").getString("message"));
            assertTrue(p.chamar("ArNativo", "arResposta", Colega.peer("a").put("sdp", "")).has("error"));

            View tela = p.atividade.getWindow().getDecorView();
            // The first click switches the erase button into a waiting-for-touch label.
            Button apagar = (Button) Pagina.comTexto(tela, "🧽 Apagar");
            apagar.performClick();
            assertEquals("🧽 Toque na marca", apagar.getText().toString());
            // The exit button ends the whole session: arParou is emitted and, once the main looper
            // runs, the overlay is gone.
            Pagina.comTexto(tela, "Sair da RA").performClick();
            p.evento(parou, d -> true);
            p.rodar();
            assertEquals(null, Pagina.comTexto(tela, "Sair da RA"));
        }
        // Parada pela página e recomeço; o app indo para o fundo derruba a RA.
        try (Colega c = new Colega()) {
            // The plugin must start again after a full stop. After arParar, no session is left to
            // take c's answer.
            conectar(p, "c", c);
            p.chamar("ArNativo", "arParar", null);
            assertEquals("RA não está ativa", p.chamar("ArNativo", "arResposta", Colega.peer("c").put("sdp", "v=0"))
                .getJSONObject("error").getString("message"));
            // Parada enquanto a RA ainda abre: a chamada é recusada, sem conexão nem sessão soltas.
            String abrindo = p.mandar("ArNativo", "arIniciar", Colega.peer("c"));
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Only this one task runs, so arParar arrives mid-start and the pending arIniciar has
            // to fail with "RA parada".
            shadowOf(Looper.getMainLooper()).runOneTask(); // o sim do diálogo: a RA começa a abrir
            p.chamar("ArNativo", "arParar", null);
            assertTrue(p.resposta(abrindo).getJSONObject("error").getString("message").contains("RA parada"));
        }
        try (Colega d = new Colega()) {
            conectar(p, "d", d);
            // The test only finishes if pausing the activity emits arParou, which evento waits
            // for.
            p.controle.pause();
            p.evento(parou, x -> true);
        }
    }

    @Test
    public void semConsentimentoOuSemCamera() throws Exception {
        // No camera permission is granted in this test, so after consent the plugin has to ask for
        // it.
        Pagina p = new Pagina();
        String id = p.mandar("ArNativo", "arIniciar", Colega.peer("a"));
        // Refusing the origin consent fails the start before any permission is requested.
        p.consentir(false);
        assertEquals("sem permissão para a câmera", p.resposta(id).getJSONObject("error").getString("message"));

        String id2 = p.mandar("ArNativo", "arIniciar", Colega.peer("a"));
        p.consentir(true);
        // Accepting consent without the permission produces a CAMERA request. Answering it with
        // PERMISSION_DENIED fails the second start with its own message.
        ShadowActivity.PermissionsRequest pedido = shadowOf(p.atividade).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, pedido.requestedPermissions[0]);
        p.atividade.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
            new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("permissão de câmera negada", p.resposta(id2).getJSONObject("error").getString("message"));
    }
}
