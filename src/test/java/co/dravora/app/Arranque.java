package co.dravora.app;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): opens MainActivity under Robolectric and, given -Dllamadas=FILE
 * (one JSON array per line: the method, then its arguments; ["esperar", ms] lets background work
 * finish), prints each reply and each event the page got.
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
            }
            imprimir(p);
        }
    }

    private static void imprimir(Pantalla p) {
        for (String[] e : p.nuevos()) System.out.println("evento " + e[0] + ": " + e[1]);
    }
}
