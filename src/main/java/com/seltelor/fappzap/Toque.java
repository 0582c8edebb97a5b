package com.seltelor.fappzap;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * O toque de chamada do aparelho: notificação de chamada (CallStyle) com
 * som, vibração e tela cheia, botões de atender e recusar, e a recusa
 * avisada ao servidor.
 */
public final class Toque {
    private Toque() {}

    private static final String TAG = "fz_chamada";
    /**
     * Holds one saved ringtone URI per type under the key "toque_<tipo>".
     */
    static final String PREFS = "fappzap_toques";
    // Tempo de toque até a notificação expirar.
    private static final long TOCA_MS = 45_000;


    static android.net.Uri toqueDe(Context ctx, String tipo) {
        // Toque salvo para o tipo, ou o toque padrão do celular.
        String salvo = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("toque_" + tipo, null);
        return salvo != null ? android.net.Uri.parse(salvo)
                : android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE);
    }

    // uri nula volta ao toque padrão.
    static void salvarToque(Context ctx, String tipo, android.net.Uri uri) {
        android.content.SharedPreferences.Editor ed = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (uri == null) ed.remove("toque_" + tipo); else ed.putString("toque_" + tipo, uri.toString());
        ed.apply();
    }

    static String tituloDoToque(Context ctx, String tipo) {
        try {
            // Any failure to read the title, including a missing or invalid ringtone, falls back
            // to the default label.
            return android.media.RingtoneManager.getRingtone(ctx, toqueDe(ctx, tipo)).getTitle(ctx);
        } catch (Exception e) { return "Padrão do celular"; }
    }

    // Um canal por toque: o id leva o hash do som, então trocar o toque
    // recria o canal. O canal não fura o Não Perturbe.
    private static String canal(Context ctx, String tipo) {
        android.net.Uri som = toqueDe(ctx, tipo);
        // A channel's sound cannot be changed once the channel exists, so the sound goes into the
        // id. A different URI gives a new id; older channels of the same type are deleted below.
        String id = "chamada_" + tipo + "_" + Integer.toHexString(som.toString().hashCode());
        if (Build.VERSION.SDK_INT >= 26) {
            android.app.NotificationManager nm = ctx.getSystemService(android.app.NotificationManager.class);
            for (android.app.NotificationChannel c : nm.getNotificationChannels())
                if (c.getId().startsWith("chamada_" + tipo + "_") && !c.getId().equals(id))
                    nm.deleteNotificationChannel(c.getId()); // troca o toque = recria o canal
            if (nm.getNotificationChannel(id) == null) {
                android.app.NotificationChannel c = new android.app.NotificationChannel(
                        id,
                        "linha".equals(tipo) ? "Ligações das linhas" : "Chamadas da equipe",
                        android.app.NotificationManager.IMPORTANCE_HIGH);
                c.setSound(som, new android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                c.enableVibration(true);
                c.setVibrationPattern(new long[]{0, 800, 600, 800, 600});
                c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                // Even with IMPORTANCE_HIGH, the ring stays silent during Do Not Disturb unless
                // the user changes it.
                c.setBypassDnd(false);
                nm.createNotificationChannel(c);
            }
        }
        return id;
    }


    private static int idDe(String chave) {
        // Notification id comes from the key's hash; a null key shares a single fixed id, so calls
        // without a key replace one another.
        return chave != null ? chave.hashCode() : 7001;
    }

    // Abre a MainActivity com a ação do botão e os dados da chamada.
    private static android.content.Intent abrirApp(Context ctx, String acao, java.util.Map<String, String> d) {
        android.content.Intent i = new android.content.Intent(ctx, MainActivity.class)
                .setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("fz_acao", acao);
        // Only these fields go to MainActivity, while the full-screen and decline intents receive
        // the whole map.
        for (String k : new String[]{"tipo", "callKey", "salaKey", "chatId", "conversationId", "callId", "url", "deNome"}) {
            String v = d.get(k);
            if (v != null) i.putExtra("fz_" + k, v);
        }
        return i;
    }

    // Coloca a chamada na tela (notificação tocando).
    static void mostrarChamada(Context ctx, java.util.Map<String, String> d) {
        String tipo = d.get("tipo");
        // Key priority: callKey, then salaKey, then callId. recusar and encerrar must derive the
        // same key to cancel this notification.
        String chave = d.get("callKey") != null ? d.get("callKey") : (d.get("salaKey") != null ? d.get("salaKey") : d.get("callId"));

        // Tudo que não é linha usa o canal das chamadas da equipe.
        String kind = "linha".equals(tipo) ? "linha" : "chamada";
        int id = idDe(chave);
        // PendingIntents imutáveis a partir do Android 6.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        // Tela cheia de chamada entrando, com os dados da chamada.
        android.content.Intent tela = new android.content.Intent(ctx, ChamadaEntrandoActivity.class)
                .setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                        | android.content.Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        for (java.util.Map.Entry<String, String> e : d.entrySet())
            tela.putExtra("fz_" + e.getKey(), e.getValue());
        PendingIntent abrir = PendingIntent.getActivity(ctx, id, tela, flags);
        // Offsets +1/+2/+3 keep the four PendingIntents of one call separate. A hash that differs
        // by 1–3 can collide with another call's intents.
        PendingIntent atender = PendingIntent.getActivity(ctx, id + 1,
                abrirApp(ctx, "atender", d), flags);
        // O botão Recusar vai para o receiver do próprio app.
        android.content.Intent rec = new android.content.Intent(ctx, Recusar.class);
        for (java.util.Map.Entry<String, String> e : d.entrySet())
            rec.putExtra("fz_" + e.getKey(), e.getValue());
        PendingIntent recusar = PendingIntent.getBroadcast(ctx, id + 2, rec, flags);
        String quem = "Chamada";
        if (d.get("deNome") != null) quem = d.get("deNome");
        else if (d.get("title") != null) quem = d.get("title");

        androidx.core.app.Person pessoa = new androidx.core.app.Person.Builder()
                .setName(quem).setImportant(true).build();
        androidx.core.app.NotificationCompat.Builder nb = new androidx.core.app.NotificationCompat.Builder(ctx, canal(ctx, kind))
                .setSmallIcon(android.R.drawable.ic_menu_call)
                .setContentTitle(d.get("title") != null ? d.get("title") : quem + " está ligando")
                .setContentText(d.get("body") != null ? d.get("body") : "FappZap")
                .setCategory(androidx.core.app.NotificationCompat.CATEGORY_CALL)
                .setPriority(androidx.core.app.NotificationCompat.PRIORITY_MAX)
                .setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setTimeoutAfter(TOCA_MS) // ignorou → a notificação expira
                .setContentIntent(abrir)
                .setFullScreenIntent(abrir, true)
                .setSound(toqueDe(ctx, kind))
                .setVibrate(new long[]{0, 800, 600, 800, 600})
                .setStyle(androidx.core.app.NotificationCompat.CallStyle
                        .forIncomingCall(pessoa, recusar, atender));
        // "Responder por mensagem": só em chamada interna ou de linha que
        // traz o passe de recusa.
        if (("icall".equals(tipo) || "linha".equals(tipo)) && d.get("recusa") != null) {
            android.content.Intent resp = new android.content.Intent(ctx, ChamadaEntrandoActivity.class)
                    .setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("fz_respostas", "1");
            for (java.util.Map.Entry<String, String> e : d.entrySet())
                resp.putExtra("fz_" + e.getKey(), e.getValue());
            nb.addAction(new androidx.core.app.NotificationCompat.Action(0, "💬",
                    PendingIntent.getActivity(ctx, id + 3, resp, flags)));
        }
        Notification n = nb.build();
        // Insistente: o som repete até a pessoa agir.
        n.flags |= Notification.FLAG_INSISTENT;

        try {
            androidx.core.app.NotificationManagerCompat.from(ctx).notify(TAG, id, n);
            android.util.Log.i("FappToque", "chamada tocando (" + tipo + ")");
        } catch (SecurityException e) {
            android.util.Log.w("FappToque", "sem permissão de notificação", e);
        }
    }

    // Tira a notificação da chamada e avisa, por broadcast interno, quem
    // estiver mostrando a mesma chamada para fechar.
    static void encerrar(Context ctx, String chave) {
        if (chave == null) return;
        androidx.core.app.NotificationManagerCompat.from(ctx).cancel(TAG, idDe(chave));
        // setPackage keeps this broadcast inside the app.
        ctx.sendBroadcast(new android.content.Intent(ChamadaEntrandoActivity.FECHAR)
                .setPackage(ctx.getPackageName())
                .putExtra("chave", chave));
    }

    // Recusa: some na hora e avisa o servidor em segundo plano, sem esperar
    // resposta nem tratar falha.
    static void recusar(Context ctx, java.util.Map<String, String> d) {
        recusar(ctx, d, null);
    }

    // Com recado, a recusa de linha também é avisada e leva a mensagem.
    static void recusar(Context ctx, java.util.Map<String, String> d, String recado) {
        String chave = d.get("callKey") != null ? d.get("callKey")
                : (d.get("salaKey") != null ? d.get("salaKey") : d.get("callId"));
        encerrar(ctx, chave);
        String passe = d.get("recusa");
        String origem = ctx.getSharedPreferences(AudioRotaPlugin.PREFS_PONTE, Context.MODE_PRIVATE).getString("origem", null);
        // Without the decline token or a saved server origin, the decline is only local and
        // nothing is sent.
        if (passe == null || origem == null) return;
        String rota;
        try {
            if ("icall".equals(d.get("tipo")) && d.get("callKey") != null)
                rota = "/api/internal-calls/" + java.net.URLEncoder.encode(d.get("callKey"), "UTF-8") + "/recusar-pelo-aparelho";
            else if ("linha".equals(d.get("tipo")) && d.get("callId") != null && recado != null && !recado.isEmpty())
                rota = "/api/calls/" + java.net.URLEncoder.encode(d.get("callId"), "UTF-8") + "/recusar-pelo-aparelho";
            else return;
        } catch (Exception e) { return; }
        // Network work cannot run on the main thread or inside the receiver, so it uses a separate
        // thread. Each timeout is 8 s.
        new Thread(() -> {
            java.net.HttpURLConnection c = null;
            try {
                c = (java.net.HttpURLConnection) new java.net.URL(origem + rota).openConnection();
                c.setRequestMethod("POST");
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                org.json.JSONObject corpo = new org.json.JSONObject().put("passe", passe);
                if (recado != null && !recado.isEmpty()) corpo.put("mensagem", recado);
                try (java.io.OutputStream saida = c.getOutputStream()) { saida.write(corpo.toString().getBytes("UTF-8")); }
                // getResponseCode sends the request; the status is only logged, so server errors
                // are neither retried nor surfaced.
                android.util.Log.i("FappToque", "recusa avisada: " + c.getResponseCode());
            } catch (Exception e) { android.util.Log.w("FappToque", "não consegui avisar a recusa", e); }
            finally { if (c != null) c.disconnect(); }
        }).start();
    }

    public static class Recusar extends android.content.BroadcastReceiver {
        @Override public void onReceive(Context ctx, android.content.Intent i) {
            java.util.Map<String, String> d = new java.util.HashMap<>();
            if (i.getExtras() != null)
                for (String k : i.getExtras().keySet())
                    if (k.startsWith("fz_") && i.getStringExtra(k) != null)
                        d.put(k.substring(3), i.getStringExtra(k));
            recusar(ctx, d);
        }
    }
}
