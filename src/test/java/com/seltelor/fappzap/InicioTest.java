package com.seltelor.fappzap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InicioTest {

    @Test
    public void abreAPaginaComOsPluginsEAtendeCadaUm() throws Exception {
        Pagina p = new Pagina();
        // The trailing slash is stripped so the check holds whether or not the loaded URL ends
        // with one.
        assertEquals("https://localhost", shadowOf(p.webView).getLastLoadedUrl().replaceAll("/$", ""));
        for (String nome : new String[]{"AudioRota", "ChamadaNativa", "TelaNativa", "ArNativo", "PushNotifications"})
            assertNotNull(nome, p.atividade.getBridge().getPlugin(nome));

        JSONObject saida = p.chamar("AudioRota", "getSaida", null);
        assertTrue(saida.getBoolean("success"));
        assertEquals("auricular", saida.getJSONObject("data").getString("tipo"));

        JSONObject ar = p.chamar("ArNativo", "arDisponivel", null);
        assertEquals(true, ar.getJSONObject("data").getBoolean("disponivel"));
        assertEquals("SUPPORTED_INSTALLED", ar.getJSONObject("data").getString("estado"));

        // The id "x" was never created, so the plugin reports an unknown connection.
        JSONObject chamada = p.chamar("ChamadaNativa", "estado", new JSObject().put("id", "x"));
        assertFalse(chamada.getBoolean("success"));
        assertEquals("conexão não existe (ou já foi fechada)", chamada.getJSONObject("error").getString("message"));

        // No share was started, so any answer is refused.
        JSONObject tela = p.chamar("TelaNativa", "telaResposta", new JSObject().put("peer", "a"));
        assertEquals("sem compartilhamento ativo", tela.getJSONObject("error").getString("message"));
    }
}
