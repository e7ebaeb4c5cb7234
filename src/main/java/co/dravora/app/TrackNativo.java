/*
 * Records a track of accepted position samples for one session. posicion filters each fix by
 * activity, source, accuracy and cadence, builds a one-line JSON sample, appends it to the file
 * and adds it to an in-memory pending queue. configurar sets the ID, mode and spacing that
 * posicion reads, and resets the reference point when the ID changes or recording starts. The
 * constructor reloads the file's lines into the queue; confirmar stores acknowledgements and podar
 * later removes the samples they cover and rewrites the file from the queue. Mutable state is
 * accessed through synchronized methods on the instance.
 */
package co.dravora.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Grabación de trayectoria en el nivel nativo.
 * Cada punto aceptado se anexa al archivo y a una cola de pendientes; los puntos
 * solo se quitan de la cola cuando llega una confirmación ya vencida, o cuando la
 * cola alcanza su cuota máxima.
 */
final class TrackNativo {

    /**
     * Lower and upper bounds, in milliseconds, that vigenciaExt clamps the external-receiver
     * validity window to.
     */
    static final long VIGENCIA_EXT_MIN = 4000L;
    static final long VIGENCIA_EXT_MAX = 16000L;
    /** Cuota de la cola de pendientes: al alcanzarla se descarta el punto más antiguo. */
    static final int MAX_PENDIENTES = 200000;
    /**
     * Default accuracy ceiling; configurar falls back to it whenever accMin is not a positive
     * number.
     */
    static final double MAX_ACC = 30.0; // m — por encima se descarta
    /** Extraen la sesión y el número de secuencia de una línea del archivo. */
    private static final Pattern RE_S = Pattern.compile("\"s\":\"([^\"]*)\"");
    /**
     * Group 1 captures only digits, so Long.parseLong in cargar can fail only on overflow, which
     * cargar's NumberFormatException catch absorbs.
     */
    private static final Pattern RE_Q = Pattern.compile("\"q\":(\\d+)");

    private final File archivo;
    /**
     * Entries in insertion order, oldest first; posicion drops index 0 when the quota is reached,
     * and reescribir writes the file from this list.
     */
    private final ArrayList<Entrada> pendientes = new ArrayList<>();
    /**
     * Acknowledgements stored by confirmar and consumed by podar.
     */
    private final ArrayList<Confirma> confirmas = new ArrayList<>();
    /**
     * Tag written as "s" in every sample and matched by podar; fixed for the life of the instance.
     */
    private final String sesion;

    // configuración
    private String id = "";
    private boolean activo;
    private boolean porTiempo;
    private double cada = 3.0;
    private double maxAcc = MAX_ACC;

    // último registro y numeración monótona de muestras por sesión
    private boolean nuevo = true;
    /**
     * Whether uLat, uLon, uT and uAhora hold a previous sample; while false, the next valid fix is
     * recorded with no cadence check.
     */
    private boolean hay;
    private double uLat, uLon;
    private long uT, uAhora;
    /**
     * Incremented before each sample, so the first q is 1; cargar raises it to the highest q the
     * file already holds for this session, so a persistent tag never reuses a number.
     */
    private long seq;
    private long grabados;

    // receptor externo
    private long extVisto;
    private long extIntervalo;

    TrackNativo(File archivo, String persistente) {
        this.archivo = archivo;
        // Uses the given tag when non-empty; otherwise "s" followed by the current millisecond
        // time in base 36.
        this.sesion = (persistente != null && !persistente.isEmpty())
                ? persistente : ("s" + Long.toString(System.currentTimeMillis(), 36));
        // Runs in the constructor, so the queue starts with whatever valid lines the file already
        // held.
        cargar();
    }

    String sesion() { return sesion; }

    // ---------- configuración ----------
    synchronized void configurar(String codigo, boolean activa, String modo, double cadaIn, double accMin) {
        String nuevoId = codigo == null ? "" : codigo;
        // Recording only counts as active with a non-empty ID.
        boolean nuevoActivo = activa && !nuevoId.isEmpty();
        // Reconfiguring with the same ID while already active keeps both the n=1 flag state and
        // the reference point.
        if (!nuevoId.equals(id) || (nuevoActivo && !activo)) {
            nuevo = true; // ID nuevo o arranque del registro: bandera n=1
            hay = false;  // reglas de distancia/tiempo reinician desde aquí
        }
        id = nuevoId;
        activo = nuevoActivo;
        porTiempo = "tiempo".equals(modo);
        // Por omisión cada 3 m por distancia y, en modo tiempo, cada 5 s.
        if (Double.isNaN(cadaIn)) cadaIn = porTiempo ? 5 : 3;
        // Example: distance mode with cadaIn 0.2 becomes 0.5 m; time mode with 7200 becomes 3600
        // s.
        cada = porTiempo
                ? Math.max(1, Math.min(3600, cadaIn))     // entre 1 s y 1 h
                : Math.max(0.5, Math.min(1000, cadaIn));  // entre 0,5 y 1.000 m
        // A NaN, zero or negative accMin restores MAX_ACC.
        maxAcc = (accMin > 0 && !Double.isNaN(accMin)) ? accMin : MAX_ACC;
    }

    synchronized boolean activo() { return activo; }

    /** Hora fiable para marcar una muestra: la del GPS si su fecha está a ±24 h del
     *  reloj del teléfono; si no, manda el reloj del teléfono. */
    static long horaValida(long horaGps, long horaPhone) {
        // Example: a GPS time 2 h off the phone clock is kept, 25 h off yields horaPhone, and a
        // non-positive GPS time always yields horaPhone.
        if (horaGps > 0 && Math.abs(horaGps - horaPhone) <= 24L * 3600000L) return horaGps;
        return horaPhone;
    }

    synchronized void detener() { activo = false; }
    synchronized String id() { return id; }
    synchronized boolean porTiempo() { return porTiempo; }
    synchronized double cada() { return cada; }
    synchronized long grabados() { return grabados; }
    synchronized int cuantos() { return pendientes.size(); }

    /** Ventana de validez del receptor externo: 1,5 × su intervalo entre notificaciones
     *  más 1 s, entre 4 s y 16 s. */
    synchronized long vigenciaExt() {
        // Example: an interval of 2000 ms gives 2000*3/2+1000 = 4000; 10000 ms gives 16000; 20000
        // ms would give 31000 and is capped at 16000.
        if (extIntervalo <= 0) return VIGENCIA_EXT_MIN;
        return Math.min(VIGENCIA_EXT_MAX, Math.max(VIGENCIA_EXT_MIN,
                extIntervalo * 3 / 2 + 1000));
    }

    /** ¿Un receptor externo entregó posición reciente? Mientras sí, las demás fuentes
     *  no se registran. */
    synchronized boolean receptorConPosicion(long ahora) {
        // With extVisto still 0 no complete solution has been seen, so this returns false.
        return extVisto > 0 && ahora - extVisto <= vigenciaExt();
    }

    // ---------- registro ----------
    /**
     * Evalúa una posición y, si cumple las reglas (activo, ID, fuente no pausada, precisión
     * razonable y cadencia), la registra. Devuelve el JSON de la muestra o null si no se
     * registró.
     */
    synchronized String posicion(boolean completa, double lat, double lon, double acc,
                                 int sol, long tPos, boolean pausaFuente, long ahora) {
        // Una solución externa completa actualiza la cadencia estimada del receptor.
        if (completa) {
            // Complete solutions with no fix quality or NaN coordinates are rejected before they
            // update extVisto.
            if (sol <= 0 || Double.isNaN(lat) || Double.isNaN(lon)) return null;
            if (extVisto > 0) {
                long d = ahora - extVisto;
                // Gaps outside 50 ms to 30 s are ignored; otherwise a 1:3 weighted average, e.g.
                // previous 1000 and new gap 2000 give (2000+3000)/4 = 1250.
                if (d > 50 && d < 30000) extIntervalo = extIntervalo > 0 ? (d + extIntervalo * 3) / 4 : d;
            }
            // Updated even if the checks below then discard the sample, so a reporting receiver
            // keeps suppressing other sources.
            extVisto = ahora;
        } else if (receptorConPosicion(ahora)) {
            // Non-complete positions are dropped while a complete receiver is inside its validity
            // window.
            return null;
        }
        if (!activo || id.isEmpty() || pausaFuente) return null;
        if (Double.isNaN(lat) || Double.isNaN(lon) || Math.abs(lat) > 90 || Math.abs(lon) > 180
                || (lat == 0 && lon == 0)) return null;
        // Example with maxAcc 30: acc 35 is rejected; a NaN or zero acc passes only for a complete
        // solution.
        boolean tieneAcc = !Double.isNaN(acc) && acc > 0;
        // Posición sin precisión: solo se acepta si viene de un receptor completo.
        if (tieneAcc ? acc > maxAcc : !completa) return null;

        if (hay) {
            long dt = ahora - uAhora;
            // Rejects a repeated fix timestamp, or an ahora not later than the last sample's.
            if (tPos == uT || dt <= 0) return null;      // sin fix nuevo o reloj atrás
            if (porTiempo) {
                // 250 ms tolerance: with cada 5, a gap of 4800 ms passes and 4700 ms does not.
                if (dt < cada * 1000.0 - 250) return null;
            } else {
                // No anotar con radio menor a la imprecisión (hasta 10 m).
                double minDist = Math.max(cada, tieneAcc && !completa ? Math.min(acc, 10) * 0.75 : 0);
                if (distancia(uLat, uLon, lat, lon) < minDist) return null;
            }
        }

        // Only accepted samples consume a number, so q has no gaps within one instance.
        long q = ++seq;
        StringBuilder sb = new StringBuilder(160);
        // The "s" and "q" fields come first, which is what RE_S and RE_Q in cargar find on reload.
        sb.append("{\"s\":\"").append(sesion).append("\",\"q\":").append(q)
          .append(",\"id\":\"").append(escapar(id)).append("\",\"t\":").append(tPos)
          .append(",\"lat\":").append(num(lat, 7)).append(",\"lon\":").append(num(lon, 7));
        // Accuracy under 1 m keeps three decimals, otherwise one; num then strips trailing zeros.
        if (tieneAcc) sb.append(",\"acc\":").append(num(acc, acc < 1 ? 3 : 1));
        if (completa) sb.append(",\"sol\":").append(sol);
        if (nuevo) sb.append(",\"n\":1");
        sb.append('}');
        String json = sb.toString();

        // State is updated only after the sample is built, making this fix the reference for the
        // next cadence check.
        nuevo = false;
        hay = true;
        uLat = lat; uLon = lon; uT = tPos; uAhora = ahora;
        grabados++;
        Entrada e = new Entrada(sesion, q, json);
        // A full queue drops its oldest entry from memory only; the file keeps that line until
        // reescribir runs.
        if (pendientes.size() >= MAX_PENDIENTES) pendientes.remove(0);
        pendientes.add(e);
        // Append failures are swallowed, so the queue and the returned JSON do not depend on the
        // disk write.
        anexar(json);
        return json;
    }

    // ---------- cola de pendientes / respaldo ----------
    /** Array JSON de los puntos pendientes. */
    synchronized String pendientesJson() {
        // 140 characters per entry is only a capacity estimate.
        StringBuilder sb = new StringBuilder(pendientes.size() * 140 + 2).append('[');
        for (int i = 0; i < pendientes.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(pendientes.get(i).json);
        }
        sb.append(']');
        return sb.toString();
    }

    synchronized void confirmar(String s, long hasta, long ahora) {
        // La confirmación solo se aplica en podar(), una vez vencida.
        if (s == null || hasta <= 0) return;
        // Stored as Confirma(s, q = hasta, hasta = ahora): the second argument becomes the
        // sequence bound and the call time becomes the moment from which podar applies it.
        confirmas.add(new Confirma(s, hasta, ahora));
    }

    /** Elimina los puntos cubiertos por confirmaciones ya vencidas. */
    synchronized int podar(long ahora) {
        if (confirmas.isEmpty()) return 0;
        ArrayList<Confirma> aplicables = new ArrayList<>();
        // Backwards iteration so remove(i) does not shift indices still to be visited.
        for (int i = confirmas.size() - 1; i >= 0; i--) {
            Confirma c = confirmas.get(i);
            // Applied once its stored time is not after ahora; the rest stay for a later call.
            if (c.hasta <= ahora) {
                aplicables.add(c);
                confirmas.remove(i);
            }
        }
        if (aplicables.isEmpty()) return 0;
        int antes = pendientes.size();
        for (int i = pendientes.size() - 1; i >= 0; i--) {
            Entrada e = pendientes.get(i);
            boolean borrar = false;
            for (Confirma c : aplicables) {
                // Example: a bound of 40 removes q 1 to 40 of that session, but not q 41 or any
                // entry of another session.
                if (c.s.equals(e.s) && e.q <= c.q) { borrar = true; break; }
            }
            if (borrar) pendientes.remove(i);
        }
        int borrados = antes - pendientes.size();
        // The file is rewritten only when something was removed.
        if (borrados > 0) reescribir();
        return borrados;
    }

    private void cargar() {
        // A null or missing file leaves the queue empty.
        if (archivo == null || !archivo.isFile()) return;
        try {
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(new FileInputStream(archivo), "UTF-8"));
            try {
                String linea;
                while ((linea = br.readLine()) != null) {
                    linea = linea.trim();
                    // Lines not shaped like a JSON object, such as blank or cut-off lines, are
                    // skipped.
                    if (!linea.startsWith("{") || !linea.endsWith("}")) continue;
                    Matcher ms = RE_S.matcher(linea), mq = RE_Q.matcher(linea);
                    // Only lines with both an "s" string and a numeric "q" are queued; the stored
                    // JSON is the trimmed line as read.
                    if (ms.find() && mq.find()) {
                        Entrada e = new Entrada(ms.group(1), Long.parseLong(mq.group(1)), linea);
                        pendientes.add(e);
                        if (e.s.equals(sesion)) seq = Math.max(seq, e.q);
                    }
                }
            } finally {
                br.close();
            }
        } catch (IOException ignored) { /* se usa lo que se alcanzó a leer */ }
        catch (NumberFormatException ignored) { }
    }

    /** Anexa una muestra al final del archivo. */
    private void anexar(String json) {
        if (archivo == null) return;
        try {
            // Opened in append mode per sample and closed right after, so each line is written out
            // before posicion returns.
            Writer w = new OutputStreamWriter(new FileOutputStream(archivo, true), "UTF-8");
            try { w.write(json); w.write('\n'); }
            finally { w.close(); }
        } catch (IOException ignored) { /* la cola sigue en RAM */ }
    }

    /** Reescribe el archivo con la cola actual, vía un temporal. */
    private void reescribir() {
        if (archivo == null) return;
        // The temporary file sits beside the target with ".tmp" appended.
        File tmp = new File(archivo.getPath() + ".tmp");
        try {
            Writer w = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
            try {
                for (Entrada e : pendientes) { w.write(e.json); w.write('\n'); }
            } finally { w.close(); }
            // If renaming over the existing file fails, the target is deleted and the rename
            // retried; the second result is not checked.
            if (!tmp.renameTo(archivo)) {
                archivo.delete();
                tmp.renameTo(archivo);
            }
        } catch (IOException ignored) { }
    }

    // ---------- utilidades ----------
    /** Distancia aproximada en metros (válida para separaciones de decenas de metros). */
    static double distancia(double lat1, double lon1, double lat2, double lon2) {
        final double k = Math.PI / 180.0;
        // Flat approximation on a sphere of radius 6378137 m: latitude offset scaled directly,
        // longitude offset scaled by the cosine of the mean latitude; 0.00001 degrees of latitude
        // is about 1.11 m.
        double y = (lat2 - lat1) * k * 6378137.0;
        double x = (lon2 - lon1) * k * 6378137.0 * Math.cos(k * (lat1 + lat2) / 2.0);
        return Math.sqrt(x * x + y * y);
    }

    static String num(double v, int dec) {
        // Locale.US forces a dot as decimal separator regardless of the device locale.
        String s = String.format(Locale.US, "%." + dec + "f", v);
        if (s.indexOf('.') >= 0) {
            // Example: 4.5000000 becomes 4.5 and 12.000 becomes 12.
            int fin = s.length();
            while (fin > 0 && s.charAt(fin - 1) == '0') fin--;
            if (fin > 0 && s.charAt(fin - 1) == '.') fin--;
            s = s.substring(0, fin);
        }
        // Rounding a tiny negative value gives "-0", normalised to "0".
        return s.equals("-0") ? "0" : s;
    }

    /** Escapado para identificadores de uso interno (evita romper el formato del archivo). */
    static String escapar(String v) {
        StringBuilder b = new StringBuilder(v.length() + 4);
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format(Locale.US, "\\u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }

    /**
     * One queued sample: its session, sequence number and the exact JSON line kept in the file.
     */
    static final class Entrada {
        final String s; final long q; final String json;
        Entrada(String s, long q, String json) { this.s = s; this.q = q; this.json = json; }
    }

    /**
     * s is the session, q the highest sequence covered and hasta the time from which podar applies
     * it.
     */
    private static final class Confirma {
        final String s; final long q; final long hasta;
        Confirma(String s, long q, long hasta) { this.s = s; this.q = q; this.hasta = hasta; }
    }
}
