package co.dravora.app;

import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start command (README): opens MainActivity under Robolectric and, given -Dllamadas=FILE
 * (one JSON array per line: the method, then its arguments; ["esperar", ms] lets background work
 * finish), prints each reply and each event the page got. It plays the user who allows every
 * permission the app asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {
    @Test
    public void correr() throws Exception {
        Pantalla p = new Pantalla();
        System.out.println("pagina cargada: " + p.sombra().getLastLoadedUrl());
        imprimir(p);
        String archivo = System.getProperty("llamadas", "");
        if (archivo.isEmpty()) return;
        for (String linea : Files.readAllLines(Paths.get(archivo))) {
            if (linea.isBlank()) continue;
            JSONArray a = new JSONArray(linea);
            if ("esperar".equals(a.getString(0))) {
                long fin = System.currentTimeMillis() + a.getLong(1);
                Pantalla.esperar(() -> System.currentTimeMillis() >= fin, a.getLong(1) + 1000);
            } else {
                System.out.println("<- " + a.getString(0) + ": " + p.llamar(a));
                conceder(p);
            }
            imprimir(p);
        }
    }

    private ShadowActivity.PermissionsRequest visto;

    /** Plays the user who allows what the app asks for. */
    private void conceder(Pantalla p) {
        Pantalla.idle();
        ShadowActivity.PermissionsRequest r = shadowOf(p.act).getLastRequestedPermission();
        if (r == null || r == visto) return;
        visto = r;
        System.out.println("permiso concedido: " + String.join(", ", r.requestedPermissions));
        shadowOf(p.act.getApplication()).grantPermissions(r.requestedPermissions);
        p.act.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[r.requestedPermissions.length]);
    }

    private void imprimir(Pantalla p) {
        for (String[] e : p.nuevos()) System.out.println("evento " + e[0] + ": " + e[1]);
    }
}
