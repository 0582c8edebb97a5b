/*
 * Extends the push MessagingService to act on call pushes before normal handling. A "fim" push
 * stops the ring for its key and returns without reaching the superclass; icall, gcall and linha
 * pushes go to Toque.mostrarChamada when MainActivity.naFrente is false, and then continue to the
 * superclass like any other message.
 */
package com.seltelor.fappzap;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class ChamadaPushService extends MessagingService {

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> d = msg.getData();
        String tipo = d.get("tipo");
        if ("fim".equals(tipo)) {
            // chamada encerrada: encerra o toque dessa chave
            String chave = d.get("callKey") != null ? d.get("callKey")
                    : d.get("salaKey") != null ? d.get("salaKey") : d.get("callId");
            Toque.encerrar(this, chave);
            return;
        }
        boolean chamada = "icall".equals(tipo) || "gcall".equals(tipo) || "linha".equals(tipo);
        if (chamada && !MainActivity.naFrente) {
            // App fora da frente: mostra a chamada pelo Toque.
            Toque.mostrarChamada(this, d);
        }
        super.onMessageReceived(msg);
    }
}
