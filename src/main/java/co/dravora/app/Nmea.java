/*
 * Turns a stream of NMEA lines into position fixes and a summary of the satellites in view. Each
 * line goes through linea, which checks the checksum, splits the fields and dispatches on sentence
 * type. GST, GSA, RMC, VTG and GSV only update shared fields, each stamped with the time passed
 * in. A later GGA copies those fields into a new Epoca, using each one only while it is recent
 * enough. cieloJson reads the same satellite and used-PRN state, pruning stale entries as it goes,
 * and reiniciar wipes all state so a new stream starts empty.
 */
package co.dravora.app;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Parser de sentencias NMEA por línea: GGA + GST + GSA + RMC (+VTG) + GSV.
 *
 * Clase pura (sin android.*); {@link #linea(String,long)} admite inyectar la
 * hora. El estado interno se accede sincronizado.
 */
final class Nmea {

    /** Una fix a partir de GGA (+ hora UTC completa, σ GST, DOP GSA si encajan). */
    static final class Epoca {
        /**
         * Every Epoca is built fresh for one GGA, so nothing carries over between fixes; NaN, -1
         * or empty means the value was not reported.
         */
        int calidad;                 // GGA field 6: 0 sin fix, 1 autónomo, 2 DGPS, 4 RTK, 5 float
        double lat = Double.NaN;
        double lon = Double.NaN;
        int sats = -1;
        int satsVista = -1;          // de GSV reciente; -1 desconocido
        double hdop = Double.NaN;    // GGA; si falta, GSA
        double pdop = Double.NaN;    // solo GSA
        double vdop = Double.NaN;    // solo GSA
        double altMsl = Double.NaN;  // GGA altitud sobre el nivel medio del mar
        double sep = Double.NaN;     // GGA geoid separation (N)
        double edadCorr = Double.NaN;// GGA edad de la correccion (s)
        String estacion = "";        // GGA id de estacion de referencia
        double rms = Double.NaN;     // GST rms global
        double sigLat = Double.NaN;  // σ latitud (m)
        double sigLon = Double.NaN;  // σ longitud (m)
        double sigAlt = Double.NaN;  // σ altitud (m, vertical)
        double vel = Double.NaN;     // m/s (RMC/VTG reciente)
        double rumbo = Double.NaN;   // grados
        /**
         * Filled only when a valid RMC date arrived within the last 12 s; otherwise it stays -1
         * and must not be read as a time.
         */
        long utc = -1L;              // epoch ms a partir de RMC (-1 si no hay)
        String gga = "";             // GGA original (sin salto de línea)

        /** Altura elipsoidal H = altitud sobre el nivel medio del mar + separación del geoide. */
        double h() {
            // A missing separation counts as zero, while a missing altitude gives NaN whatever the
            // separation; altMsl 100.0 with sep -20.5 gives 79.5.
            return Double.isNaN(altMsl) ? Double.NaN
                    : altMsl + (Double.isNaN(sep) ? 0 : sep);
        }

        boolean conPosicion() {
            // gga parses coordinates only when quality is above zero, so a no-fix GGA always fails
            // this test.
            return calidad > 0 && !Double.isNaN(lat) && !Double.isNaN(lon);
        }

        boolean conGst() {
            // Only the horizontal sigmas are required; sigAlt may still be NaN, in which case
            // precisionV falls back to DOP.
            return !Double.isNaN(sigLat) && !Double.isNaN(sigLon);
        }

        /** Precisión horizontal 1σ (m): σ GST si hay, si no HDOP por calidad. */
        double precisionH() {
            // With GST the result is the root-sum-square of the two sigmas, so 0.03 and 0.04 give
            // 0.05 m. Without GST, HDOP is floored at 0.6 (1.5 when missing) and then scaled by
            // quality: RTK with HDOP 0.4 gives 0.6 × 0.012 = 0.0072 m.
            return conGst() ? Math.sqrt(sigLat * sigLat + sigLon * sigLon)
                    : fallbackH(Double.isNaN(hdop) ? 1.5 : Math.max(0.6, hdop));
        }

        /** Precisión vertical 1σ (m). */
        double precisionV() {
            // Preference order is GST sigma, then VDOP, then HDOP × 1.6, then a fixed 2.0. An
            // autonomous fix with only HDOP 1.0 gives 1.6 × 3.5 = 5.6 m.
            return !Double.isNaN(sigAlt) ? sigAlt
                    : fallbackV(Double.isNaN(vdop)
                            ? (Double.isNaN(hdop) ? 2.0 : hdop * 1.6) : vdop);
        }

        private double fallbackH(double dop) {
            // Quality 0 and every unlisted value take the largest factor, so such a fix is never
            // reported as more precise than an autonomous one.
            switch (calidad) {
                case 4:  return dop * 0.012;   // RTK
                case 5:  return dop * 0.25;    // Float
                case 2:  return dop * 0.7;     // DGPS
                case 1:  return dop * 2.5;     // SPS
                default: return dop * 5;
            }
        }

        private double fallbackV(double dop) {
            // Only RTK and float have their own factors; every other quality shares the last one.
            switch (calidad) {
                case 4:  return dop * 0.02;
                case 5:  return dop * 0.4;
                default: return dop * 3.5;
            }
        }
    }

    /**
     * Keyed in Nmea.sats by system letter plus normalized PRN. el and az stay -1 until a GSV gives
     * an in-range value. senales is a TreeMap, so bands are written to the JSON in sorted order.
     */
    static final class Sat {
        final char sis;
        final int prn;
        int el = -1;
        int az = -1;
        final Map<String, long[]> senales = new TreeMap<String, long[]>(); // banda -> {snr, t}
        long t;                      // última trama GSV que lo incluyó
        Sat(char sis, int prn) { this.sis = sis; this.prn = prn; }
    }

    /**
     * Age after which satellites, single bands and the used flag drop out of cieloJson.
     */
    static final long VIGENCIA_CIELO_MS = 11000L;
    static final long VIGENCIA_FECHA_MS = 12000L;
    /**
     * GSA sentences for one system that arrive less than this apart add to the same used set, so a
     * multi-sentence burst is merged into one set.
     */
    private static final long VIGENCIA_USADOS_MS = 300L;
    /**
     * Sort order of systems in cieloJson; a letter not in it gets index -1 and sorts first.
     */
    private static final String ORDEN_SIS = "GRECJIS";

    private final Map<String, Sat> sats = new HashMap<String, Sat>();
    /**
     * usados and tUsados are always written together by usar and cleared together by reiniciar.
     */
    private final Map<Character, Set<Integer>> usados = new HashMap<Character, Set<Integer>>();
    private final Map<Character, Long> tUsados = new HashMap<Character, Long>();
    /**
     * Together with horaRmc and tRmc, this is the date anchor gga needs to turn a time of day into
     * epoch milliseconds.
     */
    private long fechaUtc = -1L;   // epoch del día (00:00 UTC) desde RMC
    private double horaRmc = -1.0;
    private long tRmc;
    /**
     * Latest GST values, kept until a GGA with a matching time of day picks them up.
     */
    private double gstHora = -1.0, gstRms = Double.NaN, gstLat = Double.NaN,
            gstLon = Double.NaN, gstAlt = Double.NaN;
    /**
     * Only non-NaN GSA values overwrite these, so a blank field keeps the previous value, with no
     * age limit.
     */
    private double pdop = Double.NaN, hdopGsa = Double.NaN, vdop = Double.NaN;
    private double vel = Double.NaN, rumbo = Double.NaN;
    private long tVel;
    // constelación -> {satsEnVista, t última trama}
    private final Map<String, long[]> gsv = new HashMap<String, long[]>();
    /**
     * Set by linea before any parser runs; every timestamp and age check in the parsers uses it
     * instead of the clock.
     */
    private long ahora;

    Epoca linea(String crudo) {
        // Uses the wall clock; replays and tests pass their own time to the two-argument form.
        return linea(crudo, System.currentTimeMillis());
    }

    synchronized void reiniciar() {
        fechaUtc = -1L; horaRmc = -1.0; tRmc = 0;
        gstHora = -1.0; gstRms = gstLat = gstLon = gstAlt = Double.NaN;
        pdop = hdopGsa = vdop = Double.NaN;
        vel = rumbo = Double.NaN; tVel = 0;
        gsv.clear();
        sats.clear();
        usados.clear();
        tUsados.clear();
    }

    /**
     * Procesa una línea NMEA. Devuelve la fix si la línea es GGA válida, si no
     * null (las tramas de apoyo alimentan estado interno; las inválidas solo ignoran).
     */
    synchronized Epoca linea(String crudo, long ahoraMs) {
        if (crudo == null) return null;
        String s = crudo.trim();
        // Malformed or bad-checksum lines return before ahora is set, so they never refresh any
        // age.
        if (s.length() < 7 || s.charAt(0) != '$' || !checksumOk(s)) return null;
        ahora = ahoraMs;
        int star = s.indexOf('*');
        // The -1 limit keeps trailing empty fields, so field indexes stay fixed even when optional
        // tail fields are blank.
        String[] c = s.substring(1, star < 0 ? s.length() : star).split(",", -1);
        // The address needs at least a two-letter talker and a three-letter type.
        if (c[0].length() < 5) return null;
        // "GPGSV" splits into talker "GP" and type "GSV".
        String constelacion = c[0].substring(0, c[0].length() - 3);
        String tipo = c[0].substring(c[0].length() - 3);
        try {
            // Only GGA returns a fix; the other types run for their effect on state.
            if ("GGA".equals(tipo)) return gga(c, s);
            if ("GST".equals(tipo)) gst(c);
            else if ("GSA".equals(tipo)) gsa(constelacion, c);
            else if ("RMC".equals(tipo)) rmc(c);
            else if ("VTG".equals(tipo)) vtg(c);
            else if ("GSV".equals(tipo)) gsv(constelacion, c);
        } catch (RuntimeException e) {
            // línea con campos numéricos corruptos: se ignora
        }
        return null;
    }

    private Epoca gga(String[] c, String linea) {
        // With fewer than ten fields the altitude is missing, so the sentence is rejected.
        if (c.length < 10) return null;
        Epoca e = new Epoca();
        e.gga = linea;
        // GGA fields: 1 time, 2–5 latitude and longitude with hemispheres, 6 quality, 7
        // satellites, 8 HDOP, 9 altitude, 11 separation, 13 correction age, 14 station.
        e.calidad = entero(c[6], 0);
        e.sats = entero(c[7], -1);
        e.hdop = numero(c[8]);
        e.altMsl = numero(c[9]);
        if (c.length > 11) e.sep = numero(c[11]);
        if (c.length > 13) e.edadCorr = numero(c[13]);
        if (c.length > 14) e.estacion = c[14].trim();
        if (e.calidad > 0) {
            e.lat = coord(c[2], c[3]);
            e.lon = coord(c[4], c[5]);
        }
        double horaGga = horaDelDia(c[1]);
        // Epoch time needs a parseable time, an RMC date, a fix and an RMC seen within the last 12
        // s.
        if (horaGga >= 0 && fechaUtc >= 0 && e.calidad > 0 && ahora - tRmc <= VIGENCIA_FECHA_MS) {
            long dia = fechaUtc;
            // RMC and GGA can fall on either side of midnight, so a gap of more than half a day
            // moves the date. With RMC at 86399 s and GGA at 1 s, 1 < 43199 and the next day is
            // used.
            if (horaRmc >= 0 && horaGga < horaRmc - 43200.0) dia += 86400000L;
            else if (horaRmc >= 0 && horaGga > horaRmc + 43200.0) dia -= 86400000L;
            e.utc = dia + Math.round(horaGga * 1000.0);
        }
        // GST sigmas are used only if their time of day is within 1.6 s of the GGA time; otherwise
        // precision falls back to DOP.
        if (gstHora >= 0 && horaGga >= 0 && Math.abs(horaGga - gstHora) <= 1.6) {
            e.rms = gstRms;
            e.sigLat = gstLat;
            e.sigLon = gstLon;
            e.sigAlt = gstAlt;
        }
        e.pdop = pdop;
        e.vdop = vdop;
        // HDOP from GGA takes priority over the value from GSA.
        if (Double.isNaN(e.hdop)) e.hdop = hdopGsa;
        // Speed and heading are used only if RMC or VTG gave them less than 3 s ago.
        if (ahora - tVel < 3000L) {
            e.vel = vel;
            e.rumbo = rumbo;
        }
        int total = 0;
        boolean hayGsv = false;
        // Adds up the latest count of every talker heard within the last 4 s, so the counts from
        // GP, GL, GA and so on are summed; with none that recent, satsVista stays -1.
        for (long[] gv : gsv.values()) {
            if (ahora - gv[1] <= 4000L) {
                total += (int) gv[0];
                hayGsv = true;
            }
        }
        if (hayGsv) e.satsVista = total;
        return e;
    }

    private void gst(String[] c) {
        // GST fields: 1 time, 2 RMS, 6–8 sigmas of latitude, longitude and altitude.
        if (c.length < 9) return;
        gstHora = horaDelDia(c[1]);
        gstRms = numero(c[2]);
        gstLat = numero(c[6]);
        gstLon = numero(c[7]);
        gstAlt = numero(c[8]);
    }

    private void gsa(String snt, String[] c) {
        // Fields 3–14 hold up to twelve PRNs, 15–17 hold PDOP, HDOP and VDOP, and the optional
        // field 18 is a hex system ID.
        if (c.length < 18) return;
        double p = numero(c[15]), h = numero(c[16]), v = numero(c[17]);
        if (!Double.isNaN(p)) pdop = p;
        if (!Double.isNaN(h)) hdopGsa = h;
        if (!Double.isNaN(v)) vdop = v;
        // A positive system ID fixes the system for every PRN in the sentence; otherwise each PRN
        // is classified by talker and number.
        int sysId = c.length > 18 ? hexa(c[18]) : -1;
        char forzado = sysId > 0 ? sistemaPorId(sysId) : 0;
        for (int i = 3; i <= 14; i++) {
            int prn = entero(c[i], -1);
            if (prn <= 0) continue;
            char sis = forzado != 0 ? forzado : sistema(snt, prn);
            if (sis == 0) continue;   // sistema desconocido
            // A system forced to 'G' can still carry SBAS or QZSS numbers, so those ranges are
            // relabeled before normalizing.
            if (sis == 'G' && ((prn > 32 && prn <= 64) || (prn >= 120 && prn <= 158))) {
                sis = 'S';
            }
            if (sis == 'G' && prn >= 193 && prn <= 202) sis = 'J';
            usar(sis, normalizar(sis, prn));
        }
    }

    // Marca el PRN como usado; el conjunto se renueva si la última GSA del
    // sistema tiene más de VIGENCIA_USADOS_MS.
    private void usar(char sis, int prn) {
        Long t = tUsados.get(sis);
        Set<Integer> set = usados.get(sis);
        // GSAs at t=1000 and t=1100 build one set; a GSA at t=2000 discards it and starts a new
        // one.
        if (set == null || t == null || ahora - t > VIGENCIA_USADOS_MS) {
            set = new HashSet<Integer>();
            usados.put(sis, set);
        }
        set.add(prn);
        tUsados.put(sis, ahora);
    }

    private void rmc(String[] c) {
        // RMC fields: 1 time, 2 status, 7 speed in knots, 8 course, 9 date as ddmmyy.
        if (c.length < 10) return;
        String f = c[9];
        // The date anchor is set only with status A and a six-character date; a non-numeric date
        // throws, and linea drops the rest of the sentence.
        if (f.length() == 6 && "A".equals(c[2].trim())) {
            int dia = Integer.parseInt(f.substring(0, 2));
            int mes = Integer.parseInt(f.substring(2, 4));
            int anio = 2000 + Integer.parseInt(f.substring(4, 6));
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT);
            // clear() also zeroes the milliseconds, so fechaUtc is exactly midnight UTC.
            cal.clear();
            cal.set(anio, mes - 1, dia, 0, 0, 0);
            fechaUtc = cal.getTimeInMillis();
            horaRmc = horaDelDia(c[1]);
            tRmc = ahora;
        }
        double nudos = numero(c[7]);
        double rumbo0 = numero(c[8]);
        // Speed is taken whatever the status; 10 knots gives 10 × 1852 / 3600 ≈ 5.14 m/s, and the
        // heading is copied even if it is NaN.
        if (!Double.isNaN(nudos)) {
            vel = nudos * 1852.0 / 3600.0;   // nudos → m/s
            rumbo = rumbo0;
            tVel = ahora;
        }
    }

    private void vtg(String[] c) {
        // VTG fields: 1 true course, 7 speed in km/h, so 36 km/h gives 10 m/s; RMC and VTG share
        // vel, rumbo and tVel, so the latest sentence wins.
        if (c.length < 8) return;
        double kmh = numero(c[7]);
        if (!Double.isNaN(kmh)) {
            vel = kmh / 3.6;
            rumbo = numero(c[1]);
            tVel = ahora;
        }
    }

    private void gsv(String snt, String[] c) {
        if (c.length < 4) return;
        int total = entero(c[3], -1);
        if (total < 0) return;
        long[] g = gsv.get(snt);
        // One talker's GSV comes as several sentences; within 900 ms they update the same record
        // and keep the largest count, while a later one replaces it and restarts the clock.
        if (g != null && ahora - g[1] <= 900L) {
            g[0] = Math.max(g[0], total);
        } else {
            gsv.put(snt, new long[]{total, ahora});
        }
        int extra = c.length - 4;
        // The header is followed by groups of four fields (PRN, elevation, azimuth, SNR), and a
        // single leftover field is the signal ID. For example, 21 fields gives extra 17 with
        // remainder 1, which means four satellites plus a signal ID.
        String sigId = extra % 4 == 1 ? c[c.length - 1].trim() : "";
        int satsTrama = extra / 4;
        for (int j = 0; j < satsTrama; j++) {
            int o = 4 + j * 4;
            int prn = entero(c[o], -1);
            if (prn <= 0) continue;
            // No system ID here: classification uses only the talker and the PRN range.
            char sis = sistema(snt, prn);
            if (sis == 0) continue;     // sistema desconocido
            prn = normalizar(sis, prn);
            String key = "" + sis + prn;
            Sat s = sats.get(key);
            if (s == null) {
                s = new Sat(sis, prn);
                sats.put(key, s);
            }
            int el = entero(c[o + 1], -1);
            int az = entero(c[o + 2], -1);
            int snr = entero(c[o + 3], -1);
            // An empty or out-of-range elevation or azimuth keeps the previous value instead of
            // erasing it.
            if (el >= 0 && el <= 90) s.el = el;
            if (az >= 0 && az < 360) s.az = az;
            s.t = ahora;
            // The SNR is stored even when empty, as -1; each band has its own timestamp so
            // cieloJson can expire bands one by one.
            s.senales.put(banda(sis, sigId), new long[]{snr, ahora});
        }
    }

    // Sistema (G, R, E, C, J, I, S) según el talker; si el talker no lo fija,
    // por el rango del PRN.
    static char sistema(String snt, int prn) {
        // GP decides the system only for PRNs 1–32; other talkers not listed, and GP outside that
        // range, fall through to the PRN ranges.
        if ("GL".equals(snt)) return 'R';
        if ("GA".equals(snt)) return 'E';
        if ("GB".equals(snt) || "BD".equals(snt)) return 'C';
        if ("GQ".equals(snt) || "QZ".equals(snt)) return 'J';
        if ("GI".equals(snt) || "IR".equals(snt)) return 'I';
        if ("GP".equals(snt) && prn >= 1 && prn <= 32) return 'G';
        return porNumero(prn);
    }

    /**
     * Ranges are tested in order, so the first match wins; 0 means unknown, and callers skip that
     * PRN.
     */
    static char porNumero(int prn) {
        if (prn <= 0) return 0;
        if (prn <= 32) return 'G';
        if ((prn > 32 && prn <= 64) || (prn >= 120 && prn <= 158)) return 'S';
        if (prn <= 96) return 'R';
        if (prn >= 193 && prn <= 202) return 'J';
        // BeiDou: 201-263 o 401-463.
        if ((prn >= 201 && prn <= 263) || (prn >= 401 && prn <= 463)) return 'C';
        if (prn >= 301 && prn <= 336) return 'E';
        return 0;
    }

    /**
     * Maps GSA system IDs 1–6; any other ID gives 0, so the PRN is classified by talker and number
     * instead.
     */
    static char sistemaPorId(int id) {
        switch (id) {
            case 1: return 'G';
            case 2: return 'R';
            case 3: return 'E';
            case 4: return 'C';
            case 5: return 'J';
            case 6: return 'I';
            default: return 0;
        }
    }

    /**
     * Brings extended numbers back into each system's own numbering: SBAS 33 becomes 120, BeiDou
     * 201 or 401 becomes 1, QZSS 193 becomes 1, GLONASS 65 becomes 1, Galileo 301 becomes 1. The
     * same satellite then gets one key whichever scheme the receiver used.
     */
    static int normalizar(char sis, int prn) {
        switch (sis) {
            case 'S': return prn <= 64 ? prn + 87 : prn;
            case 'C': return prn > 400 ? prn - 400 : (prn > 200 ? prn - 200 : prn);
            case 'J': return prn > 192 ? prn - 192 : prn;
            case 'R': return prn > 64 ? prn - 64 : prn;
            case 'E': return prn > 300 ? prn - 300 : prn;
            default: return prn;
        }
    }

    static String banda(char sis, String signalId) {
        // Trimming and upper-casing let hex letters match; empty or unknown IDs fall to each
        // system's last return.
        String id = signalId == null ? "" : signalId.trim().toUpperCase(Locale.ROOT);
        switch (sis) {
            case 'G':
                if (id.equals("4") || id.equals("5") || id.equals("6")) return "L2";
                if (id.equals("7") || id.equals("8")) return "L5";
                return "L1";   // 1..3 y cualquier otra
            case 'R':
                if (id.equals("3") || id.equals("4")) return "G2";
                if (id.equals("5")) return "G3";
                return "G1";
            case 'E':
                if (id.equals("1")) return "E5a";
                if (id.equals("2")) return "E5b";
                if (id.equals("3")) return "E5";
                if (id.equals("4") || id.equals("5")) return "E6";
                return "E1";   // 6..C y cualquier otra son E1
            case 'C':
                if (id.equals("3") || id.equals("4")) return "B1C";
                if (id.equals("5")) return "B2a";
                if (id.equals("6")) return "B2b";
                if (id.equals("7")) return "B2";
                if (id.equals("8") || id.equals("9") || id.equals("A")) return "B3I";
                if (id.equals("B") || id.equals("C")) return "B2I";
                return "B1I";  // cualquier otra
            case 'J':
                if (id.equals("5") || id.equals("6")) return "L2";
                if (id.equals("7") || id.equals("8")) return "L5";
                if (id.equals("9") || id.equals("A")) return "L6";
                return "L1";
            case 'I':
                // For 'I', an empty or unknown ID gives L5, not L1.
                if (id.equals("2") || id.equals("4")) return "S";
                return id.equals("5") ? "L1" : "L5";
            // Covers SBAS and any other letter.
            default:
                if (id.equals("7") || id.equals("8")) return "L5";
                return "L1";
        }
    }

    /** JSON del cielo recientemente vigente. */
    synchronized String cieloJson(long nowMs) {
        List<Sat> lista = new ArrayList<Sat>();
        Iterator<Map.Entry<String, Sat>> it = sats.entrySet().iterator();
        while (it.hasNext()) {
            Sat s = it.next().getValue();
            // Pruning is a side effect: satellites silent for more than 11 s are removed from sats
            // for good, and stale bands are dropped from the rest. A kept satellite may end up
            // with an empty band map.
            if (nowMs - s.t > VIGENCIA_CIELO_MS) { it.remove(); continue; }
            Iterator<Map.Entry<String, long[]>> sg = s.senales.entrySet().iterator();
            while (sg.hasNext()) if (nowMs - sg.next().getValue()[1] > VIGENCIA_CIELO_MS) sg.remove();
            lista.add(s);
        }
        Collections.sort(lista, new Comparator<Sat>() {
            @Override public int compare(Sat a, Sat b) {
                int d = ORDEN_SIS.indexOf(a.sis) - ORDEN_SIS.indexOf(b.sis);
                return d != 0 ? d : a.prn - b.prn;
            }
        });
        // Output is an object with "fuente" and a "sats" array of {s, n, el, az, u, sig}, followed
        // by the DOPs, each written only when known.
        StringBuilder b = new StringBuilder("{\"fuente\":\"ext\",\"sats\":[");
        for (int i = 0; i < lista.size(); i++) {
            Sat s = lista.get(i);
            if (i > 0) b.append(',');
            b.append("{\"s\":\"").append(s.sis).append("\",\"n\":").append(s.prn)
                    .append(",\"el\":").append(s.el).append(",\"az\":").append(s.az);
            Long tu = tUsados.get(s.sis);
            Set<Integer> u = usados.get(s.sis);
            // -1 sin GSA vigente del sistema
            int usado = tu == null || u == null || nowMs - tu > VIGENCIA_CIELO_MS
                    ? -1 : (u.contains(s.prn) ? 1 : 0);
            b.append(",\"u\":").append(usado).append(",\"sig\":{");
            // True only before the first band, so a comma goes between entries only.
            boolean coma = true;
            for (Map.Entry<String, long[]> sg : s.senales.entrySet()) {
                if (!coma) b.append(',');
                b.append('"').append(sg.getKey()).append("\":").append(sg.getValue()[0]);
                coma = false;
            }
            b.append("}}");
        }
        b.append(']');
        if (!Double.isNaN(pdop)) b.append(",\"pdop\":").append(pdop);
        if (!Double.isNaN(hdopGsa)) b.append(",\"hdop\":").append(hdopGsa);
        if (!Double.isNaN(vdop)) b.append(",\"vdop\":").append(vdop);
        return b.append('}').toString();
    }

    // ---- utilidades -------------------------------------------------------

    /** checksum {@code *XX}; ausente = aceptar. */
    static boolean checksumOk(String s) {
        int star = s.lastIndexOf('*');
        if (star < 0) return true;
        // At least two characters must follow the last '*'.
        if (star + 3 > s.length()) return false;
        int cs = 0;
        // XOR of every character between '$' and '*'; the hex parse accepts upper or lower case.
        for (int i = 1; i < star; i++) cs ^= s.charAt(i);
        try {
            return cs == Integer.parseInt(s.substring(star + 1, star + 3), 16);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    static double coord(String campo, String hemi) {
        if (campo == null || campo.length() < 4) return Double.NaN;
        int p = campo.indexOf('.');
        if (p < 0) p = campo.length();
        // "4807.038" with "N" has its dot at 4, so degrees are "48" and minutes "07.038", giving
        // 48.1173. "01131.000" gives 11 + 31/60 ≈ 11.5167.
        int gradosEnd = p - 2;   // los dos dígitos antes del punto son minutos enteros
        if (gradosEnd < 1) return Double.NaN;
        double g = Integer.parseInt(campo.substring(0, gradosEnd))
                + Double.parseDouble(campo.substring(gradosEnd)) / 60.0;
        // Any hemisphere other than S or W, including an empty one, keeps the value positive.
        return ("S".equalsIgnoreCase(hemi) || "W".equalsIgnoreCase(hemi)) ? -g : g;
    }

    /** hhmmss.ss → segundos del día, -1 si corrupto. */
    static double horaDelDia(String hms) {
        if (hms == null || hms.length() < 6) return -1.0;
        try {
            // "123519.50" gives 12·3600 + 35·60 + 19.5 = 45319.5.
            return Integer.parseInt(hms.substring(0, 2)) * 3600
                    + Integer.parseInt(hms.substring(2, 4)) * 60
                    + Double.parseDouble(hms.substring(4));
        } catch (RuntimeException e) {
            return -1.0;
        }
    }

    private static double numero(String s) {
        // Blank fields read as NaN, meaning "not reported", never zero.
        if (s == null || s.length() == 0) return Double.NaN;
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static int hexa(String s) {
        // -1 for blank or non-hex input, which gsa treats as no system ID.
        if (s == null || s.trim().length() == 0) return -1;
        try {
            return Integer.parseInt(s.trim(), 16);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static int entero(String s, int defecto) {
        // Blank or non-numeric input returns the caller's default, such as -1 for a PRN, which the
        // loops then skip.
        if (s == null || s.length() == 0) return defecto;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defecto;
        }
    }

    // ---- generación -------------------------------------------------------

    /**
     * GGA sintética (calidad 1, HDOP 1.0) a partir de un punto, una altura
     * sobre el nivel medio del mar, un número de satélites y una hora UTC.
     */
    static String gga(double lat, double lon, double hMsl, int sats, long epochMs) {
        // Only the UTC time of day from epochMs is written; GGA has no date field.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT);
        c.setTimeInMillis(epochMs);
        double la = Math.abs(lat), lo = Math.abs(lon);
        int ladg = (int) la, lodg = (int) lo;
        // el redondeo puede dar 60 minutos: se pasa al grado siguiente
        double lamin = Math.round((la - ladg) * 60 * 100000.0) / 100000.0;
        double lomin = Math.round((lo - lodg) * 60 * 100000.0) / 100000.0;
        if (lamin >= 60) { ladg++; lamin -= 60; }
        if (lomin >= 60) { lodg++; lomin -= 60; }
        // Quality is fixed at 1, HDOP at 1.0 and separation at 0.0; a satellite count below 1
        // becomes 8 and one above 99 is capped, and a NaN altitude is written as 0.0.
        String g = String.format(Locale.ROOT,
                "$GPGGA,%02d%02d%02d.00,%02d%08.5f,%s,%03d%08.5f,%s,1,%02d,1.0,%.1f,M,0.0,M,,",
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND),
                ladg, lamin, lat < 0 ? "S" : "N",
                lodg, lomin, lon < 0 ? "W" : "E",
                sats < 1 ? 8 : Math.min(sats, 99), Double.isNaN(hMsl) ? 0.0 : hMsl);
        return conChecksum(g);
    }

    static String conChecksum(String nucleo) {
        int x = 0;
        // Starting at index 1 skips the leading '$', which matches what checksumOk checks, so
        // generated lines pass it.
        for (int i = 1; i < nucleo.length(); i++) x ^= nucleo.charAt(i);
        return nucleo + "*" + String.format(Locale.ROOT, "%02X", x);
    }
}
