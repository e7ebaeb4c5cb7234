/*
 * Runs continuous NTRIP recording sessions, keeps their state on disk, and later turns chosen
 * stations into a RINEX ZIP. iniciar builds a Sesion, a folder named by its id, and one Grabacion
 * per station; each Grabacion's Ntrip callbacks (alDatos, alEstado) write hourly RTCM 3 files and
 * keep counters. A daemon watchdog thread (vigilar) flushes the files and saves summaries on a
 * fixed cycle, and ends the session at its end time, on low space or on a disk error. The single
 * open session lives in `activa` under this object's monitor, and terminar clears it before
 * anything else, so only one caller ever closes it. Closed sessions are rebuilt only from
 * sesion.properties, each station's resumen.properties and eventos.log, which feed the list, the
 * detail and convertir.
 */
package co.dravora.app;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Sesiones de captura continua contra casters NTRIP. Cada sesión guarda, en su
 * carpeta, un archivo RTCM 3 por hora y por estación, el resumen de cada
 * estación, el de la sesión y un registro de eventos. La captura se detiene
 * sola con menos de MINIMO_LIBRE bytes libres.
 */
final class CapturaCors {

    /** Una pausa de más de esto entre datos cuenta como corte de la grabación. */
    static final long CORTE_MS = 5000L;
    /** Reserva de espacio: al bajar de aquí la sesión se cierra sola. */
    static final long MINIMO_LIBRE = 200L * 1024 * 1024;
    /** Tope de estaciones por sesión. */
    static final int MAX_ESTACIONES = 6;
    /** Cuántos eventos se dejan a la vista en el estado vivo. */
    static final int EVENTOS_ESTADO = 60;
    /** Tope de eventos por sesión, en memoria y en el archivo. */
    static final int MAX_EVENTOS = 1500;
    /** Tope de las listas de cortes y caídas de cada estación. */
    static final int MAX_RANGOS = 2000;

    /** Montajes aceptados. */
    static final Pattern MONTAJE = Pattern.compile("[A-Za-z0-9_\\-][A-Za-z0-9_.\\-]{0,99}");
    /** Id de una sesión: AAAAMMDD-HHMMSS-rrrr. */
    static final Pattern SESION = Pattern.compile("\\d{8}-\\d{6}-[0-9a-f]{4}");
    /** Archivo de una hora dentro de la carpeta de una estación. */
    static final Pattern HORARIO = Pattern.compile("(.+)_(\\d{4})(\\d\\d)(\\d\\d)_(\\d\\d)0000\\.rtcm3");

    /**
     * Root folder of all sessions: each session is a direct subfolder named by its id, with one
     * subfolder per station named by archivoDe.
     */
    final File base;
    /**
     * Called from the watchdog thread, and only when the session ends by itself (fin, espacio,
     * disco); a user "detener" does not call it.
     */
    Aviso aviso;
    /** Paso entre ciclos del reloj de vigilancia, en ms. */
    long pasoReloj = 1000;

    /**
     * The one open session, or null; read and replaced only while holding this object's monitor,
     * which is what the "activa" and "inactiva" errors check.
     */
    private Sesion activa;
    /**
     * Last watchdog thread started; terminar interrupts it so a closed session's watchdog stops
     * sleeping at once.
     */
    private Thread reloj;
    /**
     * Feeds the four hex digits of the id, so two sessions started in the same second still get
     * different folders in most cases.
     */
    private final Random azar = new Random();
    /** Serializa las escrituras a eventos.log. */
    private final Object candadoEventos = new Object();

    /**
     * Callback for a session that ended without the user; the argument is the reason string chosen
     * in vigilar.
     */
    interface Aviso { void terminada(String motivo); }

    /** La configuración de salida del RINEX. */
    static final class Pedido {
        /**
         * Session id to convert; ignored when crudo is set.
         */
        String id = "";
        /**
         * Montajes to include; an empty list means every montaje recorded in the session.
         */
        final List<String> estaciones = new ArrayList<>();
        /**
         * 300 or more produces RINEX 3.04 according to the LEAME label; anything lower is labelled
         * 2.11.
         */
        int version = 304;
        /**
         * Output interval in seconds, passed unchanged to Rinex.Opciones.
         */
        int intervalo = 1;
        /**
         * Per-system flags; each station gets its own clone, so Rinex cannot change this array for
         * the next station.
         */
        boolean[] sistemas = new boolean[]{true, true, true, false, false, true, false};
        /**
         * Unix ms window start; 0 leaves that end of the window open. It is converted with
         * Rinex.gpsDeUnix before use.
         */
        long desde;
        long hasta;
        /**
         * Used only together with crudo: it names the single station and its RINEX marker; for a
         * session the montaje is used.
         */
        String marcador = "";
        String observador = "";
        String agencia = "";
        String programa = "SIG Topografia";
        /**
         * Si está puesto, el RINEX sale de esta grabación RTCM 3 y no de una
         * sesión: id y estaciones no se usan.
         */
        File crudo;
    }

    /** Lo que quedó en el ZIP, para la pantalla de resultados y para compartir. */
    static final class Hecho {
        String nombre = "";
        /**
         * JSON array with one object per station, including those marked "vacia".
         */
        String json = "[]";
        /**
         * Count of stations that produced files, not of those requested.
         */
        int estaciones;
        /**
         * Lives in the caller's working folder, outside the temporary folder that convertir
         * deletes.
         */
        File zip;
    }

    /**
     * Creates nothing on disk; iniciar makes the folder the first time a session starts.
     */
    CapturaCors(File base) { this.base = base; }

    /**
     * Abre una sesión nueva con las estaciones pedidas, todas con la misma
     * hora de inicio, las conecta y arranca el reloj de vigilancia.
     *
     * @param casterDefecto el caster de las pedidas que no traen configuración
     *                      propia.
     */
    synchronized String iniciar(Ntrip.Config config, String casterDefecto,
                                List<Pedida> pedidas, long fin, String nombre) {
        // Only one session at a time; a second start is refused instead of replacing the open one.
        if (activa != null) return "{\"error\":\"activa\"}";
        List<Pedida> bien = new ArrayList<>();
        List<String> montajes = new ArrayList<>();
        // Every request is validated before any file or connection exists, so a bad station
        // rejects the whole start and leaves nothing behind.
        for (Pedida pedida : pedidas) {
            if (pedida == null || !MONTAJE.matcher(pedida.montaje).matches()) {
                return "{\"error\":\"montaje\"}";
            }
            // Repeated montajes are skipped silently and the first one's settings win: [A, B, A]
            // records A and B.
            if (montajes.contains(pedida.montaje)) continue;
            // A station without its own configuration uses the shared one; the start is refused
            // only when neither gives a host.
            Ntrip.Config cfg = pedida.cfg != null ? pedida.cfg : config;
            if (cfg == null || cfg.host == null || cfg.host.trim().length() == 0) {
                return "{\"error\":\"caster\"}";
            }
            montajes.add(pedida.montaje);
            bien.add(pedida);
        }
        // The limit applies after repeats are removed, so six distinct montajes plus duplicates
        // still pass.
        if (bien.isEmpty() || bien.size() > MAX_ESTACIONES) return "{\"error\":\"estaciones\"}";
        // With no shared configuration, the first station's (non-null after the checks above)
        // becomes the session default written to sesion.properties.
        if (config == null) {
            config = bien.get(0).cfg;
            casterDefecto = bien.get(0).caster;
        }
        if (!base.isDirectory() && !base.mkdirs()) return "{\"error\":\"carpeta\"}";
        // Same reserve the watchdog checks later, so a session never starts already below it.
        if (base.getUsableSpace() < MINIMO_LIBRE) return "{\"error\":\"espacio\"}";

        long ahora = System.currentTimeMillis();
        // Todas las estaciones comparten la hora de inicio de la sesión.
        Sesion nueva = new Sesion();
        // The format matches SESION, which sesiones, leerSesion and borrar require;
        // nextInt(0x10000) lies in 0..0xffff, so %04x always gives exactly four lowercase digits.
        nueva.id = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date(ahora))
                + String.format(Locale.ROOT, "-%04x", azar.nextInt(0x10000));
        // The automatic name joins montajes with " · " (["AAA","BBB"] gives "AAA · BBB"); agregar
        // recognises an automatic name by rebuilding this exact string.
        nueva.nombre = nombre == null || nombre.trim().length() == 0 ? unir(montajes, " \u00b7 ") : nombre.trim();
        nueva.host = config.host;
        nueva.puerto = config.puerto;
        nueva.version = config.version;
        nueva.usuario = config.usuario;
        nueva.caster = casterDefecto == null ? "" : casterDefecto;
        nueva.iniciada = ahora;
        // An end time not in the future becomes 0, which means the session runs until stopped.
        nueva.fin = fin > ahora ? fin : 0;
        nueva.montajes.addAll(montajes);

        File dir = new File(base, nueva.id);
        // mkdirs returns false when the folder already exists, so a repeated id is refused rather
        // than mixed with another session.
        if (!dir.mkdirs()) return "{\"error\":\"carpeta\"}";
        // Written before any connection starts, so a crash still leaves a readable session with
        // terminada 0 that sesionJson later closes as cortada.
        guardar(new File(dir, "sesion.properties"), nueva.propiedades());

        for (Pedida pedida : bien) {
            Ntrip.Config c = pedida.cfg != null ? pedida.cfg : config;
            // Each station gets a fresh Config, so setting montaje and enviarGga never changes the
            // caller's object or the shared one.
            Ntrip.Config cfg = new Ntrip.Config();
            cfg.host = c.host.trim();
            cfg.puerto = c.puerto;
            cfg.version = c.version;
            cfg.usuario = c.usuario;
            cfg.clave = c.clave;
            cfg.montaje = pedida.montaje;
            // GGA is sent only when asked and both coordinates were given; the NaN defaults of
            // Pedida turn it off.
            cfg.enviarGga = pedida.gga && !Double.isNaN(pedida.lat) && !Double.isNaN(pedida.lon);
            Grabacion grabacion = new Grabacion(pedida.montaje, new File(dir, archivoDe(pedida.montaje)),
                    cfg, pedida.cfg != null ? pedida.caster : nueva.caster);
            // The GGA sentence is built once, from the requested position and the start time.
            if (cfg.enviarGga) grabacion.ntrip.ponerGga(Nmea.gga(pedida.lat, pedida.lon, 0.0, 12, ahora));
            nueva.estaciones.add(grabacion);
        }
        // Set before the connections and the watchdog start, because vigilar leaves as soon as
        // activa is not its session.
        activa = nueva;
        // Connections start only after every Grabacion is in the list, so the watchdog flushes all
        // of them from its first cycle.
        for (Grabacion g : nueva.estaciones) g.ntrip.iniciar();
        // The thread holds its own session; if a later session replaces it, this thread sees
        // activa != s and ends.
        reloj = new Thread(new Runnable() { public void run() { vigilar(nueva); } }, "captura-cors");
        reloj.setDaemon(true);
        reloj.start();
        // Returns the same JSON as estado, now describing the new session.
        return estado();
    }

    /**
     * Suma una estación a la sesión en curso y la conecta a su propio caster.
     * El nombre automático de la sesión (cuando el usuario no escribió uno) se
     * actualiza con el nuevo montaje.
     */
    synchronized String agregar(Pedida pedida) {
        Sesion s = activa;
        if (s == null) return "{\"error\":\"inactiva\"}";
        // Unlike iniciar, the station must bring its own caster configuration; there is no
        // fallback to the session's.
        if (pedida == null || !MONTAJE.matcher(pedida.montaje).matches()) return "{\"error\":\"montaje\"}";
        if (pedida.cfg == null || pedida.cfg.host == null || pedida.cfg.host.trim().length() == 0) {
            return "{\"error\":\"caster\"}";
        }
        // A repeated montaje is an error here, whereas iniciar just skips it.
        for (Grabacion g : s.estaciones) {
            if (g.montaje.equals(pedida.montaje)) return "{\"error\":\"repetida\"}";
        }
        // Counts stations now recording, so quitting one frees a slot for another.
        if (s.estaciones.size() >= MAX_ESTACIONES) return "{\"error\":\"estaciones\"}";

        long ahora = System.currentTimeMillis();
        Ntrip.Config c = pedida.cfg;
        Ntrip.Config cfg = new Ntrip.Config();
        cfg.host = c.host.trim();
        cfg.puerto = c.puerto;
        cfg.version = c.version;
        cfg.usuario = c.usuario;
        cfg.clave = c.clave;
        cfg.montaje = pedida.montaje;
        cfg.enviarGga = pedida.gga && !Double.isNaN(pedida.lat) && !Double.isNaN(pedida.lon);

        // The station folder itself is created later by abrir, on the first data.
        File dir = new File(base, s.id);
        Grabacion grabacion = new Grabacion(pedida.montaje, new File(dir, archivoDe(pedida.montaje)),
                cfg, pedida.caster);
        if (cfg.enviarGga) grabacion.ntrip.ponerGga(Nmea.gga(pedida.lat, pedida.lon, 0.0, 12, ahora));

        // El nombre automático ("A · B") sigue a los montajes; uno que el
        // usuario escribió al iniciar se respeta.
        boolean auto = s.nombre.equals(unir(s.montajes, " \u00b7 "));
        // quitar never removes from montajes, so a montaje that was quitada and is added again
        // keeps one entry, and its new data goes into the same folder, appended by abrir.
        if (!s.montajes.contains(pedida.montaje)) s.montajes.add(pedida.montaje);
        if (auto) s.nombre = unir(s.montajes, " \u00b7 ");
        s.estaciones.add(grabacion);
        // Saved at once so the new station is known if the app dies before the session ends.
        guardar(new File(dir, "sesion.properties"), s.propiedades());
        anotarEvento(s, ahora, "estacion", "agregada:" + pedida.montaje);
        // Connects last, once the station is already in the list the watchdog walks.
        grabacion.ntrip.iniciar();
        return estado();
    }

    /**
     * Baja una estación de la sesión en curso: corta su cadena Ntrip, cierra su
     * archivo y guarda su resumen. Lo ya grabado queda en su carpeta. No quita
     * la última estación: para eso está "detener".
     */
    String quitar(String montaje) {
        // Not synchronized as a whole: the monitor is held only to find and remove the station.
        Sesion s;
        Grabacion hallada = null;
        synchronized (this) {
            s = activa;
            if (s == null) return "{\"error\":\"inactiva\"}";
            for (Grabacion g : s.estaciones) if (g.montaje.equals(montaje)) { hallada = g; break; }
            if (hallada == null) return "{\"error\":\"estacion\"}";
            // The last station stays; closing the whole session is detener's job.
            if (s.estaciones.size() <= 1) return "{\"error\":\"ultima\"}";
            // Once removed, the watchdog no longer flushes or summarises it; the montaje stays in
            // s.montajes, so the list and the detail still show its files.
            s.estaciones.remove(hallada);
        }
        // Fuera del candado: cortar la red y cerrar el archivo pueden tardar.
        Grabacion g = hallada;
        // The stream is stopped before the file is closed; any data still arriving afterwards hits
        // the cerrada flag and is dropped.
        g.ntrip.detener();
        g.cerrar();
        // The summary is written after closing, so its byte count covers all that was written.
        guardar(new File(g.dir, "resumen.properties"), g.resumen());
        // The session object is the one captured under the lock, so the event goes to its log even
        // if it ended meanwhile.
        anotarEvento(s, System.currentTimeMillis(), "estacion", "quitada:" + montaje);
        return estado();
    }

    /** Un evento cualquiera del usuario o de la app, para el log de la sesión. */
    void evento(String tipo, String detalle) {
        Sesion s;
        // Only the reference is read under the lock; the file write runs outside it.
        synchronized (this) { s = activa; }
        if (s != null) anotarEvento(s, System.currentTimeMillis(), tipo, detalle);
    }

    /**
     * Anota un evento en la lista y al final de eventos.log apenas ocurre, con
     * la misma línea en ambos.
     */
    private void anotarEvento(Sesion s, long tiempo, String tipo, String detalle) {
        // Past the cap, both the list and the file stop growing, so detalle of a live session and
        // of a closed one show the same events.
        if (s.eventos.size() >= MAX_EVENTOS) return; // topado: no se anota más, ni en memoria ni en el archivo
        // limpio removes tabs and line breaks from both fields, so each event is one line of
        // exactly three tab-separated columns, as eventosJson splits it.
        String linea = tiempo + "\t" + limpio(tipo) + "\t" + limpio(detalle);
        s.eventos.add(linea);
        // A separate lock serialises appends without holding the session monitor, which agregar
        // already holds when it calls this.
        synchronized (candadoEventos) {
            FileOutputStream out = null;
            try {
                // The file is opened in append mode and closed for every event, so nothing stays
                // in a buffer if the app dies.
                out = new FileOutputStream(new File(new File(base, s.id), "eventos.log"), true);
                out.write((linea + "\n").getBytes("UTF-8"));
            } catch (IOException ignorado) {
                // Un evento perdido no detiene la captura.
            } finally {
                if (out != null) try { out.close(); } catch (IOException ignorado) {}
            }
        }
    }

    /**
     * null becomes "", so a missing type or detail still yields three columns.
     */
    private static String limpio(String s) { return s == null ? "" : s.replaceAll("[\\t\\r\\n]", " "); }

    /**
     * Corre hasta que se le pide parar o hasta que la sesión termina sola (fin,
     * espacio o error de disco). Vacía los archivos cada 5 ciclos y guarda los
     * resúmenes cada 10.
     */
    private void vigilar(Sesion s) {
        // Cycle counter; the flush, summary and space checks are multiples of it.
        int l = 0;
        // Freeze detection measures with the monotonic clock, while event times and the end check
        // use the wall clock.
        long mide = System.nanoTime(); // monotónico: no le afecta que el sistema cambie la hora
        String parada;
        while (true) {
            try {
                Thread.sleep(pasoReloj);
            } catch (InterruptedException adios) {
                // terminar interrupts this sleep, so the thread ends without another pass.
                return;
            }
            // Leaves quietly when the session was closed or replaced elsewhere; that closer
            // already did the cleanup.
            synchronized (this) { if (activa != s) return; }
            l++;
            long ahora = System.currentTimeMillis();
            long medido = System.nanoTime();
            // Un paso muy por encima de lo normal significa que el teléfono
            // congeló la app: se anota en el registro.
            long congelado = (medido - mide) / 1000000 - pasoReloj;
            if (congelado > pasoReloj * 10) anotarEvento(s, ahora - congelado, "app", "congelada:" + congelado);
            parada = null;
            // The end time is checked every cycle; free space only every 30 cycles, because
            // getUsableSpace asks the file system.
            if (s.fin > 0 && ahora >= s.fin) parada = "fin";
            else if (l % 30 == 0 && base.getUsableSpace() < MINIMO_LIBRE) parada = "espacio";
            // Checked after the others, so a disk error overrides "fin" or "espacio" in the same
            // cycle.
            for (Grabacion g : s.estaciones) if (g.error) parada = "disco";
            if (parada != null) break;
            // Every 5 cycles buffered data reaches the disk, so a crash loses at most about that
            // many steps of data.
            if (l % 5 == 0) for (Grabacion g : s.estaciones) g.vaciar();
            // Every 10 cycles the summaries are rewritten, the copy a later list reads if the app
            // dies.
            if (l % 10 == 0) for (Grabacion g : s.estaciones) {
                guardar(new File(g.dir, "resumen.properties"), g.resumen());
            }
            mide = medido;
        }
        // aviso runs only when this thread really closed the session, never when the user got
        // there first.
        if (terminar(s, parada) && aviso != null) aviso.terminada(parada);
    }

    /** El usuario tocó "detener": la sesión queda para descargar. */
    void detener() {
        // Reads the session under the lock; terminar decides whether it is still the one to close.
        Sesion s;
        synchronized (this) { s = activa; }
        if (s != null) terminar(s, "detenida");
    }

    /**
     * Cierra la sesión; false si ya no era la activa. El botón y el reloj
     * pueden llegar a la vez: solo uno la cierra.
     */
    private boolean terminar(Sesion s, String motivo) {
        // Clearing activa under the lock is the single claim on closing: the second caller sees a
        // different value and gets false.
        synchronized (this) {
            if (activa != s) return false;
            activa = null;
        }
        Thread t = reloj;
        // The watchdog ending its own session does not interrupt itself; any other caller wakes it
        // so it sees activa changed.
        if (t != null && t != Thread.currentThread()) t.interrupt();
        // All streams stop first, so no station keeps writing while the others close.
        for (Grabacion g : s.estaciones) g.ntrip.detener();
        for (Grabacion g : s.estaciones) {
            g.cerrar();
            guardar(new File(g.dir, "resumen.properties"), g.resumen());
        }
        // terminada is set only on a normal close; a 0 on disk is how sesionJson spots a session
        // the app left open.
        s.terminada = System.currentTimeMillis();
        guardar(new File(new File(base, s.id), "sesion.properties"), s.propiedades());
        return true;
    }

    /**
     * Under the monitor, so it agrees with what iniciar and terminar last set.
     */
    synchronized boolean activa() { return activa != null; }

    /**
     * Lo que la pantalla viva pinta: solo los últimos EVENTOS_ESTADO eventos;
     * la traza completa va en el detalle.
     */
    synchronized String estado() {
        // The live screen gets only the last EVENTOS_ESTADO events, while nEventos gives the full
        // count.
        Sesion s = activa;
        if (s == null) return "{\"activa\":false}";
        StringBuilder out = new StringBuilder("{\"activa\":true");
        out.append(",\"id\":").append(Grabador.json(s.id));
        out.append(",\"nombre\":").append(Grabador.json(s.nombre));
        out.append(",\"iniciada\":").append(s.iniciada);
        out.append(",\"fin\":").append(s.fin); // 0 = hasta que la pares
        out.append(",\"ahora\":").append(System.currentTimeMillis());
        out.append(",\"nEventos\":").append(s.eventos.size());
        out.append(",\"eventos\":").append(eventosJson(s.eventos, EVENTOS_ESTADO));
        out.append(",\"estaciones\":[");
        // Each station's json takes that station's own lock, after this session lock.
        for (int i = 0; i < s.estaciones.size(); i++) out.append(i > 0 ? "," : "").append(s.estaciones.get(i).json());
        return out.append("]}").toString();
    }

    /**
     * Toda la sesión para el detalle: por estación, sus cortes, sus huecos,
     * el resumen y cada caída; y el log completo. Sirve la sesión viva y las
     * terminadas; null si no existe.
     */
    synchronized String detalle(String id) {
        // The live session is served from memory; any other id is rebuilt from its files.
        Sesion s = activa;
        if (s != null && s.id.equals(id)) {
            StringBuilder out = new StringBuilder("{\"activa\":true");
            out.append(",\"id\":").append(Grabador.json(s.id));
            out.append(",\"nombre\":").append(Grabador.json(s.nombre));
            out.append(",\"iniciada\":").append(s.iniciada);
            // A live session always reports terminada 0, even though its file may hold another
            // value.
            out.append(",\"terminada\":0");
            out.append(",\"fin\":").append(s.fin);
            out.append(",\"ahora\":").append(System.currentTimeMillis());
            out.append(",\"eventos\":").append(eventosJson(s.eventos, 0));
            out.append(",\"estaciones\":[");
            for (int i = 0; i < s.estaciones.size(); i++) out.append(i > 0 ? "," : "").append(s.estaciones.get(i).jsonDetalle());
            return out.append("]}").toString();
        }
        // The folder is built before the id is checked, but leerSesion rejects an invalid id and
        // returns null, so nothing is read from it.
        File dir = new File(base, id == null ? "" : id);
        Sesion cerrada = leerSesion(id);
        if (cerrada == null) return null;
        StringBuilder out = new StringBuilder("{\"activa\":false");
        out.append(",\"id\":").append(Grabador.json(cerrada.id));
        out.append(",\"nombre\":").append(Grabador.json(cerrada.nombre));
        out.append(",\"iniciada\":").append(cerrada.iniciada);
        out.append(",\"terminada\":").append(cerrada.terminada);
        out.append(",\"fin\":").append(cerrada.fin);
        out.append(",\"ahora\":").append(System.currentTimeMillis());
        // Events of a closed session come from eventos.log, cut at MAX_EVENTOS lines.
        out.append(",\"eventos\":").append(eventosJson(leerEventos(dir), 0));
        out.append(",\"estaciones\":[");
        int i = 0;
        for (String montaje : cerrada.montajes) {
            // A missing summary gives empty Properties, so each field falls back to the session
            // value or to 0.
            Properties resumen = leer(new File(new File(dir, archivoDe(montaje)), "resumen.properties"));
            long bytes = 0;
            // Bytes are summed from the hourly files on disk, not taken from the summary.
            for (File arch : archivos(id, montaje)) bytes += arch.length();
            out.append(i++ > 0 ? "," : "").append("{\"montaje\":").append(Grabador.json(montaje));
            out.append(",\"caster\":").append(Grabador.json(resumen.getProperty("caster", cerrada.caster)));
            out.append(",\"usuario\":").append(Grabador.json(resumen.getProperty("usuario", cerrada.usuario)));
            out.append(",\"host\":").append(Grabador.json(resumen.getProperty("host", cerrada.host)));
            out.append(",\"puerto\":").append(entero(resumen.getProperty("puerto", String.valueOf(cerrada.puerto))));
            out.append(",\"bytes\":").append(bytes);
            out.append(",\"primero\":").append(largo(resumen.getProperty("primero")));
            out.append(",\"ultimo\":").append(largo(resumen.getProperty("ultimo")));
            String cortes = resumen.getProperty("cortes", "");
            // The count is the larger of nCortes and the stored list's length: with nCortes 2500
            // and a list capped at 2000, it shows 2500; a summary without nCortes still counts its
            // list.
            out.append(",\"cortes\":").append(Math.max(largo(resumen.getProperty("nCortes")), cortes.length() == 0 ? 0 : cortes.split(";").length));
            out.append(",\"cortesLista\":").append(rangosJson(leerRangos(cortes)));
            out.append(",\"reconexiones\":").append(largo(resumen.getProperty("reconexiones")));
            out.append(",\"caidas\":").append(caidasJson(partes(resumen.getProperty("caidas", ""))));
            out.append(",\"epocas\":").append(largo(resumen.getProperty("epocas")));
            out.append(",\"intervalo\":").append(largo(resumen.getProperty("intervalo")));
            String huecos = resumen.getProperty("huecos", "");
            // Same rule as cortes, for the epoch gaps kept by Rtcm.
            out.append(",\"huecos\":").append(Math.max(largo(resumen.getProperty("nHuecos")), huecos.length() == 0 ? 0 : huecos.split(";").length));
            out.append(",\"huecosLista\":").append(rangosJson(leerRangos(huecos)));
            out.append(",\"primeraEpoca\":").append(largo(resumen.getProperty("primeraEpoca")));
            out.append(",\"ultimaEpoca\":").append(largo(resumen.getProperty("ultimaEpoca")));
            out.append(",\"sistemaEpocas\":").append(Grabador.json(resumen.getProperty("sistemaEpocas", "")));
            out.append(",\"resumen\":").append(Grabador.json(resumen.getProperty("resumen", "")));
            out.append('}');
        }
        return out.append("]}").toString();
    }

    /**
     * Empty pieces are dropped: "a;;b" gives [a, b], and "" gives an empty list.
     */
    private static List<String> partes(String s) {
        List<String> out = new ArrayList<>();
        if (s == null || s.length() == 0) return out;
        for (String p : s.split(";")) if (p.length() > 0) out.add(p);
        return out;
    }

    /** Rangos [desde, hasta] en ms guardados como "d-h;d-h" en el resumen. */
    static String rangos(List<long[]> r) {
        StringBuilder sb = new StringBuilder();
        for (long[] x : r) {
            if (sb.length() > 0) sb.append(';');
            sb.append(x[0]).append('-').append(x[1]);
        }
        return sb.toString();
    }

    static List<long[]> leerRangos(String s) {
        List<long[]> out = new ArrayList<>();
        for (String p : partes(s)) {
            // Splits at the first '-'; a piece starting with '-' is dropped, and unreadable
            // numbers become 0 through largo.
            int g = p.indexOf('-');
            if (g > 0) out.add(new long[] {largo(p.substring(0, g)), largo(p.substring(g + 1))});
        }
        return out;
    }

    static String rangosJson(List<long[]> r) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < r.size(); i++) {
            sb.append(i > 0 ? "," : "").append('[').append(r.get(i)[0]).append(',').append(r.get(i)[1]).append(']');
        }
        return sb.append(']').toString();
    }

    /**
     * Each entry is "t:motivo"; it splits at the first ':', so the reason may itself contain
     * colons, and entries with no time before the colon are skipped.
     */
    static String caidasJson(List<String> caidas) {
        StringBuilder sb = new StringBuilder("[");
        int i = 0;
        for (String c : caidas) {
            int sep = c.indexOf(':');
            if (sep <= 0) continue;
            sb.append(i++ > 0 ? "," : "").append("{\"t\":").append(largo(c.substring(0, sep)))
                    .append(",\"m\":").append(Grabador.json(c.substring(sep + 1))).append('}');
        }
        return sb.append(']').toString();
    }

    /**
     * El log como JSON. Con tope (últimos N) para lo vivo; 0 para todo. Las
     * líneas sin al menos dos columnas se saltan.
     */
    static String eventosJson(List<String> lineas, int tope) {
        StringBuilder sb = new StringBuilder("[");
        int desde = (tope > 0 && lineas.size() > tope) ? lineas.size() - tope : 0;
        int i = 0;
        for (int n = desde; n < lineas.size(); n++) {
            // Limit 3 keeps any later tab inside the detail column instead of making a fourth
            // column.
            String[] cols = lineas.get(n).split("\t", 3);
            if (cols.length < 2) continue;
            sb.append(i++ > 0 ? "," : "").append("{\"t\":").append(largo(cols[0]))
                    .append(",\"k\":").append(Grabador.json(cols[1]))
                    .append(",\"d\":").append(Grabador.json(cols.length > 2 ? cols[2] : "")).append('}');
        }
        return sb.append(']').toString();
    }

    private static List<String> leerEventos(File dir) {
        List<String> out = new ArrayList<>();
        File arch = new File(dir, "eventos.log");
        if (!arch.isFile()) return out;
        BufferedReader lector = null;
        try {
            lector = new BufferedReader(new InputStreamReader(new FileInputStream(arch), "UTF-8"));
            // Stops after MAX_EVENTOS lines and skips blank ones, matching the cap used when
            // writing.
            for (String linea; (linea = lector.readLine()) != null && out.size() < MAX_EVENTOS;) {
                if (linea.length() > 0) out.add(linea);
            }
        } catch (IOException ignorado) {
            // Un registro ilegible no impide ver la sesión.
        } finally {
            if (lector != null) try { lector.close(); } catch (IOException ignorado) {}
        }
        return out;
    }

    /** Las sesiones de la carpeta, más nueva primero. */
    synchronized String sesiones() {
        File[] ds = base.listFiles();
        List<String> ids = new ArrayList<>();
        // Only folders shaped like a session id count; stray files and other folders under base
        // are ignored.
        if (ds != null) for (File d : ds) if (d.isDirectory() && SESION.matcher(d.getName()).matches()) {
            ids.add(d.getName());
        }
        // Ids start with a fixed-width yyyyMMdd-HHmmss, so reverse string order is newest first;
        // sessions from the same second fall in their random suffix order.
        Collections.sort(ids, Collections.reverseOrder());
        StringBuilder out = new StringBuilder("[");
        int i = 0;
        for (String id : ids) {
            // sesionJson may rewrite a session's file while listing, so listing is not read-only.
            String json = sesionJson(id);
            if (json != null) out.append(i++ > 0 ? "," : "").append(json);
        }
        return out.append(']').toString();
    }

    /**
     * Una sesión de la carpeta como JSON para la lista, con el resumen de cada
     * estación cuando existe.
     */
    private String sesionJson(String id) {
        File dir = new File(base, id);
        Sesion s = leerSesion(id);
        if (s == null) return null;
        // Called from sesiones while its monitor is held, so reading activa here matches the
        // current state.
        boolean viva = activa != null && activa.id.equals(id);
        // A session that is neither open nor closed was left open when the app died.
        if (!viva && s.terminada == 0) {
            // Sin terminar y sin ser la activa: la app murió con ella abierta.
            // Se cierra a la fecha del último archivo grabado y se marca cortada.
            long fecha = s.iniciada;
            // Its end becomes the latest change time among its hourly files, or its start if it
            // has none.
            for (String montaje : s.montajes) {
                for (File arch : archivos(id, montaje)) fecha = Math.max(fecha, arch.lastModified());
            }
            s.terminada = fecha;
            s.cortada = true;
            // Saved so the next listing finds terminada set and does not recompute it.
            guardar(new File(dir, "sesion.properties"), s.propiedades());
        }
        StringBuilder out = new StringBuilder("{");
        out.append("\"id\":").append(Grabador.json(s.id));
        out.append(",\"nombre\":").append(Grabador.json(s.nombre));
        out.append(",\"host\":").append(Grabador.json(s.host));
        out.append(",\"puerto\":").append(s.puerto);
        out.append(",\"iniciada\":").append(s.iniciada);
        out.append(",\"terminada\":").append(viva ? 0 : s.terminada);
        out.append(",\"activa\":").append(viva);
        out.append(",\"cortada\":").append(!viva && s.cortada);
        StringBuilder est = new StringBuilder();
        long total = 0;
        for (String montaje : s.montajes) {
            List<File> archivos = archivos(id, montaje);
            long bytes = 0;
            for (File arch : archivos) bytes += arch.length();
            total += bytes;
            Properties r = leer(new File(new File(dir, archivoDe(montaje)), "resumen.properties"));
            est.append(est.length() > 0 ? "," : "").append("{\"montaje\":").append(Grabador.json(montaje));
            est.append(",\"usuario\":").append(Grabador.json(r.getProperty("usuario", s.usuario)));
            est.append(",\"host\":").append(Grabador.json(r.getProperty("host", s.host)));
            est.append(",\"bytes\":").append(bytes);
            est.append(",\"archivos\":").append(archivos.size());
            est.append(",\"primero\":").append(largo(r.getProperty("primero")));
            est.append(",\"ultimo\":").append(largo(r.getProperty("ultimo")));
            String cortes = r.getProperty("cortes", "");
            est.append(",\"cortes\":").append(Math.max(largo(r.getProperty("nCortes")), cortes.length() == 0 ? 0 : cortes.split(";").length));
            est.append(",\"epocas\":").append(largo(r.getProperty("epocas")));
            est.append(",\"intervalo\":").append(largo(r.getProperty("intervalo")));
            // Only the stored nHuecos count is used here; the gap list is not read for the list
            // view.
            est.append(",\"huecos\":").append(largo(r.getProperty("nHuecos")));
            est.append(",\"reconexiones\":").append(largo(r.getProperty("reconexiones")));
            est.append(",\"resumen\":").append(Grabador.json(r.getProperty("resumen", "")));
            est.append(",\"antena\":").append(Grabador.json(r.getProperty("antena", "").trim()));
            est.append(",\"receptor\":").append(Grabador.json(r.getProperty("receptor", "")));
            // Summaries write x only when the station sent its position, so this tells whether one
            // is known.
            est.append(",\"hayBase\":").append(r.getProperty("x") != null);
            est.append('}');
        }
        out.append(",\"bytes\":").append(total);
        out.append(",\"estaciones\":[").append(est).append("]}");
        return out.toString();
    }

    Sesion leerSesion(String id) {
        // The pattern check means an id such as "../x" returns null before any path is built.
        if (id == null || !SESION.matcher(id).matches()) return null;
        File arch = new File(new File(base, id), "sesion.properties");
        return arch.isFile() ? Sesion.de(leer(arch)) : null;
    }

    /** Los archivos grabados de un montaje, por orden de hora. */
    List<File> archivos(String id, String montaje) {
        List<File> out = new ArrayList<>();
        if (id == null || !SESION.matcher(id).matches() || montaje == null) return out;
        File[] as = new File(new File(base, id), archivoDe(montaje)).listFiles();
        if (as != null) for (File a : as) {
            // Only non-empty files with the hourly name count, so stray files and hours opened
            // without data are left out.
            if (a.isFile() && HORARIO.matcher(a.getName()).matches() && a.length() > 0) out.add(a);
        }
        // Names share the montaje prefix and carry yyyyMMdd_HH with fixed width, so sorting by
        // path gives time order.
        Collections.sort(out);
        return out;
    }

    /** Borra una sesión entera. No borra la sesión activa. */
    synchronized boolean borrar(String id) {
        if (id == null || !SESION.matcher(id).matches()) return false;
        // The open session cannot be deleted while its files are still being written.
        if (activa != null && activa.id.equals(id)) return false;
        return borrarTodo(new File(base, id));
    }

    /**
     * Depth first: children go before the folder; a child that stays makes the folder's delete
     * fail, so the result is false.
     */
    private static boolean borrarTodo(File f) {
        boolean ok = false;
        File[] hijos = f.listFiles();
        if (hijos != null) for (File h : hijos) borrarTodo(h);
        // A folder that no longer exists counts as deleted.
        if (f.delete() || !f.exists()) ok = true;
        return ok;
    }

    /**
     * Convierte los archivos de las estaciones pedidas a RINEX, en
     * subcarpetas sueltas de la carpeta de trabajo, y devuelve el ZIP armado
     * con todo: un .obs/.nav/.gnav por estación, más un LEAME con el resumen.
     * Los archivos sueltos se limpian al terminar (éxito o no).
     *
     * @throws IOException con "sin_observaciones" cuando la ventana no cae
     *                     sobre ninguna de las estaciones pedidas.
     */
    Hecho convertir(Pedido pedido, File trabajo, Rinex.Progreso pr, AtomicBoolean parado)
            throws IOException {
        Sesion s = null;
        List<String> montajes = new ArrayList<>();
        List<List<File>> porEst = new ArrayList<>();
        List<Long> horaPrimera = new ArrayList<>();
        // A single recording: the station name is the marker, or the file name without its last
        // extension ("base.rtcm3" gives "base").
        if (pedido.crudo != null) {
            // Una grabación suelta: una sola estación, un solo archivo.
            montajes.add(pedido.marcador.length() > 0 ? pedido.marcador : pedido.crudo.getName().replaceAll("\\.[^.]*$", ""));
            porEst.add(Collections.singletonList(pedido.crudo));
            // The file's change time is the only hour hint available for a single recording.
            horaPrimera.add(Rinex.gpsDeUnix(pedido.crudo.lastModified()));
        } else {
            s = leerSesion(pedido.id);
            if (s == null) throw new IOException("sesion");
            for (String montaje : s.montajes) {
                // Montajes not asked for are skipped; an empty request keeps them all.
                if (!pedido.estaciones.isEmpty() && !pedido.estaciones.contains(montaje)) continue;
                List<File> archivos = archivos(s.id, montaje);
                // With a window, only the hourly files touching it are passed on, which saves
                // reading whole days.
                if (pedido.desde > 0 || pedido.hasta > 0) {
                    archivos = enRango(archivos,
                            pedido.desde > 0 ? Rinex.gpsDeUnix(pedido.desde) : Long.MIN_VALUE,
                            pedido.hasta > 0 ? Rinex.gpsDeUnix(pedido.hasta) : Long.MAX_VALUE);
                }
                if (archivos.isEmpty()) continue; // la estación quedó fuera de la ventana: se omite
                montajes.add(montaje);
                porEst.add(archivos);
                // The hour from the first file's name is the hint Rinex.referenciaDesde receives.
                horaPrimera.add(horaDeArchivo(archivos.get(0)));
            }
        }
        // Nothing to convert, whether the window missed every station or the session had no files.
        if (montajes.isEmpty()) throw new IOException("sin_observaciones");

        // The timestamp makes a fresh folder; it is removed in the finally below whatever happens.
        File resultados = new File(trabajo, "rinex-" + System.currentTimeMillis());
        if (!resultados.mkdirs()) throw new IOException("carpeta");
        try {
            // Cuántos montajes comparten cada marcador corto: si son varios,
            // sus archivos van en subcarpetas dentro del ZIP.
            Map<String, Integer> familia = new TreeMap<>();
            // Counts montajes per four-letter marker: "ABCD1" and "ABCD2" both give "ABCD", a
            // count of 2, so their files go into per-station folders inside the ZIP.
            for (String m : montajes) {
                String c = corto(m);
                Integer n = familia.get(c);
                familia.put(c, n == null ? 1 : n + 1);
            }
            // Una entrada del ZIP: (nombre dentro del ZIP, ruta de lectura).
            List<String[]> entradas = new ArrayList<>();
            StringBuilder jsonRes = new StringBuilder("[");
            StringBuilder leame = new StringBuilder();
            leame.append("RINEX de ")
                    .append(pedido.crudo != null ? "una grabacion RTCM 3" : "una captura NTRIP")
                    .append(" - SIG Topografia\r\n");
            if (s != null) leame.append("Sesion: ").append(Rinex.ascii(s.nombre))
                    .append(" (").append(s.id).append(")\r\n");
            leame.append("RINEX ").append(pedido.version >= 300 ? "3.04" : "2.11")
                    .append(", intervalo ").append(pedido.intervalo).append(" s\r\n\r\n");
            int hechas = 0;
            for (int e = 0; e < montajes.size(); e++) {
                // Cancellation is checked before each station, and Rinex.convertir also receives
                // the flag.
                if (parado != null && parado.get()) throw new Rinex.Cancelado();
                // Copies fixed for the anonymous progress object: station e at fraction f maps to
                // (e + f) / total, so station 1 of 4 at 0.5 reports 0.375.
                int fin = e, total = montajes.size();
                String montaje = montajes.get(e);
                File dir = new File(resultados, archivoDe(montaje));
                if (!dir.mkdirs()) throw new IOException("carpeta");
                Rinex.Opciones op = new Rinex.Opciones();
                op.version = pedido.version;
                op.intervalo = pedido.intervalo;
                op.sistemas = pedido.sistemas.clone();
                op.desde = pedido.desde > 0 ? Rinex.gpsDeUnix(pedido.desde) : Long.MIN_VALUE;
                op.hasta = pedido.hasta > 0 ? Rinex.gpsDeUnix(pedido.hasta) : Long.MAX_VALUE;
                // A single recording uses the marker when one was given; a session always uses the
                // montaje.
                op.marcador = pedido.crudo != null && pedido.marcador.length() > 0 ? pedido.marcador : montaje;
                op.observador = pedido.observador;
                op.agencia = pedido.agencia;
                op.programa = pedido.programa;
                // The first file and its hour hint give the conversion its reference time.
                op.referencia = Rinex.referenciaDesde(porEst.get(e).get(0), horaPrimera.get(e));
                op.comentarios.add(pedido.crudo != null
                        ? "Grabacion RTCM 3 convertida con SIG Topografia"
                        : "Captura NTRIP de " + montaje + " con SIG Topografia");
                Rinex.Resultado r;
                try {
                    final List<File> grabados = porEst.get(e);
                    r = Rinex.convertir(grabados, dir, op,
                            pr == null ? null : new Rinex.Progreso() {
                                public void avance(double f) { pr.avance((fin + f) / total); }
                            }, parado);
                } catch (Rinex.Cancelado cancelado) {
                    // Cancellation passes straight through, leaving the finally to remove the
                    // partial files.
                    throw cancelado;
                } catch (IOException vacia) {
                    // Only "no observations" is tolerated: the station is reported as empty and
                    // the next one runs; any other error stops the whole conversion.
                    if (!"sin_observaciones".equals(vacia.getMessage())) throw vacia;
                    jsonRes.append(jsonRes.length() > 1 ? "," : "")
                            .append("{\"montaje\":").append(Grabador.json(montaje)).append(",\"vacia\":true}");
                    leame.append(montaje).append(": sin observaciones en ese rango.\r\n\r\n");
                    continue;
                }
                hechas++;
                // The prefix is the station folder only when its marker is shared, as counted
                // above.
                String deSu = familia.get(corto(montaje)) > 1 ? archivoDe(montaje) + "/" : "";
                // nav and gnav may be absent; only files that exist enter the ZIP.
                for (File a : new File[] {r.obs, r.nav, r.gnav}) {
                    if (a != null && a.isFile()) entradas.add(new String[] {deSu + a.getName(), a.getPath()});
                }
                jsonRes.append(jsonRes.length() > 1 ? "," : "").append(resultadoJson(montaje, r));
                leame.append(leameEstacion(montaje, r));
            }
            // If every station came out empty, it fails with the same message as when none matched
            // at all.
            if (hechas == 0) throw new IOException("sin_observaciones");
            jsonRes.append(']');

            // The ZIP date is the window start if given, else the session start; a single
            // recording uses its change time.
            String nombre = nombreZip(montajes, s != null ? (pedido.desde > 0 ? pedido.desde : s.iniciada)
                    : pedido.crudo.lastModified());
            File zip = new File(trabajo, nombre);
            // Written in the working folder, outside resultados, so the cleanup in finally does
            // not delete it.
            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
            try {
                byte[] buffer = new byte[65536];
                for (String[] e : entradas) {
                    // Cancellation is checked again between entries, since copying large files
                    // takes time.
                    if (parado != null && parado.get()) throw new Rinex.Cancelado();
                    zos.putNextEntry(new ZipEntry(e[0]));
                    InputStream in = new FileInputStream(e[1]);
                    try {
                        // read returns -1 at end of file, so a result above 0 marks data to copy.
                        for (int n; (n = in.read(buffer)) > 0;) zos.write(buffer, 0, n);
                    } finally { in.close(); }
                    zos.closeEntry();
                }
                zos.putNextEntry(new ZipEntry("LEAME_RINEX.txt"));
                // The writer is flushed and not closed, because closing it would close the ZIP
                // stream before the entry ends.
                Writer w = new OutputStreamWriter(zos, "UTF-8");
                w.write(leame.toString());
                w.flush();
                zos.closeEntry();
            } catch (Throwable fallo) {
                zos.close();
                zip.delete();
                throw fallo;
            }
            zos.close();
            // Success returns only the ZIP; the temporary RINEX files are removed by the finally.
            Hecho hecho = new Hecho();
            hecho.zip = zip;
            hecho.nombre = nombre;
            hecho.json = jsonRes.toString();
            hecho.estaciones = hechas;
            return hecho;
        } finally {
            // Cancelado, vacío o con error, los sueltos se borran igual: solo
            // queda el ZIP.
            borrarTodo(resultados);
        }
    }

    /** Los archivos cuya hora toca [desde, hasta). */
    static List<File> enRango(List<File> archivos, long desde, long hasta) {
        // Keeps files whose hour touches [desde, hasta).
        List<File> out = new ArrayList<>();
        for (File a : archivos) {
            // Each file counts as covering its hour plus one minute: with window [10:30, 11:00),
            // the 10:00 file is kept, the 11:00 one fails h < hasta, and the 09:00 one ends at
            // 10:01, before desde.
            long h = horaDeArchivo(a);
            // Cada archivo cubre su hora más un minuto de margen.
            if (h == Long.MIN_VALUE || (h < hasta && h + 3600000L + 60000L > desde)) out.add(a);
        }
        return out;
    }

    /**
     * Milisegundos GPS del inicio de la hora del archivo, según su nombre; si
     * el nombre no calza, una hora antes de su fecha de modificación.
     */
    static long horaDeArchivo(File f) {
        Matcher m = HORARIO.matcher(f.getName());
        // A name that does not match falls back to the change time minus one hour, because a file
        // is last written near the end of its hour.
        if (!m.matches()) return Rinex.gpsDeUnix(f.lastModified()) - 3600000L;
        // Civil days since diasCivil's origin times a day in ms, shifted by the same constant that
        // resultadoJson adds back, then the hour from the name is added.
        long dia = Rinex.diasCivil(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4))) * 86400000L - 315964800000L;
        return dia + Integer.parseInt(m.group(5)) * 3600000L;
    }

    private static String resultadoJson(String montaje, Rinex.Resultado r) {
        StringBuilder sb = new StringBuilder("{\"montaje\":").append(Grabador.json(montaje));
        sb.append(",\"obs\":").append(Grabador.json(r.obs.getName()));
        sb.append(",\"epocas\":").append(r.epocas);
        // The GPS ms back to Unix ms: add the constant and take away Rinex.saltosGps seconds for
        // that moment, the reverse of what the day sum does.
        sb.append(",\"primera\":").append(r.primera + 315964800000L - Rinex.saltosGps(r.primera) * 1000L);
        sb.append(",\"ultima\":").append(r.ultima + 315964800000L - Rinex.saltosGps(r.ultima) * 1000L);
        sb.append(",\"satelites\":").append(r.satelites);
        StringBuilder porSistema = new StringBuilder();
        for (Map.Entry<String, Integer> e : r.satsPorSistema.entrySet()) {
            porSistema.append(porSistema.length() > 0 ? "," : "").append(Grabador.json(e.getKey()))
                    .append(':').append(e.getValue());
        }
        sb.append(",\"porSistema\":{").append(porSistema).append('}');
        sb.append(",\"doppler\":").append(Grabador.json(r.doppler));
        sb.append(",\"cortes\":").append(r.cortes.size());
        // The total includes GLONASS, which the LEAME shows as a separate count.
        sb.append(",\"efemerides\":").append(r.efemerides + r.efemeridesGlo);
        // True only when the station sent a position; otherwise the screen knows the header was
        // left empty.
        sb.append(",\"conPosicion\":").append(r.estacion != null && r.estacion.hayArp);
        return sb.append('}').toString();
    }

    /** El resumen de una estación para el LEAME, en castellano llano. */
    private static String leameEstacion(String montaje, Rinex.Resultado r) {
        StringBuilder sb = new StringBuilder();
        // The name goes through Rinex.ascii, as the session name does in the header of the LEAME.
        sb.append("Estacion ").append(Rinex.ascii(montaje)).append("\r\n");
        sb.append("  Observacion: ").append(r.obs.getName()).append("\r\n");
        // The second navigation file is named only when the conversion produced one.
        sb.append("  Navegacion: ").append(r.nav.getName())
                .append(r.gnav != null ? " y " + r.gnav.getName() : "").append("\r\n");
        // horaCabecera's fixed-width output is trimmed and its spaces collapsed to read as a plain
        // time.
        sb.append("  Epocas: ").append(r.epocas).append(" (de ")
                .append(Rinex.horaCabecera(r.primera).trim().replaceAll("\\s+", " ")).append(" a ")
                .append(Rinex.horaCabecera(r.ultima).trim().replaceAll("\\s+", " ")).append(")\r\n");
        sb.append("  Satelites: ").append(r.satelites).append(" ").append(r.satsPorSistema).append("\r\n");
        for (Map.Entry<String, String> e : r.tipos.entrySet()) {
            sb.append("  Tipos ").append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        sb.append("  Efemerides: ").append(r.efemerides).append(" + ").append(r.efemeridesGlo)
                .append(" de GLONASS\r\n");
        Rinex.Estacion base = r.estacion;
        // The position is printed as coordinates and as geodetic values from Rtcm.geodesicas; the
        // antenna height is added only when known.
        if (base != null && base.hayArp) {
            double[] g = Rtcm.geodesicas(base.x, base.y, base.z);
            sb.append(String.format(Locale.ROOT,
                    "  Posicion que transmite la estacion (ARP): X %.4f  Y %.4f  Z %.4f  "
                            + "(lat %.8f, lon %.8f, h %.3f)%s\r\n",
                    base.x, base.y, base.z, g[0], g[1], g[2],
                    Double.isNaN(base.altura) ? "" : String.format(Locale.ROOT, ", altura de la antena %.4f m", base.altura)));
        } else {
            // Without a position the note states the header holds zeros, matching conPosicion
            // false in the JSON.
            sb.append("  La estacion no transmitio su posicion (1005/1006): la cabecera va en ceros.\r\n");
        }
        if (base != null && base.antena.trim().length() > 0) sb.append("  Antena: ").append(base.antena.trim()).append("\r\n");
        if (base != null && base.receptor.length() > 0) {
            sb.append("  Receptor: ").append(base.receptor)
                    .append(base.firmware.length() > 0 ? " " + base.firmware : "").append("\r\n");
        }
        // Known Doppler codes get a sentence each; any other value, including null, reads "no se
        // pudo comprobar".
        sb.append("  Doppler: ").append(
                "bien".equals(r.doppler) ? "comprobado con la fase"
                        : "corregido".equals(r.doppler) ? "venia al reves: corregido"
                        : "corregido_parte".equals(r.doppler) ? "corregido en " + r.dopplerInvertido
                        : "sin_doppler".equals(r.doppler) ? "no viene (MSM4 o MSM6)"
                        : "no se pudo comprobar").append("\r\n");
        if (r.bdsEnGpst) sb.append("  BeiDou venia con la hora GPS: corregido a BDT.\r\n");
        // Cut ranges are in GPS ms and printed as hh:mm:ss pairs by hora.
        if (!r.cortes.isEmpty()) {
            sb.append("  Cortes (sin datos):");
            for (long[] c : r.cortes) sb.append(" ").append(hora(c[0])).append("-").append(hora(c[1]));
            sb.append("\r\n");
        }
        return sb.append("\r\n").toString();
    }

    private static String hora(long gps) {
        // calendario gives fields in which the sixth is divided by 1000 to print whole seconds.
        long[] c = Rinex.calendario(gps);
        return String.format(Locale.ROOT, "%02d:%02d:%02d", c[3], c[4], c[5] / 1000);
    }

    /** RINEX_<hasta tres montajes>_<fecha>.zip, de a lo sumo 120 caracteres. */
    static String nombreZip(List<String> montajes, long momento) {
        // At most three montajes are named: AAA, BBB, CCC, DDD, EEE gives
        // "RINEX_AAA_BBB_CCC_y2_<fecha>.zip".
        StringBuilder mid = new StringBuilder();
        for (int i = 0; i < montajes.size() && i < 3; i++) {
            mid.append(i > 0 ? "_" : "").append(archivoDe(montajes.get(i)));
        }
        if (montajes.size() > 3) mid.append("_y").append(montajes.size() - 3);
        // The date is formatted in the device's default time zone.
        String fecha = new SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.ROOT).format(new Date(momento));
        String nombre = "RINEX_" + mid + "_" + fecha + ".zip";
        // Names over 120 characters keep the first 112 and get ".zip" back, 116 in total.
        return nombre.length() > 120 ? nombre.substring(0, 112) + ".zip" : nombre;
    }

    /** Marcador corto de cuatro caracteres de un montaje. */
    static String corto(String montaje) {
        // Letters and digits only, upper case, padded with X: "a-1" becomes "A1XXXX", cut to
        // "A1XX".
        String limpio = Rinex.ascii(montaje).replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT) + "XXXX";
        return limpio.substring(0, 4);
    }

    /** El nombre de la carpeta de una estación dentro de la sesión. */
    static String archivoDe(String montaje) {
        // Characters outside letters, digits, '_', '.' and '-' become '_' ("a b" gives "a_b"); an
        // empty or dot-leading result gets a leading '_' (".x" gives "_.x").
        String s = montaje.replaceAll("[^A-Za-z0-9_.\\-]", "_");
        return s.length() == 0 || s.startsWith(".") ? "_" + s : s;
    }

    /**
     * No separator before the first item; an empty list gives "".
     */
    static String unir(List<String> v, String sep) {
        StringBuilder sb = new StringBuilder();
        for (String x : v) sb.append(sb.length() > 0 ? sep : "").append(x);
        return sb.toString();
    }

    /**
     * null or unreadable text becomes 0, because NullPointerException and NumberFormatException
     * are both RuntimeException.
     */
    static int entero(String s) { try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return 0; } }
    /**
     * The same rule for long values, which fills every missing summary field with 0.
     */
    static long largo(String s) { try { return Long.parseLong(s.trim()); } catch (RuntimeException e) { return 0; } }

    /**
     * A missing or unreadable file gives whatever was loaded, possibly nothing, never an
     * exception.
     */
    static Properties leer(File f) {
        Properties p = new Properties();
        if (!f.isFile()) return p;
        try {
            InputStream in = new FileInputStream(f);
            try { p.load(in); } finally { in.close(); }
        } catch (IOException ignorado) {}
        return p;
    }

    /** Escritura atómica: primero a un .tmp, después por renombre. */
    static void guardar(File f, Properties p) {
        // The data goes first to a sibling .tmp, so the real file is either the old version or the
        // complete new one.
        File tmp = new File(f.getPath() + ".tmp");
        try {
            File padre = f.getParentFile();
            // Creates the station folder if needed, since a summary can be saved before any data
            // arrived.
            if (padre != null && !padre.isDirectory() && !padre.mkdirs()) return;
            OutputStream out = new FileOutputStream(tmp);
            try { p.store(out, null); } finally { out.close(); }
            // If renaming over an existing file fails, the old one is deleted and the rename is
            // tried once more.
            if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f); }
        } catch (IOException ignorado) {
            // Un resumen perdido no detiene la captura.
        }
    }

    /** Los montajes de la sesión en curso. */
    synchronized List<String> montajesActivos() {
        // A copy, so callers cannot change the session's list; it still holds montajes that were
        // quitada.
        List<String> out = new ArrayList<>();
        if (activa != null) out.addAll(activa.montajes);
        return out;
    }

    /**
     * Unlike Arrays.asList alone, the result can grow and shrink.
     */
    static List<String> lista(String... valores) {
        return new ArrayList<>(Arrays.asList(valores));
    }

    static final class Sesion {
        String id = "";
        String nombre = "";
        String host = "";
        int puerto;
        String usuario = "";
        String caster = "";
        int version = 1;
        final List<String> montajes = new ArrayList<>();
        long iniciada;
        long terminada;
        long fin;
        /** true: la sesión se cerró al leerla, sin que nadie la terminara. */
        boolean cortada;
        /** CopyOnWriteArrayList: las estaciones se agregan y quitan en caliente
         *  mientras otros hilos recorren la lista. */
        final List<Grabacion> estaciones = new CopyOnWriteArrayList<>();
        /** El registro de lo que pasó: se escribe al instante en el archivo y
         *  acá en la lista, acotada por MAX_EVENTOS. */
        final List<String> eventos = new CopyOnWriteArrayList<>();

        /**
         * The station list is stored joined with commas; MONTAJE allows no comma, so it splits
         * back unchanged.
         */
        Properties propiedades() {
            Properties p = new Properties();
            p.setProperty("id", id);
            p.setProperty("nombre", nombre);
            p.setProperty("host", host);
            p.setProperty("puerto", String.valueOf(puerto));
            p.setProperty("version", String.valueOf(version));
            p.setProperty("usuario", usuario);
            p.setProperty("caster", caster);
            p.setProperty("estaciones", unir(montajes, ","));
            p.setProperty("iniciada", String.valueOf(iniciada));
            p.setProperty("terminada", String.valueOf(terminada));
            p.setProperty("fin", String.valueOf(fin));
            p.setProperty("cortada", cortada ? "1" : "0");
            return p;
        }

        /**
         * Missing numbers read as 0, so a file without "version" sets it to 0 instead of keeping
         * the field's default.
         */
        static Sesion de(Properties p) {
            Sesion s = new Sesion();
            s.id = p.getProperty("id", "");
            s.nombre = p.getProperty("nombre", "");
            s.host = p.getProperty("host", "");
            s.usuario = p.getProperty("usuario", "");
            s.caster = p.getProperty("caster", "");
            s.puerto = entero(p.getProperty("puerto"));
            s.version = entero(p.getProperty("version"));
            s.iniciada = largo(p.getProperty("iniciada"));
            s.terminada = largo(p.getProperty("terminada"));
            s.fin = largo(p.getProperty("fin"));
            s.cortada = "1".equals(p.getProperty("cortada"));
            // Empty pieces are skipped, so a session with no stations yields an empty list rather
            // than one empty name.
            for (String m : p.getProperty("estaciones", "").split(",")) if (m.length() > 0) s.montajes.add(m);
            return s;
        }
    }

    /** Una estación pedida al abrir la sesión o al agregarla. */
    static final class Pedida {
        /**
         * Checked against MONTAJE by iniciar and agregar before any use.
         */
        String montaje = "";
        /** null: la conexión por defecto de la sesión. */
        Ntrip.Config cfg;
        /** El caster de este montaje. */
        String caster = "";
        /**
         * Asks for a GGA position to be sent; it takes effect only when lat and lon are both set.
         */
        boolean gga;
        double lat = Double.NaN;
        double lon = Double.NaN;
    }

    /** Una estación en grabación: su cadena Ntrip, sus archivos y sus cuentas. */
    final class Grabacion implements Ntrip.Oyente {
        /**
         * Also names the station folder, through archivoDe.
         */
        final String montaje;
        final File dir;
        final Ntrip ntrip;
        /** Datos de la conexión, para el tablero y el resumen. */
        final String caster, usuario, host; final int puerto;
        /**
         * Parser fed with every received block in alDatos; its counters give the live and stored
         * summaries.
         */
        final Rtcm rtcm = new Rtcm();
        /**
         * Volatile because the Ntrip callback writes it and the screen reads it from another
         * thread.
         */
        volatile String estado = "conectando";
        volatile String detalle = "";
        /**
         * This and the counters below are changed and read under this object's lock.
         */
        long bytes;
        /**
         * Wall-clock ms of the first and latest data; 0 means nothing arrived yet.
         */
        long primerDato, ultimoDato;
        final List<long[]> cortes = new ArrayList<>(); // [desde, hasta] en ms del sistema
        /**
         * Counts every cut, even once the list has reached MAX_RANGOS.
         */
        long nCortes;
        final List<String> caidas = new ArrayList<>(); // "t:motivo" de cada desconexión
        /**
         * Set on a write or flush failure; the watchdog reads it and closes the whole session as
         * "disco".
         */
        volatile boolean error;
        private OutputStream salida;
        /**
         * GPS ms of the hour of the open file; MIN_VALUE forces a file to open on the first data.
         */
        private long hora = Long.MIN_VALUE; // GPS de la hora del archivo abierto
        /**
         * Once set, alDatos drops incoming data, so nothing reopens a file after close.
         */
        private boolean cerrada;

        Grabacion(String montaje, File dir, Ntrip.Config cfg, String caster) {
            this.montaje = montaje;
            this.dir = dir;
            // The stream is only created here; iniciar or agregar starts it.
            this.ntrip = new Ntrip(cfg, this);
            this.caster = caster == null ? "" : caster;
            this.usuario = cfg.usuario == null ? "" : cfg.usuario;
            this.host = cfg.host == null ? "" : cfg.host;
            this.puerto = cfg.puerto;
        }

        // Bytes recibidos en cada uno de los últimos diez segundos, en anillo.
        private long segundo;
        /**
         * Slot x % 10 holds the bytes of second x; `segundo` is the latest second written.
         */
        private final long[] porSegundo = new long[10];

        @Override public void alEstado(String s, String motivo) {
            estado = s;
            detalle = motivo == null ? "" : motivo;
            // Only "esperando" and "error" count as drops, stamped with the local time of the
            // call.
            if ("esperando".equals(s) || "error".equals(s)) {
                synchronized (this) {
                    if (caidas.size() < MAX_RANGOS) caidas.add(System.currentTimeMillis() + ":" + detalle);
                }
            }
        }

        @Override public void alDatos(byte[] buffer, int n) {
            long ahora = System.currentTimeMillis();
            synchronized (this) {
                // Data arriving after cerrar is dropped, so no file reopens during or after
                // shutdown.
                if (cerrada) return;
                try {
                    // Un archivo por hora GPS.
                    long gps = Rinex.gpsDeUnix(ahora);
                    // Rounds down to the GPS hour: 7,200,500 gives 7,200,000.
                    long deLaHora = gps - Math.floorMod(gps, 3600000L);
                    // A new hour closes the old file and opens the next one; the first data opens
                    // the first file.
                    if (salida == null || deLaHora != hora) abrir(deLaHora);
                    salida.write(buffer, 0, n);
                } catch (IOException disco) {
                    // On failure the counters are left alone and the data is lost; the watchdog
                    // closes the session on its next cycle.
                    detalle = "disco"; // el reloj de vigilancia cierra la sesión por "disco"
                    error = true;
                    return;
                }
                // Si no hubo datos un rato y volvieron, la grabación tuvo un corte.
                if (ultimoDato > 0 && ahora - ultimoDato > CORTE_MS) {
                    nCortes++;
                    if (cortes.size() < MAX_RANGOS) cortes.add(new long[] {ultimoDato, ahora});
                }
                if (primerDato == 0) primerDato = ahora;
                ultimoDato = ahora;
                bytes += n;
                long sg = ahora / 1000;
                // On a new second, the slots between are cleared, at most ten, so a long pause
                // clears the ring once: from 100 to 103, slots 1, 2 and 3 go to 0 before adding.
                if (sg != segundo) {
                    for (long x = segundo + 1; x <= sg && x <= segundo + 10; x++) porSegundo[(int) (x % 10)] = 0;
                    segundo = sg;
                }
                porSegundo[(int) (sg % 10)] += n;
                // The parser gets the receive time along with the bytes.
                rtcm.reloj = ahora;
                rtcm.agregar(buffer, 0, n);
            }
        }

        private void abrir(long horaGps) throws IOException {
            // Closes the previous hour's file before the next one opens.
            cerrarArchivo();
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("carpeta");
            // The first four calendar fields give year, month, day and hour for the file name,
            // matching HORARIO.
            long[] c = Rinex.calendario(horaGps);
            // Se abre siempre en modo 'append': si se reabre en la misma hora,
            // se suma a lo ya grabado en vez de pisarlo.
            File f = new File(dir, String.format(Locale.ROOT, "%s_%04d%02d%02d_%02d0000.rtcm3",
                    archivoDe(montaje), c[0], c[1], c[2], c[3]));
            // The 64 KiB buffer reaches the disk through vaciar, called by the watchdog, or on
            // close.
            salida = new BufferedOutputStream(new FileOutputStream(f, true), 65536);
            hora = horaGps;
        }

        private void cerrarArchivo() {
            if (salida != null) {
                try { salida.close(); } catch (IOException ignorado) {}
                salida = null;
            }
        }

        /** Del búfer al disco. */
        synchronized void vaciar() {
            if (salida == null) return;
            // A failed flush marks the station, and the watchdog ends the session.
            try { salida.flush(); } catch (IOException e) { error = true; }
        }

        synchronized void cerrar() {
            // The flag is set before closing, so a caller waiting for this lock in alDatos finds
            // it and drops its data.
            cerrada = true;
            cerrarArchivo();
        }

        /** Bits por segundo, promedio de los últimos diez segundos. */
        synchronized long bps() {
            long ahoraSeg = System.currentTimeMillis() / 1000;
            long suma = 0;
            // Only seconds inside the ring's range up to the last written second count, so after
            // ten quiet seconds the rate drops to 0.
            for (long x = ahoraSeg - 9; x <= ahoraSeg; x++) {
                if (x > segundo - 10 && x <= segundo) suma += porSegundo[(int) (x % 10)];
            }
            // Bytes over ten seconds to bits per second: 2500 bytes give 2000.
            return suma * 8 / 10;
        }

        synchronized String json() {
            long ahora = System.currentTimeMillis();
            StringBuilder sb = new StringBuilder("{");
            sb.append("\"montaje\":").append(Grabador.json(montaje));
            sb.append(",\"caster\":").append(Grabador.json(caster));
            sb.append(",\"usuario\":").append(Grabador.json(usuario));
            sb.append(",\"host\":").append(Grabador.json(host));
            sb.append(",\"puerto\":").append(puerto);
            sb.append(",\"estado\":").append(Grabador.json(estado));
            sb.append(",\"detalle\":").append(Grabador.json(detalle));
            sb.append(",\"bytes\":").append(bytes);
            sb.append(",\"bps\":").append(bps());
            // Milliseconds since the last data, or -1 if none arrived yet.
            sb.append(",\"ultimoDato\":").append(ultimoDato == 0 ? -1 : ahora - ultimoDato);
            sb.append(",\"primero\":").append(primerDato);
            sb.append(",\"ultimo\":").append(ultimoDato);
            sb.append(",\"reconexiones\":").append(ntrip.reconexiones);
            sb.append(",\"cortes\":").append(nCortes);
            sb.append(",\"tramas\":").append(rtcm.tramas);
            sb.append(",\"epocas\":").append(rtcm.epocas);
            // An interval needs at least two epochs; with fewer it reports 0.
            sb.append(",\"intervalo\":").append(rtcm.epocas > 1 ? rtcm.intervalo() : 0L);
            sb.append(",\"huecos\":").append(rtcm.nHuecos);
            sb.append(",\"primeraEpoca\":").append(rtcm.primeraEpoca);
            sb.append(",\"ultimaEpoca\":").append(rtcm.ultimaEpoca);
            sb.append(",\"sistemaEpocas\":").append(Grabador.json(rtcm.sistemaEpocas()));
            sb.append(",\"resumen\":").append(Grabador.json(rtcm.resumen()));
            sb.append(",\"antena\":").append(Grabador.json(rtcm.antena.trim()));
            sb.append(",\"receptor\":").append(Grabador.json(rtcm.receptor));
            // The station's position appears only after the parser decoded one.
            if (rtcm.base != null) {
                sb.append(",\"base\":{\"lat\":").append(rtcm.base.lat)
                        .append(",\"lon\":").append(rtcm.base.lon)
                        .append(",\"h\":").append(rtcm.base.h);
                if (!Double.isNaN(rtcm.base.alturaAntena)) sb.append(",\"altura\":").append(rtcm.base.alturaAntena);
                sb.append('}');
            }
            return sb.append('}').toString();
        }

        /** El json y, además, las listas enteras de cortes, huecos y caídas. */
        synchronized String jsonDetalle() {
            String s = json();
            // Removes json's closing brace and appends the full lists, so both outputs share their
            // first fields.
            StringBuilder sb = new StringBuilder(s.substring(0, s.length() - 1));
            sb.append(",\"cortesLista\":").append(rangosJson(cortes));
            sb.append(",\"huecosLista\":").append(rangosJson(rtcm.huecos));
            sb.append(",\"caidas\":").append(caidasJson(caidas));
            return sb.append('}').toString();
        }

        /** El resumen que sobrevive a la app: va al properties de la estación. */
        synchronized Properties resumen() {
            // Holds everything that sesionJson and detalle read back for a closed session.
            Properties p = new Properties();
            p.setProperty("montaje", montaje);
            p.setProperty("caster", caster);
            p.setProperty("usuario", usuario);
            p.setProperty("host", host);
            p.setProperty("puerto", String.valueOf(puerto));
            p.setProperty("bytes", String.valueOf(bytes));
            p.setProperty("tramas", String.valueOf(rtcm.tramas));
            p.setProperty("malas", String.valueOf(rtcm.tramasMalas));
            p.setProperty("primero", String.valueOf(primerDato));
            p.setProperty("ultimo", String.valueOf(ultimoDato));
            // The list stays capped at MAX_RANGOS while nCortes keeps the full count; readers take
            // the larger.
            p.setProperty("cortes", rangos(cortes));
            p.setProperty("nCortes", String.valueOf(nCortes));
            StringBuilder caidasTxt = new StringBuilder();
            // Drops are joined with ';' in the "t:motivo" form that caidasJson parses.
            for (String c : caidas) caidasTxt.append(caidasTxt.length() > 0 ? ";" : "").append(c);
            p.setProperty("caidas", caidasTxt.toString());
            p.setProperty("reconexiones", String.valueOf(ntrip.reconexiones));
            p.setProperty("epocas", String.valueOf(rtcm.epocas));
            p.setProperty("intervalo", String.valueOf(rtcm.epocas > 1 ? rtcm.intervalo() : 0L));
            p.setProperty("huecos", rangos(rtcm.huecos));
            p.setProperty("nHuecos", String.valueOf(rtcm.nHuecos));
            p.setProperty("primeraEpoca", String.valueOf(rtcm.primeraEpoca));
            p.setProperty("ultimaEpoca", String.valueOf(rtcm.ultimaEpoca));
            p.setProperty("sistemaEpocas", rtcm.sistemaEpocas());
            StringBuilder cont = new StringBuilder();
            for (Map.Entry<Integer, Integer> t : rtcm.conteo.entrySet()) {
                cont.append(cont.length() > 0 ? "," : "").append(t.getKey()).append(':').append(t.getValue());
            }
            p.setProperty("conteo", cont.toString());
            p.setProperty("resumen", rtcm.resumen());
            p.setProperty("antena", rtcm.antena);
            p.setProperty("antenaSerie", rtcm.antenaSerie);
            p.setProperty("receptor", rtcm.receptor);
            p.setProperty("firmware", rtcm.firmware);
            p.setProperty("receptorSerie", rtcm.receptorSerie);
            // Coordinates are written only when known; readers treat the presence of x as
            // "position available".
            if (rtcm.base != null) {
                p.setProperty("x", String.valueOf(rtcm.base.x));
                p.setProperty("y", String.valueOf(rtcm.base.y));
                p.setProperty("z", String.valueOf(rtcm.base.z));
                if (!Double.isNaN(rtcm.base.alturaAntena)) p.setProperty("altura", String.valueOf(rtcm.base.alturaAntena));
            }
            return p;
        }
    }
}
