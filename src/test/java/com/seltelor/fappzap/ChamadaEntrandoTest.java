/*
 * Robolectric tests of incoming calls, from the push message to the full-screen call screen. The
 * push service posts a ringing call notification, and the call screen answers or declines. A "fim"
 * push closes only the matching call. Declines are reported to the server of the origin saved
 * through AudioRota. A local HttpServer on a free port records each decline request as "path body"
 * in avisos, which the tests poll with timeouts.
 */
package com.seltelor.fappzap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import com.getcapacitor.JSObject;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChamadaEntrandoTest {
    private Application app;
    private NotificationManager nm;
    private HttpServer servidor;
    // "caminho corpo" de cada aviso de recusa que chega ao servidor do app.
    private final LinkedBlockingQueue<String> avisos = new LinkedBlockingQueue<>();

    @Before
    public void preparar() throws Exception {
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
        // The static field outlives a single test in the same JVM, so it is reset here; while it
        // is true, the push does not ring.
        MainActivity.naFrente = false; // nenhuma tela do app na frente
        // Port 0 picks a free port, which the test later reads back for permitirOrigem.
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", t -> {
            // Each request is recorded as its path, a space and its body, then answered with 204
            // and no body.
            avisos.add(t.getRequestURI().getPath() + " " + new String(t.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            t.sendResponseHeaders(204, -1);
            t.close();
        });
        servidor.start();
    }

    @After
    public void parar() { servidor.stop(0); }

    /** O push como o FCM entrega ao serviço. */
    private void push(String... chavesEValores) {
        Map<String, String> d = new HashMap<>();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < chavesEValores.length; i += 2) d.put(chavesEValores[i], chavesEValores[i + 1]);
        // A new service instance receives each message. Idling the main looper lets posted work
        // finish before the assertions run.
        Robolectric.buildService(ChamadaPushService.class).create().get()
            .onMessageReceived(new RemoteMessage.Builder("fappzap@fcm").setData(d).build());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private ChamadaEntrandoActivity tela(Intent i) {
        return Robolectric.buildActivity(ChamadaEntrandoActivity.class, i).setup().get();
    }

    private static Intent dados(String... chavesEValores) {
        Intent i = new Intent();
        // Every key gets the fz_ prefix, which is the form MainActivity reads and the call screen
        // is given.
        for (int k = 0; k < chavesEValores.length; k += 2) i.putExtra("fz_" + chavesEValores[k], chavesEValores[k + 1]);
        return i;
    }

    /** Toca no botão redondo acima do rótulo. */
    private static void apertar(ChamadaEntrandoActivity a, String rotulo) {
        ((ViewGroup) Pagina.comTexto(a.getWindow().getDecorView(), rotulo).getParent()).getChildAt(0).performClick();
        // Idling lets the click's effects, such as finishing or sending the decline, happen before
        // the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void pushTocaATelaAtendeEAbreOApp() throws Exception {
        push("tipo", "icall", "callKey", "k1", "deNome", "Ana", "title", "Ana está ligando", "body", "Suporte", "recusa", "r1");
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(Notification.CATEGORY_CALL, n.category);
        // FLAG_INSISTENT repeats the sound until the notification is answered or cancelled.
        assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
        NotificationChannel canal = nm.getNotificationChannel(n.getChannelId());
        // With no tone chosen, the chamada_chamada_ channel uses the default ringtone and
        // vibrates.
        assertTrue(canal.getId().startsWith("chamada_chamada_"));
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), canal.getSound());
        assertTrue(canal.shouldVibrate());
        // There are three actions, and one of them must carry exactly the title checked here.
        assertEquals(3, n.actions.length);
        assertTrue(java.util.Arrays.stream(n.actions).anyMatch(ac -> "💬".equals(ac.title.toString())));
        // The full-screen intent targets ChamadaEntrandoActivity, which is then built from that
        // saved intent.
        Intent cheia = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(ChamadaEntrandoActivity.class.getName(), cheia.getComponent().getClassName());

        ChamadaEntrandoActivity a = tela(cheia);
        assertTrue(Pagina.comTexto(a.getWindow().getDecorView(), "Ana") != null);
        assertTrue(Pagina.comTexto(a.getWindow().getDecorView(), "Chamada da equipe · FappZap") != null);
        // Answering cancels the notification, finishes the screen and opens the app with
        // fz_acao=atender.
        apertar(a, "Atender");
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertTrue(a.isFinishing());
        Intent aberto = shadowOf(a).getNextStartedActivity();
        assertEquals("atender", aberto.getStringExtra("fz_acao"));

        // The app opened with that intent keeps every fz_ string extra as the pending action,
        // recusa included.
        Pagina p = new Pagina(aberto);
        JSObject acao = JSObject.fromJSONObject(p.chamar("AudioRota", "acaoDaNotificacao", null)
            .getJSONObject("data").getJSONObject("acao"));
        assertEquals("k1", acao.getString("callKey"));
        assertEquals("r1", acao.getString("recusa"));

        // O atender da própria notificação também para o toque da chamada.
        p.controle.pause();
        push("tipo", "icall", "callKey", "k2", "deNome", "Teo");
        // The notification's own atender action reaches the running app as a new intent.
        // MainActivity then stops the ring for k2, which clears the notification.
        for (Notification.Action ac : shadowOf(nm).getAllNotifications().get(0).actions)
            if ("atender".equals(shadowOf(ac.actionIntent).getSavedIntent().getStringExtra("fz_acao")))
                p.controle.newIntent(shadowOf(ac.actionIntent).getSavedIntent());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void fimFechaSoAMesmaChamadaENaFrenteNaoToca() throws Exception {
        // There are two screens, for rooms s1 and s2. A fim push for s1 clears the notification
        // and finishes only the s1 screen.
        push("tipo", "gcall", "salaKey", "s1");
        ChamadaEntrandoActivity mesma = tela(dados("tipo", "gcall", "salaKey", "s1"));
        ChamadaEntrandoActivity outra = tela(dados("tipo", "gcall", "salaKey", "s2"));
        push("tipo", "fim", "salaKey", "s1");
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertTrue(mesma.isFinishing());
        assertFalse(outra.isFinishing());

        // Toque escolhido: a próxima chamada toca num canal novo com ele.
        Uri escolhido = Uri.parse("content://media/internal/audio/media/7");
        // After a tone is saved for chamada, the next call's channel uses it, and only one
        // chamada_chamada_ channel is left.
        Toque.salvarToque(app, "chamada", escolhido);
        push("tipo", "gcall", "salaKey", "s3");
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(escolhido, nm.getNotificationChannel(n.getChannelId()).getSound());
        assertEquals(1, nm.getNotificationChannels().stream().filter(c -> c.getId().startsWith("chamada_chamada_")).count());

        // Com o app na frente não toca: o push vai para a página pelo plugin de push.
        Pagina p = new Pagina();
        // With a Pagina open, the app is in front. The push is then not posted and reaches the
        // page as pushNotificationReceived, carrying the data.
        String recebido = p.ouvir("PushNotifications", "pushNotificationReceived");
        // cancelAll clears the s3 notification, so the emptiness checked below shows that k4
        // posted nothing.
        nm.cancelAll();
        push("tipo", "icall", "callKey", "k4");
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals("k4", p.evento(recebido, d -> true).getJSONObject("data").getString("callKey"));
    }

    @Test
    public void recusasAvisamOServidorDaOrigemSalva() throws Exception {
        // Sem origem salva nada é avisado.
        apertar(tela(dados("tipo", "icall", "callKey", "k0", "recusa", "r0")), "Recusar");

        Pagina p = new Pagina();
        // The saved origin points at the local server. Plain http is accepted because the host is
        // the device itself.
        p.chamar("AudioRota", "permitirOrigem", new JSObject().put("origem", "http://127.0.0.1:" + servidor.getAddress().getPort()));

        ChamadaEntrandoActivity a = tela(dados("tipo", "icall", "callKey", "k1", "recusa", "r1"));
        apertar(a, "Recusar");
        assertTrue(a.isFinishing());
        // An icall decline goes to /api/internal-calls/{callKey}/recusar-pelo-aparelho, with the
        // token sent as passe.
        assertEquals("/api/internal-calls/k1/recusar-pelo-aparelho {\"passe\":\"r1\"}", avisos.poll(10, TimeUnit.SECONDS));

        // Linha: responder com mensagem pronta.
        tela(dados("tipo", "linha", "callId", "c9", "recusa", "r2", "respostas", "1"));
        // A linha call with respostas=1 shows a list of ready replies. Item 1 is sent as mensagem
        // to /api/calls/{callId}/recusar-pelo-aparelho.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("/api/calls/c9/recusar-pelo-aparelho {\"passe\":\"r2\",\"mensagem\":\"Estou em atendimento, já te retorno.\"}",
            avisos.poll(10, TimeUnit.SECONDS));

        // O Recusar da notificação vai pelo receiver; linha sem mensagem não avisa.
        p.controle.pause();
        // Both pushes post notifications while the app is paused, and each broadcast action is fed
        // straight to Toque.Recusar.
        push("tipo", "linha", "callId", "c10", "recusa", "r4");
        push("tipo", "icall", "callKey", "k5", "recusa", "r3");
        for (Notification n : shadowOf(nm).getAllNotifications())
            for (Notification.Action ac : n.actions)
                // O sistema entrega o broadcast do botão ao receiver declarado no manifesto.
                if (shadowOf(ac.actionIntent).isBroadcastIntent())
                    new Toque.Recusar().onReceive(app, shadowOf(ac.actionIntent).getSavedIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Only the icall sends a notice. The linha decline without a message sends nothing, which
        // the empty one-second poll confirms, and both notifications are cleared.
        assertEquals("/api/internal-calls/k5/recusar-pelo-aparelho {\"passe\":\"r3\"}", avisos.poll(10, TimeUnit.SECONDS));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertNull(avisos.poll(1, TimeUnit.SECONDS));
    }
}
