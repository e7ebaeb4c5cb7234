/*
 * Robolectric tests for the app's self-update, sound cues and speech, each run against a loopback
 * HTTP server started before every test and stopped after it. The server serves the built APK at
 * three paths: one with SHA-256, version and code headers, one without them, and one slow endpoint
 * that trickles data so a download can be cancelled while it runs. The update tests call the
 * panel's download methods and then read the "actualizacion" events, using fin to pick out
 * terminal events in order. Audio is checked by capturing bytes written to AudioTrack, and speech
 * through the TextToSpeech shadow.
 */
package co.dravora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.speech.tts.TextToSpeech;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowTextToSpeech;

/** App update from a local server, sound cues and spoken notices. */
@RunWith(RobolectricTestRunner.class)
public class ActualizarTest {
    /** Version 2 of this app, made by the build. */
    static final File APK = new File("target/aapt/actualizacion.apk");

    private HttpServer servidor;
    private String base;
    private byte[] apk;

    @Before
    public void servidor() throws Exception {
        // The APK is read once per test, and its hash is taken from the file so the header always
        // matches the bytes served.
        apk = Files.readAllBytes(APK.toPath());
        String sha = Actualizador.sha256De(APK);
        // Port 0 lets the system pick a free port, and the real port is read back below to build
        // base.
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", h -> {
            String ruta = h.getRequestURI().getPath();
            if (ruta.equals("/dravora.apk")) {
                // Only /dravora.apk carries these headers, while /sin-cabeceras.apk serves the
                // same bytes without them. The "2" set here is what the first test later reads
                // back as the event's codigo.
                h.getResponseHeaders().set("X-SIG-Sha256", sha);
                h.getResponseHeaders().set("X-SIG-Version", "1.1");
                h.getResponseHeaders().set("X-SIG-Codigo", "2");
            }
            if (ruta.equals("/dravora.apk") || ruta.equals("/sin-cabeceras.apk")) {
                h.sendResponseHeaders(200, apk.length);
                try (OutputStream o = h.getResponseBody()) { o.write(apk); }
            } else if (ruta.equals("/lento.apk")) {
                // The declared length is 64 KiB × 100 = 6,553,600 bytes, sent in 100 chunks with
                // 200 ms pauses, so about 20 s in all. That leaves plenty of time to cancel
                // mid-transfer.
                h.sendResponseHeaders(200, 64 * 1024 * 100);
                try (OutputStream o = h.getResponseBody()) {
                    for (int i = 0; i < 100; i++) { o.write(new byte[64 * 1024]); o.flush(); Thread.sleep(200); }
                } catch (Exception cortada) { }
            } else {
                // A length of -1 means no body is sent. Any unknown path therefore yields a bare
                // 404, which the app reports as "http:404".
                h.sendResponseHeaders(404, -1);
                h.close();
            }
        });
        servidor.start();
        base = "http://127.0.0.1:" + servidor.getAddress().getPort();
    }

    @After
    public void parar() {
        // A delay of zero closes the server at once, so a slow transfer still running from the
        // test is cut off.
        servidor.stop(0);
    }

    /** What Android's package manager reports for the downloaded APK: Robolectric reads its package and version, not its signer. */
    static void mismoFirmante(Pantalla p, String archivo) throws Exception {
        // The installed package and the archive info are both given the same signature, so a
        // signer comparison in the app matches. The archive info is registered at the ".parte"
        // path under cache/enviar, which is where this test expects the download to be checked.
        PackageManager pm = p.act.getPackageManager();
        Signature firma = new Signature(new byte[]{1, 2, 3, 4});
        shadowOf(pm).getInternalMutablePackageInfo(p.act.getPackageName()).signatures = new Signature[]{firma};
        PackageInfo info = pm.getPackageArchiveInfo(APK.getPath(), 0);
        info.signatures = new Signature[]{firma};
        File parte = new File(new File(p.act.getCacheDir(), "enviar"), archivo + ".parte");
        shadowOf(pm).setPackageArchiveInfo(parte.getAbsolutePath(), info);
    }

    static JSONObject fin(Pantalla p, int previos) {
        // Events in the "descargando" phase are progress reports and are skipped. The wait ends
        // once more than previos other events exist, and the one at index previos is returned; for
        // example, fin(p, 1) gives the second terminal event.
        Pantalla.esperar(() -> p.de("actualizacion").stream().filter(o -> !"descargando".equals(o.optString("fase"))).count() > previos, 15000);
        return p.de("actualizacion").stream().filter(o -> !"descargando".equals(o.optString("fase"))).skip(previos).findFirst().get();
    }

    @Test
    public void descargaVerificadaEInstalar() throws Exception {
        Pantalla p = new Pantalla();
        mismoFirmante(p, "dravora-2.apk");
        // A new download of the same file while a slow one still runs: the old one ends first.
        p.act.panel.actualizarDescargar(base + "/lento.apk", "", 0, "dravora-2.apk");
        // Waiting for a progress event with bytes > 0 makes sure the slow download is really
        // mid-transfer before the second call replaces it.
        Pantalla.esperar(() -> p.de("actualizacion").stream().anyMatch(o -> o.optLong("bytes") > 0), 10000);
        p.act.panel.actualizarDescargar(base + "/dravora.apk", "", 0, "dravora-2.apk");
        assertEquals("cancelada", fin(p, 0).getString("fase"));
        JSONObject lista = fin(p, 1);
        String todas = p.de("actualizacion").toString();
        // In the serialized event log, the cancellation must come before the last "total":-1
        // entry.
        assertTrue(todas, todas.indexOf("cancelada") < todas.lastIndexOf("\"total\":-1"));
        assertEquals(lista.toString(), "lista", lista.getString("fase"));
        assertEquals("dravora-2.apk", lista.getString("archivo"));
        assertEquals("2", lista.getString("codigo"));
        // The very first event is a progress report, sent before any terminal event.
        assertTrue(p.de("actualizacion").get(0).getString("fase").equals("descargando"));
        assertEquals("true", p.act.panel.actualizarDescargada("dravora-2.apk"));

        // Installing opens the file through a content URI under the co.dravora.app.files
        // authority, typed with MIME_APK.
        assertEquals("true", p.act.panel.actualizarInstalar("dravora-2.apk"));
        Intent i = shadowOf(p.act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("content://co.dravora.app.files/dravora-2.apk", i.getData().toString());
        assertEquals(Actualizador.MIME_APK, i.getType());
        p.act.panel.actualizarLimpiar();
        assertEquals("false", p.act.panel.actualizarDescargada("dravora-2.apk"));
    }

    @Test
    public void hashEquivocadoArchivoQueFaltaYCancelar() throws Exception {
        Pantalla p = new Pantalla();
        // A 64-character hash that the served bytes don't have makes the download end with the
        // "sha256" error.
        p.act.panel.actualizarDescargar(base + "/sin-cabeceras.apk", "0".repeat(64), 0, "x.apk");
        assertEquals("sha256", fin(p, 0).getString("error"));
        p.act.panel.actualizarDescargar(base + "/no-esta.apk", "", 0, "x.apk");
        assertEquals("http:404", fin(p, 1).getString("error"));
        p.act.panel.actualizarDescargar(base + "/lento.apk", "", 0, "x.apk");
        Pantalla.esperar(() -> p.de("actualizacion").stream().anyMatch(o -> o.optLong("bytes") > 0), 10000);
        // The cancel needs no file name, and it produces the third terminal event.
        p.act.panel.actualizarCancelar();
        assertEquals("cancelada", fin(p, 2).getString("fase"));
    }

    /** Little-endian 16-bit PCM, as the audio track gets it. */
    static byte[] pcm(short[] s) {
        // Each sample takes two bytes, low byte first; for example, 0x0102 becomes 02 01.
        ByteBuffer b = ByteBuffer.allocate(s.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short x : s) b.putShort(x);
        return b.array();
    }

    static boolean contiene(byte[] todo, byte[] parte) {
        // Plain sliding search: the outer loop tries each start offset and the inner one compares
        // byte by byte. An empty parte matches at offset 0.
        outer:
        for (int i = 0; i + parte.length <= todo.length; i++) {
            for (int j = 0; j < parte.length; j++) if (todo[i + j] != parte[j]) continue outer;
            return true;
        }
        return false;
    }

    @Test
    public void sonidosLleganALaPista() throws Exception {
        ByteArrayOutputStream escrito = new ByteArrayOutputStream();
        ShadowAudioTrack.OnAudioDataWrittenListener oyente = (pista, datos, formato) -> {
            // The listener and the polling check below may run on different threads, so both lock
            // escrito.
            synchronized (escrito) { escrito.writeBytes(datos); }
        };
        ShadowAudioTrack.addAudioDataListener(oyente);
        try {
            Pantalla p = new Pantalla();
            p.act.panel.sonidoEvento("punto", 0.8);
            // The expected bytes come from the same Tonos generator, so the track must contain
            // these exact samples.
            byte[] punto = pcm(Tonos.evento("punto", 0.8f));
            Pantalla.esperar(() -> { synchronized (escrito) { return contiene(escrito.toByteArray(), punto); } }, 5000);
            p.act.panel.sonidoPatron(880, 100, 400, 0.5, Sonidos.SIMPLE);
            byte[] toque = pcm(Tonos.tono(880, 100, 0.5f));
            Pantalla.esperar(() -> { synchronized (escrito) { return contiene(escrito.toByteArray(), toque); } }, 5000);
            p.act.panel.sonidoDetener();
        } finally {
            // The listener is static in ShadowAudioTrack, so it is removed even when the test
            // fails, to keep it out of later tests.
            ShadowAudioTrack.removeAudioDataListener(oyente);
        }
    }

    @Test
    public void vozConYSinIdiomaEspanol() {
        // Spanish (Colombia) is declared available before the screen builds its TextToSpeech.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es", "CO"));
        Pantalla p = new Pantalla();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow does not run init by itself, so success is delivered by hand.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("lista", p.act.panel.vozEstado());
        p.act.panel.vozDecir("Punto guardado", 1);
        assertEquals("Punto guardado", shadowOf(tts).getLastSpokenText());
        p.act.panel.vozCallar();
        assertTrue(shadowOf(tts).isStopped());

        // Reset clears the declared languages, so the second screen's engine starts with no
        // Spanish and reports "sin-idioma".
        ShadowTextToSpeech.reset();
        Pantalla otra = new Pantalla();
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("sin-idioma", otra.act.panel.vozEstado());
    }
}
