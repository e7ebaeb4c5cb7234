package co.dravora.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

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
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);    // as on the user's phone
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
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(a.getLong(1)));    // the phone's clock goes on too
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
        Intent respuesta = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, r.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[r.requestedPermissions.length]);
        shadowOf(p.act).receiveResult(p.act.getPackageManager().buildRequestPermissionsIntent(r.requestedPermissions),
                Activity.RESULT_OK, respuesta);
    }

    private void imprimir(Pantalla p) {
        for (String[] e : p.nuevos()) System.out.println("evento " + e[0] + ": " + e[1]);
    }
}
