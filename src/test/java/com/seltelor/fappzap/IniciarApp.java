package com.seltelor.fappzap;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * O início do app no seu hospedeiro (README): o Robolectric abre a MainActivity pelo lançador,
 * como o celular, e mostra a página carregada e os plugins que a ponte tem.
 */
@RunWith(RobolectricTestRunner.class)
public class IniciarApp {

    @Test
    public void iniciar() throws Exception {
        Pagina p = new Pagina();
        System.out.println("Página carregada: " + shadowOf(p.webView).getLastLoadedUrl());
        // Bridge exposes no list of plugins, so its private "plugins" map is read by reflection;
        // TreeSet prints the names sorted.
        java.lang.reflect.Field f = com.getcapacitor.Bridge.class.getDeclaredField("plugins");
        f.setAccessible(true);
        System.out.println("Plugins na ponte: " + new java.util.TreeSet<>(((java.util.Map<String, ?>) f.get(p.atividade.getBridge())).keySet()));
    }
}
