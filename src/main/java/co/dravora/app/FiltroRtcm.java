/*
 * Filters a byte stream of RTCM 3 frames. agregar buffers incoming bytes and finds frames by
 * preamble, 10-bit length and CRC-24Q, then hands each valid frame to trama. trama counts the
 * frame, records its MSM layout and epoch order, asks pasa whether to forward it, and may rewrite
 * it through reempacar before pasar writes it to the Salida. Elevations from ponerElevaciones
 * drive the per-satellite cut, and configurar chooses which systems, signals and message kinds are
 * removed. Byte counts sit in a ring of one-second slots that avanzar clears as time advances;
 * public entry points synchronize on the instance and the private helpers run inside them.
 */
package co.dravora.app;

import java.util.Arrays;
import java.util.TreeMap;

/** Aligerado RTCM (opcional): elimina efemerides, mensajes viejos, sistemas elegidos,
 *  senales elegidas y satelites bajo una elevacion minima, y puede cortar las MSM5-7
 *  a MSM4 (reescribiendo la trama sin los campos que se quitan y recalculando el CRC).
 *  Lleva tambien contadores por tipo.
 *
 *  bytesEntrada/tramasEntrada: lo que llega (todo). bytesSalida/tramasSalida:
 *  lo que se emite. Se cuentan en total y en ventana deslizante. */
final class FiltroRtcm {
    /** Destino de los bytes emitidos. */
    interface Salida { void escribir(byte[] b, int ini, int len); }

    /**
     * System flags, one bit each; bit() turns a flag into the row index 0..6 used by elev, elevT,
     * senFuera and ultimaMsm.
     */
    static final int GPS = 1, GLO = 2, GAL = 4, SBAS = 8;
    static final int QZSS = 16, BDS = 32, IRNSS = 64;
    static final int SIN_RTCM = 0x2000;
    /**
     * Number of one-second slots in the sliding window, so rates cover at most this many seconds.
     */
    static final int VENTANA = 10;
    /** Tiempo durante el que una elevacion medida se considera vigente. */
    static final long ELEV_VIGENCIA = 60_000L;

    /**
     * Elevation in degrees per system row 0..6 and satellite 1..64; column 0 is never written.
     */
    private final float[][] elev = new float[7][65];
    /**
     * Time of each elevation, in the same units as ahora; 0 means no measurement, and readings
     * older than ELEV_VIGENCIA are ignored.
     */
    private final long[][] elevT = new long[7][65];
    /**
     * Minimum elevation in degrees; 0 disables the per-satellite cut.
     */
    private int mascara;
    /**
     * Running totals since creation, which reiniciar does not clear; tramasMalas counts candidates
     * whose CRC failed.
     */
    long bytesEntrada, bytesSalida, tramasEntrada, tramasSalida, tramasMalas;

    private boolean aligerar, sinEfemerides, sinViejas, msm4, noRtcm;
    /**
     * System flags whose frames are dropped while aligerar is on.
     */
    private int fuera;
    /**
     * Per system row, a mask of signals to strip in MSM signal-mask layout (signal id s at bit 32
     * - s); 0 strips none.
     */
    private final int[] senFuera = new int[7];
    /**
     * Time of the last MSM seen per system row, used by pasa to drop legacy observation types.
     */
    private final long[] ultimaMsm = new long[7];
    /** Secuencia de entrada de la epoca en curso, y la ultima completa. */
    private final int[] secuencia = new int[32], ultimaSec = new int[32];
    /**
     * nSec keeps counting past the array size, but only the first 32 types are stored.
     */
    private int nSec, nUltima;
    private byte[] buf = new byte[8192];
    private int n;
    /**
     * Bytes skipped while searching for frames; it decides the switch to pass-through.
     */
    private long basura;

    /** Por tipo RTCM: [0..9] entrada, [10..19] salida, [20..29] entrada con las MSM5-7
     *  medidas como si fueran MSM4. [30] = tramas de ese tipo. */
    private final TreeMap<Integer, long[]> porTipo = new TreeMap<>();
    /**
     * Bytes per one-second slot, indexed by second modulo VENTANA.
     */
    private final long[] segEntrada = new long[VENTANA];
    private final long[] segSalida = new long[VENTANA];
    /**
     * Scratch for one rewritten frame; the largest frame is 3 + 1023 + 3 = 1029 bytes, so it fits.
     */
    private final byte[] conv = new byte[1030];
    /**
     * inicio is the time of the first avanzar call and segundo the current second; both -1 until
     * then.
     */
    private long inicio = -1, segundo = -1;

    synchronized void configurar(boolean aligerar, boolean sinEfemerides,
                                 boolean sinViejas, int fuera) {
        configurar(aligerar, sinEfemerides, sinViejas, fuera, false);
    }

    synchronized void configurar(boolean aligerar, boolean sinEfemerides,
                                 boolean sinViejas, int fuera, boolean msm4) {
        // No signals stripped and minimum elevation 0, so only whole frames are removed or cut to
        // MSM4.
        configurar(aligerar, sinEfemerides, sinViejas, fuera, msm4, null, 0);
    }

    synchronized void configurar(boolean aligerar, boolean sinEfemerides,
                                 boolean sinViejas, int fuera, boolean msm4,
                                 int[] senFuera, int elevMinima) {
        // Settings apply from the next frame on; buffered bytes and counters are kept.
        this.aligerar = aligerar;
        this.sinEfemerides = sinEfemerides;
        this.sinViejas = sinViejas;
        // Only the seven system bits are kept.
        this.fuera = fuera & 0x7F;
        this.msm4 = msm4;
        // A null senFuera, or a missing entry, leaves that system's signals untouched.
        for (int s = 0; s < 7; s++)
            this.senFuera[s] = senFuera != null && s < senFuera.length
                    ? senFuera[s] & 0x7FFFFFFF : 0;
        /* Se limita a 0..90 grados. */
        this.mascara = Math.max(0, Math.min(90, elevMinima));
    }

    /** Guarda la elevacion conocida de cada satelite. */
    synchronized void ponerElevaciones(int[] sistemas, int[] sats,
                                       float[] elevs, int n, long ahora) {
        // Reads the first n entries of each array, so all must hold at least n.
        for (int i = 0; i < n; i++) {
            /* El sistema debe ser una bandera de un solo bit y el satelite
             * estar entre 1 y 64. */
            if (sistemas[i] == 0 || Integer.bitCount(sistemas[i]) != 1
                    || sats[i] < 1 || sats[i] > 64
                    || Float.isNaN(elevs[i])) continue;
            int s = bit(sistemas[i]);
            // A later entry for the same satellite overwrites both value and timestamp.
            elev[s][sats[i]] = elevs[i];
            elevT[s][sats[i]] = ahora;
        }
    }

    /** Satelites con elevacion medida y vigente, de todos los sistemas. */
    synchronized int conElevacion(long ahora) {
        int n = 0;
        for (int s = 0; s < 7; s++) for (int p = 1; p <= 64; p++)
            if (elevT[s][p] != 0 && ahora - elevT[s][p] <= ELEV_VIGENCIA) n++;
        return n;
    }

    synchronized boolean aligerando() { return aligerar; }
    /**
     * Drops buffered input and epoch sequences and leaves pass-through mode; totals, per-type
     * counters and elevations stay.
     */
    synchronized void reiniciar() { n = 0; basura = 0; noRtcm = false; nSec = nUltima = 0; }

    synchronized boolean noEsRtcm() { return noRtcm; }

    synchronized void agregar(byte[] datos, int ofs, int len, long ahora, Salida out) {
        // avanzar runs first so idx() points at the slot for this second; an ahora earlier than
        // the current second is added to the current slot.
        avanzar(ahora);
        bytesEntrada += len;
        segEntrada[idx()] += len;

        // Once the stream is judged non-RTCM, bytes go out unparsed and are not counted as frames.
        if (noRtcm) { pasar(out, datos, ofs, len); return; }

        // Grows to at least double, so any chunk fits behind the pending bytes.
        if (n + len > buf.length) {
            byte[] nuevo = new byte[Math.max(buf.length * 2, n + len)];
            System.arraycopy(buf, 0, nuevo, 0, n);
            buf = nuevo;
        }
        System.arraycopy(datos, ofs, buf, n, len);
        n += len;

        // i is the first unconsumed index; ini ends at the start of the first incomplete frame, or
        // at n when no preamble is left.
        int i = 0, ini;
        while (true) {
            ini = i;
            while (ini < n && (buf[ini] & 0xFF) != 0xD3) ini++;
            basura += ini - i;
            // Fewer than 6 bytes cannot hold header and CRC, so the call waits for more input.
            if (n - ini < 6) break;
            // The six reserved bits after the preamble must be zero; otherwise this 0xD3 is a
            // false start and the search resumes one byte later.
            if ((buf[ini + 1] & 0xFC) != 0) { i = ini + 1; basura++; continue; }
            // The 10-bit length counts message bytes only; 3 header and 3 CRC bytes are added.
            // Example: bytes 0x00 0x13 give 19 + 6 = 25.
            int total = 6 + (((buf[ini + 1] & 3) << 8) | (buf[ini + 2] & 0xFF));
            // An incomplete frame stays buffered from ini for the next call.
            if (n - ini < total) break;

            int crcGot = ((buf[ini + total - 3] & 0xFF) << 16)
                    | ((buf[ini + total - 2] & 0xFF) << 8)
                    | (buf[ini + total - 1] & 0xFF);
            if (Rtcm.crc24q(buf, ini, total - 3) == crcGot) {
                // Type is the first 12 message bits; a frame with fewer than two message bytes
                // gets type 0.
                int tipo = total >= 8
                        ? (buf[ini + 3] & 0xFF) << 4
                                | ((buf[ini + 4] & 0xFF) >> 4) : 0;
                trama(tipo, buf, ini, total, ahora, out);
                i = ini + total;
            } else {
                // A failed CRC may mean the preamble was a data byte, so only one byte is skipped.
                tramasMalas++;
                i = ini + 1;
                basura++;
            }
        }

        // Only while no valid frame has ever arrived: if skipped plus pending bytes exceed 8192,
        // the stream is treated as not RTCM, all buffered bytes are forwarded unchanged, and later
        // calls pass data straight through until reiniciar.
        if (tramasEntrada == 0 && basura + (n - ini) > 8192) {
            noRtcm = true;
            pasar(out, buf, 0, n);
            n = 0;
            return;
        }
        // Moves the incomplete tail to the start of buf.
        if (ini > 0) {
            System.arraycopy(buf, ini, buf, 0, n - ini);
            n -= ini;
        }
        // A pending tail over 4120 bytes is discarded and counted as garbage.
        if (n > 4120) { basura += n; n = 0; }
    }

    private void trama(int tipo, byte[] b, int ini, int total,
                       long ahora, Salida out) {
        // Counting, layout recording and epoch tracking happen before pasa, so dropped frames
        // still appear in input statistics and in estructuras.
        tramasEntrada++;
        int sis = sistema(tipo);
        boolean msm = sis != 0 && esMsm(tipo);
        if (msm) ultimaMsm[bit(sis)] = ahora;

        long[] c = porTipo.get(tipo);
        // Per-type slots: 0..9 input bytes, 10..19 output bytes, 20..29 input measured as MSM4, 30
        // total frames.
        if (c == null) { c = new long[31]; porTipo.put(tipo, c); }
        int s = idx();
        c[s] += total;
        c[30]++;

        /* Largo que tendria la trama de entrada como MSM4 (solo MSM5-7). */
        int largoOutPrev = (msm && tipo % 10 >= 5)
                ? largoMsm4(b, ini + 3, total - 6) : -1;
        // For frames other than MSM5-7, or when largoMsm4 cannot parse, the real length is
        // counted.
        c[s + 20] += largoOutPrev > 0 ? largoOutPrev : total;

        // iSec is this frame's position in the current epoch, -1 for non-MSM frames.
        int iSec = -1;
        if (msm) {
            anotar(tipo, b, ini + 3, total - 6, total);
            iSec = nSec;
            if (nSec < secuencia.length) secuencia[nSec] = tipo;
            nSec++;
            /* Sin el bit de mensaje multiple la epoca termina aqui: se guarda
             * su secuencia de entrada. */
            if (Rtcm.bits(b, ini + 3, 54, 1) == 0) {
                // nUltima is clamped so ultimaSec only covers stored entries.
                nUltima = Math.min(nSec, secuencia.length);
                System.arraycopy(secuencia, 0, ultimaSec, 0, nUltima);
                nSec = 0;
            }
        }

        if (!pasa(tipo, sis, ahora)) return;

        byte[] fuente = b;
        int oIni = ini, total2 = total;
        if (aligerar && msm) {
            int s2 = bit(sis);
            // Only MSM5-7 can be cut to MSM4.
            boolean msm4 = this.msm4 && tipo % 10 >= 5;
            long bajoMin = mascara > 0 ? bajoLaMascara(s2, b, ini + 3, ahora) : 0;
            // reempacar runs only when something may change; if it returns -1 the original frame
            // is sent.
            if (msm4 || senFuera[s2] != 0 || bajoMin != 0) {
                int n2 = reempacar(b, ini, total, conv, msm4, senFuera[s2], bajoMin);
                if (n2 > 0) { fuente = conv; oIni = 0; total2 = n2; }
            }

            /* Si todo lo que seguia en la epoca anterior es de sistemas que se
             * quitan, esta es la ultima que sale: se le borra el bit de mensaje
             * multiple para que la epoca quede cerrada. */
            if (Rtcm.bits(fuente, oIni + 3, 54, 1) == 1
                    && esLaUltimaQueSale(iSec, tipo)) {
                // The flag is cleared in conv, so an unchanged frame is first copied there.
                if (fuente != conv) {
                    System.arraycopy(b, ini, conv, 0, total);
                    fuente = conv; oIni = 0;
                }
                // Bit 54 of the message lies in frame byte 3 + 54/8 = 9, at position 54 % 8 = 6
                // from the top, giving mask 0x80 >>> 6 = 0x02; the CRC is then recomputed.
                conv[9] &= ~0x02;
                int crc = Rtcm.crc24q(conv, 0, total2 - 3);
                conv[total2 - 3] = (byte) (crc >> 16);
                conv[total2 - 2] = (byte) (crc >> 8);
                conv[total2 - 1] = (byte) crc;
            }
        }
        // Output counts use the length actually emitted, after any rewrite.
        c[s + 10] += total2;
        tramasSalida++;
        pasar(out, fuente, oIni, total2);
    }

    /** ¿Es esta, segun la ultima epoca completa, la ultima MSM que se emite?
     *  Lo es si todo lo que la seguia pertenece a sistemas que se quitan. */
    private boolean esLaUltimaQueSale(int iSec, int tipo) {
        // Applies only if this frame has the same type at the same position as in the last
        // complete epoch; a different order, or no recorded epoch, gives false.
        if (iSec < 0 || iSec >= nUltima || ultimaSec[iSec] != tipo) return false;
        for (int k = iSec + 1; k < nUltima; k++) {
            int s = sistema(ultimaSec[k]);
            // Any later frame of a kept system means the epoch continues in the output.
            if (s != 0 && (s & fuera) == 0) return false;
        }
        return true;
    }

    /** Satelites de este sistema bajo la elevacion minima, en mascara de SV
     *  (sat 1 en el bit mas alto) para {@link #reempacar}. Un satelite sin
     *  elevacion medida o con la medida caducada no se corta. */
    private long bajoLaMascara(int s, byte[] b, int ini, long ahora) {
        // Example: satellite 5 present with elevation 8 and mascara 10 sets bit 64 - 5 = 59.
        long sv = Rtcm.bits(b, ini, 73, 64), todos = 0;
        for (int sat = 1; sat <= 64; sat++) {
            if ((sv >>> (64 - sat) & 1) == 0) continue;
            if (elevT[s][sat] == 0 || ahora - elevT[s][sat] > ELEV_VIGENCIA) continue;
            if (elev[s][sat] < mascara) todos |= 1L << (64 - sat);
        }
        return todos;
    }

    /** Cabecera y celdas de una trama MSM tal cual entra. */
    static final class Estructura {
        /**
         * largo is the full frame length including header and CRC.
         */
        int tipo, largo;
        int[] sats, sens;  /* id RTCM de cada fila/columna */
        /**
         * One int per satellite row; bit j is set when the cell for that satellite and the j-th
         * listed signal is active.
         */
        int[] celdas;
    }

    /**
     * Keeps the layout of the latest frame of each type, replacing the previous one; frames
     * rejected by celdas are not recorded.
     */
    private void anotar(int tipo, byte[] msg, int ofs, int len, int total) {
        int[] c = celdas(msg, ofs, len);
        if (c == null) return;
        Estructura e = new Estructura();
        e.tipo = tipo;
        e.largo = total;
        e.sats = new int[c[0]];
        e.sens = new int[c[1]];
        e.celdas = new int[c[0]];
        // Satellite mask at message bit 73 (64 bits), signal mask at 137 (32 bits); the cell mask
        // follows at bit 169, row by row.
        long sv = Rtcm.bits(msg, ofs, 73, 64), sig = Rtcm.bits(msg, ofs, 137, 32);
        int a = 0;
        for (int s = 1; s <= 64; s++)
            if ((sv >>> (64 - s) & 1) != 0) e.sats[a++] = s;
        int g = 0;
        for (int s = 1; s <= 32; s++)
            if ((sig >>> (32 - s) & 1) != 0) e.sens[g++] = s;
        for (int i = 0; i < c[0]; i++)
            for (int j = 0; j < c[1]; j++)
                if (Rtcm.bits(msg, ofs, 169 + i * c[1] + j, 1) != 0)
                    e.celdas[i] |= 1 << j;
        estructuras.put(tipo, e);
    }

    private final TreeMap<Integer, Estructura> estructuras = new TreeMap<>();

    /** Para cada tipo con trafico en la ventana: la cabecera y la elevacion de
     *  cada uno de sus satelites (-99 si no hay una vigente). */
    synchronized java.util.List<Object[]> estructuras(long ahora) {
        avanzar(ahora);
        java.util.List<Object[]> out = new java.util.ArrayList<>();
        for (Estructura e : estructuras.values()) {
            long[] c = porTipo.get(e.tipo);
            // A type with no input bytes in the window is left out even though its layout is
            // stored.
            if (c == null || suma(c, 0, VENTANA) == 0) continue;
            int s = bit(sistema(e.tipo));
            int[] el = new int[e.sats.length];
            for (int i = 0; i < el.length; i++) {
                long t = elevT[s][e.sats[i]];
                el[i] = (t != 0 && ahora - t <= ELEV_VIGENCIA)
                        ? Math.round(elev[s][e.sats[i]]) : -99;
            }
            out.add(new Object[]{e, el});
        }
        return out;
    }

    /**
     * Every emitted byte passes here, pass-through included, so output counters cover both.
     */
    private void pasar(Salida out, byte[] b, int ofs, int len) {
        bytesSalida += len;
        segSalida[idx()] += len;
        out.escribir(b, ofs, len);
    }

    /** ¿Pasa la trama? Sin aligerar pasa todo. */
    private boolean pasa(int tipo, int sis, long ahora) {
        if (!aligerar) return true;
        // Checks run in order: whole system, then ephemerides, then legacy observations.
        if (sis != 0 && (fuera & sis) != 0) return false;
        if (sinEfemerides && esEfemeride(tipo)) return false;
        // Legacy types are dropped only while an MSM of the same system arrived under 10 s before,
        // so they pass again if MSM stops. Example: GPS 1004 at 25 s after GPS 1077 at 20 s is
        // dropped.
        if (sinViejas && esVieja(tipo) && sis != 0
                && ahora - ultimaMsm[bit(sis)] < 10_000L) return false;
        return true;
    }

    static int sistema(int tipo) {
        // Returns 0 for any type outside these lists.
        if ((tipo >= 1071 && tipo <= 1077) || (tipo >= 1001 && tipo <= 1004)
                || tipo == 1019) return GPS;
        if ((tipo >= 1081 && tipo <= 1087) || (tipo >= 1009 && tipo <= 1012)
                || tipo == 1020 || tipo == 1230) return GLO;
        if ((tipo >= 1091 && tipo <= 1097) || tipo == 1045 || tipo == 1046) return GAL;
        if ((tipo >= 1101 && tipo <= 1107) || tipo == 1043) return SBAS;
        if ((tipo >= 1111 && tipo <= 1117) || tipo == 1044) return QZSS;
        if ((tipo >= 1121 && tipo <= 1127) || tipo == 1042) return BDS;
        if ((tipo >= 1131 && tipo <= 1137) || tipo == 1041) return IRNSS;
        return 0;
    }

    static boolean esMsm(int tipo) {
        // Types from 1071 to 1137 whose last digit is 1..7; 1078 or 1080 are rejected.
        int v = tipo % 10;
        return tipo >= 1071 && tipo <= 1137 && v >= 1 && v <= 7;
    }

    static boolean esEfemeride(int tipo) {
        return tipo == 1019 || tipo == 1020 || (tipo >= 1041 && tipo <= 1046);
    }

    static boolean esVieja(int tipo) {
        return (tipo >= 1001 && tipo <= 1004) || (tipo >= 1009 && tipo <= 1012);
    }

    /**
     * Callers pass a nonzero flag; for 0 numberOfTrailingZeros returns 32, outside the arrays.
     */
    private static int bit(int sistema) { return Integer.numberOfTrailingZeros(sistema); }

    /** {NSat, NSig, celdas activas} o null si la trama no es MSM o no cabe. */
    static int[] celdas(byte[] b, int ofs, int len) {
        // ofs points at the first message bit and len excludes header and CRC.
        if (len < 22) return null;
        int tipo = (int) Rtcm.bits(b, ofs, 0, 12);
        int msm = tipo % 10;
        if (!esMsm(tipo)) return null;
        int NSat = Long.bitCount(Rtcm.bits(b, ofs, 73, 64));
        int NSig = Long.bitCount(Rtcm.bits(b, ofs, 137, 32));
        int ncell = NSat * NSig;
        // More than 64 cells cannot be read as one bit field here, and the cell mask must fit in
        // len.
        if (ncell > 64 || len * 8L < 169 + ncell) return null;
        int nact = Long.bitCount(Rtcm.bits(b, ofs, 169, ncell));
        // xtra is bits per satellite and fijo bits per cell for each grade, equal to suma of
        // camposSat and camposCelda.
        int xtra = msm == 5 || msm == 7 ? 36 : (msm <= 3 ? 10 : 18);
        int fijo = msm == 1 ? 15 : msm == 2 ? 27 : msm == 3 ? 42
                   : msm == 4 ? 48 : msm == 5 ? 63 : msm == 6 ? 65 : 80;
        // Example: MSM4, 8 satellites, 2 signals, 14 active cells: 169 + 16 + 8*18 + 14*48 = 1001
        // bits, so len must be at least 126 bytes.
        if (len * 8L < 169 + ncell + (long) NSat * xtra + nact * (long) fijo) return null;
        return new int[]{NSat, NSig, nact};
    }

    static int largoMsm4(byte[] b, int ofs, int len) {
        if (len < 2 || (int) Rtcm.bits(b, ofs, 0, 12) % 10 < 5) return -1;
        int[] c = celdas(b, ofs, len);
        // Same layout with MSM4 widths, rounded up to bytes plus 6 frame bytes: the example above
        // gives 126 + 6 = 132.
        return c == null ? -1
                : (169 + c[0] * c[1] + c[0] * 18 + c[2] * 48 + 7) / 8 + 6;
    }

    /**
     * Takes a whole frame from its preamble, unlike largoMsm4, and keeps every cell.
     */
    static int aMsm4(byte[] src, int ofs, int len, byte[] dst) {
        if (len < 8 || (int) Rtcm.bits(src, ofs + 3, 0, 12) % 10 < 5) return -1;
        return reempacar(src, ofs, len, dst, true, 0, 0);
    }

    /** Campos por satelite de cada grado MSM: pares {campo, bits}. */
    private static int[] camposSat(int msm) {
        // reempacar needs these pairs in message order, since it finds a field's offset by summing
        // the widths before it.
        if (msm <= 3) return new int[]{398, 10};
        if (msm == 4 || msm == 6) return new int[]{397, 8, 398, 10};
        return new int[]{397, 8, 1, 4, 398, 10, 399, 14};
    }

    /** Campos por celda de cada grado MSM: pares {campo, bits}. El MSM6 y el MSM7
     *  llevan los campos de alta resolucion (405-408). */
    private static int[] camposCelda(int msm) {
        switch (msm) {
            case 1:  return new int[]{400, 15};
            case 2:  return new int[]{401, 22, 402, 4, 420, 1};
            case 3:  return new int[]{400, 15, 401, 22, 402, 4, 420, 1};
            case 4:  return new int[]{400, 15, 401, 22, 402, 4, 420, 1, 403, 6};
            case 5:  return new int[]{400, 15, 401, 22, 402, 4, 420, 1, 403, 6, 404, 15};
            case 6:  return new int[]{405, 20, 406, 24, 407, 10, 420, 1, 408, 10};
            default: return new int[]{405, 20, 406, 24, 407, 10, 420, 1, 408, 10, 404, 15};
        }
    }

    private static int suma(int[] campos) {
        int s = 0;
        for (int i = 1; i < campos.length; i += 2) s += campos[i];
        return s;
    }

    /** Reempaqueta una trama MSM conservando las celdas que quedan: opcionalmente
     *  pasada a MSM4, quitando senales enteras y/o satelites bajo la elevacion
     *  minima. Devuelve el largo de la trama nueva en dst, o -1 si no hay nada
     *  que cambiar o no se puede.
     *  @param fuera   bits de senales que se quitan.
     *  @param bajoMin bits de satelites que se quitan por elevacion. */
    static int reempacar(byte[] src, int ofs, int len, byte[] dst,
                         boolean aMsm4, int fuera, long bajoMin) {
        // iMsg and lMsg address the message inside the frame.
        int iMsg = ofs + 3, lMsg = len - 6;
        if (lMsg < 2) return -1;
        int tipo = (int) Rtcm.bits(src, iMsg, 0, 12);
        int msm = tipo % 10;
        if (sistema(tipo) == 0 || !esMsm(tipo)) return -1;
        int[] c = celdas(src, iMsg, lMsg);
        if (c == null) return -1;
        int NS = c[0], NT = c[1], ncell = NS * NT, nact = c[2];
        // cort is true only when the grade really changes; MSM1-4 keep theirs.
        boolean cort = aMsm4 && msm >= 5;
        int msmN = cort ? 4 : msm;

        long sv = Rtcm.bits(src, iMsg, 73, 64), sig = Rtcm.bits(src, iMsg, 137, 32);
        int[] sat = new int[NS], sigs = new int[NT];
        // sat and sigs list ids in mask order, matching the rows and columns of the cell grid.
        int a = 0; for (int s = 1; s <= 64; s++) if ((sv >>> (64 - s) & 1) != 0) sat[a++] = s;
        a = 0; for (int s = 1; s <= 32; s++) if ((sig >>> (32 - s) & 1) != 0) sigs[a++] = s;

        boolean[] on = new boolean[ncell];
        // Cell (s, t) of the NS by NT grid is at s * NT + t.
        for (int i = 0; i < ncell; i++) on[i] = Rtcm.bits(src, iMsg, 169 + i, 1) != 0;

        /* satOnda/sigOnda: tienen alguna celda activa. satOk/sigOk: tienen alguna
         * celda activa que se conserva. satMin/sigMin: se quitan. */
        boolean[] satOk = new boolean[NS], sigOk = new boolean[NT];
        boolean[] satOnda = new boolean[NS], sigOnda = new boolean[NT];
        boolean[] satMin = new boolean[NS], sigMin = new boolean[NT];
        for (int s = 0; s < NS; s++) satMin[s] = (bajoMin >>> (64 - sat[s]) & 1) != 0;
        for (int t = 0; t < NT; t++) sigMin[t] = (fuera >>> (32 - sigs[t]) & 1) != 0;
        /* Posicion, entre las celdas activas, de cada celda que se conserva. */
        int[] salvan = new int[nact];
        // salvan holds, for each kept cell, its rank among active source cells, which indexes its
        // data in every cell field.
        int nsalvan = 0, k = 0, act = 0;
        for (int s = 0; s < NS; s++) for (int t = 0; t < NT; t++) if (on[k++]) {
            satOnda[s] = true; sigOnda[t] = true;
            if (!satMin[s] && !sigMin[t]) {
                satOk[s] = true; sigOk[t] = true;
                salvan[nsalvan++] = act;
            }
            act++;
        }
        /* Se queda lo que no se quita y, si tenia celdas activas, conserva alguna. */
        for (int s = 0; s < NS; s++) satOk[s] = !satMin[s] && (!satOnda[s] || satOk[s]);
        for (int t = 0; t < NT; t++) sigOk[t] = !sigMin[t] && (!sigOnda[t] || sigOk[t]);
        /* Si no cambia nada, no se reescribe la trama. */
        int sats = 0, sigsK = 0;
        for (boolean x : satOk) sats += x ? 1 : 0;
        for (boolean x : sigOk) sigsK += x ? 1 : 0;
        // With nothing removed and no grade change, the caller keeps the original frame.
        if (!cort && sats == NS && sigsK == NT && nsalvan == nact) return -1;

        int[] sCampos = camposSat(msm), cCampos = camposCelda(msm);
        int[] scNuevo = camposSat(msmN), ccNuevo = camposCelda(msmN);
        // Example: 3 satellites and 2 signals kept as MSM4 with 5 cells: 169 + 6 + 3*18 + 5*48 =
        // 469 bits, 59 bytes, 65 with frame bytes.
        int len2 = (169 + sats * sigsK + sats * suma(scNuevo) + suma(ccNuevo) * nsalvan + 7) / 8;
        // The length field has 10 bits, so 1023 is the bound.
        if (len2 > 1023 || dst.length < len2 + 6) return -1;
        Arrays.fill(dst, 0, len2 + 6, (byte) 0);  /* el EscritorBits solo pone bits a 1 */
        // Writing starts at byte 3; the header is filled in at the end.
        var w = new EscritorBits(dst, 3);

        // Cutting lowers the last digit to 4: 1077 becomes 1074.
        w.poner(cort ? tipo - (msm - 4) : tipo, 12);
        // Header bits 12..72 go unchanged, including the multiple-message flag.
        w.copiar(src, iMsg, 12, 61);
        long mv = 0, mg = 0;
        for (int s = 0; s < NS; s++) if (satOk[s]) mv |= 1L << (64 - sat[s]);
        for (int t = 0; t < NT; t++) if (sigOk[t]) mg |= 1L << (32 - sigs[t]);
        w.poner(mv, 64); w.poner(mg, 32);
        // Inactive cells inside the kept grid stay 0.
        for (int s = 0; s < NS; s++) for (int t = 0; t < NT; t++)
            if (satOk[s] && sigOk[t]) w.poner(on[s * NT + t] ? 1 : 0, 1);

        /* Datos de satelite: cada campo nuevo se busca por nombre en la trama
         * de origen. */
        int p = 169 + ncell;
        for (int i = 0; i < scNuevo.length; i += 2) {
            int src1 = p, wid = 0;
            for (int j = 0; j < sCampos.length; j += 2) {
                if (sCampos[j] == scNuevo[i]) { wid = sCampos[j + 1]; break; }
                // Each field block holds one value per original satellite, so skipping a field
                // moves NS * width bits.
                src1 += sCampos[j + 1] * NS;
            }
            for (int s = 0; s < NS; s++) if (satOk[s])
                w.copiar(src, iMsg, src1 + s * wid, wid);
        }
        int q = p + suma(sCampos) * NS;

        /* Datos de celda. Al cortar un MSM6/7 a MSM4 los campos 400-403 salen de
         * los de alta resolucion 405-408, convertidos a la resolucion del MSM4. */
        for (int i = 0; i < ccNuevo.length; i += 2) {
            int n = ccNuevo[i];
            // For MSM6/7 cut to MSM4 each field comes from its high-resolution counterpart; an
            // MSM5 cut copies 400-403 directly and drops 404.
            if (n == 400 && cort && msm >= 6) n = 405;
            else if (n == 401 && cort && msm >= 6) n = 406;
            else if (n == 402 && cort && msm >= 6) n = 407;
            else if (n == 403 && cort && msm >= 6) n = 408;
            int wid = 0, off = q;
            for (int j = 0; j < cCampos.length; j += 2) {
                if (cCampos[j] == n) { wid = cCampos[j + 1]; break; }
                // Cell field blocks hold one value per active source cell.
                off += cCampos[j + 1] * nact;
            }
            for (int i2 = 0; i2 < nsalvan; i2++) {
                int base = off + salvan[i2] * wid;
                // The same field is copied bit for bit; a high-resolution one is scaled down to
                // its MSM4 width.
                if (n == ccNuevo[i])
                    w.copiar(src, iMsg, base, wid);
                else if (ccNuevo[i] == 400)
                    w.poner(pseudo15(Rtcm.bitsConSigno(src, iMsg, base, 20)), 15);
                else if (ccNuevo[i] == 401)
                    w.poner(fase22(Rtcm.bitsConSigno(src, iMsg, base, 24)), 22);
                else if (ccNuevo[i] == 402)
                    w.poner(enganche4((int) Rtcm.bits(src, iMsg, base, 10)), 4);
                else
                    w.poner(cnr6((int) Rtcm.bits(src, iMsg, base, 10)), 6);
            }
        }

        // Frame header: preamble, reserved bits 0, 10-bit length.
        dst[0] = (byte) 0xD3;
        dst[1] = (byte) ((len2 >> 8) & 0x03);
        dst[2] = (byte) len2;
        // CRC-24Q over header and message, stored big-endian.
        int crc = Rtcm.crc24q(dst, 0, len2 + 3);
        dst[len2 + 3] = (byte) (crc >> 16);
        dst[len2 + 4] = (byte) (crc >> 8);
        dst[len2 + 5] = (byte) crc;
        return len2 + 6;
    }

    /** Tiempo de enganche en ms del indicador extendido de 10 bits (0 fuera de
     *  rango). */
    static long msEnganche(int rango) {
        if (rango < 0 || rango > 704) return 0;
        if (rango < 64) return rango;
        // From 64 up, each band of 32 values doubles the step. Example: 100 gives re = 2 and (100
        // - 64) << 2 = 144 ms.
        int re = (rango - 32) / 32;
        return (rango - re * 32L) << re;
    }

    static int enganche4(int rango) {
        long ms = msEnganche(rango);
        // floor(log2(ms)) - 4, 0 below 32 ms, capped at 15. Example: 144 ms has floor log2 7,
        // giving 3.
        return ms < 32 ? 0 : Math.min(15, 63 - Long.numberOfLeadingZeros(ms) - 4);
    }

    /** CNR de 10 bits a 6 bits. Una senal con CNR positivo nunca sale 0. */
    static int cnr6(int cnr) {
        // Divides by 16 with rounding and caps at 63. Example: 250 gives 258 / 16 = 16; 3 gives 0,
        // raised to 1.
        return cnr <= 0 ? 0 : Math.max(1, Math.min(63, (cnr + 8) / 16));
    }

    static long pseudo15(long v) {
        if (v == -(1L << 19)) return -(1L << 14);   /* valor invalido: no se escala */
        // Divides by 32 and rounds: 1000 becomes 31. The clamp never reaches the most negative
        // code, which is kept for the invalid marker.
        return Math.max(-(1L << 14) + 1, Math.min((1L << 14) - 1, Math.round(v / 32.0)));
    }

    static long fase22(long v) {
        if (v == -(1L << 23)) return -(1L << 21);   /* valor invalido: no se escala */
        // Same with divisor 4: 1000 becomes 250.
        return Math.max(-(1L << 21) + 1, Math.min((1L << 21) - 1, Math.round(v / 4.0)));
    }

    /**
     * MSB-first bit writer; pos counts bits from byte ini. It only ORs ones in, so the target must
     * be zeroed first.
     */
    private static final class EscritorBits {
        private final byte[] b;
        private final int ini;
        int pos;

        EscritorBits(byte[] b, int ini) { this.b = b; this.ini = ini; }

        /**
         * Writes the low n bits of v, highest first.
         */
        void poner(long v, int n) {
            for (int i = n - 1; i >= 0; i--) {
                if ((v >>> i & 1) != 0) b[ini + (pos >> 3)] |= (byte) (0x80 >>> (pos & 7));
                pos++;
            }
        }

        /**
         * off is a bit offset from iMsg; long fields go 32 bits at a time.
         */
        void copiar(byte[] src, int iMsg, int off, int n) {
            while (n > 0) {
                int k = Math.min(n, 32);
                poner(Rtcm.bits(src, iMsg, off, k), k);
                off += k; n -= k;
            }
        }
    }

    private void avanzar(long ahora) {
        long s = ahora / 1000;
        if (inicio < 0) inicio = ahora;
        // The first call only sets the current second.
        if (segundo < 0) { segundo = s; return; }
        if (s <= segundo) return;
        // Example: segundo 103 and ahora 105500 clear slots 4 and 5 and make 105 current; a jump
        // of VENTANA seconds or more clears each slot once.
        for (long k = Math.min(s - segundo, VENTANA), t = 1; t <= k; t++) {
            int i = (int) ((segundo + t) % VENTANA);
            segEntrada[i] = segSalida[i] = 0;
            for (long[] c : porTipo.values()) c[i] = c[i + VENTANA] = c[i + 2 * VENTANA] = 0;
        }
        segundo = s;
    }

    /**
     * Before the first avanzar, segundo is -1 and slot 0 is used.
     */
    private int idx() { return (int) (Math.max(segundo, 0) % VENTANA); }

    /** Segundos transcurridos, entre 1 y VENTANA, para no subestimar la tasa
     *  al principio. */
    private long segundosVentana(long ahora) {
        // Ceiling of elapsed seconds: 2300 ms after inicio gives 3.
        return inicio < 0 ? VENTANA
                          : Math.max(1, Math.min(VENTANA, (ahora - inicio + 999) / 1000));
    }

    private static long suma(long[] c, int a, int b) {
        long t = 0;
        for (int i = a; i < b; i++) t += c[i];
        return t;
    }

    synchronized long bpsEntrada(long ahora) {
        avanzar(ahora);
        return suma(segEntrada, 0, VENTANA) * 8 / segundosVentana(ahora);
    }

    synchronized long bpsSalida(long ahora) {
        avanzar(ahora);
        return suma(segSalida, 0, VENTANA) * 8 / segundosVentana(ahora);
    }

    /** Por tipo con trafico: tipo, sistema, bps de entrada, bps de salida,
     *  tramas totales y bps de entrada con las MSM5-7 medidas como MSM4. */
    synchronized java.util.List<long[]> tipos(long ahora) {
        avanzar(ahora);
        long seg = segundosVentana(ahora);
        java.util.List<long[]> out = new java.util.ArrayList<>();
        for (var e : porTipo.entrySet()) {
            long[] c = e.getValue();
            // i, s and j are window sums of input, output and input-as-MSM4 bytes.
            long i = suma(c, 0, VENTANA), s = suma(c, VENTANA, 2 * VENTANA);
            long j = suma(c, 2 * VENTANA, 3 * VENTANA);
            if (i != 0)
                out.add(new long[]{e.getKey(), sistema(e.getKey()), i * 8 / seg,
                                   s * 8 / seg, c[30], j * 8 / seg});
        }
        return out;
    }
}
