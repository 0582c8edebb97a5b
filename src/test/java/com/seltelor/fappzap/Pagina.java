package com.seltelor.fappzap;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/**
 * Faz o papel da página: abre a MainActivity como o lançador, manda as chamadas pela ponte
 * "androidBridge" como o native-bridge.js e lê o que volta por window.Capacitor.fromNative.
 */
class Pagina {
    final ActivityController<MainActivity> controle;
    final MainActivity atividade;
    final WebView webView;
    private final List<JSONObject> recebidas = new ArrayList<>();
    /**
     * Scripts are compared by identity, not content, so an identical script evaluated again as a
     * new String is still recorded.
     */
    private String ultimo;
    /**
     * callbackIds start at 1 and are unique within one Pagina.
     */
    private int proximoId = 1;

    Pagina() {
        this(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    Pagina(Intent abertura) {
        // Um celular tem o WebView do sistema instalado.
        PackageInfo wv = new PackageInfo();
        wv.packageName = "com.google.android.webview";
        wv.versionName = "120.0.6099.230";
        // The bridge checks the installed WebView package at startup, so one is registered before
        // the activity is built.
        ShadowWebView.setCurrentWebViewPackage(wv);
        controle = Robolectric.buildActivity(MainActivity.class,
            abertura.setClassName("com.seltelor.fappzap", MainActivity.class.getName())).setup();
        atividade = controle.get();
        webView = atividade.getBridge().getWebView();
        rodar();
    }

    /** Manda a chamada e espera a resposta dela. */
    JSONObject chamar(String plugin, String metodo, JSObject opcoes) throws Exception {
        String id = mandar(plugin, metodo, opcoes);
        return resposta(id);
    }

    /** Manda a chamada como a página faz, e devolve o callbackId. */
    String mandar(String plugin, String metodo, JSObject opcoes) throws Exception {
        String id = String.valueOf(proximoId++);
        JSONObject msg = new JSONObject().put("callbackId", id).put("pluginId", plugin)
            .put("methodName", metodo).put("options", opcoes != null ? opcoes : new JSObject());
        MessageHandler ponte = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        ponte.postMessage(msg.toString());
        // O método roda na thread de plugins da ponte.
        CountDownLatch feito = new CountDownLatch(1);
        // This no-op is queued on the plugin thread after the posted call, so once it fires the
        // plugin method has returned. Any async work it started may still be pending. The await
        // result is ignored.
        atividade.getBridge().execute(feito::countDown);
        feito.await(10, TimeUnit.SECONDS);
        // Main-thread results posted by the method are delivered here.
        rodar();
        return id;
    }

    /** Passa a ouvir o evento do plugin, como a página com addListener; devolve o ouvinte. */
    String ouvir(String plugin, String evento) throws Exception {
        return mandar(plugin, "addListener", new JSObject().put("eventName", evento));
    }

    /** Espera o evento que chega ao ouvinte com os dados que o teste quer. */
    JSONObject evento(String ouvinte, Predicate<JSONObject> dados) throws Exception {
        return esperar(r -> ouvinte.equals(r.optString("callbackId"))
            && dados.test(r.optJSONObject("data") != null ? r.optJSONObject("data") : new JSONObject()))
            .getJSONObject("data");
    }

    /** O primeiro recado já recebido ou ainda a receber que atende ao teste. */
    JSONObject esperar(Predicate<JSONObject> teste) {
        JSONObject[] achado = {null};
        esperarQue(() -> {
            // The first match is removed so that each message is consumed once. The loop returns
            // right after the removal, so iteration never continues over the changed list.
            for (JSONObject r : recebidas) if (teste.test(r)) { achado[0] = r; recebidas.remove(r); return true; }
            return false;
        }, "a página não recebeu o esperado: " + recebidas);
        return achado[0];
    }

    /** A resposta da chamada já mandada. */
    JSONObject resposta(String id) {
        return esperar(r -> id.equals(r.optString("callbackId")));
    }

    /** Espera, até 20 s, com o relógio do Robolectric andando junto com o de verdade. */
    void esperarQue(BooleanSupplier condicao, String falha) {
        // The deadline is 20 s of real time. Each pass sleeps 10 ms and advances the Robolectric
        // clock by the same 10 ms, so main-looper timers come due at about real pace.
        long fim = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (true) {
            rodar();
            if (condicao.getAsBoolean()) return;
            if (System.nanoTime() > fim) throw new AssertionError(falha);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        }
    }

    /** Responde ao pedido de consentimento da origem (sabor suporte). */
    void consentir(boolean sim) {
        // Pending work is run first so the dialog exists. reset() afterwards keeps the next
        // consentir from clicking this old dialog; with no dialog shown, the lookup fails with a
        // NullPointerException.
        rodar();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog())
            .getButton(sim ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        rodar();
        ShadowAlertDialog.reset();
    }

    /** A vista (texto ou botão) com esse texto, dentro de v. */
    static View comTexto(View v, String texto) {
        // The search is depth first and returns the first match; buttons match too, since they are
        // TextViews.
        if (v instanceof TextView && texto.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = comTexto(((ViewGroup) v).getChildAt(i), texto);
                if (r != null) return r;
            }
        return null;
    }

    /** Roda o que está na fila principal, guardando cada script que a ponte manda à página. */
    void rodar() {
        ShadowLooper principal = shadowOf(Looper.getMainLooper());
        do {
            // One task runs at a time so that each evaluated script is seen before the next one
            // overwrites the last-evaluated value.
            if (!principal.isIdle()) principal.runOneTask();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js != ultimo && js.startsWith("window.Capacitor.fromNative(")) {
                ultimo = js;
                try {
                    // 28 is the length of "window.Capacitor.fromNative("; the trailing ")" is also
                    // dropped.
                    recebidas.add(new JSONObject(js.substring(28, js.length() - 1)));
                } catch (Exception e) { throw new AssertionError(js, e); }
            }
        } while (!principal.isIdle());
    }
}
