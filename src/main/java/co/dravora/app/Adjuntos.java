/*
 * Turns camera, video-camera and microphone captures into finished attachments for a record. Each
 * start method stores its JSON request in the single pending slot and launches the capture; the
 * result is processed off the main thread and written through Documentos.guardar. Photos are
 * decoded downsampled, rotated from EXIF, optionally stamped with a text band and logo, and
 * recompressed as JPEG, with a thumbnail saved under Miniaturas and returned as base64. Videos
 * arrive as a content URI and are copied whole, thumbnailed and measured, while audio is recorded
 * to a cache file and saved on stop. Every outcome, success or failure, reaches the caller only
 * through Sink.onAdjunto.
 */
package co.dravora.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adjuntos de las fichas: FOTOS (cámara, con estampado opcional),
 * VIDEOS (límite de duración configurable) y AUDIOS (grabación). Todo se
 * entrega terminado (JPEG ya estampado, miniatura incluida, MP4 o M4A).
 *
 * El contenido del estampado lo decide quien pide; aquí solo se pinta
 * sobre el JPEG.
 */
final class Adjuntos {
    static final int REQ_FOTO = 48;   // requestCodes del onActivityResult
    static final int REQ_VIDEO = 49;
    /**
     * Subfolder name appended to the request's folder, so a thumbnail for "foto1.png" saved in
     * "obra" goes to "obra/Miniaturas/foto1.jpg".
     */
    static final String MINIATURAS = "Miniaturas";

    /** Los resultados se entregan por aquí. */
    interface Sink { void onAdjunto(JSONObject r); }

    private final Activity act;
    private final Documentos docs;
    private final Sink sink;

    /**
     * Photo, video and audio share this one slot, so starting any capture replaces whatever
     * request was pending. onResultado, audioParar, audioCancelar and fallo(String) all clear it.
     */
    private JSONObject pedido;   // petición en curso: {ficha, carpeta, nombre, ...}
    private File temporal;       // donde la cámara deja la imagen

    private MediaRecorder grabadora;   // audio
    private File audioTmp;
    /**
     * Wall-clock start of the recording in milliseconds; audioParar turns the elapsed time into
     * whole seconds.
     */
    private long audioDesde;

    Adjuntos(Activity act, Documentos docs, Sink sink) {
        this.act = act; this.docs = docs; this.sink = sink;
    }

    // ---------- FOTO ----------

    boolean fotoTomar(String json) {
        // The camera writes the full-size image into a cache file exposed through ShareProvider
        // instead of returning it in the result Intent. The write and read grants let the camera
        // app use that URI, and the millisecond suffix keeps successive shots from colliding.
        try {
            pedido = new JSONObject(json);
            pedido.put("tipo", "foto");
            File dir = dirTmp();
            temporal = new File(dir, "camara_" + System.currentTimeMillis() + ".jpg");
            Uri uri = ShareProvider.uriPara(act, temporal.getName());
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            act.startActivityForResult(i, REQ_FOTO);
            return true;
        } catch (ActivityNotFoundException e) {
            // No app handles the capture intent, so the sink gets "sin-camara" and the pending
            // request is dropped; a later onResultado for this code then emits nothing.
            fallo("sin-camara");
        } catch (Exception e) {
            fallo(e.getMessage());
        }
        return false;
    }

    // ---------- VIDEO ----------

    boolean videoTomar(String json) {
        try {
            pedido = new JSONObject(json);
            pedido.put("tipo", "video");
            Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // Quality 0 asks for the camera's low-quality setting, and the size cap is 120 MiB
            // (125,829,120 bytes). "seg" defaults to 60, and zero or negative sends no duration
            // limit at all.
            i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            int seg = pedido.optInt("seg", 60);
            if (seg > 0) i.putExtra(MediaStore.EXTRA_DURATION_LIMIT, seg);
            i.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 120L * 1024 * 1024);
            act.startActivityForResult(i, REQ_VIDEO);
            return true;
        } catch (ActivityNotFoundException e) {
            fallo("sin-camara");
        } catch (Exception e) {
            fallo(e.getMessage());
        }
        return false;
    }

    // ---------- resultado de la cámara ----------

    /**
     * Procesa el regreso de la cámara. Devuelve false si el requestCode no
     * es de foto ni de video; el procesamiento va en un hilo aparte.
     */
    boolean onResultado(int requestCode, int resultCode, final Intent data) {
        // Returns true for both request codes even when nothing is emitted: a null pending request
        // is consumed silently, while a non-OK result reports "cancelado".
        if (requestCode != REQ_FOTO && requestCode != REQ_VIDEO) return false;
        // Request and temporary file are taken and cleared before the worker starts, so a new
        // capture can begin while this one is still being processed.
        final JSONObject req = pedido; pedido = null;
        if (req == null) return true;
        if (resultCode != Activity.RESULT_OK) {
            fallo(req, "cancelado");
            return true;
        }
        final File tmp = temporal; temporal = null;
        final Uri uriVideo = data == null ? null : data.getData();
        new Thread(new Runnable() {
            @Override public void run() {
                // Throwable is caught so that an OutOfMemoryError while decoding becomes a
                // "memoria" failure for the sink instead of ending the worker. The camera file is
                // deleted afterwards either way.
                try {
                    if (requestCode == REQ_FOTO) procesarFoto(req, tmp);
                    else procesarVideo(req, uriVideo);
                } catch (Throwable e) {
                    fallo(req, e instanceof OutOfMemoryError ? "memoria"
                            : String.valueOf(e.getMessage()));
                } finally {
                    if (tmp != null) tmp.delete();
                }
            }
        }, "adjunto").start();
        return true;
    }

    // ---------- procesamiento de la FOTO ----------

    private void procesarFoto(JSONObject req, File tmp) throws Exception {
        if (tmp == null || !tmp.isFile() || tmp.length() == 0) throw new IOException("sin-foto");
        // Clamped ranges: the long side is 640..4096 (default 1600, so 300 becomes 640 and 5000
        // becomes 4096) and JPEG quality is 50..95 (default 82).
        int lado = Math.max(640, Math.min(4096, req.optInt("lado", 1600)));
        int calidad = Math.max(50, Math.min(95, req.optInt("calidad", 82)));

        Bitmap fuente = leerReducida(tmp, lado);
        if (fuente == null) throw new IOException("leer");
        // Rotation runs after downscaling but reads EXIF from the original file; a 1600x1200 shot
        // tagged 90 degrees ends up 1200x1600.
        fuente = enderezar(fuente, tmp);

        JSONObject spec = req.optJSONObject("estampa");
        if (spec != null) fuente = estampar(fuente, spec);

        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        fuente.compress(Bitmap.CompressFormat.JPEG, calidad, salida);
        byte[] jpeg = salida.toByteArray();

        String carpeta = req.optString("carpeta");
        String nombre = req.optString("nombre");
        // The main file is saved before the thumbnail. If guardar reports not ok, its "error" text
        // (or "guardar") becomes the failure and no thumbnail is written.
        JSONObject g = docs.guardar(carpeta, nombre, jpeg, "image/jpeg");
        if (!g.optBoolean("ok")) throw new IOException(g.optString("error", "guardar"));
        String mini = miniatura(fuente, carpeta, nombre);

        JSONObject r = new JSONObject();
        r.put("ok", true); r.put("ficha", req.optString("ficha"));
        r.put("tipo", "foto"); r.put("archivo", nombre);
        // Width and height are read before recycle below, because the bitmap is unusable
        // afterwards. They describe the rotated, stamped JPEG that was saved.
        r.put("ancho", fuente.getWidth()); r.put("alto", fuente.getHeight());
        r.put("bytes", jpeg.length); r.put("mini", mini);
        fuente.recycle();
        sink.onAdjunto(r);
    }

    /** Decodifica con el muestreo más chico que aún cubra el lado pedido. */
    private static Bitmap leerReducida(File f, int lado) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), o);
        int grande = Math.max(o.outWidth, o.outHeight);
        // The bounds pass found no image, and the caller turns the null into "leer".
        if (grande <= 0) return null;
        // The power-of-two sample size doubles while the next step would still leave the long side
        // at least lado. For a 4000x3000 image with lado 1600: 4000/2=2000 qualifies, giving 2,
        // and 4000/4=1000 stops the loop. Decoding gives 2000x1500, then scaling by 0.8 gives
        // exactly 1600x1200.
        int muestra = 1;
        while (grande / (muestra * 2) >= lado) muestra *= 2;
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = muestra;
        o2.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath(), o2);
        if (b == null) return null;
        int gb = Math.max(b.getWidth(), b.getHeight());
        if (gb > lado) {
            float k = lado / (float) gb;
            Bitmap s = Bitmap.createScaledBitmap(b,
                    Math.max(1, Math.round(b.getWidth() * k)),
                    Math.max(1, Math.round(b.getHeight() * k)), true);
            // createScaledBitmap can return the same instance, so the original is recycled only
            // when a new bitmap was made; the same holds after rotation below.
            if (s != b) b.recycle();
            b = s;
        }
        return b;
    }

    /** Endereza la foto según la orientación EXIF. */
    private static Bitmap enderezar(Bitmap b, File f) {
        int rot = 0;
        try {
            int o = new ExifInterface(f.getAbsolutePath()).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Unreadable EXIF counts as normal orientation. Only the three pure rotations are
            // handled, so mirrored orientations pass through unrotated.
            if (o == ExifInterface.ORIENTATION_ROTATE_90) rot = 90;
            else if (o == ExifInterface.ORIENTATION_ROTATE_180) rot = 180;
            else if (o == ExifInterface.ORIENTATION_ROTATE_270) rot = 270;
        } catch (IOException ignorar) { }
        if (rot == 0) return b;
        Matrix m = new Matrix();
        m.postRotate(rot);
        Bitmap r = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        if (r != b) b.recycle();
        return r;
    }

    /**
     * Estampa las líneas sobre la foto, sobre una franja oscura
     * semitransparente al pie para que se lean donde sea que caiga la foto.
     * Hay una columna izquierda y una derecha; el logo, si viene, ocupa la
     * esquina derecha dentro de la misma franja. El alto de la franja se
     * autoajusta al contenido.
     */
    private static Bitmap estampar(Bitmap fuente, JSONObject spec) {
        JSONArray izq = spec.optJSONArray("izq");
        JSONArray der = spec.optJSONArray("der");
        int nIzq = izq == null ? 0 : izq.length();
        int nDer = der == null ? 0 : der.length();
        String logoB64 = spec.optString("logo", "");
        // With nothing to draw, the bitmap is returned untouched and no band is painted.
        if (nIzq == 0 && nDer == 0 && logoB64.length() == 0) return fuente;

        Bitmap logo = null;
        if (logoB64.length() > 0) {
            try {
                byte[] dec = Base64.decode(logoB64, Base64.DEFAULT);
                // A payload that is not an image makes decodeByteArray return null, which, like a
                // decode exception, just leaves the photo without a logo.
                logo = BitmapFactory.decodeByteArray(dec, 0, dec.length);
            } catch (RuntimeException ignorar) { /* logo inválido: sin logo */ }
        }

        int W = fuente.getWidth(), H = fuente.getHeight();
        float base = Math.min(W, H);
        // Sizes scale with the short side. For a 1600x1200 photo, base is 1200: left title 40 px,
        // right and detail text 30 px, padding 20 px, line gap 10.5 px.
        float tIzq = base / 30f, tDer = base / 40f;   // título izquierdo ≈1.33× la derecha
        int maxL = Math.max(nIzq, nDer);
        float pad = base / 60f, esp = tDer * 0.35f;   // espacio entre líneas
        // The band is the taller column plus padding, then raised to fit two title heights or a
        // logo, then capped at 30% of the image. Same photo with 3 left and 2 right lines: left is
        // 46+2×45=136 and right is 90, so the band is 40+136=176. The 88 minimum and the 171.4
        // logo minimum are below that, and 176 is under the 360 cap.
        float alto = pad * 2 + Math.max(
                nIzq > 0 ? tIzq * 1.15f + (nIzq - 1) * (tDer * 1.15f + esp) : 0f,
                nDer * (tDer * 1.15f + esp));
        if (maxL > 0) alto = Math.max(alto, tIzq * 2.2f);
        if (logo != null) alto = Math.max(alto, base / 7f);
        alto = Math.min(alto, H * 0.30f);

        // Drawing needs a mutable bitmap. When a copy is made the source is recycled, so callers
        // must use only the returned bitmap.
        Bitmap r = fuente.isMutable() ? fuente : fuente.copy(Bitmap.Config.ARGB_8888, true);
        if (r != fuente) fuente.recycle();
        Canvas c = new Canvas(r);

        Paint pBanda = new Paint();
        pBanda.setColor(Color.argb(150, 10, 20, 32));
        c.drawRect(0, H - alto, W, H, pBanda);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.WHITE);
        p.setShadowLayer(tDer * 0.12f, 0, 0, Color.argb(160, 0, 0, 0));

        // logo en la esquina derecha de la franja (limitado al ancho y al alto).
        float rightX = W - pad;
        if (logo != null) {
            // Logo height fills the band minus padding, with width kept proportional. If that
            // width exceeds 30% of the photo, width is capped and height recomputed, and the logo
            // is centred vertically in the band.
            float lh = alto - 2f * pad, lw = logo.getWidth() * lh / logo.getHeight();
            float maxW = W * 0.30f;
            if (lw > maxW) { lw = maxW; lh = logo.getHeight() * lw / logo.getWidth(); }
            RectF dst = new RectF(W - pad - lw, H - alto + (alto - lh) / 2f, W - pad, H - alto + (alto + lh) / 2f);
            c.drawBitmap(logo, null, dst, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            // The right column then ends one padding left of the logo.
            rightX = dst.left - pad;
            logo.recycle();
        }

        // columna DERECHA: todas las líneas del mismo tamaño, alineadas a la
        // derecha y pegadas al logo.
        float anchoDer = 0;
        p.setTextAlign(Paint.Align.RIGHT);
        p.setTypeface(Typeface.DEFAULT);
        p.setTextSize(tDer);
        // The first baseline sits one text size below the band's top padding. Each following line
        // moves down 1.15 sizes plus the gap, matching the height estimate above.
        float y = H - alto + pad + tDer;
        for (int i = 0; i < nDer; i++) {
            String t = der.optString(i);
            anchoDer = Math.max(anchoDer, p.measureText(t));
            c.drawText(t, rightX, y, p);
            y += tDer * 1.15f + esp;
        }
        // The right column is drawn first so its widest line is known here. Left lines are limited
        // to rightX minus that width and two paddings, minus one more padding; a result of zero or
        // less makes recortar leave text uncut.
        float maxIzq = rightX - (nDer > 0 ? 2f * pad + anchoDer : 0f) - pad;

        // columna IZQUIERDA: 1ª línea más grande y negrita; se recorta con “…”
        // para no pasarse por encima de la columna derecha.
        p.setTextAlign(Paint.Align.LEFT);
        // The left column starts one title size below the top padding, so both columns share the
        // same top edge.
        y = H - alto + pad + tIzq;
        for (int i = 0; i < nIzq; i++) {
            boolean primera = (i == 0);
            p.setTypeface(primera ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            float t = primera ? tIzq : tDer;
            p.setTextSize(t);
            String texto = recortar(izq.optString(i), p, maxIzq);
            c.drawText(texto, pad, y, p);
            // Because detail text is smaller than the title, the adjustment below moves the next
            // line up, for example (30-40)×0.15 = -1.5 px.
            y += t * 1.15f + esp;
            // pequeño ajuste entre el título y la primera línea de detalle.
            if (primera && nIzq > 1) y += (tDer - tIzq) * 0.15f;
        }
        return r;
    }

    /** Recorta el texto con “…” para que no supere el ancho disponible. */
    private static String recortar(String t, Paint p, float maxAncho) {
        // A non-positive limit or text that already fits is returned as is, which also covers the
        // empty string.
        if (maxAncho <= 0 || p.measureText(t) <= maxAncho) return t;
        // Drops one character at a time until prefix plus ellipsis fits. It never goes below one
        // character, so a very narrow limit can still be exceeded.
        int n = t.length();
        while (n > 1 && p.measureText(t.substring(0, n) + "…") > maxAncho) n--;
        return t.substring(0, n) + "…";
    }

    /** Miniatura JPEG a base64 más el archivo en Miniaturas/. */
    private String miniatura(Bitmap full, String carpeta, String nombre) {
        // k caps the long side at 320 px and never enlarges: 1600x1200 gives k=0.2 and 320x240,
        // while a 300x200 frame is compressed as is at quality 70.
        float k = Math.min(1f, 320f / Math.max(full.getWidth(), full.getHeight()));
        Bitmap m = k < 1f ? Bitmap.createScaledBitmap(full,
                Math.max(1, Math.round(full.getWidth() * k)),
                Math.max(1, Math.round(full.getHeight() * k)), true) : full;
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        m.compress(Bitmap.CompressFormat.JPEG, 70, bs);
        if (m != full) m.recycle();
        byte[] b = bs.toByteArray();
        // The trailing extension is replaced by ".jpg", so "clip.mp4" gets "clip.jpg", and a name
        // without one just gets ".jpg" appended. The outcome of this save does not affect the
        // returned base64.
        String base = nombre.replaceAll("\\.[A-Za-z0-9]+$", "") + ".jpg";
        docs.guardar(carpeta + "/" + MINIATURAS, base, b, "image/jpeg");
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    // ---------- procesamiento del VIDEO ----------

    private void procesarVideo(JSONObject req, Uri uri) throws Exception {
        if (uri == null) throw new IOException("sin-video");
        ContentResolver cr = act.getContentResolver();
        byte[] video;
        // The whole clip is buffered in memory before saving. A null stream is reported as
        // "abrir", and the stream is closed even when reading fails.
        InputStream in = cr.openInputStream(uri);
        if (in == null) throw new IOException("abrir");
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            byte[] b = new byte[65536]; int n;
            while ((n = in.read(b)) > 0) bs.write(b, 0, n);
            video = bs.toByteArray();
        } finally { in.close(); }

        String carpeta = req.optString("carpeta");
        String nombre = req.optString("nombre");
        JSONObject g = docs.guardar(carpeta, nombre, video, "video/mp4");
        if (!g.optBoolean("ok")) throw new IOException(g.optString("error", "guardar"));

        // miniatura del cuadro en el medio segundo + duración.
        String mini = "";
        long seg = 0;
        MediaMetadataRetriever mm = new MediaMetadataRetriever();
        try {
            mm.setDataSource(act, uri);
            String dur = mm.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Duration metadata is in milliseconds and is rounded to whole seconds, so "61500"
            // gives 62. The frame at 500,000 µs becomes the thumbnail. Any failure leaves mini as
            // "" and seg as 0.
            if (dur != null) seg = Math.round(Long.parseLong(dur) / 1000.0);
            Bitmap fr = mm.getFrameAtTime(500_000);
            if (fr != null) { mini = miniatura(fr, carpeta, nombre); fr.recycle(); }
        } catch (RuntimeException ignorar) {
            // miniatura opcional: si falla, el adjunto igual se guarda.
        } finally {
            try { mm.release(); } catch (RuntimeException ignorar) { }
        }
        // borra el clip original que dejó la cámara.
        try { cr.delete(uri, null, null); } catch (RuntimeException ignorar) { }

        JSONObject r = new JSONObject();
        r.put("ok", true); r.put("ficha", req.optString("ficha"));
        r.put("tipo", "video"); r.put("archivo", nombre);
        r.put("bytes", video.length); r.put("seg", seg); r.put("mini", mini);
        sink.onAdjunto(r);
    }

    // ---------- AUDIO ----------

    JSONObject audioGrabar(String json) {
        JSONObject r = new JSONObject();
        MediaRecorder g = null;
        try {
            // Only one recorder runs at a time: a running recording is cancelled and its file
            // discarded. pedido is replaced even if a photo or video result is still pending.
            if (grabadora != null) audioCancelar();
            pedido = new JSONObject(json);
            pedido.put("tipo", "audio");
            audioTmp = new File(dirTmp(), "audio_" + System.currentTimeMillis() + ".m4a");
            // MediaRecorder must be set up in this order (source, output format, encoder and its
            // parameters, output file), then prepared and started; any other order throws
            // IllegalStateException. Mono AAC at 32 kbit/s comes to about 4,000 bytes per second.
            g = new MediaRecorder();
            g.setAudioSource(MediaRecorder.AudioSource.MIC);
            g.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            g.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            g.setAudioChannels(1);
            g.setAudioSamplingRate(22050);
            g.setAudioEncodingBitRate(32000);
            g.setOutputFile(audioTmp.getAbsolutePath());
            g.prepare();
            g.start();
            grabadora = g;
            audioDesde = System.currentTimeMillis();
            // Unlike photo and video, the start-up result is returned directly instead of through
            // the sink. On failure the recorder field stays null, so grabando() reports false, and
            // the recorder and its file are let go.
            r.put("ok", true);
        } catch (Exception e) {
            grabadora = null;
            if (g != null) g.release();
            if (audioTmp != null) audioTmp.delete();
            audioTmp = null;
            try { r.put("ok", false); r.put("error", String.valueOf(e.getMessage())); }
            catch (JSONException ignorar) { }
        }
        return r;
    }

    /** Nivel 0..1 del micrófono, en escala logarítmica. */
    double audioNivel() {
        if (grabadora == null) return 0;
        try {
            double amp = grabadora.getMaxAmplitude();
            // Maps getMaxAmplitude, the peak since the previous call (0..32767), onto 0..1
            // logarithmically: 0 gives 0, 100 gives about 0.44, and 32767 gives 1.
            return Math.min(1, Math.log10(1 + amp) / Math.log10(32768.0));
        } catch (RuntimeException e) { return 0; }
    }

    /** Detiene, guarda el clip en la carpeta pedida y confirma el resultado. */
    void audioParar() {
        MediaRecorder g = grabadora; JSONObject req = pedido; File tmp = audioTmp;
        // Elapsed time is taken before stopping and rounded (2.4 s gives 2, 2.5 s gives 3). The
        // fields are cleared first, so grabando() turns false at once and a second call returns
        // without doing anything.
        long seg = Math.round((System.currentTimeMillis() - audioDesde) / 1000.0);
        grabadora = null; pedido = null; audioTmp = null;
        if (g == null || req == null) return;
        // The recorder is released even if stop throws; a file that ends up short then fails the
        // size check below as "vacio".
        try { g.stop(); } catch (RuntimeException ignorar) { /* audio vacío */ }
        finally { g.release(); }
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // Files under 100 bytes count as empty. Saving runs on the "audio" worker, and
                    // the temporary file is removed whatever the outcome.
                    if (tmp == null || !tmp.isFile() || tmp.length() < 100)
                        throw new IOException("vacio");
                    byte[] b = leerTodo(tmp);
                    String carpeta = req.optString("carpeta");
                    String nombre = req.optString("nombre");
                    JSONObject guardado = docs.guardar(carpeta, nombre, b, "audio/mp4");
                    if (!guardado.optBoolean("ok")) throw new IOException(guardado.optString("error", "guardar"));
                    JSONObject r = new JSONObject();
                    r.put("ok", true); r.put("ficha", req.optString("ficha"));
                    r.put("tipo", "audio"); r.put("archivo", nombre);
                    r.put("bytes", b.length); r.put("seg", seg);
                    sink.onAdjunto(r);
                } catch (Exception e) {
                    fallo(req, String.valueOf(e.getMessage()));
                } finally {
                    if (tmp != null) tmp.delete();
                }
            }
        }, "audio").start();
    }

    /** Aborta la grabación en curso sin guardar nada. */
    void audioCancelar() {
        // Fields are cleared before stopping so grabando() is false immediately. Unlike
        // audioParar, no sink call is made.
        MediaRecorder g = grabadora; grabadora = null; pedido = null;
        if (g != null) { try { g.stop(); } catch (RuntimeException ignorar) { } g.release(); }
        if (audioTmp != null) audioTmp.delete();
        audioTmp = null;
    }

    boolean grabando() { return grabadora != null; }

    /**
     * Reads in 64 KiB chunks until read returns zero or less, and closes the stream even on error.
     */
    private static byte[] leerTodo(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            byte[] b = new byte[65536]; int n;
            while ((n = in.read(b)) > 0) bs.write(b, 0, n);
            return bs.toByteArray();
        } finally { in.close(); }
    }

    // ---------- abrir un adjunto en un programa del teléfono ----------

    boolean abrir(String carpeta, String archivo, String mime) {
        try {
            // The stored bytes are copied into the cache folder under a name from
            // ShareProvider.nombreSeguro, and the viewer gets a read grant on a URI for that copy.
            // An empty mime falls back to application/octet-stream, and any failure, including no
            // app to open it, returns false.
            byte[] b = docs.leer(carpeta, archivo);
            if (b == null) return false;
            File dir = dirTmp();
            String seguro = ShareProvider.nombreSeguro(archivo);
            File f = new File(dir, seguro);
            OutputStream os = new FileOutputStream(f);
            try { os.write(b); } finally { os.close(); }
            Uri uri = ShareProvider.uriPara(act, seguro);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, (mime == null || mime.length() == 0)
                    ? "application/octet-stream" : mime);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            act.startActivity(Intent.createChooser(i, null));
            return true;
        } catch (Exception e) { return false; }
    }

    // ---------- varios ----------

    private File dirTmp() throws IOException {
        // Shared cache subfolder for camera shots, recordings and copies opened by abrir. It is
        // created on demand, and failure to create it raises "carpeta".
        File dir = new File(act.getCacheDir(), "enviar");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("carpeta");
        return dir;
    }

    /**
     * Used for failures before a capture launches: reports with the pending request, then clears
     * it.
     */
    private void fallo(String error) {
        fallo(pedido, error);
        pedido = null;
    }

    private void fallo(JSONObject req, String error) {
        JSONObject r = new JSONObject();
        try {
            // A null message becomes "error". ficha and tipo are added only when a request is
            // known, so receivers must accept failures without them.
            r.put("ok", false); r.put("error", error == null ? "error" : error);
            if (req != null) { r.put("ficha", req.optString("ficha")); r.put("tipo", req.optString("tipo")); }
        } catch (JSONException ignorar) { }
        // This runs on the caller's thread for start-up failures and on the "adjunto" or "audio"
        // workers otherwise, so the sink cannot assume the UI thread.
        sink.onAdjunto(r);
    }

    /**
     * Matching ignores case through Locale.ROOT, so "FOTO.JPEG" gives image/jpeg; a null or
     * unknown name gives application/octet-stream.
     */
    static String mimeDe(String nombre) {
        String n = nombre == null ? "" : nombre.toLowerCase(Locale.ROOT);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".m4a")) return "audio/mp4";
        return "application/octet-stream";
    }
}
