package com.seltelor.fappzap;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;

import java.util.function.Consumer;

/**
 * Pergunta se a origem da página pode usar a câmera ou a tela do aparelho.
 * Permitir responde true; negar ou cancelar responde false.
 */
final class ConsentimentoOrigem {
    private ConsentimentoOrigem() {}

    /**
     * resposta receives exactly one answer per dialog. The buttons dismiss without firing the
     * cancel listener, and back or a tap outside fires only cancel.
     */
    static void midia(Activity a, String url, Consumer<Boolean> resposta) {
        Uri u = Uri.parse(url != null ? url : "");
        String origem = u.getAuthority() != null ? u.getScheme() + "://" + u.getAuthority() : "Esta página";
        new AlertDialog.Builder(a)
            .setTitle("Câmera e tela")
            .setMessage(origem + " quer usar a câmera ou a tela deste aparelho. Permitir?")
            .setPositiveButton("Permitir", (d, w) -> resposta.accept(true))
            .setNegativeButton("Não permitir", (d, w) -> resposta.accept(false))
            .setOnCancelListener(d -> resposta.accept(false))
            .show();
    }
}
