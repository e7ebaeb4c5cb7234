/*
 * Converts RTCM 3 byte streams into RINEX observation and navigation files, in version 3.04 or
 * 2.11. convertir reads every input file twice through a Decodificador: the frame scanner
 * validates each frame's CRC-24Q, the decoder rebuilds epochs and ephemerides, and it hands them
 * to a Decodificador.Salida. In the first pass that Salida is an Inventario, which records which
 * signals, satellites, gaps and ephemerides are present and votes on the sign of the Doppler. The
 * header (Cabecera) and the navigation files are built from that inventory. The second pass then
 * feeds an Observaciones, which writes the epoch records. All times are held as GPS-scale
 * milliseconds since the GPS epoch, and the decoder's running estimate of the current time
 * resolves the week and day ambiguities of the broadcast times.
 */
package co.dravora.app;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Conversor RTCM 3 -> RINEX 3.04 / 2.11.
 *
 * <p>Lee los archivos en dos pasadas: la primera hace el inventario de senales y la segunda
 * escribe el observacion. Genera tambien la navegacion (en 2.11, la de GLONASS aparte) y
 * verifica el signo del Doppler.</p>
 */
final class Rinex {

    // ---------------------------------------------------------------- constantes

    static final double CLUZ = 299_792_458.0;
    /**
     * Distance light travels in one millisecond (CLUZ/1000). MSM ranges are carried in
     * milliseconds, so multiplying by this gives metres.
     */
    static final double RANGO_MS = 299_792.458;
    private static final double PRUNIT_GPS = 299_792.458;
    /**
     * One legacy GLONASS ambiguity unit in metres, twice the light-millisecond. legadoGlo adds
     * this amount to the pseudorange once for each ambiguity count.
     */
    private static final double PRUNIT_GLO = 599_584.916;
    static final long MINUTO = 60_000L;
    static final long SEGUNDO = 1000L;
    static final long SEMANA = 604_800_000L;
    static final long DIA = 86_400_000L;
    /**
     * Milliseconds between the Unix epoch and the GPS epoch (315,964,800 s). Adding or subtracting
     * it moves a value between the two time bases, with no leap-second correction.
     */
    static final long UNIX_GPS = 315_964_800_000L;
    /**
     * Sentinel meaning the GLONASS frequency channel is unknown. frecuencia returns 0 for the FDMA
     * bands in that case, and callers then skip phase and Doppler.
     */
    static final int SIN_FCN = Integer.MIN_VALUE;

    /**
     * System indices used to index LETRA, NOMBRE, SENALES, BANDAS, REFERENCIA_FASE and
     * Opciones.sistemas. NSIS is their count.
     */
    static final int GPS = 0, GLO = 1, GAL = 2, QZS = 3, SBS = 4, BDS = 5, IRN = 6, NSIS = 7;
    static final char[] LETRA = {'G', 'R', 'E', 'J', 'S', 'C', 'I'};
    static final String[] NOMBRE = {"GPS", "GLONASS", "Galileo", "QZSS", "SBAS", "BeiDou", "NavIC"};
    /**
     * Sorting rank of each system. Epoca keys are rank*100+number, and the navigation sort uses
     * the same ranks, so SBAS (rank 6) follows BeiDou (4) and NavIC (5).
     */
    private static final int[] PUESTO = {0, 1, 2, 3, 6, 4, 5};

    /** Grupo MSM -> sistema (constelacion GNSS). */
    private static final int[] SIS_MSM = {0, 1, 2, 4, 3, 5, 6};
    /** Orden de los sistemas en la cabecera del observacion y en la navegacion 3.04. */
    private static final int[] ORDEN_SIS = {0, 1, 2, 3, 5, 6, 4};

    /**
     * Semicircle-to-radian factor. Every angular ephemeris field is multiplied by it after its
     * power-of-two scale.
     */
    private static final double SC2RAD = 3.1415926535898;
    /**
     * Powers of two used to scale the raw integer ephemeris and MSM fields into SI units, e.g.
     * P2_10 = 1/1024.
     */
    private static final double P2_5 = Math.scalb(1.0, -5), P2_6 = Math.scalb(1.0, -6), P2_10 = Math.scalb(1.0, -10);
    private static final double P2_11 = Math.scalb(1.0, -11), P2_19 = Math.scalb(1.0, -19), P2_20 = Math.scalb(1.0, -20);
    private static final double P2_24 = Math.scalb(1.0, -24), P2_29 = Math.scalb(1.0, -29), P2_30 = Math.scalb(1.0, -30);
    private static final double P2_31 = Math.scalb(1.0, -31), P2_32 = Math.scalb(1.0, -32), P2_33 = Math.scalb(1.0, -33);
    private static final double P2_34 = Math.scalb(1.0, -34), P2_40 = Math.scalb(1.0, -40), P2_43 = Math.scalb(1.0, -43);
    private static final double P2_46 = Math.scalb(1.0, -46), P2_50 = Math.scalb(1.0, -50), P2_55 = Math.scalb(1.0, -55);
    private static final double P2_59 = Math.scalb(1.0, -59), P2_66 = Math.scalb(1.0, -66);

    // ---------------------------------------------------- designador de senal MSM

    /** Identificador MSM -> codigo RINEX 3. [sistema][nsig MSM -> cod RINEX]. */
    private static final String[][] SENALES = new String[7][33];
    /** Orden de los codigos dentro de cada banda al escribir la cabecera. */
    private static final HashMap<String, Integer> ORDEN_COD = new HashMap<>();

    /**
     * Band characters of each system, in header order. The header comparator sorts a code by the
     * position of its first character here, and sends characters not found to the end.
     */
    private static final String[] BANDAS = {"125", "12346", "15786", "1256", "15", "276158", "59"};

    static {
        // Each entry is "MSM signal id:RINEX code". For example, GPS signal id 2 becomes 1C and id
        // 16 becomes 2L.
        senales(GPS, "2:1C 3:1P 4:1W 8:2C 9:2P 10:2W 15:2S 16:2L 17:2X 22:5I 23:5Q 24:5X 30:1S 31:1L 32:1X");
        senales(GLO, "2:1C 3:1P 8:2C 9:2P");
        senales(GAL, "2:1C 3:1A 4:1B 5:1X 6:1Z 8:6C 9:6A 10:6B 11:6X 12:6Z 14:7I 15:7Q 16:7X 18:8I 19:8Q 20:8X 22:5I 23:5Q 24:5X");
        senales(QZS, "2:1C 9:6S 10:6L 11:6X 15:2S 16:2L 17:2X 22:5I 23:5Q 24:5X 30:1S 31:1L 32:1X");
        senales(SBS, "2:1C 22:5I 23:5Q 24:5X");
        senales(BDS, "2:2I 3:2Q 4:2X 8:6I 9:6Q 10:6X 14:7I 15:7Q 16:7X 22:5D 23:5P 24:5X 25:7D 30:1D 31:1P 32:1X");
        senales(IRN, "8:9A 22:5A");
    }

    /**
     * Fills SENALES[sis][nsig] and records each code's MSM id in ORDEN_COD. The key is the system
     * index followed by the code, e.g. "01C" for GPS 1C, and the header uses that id as the
     * tie-breaker within a band.
     */
    private static void senales(int sis, String spec) {
        for (String parte : spec.split(" ")) {
            String[] par = parte.split(":");
            int nsig = Integer.parseInt(par[0]);
            SENALES[sis][nsig] = par[1].intern();
            ORDEN_COD.put(sis + par[1], nsig);
        }
    }

    /**
     * Returns null for ids outside 1..32 and for ids that have no mapping, so callers must check
     * the result before using it.
     */
    static String codigoSenal(int sis, int nsig) {
        return nsig > 0 && nsig < 33 ? SENALES[sis][nsig] : null;
    }

    /** Frecuencia (Hz) de la banda; en GLONASS depende del canal fcn (0 si no se conoce). */
    static double frecuencia(int sis, String cod, int fcn) {
        // Returns 0 Hz when the band is not listed, or when a GLONASS FDMA band has an unknown
        // channel. For example, GLONASS band 1 with channel -7 gives 1,602,000,000 - 7*562,500 =
        // 1,598,062,500 Hz.
        double frec = 0;
        char b = cod.charAt(0);
        if (sis == GLO) {
            if (b == '1') {
                frec = fcn == SIN_FCN ? 0 : 1_602_000_000.0 + 562_500.0 * fcn;
            } else if (b == '2') {
                frec = fcn == SIN_FCN ? 0 : 1_246_000_000.0 + 437_500.0 * fcn;
            } else if (b == '3') {
                frec = 1_202_025_000.0;
            } else if (b == '4') {
                frec = 1_600_995_000.0;
            } else if (b == '6') {
                frec = 1_248_060_000.0;
            }
        } else if (sis == BDS) {
            switch (b) {
                case '1':
                    frec = 1_575_420_000.0;
                    break;
                case '2':
                    frec = 1_561_098_000.0;
                    break;
                case '5':
                    frec = 1_176_450_000.0;
                    break;
                case '6':
                    frec = 1_268_520_000.0;
                    break;
                case '7':
                    frec = 1_207_140_000.0;
                    break;
                case '8':
                    frec = 1_191_795_000.0;
                    break;
                default:
                    break;
            }
        } else {
            switch (b) {
                case '1':
                    frec = 1_575_420_000.0;
                    break;
                case '2':
                    frec = 1_227_600_000.0;
                    break;
                case '5':
                    frec = 1_176_450_000.0;
                    break;
                case '6':
                    frec = 1_278_750_000.0;
                    break;
                case '7':
                    frec = 1_207_140_000.0;
                    break;
                case '8':
                    frec = 1_191_795_000.0;
                    break;
                case '9':
                    frec = 2_492_028_000.0;
                    break;
                default:
                    break;
            }
        }
        return frec;
    }

    // ------------------------------------------------------- tiempo y cronologia

    /** Saltos GPS-UTC: {inicio en escala UTC, inicio en escala GPS, segundos}. */
    private static final long[][] SALTOS;

    static {
        // Rows are {year, month, day, GPS-UTC seconds from that date}. Dates before the first row
        // fall back to 12 s in saltosGps and saltosUtc.
        int[][] f = {{1999, 1, 1, 13}, {2006, 1, 1, 14}, {2009, 1, 1, 15}, {2012, 7, 1, 16}, {2015, 7, 1, 17}, {2017, 1, 1, 18}};
        SALTOS = new long[f.length][];
        for (int i = 0; i < f.length; i++) {
            // t is the UTC instant as milliseconds from the GPS epoch. The second entry is the
            // same instant on the GPS scale, which is later by the accumulated seconds; for
            // 2017-01-01 it is 18,000 ms later.
            long t = diasCivil(f[i][0], f[i][1], f[i][2]) * DIA - UNIX_GPS;
            SALTOS[i] = new long[]{t, t + f[i][3] * SEGUNDO, f[i][3]};
        }
    }

    /**
     * Leap-second count for a time already on the GPS scale. It compares against column 1, so an
     * instant in the 18 s just after a new leap is still given the previous count until the
     * GPS-scale start is reached.
     */
    static int saltosGps(long tgps) {
        int s = 12;
        for (long[] x : SALTOS) {
            if (tgps >= x[1]) {
                s = (int) x[2];
            }
        }
        return s;
    }

    /**
     * Same lookup for a time on the UTC scale (column 0). gpsDeUnix and gpsDeUtc use it when
     * converting UTC to GPS.
     */
    static int saltosUtc(long t) {
        int s = 12;
        for (long[] x : SALTOS) {
            if (t >= x[0]) {
                s = (int) x[2];
            }
        }
        return s;
    }

    /**
     * Days from 1970-01-01 to a proleptic Gregorian date. January and February count as months of
     * the previous year, so the leap day falls at the end of the counted year. For 1970-01-01:
     * y=1969, era=4, yoe=369, doy=306, doe=135,080, and 4*146,097+135,080-719,468 = 0.
     */
    static long diasCivil(long y, int m, int d) {
        y -= m <= 2 ? 1 : 0;
        long era = (y >= 0 ? y : y - 399) / 400, yoe = y - era * 400;
        long doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
        long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        return era * 146_097 + doe - 719468;
    }

    /**
     * Inverse of diasCivil. It returns {year, month, day} for a count of days since 1970-01-01,
     * using the same 400-year era decomposition.
     */
    static int[] civil(long dias) {
        dias += 719468;
        long era = (dias >= 0 ? dias : dias - 146096) / 146_097, doe = dias - era * 146_097;
        long yoe = (doe - doe / 1460 + doe / 36524 - doe / 146_096) / 365;
        long y = yoe + era * 400, doy = doe - (365 * yoe + yoe / 4 - yoe / 100), mp = (5 * doy + 2) / 153;
        long d = doy - (153 * mp + 2) / 5 + 1, m = mp + (mp < 10 ? 3 : -9);
        return new int[]{(int) (y + (m <= 2 ? 1 : 0)), (int) m, (int) d};
    }

    /**
     * Splits a GPS-scale millisecond time into {year, month, day, hour, minute, milliseconds
     * within the minute, day of year}. No leap seconds are removed, so the calendar is on the GPS
     * scale. Element 5 keeps the milliseconds, so callers divide it by 1000.
     */
    static long[] calendario(long tgps) {
        long ms = tgps + UNIX_GPS, dias = Math.floorDiv(ms, DIA), resto = ms - dias * DIA;
        int[] c = civil(dias);
        long diaYear = dias - diasCivil(c[0], 1, 1) + 1;
        return new long[]{c[0], c[1], c[2], resto / HORA, (resto % HORA) / MINUTO, resto % MINUTO, diaYear};
    }

    static final long HORA = 3_600_000L;

    /**
     * Unix UTC milliseconds to GPS milliseconds. After 2017 this adds 18,000 ms.
     */
    static long gpsDeUnix(long umillis) {
        long g = umillis - UNIX_GPS;
        return g + saltosUtc(g) * SEGUNDO;
    }

    // ------------------------------------------------------------- lectura de bits

    /** Bits sin signo. */
    static long u(byte[] m, int off, int start, int len) {
        long r = 0;
        int end = start + len;
        while (start < end) {
            int avail = 8 - (start & 7), take = Math.min(avail, end - start);
            r = (r << take) | ((((m[off + (start >> 3)]) & 0xFF) >> (avail - take)) & ((1 << take) - 1));
            start += take;
        }
        return r;
    }

    /** Bits en complemento a dos. */
    static long s(byte[] m, int off, int start, int len) {
        // Sign-extends a two's-complement field. For example, a 4-bit 1111 reads as 15 and becomes
        // 15-16 = -1.
        long v = u(m, off, start, len);
        return ((1L << (len - 1)) & v) != 0 ? v - (1L << len) : v;
    }

    /** Signo y magnitud (Glonass). */
    static long g(byte[] m, int off, int start, int len) {
        // Sign-magnitude field: the first bit is the sign and the rest is the magnitude. A
        // negative zero returns 0.
        long mag = u(m, off, start + 1, len - 1);
        return u(m, off, start, 1) != 0 ? -mag : mag;
    }

    // ----------------------------------------------------------------- CRC24Q

    private static final int[] CRC = new int[256];

    static {
        // Precomputes the 24-bit remainder for each possible leading byte, reducing with the
        // generator whenever bit 24 becomes set after a shift.
        for (int i = 0; i < 256; i++) {
            int c = i << 16;
            for (int j = 0; j < 8; j++) {
                c <<= 1;
                if ((c & 0x1000000) != 0) {
                    c ^= 0x1864CFB;
                }
            }
            CRC[i] = c & 0xFFFFFF;
        }
    }

    /**
     * CRC-24Q over n bytes starting at off, with an initial value of 0. The frame scanners run it
     * over the 3 header bytes plus the payload and compare it with the 3 trailing bytes.
     */
    static int crc24q(byte[] b, int off, int n) {
        int crc = 0;
        for (int i = 0; i < n; i++) {
            crc = CRC[((crc >>> 16) ^ (b[off + i] & 0xFF)) & 0xFF] ^ ((crc << 8) & 0xFFFFFF);
        }
        return crc;
    }

    // -------------------------------------------------------------- conversion

    /**
     * Recorre el comienzo de los archivos y vota si las epocas MSM de BeiDou vienen en hora GPS
     * (iguales a las de los demas sistemas) o en hora BDS (14 s atras). Devuelve true solo si
     * gana con claridad la hora GPS.
     */
    static boolean bdsEnHoraGps(List<File> entrada) throws IOException {
        // Vote counters and the last non-BeiDou time are held in one-element arrays so the
        // anonymous Explorador can update them.
        final int[] votos = {0, 0}; // [igual a GPS, corrida 14 s]
        final long[] gps = {-1};
        final byte[] buf = new byte[1 << 16];
        long leido = 0, meta = 8 * 1024 * 1024;
        for (File f : entrada) {
            InputStream in = new BufferedInputStream(new FileInputStream(f));
            try {
                Explorador ex = new Explorador() {
                    void mensaje(byte[] m, int off, int n) {
                        int tipo = (int) u(m, off, 0, 12);
                        // Keeps only MSM4 to MSM7. The type number is 1071 + 10*group + family -
                        // 1, so 1127 gives family (56 % 10)+1 = 7 and group 5, which SIS_MSM maps
                        // to BeiDou.
                        if (tipo < 1071 || tipo > 1137 || (tipo - 1071) % 10 + 1 < 4 || (tipo - 1071) % 10 + 1 > 7) {
                            return;
                        }
                        int sis = SIS_MSM[(tipo - 1071) / 10];
                        if (sis == GLO) {
                            return;
                        }
                        // 30-bit epoch time of the message in milliseconds. GLONASS messages were
                        // already skipped, because their time field uses a different layout.
                        long t = u(m, off, 24, 30);
                        if (sis != BDS) {
                            // The latest non-BeiDou epoch is the reference. Each later BeiDou
                            // epoch is compared only with it.
                            gps[0] = t;
                        } else if (gps[0] >= 0) {
                            if (t == gps[0]) {
                                votos[0]++;
                            } else if ((t + 14000L) % SEMANA == gps[0]) {
                                votos[1]++;
                            }
                        }
                    }
                };
                int q;
                // The scan stops after 8 MiB across all files or after 50 votes, so large sessions
                // are not read in full just for this check.
                while ((q = in.read(buf)) > 0 && leido < meta && votos[0] + votos[1] < 50) {
                    ex.alimentar(buf, 0, q);
                    leido += q;
                }
            } finally {
                in.close();
            }
            if (leido >= meta || votos[0] + votos[1] >= 50) {
                break;
            }
        }
        // BeiDou is taken as GPS time only with at least 5 matching votes and more than four times
        // the shifted votes. For example, 6 against 1 gives true, while 8 against 2 gives false.
        return votos[0] >= 5 && votos[0] > 4 * votos[1];
    }

    /**
     * Busca la primera hora de observacion del archivo y la situa en la semana mas cercana a la
     * hora aproximada. Devuelve la aproximada si no encuentra ninguna.
     */
    static long referenciaDesde(File f, long aproximada) throws IOException {
        // Long.MIN_VALUE marks "not found yet". After the first accepted message, the callback
        // ignores everything else.
        final long[] r = {Long.MIN_VALUE};
        final long aprox = aproximada;
        Explorador ex = new Explorador() {
            void mensaje(byte[] m, int off, int n) {
                if (r[0] != Long.MIN_VALUE || n < 8) {
                    return;
                }
                int tipo = (int) u(m, off, 0, 12);
                long t = -1;
                // Accepts legacy GPS 1001-1004 and MSM1-7 of any system except GLONASS. BeiDou
                // gets 14 s added to bring it onto the GPS scale.
                if (tipo >= 1001 && tipo <= 1004) {
                    t = u(m, off, 24, 30);
                } else if (tipo >= 1071 && tipo <= 1137 && (tipo - 1071) % 10 + 1 <= 7
                        && SIS_MSM[(tipo - 1071) / 10] != GLO) {
                    t = (SIS_MSM[(tipo - 1071) / 10] == BDS ? 14000 : 0) + u(m, off, 24, 30);
                }
                // Values beyond one week plus the BeiDou shift cannot be a time of week, so they
                // are discarded.
                if (t < 0 || t >= SEMANA + 14000) {
                    return;
                }
                // lleva el tiempo de semana a la semana mas cercana a la hora aproximada
                long sem = Math.floorDiv(aprox, SEMANA);
                long dentro = aprox - sem * SEMANA;
                // Example: if the approximate time is 1 day into its week and t is 6.5 days, then
                // t exceeds 1+3.5 days, so t moves back to the previous week.
                if (t < dentro - SEMANA / 2) {
                    t += SEMANA;
                } else if (t > dentro + SEMANA / 2) {
                    t -= SEMANA;
                }
                r[0] = t + sem * SEMANA;
            }
        };
        InputStream in = new FileInputStream(f);
        try {
            byte[] buf = new byte[1 << 16];
            int q;
            long leido = 0;
            // Reads at most 4 MiB before giving up and returning the approximate time.
            while (r[0] == Long.MIN_VALUE && leido < 4 * 1024 * 1024 && (q = in.read(buf)) > 0) {
                ex.alimentar(buf, 0, q);
                leido += q;
            }
        } finally {
            in.close();
        }
        return r[0] != Long.MIN_VALUE ? r[0] : aproximada;
    }

    /** Convierte una sesion completa. {@code cancelar} al marcarse detiene el proceso. */
    static Resultado convertir(List<File> entrada, File salida, Opciones op, Progreso prog,
                               AtomicBoolean cancelar) throws IOException {
        // The total input size maps the first pass to progress 0..0.5 and the second pass to
        // 0.5..1, because leer receives a base and total*2.
        long total = 0;
        for (File f : entrada) total += f.length();
        // ¿las epocas BeiDou vienen en hora GPS o en hora BDS?
        boolean bdsGps = op.bdsEnGpst != null ? op.bdsEnGpst : bdsEnHoraGps(entrada);
        Inventario inv = new Inventario(op);
        Decodificador primera = new Decodificador(inv, op.referencia);
        primera.bdsEnGpst = bdsGps;
        // First pass. The Inventario collects signals, satellites, epochs, gaps and ephemerides,
        // and the decoder learns the GLONASS channels, biases and station data.
        leer(entrada, primera, prog, cancelar, 0, total * 2);
        // Flushes epochs that are still pending. Without this, the last couple of seconds would
        // never reach the inventory.
        primera.terminar();
        if (inv.epocas == 0) {
            // Thrown when no epoch inside the time range kept a measurement from an enabled
            // system.
            throw new IOException("sin_observaciones");
        }
        Resultado res = new Resultado();
        res.bdsEnGpst = bdsGps;
        res.estacion = primera.estacion;
        res.conteo = primera.conteo;
        res.tramas = primera.tramas;
        res.tramasMalas = primera.tramasMalas;
        res.tardias = primera.tardias;
        res.epocas = inv.epocas;
        res.primera = inv.primera;
        res.ultima = inv.ultima;
        res.intervaloDatos = inv.dtMin == Long.MAX_VALUE ? 0 : inv.dtMin;
        res.cortes.addAll(inv.cortes);
        // Returns null when nothing is inverted, an all-true array when every system is inverted,
        // or an all-false array with the per-signal list kept in inv.senalesInvertidas.
        boolean[] invertir = inv.decidirDoppler(res);

        Cabecera cab = new Cabecera(op, inv, primera, invertir);
        for (int s = 0; s < NSIS; s++) {
            if (cab.tipos[s].length != 0) {
                res.tipos.put(String.valueOf(LETRA[s]), unir(cab.tipos[s]));
                res.satsPorSistema.put(String.valueOf(LETRA[s]), inv.sats.get(s).size());
                res.satelites += inv.sats.get(s).size();
            }
        }
        if (op.version < 300 && cab.tipos211.length > 0) {
            res.tipos.put("2.11", unir(cab.tipos211));
        }

        // Span from the first to the last epoch plus one interval (at least 1 s). For example,
        // epochs 00:00:00..00:59:59 at 1 s give 3600 s, which becomes the period "01H" in nombres.
        long duracion = (inv.ultima - inv.primera) + Math.max(SEGUNDO, cab.intervaloMs);
        String[] nombres = nombres(op.version, op.marcador, inv.primera, duracion,
                (int) Math.max(1, cab.intervaloMs / SEGUNDO));
        res.obs = new File(salida, nombres[0]);
        res.nav = new File(salida, nombres[1]);
        // Only 2.11 yields a separate GLONASS navigation name. For 3.04, nombres returns null
        // here.
        res.gnav = nombres[2] == null ? null : new File(salida, nombres[2]);
        res.efemerides = inv.efem.size();
        res.efemeridesGlo = inv.efemGlo.size();
        // Navigation files are written before the observation file, using only what the first pass
        // collected.
        escribirNavegacion(res, op, inv, cab);

        Writer w = escritor(res.obs);
        try {
            cab.escribir(w);
            Observaciones obs = new Observaciones(op, cab, w, invertir);
            obs.invertirTambien(inv.senalesInvertidas);
            // The second decoder starts again from op.referencia, so it rebuilds the same week and
            // day choices as the first pass.
            Decodificador segunda = new Decodificador(obs, op.referencia);
            // la segunda pasada usa la misma hora BeiDou y los canales GLONASS de la primera
            segunda.bdsEnGpst = bdsGps;
            // Copying the channels lets GLONASS phase and Doppler be computed even for epochs that
            // come before the message that reveals a satellite's channel.
            System.arraycopy(primera.fcn, 0, segunda.fcn, 0, primera.fcn.length);
            leer(entrada, segunda, prog, cancelar, total, total * 2);
            segunda.terminar();
            obs.cerrar();
        } catch (Throwable e) {
            w.close();
            borrar(res);
            // A write error of the observations comes wrapped out of the decoder.
            if (e instanceof UncheckedIOException) throw ((UncheckedIOException) e).getCause();
            throw e;
        }
        w.close();
        if (prog != null) {
            // Reports completion only after the observation writer is closed.
            prog.avance(1.0);
        }
        return res;
    }

    /**
     * Deletes whichever of the three outputs exist. gnav may be null.
     */
    private static void borrar(Resultado r) {
        for (File f : new File[]{r.obs, r.nav, r.gnav}) {
            if (f != null && f.exists()) {
                f.delete();
            }
        }
    }

    private static String unir(String[] partes) {
        StringBuilder sb = new StringBuilder();
        for (String p : partes) {
            sb.append(sb.length() > 0 ? " " : "").append(p);
        }
        return sb.toString();
    }

    /**
     * Feeds every file to the decoder in 64 KiB chunks. Cancellation is checked before each chunk,
     * and progress is reported only when the per-mille value changes.
     */
    private static void leer(List<File> entrada, Decodificador decodificador, Progreso prog,
                             AtomicBoolean cancelar, long base, long total) throws IOException {
        byte[] buf = new byte[1 << 16];
        long hecho = base, ult = -1;
        for (File f : entrada) {
            InputStream in = new FileInputStream(f);
            try {
                int q;
                while ((q = in.read(buf)) > 0) {
                    if (cancelar != null && cancelar.get()) {
                        throw new Cancelado();
                    }
                    decodificador.alimentar(buf, 0, q);
                    hecho += q;
                    // Per-mille of the combined two-pass total. For example, base=total/2 makes
                    // the second pass start at 500.
                    long pct = total > 0 ? 1000 * hecho / total : 0;
                    if (prog != null && pct != ult) {
                        ult = pct;
                        prog.avance(pct / 1000.0);
                    }
                }
            } finally {
                in.close();
            }
        }
    }

    private static Writer escritor(File f) throws IOException {
        // Output is US-ASCII. campo and ascii reduce header text to printable ASCII beforehand.
        return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), Charset.forName("US-ASCII")), 1 << 16);
    }

    /** Dentro del rango de tiempo pedido en las opciones. */
    static boolean enRango(Opciones op, long t) {
        // Half-open range: desde is included and hasta is excluded.
        return t >= op.desde && t < op.hasta;
    }

    /** Conserva las epocas que caen dentro del intervalo, con margen de 25 ms. */
    static boolean enIntervalo(long intervalo, long t) {
        // An interval of 0 or less keeps every epoch.
        if (intervalo <= 0) {
            return true;
        }
        // Keeps epochs within 25 ms of a multiple of the interval. With 1000 ms, a time whose
        // remainder is 980 is kept (≥ 975), while a remainder of 500 is dropped.
        long mod = Math.floorMod(t, intervalo);
        return mod <= 25 || mod >= intervalo - 25;
    }

    static boolean va(Opciones op, int sis) {
        // Version 2.11 only carries GPS, GLONASS, Galileo and SBAS, so QZSS, BeiDou and NavIC are
        // left out even when enabled.
        return op.sistemas[sis] && (op.version >= 300 || sis == GPS || sis == GLO || sis == GAL || sis == SBS);
    }

    /** Fuentes del formato 2.11 para un tipo de observacion. */
    static String[] fuentes211(int sis, String tipo) {
        // Ordered RINEX 3 codes that can fill a 2.11 type. elegir211 takes the first one with a
        // value. For GPS, P1 prefers 1W over 1P, and C2 takes the civil codes 2L, 2X, 2S, 2C in
        // that order.
        char t = tipo.charAt(1);
        boolean pseudoPrim = tipo.equals("C1"), pPrim = tipo.equals("P1"), pseudoSeg = tipo.equals("C2"), pSeg = tipo.equals("P2");
        switch (sis) {
            case GPS:
            case SBS:
                return pseudoPrim ? new String[]{"1C"} : pPrim ? new String[]{"1W", "1P"} : t == '1' ? new String[]{"1C", "1W", "1P", "1X", "1L", "1S"}
                        : pseudoSeg ? new String[]{"2L", "2X", "2S", "2C"} : pSeg ? new String[]{"2W", "2P", "2D"}
                        : t == '2' ? new String[]{"2W", "2P", "2D", "2L", "2X", "2S", "2C"}
                        : t == '5' ? new String[]{"5I", "5Q", "5X"} : new String[0];
            case GLO:
                return pseudoPrim ? new String[]{"1C"} : pPrim ? new String[]{"1P"} : t == '1' ? new String[]{"1C", "1P"}
                        : pseudoSeg ? new String[]{"2C"} : pSeg ? new String[]{"2P"}
                        : t == '2' ? new String[]{"2P", "2C"} : new String[0];
            case GAL:
                // Galileo has no P types and no band 2, so those types get no source.
                return pPrim || pSeg || pseudoSeg || t == '2' ? new String[0]
                        : t == '1' ? new String[]{"1C", "1A", "1B", "1X", "1Z"}
                        : t == '5' ? new String[]{"5I", "5Q", "5X"}
                        : t == '7' ? new String[]{"7I", "7Q", "7X"} : t == '8' ? new String[]{"8I", "8Q", "8X"}
                        : t == '6' ? new String[]{"6A", "6B", "6C", "6X", "6Z"} : new String[0];
            default:
                return new String[0];
        }
    }

    private static int bitTipo(char t) {
        // Maps an observable letter to the inventory flag bits: 1 for C or P, 2 for L, 4 for D,
        // and 8 for anything else (signal strength).
        return t == 'C' || t == 'P' ? 0x01 : t == 'L' ? 0x02 : t == 'D' ? 0x04 : 0x08;
    }

    // ------------------------------------------------------------- representacion

    static final class Opciones {
        /** null = autodetectar la hora de la constelacion BDS. */
        Boolean bdsEnGpst;
        /**
         * Format version as an integer. Any value below 300 selects 2.11.
         */
        int version = 304;
        /**
         * Output interval in seconds. A value of 0 keeps every epoch.
         */
        int intervalo = 1;
        /**
         * Enabled systems by index. SBAS and NavIC are off by default.
         */
        boolean[] sistemas = {true, true, true, true, false, true, false};
        /**
         * desde and hasta limit epochs on the GPS scale in milliseconds. referencia is the
         * approximate GPS time used to resolve the week of the first messages.
         */
        long desde = Long.MIN_VALUE, hasta = Long.MAX_VALUE, referencia;
        String marcador = "", numeroMarcador = "", observador = "", agencia = "";
        String programa = "Conversor GNSS";
        /** Posicion aproximada {X,Y,Z} ECEF de la referencia; null = tomar la del RTCM. */
        double[] posicion;
        /** Altura de la antena, sobre la marca fisica, en metros. */
        double altura = Double.NaN;
        List<String> comentarios = new ArrayList<>();
        String antena, antenaSerie, receptor, receptorSerie, firmware;
        /**
         * Creation instant in Unix milliseconds. fechaCreacion turns it into the UTC header date.
         */
        long creado = System.currentTimeMillis();
    }

    static final class Resultado {
        File obs, nav, gnav;
        int epocas, efemerides, efemeridesGlo, satelites;
        long tramas, tramasMalas, tardias;
        long primera, ultima, intervaloDatos;
        boolean bdsEnGpst;
        TreeMap<Integer, Integer> conteo;
        final TreeMap<String, Integer> satsPorSistema = new TreeMap<>();
        final TreeMap<String, String> tipos = new TreeMap<>();
        Estacion estacion;
        /**
         * Doppler status, set by decidirDoppler to "sin_doppler", "bien", "sin_comprobar",
         * "corregido" or "corregido_parte".
         */
        String doppler = "sin_doppler";
        final List<String> dopplerInvertido = new ArrayList<>();
        /**
         * Data gaps as {time before, time after} pairs, copied from the inventory.
         */
        final List<long[]> cortes = new ArrayList<>();
    }

    /** Datos de la estacion tomados del RTCM (1005/1006, 1007/1008/1033). */
    static final class Estacion {
        boolean hayArp;
        int setup;
        double x, y, z;
        /**
         * -1 until a 1005/1006 message with the station id is decoded.
         */
        int id = -1;
        double altura = Double.NaN;
        String antena = "", antenaSerie = "", receptor = "", firmware = "", receptorSerie = "";
    }

    /**
     * A subclass of IOException, so cancellation travels through the same throws clauses and
     * cleanup as read errors.
     */
    static final class Cancelado extends IOException {
        Cancelado() {
            super("cancelado");
        }
    }

    interface Progreso {
        /**
         * Receives a fraction from 0 to 1.
         */
        void avance(double fraccion);
    }

    // ================================ explorador de tramas bien formadas

    /** Explora el flujo entregando los mensajes con CRC valido, con resincronizacion. */
    abstract static class Explorador {
        /**
         * Holds the bytes not yet consumed, so that a frame split across two reads is completed on
         * the next call.
         */
        private byte[] buf = new byte[8192];
        private int bufLen;

        abstract void mensaje(byte[] m, int off, int n);

        /**
         * Appends the new bytes and delivers every complete frame with a valid CRC. Bytes of an
         * unfinished frame stay buffered.
         */
        void alimentar(byte[] in, int off, int n) {
            if (bufLen + n > buf.length) {
                // If more than 4 MiB would be pending, the buffer is emptied first, so a stream
                // without valid frames cannot grow it without limit.
                if (bufLen + n > 4 * 1024 * 1024) bufLen = 0; // protege contra flujo sin tramas
                byte[] nuevo = new byte[Math.max(buf.length * 2, bufLen + n)];
                System.arraycopy(buf, 0, nuevo, 0, bufLen);
                buf = nuevo;
            }
            System.arraycopy(in, off, buf, bufLen, n);
            bufLen += n;
            int pos = 0;
            while (true) {
                // busca el preambulo 0xD3
                if (pos < bufLen && (buf[pos] & 0xFF) != 0xD3) {
                    pos++;
                    continue;
                }
                // A frame needs at least 6 bytes: 3 for the header and 3 for the CRC.
                if (bufLen - pos < 6) {
                    break;
                }
                // The 6 reserved bits after the preamble must be zero. Otherwise this 0xD3 is not
                // treated as a frame start.
                if ((buf[pos + 1] & 0xFC) != 0) {
                    pos++;
                    continue;
                }
                // 10-bit payload length, at most 1023 bytes.
                int largo = ((buf[pos + 1] & 0x03) << 8) | (buf[pos + 2] & 0xFF);
                int tram = largo + 6;
                if (bufLen - pos < tram) {
                    break;
                }
                int crc = ((buf[pos + 3 + largo] & 0xFF) << 16) | ((buf[pos + 4 + largo] & 0xFF) << 8)
                        | (buf[pos + 5 + largo] & 0xFF);
                // On a mismatch the scan moves on by one byte only, so a real frame that starts
                // inside a false one is still found.
                if (crc24q(buf, pos, 3 + largo) != crc) {
                    pos++;
                    continue;
                }
                // A payload shorter than 2 bytes cannot hold the 12-bit message type.
                if (largo >= 2) {
                    mensaje(buf, pos + 3, largo);
                }
                pos += tram;
            }
            if (pos > 0) {
                // Moves the unconsumed tail to the front of the buffer for the next call.
                System.arraycopy(buf, pos, buf, 0, bufLen - pos);
                bufLen -= pos;
            }
        }
    }

    // =========================================== decodificador

    final static class Decodificador {

        /** Recibe las epocas reconstruidas y las efemerides. */
        interface Salida {
            /**
             * Called once per epoch, in increasing time order, after no further measurements can
             * arrive for it.
             */
            void epoca(Epoca e);

            void efemeride(Efem e);

            void efemerideGlo(EfemGlo e);
        }

        private byte[] buf = new byte[16384];
        private int bufLen;
        /**
         * tramasMalas counts CRC mismatches and also valid frames whose decoding threw a
         * RuntimeException, such as a read past the end of the buffer; a write error of the
         * Salida is not counted but thrown on.
         */
        long bytes, tramas, tramasMalas, tardias;
        /**
         * Running estimate of the current GPS time in milliseconds. Every decoded epoch time
         * updates it, and the week and day choices for later messages are made relative to it.
         */
        long ahora;
        boolean bdsEnGpst;
        /**
         * GLONASS frequency channel by slot number, SIN_FCN when unknown. It is filled from
         * MSM5/7, legacy 1009-1012 and 1020 messages.
         */
        final int[] fcn = new int[100];
        final Estacion estacion = new Estacion();
        /**
         * GLONASS code-phase biases in metres, in the order C1C, C1P, C2C, C2P. NaN means not
         * received.
         */
        final double[] sesgoGlo = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
        final TreeMap<Integer, Integer> conteo = new TreeMap<>();
        private final Salida salida;

        Decodificador(Salida salida, long referencia) {
            this.salida = salida;
            this.ahora = referencia;
            Arrays.fill(fcn, SIN_FCN);
        }

        // ---- bucle principal

        void alimentar(byte[] in, int off, int n) {
            bytes += n;
            if (bufLen + n > buf.length) {
                if (bufLen + n > 4 * 1024 * 1024) bufLen = 0;
                byte[] nuevo = new byte[Math.max(buf.length * 2, bufLen + n)];
                System.arraycopy(buf, 0, nuevo, 0, bufLen);
                buf = nuevo;
            }
            System.arraycopy(in, off, buf, bufLen, n);
            bufLen += n;
            int pos = 0;
            while (true) {
                // busca el preambulo 0xD3
                if (pos < bufLen && (buf[pos] & 0xFF) != 0xD3) {
                    pos++;
                    continue;
                }
                if (bufLen - pos < 6) {
                    break;
                }
                if ((buf[pos + 1] & 0xFC) != 0) {
                    pos++;
                    continue;
                }
                int largo = ((buf[pos + 1] & 0x03) << 8) | (buf[pos + 2] & 0xFF);
                int tram = largo + 6;
                if (bufLen - pos < tram) {
                    break;
                }
                int crc = ((buf[pos + 3 + largo] & 0xFF) << 16) | ((buf[pos + 4 + largo] & 0xFF) << 8)
                        | (buf[pos + 5 + largo] & 0xFF);
                if (crc24q(buf, pos, 3 + largo) != crc) {
                    tramasMalas++;
                    pos++;
                    continue;
                }
                tramas++;
                if (largo >= 2) {
                    try {
                        mensaje(buf, pos + 3, largo);
                    } catch (UncheckedIOException e) {
                        throw e;   // the Salida failed to write: no bad frame, the end of the work
                    } catch (RuntimeException e) {
                        tramasMalas++;
                    }
                }
                pos += tram;
            }
            if (pos > 0) {
                System.arraycopy(buf, pos, buf, 0, bufLen - pos);
                bufLen -= pos;
            }
        }

        /**
         * Must be called after the last alimentar. Otherwise epochs inside the 2 s delivery delay
         * are never handed to the Salida.
         */
        void terminar() {
            despachar(Long.MAX_VALUE);
        }

        private void mensaje(byte[] m, int off, int n) {
            // Every frame is counted by type, including types that are not decoded.
            int tipo = (int) u(m, off, 0, 12);
            Integer previo = conteo.get(tipo);
            conteo.put(tipo, previo == null ? 1 : previo + 1);
            if (tipo >= 1071 && tipo <= 1137) {
                int famsis = (tipo - 1071) % 10 + 1;
                int sis = SIS_MSM[(tipo - 1071) / 10];
                // MSM families 1-3 are counted but produce no observations.
                if (famsis >= 4 && famsis <= 7) {
                    msm(m, off, n, sis, famsis);
                }
                return;
            }
            switch (tipo) {
                case 1001:
                case 1002:
                case 1003:
                case 1004:
                    legadoGps(m, off, n, tipo);
                    break;
                case 1009:
                case 1010:
                case 1011:
                case 1012:
                    legadoGlo(m, off, n, tipo);
                    break;
                case 1005:
                case 1006:
                    arp(m, off, n, tipo);
                    break;
                case 1007:
                case 1008:
                case 1033:
                    descriptor(m, off, n, tipo);
                    break;
                case 1019:
                    efemGps(m, off, n);
                    break;
                case 1045:
                case 1046:
                    efemGal(m, off, n, tipo);
                    break;
                case 1042:
                    efemBds(m, off, n);
                    break;
                case 1044:
                    efemQzs(m, off, n);
                    break;
                case 1020:
                    efemGlo(m, off, n);
                    break;
                case 1230:
                    sesgos(m, off, n);
                    break;
                default:
                    break;
            }
        }

        // ---- marcas de tiempo reconstruidas

        /** Lleva el tiempo de semana TOW (ms) a la semana GPS mas cercana a ahora. */
        long ajustarSemana(long tow) {
            long sem = Math.floorDiv(ahora, SEMANA);
            long dentro = ahora - sem * SEMANA;
            long t = tow;
            if (t < dentro - SEMANA / 2) {
                t += SEMANA;
            } else if (t > dentro + SEMANA / 2) {
                t -= SEMANA;
            }
            ahora = sem * SEMANA + t;
            return ahora;
        }

        /** TOD Glonass (hora UTC(SU) del dia) -> tiempo GPS cercano. */
        long horaGlonass(long tod) {
            // Converts ahora to Moscow time of day (GPS minus leap seconds, plus 3 h), picks the
            // day that puts tod within half a day of it, then converts back through UTC to GPS. A
            // tod just after midnight while Moscow time is 23:59:59 therefore lands on the next
            // day.
            long utc = ahora - saltosGps(ahora) * SEGUNDO + 3 * HORA; // UTC(SU) = UTC + 3
            long dias = Math.floorDiv(utc, DIA), resto = utc - dias * DIA;
            long t = tod;
            if (t < resto - DIA / 2) {
                t += DIA;
            } else if (t > resto + DIA / 2) {
                t -= DIA;
            }
            utc = dias * DIA + t - 3 * HORA;
            ahora = gpsDeUtc(utc);
            return ahora;
        }

        /**
         * Valid slots are 1..99. Others report SIN_FCN.
         */
        int fcnDe(int sis) {
            return sis > 0 && sis < fcn.length ? fcn[sis] : SIN_FCN;
        }

        // ---- acumulacion de epocas

        private final TreeMap<Long, Epoca> pendientes = new TreeMap<>();
        /**
         * maxT is the newest time seen. entregadoHasta is the last time delivered, and anything at
         * or before it is late.
         */
        private long maxT = Long.MIN_VALUE, entregadoHasta = Long.MIN_VALUE;

        /**
         * Measurements for a time that was already delivered are counted in tardias and dropped,
         * because their epoch has been written.
         */
        private void agregar(long t, int sis, int num, Senal s) {
            if (t <= entregadoHasta) {
                tardias++;
                return;
            }
            Epoca e = pendientes.get(t);
            if (e == null) {
                e = new Epoca(t);
                pendientes.put(t, e);
            }
            e.agregar(sis, num, s);
            if (t > maxT) {
                maxT = t;
                // lo que esta 2 s por detras del flujo ya esta completo
                despachar(maxT - 2000);
            }
        }

        /** Entrega en orden las epocas que ya no pueden recibir mas medidas. */
        private void despachar(long hasta) {
            while (!pendientes.isEmpty() && pendientes.firstKey() <= hasta) {
                Map.Entry<Long, Epoca> x = pendientes.pollFirstEntry();
                entregadoHasta = x.getKey();
                // Updating entregadoHasta before each delivery makes agregar reject anything that
                // arrives later for this time.
                salida.epoca(x.getValue());
            }
        }

        // ---- bloqueo de fase (perdida de ciclos)

        /** Por senal: {tiempo anterior, bloqueo minimo anterior}. */
        private final HashMap<Long, long[]> bloqueo = new HashMap<>();

        private static long llave(int sis, int num, String cod) {
            // Packs sis*100+num above bit 16 and the two code characters below it. For example,
            // GPS 5 code 1C becomes (5<<16)|('1'<<8)|'C'. The "1-" and "2-" codes used by the
            // legacy phase give separate keys.
            return ((long) (sis * 100 + num) << 16) | (cod.charAt(0) << 8) | cod.charAt(1);
        }

        /** Decide si la medida acaba de perder ciclos. */
        private boolean perdida(long llave, long tiempo, long[] bloqueoDato) {
            long[] st = bloqueo.get(llave);
            if (st == null) {
                bloqueo.put(llave, new long[]{tiempo, bloqueoDato[0]});
                return bloqueoDato[0] == 0;
            }
            long dt = tiempo - st[0];
            // A repeat of the same or an earlier time does not update the state and never reports
            // a slip.
            if (dt <= 0) {
                return false; // misma epoca o anterior
            }
            boolean salto = bloqueoDato[0] < st[1] || bloqueoDato[1] <= dt;
            st[0] = tiempo;
            st[1] = bloqueoDato[0];
            return salto;
        }

        /** Tiempo de bloqueo {minimo, maximo} en ms del indicador MSM 4-5. */
        static long[] bloqueoMsm(int indice) {
            if (indice == 0) {
                return new long[]{0, 32};
            }
            long r = 1L << (indice + 4);
            return new long[]{r, indice == 15 ? Long.MAX_VALUE : r * 2};
        }

        /** Tiempo de bloqueo {minimo, maximo} en ms del indicador extendido MSM 6-7. */
        static long[] bloqueoMsmExt(int indice) {
            // Indicators below 64 are milliseconds directly. For example, 100 gives exp=2, sc2=4
            // and r=(100-64)*4=144, so [144, 148). Indicators above 704 report [0, unbounded).
            if (indice < 64) {
                return new long[]{indice, indice + 1};
            }
            if (indice > 704) {
                return new long[]{0, Long.MAX_VALUE};
            }
            int exp = indice / 32 - 1;
            long sc2 = 1L << exp;
            long r = (indice - exp * 32L) * sc2;
            return new long[]{r, indice == 704 ? Long.MAX_VALUE : r + sc2};
        }

        /** Tiempo de bloqueo {minimo, maximo} en ms del indicador de los mensajes legados. */
        static long[] bloqueoLegado(int indice) {
            long tiempo, sc2;
            if (indice < 24) {
                tiempo = indice;
                sc2 = 1;
            } else if (indice < 48) {
                tiempo = indice * 2L - 24;
                sc2 = 2;
            } else if (indice < 72) {
                tiempo = indice * 4L - 120;
                sc2 = 4;
            } else if (indice < 96) {
                tiempo = indice * 8L - 408;
                sc2 = 8;
            } else if (indice < 120) {
                tiempo = indice * 16L - 1176;
                sc2 = 16;
            } else if (indice < 127) {
                tiempo = indice * 32L - 3096;
                sc2 = 32;
            } else {
                return new long[]{937_000, Long.MAX_VALUE};
            }
            return new long[]{tiempo * SEGUNDO, (tiempo + sc2) * SEGUNDO};
        }

        // -------------------------------------------- MSM (mensajes 1071-1137)

        private void msm(byte[] m, int off, int n, int sistema, int famsis) {
            // 169 bits is the fixed header up to the end of the signal mask (73 + three 32-bit
            // masks). Shorter messages are ignored.
            int largo = n * 8, b = 169;
            if (largo < b) {
                return;
            }
            // GLONASS uses the 27-bit time of day at bit 27. The others use the 30-bit time of
            // week, with BeiDou shifted 14 s unless it was detected to be in GPS time.
            long ms = sistema == GLO ? horaGlonass(u(m, off, 27, 27))
                    : ajustarSemana(u(m, off, 24, 30) + (sistema == BDS && !bdsEnGpst ? 14000 : 0));

            // The 64-bit satellite mask is read as two 32-bit halves, giving ids 1..64. The signal
            // mask gives ids 1..32, most significant bit first.
            long mask1 = u(m, off, 73, 32), mask2 = u(m, off, 105, 32), mask3 = u(m, off, 137, 32);
            int[] sats = new int[64];
            int[] sigs = new int[32];
            int nsat = 0, nsig = 0;
            for (int i = 0; i < 32; i++) {
                if ((mask1 >>> (31 - i) & 1) != 0) sats[nsat++] = i + 1;
            }
            for (int i = 0; i < 32; i++) {
                if ((mask2 >>> (31 - i) & 1) != 0) sats[nsat++] = i + 33;
            }
            for (int i = 0; i < 32; i++) {
                if ((mask3 >>> (31 - i) & 1) != 0) sigs[nsig++] = i + 1;
            }
            // The cell mask has nsat*nsig bits and may not exceed 64. A message with no satellites
            // or signals, or a mask longer than the data, is dropped.
            if (nsat == 0 || nsig == 0 || nsat * nsig > 64 || b + nsat * nsig > largo) {
                return;
            }

            boolean[] celdas = new boolean[nsat * nsig];
            int ncelda = 0, pos = b;
            for (int i = 0; i < nsat * nsig; i++) {
                celdas[i] = u(m, off, pos++, 1) != 0;
                if (celdas[i]) ncelda++;
            }
            boolean ver711 = famsis == 5 || famsis == 7;
            // Bits per cell: MSM4 48 (15+22+4+1+6), MSM5 63 (adds a 15-bit rate), MSM6 65
            // (20+24+10+1+10), MSM7 80. Per satellite there are 18 bits (8+10), or 36 bits when
            // the 4-bit extended field and the 14-bit rough rate are present.
            int tamDato = famsis == 4 ? 48 : famsis == 5 ? 63 : famsis == 6 ? 65 : 80;
            if (pos + nsat * (ver711 ? 36 : 18) + tamDato * ncelda > largo) {
                return;
            }

            double[] rango = new double[nsat], rangoMod = new double[nsat];
            int[] fcnObs = new int[nsat];
            for (int i = 0; i < nsat; i++) {
                long r = u(m, off, pos, 8);
                pos += 8;
                // A rough range of 255 is invalid. 0 then marks the satellite as having no range,
                // and its pseudorange and phase are skipped.
                rango[i] = r == 255 ? 0 : r * RANGO_MS;
            }
            if (ver711) {
                for (int i = 0; i < nsat; i++) {
                    // 4-bit extended satellite info. For GLONASS in MSM5/7 it carries the
                    // frequency channel plus 7, see below.
                    fcnObs[i] = (int) u(m, off, pos, 4);
                    pos += 4;
                }
            }
            for (int i = 0; i < nsat; i++) {
                long r = u(m, off, pos, 10);
                pos += 10;
                if (rango[i] != 0) {
                    // The fine part of the rough range is in 1/1024 ms.
                    rango[i] += r * P2_10 * RANGO_MS;
                }
            }
            Arrays.fill(rangoMod, Double.NaN);
            if (ver711) {
                for (int i = 0; i < nsat; i++) {
                    long r = s(m, off, pos, 14);
                    pos += 14;
                    // Rough range rate in m/s. The minimum 14-bit value, -8192, means invalid and
                    // leaves NaN.
                    if (r != -8192) rangoMod[i] = r;
                }
            }

            double[] pseudo = new double[ncelda], fase = new double[ncelda], doppler = new double[ncelda], cn0 = new double[ncelda];
            int[] fino = new int[ncelda];
            boolean[] lli = new boolean[ncelda];
            Arrays.fill(doppler, Double.NaN);
            if (famsis == 4 || famsis == 5) {
                for (int i = 0; i < ncelda; i++) {
                    long r = s(m, off, pos, 15);
                    pos += 15;
                    // In each signed field the most negative value means invalid. Fine pseudorange
                    // units are 2^-24 ms, and fine phase units are 2^-29 ms.
                    pseudo[i] = r == -16384 ? Double.NaN : r * P2_24 * RANGO_MS;
                }
                for (int i = 0; i < ncelda; i++) {
                    long r = s(m, off, pos, 22);
                    pos += 22;
                    fase[i] = r == -2097152 ? Double.NaN : r * P2_29 * RANGO_MS;
                }
                for (int i = 0; i < ncelda; i++) {
                    fino[i] = (int) u(m, off, pos, 4);
                    pos += 4;
                }
                for (int i = 0; i < ncelda; i++) {
                    lli[i] = u(m, off, pos++, 1) != 0;
                }
                for (int i = 0; i < ncelda; i++) {
                    cn0[i] = u(m, off, pos, 6);
                    pos += 6;
                }
            } else {
                for (int i = 0; i < ncelda; i++) {
                    long r = s(m, off, pos, 20);
                    pos += 20;
                    pseudo[i] = r == -524288 ? Double.NaN : r * P2_29 * RANGO_MS;
                }
                for (int i = 0; i < ncelda; i++) {
                    long r = s(m, off, pos, 24);
                    pos += 24;
                    fase[i] = r == -8388608 ? Double.NaN : r * P2_31 * RANGO_MS;
                }
                for (int i = 0; i < ncelda; i++) {
                    fino[i] = (int) u(m, off, pos, 10);
                    pos += 10;
                }
                for (int i = 0; i < ncelda; i++) {
                    lli[i] = u(m, off, pos++, 1) != 0;
                }
                for (int i = 0; i < ncelda; i++) {
                    // MSM6/7 carry C/N0 in 1/16 dB-Hz. MSM4/5 carry whole dB-Hz.
                    cn0[i] = u(m, off, pos, 10) * 0.0625;
                    pos += 10;
                }
            }
            if (ver711) {
                for (int i = 0; i < ncelda; i++) {
                    long r = s(m, off, pos, 15);
                    pos += 15;
                    // Fine range rate in 0.0001 m/s.
                    if (r != -16384) doppler[i] = r * 1e-4;
                }
            }

            int k = 0;
            for (int sat = 0; sat < nsat; sat++) {
                int num = numero(sistema, sats[sat]);
                // A channel field of 13 or less gives channels -7..6. It is stored before this
                // satellite's frequencies are computed, so the same message already gets phase and
                // Doppler.
                if (sistema == GLO && ver711 && fcnObs[sat] <= 13 && sats[sat] < fcn.length) {
                    fcn[sats[sat]] = fcnObs[sat] - 7;
                }
                for (int s = 0; s < nsig; s++) {
                    if (!celdas[sat * nsig + s]) {
                        continue;
                    }
                    // k advances for every set cell, even when the cell is skipped below, so that
                    // the cell index stays aligned with the per-cell arrays.
                    int cel = k++;
                    String cod = SENALES[sistema][sigs[s]];
                    if (num <= 0) {
                        continue;
                    }
                    if (cod == null) {
                        continue;
                    }
                    double frec = frecuencia(sistema, cod, sistema == GLO ? fcnDe(sats[sat]) : 0);
                    Senal o = new Senal(cod, famsis);
                    if (rango[sat] != 0 && !Double.isNaN(pseudo[cel])) {
                        o.c = rango[sat] + pseudo[cel];
                    }
                    if (rango[sat] != 0 && !Double.isNaN(fase[cel]) && frec > 0) {
                        // Phase in cycles is the full range in metres times f/c.
                        o.l = (rango[sat] + fase[cel]) * frec / CLUZ;
                    }
                    if (!Double.isNaN(rangoMod[sat]) && !Double.isNaN(doppler[cel]) && frec > 0) {
                        // Doppler in Hz is -f*(range rate)/c. For example, a rate of -500 m/s on
                        // L1 gives about +2627 Hz.
                        o.d = frec * -(rangoMod[sat] + doppler[cel]) / CLUZ;
                    }
                    if (cn0[cel] > 0) {
                        o.s = cn0[cel];
                    }
                    // MSM4/5 use the short lock indicator and MSM6/7 the extended one.
                    long[] res = famsis <= 5 ? bloqueoMsm(fino[cel]) : bloqueoMsmExt(fino[cel]);
                    // Bit 0 is the cycle slip found by perdida. Bit 1 is the half-cycle indicator
                    // carried in the message.
                    o.lli = (perdida(llave(sistema, num, cod), ms, res) ? 1 : 0) | (lli[cel] ? 2 : 0);
                    agregar(ms, sistema, num, o);
                }
            }
        }

        /** Numero de satelite MSM -> numero GNSS (SBAS se corre 19; fuera de rango da 0). */
        static int numero(int sis, int sat) {
            switch (sis) {
                case SBS:
                    return sat + 19 <= 58 ? sat + 19 : 0;
                case QZS:
                    return sat > 10 ? 0 : sat;
                case GPS:
                    return sat > 32 ? 0 : sat;
                default:
                    return sat;
            }
        }

        // --------------------------------------------- mensajes legados GPS

        private double ajusteFase(long llave, double fase) {
            double[] ant = fasePrevia.get(llave);
            if (ant == null) {
                fasePrevia.put(llave, new double[]{fase});
                return fase;
            }
            double r = fase;
            if (r < ant[0] - 750) {
                r += 1500;
            } else if (r > ant[0] + 750) {
                r -= 1500;
            }
            ant[0] = r;
            return r;
        }

        private final HashMap<Long, double[]> fasePrevia = new HashMap<>();

        private void legadoGps(byte[] m, int off, int n, int tipo) {
            // A 64-bit header is followed by nsat blocks of 58, 74, 101 or 125 bits for types 1001
            // to 1004. The whole block set must fit, or the message is dropped.
            int largo = n * 8, b = 64;
            if (largo < b) {
                return;
            }
            long ms = ajustarSemana(u(m, off, 24, 30));
            int nsat = (int) u(m, off, 55, 5);
            int bloque = tipo == 1001 ? 58 : tipo == 1002 ? 74 : tipo == 1003 ? 101 : 125;
            if (b + nsat * bloque > largo) {
                return;
            }
            for (int i = 0; i < nsat; i++) {
                int prn = (int) u(m, off, b, 6);
                b += 6;
                int flag = (int) u(m, off, b, 1);
                b++;
                long pr1 = u(m, off, b, 24);
                b += 24;
                long ppr1 = s(m, off, b, 20);
                b += 20;
                int lock1 = (int) u(m, off, b, 7);
                b += 7;
                int amb = 0;
                double cn0L1 = 0;
                if (tipo == 1002 || tipo == 1004) {
                    amb = (int) u(m, off, b, 8);
                    b += 8;
                    cn0L1 = u(m, off, b, 8) * 0.25;
                    b += 8;
                }
                boolean l2 = tipo == 1003 || tipo == 1004;
                int flag2 = 0, lock2 = 0, cnr2 = 0;
                long pr2 = -8192, ppr2 = -524288;
                double cn0L2 = 0;
                if (l2) {
                    flag2 = (int) u(m, off, b, 2);
                    b += 2;
                    pr2 = s(m, off, b, 14);
                    b += 14;
                    ppr2 = s(m, off, b, 20);
                    b += 20;
                    lock2 = (int) u(m, off, b, 7);
                    b += 7;
                    if (tipo == 1004) {
                        cnr2 = (int) u(m, off, b, 8);
                        b += 8;
                        cn0L2 = cnr2 * 0.25;
                    }
                }
                // PRN fields of 40 and above are treated as SBAS and lowered by 20, so 40 becomes
                // S20.
                int sistema = prn >= 40 ? SBS : GPS;
                if (prn >= 40) {
                    prn -= 20;
                }
                if (prn <= 0 || sistema == GPS && prn > 32) {
                    continue;
                }
                // The full L1 pseudorange is the 0.02 m field plus the ambiguity in whole
                // light-milliseconds.
                double real = pr1 * 0.02 + amb * RANGO_MS;
                Senal o1 = new Senal(flag != 0 ? "1P" : "1C", 1);
                o1.c = real;
                if (ppr1 != -524288) {
                    // Phase cycles are the pseudorange divided by the L1 wavelength, plus the
                    // unwrapped phase-minus-range difference in 0.5 mm units, also divided by the
                    // wavelength.
                    o1.l = real / (CLUZ / 1_575_420_000.0) + ajusteFase(llave(sistema, prn, "1-"), ppr1 * 0.0005 / (CLUZ / 1_575_420_000.0));
                }
                if (cn0L1 > 0) {
                    o1.s = cn0L1;
                }
                o1.lli = perdida(llave(sistema, prn, o1.cod), ms, bloqueoLegado(lock1)) ? 1 : 0;
                agregar(ms, sistema, prn, o1);
                if (l2) {
                    Senal o2 = new Senal(L2_LEGADO[flag2], 1);
                    if (pr2 != -8192) {
                        // The L2 pseudorange is sent as a 0.02 m difference from the L1 value.
                        o2.c = pr2 * 0.02 + real;
                    }
                    if (ppr2 != -524288) {
                        o2.l = real / (CLUZ / 1_227_600_000.0) + ajusteFase(llave(sistema, prn, "2-"), ppr2 * 0.0005 / (CLUZ / 1_227_600_000.0));
                    }
                    if (cn0L2 > 0) {
                        o2.s = cn0L2;
                    }
                    o2.lli = perdida(llave(sistema, prn, o2.cod), ms, bloqueoLegado(lock2)) ? 1 : 0;
                    agregar(ms, sistema, prn, o2);
                }
            }
        }

        /**
         * Indexed by the 2-bit L2 code indicator of the legacy message.
         */
        private static final String[] L2_LEGADO = {"2X", "2P", "2D", "2W"};

        private void legadoGlo(byte[] m, int off, int n, int tipo) {
            // The GLONASS header is 61 bits, and per-satellite blocks are 64, 79, 107 or 130 bits
            // for types 1009 to 1012.
            int largo = n * 8, b = 61;
            if (largo < b) {
                return;
            }
            long ms = horaGlonass(u(m, off, 24, 27));
            int nsat = (int) u(m, off, 52, 5);
            int bloque = tipo == 1009 ? 64 : tipo == 1010 ? 79 : tipo == 1011 ? 107 : 130;
            if (b + nsat * bloque > largo) {
                return;
            }
            for (int i = 0; i < nsat; i++) {
                int slot = (int) u(m, off, b, 6);
                b += 6;
                int flag = (int) u(m, off, b, 1);
                b++;
                int frq = (int) u(m, off, b, 5);
                b += 5;
                long pr1 = u(m, off, b, 25);
                b += 25;
                long ppr1 = s(m, off, b, 20);
                b += 20;
                int lock1 = (int) u(m, off, b, 7);
                b += 7;
                int amb = 0;
                double cn0L1 = 0;
                if (tipo == 1010 || tipo == 1012) {
                    amb = (int) u(m, off, b, 7);
                    b += 7;
                    cn0L1 = u(m, off, b, 8) * 0.25;
                    b += 8;
                }
                boolean l2 = tipo == 1011 || tipo == 1012;
                int flag2 = 0, lock2 = 0, cnr2 = 0;
                long pr2 = -8192, ppr2 = -524288;
                double cn0L2 = 0;
                if (l2) {
                    flag2 = (int) u(m, off, b, 2);
                    b += 2;
                    pr2 = s(m, off, b, 14);
                    b += 14;
                    ppr2 = s(m, off, b, 20);
                    b += 20;
                    lock2 = (int) u(m, off, b, 7);
                    b += 7;
                    if (tipo == 1012) {
                        cnr2 = (int) u(m, off, b, 8);
                        b += 8;
                        cn0L2 = cnr2 * 0.25;
                    }
                }
                // The slot is checked only after every field was read, so b stays aligned with the
                // next satellite's block.
                if (slot <= 0 || slot >= fcn.length) {
                    continue;
                }
                int f = frq - 7; // canal de frecuencia
                // A channel field of 20 or less stores channels -7..13 for this slot, before the
                // frequencies below are looked up.
                if (frq <= 20) fcn[slot] = f;
                double real = pr1 * 0.02 + amb * PRUNIT_GLO;
                Senal o1 = new Senal(flag != 0 ? "1P" : "1C", 1);
                o1.c = real;
                double frec1 = frecuencia(GLO, "1C", fcnDe(slot));
                double frec2 = frecuencia(GLO, "2C", fcnDe(slot));
                if (ppr1 != -524288 && frec1 > 0) {
                    double wl1 = CLUZ / frec1;
                    o1.l = ajusteFase(llave(GLO, slot, "1-"), ppr1 * 0.0005 / wl1) + real / wl1;
                }
                if (cn0L1 > 0) {
                    o1.s = cn0L1;
                }
                o1.lli = perdida(llave(GLO, slot, o1.cod), ms, bloqueoLegado(lock1)) ? 1 : 0;
                agregar(ms, GLO, slot, o1);
                if (l2) {
                    Senal o2 = new Senal(flag2 != 0 ? "2P" : "2C", 1);
                    if (pr2 != -8192) {
                        o2.c = pr2 * 0.02 + real;
                    }
                    if (ppr2 != -524288 && frec2 > 0) {
                        double wl2 = CLUZ / frec2;
                        o2.l = ajusteFase(llave(GLO, slot, "2-"), ppr2 * 0.0005 / wl2) + real / wl2;
                    }
                    if (cn0L2 > 0) {
                        o2.s = cn0L2;
                    }
                    o2.lli = perdida(llave(GLO, slot, o2.cod), ms, bloqueoLegado(lock2)) ? 1 : 0;
                    agregar(ms, GLO, slot, o2);
                }
            }
        }

        // ------------------- receptor, antena y sesgos de codigo Glonass

        private void arp(byte[] m, int off, int n, int tipo) {
            // 1005 needs 152 bits and 1006 needs 168 bits, the latter for the extra 16-bit height.
            if (n * 8 < (tipo == 1005 ? 152 : 168)) {
                return;
            }
            estacion.id = (int) u(m, off, 12, 12);
            double x = s(m, off, 34, 38) * 1e-4, y = s(m, off, 74, 38) * 1e-4, z = s(m, off, 114, 38) * 1e-4;
            // Positions closer than 6000 km to the Earth's centre, such as all zeros, do not mark
            // the ARP as present.
            if (Math.sqrt(x * x + y * y + z * z) < 6e6) {
                return;
            }
            estacion.hayArp = true;
            estacion.x = x;
            estacion.y = y;
            estacion.z = z;
            if (tipo == 1006) {
                // Antenna height in 0.1 mm units.
                estacion.altura = u(m, off, 152, 16) * 1e-4;
            }
        }

        /**
         * Reads len bytes as characters and turns anything outside printable ASCII into a space.
         */
        private static String texto(byte[] m, int off, int b, int len) {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < len; i++) {
                int c = (int) u(m, off, b + i * 8, 8);
                s.append(c >= 32 && c < 127 ? (char) c : ' ');
            }
            return s.toString();
        }

        /**
         * Reads length-prefixed strings in order: antenna descriptor and setup id, then the
         * antenna serial (1008/1033), then receiver, firmware and receiver serial (1033).
         * Truncated data stops silently, keeping whatever was already read. The antenna text is
         * stored untrimmed, because antenaIgs uses its raw length and column 16 to recognise IGS
         * form.
         */
        private void descriptor(byte[] m, int off, int n, int tipo) {
            int largo = n * 8, b = 32;
            if (b > largo) {
                return;
            }
            int len = (int) u(m, off, 24, 8);
            if (b + len * 8 + 8 > largo) {
                return;
            }
            String antena = texto(m, off, b, len);
            b += len * 8;
            int setup = (int) u(m, off, b, 8);
            b += 8;
            if (antena.trim().length() > 0) {
                estacion.antena = antena;
            }
            estacion.setup = setup;
            if (tipo == 1007 || b + 8 > largo) {
                return;
            }
            len = (int) u(m, off, b, 8);
            b += 8;
            if (b + len * 8 > largo) {
                return;
            }
            String serie = texto(m, off, b, len).trim();
            b += len * 8;
            if (serie.length() > 0) {
                estacion.antenaSerie = serie;
            }
            if (tipo != 1033 || b + 8 > largo) {
                return;
            }
            len = (int) u(m, off, b, 8);
            b += 8;
            if (b + len * 8 > largo) {
                return;
            }
            String rec = texto(m, off, b, len).trim();
            b += len * 8;
            if (rec.length() > 0) {
                estacion.receptor = rec;
            }
            if (b + 8 > largo) {
                return;
            }
            len = (int) u(m, off, b, 8);
            b += 8;
            if (b + len * 8 > largo) {
                return;
            }
            String fw = texto(m, off, b, len).trim();
            b += len * 8;
            if (fw.length() > 0) {
                estacion.firmware = fw;
            }
            if (b + 8 > largo) {
                return;
            }
            len = (int) u(m, off, b, 8);
            b += 8;
            if (b + len * 8 > largo) {
                return;
            }
            String recSerie = texto(m, off, b, len).trim();
            if (recSerie.length() > 0) {
                estacion.receptorSerie = recSerie;
            }
        }

        /** Sesgo de codigo Glonass (mensaje 1230). Valor nulo RTCM: -32768. */
        private void sesgos(byte[] m, int off, int n) {
            // A 4-bit mask at bit 28 chooses which biases follow. Mask bit 3 maps to index 0
            // (C1C). Each value is a signed 16-bit count of 0.02 m.
            if (n * 8 < 32) {
                return;
            }
            int mask = (int) u(m, off, 28, 4), b = 32;
            for (int i = 0; i < 4; i++) {
                if ((mask & (1 << (3 - i))) == 0) {
                    continue;
                }
                if (b + 16 > n * 8) {
                    return;
                }
                long v = s(m, off, b, 16);
                b += 16;
                if (v != -32768) {
                    sesgoGlo[i] = v * 0.02;
                }
            }
        }

        // ---------------------------------- decodificadores de efemerides

        private static final double[] URA = {2.0, 2.8, 4.0, 5.7, 8.0, 11.3, 16.0, 32.0, 64.0, 128.0, 256.0, 512.0,
                1024.0, 2048.0, 4096.0, 8192.0};

        /**
         * Indices 0..14 come from the table. Negative values and 15 or more report 8192 m.
         */
        static double ura(int indice) {
            return indice < 0 || indice >= 15 ? 8192.0 : URA[indice];
        }

        /**
         * Piecewise SISA in metres. For example, 60 gives 0.5+10*0.02 = 0.7 and 110 gives
         * 2+10*0.16 = 3.6. Negative or above 125 gives -1.
         */
        static double sisa(int indice) {
            return indice < 0 ? -1 : indice <= 49 ? indice * 0.01 : indice <= 74 ? 0.5 + (indice - 50) * 0.02
                    : indice <= 99 ? 1 + (indice - 75) * 0.04 : indice <= 125 ? 2 + (indice - 100) * 0.16 : -1;
        }

        /**
         * Expands a broadcast week number that wraps at corte to the full week nearest the week of
         * ahora. Example: corte 1024, ahora in week 2300 and broadcast 252 give
         * delta=round(2048/1024)=2, so week 2300.
         */
        private int semanaCercana(int modulo, int corte) {
            long sem = Math.floorDiv(ahora, SEMANA), delta = Math.round((double) (sem - modulo) / corte);
            return (int) (modulo + delta * corte);
        }

        /**
         * Moves the week by one when toe would fall more than half a week from ahora. An ephemeris
         * with a late-week toe received just after a rollover therefore stays in the previous
         * week.
         */
        private int semanaToe(int sem, double toes) {
            long t = sem * SEMANA + Math.round(toes * SEGUNDO) - ahora;
            if (t < -SEMANA / 2) {
                sem++;
            } else if (t >= SEMANA / 2) {
                sem--;
            }
            return sem;
        }

        private void efemGps(byte[] m, int off, int n) {
            // 488 bits are required. Fields are read in message order and scaled to seconds,
            // metres or radians. The PRN is validated only after everything is read.
            if (n * 8 < 488) {
                return;
            }
            int b = 12;
            Efem e = new Efem();
            int indiceUra, vgps, prn;
            double toc;
            prn = (int) u(m, off, b, 6);
            b += 6;
            vgps = (int) u(m, off, b, 10);
            b += 10;
            indiceUra = (int) u(m, off, b, 4);
            b += 4;
            e.codigo = u(m, off, b, 2);
            b += 2;
            e.idot = s(m, off, b, 14) * P2_43 * SC2RAD;
            b += 14;
            e.iode = u(m, off, b, 8);
            b += 8;
            toc = u(m, off, b, 16) * 16;
            b += 16;
            e.f2 = s(m, off, b, 8) * P2_55;
            b += 8;
            e.f1 = s(m, off, b, 16) * P2_43;
            b += 16;
            e.f0 = s(m, off, b, 22) * P2_31;
            b += 22;
            e.iodc = u(m, off, b, 10);
            b += 10;
            e.crs = s(m, off, b, 16) * P2_5;
            b += 16;
            e.deln = s(m, off, b, 16) * P2_43 * SC2RAD;
            b += 16;
            e.m0 = s(m, off, b, 32) * P2_31 * SC2RAD;
            b += 32;
            e.cuc = s(m, off, b, 16) * P2_29;
            b += 16;
            e.e = u(m, off, b, 32) * P2_33;
            b += 32;
            e.cus = s(m, off, b, 16) * P2_29;
            b += 16;
            e.raizA = u(m, off, b, 32) * P2_19;
            b += 32;
            e.toes = u(m, off, b, 16) * 16;
            b += 16;
            e.cic = s(m, off, b, 16) * P2_29;
            b += 16;
            e.omg0 = s(m, off, b, 32) * P2_31 * SC2RAD;
            b += 32;
            e.cis = s(m, off, b, 16) * P2_29;
            b += 16;
            e.i0 = s(m, off, b, 32) * P2_31 * SC2RAD;
            b += 32;
            e.crc = s(m, off, b, 16) * P2_5;
            b += 16;
            e.omg = s(m, off, b, 32) * P2_31 * SC2RAD;
            b += 32;
            e.omgd = s(m, off, b, 24) * P2_43 * SC2RAD;
            b += 24;
            e.tgd0 = s(m, off, b, 8) * P2_31;
            b += 8;
            e.salud = u(m, off, b, 6);
            b += 6;
            e.bandera = u(m, off, b, 1);
            b += 1;
            // A set bit gives 6, otherwise 4. The value is written as the last item of the final
            // navigation row.
            e.ajuste = u(m, off, b, 1) != 0 ? 6 : 4;
            if (prn < 1 || prn > 32) {
                return;
            }
            e.sis = GPS;
            e.num = prn;
            e.precision = ura(indiceUra);
            e.semana = semanaToe(semanaCercana(vgps, 1024), e.toes);
            completar(e, toc, 0);
        }

        private void efemQzs(byte[] m, int off, int n) {
            if (n * 8 < 485) {
                return;
            }
            int b = 12;
            Efem e = new Efem();
            int indiceUra, vgps, prn;
            double toc;
            // The 4-bit QZSS id counts from 0, so 1 is added to it.
            prn = (int) u(m, off, b, 4) + 1;
            b += 4;
            toc = u(m, off, b, 16) * 16;
            b += 16;
            e.f2 = s(m, off, b, 8) * P2_55;
            b += 8;
            e.f1 = s(m, off, b, 16) * P2_43;
            b += 16;
            e.f0 = s(m, off, b, 22) * P2_31;
            b += 22;
            e.iode = u(m, off, b, 8);
            b += 8;
            e.crs = s(m, off, b, 16) * P2_5;
            b += 16;
            e.deln = s(m, off, b, 16) * P2_43 * SC2RAD;
            b += 16;
            e.m0 = s(m, off, b, 32) * P2_31 * SC2RAD;
            b += 32;
            e.cuc = s(m, off, b, 16) * P2_29;
            b += 16;
            e.e = u(m, off, b, 32) * P2_33;
            b += 32;
            e.cus = s(m, off, b, 16) * P2_29;
            b += 16;
            e.raizA = u(m, off, b, 32) * P2_19;
            b += 32;
            e.toes = u(m, off, b, 16) * 16;
            b += 16;
            e.cic = s(m, off, b, 16) * P2_29;
            b += 16;
            e.omg0 = s(m, off, b, 32) * P2_31 * SC2RAD;
            b += 32;
            e.cis = s(m, off, b, 16) * P2_29;
            b += 16;
            e.i0 = s(m, off, b, 32) * P2_31 * SC2RAD;
            b += 32;
            e.crc = s(m, off, b, 16) * P2_5;
            b += 16;
            e.omg = s(m, off, b, 32) * P2_31 * SC2RAD;
            b += 32;
            e.omgd = s(m, off, b, 24) * P2_43 * SC2RAD;
            b += 24;
            e.idot = s(m, off, b, 14) * P2_43 * SC2RAD;
            b += 14;
            e.codigo = u(m, off, b, 2);
            b += 2;
            vgps = (int) u(m, off, b, 10);
            b += 10;
            indiceUra = (int) u(m, off, b, 4);
            b += 4;
            e.salud = u(m, off, b, 6);
            b += 6;
            e.tgd0 = s(m, off, b, 8) * P2_31;
            b += 8;
            e.iodc = u(m, off, b, 10);
            b += 10;
            e.ajuste = u(m, off, b, 1);
            e.bandera = 1;
            e.sis = QZS;
            e.num = prn;
            e.precision = ura(indiceUra);
            e.semana = semanaToe(semanaCercana(vgps, 1024), e.toes);
            completar(e, toc, 0);
        }

        private void efemGal(byte[] m, int off, int n, int tipo) {
            if (n * 8 < (tipo == 1045 ? 496 : 504)) {
                return;
            }
            int b = 12;
            Efem e = new Efem();
            int prn, vgal, indiceSisa;
            double toc;
            prn = (int) u(m, off, b, 6);
            b += 6;
            vgal = (int) u(m, off, b, 12);
            b += 12;
            e.iode = u(m, off, b, 10);
            b += 10;
            indiceSisa = (int) u(m, off, b, 8);
            b += 8;
            e.idot = s(m, off, b, 14) * P2_43 * SC2RAD;
            b += 14;
            // Galileo clock and ephemeris reference times are in 60 s units.
            toc = u(m, off, b, 14) * 60;
            b += 14;
            e.f2 = s(m, off, b, 6) * P2_59;
            b += 6;
            e.f1 = s(m, off, b, 21) * P2_46;
            b += 21;
            e.f0 = s(m, off, b, 31) * P2_34;
            b += 31;
            e.crs = s(m, off, b, 16) * P2_5;
            b += 16;
            e.deln = s(m, off, b, 16) * P2_43 * SC2RAD;
            b += 16;
            e.m0 = s(m, off, b, 32) * P2_31 * SC2RAD;
            b += 32;
            e.cuc = s(m, off, b, 16) * P2_29;
            b += 16;
            e.e = u(m, off, b, 32) * P2_33;
            b += 32;
            e.cus = s(m, off, b, 16) * P2_29;
            b += 16;
            e.raizA = u(m, off, b, 32) * P2_19;
            b += 32;
            e.toes = u(m, off, b, 14) * 60;
            b += 14;
            e.cic = s(m, off, b, 16) * P2_29;
            b += 16;
            e.omg0 = s(m, off, b, 32) * P2_31 * SC2RAD;
            b += 32;
            e.cis = s(m, off, b, 16) * P2_29;
            b += 16;
            e.i0 = s(m, off, b, 32) * P2_31 * SC2RAD;
            b += 32;
            e.crc = s(m, off, b, 16) * P2_5;
            b += 16;
            e.omg = s(m, off, b, 32) * P2_31 * SC2RAD;
            b += 32;
            e.omgd = s(m, off, b, 24) * P2_43 * SC2RAD;
            b += 24;
            e.tgd0 = s(m, off, b, 10) * P2_32;
            b += 10;
            if (tipo == 1045) {
                // The health bits are packed differently for 1045 and 1046, and each type sets its
                // own fixed data-source value in codigo.
                e.salud = (u(m, off, b, 2) << 4) + (u(m, off, b + 2, 1) << 3);
                e.codigo = 0x102;
            } else {
                e.tgd1 = s(m, off, b, 10) * P2_32;
                b += 10;
                e.salud = (u(m, off, b, 2) << 7) + (u(m, off, b + 2, 1) << 6)
                        + (u(m, off, b + 3, 2) << 1) + u(m, off, b + 5, 1);
                e.codigo = 0x205;
            }
            if (prn < 1 || prn > 36) {
                return;
            }
            e.sis = GAL;
            e.num = prn;
            e.precision = sisa(indiceSisa);
            e.iodc = e.iode;
            // semana Galileo + 1024 = semana GPS, con ciclo de 4096; se toma la mas cercana a ahora
            e.semana = semanaToe(semanaCercana(vgal + 1024, 4096), e.toes);
            completar(e, toc, 0);
        }

        private void efemBds(byte[] m, int off, int n) {
            if (n * 8 < 511) {
                return;
            }
            int b = 12;
            Efem e = new Efem();
            int prn, vbds, indiceUra;
            double toc;
            prn = (int) u(m, off, b, 6);
            b += 6;
            vbds = (int) u(m, off, b, 13);
            b += 13;
            indiceUra = (int) u(m, off, b, 4);
            b += 4;
            e.idot = s(m, off, b, 14) * P2_43 * SC2RAD;
            b += 14;
            e.iode = u(m, off, b, 5);
            b += 5;
            toc = u(m, off, b, 17) * 8;
            b += 17;
            e.f2 = s(m, off, b, 11) * P2_66;
            b += 11;
            e.f1 = s(m, off, b, 22) * P2_50;
            b += 22;
            e.f0 = s(m, off, b, 24) * P2_33;
            b += 24;
            e.iodc = u(m, off, b, 5);
            b += 5;
            e.crs = s(m, off, b, 18) * P2_6;
            b += 18;
            e.deln = s(m, off, b, 16) * P2_43 * SC2RAD;
            b += 16;
            e.m0 = s(m, off, b, 32) * P2_31 * SC2RAD;
            b += 32;
            e.cuc = s(m, off, b, 18) * P2_31;
            b += 18;
            e.e = u(m, off, b, 32) * P2_33;
            b += 32;
            e.cus = s(m, off, b, 18) * P2_31;
            b += 18;
            e.raizA = u(m, off, b, 32) * P2_19;
            b += 32;
            e.toes = u(m, off, b, 17) * 8;
            b += 17;
            e.cic = s(m, off, b, 18) * P2_31;
            b += 18;
            e.omg0 = s(m, off, b, 32) * P2_31 * SC2RAD;
            b += 32;
            e.cis = s(m, off, b, 18) * P2_31;
            b += 18;
            e.i0 = s(m, off, b, 32) * P2_31 * SC2RAD;
            b += 32;
            e.crc = s(m, off, b, 18) * P2_6;
            b += 18;
            e.omg = s(m, off, b, 32) * P2_31 * SC2RAD;
            b += 32;
            e.omgd = s(m, off, b, 24) * P2_43 * SC2RAD;
            b += 24;
            e.tgd0 = s(m, off, b, 10) * 1e-10;
            b += 10;
            e.tgd1 = s(m, off, b, 10) * 1e-10;
            b += 10;
            e.salud = u(m, off, b, 1);
            if (prn < 1 || prn > 63) {
                return;
            }
            e.sis = BDS;
            e.num = prn;
            e.precision = ura(indiceUra);
            // la semana BDS cuenta desde la semana GPS 1356 y su hora va 14 s atras
            long ahoraGuardada = ahora;
            ahora = ahoraGuardada - 14_000L - 820_108_800_000L;
            try {
                e.semana = semanaToe(semanaCercana(vbds, 8192), e.toes);
            } finally {
                ahora = ahoraGuardada;
            }
            // Moves BeiDou week and seconds back to GPS milliseconds: 1356 weeks * 604,800,000 =
            // 820,108,800,000 ms, plus the 14 s. For example, BeiDou week 0 at 0 s becomes
            // 820,108,814,000.
            completar(e, toc, 820_108_800_000L + 14_000);
        }

        private void completar(Efem e, double toc, long corrimiento) {
            // toe and toc become absolute GPS milliseconds, and ttr records the time at decoding.
            // Navigation output later uses all three.
            e.toe = e.semana * SEMANA + Math.round(e.toes * SEGUNDO) + corrimiento;
            e.toc = e.semana * SEMANA + Math.round(toc * SEGUNDO) + corrimiento;
            e.ttr = ahora;
            salida.efemeride(e);
        }

        private void efemGlo(byte[] m, int off, int n) {
            // 360 bits are required. Fields not used by the output are skipped by advancing b.
            if (n * 8 < 360) {
                return;
            }
            int b = 12;
            EfemGlo e = new EfemGlo();
            int slot, horas, minutos, segundos, tb;
            slot = (int) u(m, off, b, 6);
            b += 6;
            e.fcn = (int) u(m, off, b, 5) - 7;
            b += 5;
            b += 4;
            horas = (int) u(m, off, b, 5);
            b += 5;
            minutos = (int) u(m, off, b, 6);
            b += 6;
            segundos = (int) u(m, off, b, 1) * 30;
            b += 1;
            e.salud = (int) u(m, off, b, 1);
            b += 1;
            b++;
            tb = (int) u(m, off, b, 7);
            b += 7;
            for (int i = 0; i < 3; i++) {
                // Velocity, position and acceleration are interleaved per axis, in sign-magnitude,
                // and scaled from km units to metres.
                e.vel[i] = g(m, off, b, 24) * P2_20 * 1e3;
                b += 24;
                e.pos[i] = g(m, off, b, 27) * P2_11 * 1e3;
                b += 27;
                e.acc[i] = g(m, off, b, 5) * P2_30 * 1e3;
                b += 5;
            }
            b++;
            e.gamn = g(m, off, b, 11) * P2_40;
            b += 11;
            b += 3;
            e.taun = g(m, off, b, 22) * P2_30;
            b += 22;
            b += 5;
            e.edad = (int) u(m, off, b, 5);
            if (slot < 1 || slot >= fcn.length) {
                return;
            }
            e.num = slot;
            // Channels -7..13 are recorded for the slot, so later observations can use them.
            if (e.fcn >= -7 && e.fcn <= 13) {
                fcn[slot] = e.fcn;
            }
            // tk y tb van en hora de Moscu (UTC + 3 h); se situan en el dia UTC mas cercano a ahora
            long utc = ahora - saltosGps(ahora) * SEGUNDO;
            long diaUtc = Math.floorDiv(utc, DIA) * DIA;
            long dentro = utc - diaUtc;
            // tk hours, minutes and 30 s flag give Moscow time. Subtracting 3 h gives UTC, which
            // is then placed on the UTC day nearest ahora and converted to GPS.
            e.tof = gpsDeUtc(cercaDe((horas * 3600L + minutos * 60L + segundos) * SEGUNDO - 3 * HORA, dentro) + diaUtc);
            // tb is in 15-minute units. For example, tb=40 gives 36,000 s, which is 10:00 Moscow
            // or 07:00 UTC.
            e.toe = gpsDeUtc(cercaDe(tb * 900 * SEGUNDO - 3 * HORA, dentro) + diaUtc);
            salida.efemerideGlo(e);
        }

        /**
         * Shifts a time of day by one day when needed so that it lies within half a day of refUtc.
         */
        private static long cercaDe(long candidato, long refUtc) {
            long t = candidato;
            if (t < refUtc - DIA / 2) {
                t += DIA;
            } else if (t > refUtc + DIA / 2) {
                t -= DIA;
            }
            return t;
        }

        private static long gpsDeUtc(long tutc) {
            return tutc + saltosUtc(tutc) * SEGUNDO;
        }
    }

    // ================================ estructuras de salida

    static final class Epoca {
        /**
         * GPS-scale milliseconds of the epoch.
         */
        final long t;
        /**
         * Keyed by PUESTO rank*100+number, so iterating visits systems in rank order and then
         * satellites in number order. Output follows this order.
         */
        final TreeMap<Integer, Sat> sats = new TreeMap<>();

        Epoca(long t) {
            this.t = t;
        }

        /**
         * When the same code arrives twice in one epoch, the newer one replaces the old if its
         * nivel is at least as high. MSM data (family 4-7) therefore overrides legacy data (nivel
         * 1), but not the reverse.
         */
        void agregar(int sis, int num, Senal s) {
            int clave = PUESTO[sis] * 100 + num;
            Sat sat = sats.get(clave);
            if (sat == null) {
                sat = new Sat(sis, num);
                sats.put(clave, sat);
            }
            // si una senal llega dos veces en la misma epoca, queda la de nivel mayor o igual
            for (int i = 0; i < sat.senales.size(); i++) {
                Senal q = sat.senales.get(i);
                if (q.cod.equals(s.cod)) {
                    if (s.nivel >= q.nivel) {
                        sat.senales.set(i, s);
                    }
                    return;
                }
            }
            sat.senales.add(s);
        }
    }

    static final class Sat {
        final int sis, num;
        final ArrayList<Senal> senales = new ArrayList<>(4);

        Sat(int sis, int num) {
            this.sis = sis;
            this.num = num;
        }

        /**
         * Linear search. A satellite holds only a few signals.
         */
        Senal senal(String cod) {
            for (int i = 0; i < senales.size(); i++) {
                if (senales.get(i).cod.equals(cod)) {
                    return senales.get(i);
                }
            }
            return null;
        }
    }

    /** Una medicion: seudorrango c (m), fase l (ciclos), Doppler d (Hz) y C/N0 s (dB-Hz). */
    static final class Senal {
        /**
         * Bit 0 is loss of lock and bit 1 is the half-cycle flag. Observaciones may add bit 0
         * carried from skipped epochs.
         */
        int lli;
        double c = Double.NaN, l = Double.NaN, d = Double.NaN, s = Double.NaN;
        final String cod;
        /**
         * Source level: MSM family 4-7, or 1 for legacy messages.
         */
        final int nivel;

        Senal(String cod, int nivel) {
            this.cod = cod;
            this.nivel = nivel;
        }
    }

    // =============================================== inventario de senales

    /** Lo que aparece en el archivo y la comprobacion del Doppler. */
    final static class Inventario implements Decodificador.Salida {
        final Opciones op;
        /**
         * Per system, each code maps to the OR of flag bits seen (1 code, 2 phase, 4 Doppler, 8
         * strength). The header sorts the keys itself.
         */
        final List<LinkedHashMap<String, Integer>> codigos = new ArrayList<>();
        final List<TreeSet<Integer>> sats = new ArrayList<>();
        int epocas;
        /**
         * primera and ultima bound the used epochs. anterior and dtMin track spacing for the
         * interval and for gap detection.
         */
        long primera = Long.MAX_VALUE, ultima = Long.MIN_VALUE, anterior = Long.MIN_VALUE, dtMin = Long.MAX_VALUE;
        final List<long[]> cortes = new ArrayList<>();
        final LinkedHashMap<String, Efem> efem = new LinkedHashMap<>();
        final LinkedHashMap<String, EfemGlo> efemGlo = new LinkedHashMap<>();
        /**
         * Output interval in milliseconds, from op.intervalo.
         */
        final long intervaloMs;

        Inventario(Opciones op) {
            this.op = op;
            intervaloMs = op.intervalo * SEGUNDO;
            for (int i = 0; i < NSIS; i++) {
                codigos.add(new LinkedHashMap<>());
                sats.add(new TreeSet<>());
            }
        }

        @Override
        public void epoca(Epoca e) {
            // The range filter comes first. Doppler voting then sees every in-range epoch, before
            // interval decimation, so it uses the full data rate.
            if (!enRango(op, e.t)) return;
            votar(e);
            if (!enIntervalo(intervaloMs, e.t)) return;
            boolean usada = false;
            for (Sat sat : e.sats.values()) {
                if (!va(op, sat.sis)) continue;
                LinkedHashMap<String, Integer> m = codigos.get(sat.sis);
                boolean conMedicion = false;
                for (Senal o : sat.senales) {
                    int flags = (Double.isNaN(o.c) ? 0 : 1) | (Double.isNaN(o.l) ? 0 : 2)
                            | (Double.isNaN(o.d) ? 0 : 4) | (Double.isNaN(o.s) ? 0 : 8);
                    // A signal with no value at all adds nothing, and a satellite without any
                    // value does not count as observed.
                    if (flags != 0) {
                        Integer previo = m.get(o.cod);
                        m.put(o.cod, (previo == null ? 0 : previo) | flags);
                        conMedicion = true;
                    }
                }
                if (conMedicion) {
                    sats.get(sat.sis).add(sat.num);
                    usada = true;
                }
            }
            if (!usada) return;
            epocas++;
            if (e.t < primera) primera = e.t;
            if (e.t > ultima) ultima = e.t;
            if (anterior != Long.MIN_VALUE) {
                long dt = e.t - anterior;
                if (dt > 0 && dt < dtMin) dtMin = dt;
                // A gap is recorded when dt exceeds max(5 s, twice the larger of the interval and
                // the smallest spacing). With 1 s data that means over 5 s, and at 30 s it means
                // over 60 s. dtMin is updated before the comparison.
                if (dt > Math.max(5_000L, Math.max(intervaloMs, dtMin == Long.MAX_VALUE ? 0 : dtMin) * 2))
                    cortes.add(new long[]{anterior, e.t});
            }
            anterior = e.t;
        }

        /**
         * Per-signal key mapped to {time, phase, Doppler} of the previous epoch.
         */
        private final HashMap<Long, double[]> previo = new HashMap<>();
        // hora de la ultima epoca recibida, este o no dentro del intervalo; tras una pausa
        // larga se olvidan las fases anteriores
        private long ultimaRecibida = Long.MIN_VALUE;
        private static final long PAUSA = MINUTO;

        /** Vota el signo del Doppler frente a la variacion de la fase. */
        private void votar(Epoca e) {
            // After more than 60 s without any epoch, previous phases are forgotten, so
            // differences never span the pause.
            if (ultimaRecibida != Long.MIN_VALUE && e.t - ultimaRecibida > PAUSA) previo.clear();
            ultimaRecibida = e.t;
            for (Sat sat : e.sats.values()) {
                for (Senal o : sat.senales) {
                    long llave = ((long) (sat.sis * 100 + sat.num) << 16) | (o.cod.charAt(0) << 8) | o.cod.charAt(1);
                    if (Double.isNaN(o.l) || Double.isNaN(o.d)) {
                        // A signal missing phase or Doppler breaks its chain, and the next
                        // difference starts fresh.
                        previo.remove(llave);
                        continue;
                    }
                    double[] ant = previo.get(llave);
                    // A pair is compared only if the current measurement has no slip flag.
                    if (ant != null && (o.lli & 1) == 0) {
                        double dt = (e.t - ant[0]) / 1000.0;
                        // The ratio of phase change per second to the mean Doppler of the two
                        // epochs is computed only for Doppler of 50 Hz or more, so small values do
                        // not produce unstable ratios. As phase is built here from range, a
                        // correct sign gives about -1. For example, phase falling 2000 cycles in 1
                        // s with +2000 Hz gives -1, which votes in slot 1.
                        double med = (o.d + ant[2]) / 2;
                        if (dt > 0 && dt <= 60 && Math.abs(med) >= 50) {
                            double relac = (o.l - ant[1]) / dt / med;
                            // Only ratios with magnitude between 0.5 and 2 vote, which discards
                            // pairs with bad phase or Doppler.
                            if (Math.abs(relac) > 0.5 && Math.abs(relac) < 2.0) {
                                // Votes are kept per system letter and code, e.g. "G1C".
                                String clave = LETRA[sat.sis] + o.cod;
                                int[] cuenta = votos.get(clave);
                                if (cuenta == null) votos.put(clave, cuenta = new int[2]);
                                cuenta[relac > 0 ? 0 : 1]++;
                            }
                        }
                    }
                    if (ant == null) previo.put(llave, new double[]{e.t, o.l, o.d});
                    else { ant[0] = e.t; ant[1] = o.l; ant[2] = o.d; }
                }
            }
        }

        final TreeMap<String, int[]> votos = new TreeMap<>();
        final List<String> senalesInvertidas = new ArrayList<>();

        /** Decide que signos corregir en el Doppler y marca el resultado. */
        boolean[] decidirDoppler(Resultado res) {
            boolean alguno = false;
            for (int s = 0; s < NSIS; s++) {
                for (int flags : codigos.get(s).values()) {
                    if ((flags & 4) != 0) alguno = true;
                }
            }
            if (!alguno) {
                res.doppler = "sin_doppler";
                return null;
            }
            // una senal se da por invertida si al menos el 90 % de 20 o mas votos lo indica
            List<String> invertir = new ArrayList<>();
            boolean algunoOk = false;
            for (Map.Entry<String, int[]> x : votos.entrySet()) {
                int pos = x.getValue()[0], neg = x.getValue()[1], n = pos + neg;
                // A key needs at least 20 votes, 90 % of them one way. For example, 19 of 20
                // positive votes invert it.
                if (n >= 20 && pos >= 0.9 * n) invertir.add(x.getKey());
                else if (n >= 20 && neg >= 0.9 * n) algunoOk = true;
            }
            if (invertir.isEmpty()) {
                res.doppler = algunoOk ? "bien" : "sin_comprobar";
                return null;
            }
            res.dopplerInvertido.addAll(invertir);
            // If no signal was confirmed correct, every system is inverted. Otherwise only the
            // listed signals are inverted, by letter and code.
            if (!algunoOk) {
                res.doppler = "corregido";
                boolean[] todo = new boolean[NSIS]; // se invierten todos los sistemas
                Arrays.fill(todo, true);
                return todo;
            }
            res.doppler = "corregido_parte";
            senalesInvertidas.addAll(invertir);
            return new boolean[NSIS]; // se decide por senal al escribir
        }

        @Override
        public void efemeride(Efem e) {
            if (!op.sistemas[e.sis]) {
                return;
            }
            // Duplicates are detected by system, number, toe, IODE and data source, and the first
            // copy received is kept.
            String clave = e.sis + "|" + e.num + "|" + e.toe + "|" + (long) e.iode + "|" + (long) e.codigo;
            if (!efem.containsKey(clave)) {
                efem.put(clave, e);
            }
        }

        @Override
        public void efemerideGlo(EfemGlo e) {
            if (!op.sistemas[GLO]) {
                return;
            }
            // GLONASS duplicates are detected by slot and toe.
            String clave = e.num + "|" + e.toe;
            if (!efemGlo.containsKey(clave)) {
                efemGlo.put(clave, e);
            }
        }
    }

    /**
     * Cabecera del observacion. La version 2.11 usa una lista unica de tipos para todas las
     * constelaciones, con las fuentes de cada una elegidas por banda; la version 3.04 lleva una
     * lista propia por constelacion.
     */
    final static class Cabecera {
        final Opciones op;
        final List<String> comentarios = new ArrayList<>();
        final String[][] tipos = new String[NSIS][];
        String[] tipos211 = new String[0];
        final TreeMap<Integer, Integer> glonass = new TreeMap<>();
        final double[] sesgoGlo;
        final Estacion est;
        final long primera, ultima;
        long intervaloMs;
        final boolean doppler;
        final int saltos;
        double altura;
        double[] marca;

        Cabecera(Opciones op, Inventario inv, Decodificador decodificador, boolean[] invertir) {
            this.op = op;
            this.primera = inv.primera;
            this.ultima = inv.ultima;
            this.sesgoGlo = decodificador.sesgoGlo;
            this.est = decodificador.estacion;
            this.saltos = saltosGps(inv.primera);
            long dt = inv.dtMin == Long.MAX_VALUE ? 0 : inv.dtMin;
            // The header interval is the larger of the requested interval and the smallest
            // observed spacing. For example, 1 s requested on 5 s data gives 5 s, and an interval
            // of 0 gives the data spacing.
            this.intervaloMs = Math.max(op.intervalo * SEGUNDO, dt);
            boolean haDoppler = false;

            for (int s = 0; s < NSIS; s++) {
                LinkedHashMap<String, Integer> m = inv.codigos.get(s);
                List<String> orden = new ArrayList<>(m.keySet());
                final int s2 = s;
                // Sorts codes by their band's position in BANDAS, then by MSM signal id from
                // ORDEN_COD. For GPS, band 1 comes before 2 and 5, and within band 2, 2W (id 10)
                // comes before 2L (id 16).
                Collections.sort(orden, new Comparator<String>() {
                    public int compare(String a, String b) {
                        int ia = BANDAS[s2].indexOf(a.charAt(0)), ib = BANDAS[s2].indexOf(b.charAt(0));
                        if (ia != ib) {
                            if (ia < 0) ia = 99;
                            if (ib < 0) ib = 99;
                            return ia - ib;
                        }
                        Integer x = ORDEN_COD.get(s2 + a), y = ORDEN_COD.get(s2 + b);
                        return (x == null ? 99 : x) - (y == null ? 99 : y);
                    }
                });
                List<String> lista = new ArrayList<>();
                for (String cod : orden) {
                    int flags = m.get(cod);
                    // Within each code, types are listed as C, L, D, S, and only those whose flag
                    // was seen.
                    if ((flags & 1) != 0) lista.add("C" + cod);
                    if ((flags & 2) != 0) lista.add("L" + cod);
                    if ((flags & 4) != 0) {
                        lista.add("D" + cod);
                        haDoppler = true;
                    }
                    if ((flags & 8) != 0) lista.add("S" + cod);
                }
                tipos[s] = lista.toArray(new String[0]);
            }
            this.doppler = haDoppler;

            // A 2.11 type is kept when some included system has one of its source codes with the
            // flag of that observable.
            if (op.version < 300) {
                List<String> u = new ArrayList<>();
                for (String t : TIPOS_211) {
                    boolean usado = false;
                    for (int s = 0; s < NSIS && !usado; s++) {
                        if (!va(op, s)) continue;
                        Map<String, Integer> m = inv.codigos.get(s);
                        for (String cod : fuentes211(s, t)) {
                            Integer flags = m.get(cod);
                            if (flags != null && (flags & bitTipo(t.charAt(0))) != 0) {
                                usado = true;
                                break;
                            }
                        }
                    }
                    if (usado) u.add(t);
                }
                tipos211 = u.toArray(new String[0]);
            }
            // Only GLONASS slots that were observed and have a known channel are listed.
            for (int sv : inv.sats.get(GLO)) {
                int f = decodificador.fcnDe(sv);
                if (f != SIN_FCN) glonass.put(sv, f);
            }
            // Antenna height priority: the option, then the height from 1006, then 0.
            altura = !Double.isNaN(op.altura) ? op.altura : !Double.isNaN(est.altura) ? est.altura : 0;
            if (op.posicion != null) {
                marca = op.posicion;
            } else if (est.hayArp) {
                // When the ARP has a height, that height is subtracted from the third value
                // returned by Rtcm.geodesicas and the result is converted back with Rtcm.ecef.
                // With no height the ARP is used as is.
                double[] geo = Rtcm.geodesicas(est.x, est.y, est.z);
                double h = Double.isNaN(est.altura) ? 0 : est.altura;
                marca = h == 0 ? new double[]{est.x, est.y, est.z}
                        : Rtcm.ecef(geo[0], geo[1], geo[2] - h);
            } else {
                marca = new double[]{0.0, 0.0, 0.0};
            }

            comentarios.addAll(op.comentarios);
            if (invertir != null) {
                comentarios.add("Doppler: signo corregido (venia al reves)");
            }
        }

        /** Sistema unico del archivo, o -1 si hay varios (tipo M). */
        private int sistemasEnArchivo() {
            // Counts the included systems that have types, and returns the single one or -1.
            int n = 0, unico = -1;
            for (int s = 0; s < NSIS; s++) {
                if (!va(op, s)) continue;
                boolean hay = op.version >= 300 ? tipos[s].length > 0 : tipos[s].length > 0;
                if (hay) {
                    n++;
                    unico = s;
                }
            }
            return n == 1 ? unico : -1;
        }

        void escribir(Writer w) throws IOException {
            boolean v3 = op.version >= 300;
            int unico = sistemasEnArchivo();
            String tiposRec = unico < 0 ? "M: MIXED" : LETRA[unico] + ": " + NOMBRE[unico].toUpperCase(Locale.ROOT);
            // 2.11 writes the system as "G (GPS)" or "M (MIXED)" instead of the 3.04 "G: GPS"
            // form.
            if (!v3 && unico < 0) tiposRec = "M (MIXED)";
            else if (!v3) tiposRec = LETRA[unico] + " (" + NOMBRE[unico].toUpperCase(Locale.ROOT) + ")";
            linea(w, String.format(Locale.ROOT, "%9s%11s%-20s%-20s", v3 ? "3.04" : "2.11", "", "OBSERVATION DATA", tiposRec), "RINEX VERSION / TYPE");
            linea(w, campo(op.programa, 20) + campo(op.agencia, 20) + fechaCreacion(op.creado), "PGM / RUN BY / DATE");
            for (String c : comentarios) {
                linea(w, campo(c, 60), "COMMENT");
            }
            linea(w, campo(op.marcador.length() > 0 ? op.marcador : "SIN NOMBRE", 60), "MARKER NAME");
            if (op.numeroMarcador.length() > 0) {
                linea(w, campo(op.numeroMarcador, 20), "MARKER NUMBER");
            }
            if (v3) {
                linea(w, "GEODETIC", "MARKER TYPE");
            }
            linea(w, campo(op.observador, 20) + campo(op.agencia, 40), "OBSERVER / AGENCY");
            // Each field prefers the option value and falls back to what the RTCM descriptors
            // gave.
            linea(w, campo(dato(op.receptorSerie, est.receptorSerie), 20) + campo(dato(op.receptor, est.receptor), 20)
                    + campo(dato(op.firmware, est.firmware), 20), "REC # / TYPE / VERS");
            linea(w, campo(dato(op.antenaSerie, est.antenaSerie), 20) + campo(antenaIgs(dato(op.antena, est.antena)), 20), "ANT # / TYPE");
            linea(w, String.format(Locale.ROOT, "%14.4f%14.4f%14.4f", marca[0], marca[1], marca[2]), "APPROX POSITION XYZ");
            linea(w, String.format(Locale.ROOT, "%14.4f%14.4f%14.4f", altura, 0.0, 0.0), "ANTENNA: DELTA H/E/N");

            if (v3) {
                for (int s : ORDEN_SIS) {
                    if (!va(op, s) || tipos[s].length == 0) continue;
                    String[] cs = tipos[s];
                    StringBuilder b = new StringBuilder();
                    b.append(LETRA[s]).append("  ").append(String.format(Locale.ROOT, "%3d", cs.length));
                    for (int i = 0; i < cs.length; i++) {
                        // At most 13 types per SYS / # / OBS TYPES line. Continuation lines start
                        // with 6 blanks.
                        if (i > 0 && i % 13 == 0) {
                            linea(w, b.toString(), "SYS / # / OBS TYPES");
                            b.setLength(0);
                            b.append("      ");
                        }
                        b.append(' ').append(cs[i]);
                    }
                    linea(w, b.toString(), "SYS / # / OBS TYPES");
                }
                linea(w, "DBHZ", "SIGNAL STRENGTH UNIT");
            } else {
                linea(w, "     1     1", "WAVELENGTH FACT L1/2");
                StringBuilder b = new StringBuilder(String.format(Locale.ROOT, "%6d", tipos211.length));
                for (int i = 0; i < tipos211.length; i++) {
                    // At most 9 types per line in 2.11.
                    if (i > 0 && i % 9 == 0) {
                        linea(w, b.toString(), "# / TYPES OF OBSERV");
                        b.setLength(0);
                        b.append("      ");
                    }
                    b.append("    ").append(tipos211[i]);
                }
                linea(w, b.toString(), "# / TYPES OF OBSERV");
            }
            if (intervaloMs > 0) {
                linea(w, String.format(Locale.ROOT, "%10.3f", intervaloMs / 1000.0), "INTERVAL");
            }
            linea(w, horaCabecera(primera), "TIME OF FIRST OBS");
            linea(w, horaCabecera(ultima), "TIME OF LAST OBS");

            if (v3) {
                for (int s : ORDEN_SIS) {
                    if (!va(op, s) || tipos[s].length == 0) continue;
                    for (String t : tipos[s]) {
                        if (t.charAt(0) != 'L') continue;
                        // Reference signals are listed without a value, and every other phase gets
                        // a 0.00000 shift.
                        if (REFERENCIA_FASE[s].contains(t.substring(1)))
                            linea(w, LETRA[s] + " " + t, "SYS / PHASE SHIFT");
                        else
                            linea(w, LETRA[s] + " " + t + " " + String.format(Locale.ROOT, "%8.5f", 0.0), "SYS / PHASE SHIFT");
                    }
                }
                if (va(op, GLO) && tipos[GLO].length > 0) {
                    List<Map.Entry<Integer, Integer>> g = new ArrayList<>(glonass.entrySet());
                    StringBuilder b = new StringBuilder(String.format(Locale.ROOT, "%3d", g.size()));
                    for (int i = 0; i < g.size(); i++) {
                        // Eight slot/channel pairs per line.
                        if (i > 0 && i % 8 == 0) {
                            linea(w, b.toString(), "GLONASS SLOT / FRQ #");
                            b.setLength(0);
                            b.append("   ");
                        }
                        b.append(String.format(Locale.ROOT, " R%02d %2d", g.get(i).getKey(), g.get(i).getValue()));
                    }
                    linea(w, b.toString(), "GLONASS SLOT / FRQ #");
                    String[] trip = {"C1C", "C1P", "C2C", "C2P"};
                    StringBuilder cp = new StringBuilder();
                    for (int i = 0; i < 4; i++) {
                        cp.append(' ').append(trip[i]).append(' ');
                        // Biases that never arrived are written as blank fields.
                        cp.append(Double.isNaN(sesgoGlo[i]) ? "        " : String.format(Locale.ROOT, "%8.3f", sesgoGlo[i]));
                    }
                    linea(w, cp.toString(), "GLONASS COD/PHS/BIS");
                }
            }
            linea(w, String.format(Locale.ROOT, "%6d", saltos), "LEAP SECONDS");
            linea(w, "", "END OF HEADER");
        }
    }

    /**
     * Escribe las epocas del observacion, con las perdidas de ciclo acumuladas y el signo del
     * Doppler corregido.
     */
    final static class Observaciones implements Decodificador.Salida {
        private final Opciones op;
        private final Cabecera cab;
        private final Writer w;
        private final boolean[] invertirSis;
        private final List<String> invertirSenales;
        /**
         * Slip flags from epochs dropped by the interval, carried until the signal next appears in
         * a written epoch.
         */
        private final HashMap<Long, Integer> saltos = new HashMap<>();
        private final long intervaloMs;
        /**
         * Epoch text is built here and flushed to the writer once it passes 60,000 characters, and
         * again in cerrar.
         */
        private final StringBuilder sb = new StringBuilder(1 << 16);
        int escritas;

        Observaciones(Opciones op, Cabecera cab, Writer w, boolean[] invertirSis) {
            this.op = op;
            this.cab = cab;
            this.w = w;
            this.invertirSis = invertirSis;
            this.invertirSenales = new ArrayList<>();
            this.intervaloMs = op.intervalo * SEGUNDO;
        }

        /** Senales cuya inversion se decide satelite por satelite al escribir. */
        void invertirTambien(List<String> senales) {
            invertirSenales.addAll(senales);
        }

        private static long llave(Sat sat, Senal o) {
            return ((long) (sat.sis * 100 + sat.num) << 16) | (o.cod.charAt(0) << 8) | o.cod.charAt(1);
        }

        @Override
        public void epoca(Epoca e) {
            if (!enRango(op, e.t)) return;
            if (!enIntervalo(intervaloMs, e.t)) {
                // epoca no escrita: guarda sus perdidas de ciclo para la siguiente que se escriba
                for (Sat sat : e.sats.values()) {
                    for (Senal o : sat.senales) {
                        // Only the slip bit is carried. The half-cycle flag of a skipped epoch is
                        // not.
                        if ((o.lli & 1) != 0) saltos.put(llave(sat, o), 1);
                    }
                }
                return;
            }
            List<Sat> usar = new ArrayList<>();
            for (Sat sat : e.sats.values()) {
                if (!va(op, sat.sis)) continue;
                if (!saltos.isEmpty()) {
                    for (Senal o : sat.senales) {
                        // A carried slip is consumed only when that signal is present in a written
                        // epoch. Until then it stays in the map.
                        Integer s = saltos.remove(llave(sat, o));
                        if (s != null) o.lli |= s;
                    }
                }
                if (invertirSis != null && invertirSis[sat.sis]) {
                    // Inverts Doppler in place on the Senal objects, so each epoch is inverted
                    // once, right before it is written.
                    for (Senal o : sat.senales) o.d = -o.d;
                } else if (!invertirSenales.isEmpty()) {
                    for (Senal o : sat.senales)
                        if (invertirSenales.contains(LETRA[sat.sis] + o.cod)) o.d = -o.d;
                }
                if (tieneDato(sat)) usar.add(sat);
            }
            if (usar.isEmpty()) return;
            try {
                if (op.version >= 300) v3(e.t, usar);
                else v2(e.t, usar);
                escritas++;
                if (sb.length() > 60000) {
                    w.write(sb.toString());
                    sb.setLength(0);
                }
            } catch (IOException ex) {
                // IOException is wrapped because Salida.epoca cannot throw checked exceptions;
                // convertir unwraps it again.
                throw new UncheckedIOException(ex);
            }
        }

        /**
         * Must run before the writer is closed. Otherwise the text still in sb never reaches the
         * file.
         */
        void cerrar() throws IOException {
            w.write(sb.toString());
            sb.setLength(0);
        }

        @Override
        public void efemeride(Efem e) {
        }

        @Override
        public void efemerideGlo(EfemGlo e) {
        }

        /**
         * For 3.04 it checks the header types of the system. For 2.11 it checks whether any shared
         * type has a source. A satellite with nothing to write is left out of the epoch.
         */
        private boolean tieneDato(Sat sat) {
            if (op.version >= 300) {
                for (String t : cab.tipos[sat.sis]) {
                    if (!Double.isNaN(valor(sat.senal(t.substring(1)), t.charAt(0)))) return true;
                }
                return false;
            }
            for (String t : cab.tipos211) {
                if (elegir211(sat, t) != null) return true;
            }
            return false;
        }

        /**
         * C and P read the pseudorange. Any letter other than C, P, L or D reads the signal
         * strength.
         */
        private static double valor(Senal o, char tipo) {
            if (o == null) return Double.NaN;
            switch (tipo) {
                case 'C':
                case 'P':
                    return o.c;
                case 'L':
                    return o.l;
                case 'D':
                    return o.d;
                default:
                    return o.s;
            }
        }

        /** En el formato 2.11 se entrega el primer codigo disponible por tipo. */
        private static Senal elegir211(Sat sat, String tipo) {
            char t = tipo.charAt(0);
            for (String cod : fuentes211(sat.sis, tipo)) {
                Senal o = sat.senal(cod);
                if (o != null && !Double.isNaN(valor(o, t))) return o;
            }
            return null;
        }

        /**
         * The epoch line carries the GPS calendar time, flag 0 and satellite count. Each satellite
         * line lists the header types of its system, with trailing blank fields trimmed.
         */
        private void v3(long ms, List<Sat> usar) {
            long[] d = calendario(ms);
            sb.append(String.format(Locale.ROOT, "> %04d %02d %02d %02d %02d%11.7f  0%3d", d[0], d[1], d[2], d[3], d[4], d[5] / 1000.0, usar.size()));
            sb.append('\n');
            for (Sat sat : usar) {
                int ant = sb.length();
                sb.append(LETRA[sat.sis]);
                dos(sb, sat.num);
                for (String t : cab.tipos[sat.sis]) {
                    Senal o = sat.senal(t.substring(1));
                    char tipo = t.charAt(0);
                    // The LLI digit is written only next to phase values.
                    campoObs(sb, valor(o, tipo), tipo == 'L' && o != null ? o.lli : 0);
                }
                recortar(sb, ant);
                sb.append('\n');
            }
        }

        private void v2(long ms, List<Sat> usar) {
            long[] d = calendario(ms);
            // 2.11 uses a two-digit year and lists satellite ids on the epoch line, 12 per line,
            // with continuation indented 32 columns.
            sb.append(String.format(Locale.ROOT, " %02d %2d %2d %2d %2d%11.7f  0%3d", d[0] % 100, d[1], d[2], d[3], d[4], d[5] / 1000.0, usar.size()));
            for (int i = 0; i < usar.size(); i++) {
                if (i > 0 && i % 12 == 0) {
                    sb.append("\n                                ");
                }
                sb.append(LETRA[usar.get(i).sis]);
                dos(sb, usar.get(i).num);
            }
            sb.append('\n');
            String[] lista = cab.tipos211;
            for (Sat sat : usar) {
                int ant = sb.length();
                for (int i = 0; i < lista.length; i++) {
                    // Observations go five per line. Each line is trimmed before breaking.
                    if (i > 0 && i % 5 == 0) {
                        recortar(sb, ant);
                        sb.append('\n');
                        ant = sb.length();
                    }
                    Senal o = elegir211(sat, lista[i]);
                    char tipo = lista[i].charAt(0);
                    campoObs(sb, valor(o, tipo), tipo == 'L' && o != null ? o.lli : 0);
                }
                recortar(sb, ant);
                sb.append('\n');
            }
        }
    }

    private static void dos(StringBuilder sb, int n) {
        // Always two digits, e.g. 7 becomes "07". Values of 100 or more lose the hundreds.
        sb.append((char) (n / 10 % 10 + '0')).append((char) (n % 10 + '0'));
    }

    /**
     * Removes trailing blanks back to inicio, so empty trailing fields do not pad the line.
     */
    private static void recortar(StringBuilder sb, int inicio) {
        int f = sb.length();
        while (f > inicio && sb.charAt(f - 1) == ' ') f--;
        sb.setLength(f);
    }

    /** Campo de observacion F14.3 seguido del indicador LLI y de la columna de senal en blanco. */
    static void campoObs(StringBuilder sb, double v, int lli) {
        // NaN and exact zero are written as 16 blanks, an empty field.
        if (Double.isNaN(v) || v == 0) {
            sb.append("                ");
            return;
        }
        // Values of 1e9 or more are reduced modulo 1e9 so they fit in 14 columns.
        if (Math.abs(v) >= 1e9) {
            v %= 1e9;
        }
        // Formats by hand from rounded thousandths. The minus sign is kept only when the rounded
        // value is nonzero, so tiny negatives print as 0.000. Example: -12.3456 gives 12346, so
        // "12", fraction "346", padded to "       -12.346".
        long mil = Math.round(Math.abs(v) * 1000.0);
        boolean neg = v < 0 && mil != 0;
        String ent = Long.toString(mil / 1000);
        int frac = (int) (mil % 1000);
        for (int i = ent.length() + 4 + (neg ? 1 : 0); i < 14; i++) sb.append(' ');
        if (neg) sb.append('-');
        sb.append(ent).append('.');
        sb.append((char) (frac / 100 + '0')).append((char) (frac / 10 % 10 + '0')).append((char) (frac % 10 + '0'));
        // LLI 0 is written as a blank. Values 1-3 are written as a digit.
        int ind = lli & 3;
        sb.append(ind == 0 ? ' ' : (char) (ind + '0'));
        sb.append(' ');
    }

    // ============================================ efemerides y lineas de cabecera

    /** Efemeride kepleriana (GPS, Galileo, QZSS, BeiDou). */
    static final class Efem {
        int sis, num, semana;
        /**
         * Integer fields are also stored as doubles so num can print every navigation value the
         * same way.
         */
        double bandera, toes, f0, f1, f2, crs, deln, m0, cuc, e, cus, raizA, cic, cis, crc, tgd0, tgd1, ajuste;
        /**
         * toe, toc and ttr are absolute GPS milliseconds, set by Decodificador.completar.
         */
        long toe, toc, ttr;
        double idot, iode, iodc, i0, omg0, omg, omgd, codigo, salud, precision;
    }

    /** Efemeride de posicion Glonass. */
    static final class EfemGlo {
        int num, fcn, edad, salud;
        long tof, toe;
        double taun, gamn;
        /**
         * Position, velocity and acceleration are in metres-based units. navGlo divides by 1000 to
         * write kilometres.
         */
        final double[] pos = new double[3], vel = new double[3], acc = new double[3];
    }

    /** Una linea de cabecera: contenido en 60 columnas y etiqueta en las columnas 61-80. */
    static void linea(Writer w, String s, String etiqueta) throws IOException {
        // Content is padded or cut to 60 columns and the label to 20, giving the 80-column header
        // line.
        w.write(campo(s, 60));
        w.write(campo(etiqueta, 20));
        w.write('\n');
    }

    static String fechaCreacion(long unixMs) {
        // Subtracting UNIX_GPS cancels the offset calendario adds back, so the date comes out on
        // the UTC calendar without any leap correction.
        long[] d = calendario(unixMs - UNIX_GPS);
        // la fecha de creacion va en UTC; en GPS iria corrida los saltos acumulados
        return String.format(Locale.ROOT, "%04d%02d%02d %02d%02d%02d UTC", d[0], d[1], d[2], d[3], d[4], d[5] / 1000);
    }

    /**
     * Formats a first or last observation time as the GPS calendar with the time system label.
     */
    static String horaCabecera(long tgps) {
        long[] d = calendario(tgps);
        return String.format(Locale.ROOT, "%6d%6d%6d%6d%6d%13.7f     GPS",
                d[0], d[1], d[2], d[3], d[4], d[5] / 1000.0);
    }

    /**
     * Senales de referencia de fase por sistema: en SYS / PHASE SHIFT van sin valor; las demas
     * fases se escriben con desfase 0.00000.
     */
    private static final String[] REFERENCIA_FASE = {
            "1C 2P 5I",          // GPS
            "1C 4A 2C 6A 3I",    // GLONASS
            "1B 5I 7I 8I 6B",    // Galileo
            "1C 2S 5I 5D 6S",    // QZSS
            "1C 5I",             // SBAS
            "2I 1D 5D 7I 7D 8D 6I", // BeiDou
            "5A 9A"              // NavIC
    };

    /** Tipos de observacion posibles en RINEX 2.11, en el orden de la cabecera. */
    private static final String[] TIPOS_211 = {"C1", "P1", "L1", "D1", "S1", "C2", "P2", "L2", "D2", "S2", "C5", "L5",
            "D5", "S5", "C7", "L7", "D7", "S7", "C8", "L8", "D8", "S8", "C6", "L6", "D6", "S6"};

    private static String dato(String a, String b) {
        // The first value is used when it is not blank. Otherwise the second is used, with null
        // turned into "".
        return a != null && a.trim().length() > 0 ? a : b == null ? "" : b;
    }

    /**
     * Pasa el nombre de antena al formato IGS: tipo en las columnas 1-16 y radomo en las 17-20.
     * Si la cadena ya parece IGS la respeta; si no encaja, la deja en 20 columnas.
     */
    static String antenaIgs(String antena) {
        // Example: "TRM57971.00 NONE" splits into two words and becomes "TRM57971.00" padded to 16
        // plus "NONE". Text already 17-20 characters long with a blank in column 16 is kept as
        // given.
        if (antena == null) return "";
        String a = ascii(antena).trim();
        if (a.length() == 0) return "";
        // ya viene en formato IGS (radomo en las ultimas 4 columnas, hueco en la 16)
        if (antena.length() >= 17 && antena.length() <= 20 && antena.charAt(15) == ' ')
            return campo(ascii(antena), 20);
        String[] p = a.split("\\s+");
        if (p.length == 2 && p[0].length() <= 15 && p[1].length() <= 4)
            return campo(p[0], 16) + campo(p[1], 4);
        return campo(a, 20);
    }

    /**
     * Pasa a ASCII imprimible: quita los acentos (NFD), cambia el tabulador por espacio y el
     * resto de caracteres por un guion.
     */
    static String ascii(String s) {
        // Example: "estación" decomposes to "estacio" plus a combining accent, then the accent is
        // dropped to give "estacion". Other non-ASCII characters become '-'.
        if (s == null) return "";
        StringBuilder o = new StringBuilder();
        String d = Normalizer.normalize(s, Normalizer.Form.NFD);
        for (int i = 0; i < d.length(); i++) {
            char c = d.charAt(i);
            if (c >= 32 && c < 127) o.append(c);
            else if (Character.getType(c) == Character.NON_SPACING_MARK) { /* diacritico fuera */ }
            else if (c == '\t') o.append(' ');
            else o.append('-');
        }
        return o.toString();
    }

    /**
     * Pads with blanks or truncates to exactly ancho characters, after reducing to ASCII.
     */
    static String campo(String s, int ancho) {
        s = ascii(s);
        if (s.length() >= ancho) return s.substring(0, ancho);
        StringBuilder b = new StringBuilder(s);
        while (b.length() < ancho) b.append(' ');
        return b.toString();
    }

    // ================================================ archivos de navegacion

    private static void escribirNavegacion(Resultado res, Opciones op, Inventario inv, Cabecera cab) throws IOException {
        // Ephemerides are sorted by system rank, satellite, toc and data source. GLONASS entries
        // are sorted by slot and toe.
        List<Efem> todas = new ArrayList<>(inv.efem.values());

        List<EfemGlo> glos = new ArrayList<>(inv.efemGlo.values());
        Collections.sort(todas, new Comparator<Efem>() {
            public int compare(Efem a, Efem b) {
                if (a.sis != b.sis) return PUESTO[a.sis] - PUESTO[b.sis];
                if (a.num != b.num) return a.num - b.num;
                if (a.toc != b.toc) return a.toc < b.toc ? -1 : 1;
                return Double.compare(a.codigo, b.codigo);
            }
        });
        Collections.sort(glos, new Comparator<EfemGlo>() {
            public int compare(EfemGlo a, EfemGlo b) {
                return a.num != b.num ? a.num - b.num : a.toe < b.toe ? -1 : a.toe > b.toe ? 1 : 0;
            }
        });

        // The leap-second count at the first epoch is written in every navigation header.
        int ls = saltosGps(inv.primera);
        if (op.version >= 300) {
            Writer w = escritor(res.nav);
            try {
                linea(w, String.format(Locale.ROOT, "%9s%11s%-20s%-20s", "3.04", "", "N: GNSS NAV DATA", "M: MIXED"), "RINEX VERSION / TYPE");
                linea(w, campo(op.programa, 20) + campo(op.agencia, 20) + fechaCreacion(op.creado), "PGM / RUN BY / DATE");
                linea(w, String.format(Locale.ROOT, "%6d", ls), "LEAP SECONDS");
                linea(w, "", "END OF HEADER");
                // en el orden de sistemas de la cabecera, GLONASS en su bloque
                for (int s : ORDEN_SIS) {
                    if (s == GLO) {
                        for (EfemGlo e : glos) navGlo(w, e, true);
                    } else {
                        for (Efem e : todas)
                            if (e.sis == s) nav(w, e, true);
                    }
                }
            } finally {
                w.close();
            }
        } else {
            // 2.11 writes only GPS in the n file and GLONASS in the g file. Other systems'
            // ephemerides are not written.
            Writer ng = escritor(res.nav);
            try {
                linea(ng, String.format(Locale.ROOT, "%9s%11s%-40s", "2.11", "", "N: GPS NAV DATA"), "RINEX VERSION / TYPE");
                linea(ng, campo(op.programa, 20) + campo(op.agencia, 20) + fechaCreacion(op.creado), "PGM / RUN BY / DATE");
                linea(ng, String.format(Locale.ROOT, "%6d", ls), "LEAP SECONDS");
                linea(ng, "", "END OF HEADER");
                for (Efem e : todas) {
                    if (e.sis == GPS) nav(ng, e, false);
                }
            } finally {
                ng.close();
            }
            if (res.gnav != null) {
                Writer gn = escritor(res.gnav);
                try {
                    linea(gn, String.format(Locale.ROOT, "%9s%11s%-40s", "2.11", "", "G: GLONASS NAV DATA"), "RINEX VERSION / TYPE");
                    linea(gn, campo(op.programa, 20) + campo(op.agencia, 20) + fechaCreacion(op.creado), "PGM / RUN BY / DATE");
                    linea(gn, String.format(Locale.ROOT, "%6d", ls), "LEAP SECONDS");
                    linea(gn, "", "END OF HEADER");
                    for (EfemGlo e : glos) navGlo(gn, e, false);
                } finally {
                    gn.close();
                }
            }
        }
    }

    static String num(double v, boolean v3) {
        // A 19-character field in exponent form. 2.11 writes the exponent with D instead of E.
        String n = String.format(Locale.ROOT, "%19.12E", v);
        return v3 ? n : n.replace('E', 'D');
    }

    private static void epocaNav(StringBuilder sb, int sis, int num, long ms, boolean v3) {
        long[] d = calendario(ms);
        // 3.04 starts with the letter, number and whole seconds. 2.11 uses a two-digit year and
        // seconds with one decimal.
        if (v3) sb.append(String.format(Locale.ROOT, "%c%02d %04d %02d %02d %02d %02d %02d", LETRA[sis], num, d[0], d[1], d[2], d[3], d[4], d[5] / 1000));
        else sb.append(String.format(Locale.ROOT, "%2d %02d %2d %2d %2d %2d%5.1f", num, d[0] % 100, d[1], d[2], d[3], d[4], d[5] / 1000.0));
    }

    private static void navFila(StringBuilder sb, boolean v3, double... vals) {
        // Continuation rows are indented 4 columns in 3.04 and 3 columns in 2.11.
        sb.append('\n').append(v3 ? "    " : "   ");
        for (double v : vals) sb.append(num(v, v3));
    }

    private static void nav(Writer w, Efem e, boolean v3) throws IOException {
        StringBuilder sb = new StringBuilder();
        // BeiDou toc is written on the BeiDou scale, 14 s behind the stored GPS value.
        long toc = e.sis == BDS ? e.toc - 14_000 : e.toc;
        epocaNav(sb, e.sis, e.num, toc, v3);
        sb.append(num(e.f0, v3)).append(num(e.f1, v3)).append(num(e.f2, v3));
        navFila(sb, v3, e.iode, e.crs, e.deln, e.m0);
        navFila(sb, v3, e.cuc, e.e, e.cus, e.raizA);
        navFila(sb, v3, e.toes, e.cic, e.omg0, e.cis);
        navFila(sb, v3, e.i0, e.crc, e.omg, e.omgd);
        navFila(sb, v3, e.idot, e.codigo, e.semana, e.sis == GPS || e.sis == QZS ? e.bandera : 0);
        navFila(sb, v3, e.precision, e.salud, e.tgd0,
                e.sis == GAL || e.sis == BDS ? e.tgd1 : (e.sis == GPS || e.sis == QZS ? e.iodc : 0.0));
        // BeiDou: semana BDS + 1356 = semana GPS, y la hora BDS va 14 s atras de la GPS
        long semana = e.sis == BDS ? e.semana + 1356 : e.semana;
        // Transmission time is written in seconds from the start of the ephemeris week. For
        // example, a GPS ttr one day into that week gives 86,400.0. For BeiDou the week and the 14
        // s are shifted onto the BeiDou scale.
        navFila(sb, v3, e.sis == BDS ? (e.ttr - 14_000 - semana * SEMANA) / 1000.0 : (e.ttr - semana * SEMANA) / 1000.0,
                e.sis == GPS ? e.ajuste : (e.sis == QZS ? e.ajuste : (e.sis == BDS ? e.iodc : 0.0)));
        w.write(sb.append('\n').toString());
    }

    private static void navGlo(Writer w, EfemGlo e, boolean v3) throws IOException {
        StringBuilder sb = new StringBuilder();
        // GLONASS epochs are written in UTC, so the stored GPS times lose their leap seconds.
        long toe = e.toe - saltosGps(e.toe) * SEGUNDO;
        long tof = e.tof - saltosGps(e.tof) * SEGUNDO;
        // 3.04 writes the frame time as seconds of the UTC week, and 2.11 as seconds of the UTC
        // day. For example, 10:00:00 UTC gives 36,000 in 2.11.
        double tow = v3 ? (tof - Math.floorDiv(tof, SEMANA) * SEMANA) / 1000.0 : (tof - Math.floorDiv(tof, DIA) * DIA) / 1000.0;
        epocaNav(sb, GLO, e.num, toe, v3);
        // taun is written with its sign reversed.
        sb.append(num(-e.taun, v3)).append(num(e.gamn, v3)).append(num(tow, v3));
        navFila(sb, v3, e.pos[0] / 1000, e.vel[0] / 1000, e.acc[0] / 1000, e.salud);
        navFila(sb, v3, e.pos[1] / 1000, e.vel[1] / 1000, e.acc[1] / 1000, e.fcn);
        navFila(sb, v3, e.pos[2] / 1000, e.vel[2] / 1000, e.acc[2] / 1000, e.edad);
        w.write(sb.append('\n').toString());
    }

    // ============================================================ nombres de salida

    static String[] nombres(int version, String marcador, long primera, long durMs, int intervaloS) {
        // The first four letters or digits of the marker, uppercased and padded with X. For
        // example, "ab-1" becomes "AB1X".
        String m4 = (ascii(marcador).replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT) + "XXXX").substring(0, 4);
        long[] d = calendario(primera);
        long seg = durMs / SEGUNDO;
        if (version >= 300) {
            String periodo;
            // Sessions of 82,080 s (22.8 h) or more are named in days. From 1 h the hours are
            // rounded up and capped at 23, and anything shorter uses rounded-up minutes. For
            // example, 5400 s gives "02H" and 90 s gives "02M".
            if (seg >= 82_080) periodo = String.format(Locale.ROOT, "%02dD", Math.max(1, Math.round(seg / 86_400.0)));
            else if (seg >= 3600) periodo = String.format(Locale.ROOT, "%02dH", Math.min(23, (long) Math.ceil(seg / 3600.0)));
            else periodo = String.format(Locale.ROOT, "%02dM", Math.max(1, (long) Math.ceil(seg / 60.0)));
            // The long name uses the year, day of year (d[6]), hour and minute of the first epoch,
            // then the period. The interval and the MO/MN suffixes are appended below.
            String base = String.format(Locale.ROOT, "%s00COL_R_%04d%03d%02d%02d_%s", m4, d[0], d[6], d[3], d[4], periodo);
            return new String[]{base + String.format(Locale.ROOT, "_%02dS_MO.rnx", intervaloS), base + "_MN.rnx", null};
        }
        // The 2.11 session letter is 'a' plus the start hour (hour 13 gives 'n'), or '0' for
        // sessions of at least 82,080 s.
        char hora = seg >= 82_080 ? '0' : (char) ('a' + d[3]);
        String base = String.format(Locale.ROOT, "%s%03d%c.%02d", m4.toLowerCase(Locale.ROOT), d[6], hora, d[0] % 100);
        return new String[]{base + "o", base + "n", base + "g"};
    }
}
