/*
 * Tests CORS capture against a local `Caster`. The app is started as an NTRIP client of one
 * mountpoint, the test pushes a synthetic base-station stream into the caster, and it waits until
 * the reported status has counted every byte. The stored session is then converted to a RINEX 3.04
 * ZIP and checked line by line. A raw receiver recording is converted to 2.11 and its file names
 * are checked, an empty time range is tried, and the ZIP is shared. The conversions report back as
 * "rinex" events, read by index in the order they were asked for.
 */
package co.dravora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CORS capture from str2str and its RINEX ZIP. */
@RunWith(RobolectricTestRunner.class)
public class CorsTest {
    /**
     * One GPS week in milliseconds.
     */
    static final long SEMANA = 7L * 86400000L;
    static final int EPOCAS = 5;

    /** A base station: 1005, a GPS ephemeris, then EPOCAS one-second epochs of G05, G12 and E03. */
    static List<byte[]> estacion() {
        long gps = Rinex.gpsDeUnix(System.currentTimeMillis());
        int semana = (int) (gps / SEMANA);
        // Time of week, cut to whole seconds and moved back `EPOCAS` seconds so the epochs end at
        // the current second. For example, 123456789 ms becomes 123456000, then 123451000.
        long tow = (gps % SEMANA) / 1000 * 1000 - EPOCAS * 1000L;
        List<byte[]> t = new ArrayList<>();
        t.add(Rtcm3.estacion(123, -12.05, -77.05, 150.0));
        // The ephemeris reference second is rounded down to a multiple of 16: 123451 becomes
        // 123440.
        t.add(Rtcm3.efemerideGps(5, semana, (tow / 1000) / 16 * 16));
        for (int k = 0; k < EPOCAS; k++) {
            long ms = tow + k * 1000L;
            // Each epoch adds one GPS message (1074, satellites 5 and 12) and one Galileo message
            // (1094, satellite 3), with ranges that change a little per epoch.
            t.add(Rtcm3.msm4(1074, 123, ms, true, new int[]{5, 12}, new double[]{21_000_000.0 + k * 100, 23_500_000.0 - k * 50}, 2));
            t.add(Rtcm3.msm4(1094, 123, ms, false, new int[]{3}, new double[]{24_000_000.0 + k * 80}, 2));
        }
        return t;
    }

    static String leer(ZipFile z, ZipEntry e) throws Exception {
        try (InputStream in = z.getInputStream(e)) {
            return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
    }

    @Test
    public void capturaSesionYRinex() throws Exception {
        try (Caster c = new Caster("CORS1", null, null)) {
            Pantalla p = new Pantalla();
            String pedido = new JSONObject()
                    .put("config", new JSONObject().put("host", "127.0.0.1").put("puerto", c.puerto))
                    .put("caster", "local").put("nombre", "Prueba")
                    .put("estaciones", new JSONArray().put(new JSONObject().put("montaje", "CORS1"))).toString();
            // The request names the caster's host and port, a label, a session name and the
            // stations by mountpoint.
            assertTrue(new JSONObject(p.act.panel.corsIniciar(pedido)).getBoolean("activa"));
            Pantalla.idle();
            Intent i = shadowOf(p.act.getApplication()).getNextStartedService();
            // Capture runs in a started service whose intent carries `captura` = true.
            assertTrue(i.getBooleanExtra("captura", false));
            Pantalla.esperar(() -> estacion0(p).optString("estado").equals("conectado"), 5000);

            long total = 0;
            // A 30 ms pause between frames, while `total` adds up the bytes so the test can wait
            // until the app has counted them all.
            for (byte[] t : estacion()) { c.enviar(t); total += t.length; Thread.sleep(30); }
            final long bytes = total;
            Pantalla.esperar(() -> estacion0(p).optLong("bytes") >= bytes, 5000);
            JSONObject e = estacion0(p);
            assertEquals(EPOCAS, e.getLong("epocas"));
            assertEquals(-12.05, e.getJSONObject("base").getDouble("lat"), 1e-6);

            String id = new JSONObject(p.act.panel.corsEstado()).getString("id");
            assertFalse(new JSONObject(p.act.panel.corsDetener()).getBoolean("activa"));
            JSONArray sesiones = new JSONArray(p.act.panel.corsSesiones());
            assertEquals(id, sesiones.getJSONObject(0).getString("id"));
            // "x" is only there so `getParentFile` gives the station's folder. It must already
            // hold at least one capture file.
            File hora = new File(new File(new File(p.act.getFilesDir(), "cors/" + id), CapturaCors.archivoDe("CORS1")), "x");
            assertTrue(hora.getParentFile().list().length > 0);

            // RINEX 3.04: las épocas y satélites en el observación, la efeméride en la navegación.
            p.act.panel.rinexConvertir(new JSONObject().put("id", id).put("version", 304).put("intervalo", 0).toString());
            JSONObject r = p.esperarEvento("rinex", 10000);
            assertTrue(r.toString(), r.getBoolean("ok"));
            assertFalse(p.de("rinexAvance").isEmpty());
            File zip = new File(new File(p.act.getCacheDir(), "enviar"), r.getString("zip"));
            try (ZipFile z = new ZipFile(zip)) {
                List<String> nombres = new ArrayList<>();
                for (ZipEntry en : Collections.list(z.entries())) nombres.add(en.getName());
                String obs = "", nav = "";
                for (ZipEntry en : Collections.list(z.entries())) {
                    if (en.getName().endsWith("O.rnx")) obs = leer(z, en);
                    if (en.getName().endsWith("N.rnx")) nav = leer(z, en);
                }
                assertTrue(nombres.toString(), obs.startsWith("     3.04           OBSERVATION DATA"));
                // In RINEX 3 each epoch starts a line with "> ", so splitting on "\n> " gives
                // `EPOCAS` + 1 parts. Each satellite line begins with its id.
                assertEquals(EPOCAS, obs.split("\n> ").length - 1);
                for (String sat : new String[]{"\nG05 ", "\nG12 ", "\nE03 "})
                    assertEquals(EPOCAS, obs.split(sat, -1).length - 1);
                // 21000000.00 is G05's first range, `k` = 0.
                assertTrue(obs.contains("\nG05  21000000.00"));
                assertTrue(nav.contains("\nG05 "));
            }

            // Una grabación cruda del receptor, en 2.11: los archivos llevan los nombres de 2.11.
            File crudos = new File(p.act.getFilesDir(), MainActivity.CRUDOS);
            // The recorder is fed frames directly with 'R', so no BLE connection is needed.
            p.act.grabador.iniciar(crudos, "base.rtcm3", "rtcm3");
            for (byte[] t : estacion()) p.act.grabador.trama('R', 0, t, 0, t.length);
            p.act.panel.grabadorDetener();
            p.act.panel.rinexConvertir(new JSONObject().put("crudo", "base.rtcm3").put("version", 211).toString());
            Pantalla.esperar(() -> p.de("rinex").size() == 2, 10000);
            JSONObject r2 = p.de("rinex").get(1);
            assertTrue(r2.toString(), r2.getBoolean("ok"));
            try (ZipFile z = new ZipFile(new File(new File(p.act.getCacheDir(), "enviar"), r2.getString("zip")))) {
                List<String> nombres = new ArrayList<>();
                for (ZipEntry en : Collections.list(z.entries())) nombres.add(en.getName());
                // The 2.11 names are the recording's name, three digits, a letter a–x, a dot, two
                // digits, and o for observations or n for navigation.
                assertTrue(nombres.toString(), nombres.stream().anyMatch(n -> n.matches("base\\d{3}[a-x]\\.\\d\\do")));
                assertTrue(nombres.toString(), nombres.stream().anyMatch(n -> n.matches("base\\d{3}[a-x]\\.\\d\\dn")));
            }

            // Un intervalo sin observaciones.
            p.act.panel.rinexConvertir(new JSONObject().put("id", id).put("desde", 1000).put("hasta", 2000).toString());
            Pantalla.esperar(() -> p.de("rinex").size() == 3, 10000);
            assertEquals("sin_observaciones", p.de("rinex").get(2).getString("error"));

            // Compartir: un selector con un content URI que ShareProvider abre.
            p.act.panel.compartir(r.getString("zip"));
            Pantalla.idle();
            // Sharing starts a chooser that wraps a SEND intent, whose stream is a content URI
            // that must read back the whole ZIP.
            Intent elegir = shadowOf(p.act).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, elegir.getAction());
            Intent enviar = elegir.getParcelableExtra(Intent.EXTRA_INTENT);
            Uri uri = enviar.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content", uri.getScheme());
            try (InputStream in = p.act.getContentResolver().openInputStream(uri)) {
                assertEquals(zip.length(), in.readAllBytes().length);
            }
        }
    }

    /**
     * Returns the first station's status, or an empty object before it exists, so the `optString`
     * and `optLong` calls in waits return ""/0 instead of throwing.
     */
    static JSONObject estacion0(Pantalla p) {
        JSONObject e = Pantalla.objeto(p.act.panel.corsEstado());
        JSONArray es = e.optJSONArray("estaciones");
        return es == null || es.length() == 0 ? new JSONObject() : es.optJSONObject(0);
    }
}
