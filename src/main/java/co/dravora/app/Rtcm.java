/*
 * Reassembles RTCM 3 frames from arbitrary chunks of an NTRIP byte stream, checks each with
 * CRC-24Q and dispatches valid payloads by message type. agregar buffers the bytes and scans for
 * the 0xD3 preamble; mensaje counts the type, passes observable epoch times to epoca, and decodes
 * station coordinates or antenna and receiver descriptors into the package fields. epoca keeps the
 * last time per constellation and an interval histogram for one reference constellation, from
 * which intervalo and umbralHueco detect gaps. All state is mutable and unlocked, so one stream
 * should feed one instance.
 */
package co.dravora.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lectura RTCM 3.x (MT1005/1006, MT1007/1008/1033, conteo de mensajes y
 * épocas de observables legacy y MSM 1071–1137) sobre el flujo del NTRIP,
 * con validación de cada trama por CRC-24Q.
 */
final class Rtcm {

    /**
     * Index i matches the MSM block starting at 1071 + 10*i and the slots of epocasSistema and
     * tSistema; GPS (0) and GLO (1) also serve the legacy types.
     */
    static final String[] SISTEMAS = {"GPS", "GLO", "GAL", "SBAS", "QZS", "BDS", "NavIC"};

    /**
     * Snapshot of one MT1005/1006; estacion builds a fresh instance per message instead of
     * mutating the previous one.
     */
    static final class Base {
        int id;
        /**
         * Raw 6-bit field read from payload bit 24, stored without interpretation.
         */
        int itrf;
        double x, y, z;        // ECEF (m)
        double lat, lon, h;    // geodésicas (h elipsoidal)
        double alturaAntena = Double.NaN;  // altura de la antena (MT1006)
        long recibida;
    }

    /**
     * Null until the first MT1005/1006 with at least 19 payload bytes.
     */
    Base base;
    /**
     * Filled by descriptor; receptor, firmware and receptorSerie come only from MT1033.
     */
    String antena = "", antenaSerie = "", receptor = "", firmware = "", receptorSerie = "";
    int antenaSetup;                        // número de configuración de la antena (RTCM 1007/1008/1033)
    long bytes, tramas, tramasMalas; // CRC-24Q-fallidas (se descartan, no se decodifican)
    /** Conteo por tipo de mensaje RTCM (p. ej. 1005, 1077, 1230). */
    final Map<Integer, Integer> conteo = new TreeMap<>();

    // épocas de la constelación de referencia: las demás constelaciones del
    // mismo instante no cuentan aparte
    long epocas;
    /** Épocas propias por constelación — informe de observables por sistema. */
    final long[] epocasSistema = new long[7];
    /**
     * -1 marks a constellation not seen yet; epoch fields are unsigned, so real times are never
     * negative.
     */
    private final long[] tSistema = {-1, -1, -1, -1, -1, -1, -1};
    /**
     * Reference constellation index; -1 until the first epoch, and switched to GPS once GPS
     * appears.
     */
    private int sistemaRef = -1;
    /**
     * Last epoch time of the reference constellation; reset to -1 on a switch so no interval spans
     * two constellations.
     */
    private long tRef = -1;
    long primeraEpoca, ultimaEpoca;  // reloj (ms): primera/última época de la constelación de referencia
    /** Saltos entre épocas mayores que el umbral de hueco (2.5×intervalo, mínimo 5 s). */
    long nHuecos;
    /** [desde, reloj] de cada hueco (acotados a MAX_HUECOS) para el mapa de calidad. */
    static final int MAX_HUECOS = 2000;
    /**
     * Each entry is {start, end} in wall-clock ms, start being the end minus the epoch gap.
     */
    final List<long[]> huecos = new ArrayList<>();
    // histograma de intervalos entre épocas consecutivas (clave = dt / 100 ms)
    private final Map<Integer, Integer> dts = new TreeMap<>();
    // caché del intervalo y versión del histograma con que se calculó: el
    // intervalo se pregunta en cada época (umbral de huecos)
    private long intervaloCache;
    /**
     * dtsCalculado starts at -1 so the first intervalo() call always computes.
     */
    private int dtsVersion, dtsCalculado = -1;

    // buffer de reensamble
    private byte[] buf = new byte[4096];
    /**
     * Count of valid, not yet consumed bytes at the start of buf.
     */
    private int n;

    /**
     * CRC-24Q lookup table: entry i is the register after shifting byte i MSB-first through eight
     * polynomial steps, so crc24q handles one byte per lookup.
     */
    private static final int[] TABLA = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int c = i << 16;
            for (int j = 0; j < 8; j++) {
                c <<= 1;
                if ((c & 0x1000000) != 0) c ^= 0x1864CFB;
            }
            TABLA[i] = c & 0xFFFFFF;
        }
    }

    /** Alimenta bytes crudos; devuelve true si cambió la información de la base/antena. */
    boolean agregar(byte[] datos, int off, int len) {
        bytes += len;
        // Grows to double the size or the exact need, whichever is larger: buf 4096, n 4000, len
        // 200 gives 8192.
        if (n + len > buf.length) {
            byte[] mas = new byte[Math.max(buf.length * 2, n + len)];
            System.arraycopy(buf, 0, mas, 0, n);
            buf = mas;
        }
        System.arraycopy(datos, off, buf, n, len);
        n += len;

        boolean cambio = false;
        int i = 0;
        while (i < n) {
            if ((buf[i] & 0xFF) != 0xD3) {
                i++;
                continue;
            }
            // Six bytes are the minimum for a header plus CRC; breaking leaves the partial frame
            // for the next call.
            if (n - i < 6) break;
            // Length is 10 bits, the low two of byte 1 and all of byte 2, so a payload is at most
            // 1023 bytes.
            int lng = ((buf[i + 1] & 3) << 8) | (buf[i + 2] & 0xFF);
            if ((buf[i + 1] & 0xFC) != 0) {  // bits reservados no nulos: no es trama
                i++;
                continue;
            }
            // Header, payload and CRC: a 19-byte payload gives a 25-byte frame.
            int total = 3 + lng + 3;
            if (n - i < total) break;
            // The CRC covers preamble, header and payload but not the three trailing CRC bytes.
            int crc = crc24q(buf, i, 3 + lng);
            int esperado = ((buf[i + 3 + lng] & 0xFF) << 16)
                    | ((buf[i + 4 + lng] & 0xFF) << 8)
                    | (buf[i + 5 + lng] & 0xFF);
            if (crc != esperado) {
                tramasMalas++;
                i++;  // trama corrupta o falso sync: reintentar desde el byte siguiente
                continue;
            }
            tramas++;
            // Two bytes are needed to read the 12-bit type; a valid frame is then skipped whole,
            // so its inner bytes are never rescanned for preambles.
            if (lng >= 2) cambio |= mensaje(buf, i + 3, lng);
            i += total;
        }
        // Shifts the unconsumed tail, which begins at a preamble, to the front so the next call
        // completes it.
        if (i > 0) {
            System.arraycopy(buf, i, buf, 0, n - i);
            n -= i;
        }
        if (n > 8192) n = 0;  // basura sin sincronías: limpiar
        return cambio;
    }

    private boolean mensaje(byte[] p, int o, int len) {
        // Message type is the first 12 bits of the payload.
        int tipo = (int) bits(p, o, 0, 12);
        Integer c = conteo.get(tipo);
        conteo.put(tipo, c == null ? 1 : c + 1);
        // cadencia de observables: todo mensaje GNSS con época propia (MSM+legacy).
        // MT1005/1006/1007/1008/1033 no portan época
        int p1 = sistemaDe(tipo);
        // Eight bytes cover every epoch-time layout, whose last bit is bit 53.
        if (p1 >= 0 && len >= 8) epoca(p1, tiempoEpoca(p, o, tipo, p1));
        if (tipo == 1005 || tipo == 1006) {
            // Nineteen bytes (152 bits) cover the three ECEF coordinates ending at bit 151.
            if (len >= 19) return estacion(p, o, tipo);
        } else if (tipo == 1007 || tipo == 1008 || tipo == 1033) {
            // Five bytes cover the header and the descriptor length byte at bits 24–31.
            if (len >= 5) return descriptor(p, o, len, tipo);
        }
        return false;
    }

    /**
     * Constelación (índice en {@link #SISTEMAS}) de un mensaje legacy
     * 1001–1004 (GPS) / 1009–1012 (GLO) o de un MSM 1071–1137 (una decena
     * por constelación, MSM1-7); -1 si no aplica.
     */
    static int sistemaDe(int tipo) {
        if (tipo >= 1001 && tipo <= 1004) return 0;  // GPS legacy
        if (tipo >= 1009 && tipo <= 1012) return 1;  // GLO legacy
        // Example: 1077 gives block 0 (GPS) and MSM7; 1127 gives 5 (BDS); 1078 would be MSM8 and
        // is rejected.
        if (tipo >= 1071 && tipo <= 1137) {
            int s = (tipo - 1071) / 10;
            if ((tipo - 1071) % 10 + 1 > 7) return -1;  // solo MSM1-7
            return s;
        }
        return -1;
    }

    /**
     * Campo de tiempo de época: 30 bits desde el bit 24, o 27 bits para
     * GLONASS (desde el bit 24 en legacy, desde el 27 en MSM).
     */
    static long tiempoEpoca(byte[] p, int o, int tipo, int s) {
        // Types up to 1012 use the legacy layout; everything above is MSM.
        return tipo <= 1012
                ? (s == 1 ? bits(p, o, 24, 27) : bits(p, o, 24, 30))
                : (s == 1 ? bits(p, o, 27, 27) : bits(p, o, 24, 30));
    }

    /**
     * Registra una época y alimenta el intervalo cuando ya hay uno previo. La
     * duración del día (GLO) o de la semana decide el wrap por constelación.
     * Se ancla a la constelación de referencia (la primera vista; GPS si
     * aparece). Un tiempo que retrocede se descarta.
     */
    private void epoca(int s, long t) {
        // Wrap period in ms: one day for GLONASS, one week otherwise.
        long dia = (s == 1) ? 86_400_000L : 604_800_000L;
        if (tSistema[s] == t) return;                 // réplica del mismo instante (otro mensaje)
        if (tSistema[s] >= 0) {
            long dt = t - tSistema[s];
            // Example: previous 604,799,000 and new 0 give -604,799,000, below minus half a week,
            // so one week is added and dt becomes 1000.
            if (dt < -dia / 2) dt += dia;             // wrap día/semana
            if (dt < 0) return;                       // salto negativo: se ignora
        }
        // Updated only for forward moves, so a backward time leaves the last good time in place.
        tSistema[s] = t;
        epocasSistema[s]++;
        if (sistemaRef < 0 || (s == 0 && sistemaRef != 0)) {  // ancla GPS si aparece
            sistemaRef = s;
            tRef = -1;
        }
        if (s != sistemaRef) return;
        // The reloj field, when positive, replaces the system clock for epoch and gap timestamps.
        long reloj = this.reloj > 0 ? this.reloj : System.currentTimeMillis();
        if (tRef >= 0) {
            long dt = t - tRef;
            if (dt < -dia / 2) dt += dia;             // wrap de día (GLO) / semana
            // cubo de 100 ms por redondeo, acotado a 6000
            int k = (int) Math.min(6000, (50 + dt) / 100);
            Integer kk = dts.get(k);
            // cubo nuevo solo mientras haya sitio (máximo 64 cubos)
            if (kk != null || dts.size() < 64) {
                dts.put(k, kk == null ? 1 : kk + 1);
                dtsVersion++;        // invalida la caché de intervalo()
            }
            // The threshold already includes the interval just added to the histogram.
            if (dt > umbralHueco()) {
                nHuecos++;
                if (huecos.size() < MAX_HUECOS) huecos.add(new long[]{reloj - dt, reloj});
            }
        }
        tRef = t;
        epocas++;
        // Zero means unset, so only the first reference epoch stamps primeraEpoca.
        if (primeraEpoca == 0) primeraEpoca = reloj;
        ultimaEpoca = reloj;
    }

    /** Salto mínimo entre épocas que cuenta como hueco: 2.5×intervalo, al menos 5 s. */
    long umbralHueco() {
        // Example: a 1000 ms interval gives 2500, raised to 5000; a 5000 ms interval gives 12500.
        return Math.max(5000, intervalo() * 5 / 2);
    }

    /** Intervalo modal real entre épocas consecutivas, en ms (1000 sin datos; caché por versión). */
    long intervalo() {
        // Recomputed only when dtsVersion has moved since the last calculation.
        if (dtsCalculado == dtsVersion && intervaloCache > 0) return intervaloCache;
        int mejorN = 0, mejorK = 0;
        // TreeMap iterates keys in ascending order and the comparison is strict, so ties keep the
        // shorter interval; bucket 0 (under 50 ms) is ignored.
        for (Map.Entry<Integer, Integer> e : dts.entrySet())
            if (e.getValue() > mejorN && e.getKey() > 0) {
                mejorN = e.getValue();
                mejorK = e.getKey();
            }
        // Example: mode in bucket 10 gives 1000 ms; an empty histogram also gives 1000.
        intervaloCache = mejorK > 0 ? mejorK * 100L : 1000;
        dtsCalculado = dtsVersion;
        return intervaloCache;
    }

    /** Constelación (nombre de {@link #SISTEMAS}) que marca el ritmo, para el informe; "" sin épocas. */
    String sistemaEpocas() {
        return sistemaRef >= 0 ? SISTEMAS[sistemaRef] : "";
    }

    // MT1005/1006: coordenadas ECEF de la referencia de la antena (0.1 mm por LSB)
    private boolean estacion(byte[] p, int o, int tipo) {
        Base b = new Base();
        b.id = (int) bits(p, o, 12, 12);
        b.itrf = (int) bits(p, o, 24, 6);
        // Signed 38-bit fields with the intervening indicator bits skipped; a raw 63781370000
        // becomes 6378137.0 m.
        b.x = bitsConSigno(p, o, 34, 38) * 1e-4;
        b.y = bitsConSigno(p, o, 74, 38) * 1e-4;
        b.z = bitsConSigno(p, o, 114, 38) * 1e-4;
        // Unsigned 16 bits in 0.1 mm, present only in MT1006.
        if (tipo == 1006) b.alturaAntena = bits(p, o, 152, 16) * 1e-4;
        double[] g = geodesicas(b.x, b.y, b.z);
        b.lat = g[0];
        b.lon = g[1];
        b.h = g[2];
        b.recibida = System.currentTimeMillis();
        // Compared against the previous snapshot before the height carry-over below: change means
        // another station id, a coordinate move over 0.5 mm, or a different presence of antenna
        // height.
        boolean cambio = base == null || base.id != b.id
                || Math.abs(base.x - b.x) > 5e-4 || Math.abs(base.y - b.y) > 5e-4 || Math.abs(base.z - b.z) > 5e-4
                || Double.isNaN(base.alturaAntena) != Double.isNaN(b.alturaAntena);
        if (base != null && Double.isNaN(b.alturaAntena)
                && !Double.isNaN(base.alturaAntena))
            b.alturaAntena = base.alturaAntena;   // un MT1005 conserva la última altura del MT1006
        base = b;
        return cambio;
    }

    // MT1007/1008/1033: descriptor + número de serie de la antena (+ receptor en 1033)
    private boolean descriptor(byte[] p, int o, int len, int tipo) {
        boolean cambio = false;
        int bitsLen = len * 8;
        int ndg = (int) bits(p, o, 24, 8);
        // Layout in bits: count at 24–31, descriptor text from 32, then an 8-bit setup id; a
        // truncated message leaves every field untouched.
        if (32 + ndg * 8 + 8 > bitsLen) return false;
        String desc = texto(p, o, 32, ndg);
        int off = 32 + ndg * 8;
        int setupId = (int) bits(p, o, off, 8);
        off += 8;
        String serie = "";
        if (tipo == 1008 || tipo == 1033) {
            if (off + 8 > bitsLen) return false;
            int ns = (int) bits(p, o, off, 8);
            off += 8;
            if (off + ns * 8 > bitsLen) return false;
            serie = texto(p, o, off, ns);
            off += ns * 8;
        }
        // Receiver name, firmware and serial are optional; each field is read only if it fits, and
        // the first that does not fit stops parsing, keeping earlier values.
        if (tipo == 1033) {
            if (off + 8 <= bitsLen) {
                int nr = (int) bits(p, o, off, 8);
                off += 8;
                if (off + nr * 8 <= bitsLen) {
                    receptor = texto(p, o, off, nr).trim();
                    off += nr * 8;
                    if (off + 8 <= bitsLen) {
                        int nf = (int) bits(p, o, off, 8);
                        off += 8;
                        if (off + nf * 8 <= bitsLen) {
                            firmware = texto(p, o, off, nf).trim();
                            off += nf * 8;
                            if (off + 8 <= bitsLen) {
                                int nrs = (int) bits(p, o, off, 8);
                                off += 8;
                                if (off + nrs * 8 <= bitsLen)
                                    receptorSerie = texto(p, o, off, nrs).trim();
                            }
                        }
                    }
                }
            }
        }
        // Only a new descriptor text counts as a change; serial, setup and receiver updates do
        // not.
        if (!desc.equals(antena)) cambio = true;
        antena = desc;
        antenaSetup = setupId;
        // An empty serial keeps the one already known.
        if (serie.length() > 0) antenaSerie = serie.trim();
        return cambio;
    }

    /**
     * Modelo de la antena sin el radomo: los primeros 16 caracteres del
     * descriptor, o hasta el primer espacio si es más corto.
     */
    String modeloAntena() {
        String m = antena.trim();
        if (m.length() == 0) return "";
        // Example: "ABC123" padded with spaces to 16 characters then "XYZ" gives "ABC123"; a short
        // "ABC123 XYZ" gives "ABC123" as well.
        if (m.length() > 16) return m.substring(0, 16).trim();
        int espacio = m.indexOf(' ');
        return espacio > 0 ? m.substring(0, espacio) : m;
    }

    /** Radomo de la antena (después del modelo), si el mensaje lo declara; "NONE" si no. */
    String radomo() {
        // Only text beyond character 16 counts, so "ABC123 XYZ" reports "NONE".
        if (antena.length() <= 16) return "NONE";
        String r = antena.substring(16).trim();
        return r.length() > 0 ? r : "NONE";
    }

    /** Una línea con tipos MSM presentes y constelaciones, para mostrar en pantalla. */
    String resumen() {
        StringBuilder sis = new StringBuilder();
        String[] nombres = SISTEMAS;
        boolean[] vistos = new boolean[nombres.length];
        int nivel = 0, rtcm = 0;
        // nivel keeps the highest MSM number seen; any MSM type makes the label MSM even when
        // legacy types are present.
        for (int t : conteo.keySet()) {
            if (t >= 1071 && t <= 1137) {
                int s = (t - 1071) / 10;
                int m = (t - 1071) % 10 + 1;
                if (s < vistos.length && m <= 7) {
                    vistos[s] = true;
                    nivel = Math.max(nivel, m);
                }
            } else if ((t >= 1001 && t <= 1004) || (t >= 1009 && t <= 1012)) {
                if (t <= 1004) vistos[0] = true; else vistos[1] = true;
                rtcm = 1;
            }
        }
        for (int i = 0; i < vistos.length; i++) if (vistos[i]) sis.append(sis.length() > 0 ? " " : "").append(nombres[i]);
        if (sis.length() == 0) return "";
        // Example: conteo holding 1005, 1077 and 1087 gives "MSM7: GPS GLO"; only 1004 gives "RTCM
        // 3 (1004/1012): GPS".
        return (nivel > 0 ? "MSM" + nivel : (rtcm != 0 ? "RTCM 3 (1004/1012)" : "RTCM 3"))
                + ": " + sis;
    }

    static int crc24q(byte[] p, int o, int n) {
        int c = 0;
        for (int i = 0; i < n; i++) {
            // The top byte of the register is XORed with the input byte to pick the table entry;
            // the result is a 24-bit value matched against the frame trailer.
            c = ((c << 8) & 0xFFFFFF) ^ TABLA[((c >>> 16) ^ (p[o + i] & 0xFF)) & 0xFF];
        }
        return c;
    }

    /**
     * Reads len bits MSB-first starting pos bits after offset o; callers must ensure the bytes
     * exist, otherwise an ArrayIndexOutOfBoundsException follows.
     */
    static long bits(byte[] p, int o, int pos, int len) {
        long v = 0;
        for (int i = 0; i < len; i++) {
            int b = pos + i;
            v = (v << 1) | ((p[o + (b >> 3)] >> (7 - (b & 7))) & 1);
        }
        return v;
    }

    static long bitsConSigno(byte[] p, int o, int pos, int len) {
        long v = bits(p, o, pos, len);
        // Two's complement: with the top bit set, subtracts 2^len, so 38 bits of ones give -1.
        return ((v & (1L << (len - 1))) != 0) ? v - (1L << len) : v;
    }

    private static String texto(byte[] p, int o, int pos, int len) {
        StringBuilder s = new StringBuilder();
        for (int k = 0; k < len; k++) {
            int c = (int) bits(p, o, pos + k * 8, 8);
            // Non-printable characters become spaces, so later trim() calls also strip them at the
            // ends.
            s.append(c >= 32 && c < 127 ? (char) c : ' ');
        }
        return s.toString();
    }

    // ECEF → geodésicas (latitud iterada)
    static double[] geodesicas(double x, double y, double z) {
        // Semi-major axis and flattening of the ellipsoid; e2 is the first eccentricity squared.
        final double a = 6378137.0, f = 0.003352810681182319;
        final double e2 = f * (2 - f);
        double p = Math.sqrt(x * x + y * y);
        double lon = Math.atan2(y, x);
        // Starting latitude assumes h = 0; ten fixed iterations refine latitude and h together.
        double lat = Math.atan2(z, p * (1 - e2));
        double h = 0;
        for (int i = 0; i < 10; i++) {
            double sl = Math.sin(lat);
            double n = a / Math.sqrt(1 - e2 * sl * sl);
            h = p / Math.cos(lat) - n;
            lat = Math.atan2(z, p * (1 - e2 * n / (n + h)));
        }
        // Degrees, degrees and ellipsoidal metres.
        return new double[]{Math.toDegrees(lat), Math.toDegrees(lon), h};
    }

    // geodésicas → ECEF
    static double[] ecef(double lat, double lon, double h) {
        final double a = 6378137.0, f = 0.003352810681182319;
        final double e2 = f * (2 - f);
        double la = Math.toRadians(lat), lo = Math.toRadians(lon);
        // n is the prime vertical radius of curvature at this latitude.
        double sl = Math.sin(la), n = a / Math.sqrt(1 - e2 * sl * sl);
        double x = (n + h) * Math.cos(la) * Math.cos(lo);
        double y = (n + h) * Math.cos(la) * Math.sin(lo);
        double z = (n * (1 - e2) + h) * sl;
        return new double[]{x, y, z};
    }

    /**
     * Optional clock override in ms used by epoca; estacion always stamps with the system clock.
     */
    long reloj;

    @Override
    public String toString() {
        // Locale.ROOT keeps the output independent of the device locale.
        return String.format(Locale.ROOT, "Rtcm{base=%s, antena=%s, tramas=%d}",
                base == null ? "-" : String.valueOf(base.id), antena, tramas);
    }
}
