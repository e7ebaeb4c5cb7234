/*
 * Robolectric tests for photo, video and audio attachments, checking that each file lands under
 * the public Documents folder in a subfolder named after the app. Each test calls a panel method,
 * answers the capture intent or recorder the panel starts, and then waits for the "adjunto" event.
 * It checks the event's fields against the file actually written there. Opening an attachment is
 * checked through the chooser intent it starts.
 */
package co.dravora.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import co.dravora.stubs.SombraMediaRecorder;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Photo, video and audio attachments saved through Documentos, and opening one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdjuntosTest {

    /**
     * Builds the expected path: the public Documents directory, then a folder named by
     * R.string.app_name, then the given relative path.
     */
    static File documentos(Pantalla p, String ruta) {
        return new File(new File(Archivos.publica(Environment.DIRECTORY_DOCUMENTS), p.act.getString(R.string.app_name)), ruta);
    }

    @Test
    public void fotoConEstampaYFotoCancelada() throws Exception {
        Pantalla p = new Pantalla();
        // The estampa object holds left and right text arrays for the photo stamp.
        JSONObject pedido = new JSONObject().put("ficha", "F1").put("carpeta", "Proyectos/Obra").put("nombre", "foto1.jpg")
                .put("estampa", new JSONObject().put("izq", new JSONArray().put("Obra Norte")).put("der", new JSONArray().put("16/12/2026")));
        p.act.panel.fotoTomar(pedido.toString());
        // Running pending main-looper work lets the panel start the camera before the started
        // intent is read.
        Pantalla.idle();
        Intent camara = shadowOf(p.act).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.getAction());
        // La cámara escribe su JPEG donde el intent le dice.
        Bitmap toma = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        // A solid colour is enough, since only size, thumbnail and byte count are checked.
        toma.eraseColor(Color.rgb(20, 120, 200));
        Uri destino = camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream o = p.act.getContentResolver().openOutputStream(destino)) {
            toma.compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        // The data intent is null because the image was already written to EXTRA_OUTPUT.
        shadowOf(p.act).receiveResult(camara, Activity.RESULT_OK, null);
        JSONObject r = p.esperarEvento("adjunto", 10000);
        assertTrue(r.toString(), r.getBoolean("ok"));
        assertEquals("F1", r.getString("ficha"));
        // The reported width equals the 800-pixel bitmap written above.
        assertEquals(800, r.getInt("ancho"));
        byte[] mini = Base64.decode(r.getString("mini"), Base64.DEFAULT);
        assertTrue(BitmapFactory.decodeByteArray(mini, 0, mini.length).getWidth() > 0);
        File foto = documentos(p, "Proyectos/Obra/foto1.jpg");
        // The byte count in the event must equal the size of the stored file.
        assertEquals(r.getLong("bytes"), foto.length());
        assertTrue(documentos(p, "Proyectos/Obra/Miniaturas/foto1.jpg").isFile());

        // put changes pedido in place, so the second request differs only by its name.
        p.act.panel.fotoTomar(pedido.put("nombre", "foto2.jpg").toString());
        Pantalla.idle();
        shadowOf(p.act).receiveResult(shadowOf(p.act).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The cancelled photo adds a second "adjunto" event, which carries an error instead of ok.
        Pantalla.esperar(() -> p.de("adjunto").size() == 2, 5000);
        assertEquals("cancelado", p.de("adjunto").get(1).getString("error"));
    }

    @Test
    public void videoCopiadoConSuDuracionYAbrir() throws Exception {
        Pantalla p = new Pantalla();
        p.act.panel.videoTomar(new JSONObject().put("ficha", "F2").put("carpeta", "Obra").put("nombre", "clip.mp4").toString());
        Pantalla.idle();
        Intent camara = shadowOf(p.act).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camara.getAction());
        File clip = new File(p.act.getCacheDir(), "camara.mp4");
        // Bytes follow i modulo 256, so the copy can be compared byte for byte.
        byte[] datos = new byte[5000];
        for (int i = 0; i < datos.length; i++) datos[i] = (byte) i;
        Files.write(clip.toPath(), datos);
        Uri uri = Uri.fromFile(clip);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(p.act, uri),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "61500");
        shadowOf(p.act).receiveResult(camara, Activity.RESULT_OK, new Intent().setData(uri));
        JSONObject r = p.esperarEvento("adjunto", 10000);
        assertTrue(r.toString(), r.getBoolean("ok"));
        assertEquals(62, r.getInt("seg"));
        assertArrayEquals(datos, Files.readAllBytes(documentos(p, "Obra/clip.mp4").toPath()));

        // Abrir el adjunto: un selector con un content URI de ShareProvider.
        assertEquals("true", p.act.panel.adjuntoAbrir("Obra", "clip.mp4"));
        Intent elegir = shadowOf(p.act).getNextStartedActivity();
        // The chooser wraps the actual view intent in EXTRA_INTENT.
        Intent ver = elegir.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ver.getData().getScheme());
        assertEquals("video/mp4", ver.getType());
        // A name with no stored file returns "false", while an existing one returns "true".
        assertEquals("false", p.act.panel.adjuntoAbrir("Obra", "no-existe.mp4"));
    }

    @Test
    public void audioGrabadoSeGuardaAlParar() throws Exception {
        // The recording permission is granted before the screen exists, so audioGrabar can start
        // at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Pantalla p = new Pantalla();
        p.act.panel.audioGrabar(new JSONObject().put("ficha", "F3").put("carpeta", "Obra").put("nombre", "nota.m4a").toString());
        // An "audio" event with ok true signals that recording began, before any "adjunto" event.
        assertTrue(p.esperarEvento("audio", 2000).getBoolean("ok"));
        assertEquals("true", p.act.panel.grabando());
        byte[] voz = new byte[4000];
        for (int i = 0; i < voz.length; i++) voz[i] = (byte) (i * 7);
        // Bytes set on SombraMediaRecorder.grabado before stopping are expected, unchanged, in the
        // saved file.
        SombraMediaRecorder.grabado = voz;
        p.act.panel.audioParar();
        JSONObject r = p.esperarEvento("adjunto", 5000);
        assertTrue(r.toString(), r.getBoolean("ok"));
        assertEquals("audio", r.getString("tipo"));
        // After stopping, grabando reports false.
        assertFalse(Boolean.parseBoolean(p.act.panel.grabando()));
        assertArrayEquals(voz, Files.readAllBytes(documentos(p, "Obra/nota.m4a").toPath()));
    }
}
