/*
 * Robolectric tests of the AudioRota plugin, called from a Pagina. They cover allowing a page
 * origin, saving files to Downloads in base64 parts, the picture-in-picture ratio and the
 * notification action handed to the page, ringtone choice and the system sound, pinning the output
 * device, and earpiece playback with the proximity sensor. Each test gets a fresh application,
 * AudioManager and page from abrir. fechar clears ShadowMediaPlayer's static providers and
 * listeners so they do not reach the next test. Several checks read state the plugin leaves on
 * MainActivity's static fields and on the system-service shadows.
 */
package com.seltelor.fappzap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Rational;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioRotaTest {
    private android.app.Application app;
    private AudioManager audio;
    private Pagina p;

    @Before
    public void abrir() {
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        p = new Pagina();
    }

    @After
    public void fechar() {
        ShadowMediaPlayer.resetStaticState();
    }

    /**
     * Every call in this class targets the AudioRota plugin and returns the page-side reply
     * object.
     */
    private JSONObject chamar(String metodo, JSObject opcoes) throws Exception {
        return p.chamar("AudioRota", metodo, opcoes);
    }

    /**
     * Extracts the message of a failed call. It throws JSONException if the call succeeded, which
     * fails the test.
     */
    private static String erro(JSONObject r) throws Exception { return r.getJSONObject("error").getString("message"); }

    @Test
    public void origemPermitidaESalvarEmDownloads() throws Exception {
        assertTrue(chamar("permitirOrigem", new JSObject().put("origem", "https://app.exemplo.com:8443")).getBoolean("success"));
        assertEquals("https://app.exemplo.com:8443",
            app.getSharedPreferences("fappzap_ponte", Context.MODE_PRIVATE).getString("origem", null));
        // Any path after the host makes the origin invalid.
        assertEquals("origem inválida", erro(chamar("permitirOrigem", new JSObject().put("origem", "https://x.com/caminho"))));
        // Página sem criptografia, fora do próprio aparelho, não ganha a ponte.
        assertEquals("origem inválida", erro(chamar("permitirOrigem", new JSObject().put("origem", "http://app.exemplo.com"))));

        // O MediaStore do aparelho: a primeira inserção em Downloads vira .../1, a segunda .../2.
        Uri primeiro = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream gravado = new ByteArrayOutputStream();
        // registerOutputStream lets the test capture the bytes the plugin writes to the first
        // Downloads entry.
        shadowOf(app.getContentResolver()).registerOutputStream(primeiro, gravado);
        // The same parte object is changed and resent. Parts with one id and fim=false add to one
        // open file until a part with fim=true closes it.
        JSObject parte = new JSObject().put("id", "e1").put("nome", "nota:fiscal?.pdf");
        assertTrue(chamar("salvarArquivoParte", parte.put("fim", false).put("b64", b64("olá "))).getBoolean("success"));
        JSONObject fim = chamar("salvarArquivoParte", parte.put("fim", true).put("b64", b64("mundo")));
        // The ':' and '?' in the name become '_', both in the returned name and in the
        // DISPLAY_NAME of the insert.
        assertEquals("nota_fiscal_.pdf", fim.getJSONObject("data").getString("nome"));
        assertEquals("olá mundo", gravado.toString("UTF-8"));
        assertEquals("nota_fiscal_.pdf", shadowOf(app.getContentResolver()).getInsertStatements().get(0)
            .getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

        // Disco cheio: rejeita e esquece o envio; o próximo pedaço do id começa outro arquivo.
        Uri segundo = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "2");
        // A stream that throws on every write makes the second insert behave like a full disk.
        shadowOf(app.getContentResolver()).registerOutputStream(segundo, new OutputStream() {
            @Override public void write(int b) throws IOException { throw new IOException("disco cheio"); }
            @Override public void write(byte[] b, int o, int n) throws IOException { throw new IOException("disco cheio"); }
        });
        // The reply is the fixed prefix followed by the IOException's text.
        assertEquals("não consegui salvar: disco cheio",
            erro(chamar("salvarArquivoParte", parte.put("id", "e2").put("fim", false))));
        // parte still carries the b64 of "mundo". Under e2 with fim=true, the plugin has forgotten
        // the failed upload and inserts again, so there are three inserts: e1, the failed e2, and
        // this one.
        chamar("salvarArquivoParte", parte.put("fim", true));
        assertEquals(3, shadowOf(app.getContentResolver()).getInsertStatements().size());
    }

    private static String b64(String s) throws Exception {
        // NO_WRAP keeps each part on one line with no trailing newline.
        return Base64.encodeToString(s.getBytes("UTF-8"), Base64.NO_WRAP);
    }

    @Test
    public void pipModoEAcaoDaNotificacao() throws Exception {
        // The pip listener is registered before the mode changes, so the event can be awaited
        // below.
        String pip = p.ouvir("AudioRota", "pip");
        // 3000×1000 is a ratio of 3, and it is stored as 2390/1000, that is, capped at 2.39.
        JSONObject r = chamar("pip", new JSObject().put("chamadaAtiva", true).put("largura", 3000).put("altura", 1000)
            .put("entrar", true));
        assertTrue(r.getJSONObject("data").getBoolean("entrou"));
        assertTrue(MainActivity.chamadaAtiva);
        assertEquals(new Rational(2390, 1000), MainActivity.proporcao);
        // Vídeo bem alto: a proporção não fica abaixo do mínimo que o PiP do sistema aceita.
        chamar("pip", new JSObject().put("chamadaAtiva", true).put("largura", 720).put("altura", 1920));
        // 720×1920 is a ratio of 0.375. The stored ratio is compared with the platform's own
        // minimum, read from system resources.
        android.content.res.Resources sis = android.content.res.Resources.getSystem();
        assertTrue(MainActivity.proporcao.floatValue()
            >= sis.getFloat(sis.getIdentifier("config_pictureInPictureMinAspectRatio", "dimen", "android")));
        // Calling the activity callback directly makes MainActivity pass the new state to
        // ouvintePip, which surfaces as a pip event with ativo.
        p.atividade.onPictureInPictureModeChanged(true, new Configuration());
        assertTrue(p.evento(pip, d -> true).getBoolean("ativo"));

        // Entering call mode switches audio to MODE_IN_COMMUNICATION and starts ChamadaService.
        assertTrue(chamar("modo", new JSObject().put("emChamada", true)).getBoolean("success"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(ChamadaService.class.getName(),
            shadowOf(p.atividade.getApplication()).getNextStartedService().getComponent().getClassName());

        String acao = p.ouvir("AudioRota", "acaoNotificacao");
        // Only fz_ extras with string values become the action, with the prefix stripped.
        // fz_acao=atender also shows the activity over the lock screen.
        p.controle.newIntent(new Intent().putExtra("fz_acao", "atender").putExtra("fz_callKey", "k1").putExtra("x", "y"));
        JSONObject ev = p.evento(acao, d -> true);
        assertEquals("atender", ev.getString("acao"));
        assertEquals("k1", ev.getString("callKey"));
        assertFalse(ev.has("x"));
        assertTrue(shadowOf(p.atividade).getShowWhenLocked());
        // acaoDaNotificacao hands out the pending action only once: the second call has no acao.
        assertEquals("k1", chamar("acaoDaNotificacao", null).getJSONObject("data").getJSONObject("acao").getString("callKey"));
        assertFalse(chamar("acaoDaNotificacao", null).getJSONObject("data").has("acao"));

        // Leaving call mode restores MODE_NORMAL, turns the speaker off, stops ChamadaService and
        // undoes show-when-locked.
        chamar("modo", new JSObject().put("emChamada", false));
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(ChamadaService.class.getName(),
            shadowOf(p.atividade.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertFalse(shadowOf(p.atividade).getShowWhenLocked());
    }

    @Test
    public void toquesSomETelaCheia() throws Exception {
        // escolherToque with tipo linha opens the system ringtone picker and resolves only when
        // the activity result comes back.
        String id = p.mandar("AudioRota", "escolherToque", new JSObject().put("tipo", "linha"));
        Intent seletor = shadowOf(p.atividade).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, seletor.getAction());
        Uri escolhido = Uri.parse("content://media/internal/audio/media/42");
        shadowOf(p.atividade).receiveResult(seletor, Activity.RESULT_OK,
            new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, escolhido));
        assertNotNull(p.resposta(id).getJSONObject("data").getString("titulo"));
        // The picked URI is stored per type and read back through Toque.toqueDe.
        assertEquals(escolhido, Toque.toqueDe(app, "linha"));

        JSONObject t = chamar("toques", null).getJSONObject("data");
        // The toques listing must report all four kinds, even though only linha was chosen.
        for (String k : new String[]{"chamada", "linha", "telaCheia", "notificacoes"}) assertTrue(k, t.has(k));

        // O som do sistema: o Ringtone toca por um MediaPlayer do aparelho.
        List<MediaPlayer> tocadores = new ArrayList<>();
        // Each MediaPlayer is given a one-second length so the shadow can play it, and the create
        // listener collects every player made along the way.
        ShadowMediaPlayer.setMediaInfoProvider(f -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((mp, sh) -> tocadores.add(mp));
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        assertTrue(chamar("somDoSistema", null).getBoolean("success"));
        // Passes only if some player is really playing the default notification sound URI.
        assertTrue("o som de notificação padrão toca", tocadores.stream().anyMatch(mp -> shadowOf(mp).isReallyPlaying()
            && shadowOf(mp).getDataSource().equals(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI))));

        assertTrue(chamar("pedirTelaCheia", null).getBoolean("success"));
        // pedirTelaCheia sends the user to the system screen for the full-screen-intent
        // permission.
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
            shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void saidaComVigia() throws Exception {
        AudioDeviceInfo vivavoz = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        AudioDeviceInfo auricular = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        // Both built-in devices are offered as communication devices, earpiece first.
        shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(auricular, vivavoz));

        // The reply echoes the chosen type.
        assertEquals("vivavoz", chamar("saida", new JSObject().put("tipo", "vivavoz")).getJSONObject("data").getString("tipo"));
        // O sistema troca a rota; o vigia volta para a escolhida em cerca de um segundo.
        audio.setCommunicationDevice(auricular);
        assertEquals("auricular", chamar("getSaida", null).getJSONObject("data").getString("tipo"));
        // esperarQue polls until the device is back on the speaker, or fails with this message.
        p.esperarQue(() -> audio.getCommunicationDevice() == vivavoz, "o vigia não voltou a rota");
        assertEquals("vivavoz", chamar("getSaida", null).getJSONObject("data").getString("tipo"));

        // With no headset among the devices, asking for fone falls back to the earpiece, and the
        // reply says so.
        assertEquals("auricular", chamar("saida", new JSObject().put("tipo", "fone")).getJSONObject("data").getString("tipo"));
    }

    @Test
    public void audioNoOuvidoEProximidade() throws Exception {
        // O decodificador do aparelho: só entende o arquivo de áudio que começa com "RIFF" (3 s).
        ShadowMediaPlayer.setMediaInfoProvider(fonte -> {
            try {
                // Finds the file the plugin writes into the cache dir with the fz-audio prefix.
                // Three seconds of media are reported only when that file starts with "RIFF";
                // otherwise no media info is given.
                java.io.File[] f = app.getCacheDir().listFiles((d, n) -> n.startsWith("fz-audio"));
                return new String(Files.readAllBytes(f[0].toPath())).startsWith("RIFF")
                    ? new ShadowMediaPlayer.MediaInfo(3000, 0) : null;
            } catch (IOException e) { return null; }
        });
        String fim = p.ouvir("AudioRota", "audioFim");
        // Playback starts at 1000 ms, and the reply gives the full duration, 3000 ms. Audio is
        // routed to the earpiece: communication mode with the speaker off.
        JSONObject r = chamar("tocarNoOuvido", new JSObject().put("base64", b64("RIFF....WAVE")).put("posicaoMs", 1000));
        assertEquals(3000, r.getJSONObject("data").getInt("duracaoMs"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        // audioFim reports the end position, the whole 3000 ms.
        assertEquals(3000, p.evento(fim, d -> true).getInt("posicaoMs"));

        chamar("tocarNoOuvido", new JSObject().put("base64", b64("RIFF....WAVE")));
        // Stopping early returns the position reached.
        assertTrue(chamar("pararNoOuvido", null).getJSONObject("data").has("posicaoMs"));
        // Bytes without the "RIFF" start make the start fail with this prefix plus the player's
        // error.
        assertTrue(erro(chamar("tocarNoOuvido", new JSObject().put("base64", b64("texto"))))
            .startsWith("não consegui tocar no ouvido: "));

        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // A proximity sensor with a maximum range of 5, plus support for the proximity screen-off
        // wake lock, lets proximidade report disponivel.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensor).setMaximumRange(5f);
        shadowOf(sm).addSensor(sensor);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
            .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        String perto = p.ouvir("AudioRota", "proximidade");
        assertTrue(chamar("proximidade", new JSObject().put("ligar", true)).getJSONObject("data").getBoolean("disponivel"));
        // A reading of 0, below the maximum range, counts as near.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
            .setValues(new float[]{0f}).build());
        assertTrue(p.evento(perto, d -> true).getBoolean("perto"));
        // A chamada acaba com o sensor ligado; na próxima, a tela volta a apagar perto do rosto.
        chamar("modo", new JSObject().put("emChamada", false));
        // After call mode ends, turning the sensor on again must take the wake lock again.
        chamar("proximidade", new JSObject().put("ligar", true));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        chamar("proximidade", new JSObject().put("ligar", false));
        // Turning the sensor off must leave no listener registered on the SensorManager shadow.
        assertFalse(shadowOf(sm).hasListener(null));
    }
}
