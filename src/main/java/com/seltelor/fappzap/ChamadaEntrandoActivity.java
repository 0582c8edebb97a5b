/*
 * Shows a full-screen incoming-call screen that can appear over the lock screen, built from extras
 * of the launching intent. onCreate copies each known extra prefixed with "fz_" into dados and
 * picks the call key from callKey, then salaKey, then callId. The same map is later forwarded
 * either to MainActivity when answering or to Toque.recusar when declining. A receiver for the
 * FECHAR action finishes the screen when a matching key, or no key, is broadcast, and onDestroy
 * unregisters it. Canned replies are offered as a button only for icall or linha calls that carry
 * a recusa value, and are opened at once when the intent has fz_respostas.
 */
package com.seltelor.fappzap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class ChamadaEntrandoActivity extends Activity {

    /**
     * Action of the close broadcast, package-visible so other classes here can send it; on API 33
     * and later the receiver is registered as not exported, so broadcasts from other apps do not
     * reach it.
     */
    static final String FECHAR = "com.seltelor.fappzap.FECHAR_CHAMADA";

    /**
     * Set once in onCreate and may stay null when none of the three key extras is present; then a
     * close broadcast that carries any key does not match, and only one without a key closes this
     * screen.
     */
    private String chave;
    /**
     * Holds the extras with the "fz_" prefix stripped, e.g. extra fz_callKey="abc" is stored as
     * callKey→abc; atender adds the prefix back so MainActivity receives the same extra names.
     */
    private final Map<String, String> dados = new HashMap<>();

    private final BroadcastReceiver fechar = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            // Se a chave veio no broadcast, fecha só se for a mesma; se não veio, fecha.
            String k = i.getStringExtra("chave");
            if (k == null || k.equals(chave)) finish();
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Mostra por cima da tela trancada e acorda o aparelho.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Keeps the screen from sleeping while the call screen is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent it = getIntent();
        // Only these nine names are read, so any other extra is neither shown nor forwarded on
        // answer or decline.
        for (String chavePush : new String[] {
            "tipo", "callKey", "salaKey", "chatId", "conversationId", "callId", "url", "deNome", "recusa"
        }) {
            String v = it.getStringExtra("fz_" + chavePush);
            if (v != null) dados.put(chavePush, v);
        }
        // Precedence example: callKey missing, salaKey "s1", callId "c9" gives chave "s1".
        chave = dados.get("callKey") != null ? dados.get("callKey")
              : dados.get("salaKey") != null ? dados.get("salaKey")
              : dados.get("callId");

        String nome = dados.get("deNome") != null ? dados.get("deNome") : "Chamada";
        // tipo "linha" and "gcall" get their own subtitles; any other value, including a missing
        // tipo, falls to the team-call text.
        String sub = "linha".equals(dados.get("tipo")) ? "Cliente ligando pelo WhatsApp"
                : ("gcall".equals(dados.get("tipo")) ? "Chamada em grupo da equipe"
                : "Chamada da equipe");

        setContentView(montar(nome, sub));

        // Veio pedindo resposta: já abre as mensagens prontas.
        if (it.getStringExtra("fz_respostas") != null) {
            // Posting defers the dialog until after onCreate has returned and the layout is
            // attached; this runs whatever the call type, even when montar added no reply button.
            getWindow().getDecorView().post(this::escolherMensagem);
        }

        IntentFilter f = new IntentFilter(FECHAR);
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(fechar, f, RECEIVER_NOT_EXPORTED);
        else registerReceiver(fechar, f);
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered; the catch keeps onDestroy
        // going so super.onDestroy still runs.
        try { unregisterReceiver(fechar); } catch (Exception e) {}
        super.onDestroy();
    }

    // Tela cheia no estilo "chamada recebida".
    private View montar(String nome, String sub) {
        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable fundo = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] { 0xFF1E1B4B, 0xFF4C1D95 });
        raiz.setBackground(fundo);
        // Density is rounded to a whole number, so on a 2.625 density screen dp becomes 3 and 24 *
        // dp gives 72 px.
        int dp = Math.round(getResources().getDisplayMetrics().density);
        raiz.setPadding(24 * dp, 96 * dp, 24 * dp, 64 * dp);

        // Avatar com a inicial, em círculo.
        TextView avatar = new TextView(this);
        // Uses the uppercased first character; an empty deNome extra yields "?", while a missing
        // one has already become "Chamada".
        avatar.setText(nome.isEmpty() ? "?" : nome.substring(0, 1).toUpperCase());
        avatar.setTextSize(44);
        avatar.setTextColor(Color.WHITE);
        avatar.setGravity(Gravity.CENTER);
        GradientDrawable circulo = new GradientDrawable();
        circulo.setShape(GradientDrawable.OVAL);
        circulo.setColor(0x33FFFFFF);
        avatar.setBackground(circulo);
        raiz.addView(avatar, new LinearLayout.LayoutParams(112 * dp, 112 * dp));

        TextView tNome = new TextView(this);
        tNome.setText(nome);
        tNome.setTextSize(28);
        tNome.setTypeface(Typeface.DEFAULT_BOLD);
        tNome.setTextColor(Color.WHITE);
        tNome.setGravity(Gravity.CENTER);
        tNome.setPadding(0, 24 * dp, 0, 8 * dp);
        raiz.addView(tNome);

        TextView tSub = new TextView(this);
        tSub.setText(sub + " · FappZap");
        tSub.setTextSize(16);
        tSub.setTextColor(0xCCFFFFFF);
        tSub.setGravity(Gravity.CENTER);
        raiz.addView(tSub);

        // Espaço flexível até os botões.
        View mola = new View(this);
        // Zero height with weight 1 takes all spare vertical space, pushing the reply and answer
        // buttons to the bottom.
        raiz.addView(mola, new LinearLayout.LayoutParams(1, 0, 1f));

        // Mensagens prontas para responder a quem liga.
        if (("icall".equals(dados.get("tipo")) || "linha".equals(dados.get("tipo")))
                && dados.get("recusa") != null) {
            TextView msg = new TextView(this);
            msg.setText("💬  Responder com mensagem");
            msg.setTextColor(Color.WHITE);
            msg.setTextSize(15);
            msg.setGravity(Gravity.CENTER);
            msg.setPadding(20 * dp, 12 * dp, 20 * dp, 12 * dp);
            GradientDrawable pill = new GradientDrawable();
            pill.setCornerRadius(28 * dp);
            pill.setColor(0x33FFFFFF);
            msg.setBackground(pill);
            msg.setOnClickListener(v -> escolherMensagem());
            LinearLayout.LayoutParams lm = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lm.bottomMargin = 36 * dp;
            raiz.addView(msg, lm);
        }

        // Botões Recusar / Atender.
        LinearLayout linha = new LinearLayout(this);
        linha.setOrientation(LinearLayout.HORIZONTAL);
        linha.setGravity(Gravity.CENTER);
        // Width 0 with equal weights splits the row into two halves, one per button.
        linha.addView(botao("Recusar", 0xFFEF4444, v -> recusar(null)),
            new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        linha.addView(botao("Atender", 0xFF22C55E, v -> atender()),
            new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        raiz.addView(linha);

        return raiz;
    }

    /**
     * escolherMensagem appends a fifth "write" option after these four, so a choice index equal to
     * RESPOSTAS.length means free text.
     */
    static final String[] RESPOSTAS = new String[] {
        "Não posso falar agora, te ligo em seguida.",
        "Estou em atendimento, já te retorno.",
        "Pode me mandar por mensagem?",
        "Te ligo em 5 minutos."
    };

    /**
     * Builds a coloured round phone icon with a caption under it; the click listener is attached
     * to the icon only, not to the caption.
     */
    private View botao(String txt, int cor, View.OnClickListener acao) {
        int dp = Math.round(getResources().getDisplayMetrics().density);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView btn = new ImageView(this);
        btn.setImageResource(android.R.drawable.ic_menu_call);
        btn.setColorFilter(Color.WHITE);
        btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btn.setPadding(18 * dp, 18 * dp, 18 * dp, 18 * dp);
        // The rotation is chosen by matching the label text, so changing the "Recusar" label also
        // drops the rotation.
        if ("Recusar".equals(txt)) btn.setRotation(135f);
        GradientDrawable cir = new GradientDrawable();
        cir.setShape(GradientDrawable.OVAL);
        cir.setColor(cor);
        btn.setBackground(cir);
        btn.setOnClickListener(acao);
        col.addView(btn, new LinearLayout.LayoutParams(76 * dp, 76 * dp));
        TextView rot = new TextView(this);
        rot.setText(txt);
        rot.setTextColor(Color.WHITE);
        rot.setTextSize(15);
        rot.setGravity(Gravity.CENTER);
        rot.setPadding(0, 10 * dp, 0, 0);
        col.addView(rot, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return col;
    }

    // Atender: para o toque e abre o app com os dados da chamada.
    private void atender() {
        // chave may be null here when the intent had no key extras.
        Toque.encerrar(this, chave);
        // SINGLE_TOP lets an existing MainActivity at the top of its task receive this intent
        // instead of a second instance being created.
        Intent it = new Intent(this, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("fz_acao", "atender");
        // Each stored field is re-prefixed, so the answer intent carries fz_acao plus every fz_
        // extra that was read in onCreate.
        for (Map.Entry<String, String> e : dados.entrySet()) {
            it.putExtra("fz_" + e.getKey(), e.getValue());
        }
        startActivity(it);
        // Finishing keeps the call screen from staying under the app after answering.
        finish();
    }

    // Abre as mensagens prontas; a última opção deixa escrever uma.
    private void escolherMensagem() {
        // With four canned replies the list has five items, the last being the free-text option.
        String[] itens = new String[RESPOSTAS.length + 1];
        System.arraycopy(RESPOSTAS, 0, itens, 0, RESPOSTAS.length);
        itens[RESPOSTAS.length] = "✏️ Escrever…";
        new AlertDialog.Builder(this)
            .setTitle("Responder com mensagem")
            .setItems(itens, (d, w) -> {
                // Indices 0 to 3 decline at once with that reply; index 4 opens a text field in a
                // second dialog.
                if (w < RESPOSTAS.length) { recusar(RESPOSTAS[w]); return; }
                EditText campo = new EditText(this);
                campo.setHint("Sua mensagem");
                new AlertDialog.Builder(this)
                    .setTitle("Responder com mensagem")
                    .setView(campo)
                    .setPositiveButton("Enviar", (d2, w2) -> {
                        String txt = campo.getText().toString().trim();
                        // Blank or whitespace-only text declines with a null message, the same as
                        // the plain Recusar button.
                        recusar(txt.isEmpty() ? null : txt);
                    })
                    .setNegativeButton("Voltar", null)
                    .show();
            })
            .show();
    }

    // Recusar: repassa ao Toque, com a mensagem opcional, e fecha a tela.
    private void recusar(String mensagem) {
        // Passes the whole dados map, so the decline has the same key fields as the answer path;
        // finish follows regardless of what Toque does.
        Toque.recusar(this, dados, mensagem);
        finish();
    }
}
