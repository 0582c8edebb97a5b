package com.seltelor.fappzap;

import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

import java.util.function.Consumer;

/**
 * A atividade do Capacitor: registra os plugins nativos, guarda a ação que
 * veio da notificação ou da tela de chamada e entra em PiP quando a pessoa
 * sai do app no meio de uma chamada.
 */
public class MainActivity extends BridgeActivity {
    static final boolean SUPORTE = "suporte".equals(BuildConfig.FLAVOR);
    // Lido pelo ChamadaPushService: com o app na frente, não toca.
    static volatile boolean naFrente = false;
    // Definidos pelo AudioRota.pip.
    static volatile boolean chamadaAtiva = false;
    static volatile Rational proporcao;
    // Ação da notificação ainda não entregue ao acaoDaNotificacao.
    static volatile JSObject acaoPendente;
    static volatile Consumer<Boolean> ouvintePip;
    static volatile Consumer<JSObject> ouvinteAcao;

    @Override
    public void onCreate(Bundle b) {
        // Plugins must be registered before super.onCreate, which builds the Capacitor bridge that
        // loads them.
        registerPlugin(AudioRotaPlugin.class);
        registerPlugin(ChamadaNativaPlugin.class);
        registerPlugin(TelaPlugin.class);
        registerPlugin(ArPlugin.class);
        super.onCreate(b);
        // The launch intent may already carry an action, for example from the incoming call
        // screen.
        lerAcao(getIntent());
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // Actions that arrive while the activity already exists come through here instead of
        // onCreate.
        lerAcao(i);
    }

    @Override
    public void onResume() {
        super.onResume();
        naFrente = true;
    }

    @Override
    public void onPause() {
        // Cleared before super so the push service sees the app as gone as early as possible.
        naFrente = false;
        super.onPause();
    }

    // Saiu do app (botão início) com chamada ativa: vai para o PiP.
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (chamadaAtiva) entrarPip();
    }

    boolean entrarPip() {
        // The PiP API exists only from API 26. Below that, the call just stays in the background.
        if (Build.VERSION.SDK_INT < 26) return false;
        try {
            // proporcao is set by AudioRota.pip before chamadaAtiva turns true. The system throws
            // IllegalStateException when PiP is not allowed, and that is reported as false.
            return enterPictureInPictureMode(
                new PictureInPictureParams.Builder().setAspectRatio(proporcao).build());
        } catch (IllegalStateException e) {
            return false;
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean ativo, Configuration c) {
        super.onPictureInPictureModeChanged(ativo, c);
        // The volatile field is read once, so the null check and the call use the same listener.
        Consumer<Boolean> o = ouvintePip;
        if (o != null) o.accept(ativo);
    }

    void mostrarSobreOBloqueio(boolean sim) {
        // setShowWhenLocked and setTurnScreenOn exist from API 27. Older versions use the window
        // flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(sim);
            setTurnScreenOn(sim);
        } else {
            int f = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
            if (sim) getWindow().addFlags(f); else getWindow().clearFlags(f);
        }
    }

    // Extras "fz_*" viram a ação {acao, tipo, callKey, ...} para a página.
    private void lerAcao(Intent i) {
        // Only intents with a string "fz_acao" are actions. Any other launch leaves acaoPendente
        // as it was.
        if (i == null || i.getStringExtra("fz_acao") == null) return;
        JSObject a = new JSObject();
        // The prefix is dropped ("fz_callKey" becomes "callKey"). Non-string extras and extras
        // without "fz_" are skipped.
        for (String k : i.getExtras().keySet())
            if (k.startsWith("fz_") && i.getStringExtra(k) != null) a.put(k.substring(3), i.getStringExtra(k));
        // A newer action replaces one the page has not read yet.
        acaoPendente = a;
        // Chamada atendida com a tela trancada: o app aparece por cima.
        if ("atender".equals(a.getString("acao"))) {
            mostrarSobreOBloqueio(true);
            // Atendida pela notificação: o toque para, com a mesma chave do Toque.
            Toque.encerrar(this, a.getString("callKey") != null ? a.getString("callKey")
                : a.getString("salaKey") != null ? a.getString("salaKey") : a.getString("callId"));
        }
        // The action is also pushed to a listening page, but it stays pending until
        // acaoDaNotificacao reads it.
        Consumer<JSObject> o = ouvinteAcao;
        if (o != null) o.accept(a);
    }
}
