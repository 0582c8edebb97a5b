package com.seltelor.fappzap;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.util.Rational;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationManagerCompat;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Rota de áudio, toques, proximidade, PiP, gravação em Downloads e a ponte
 * do Capacitor para origens permitidas.
 */
@CapacitorPlugin(name = "AudioRota")
public class AudioRotaPlugin extends Plugin implements SensorEventListener {
  static final String PREFS_PONTE = "fappzap_ponte";
  // Origem que pode ter a ponte: https, ou http só no próprio aparelho; sem caminho.
  private static final String ORIGEM_VALIDA =
      "^(https://[A-Za-z0-9.\\-]+|http://(localhost|127\\.0\\.0\\.1))(:\\d+)?$";
  // Scripts já registrados, por WebView e por origem: {script, handler}.
  private static final Map<WebView, Map<String, Object[]>> ponteRegistrada =
      new WeakHashMap<>();
  // Arquivos sendo gravados em partes, pelo id do envio.
  private final Map<String, OutputStream> salvando = new HashMap<>();
  private PowerManager.WakeLock wakeLockProximidade;
  private MediaPlayer tocador;
  private File arquivoTocando;
  private SensorManager sensores;
  private Sensor proximidade;
  private boolean ouvindo = false;
  // A saída escolhida fica registrada e um vigia a confere a cada segundo,
  // voltando para ela se o sistema a trocar.
  private final Handler guarda = new Handler(Looper.getMainLooper());
  private String saidaDesejada = null;
  private final Runnable conferir = new Runnable() {
    @Override public void run() {
      if (saidaDesejada == null) return;
      String real = saidaReal();
      if (!saidaDesejada.equals(real)) {
        Log.i("AudioRota", "saída trocada pelo sistema (" + real + "), voltando para " + saidaDesejada);
        aplicarSaida("vivavoz".equals(saidaDesejada));
      }
      guarda.postDelayed(this, 1000);
    }
  };

  @Override
  public void load() {
    super.load();
    MainActivity.ouvintePip = ativo -> {
      JSObject dados = new JSObject();
      dados.put("ativo", ativo);
      notifyListeners("pip", dados);
    };
    MainActivity.ouvinteAcao = a -> notifyListeners("acaoNotificacao", a);
    // A origem permitida fica guardada; a ponte é registrada de novo aqui,
    // depois, no thread principal.
    String salva = getContext().getSharedPreferences(PREFS_PONTE, Context.MODE_PRIVATE)
        .getString("origem", null);
    // The stored origin is validated again before use, so a value written elsewhere cannot get the
    // bridge.
    if (salva != null && salva.matches(ORIGEM_VALIDA)) {
      // Posted to the main thread because WebView calls must run on the UI thread.
      new Handler(Looper.getMainLooper()).post(() -> {
        try { registrarPonte(salva); } catch (Exception e) {
          Log.w("AudioRota", "ponte salva não registrou", e);
        }
      });
    }
  }

  /**
   * Registra o script do injetor do Capacitor como script de início de
   * documento para toda página da origem.
   */
  private void registrarPonte(String origem) throws Exception {
    // Without document-start script support this returns quietly, and permitirOrigem still
    // resolves.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
    WebView webView = getBridge().getWebView();
    Map<String, Object[]> jaTem = ponteRegistrada.get(webView);
    // Keyed weakly by WebView, so a collected WebView drops its entries. The map is static and
    // shared by every plugin instance.
    if (jaTem == null) { jaTem = new HashMap<>(); ponteRegistrada.put(webView, jaTem); }
    // Só a origem pedida fica com a ponte: a registrada antes perde o script.
    for (Map.Entry<String, Object[]> e : jaTem.entrySet())
      if (!e.getKey().equals(origem)) ((ScriptHandler) e.getValue()[1]).remove();
    jaTem.keySet().retainAll(Collections.singleton(origem));
    // Reflection reaches Bridge's non-public getJSInjector. Any failure here is thrown to the
    // caller, which logs it and, in permitirOrigem, rejects the call.
    Method metodoInjetor = Bridge.class.getDeclaredMethod("getJSInjector");
    metodoInjetor.setAccessible(true);
    Object injetor = metodoInjetor.invoke(getBridge());
    Method metodoScript = injetor.getClass().getMethod("getScriptString");
    metodoScript.setAccessible(true);
    String script = (String) metodoScript.invoke(injetor);
    // Mesmo script já registrado: nada a fazer; se mudou, troca o registro.
    Object[] atual = jaTem.get(origem);
    // Registering the same script again would inject it twice per page. When the script text has
    // changed, the old handler is removed before the new one is added.
    if (atual != null && script.equals(atual[0])) return;
    if (atual != null) ((ScriptHandler) atual[1]).remove();
    ScriptHandler h = WebViewCompat.addDocumentStartJavaScript(
        webView, script, Collections.singleton(origem));
    jaTem.put(origem, new Object[]{script, h});
    Log.i("AudioRota", "ponte liberada para " + origem + " (" + script.length() + " bytes)");
  }

  /**
   * Grava um pedaço (base64) de um arquivo em Downloads. Os pedaços do mesmo
   * envio chegam com o mesmo id; o arquivo é fechado no pedaço com "fim".
   */
  @PluginMethod
  public void salvarArquivoParte(PluginCall call) {
    // Calls with no id all share the "" entry, so their parts go into the same open file.
    String id = call.getString("id", "");
    String nome = call.getString("nome", "arquivo")
        .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    if (nome.isEmpty() || nome.startsWith(".")) nome = "arquivo" + nome;
    String mime = call.getString("mime", "application/octet-stream");
    // With no "fim" the part is treated as the last, so a single call writes and closes the file.
    boolean fim = Boolean.TRUE.equals(call.getBoolean("fim", true));
    OutputStream os = salvando.get(id);
    try {
      if (os == null) {
        if (Build.VERSION.SDK_INT >= 29) {
          ContentValues cv = new ContentValues();
          cv.put(MediaStore.MediaColumns.DISPLAY_NAME, nome);
          cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
          Uri uri = getContext().getContentResolver()
              .insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
          if (uri == null) throw new IOException("sem acesso a Downloads");
          os = getContext().getContentResolver().openOutputStream(uri);
        } else {
          File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
          if (dir != null) dir.mkdirs();
          os = new FileOutputStream(new File(dir, nome));
        }
        // openOutputStream may return null, and that case becomes the same failure path as an
        // exception.
        if (os == null) throw new IOException("não abriu o arquivo");
        salvando.put(id, os);
      }
      // An empty or missing "b64" writes zero bytes but still honours "fim".
      os.write(Base64.decode(call.getString("b64", ""), Base64.DEFAULT));
      if (fim) {
        os.close();
        salvando.remove(id);
        JSObject resposta = new JSObject();
        resposta.put("nome", nome);
        call.resolve(resposta);
      } else {
        call.resolve();
      }
    } catch (Exception e) {
      // After a failure the stream is dropped. A later part with the same id opens a new file
      // instead of appending.
      if (os != null) try { os.close(); } catch (Exception ignorado) {}
      salvando.remove(id);
      call.reject("não consegui salvar: " + e.getMessage());
    }
  }

  /** Toca o som de notificação padrão do sistema. */
  @PluginMethod
  public void somDoSistema(PluginCall call) {
    try {
      Ringtone tom = RingtoneManager.getRingtone(getContext(),
          RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
      if (tom != null) {
        tom.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        tom.play();
      }
    } catch (Exception e) {
      Log.w("AudioRota", "som do sistema: " + e.getMessage());
    }
    call.resolve();
  }

  /**
   * Guarda a origem (https, ou http no próprio aparelho; sem caminho) que pode usar a ponte e
   * registra a ponte para ela.
   */
  @PluginMethod
  public void permitirOrigem(PluginCall call) {
    String origem = call.getString("origem", "");
    if (!origem.matches(ORIGEM_VALIDA)) {
      call.reject("origem inválida");
      return;
    }
    getContext().getSharedPreferences(PREFS_PONTE, Context.MODE_PRIVATE)
        .edit().putString("origem", origem).apply();
    getActivity().runOnUiThread(() -> {
      try {
        registrarPonte(origem);
        call.resolve();
      } catch (Exception e) {
        Log.w("AudioRota", "ponte não liberada para " + origem, e);
        call.reject("ponte: " + e);
      }
    });
  }

  @PluginMethod
  public void pip(PluginCall call) {
    // Set on every call. Omitting "chamadaAtiva" resets it to false.
    MainActivity.chamadaAtiva = Boolean.TRUE.equals(call.getBoolean("chamadaAtiva", false));
    Integer largura = call.getInt("largura");
    Integer altura = call.getInt("altura");
    if (largura != null && altura != null && largura > 0 && altura > 0) {
      // The ratio is clamped to the 2.39:1 range Android accepts for picture-in-picture, then
      // stored in thousandths rounded up. For 1920×1080 it is 1.777…, stored as 1778/1000. For
      // 400×1200 it is 0.333, clamped to 0.4184 and stored as 419/1000, just inside the narrow
      // limit.
      double aspecto = Math.max(1 / 2.39, Math.min(2.39, (double) largura / altura));
      MainActivity.proporcao = new Rational((int) Math.ceil(aspecto * 1000), 1000);
    }
    // Entering picture-in-picture runs on the UI thread, and the result is returned from there.
    if (Boolean.TRUE.equals(call.getBoolean("entrar", false)) && getActivity() instanceof MainActivity) {
      MainActivity a = (MainActivity) getActivity();
      a.runOnUiThread(() -> {
        JSObject resultado = new JSObject();
        resultado.put("entrou", a.entrarPip());
        call.resolve(resultado);
      });
      return;
    }
    call.resolve();
  }

  private AudioManager audio() {
    return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
  }

  /** Liga ou desliga o modo de chamada e o serviço da chamada. */
  @PluginMethod
  public void modo(PluginCall call) {
    boolean emChamada = Boolean.TRUE.equals(call.getBoolean("emChamada", false));
    AudioManager am = audio();
    Context ctx = getContext();
    if (emChamada) {
      am.setMode(AudioManager.MODE_IN_COMMUNICATION);
      Intent i = new Intent(ctx, ChamadaService.class);
      // From API 26 a service started from here must call startForeground soon after starting.
      if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
      else ctx.startService(i);
    } else {
      // The desired output is cleared before the mode goes back to normal, so the watchdog stops
      // fighting the change.
      saidaDesejada = null;
      guarda.removeCallbacks(conferir);
      am.setMode(AudioManager.MODE_NORMAL);
      am.setSpeakerphoneOn(false);
      ctx.stopService(new Intent(ctx, ChamadaService.class));
      pararProximidade();
      if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).mostrarSobreOBloqueio(false);
    }
    call.resolve();
  }

  /** Devolve a ação pendente da notificação, se houver, e a zera. */
  @PluginMethod
  public void acaoDaNotificacao(PluginCall call) {
    JSObject a = MainActivity.acaoPendente;
    MainActivity.acaoPendente = null;
    JSObject r = new JSObject();
    if (a != null) r.put("acao", a);
    call.resolve(r);
  }

  // Abre o seletor de toques do sistema para o tipo pedido ("linha" ou "chamada").
  @PluginMethod
  public void escolherToque(PluginCall call) {
    String tipo = "linha".equals(call.getString("tipo")) ? "linha" : "chamada";
    Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
        .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
            RingtoneManager.TYPE_RINGTONE)
        .putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
            "linha".equals(tipo) ? "Toque das linhas" : "Toque do chat interno")
        .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
        .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
        .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Toque.toqueDe(getContext(), tipo));
    // The string must match the name of the @ActivityCallback method below.
    startActivityForResult(call, i, "toqueEscolhido");
  }

  @ActivityCallback
  private void toqueEscolhido(PluginCall call, ActivityResult resultado) {
    // Sem a chamada original não há a quem responder.
    if (call == null) return;
    // Recomputed from the saved call. Any value other than "linha" means "chamada", the same rule
    // as in escolherToque.
    String tipo = "linha".equals(call.getString("tipo")) ? "linha" : "chamada";
    if (resultado.getResultCode() == Activity.RESULT_OK && resultado.getData() != null) {
      Uri escolhido = resultado.getData().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
      Toque.salvarToque(getContext(), tipo, escolhido);
    }
    JSObject dados = new JSObject();
    dados.put("titulo", Toque.tituloDoToque(getContext(), tipo));
    call.resolve(dados);
  }

  /** Os toques atuais, para a página mostrar o nome de cada um. */
  @PluginMethod
  public void toques(PluginCall call) {
    JSObject dados = new JSObject();
    dados.put("chamada", Toque.tituloDoToque(getContext(), "chamada"));
    dados.put("linha", Toque.tituloDoToque(getContext(), "linha"));
    boolean telaCheia = true;
    if (Build.VERSION.SDK_INT >= 34) {
      NotificationManager nm = getContext().getSystemService(NotificationManager.class);
      // Before API 34 full-screen intents are assumed allowed. From 34 a missing
      // NotificationManager counts as not allowed.
      telaCheia = nm != null && nm.canUseFullScreenIntent();
    }
    dados.put("telaCheia", telaCheia);
    // Se as notificações estão liberadas, para a página poder avisar.
    dados.put("notificacoes",
        NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
    call.resolve(dados);
  }

  /**
   * Abre os ajustes do sistema onde se libera a tela cheia (Android 14+) ou,
   * antes disso, os ajustes de notificação do app.
   */
  @PluginMethod
  public void pedirTelaCheia(PluginCall call) {
    Intent i;
    if (Build.VERSION.SDK_INT >= 34) {
      i = new Intent(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
          Uri.parse("package:" + getContext().getPackageName()));
    } else {
      i = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
          .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
    }
    // NEW_TASK is needed because the settings screen is started from the plugin context.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      getContext().startActivity(i);
      call.resolve();
    } catch (Exception e) {
      call.reject("não consegui abrir as configurações");
    }
  }

  @PluginMethod
  public void saida(PluginCall call) {
    String tipo = call.getString("tipo", "auricular");
    boolean alvo = "vivavoz".equals(tipo);
    aplicarSaida(alvo);
    // These strings must match what saidaReal returns. Otherwise conferir sees a mismatch every
    // second and keeps reapplying the output.
    saidaDesejada = alvo ? "vivavoz" : "auricular";
    // Reinicia o vigia da saída escolhida.
    guarda.removeCallbacks(conferir);
    // Removing the callback first keeps a single watchdog running however often saida is called.
    guarda.postDelayed(conferir, 1000);
    JSObject resposta = new JSObject();
    resposta.put("tipo", saidaReal());
    call.resolve(resposta);
  }

  // Põe o áudio em modo de chamada e escolhe o alto-falante ou o auricular
  // embutido como dispositivo de comunicação.
  private void aplicarSaida(boolean alvo) {
    AudioManager am = audio();
    // The mode is only set when it differs, since conferir calls this every second.
    if (am.getMode() != AudioManager.MODE_IN_COMMUNICATION) am.setMode(AudioManager.MODE_IN_COMMUNICATION);
    if (Build.VERSION.SDK_INT >= 31) {
      // Only the first built-in speaker or earpiece found is chosen. If none is listed, only the
      // speakerphone flag below applies.
      for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
        boolean bate = alvo ? d.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            : d.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
        if (bate) {
          am.setCommunicationDevice(d);
          break;
        }
      }
    }
    am.setSpeakerphoneOn(alvo);
  }

  /** A saída em uso de fato, e não a pedida. */
  private String saidaReal() {
    AudioManager am = audio();
    if (Build.VERSION.SDK_INT >= 31) {
      AudioDeviceInfo d = am.getCommunicationDevice();
      // Any communication device other than the built-in speaker, such as a headset, is reported
      // as "auricular".
      if (d != null) return d.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER ? "vivavoz" : "auricular";
    }
    return am.isSpeakerphoneOn() ? "vivavoz" : "auricular";
  }

  /**
   * Toca um áudio (base64) pelo auricular, como voz de chamada, a partir da
   * posição pedida.
   */
  @PluginMethod
  public void tocarNoOuvido(PluginCall call) {
    String b64 = call.getString("base64", "");
    int posicao = call.getInt("posicaoMs", 0);
    // Any earlier playback and its temp file are released before starting again.
    pararTocador();
    try {
      byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
      // The audio goes to a cache file that MediaPlayer reads by path. pararTocador deletes it.
      arquivoTocando = File.createTempFile("fz-audio", ".bin", getContext().getCacheDir());
      try (FileOutputStream os = new FileOutputStream(arquivoTocando)) {
        os.write(bytes);
      }
      AudioManager am = audio();
      am.setMode(AudioManager.MODE_IN_COMMUNICATION);
      am.setSpeakerphoneOn(false);
      tocador = new MediaPlayer();
      tocador.setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
      tocador.setDataSource(arquivoTocando.getAbsolutePath());
      // Ao terminar, avisa a página com a duração e solta o tocador.
      tocador.setOnCompletionListener(mp -> {
        JSObject dados = new JSObject();
        dados.put("posicaoMs", mp.getDuration());
        notifyListeners("audioFim", dados);
        pararTocador();
      });
      tocador.prepare();
      // Seeking is only valid after prepare(). A position of 0 or less starts from the beginning.
      if (posicao > 0) tocador.seekTo(posicao);
      tocador.start();
      JSObject r = new JSObject();
      r.put("ok", true);
      r.put("duracaoMs", tocador.getDuration());
      call.resolve(r);
    } catch (Exception e) {
      pararTocador();
      call.reject("não consegui tocar no ouvido: " + e.getMessage());
    }
  }

  @PluginMethod
  public void pararNoOuvido(PluginCall call) {
    int pos = 0;
    // The position is read only while playing, so a paused or finished player reports 0.
    try { if (tocador != null && tocador.isPlaying()) pos = tocador.getCurrentPosition(); } catch (Exception ignorado) {}
    pararTocador();
    JSObject r = new JSObject();
    r.put("posicaoMs", pos);
    call.resolve(r);
  }

  private void pararTocador() {
    // Em estado de erro o stop falha; o release vem mesmo assim.
    try { if (tocador != null) { try { tocador.stop(); } finally { tocador.release(); } } } catch (Exception ignorado) {}
    tocador = null;
    try { if (arquivoTocando != null) arquivoTocando.delete(); } catch (Exception ignorado) {}
    arquivoTocando = null;
  }

  @PluginMethod
  public void getSaida(PluginCall call) {
    JSObject resposta = new JSObject();
    resposta.put("tipo", saidaReal());
    call.resolve(resposta);
  }

  @PluginMethod
  public void proximidade(PluginCall call) {
    boolean ligar = Boolean.TRUE.equals(call.getBoolean("ligar", true));
    if (ligar) ouvirProximidade();
    else pararProximidade();
    JSObject resposta = new JSObject();
    resposta.put("disponivel", sensorDeProximidade() != null);
    call.resolve(resposta);
  }

  private Sensor sensorDeProximidade() {
    if (sensores == null) sensores = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
    if (proximidade == null && sensores != null) proximidade = sensores.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    return proximidade;
  }

  private void ouvirProximidade() {
    Sensor sensor = sensorDeProximidade();
    // This guard prevents registering the listener twice and holding a second wake lock.
    if (sensor == null || ouvindo) return;
    sensores.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    ouvindo = true;
    // O PROXIMITY_SCREEN_OFF_WAKE_LOCK apaga a tela enquanto o sensor acusa
    // algo perto; fica preso por até 4 horas.
    PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
    if (pm != null && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
      wakeLockProximidade = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "fappzap:proximidade");
      // The lock is held for 4 × 60 × 60 × 1000 = 14,400,000 ms, then released even if
      // pararProximidade is never called.
      wakeLockProximidade.acquire(4 * 60 * 60 * 1000L);
    }
  }

  private void pararProximidade() {
    if (ouvindo && sensores != null) sensores.unregisterListener(this);
    ouvindo = false;
    soltarWakeLock();
  }

  private void soltarWakeLock() {
    try { if (wakeLockProximidade != null && wakeLockProximidade.isHeld()) wakeLockProximidade.release(); } catch (Exception ignorado) {}
    wakeLockProximidade = null;
  }

  @Override
  public void onSensorChanged(SensorEvent e) {
    if (e.sensor.getType() != Sensor.TYPE_PROXIMITY) return;
    float distancia = e.values[0];
    // Near means below 5 cm or the sensor's maximum range, whichever is smaller. A sensor that
    // reports only 0 or a maximum of 1 counts as near only at 0.
    boolean perto = distancia < Math.min(e.sensor.getMaximumRange(), 5f);
    JSObject dados = new JSObject();
    dados.put("perto", perto);
    notifyListeners("proximidade", dados);
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {}

  @Override
  protected void handleOnDestroy() {
    saidaDesejada = null;
    guarda.removeCallbacks(conferir);
    pararTocador();
    pararProximidade();
    // Envios sem o pedaço final: o arquivo é fechado com o que chegou.
    for (OutputStream os : salvando.values()) try { os.close(); } catch (Exception ignorado) {}
    salvando.clear();
    super.handleOnDestroy();
  }
}
