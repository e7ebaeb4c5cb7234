/*
 * Splits an incoming byte stream into RTCM 3 frames, 0xAA 0x44 binary records and CR/LF-terminated
 * text lines, checks binary frames by CRC, and counts each message kind in a sorted map. agregar
 * copies input into a fixed 32 KiB buffer and calls procesar, which scans from the start and
 * dispatches on the lead byte to rtcm, comnav or the line builder. Unconsumed bytes are shifted to
 * the front to wait for more data. A valid frame closes any pending line, is counted and is passed
 * to the optional Tramas receiver. Finished lines go to Salida as NMEA or text, and bytes fitting
 * nothing are counted as garbage and taint the line being built.
 */
package co.dravora.app;

import java.util.Map;
import java.util.TreeMap;

/**
 * Desentrama un flujo de entrada con tramas RTCM 3, registros binarios (0xAA 0x44) y líneas de
 * texto o NMEA, y lleva un conteo por tipo de mensaje.
 *
 * Las tramas binarias se validan por CRC; las líneas de texto se cortan en CR o LF y se descartan
 * si se mezclaron con basura binaria.
 */
final class Flujo {

    /** Capacidad del búfer de entrada. */
    private static final int CAPACIDAD = 32 * 1024;
    /** Longitud máxima de una línea de texto; lo que sobra se descarta y la línea se marca cortada. */
    static final int MAX_LINEA = 8000;

    /** Destino de las líneas: NMEA o texto. */
    interface Salida { void nmea(String linea); void texto(String linea); }

    /** Receptor de cada trama binaria válida ('R' = RTCM, 'B' = binaria 0xAA 0x44). */
    interface Tramas { void trama(char familia, int tipo, byte[] c, int pos, int n); }

    private final Salida salida;
    private final byte[] buf = new byte[CAPACIDAD];
    private int filled;

    /** Línea de texto en construcción. */
    private final StringBuilder linea = new StringBuilder(256);
    private boolean sucia;   // hubo basura binaria desde la última línea emitida
    private boolean cortada; // la línea superó MAX_LINEA

    /** Conteos por clave: R:tipo, B:id, N:sentencia, A:nombre. */
    private final TreeMap<String, Long> conteos = new TreeMap<>();

    /** Bytes recibidos y bytes descartados como basura. */
    private volatile long bytes, basura;
    /** Líneas de texto no NMEA emitidas. */
    private volatile long lineasTexto;
    /**
     * Read into a local before each callback, so a concurrent ponerTramas cannot null it between
     * the check and the call.
     */
    private volatile Tramas tramas;

    Flujo(Salida salida) { this.salida = salida; }

    void ponerTramas(Tramas tramas) { this.tramas = tramas; }

    /** Agrega bytes recibidos y procesa lo que se pueda. */
    void agregar(byte[] in, int off, int len) {
        // Counted on arrival, before parsing, so bytes() includes bytes still waiting in the
        // buffer.
        bytes += len;
        while (len > 0) {
            // Input larger than the free space is taken in pieces; each piece is processed and
            // compacted before the next one is copied.
            int toma = Math.min(len, buf.length - filled);
            System.arraycopy(in, off, buf, filled, toma);
            filled += toma;
            off += toma; len -= toma;
            int cons = procesar(false);
            // No progress with a full buffer means an incomplete frame at position 0 that can
            // never fit. Forcing it turns that lead byte into garbage, so the scan moves on
            // instead of stalling.
            if (cons == 0 && filled == buf.length)
                cons = procesar(true); // búfer lleno sin avance: se fuerza el primer byte
            if (cons > 0) {
                // Compaction moves the unconsumed tail, such as a partial frame, to offset 0 for
                // the next round.
                System.arraycopy(buf, cons, buf, 0, filled - cons);
                filled -= cons;
            }
        }
    }

    /** Copia de los conteos. */
    Map<String, Long> conteos() { synchronized (conteos) { return new TreeMap<>(conteos); } }

    long basura() { return basura; }
    long bytes() { return bytes; }
    long lineasTexto() { return lineasTexto; }

    /**
     * Procesa el búfer y devuelve los bytes consumidos. Una trama incompleta detiene el proceso
     * para esperar más datos; con flush = cierto, una trama incompleta en la posición 0 se trata
     * como basura.
     */
    private int procesar(boolean flush) {
        int i = 0;
        while (i < filled) {
            int c = buf[i] & 0xff;
            // Forcing applies only at offset 0. An incomplete frame further on still stops the
            // scan, because it may complete once the bytes before it are shifted out.
            boolean f = flush && i == 0;
            if (c == 0xD3) {                   // posible trama RTCM
                int n = rtcm(i, f);
                if (n < 0) return i;           // trama incompleta: se espera más
                // A lead byte that does not start a valid frame (n == 0) falls through to the
                // garbage count below.
                if (n > 0) { i += n; continue; }
            } else if (c == 0xAA) {            // posible registro binario
                int n = comnav(i, f);
                if (n < 0) return i;           // registro incompleto: se espera más
                if (n > 0) { i += n; continue; }
            } else if (c == 0x0A || c == 0x0D) { // CR o LF: fin de línea
                terminarLinea(); i++; continue;
            } else if (c >= 0x20 && c < 0x7F || c == 0x09) {
                // tras basura, un '$' o '#' empieza una línea nueva
                if (sucia && (c == 0x24 || c == 0x23)) { linea.setLength(0); sucia = false; cortada = false; }
                if (linea.length() < MAX_LINEA) linea.append((char) c);
                else cortada = true;
                i++; continue;
            }
            // byte que no forma parte de nada reconocible
            basura++;
            sucia = true;
            i++;
        }
        return i;
    }

    /** Trama RTCM en i: longitud consumida, 0 si no es válida, -1 si está incompleta. */
    private int rtcm(int i, boolean forzar) {
        // Six bytes cover the preamble, the two length bytes and the 12-bit message number in
        // bytes 3 and 4. With fewer bytes the frame waits for more data, or is rejected when
        // forced.
        if (filled - i < 6) return forzar ? 0 : -1;
        if ((buf[i + 1] & 0xFC) != 0) return 0;               // bits reservados distintos de 0
        int len = ((buf[i + 1] & 0x03) << 8) | (buf[i + 2] & 0xFF);
        // For example, bytes 0x3E 0xD0 give (0x3E << 4) | 0xD = 1005.
        int tipo = ((buf[i + 3] & 0xFF) << 4) | ((buf[i + 4] & 0xFF) >> 4);
        // A payload under 2 bytes cannot hold the message number. Message numbers outside the two
        // accepted ranges reject the frame.
        if (len < 2 || !((tipo >= 1001 && tipo <= 1300) || (tipo >= 4001 && tipo <= 4095))) return 0;
        // Header 3 + payload + 3 CRC bytes; a payload length of 19 gives 25.
        int total = 3 + len + 3;
        if (filled - i < total) return forzar ? 0 : -1;
        // The CRC is read big-endian from the three bytes after the payload and is checked over
        // header and payload.
        int crc = ((buf[i + 3 + len] & 0xFF) << 16) | ((buf[i + 4 + len] & 0xFF) << 8) | (buf[i + 5 + len] & 0xFF);
        if (Rtcm.crc24q(buf, i, 3 + len) != crc) return 0;    // CRC24Q incorrecto
        soltarLinea();
        contar("R:" + tipo);
        Tramas t = tramas;
        if (t != null) t.trama('R', tipo, buf, i, total);
        return total;
    }

    /** Registro binario 0xAA 0x44 en i: longitud consumida, 0 si no es válido, -1 si está incompleto. */
    private int comnav(int i, boolean forzar) {
        if (filled - i < 3) return forzar ? 0 : -1;
        if ((buf[i + 1] & 0xFF) != 0x44) return 0;
        int sync = buf[i + 2] & 0xFF;
        if (sync != 0x12 && sync != 0x13) return 0;
        int cabecera, datos, id;
        if (sync == 0x12) {
            // This layout keeps its header length in byte 3 (20 to 64 accepted). The message id is
            // at bytes 4-5 and the data length at bytes 8-9, both little-endian, so 10 bytes are
            // needed before the record can be sized.
            if (filled - i < 10) return forzar ? 0 : -1;
            cabecera = buf[i + 3] & 0xFF;
            if (cabecera < 20 || cabecera > 64) return 0;
            id = leU16(i + 4);
            datos = leU16(i + 8);
        } else {
            // The other layout has a fixed 12-byte header with a one-byte data length at byte 3.
            if (filled - i < 12) return forzar ? 0 : -1;
            cabecera = 12;
            datos = buf[i + 3] & 0xFF;
            id = leU16(i + 4);
        }
        int total = cabecera + datos + 4;
        // A record longer than the buffer could never be held whole, so it is rejected at once
        // instead of waiting.
        if (total > CAPACIDAD) return 0;
        if (filled - i < total) return forzar ? 0 : -1;
        // The 4 CRC bytes follow the data in little-endian order and cover header and data.
        int crc = (buf[i + cabecera + datos] & 0xFF)
                | ((buf[i + cabecera + datos + 1] & 0xFF) << 8)
                | ((buf[i + cabecera + datos + 2] & 0xFF) << 16)
                | ((buf[i + cabecera + datos + 3] & 0xFF) << 24);
        if (crc32(buf, i, cabecera + datos) != crc) return 0;
        soltarLinea();
        contar("B:" + id);
        Tramas t = tramas;
        if (t != null) t.trama('B', id, buf, i, total);
        return total;
    }

    private int leU16(int i) {
        // Little-endian unsigned 16-bit read; callers have already checked that both bytes are in
        // the buffer.
        return (buf[i] & 0xFF) | ((buf[i + 1] & 0xFF) << 8);
    }

    /** CRC-32 reflejado (polinomio 0xEDB88320), con valor inicial 0 y sin inversión final. */
    static int crc32(byte[] d, int off, int len) {
        int crc = 0;
        // Table-driven: the low 8 bits of crc XOR the next byte pick the table entry, which is
        // XORed with crc shifted right by 8.
        for (int i = 0; i < len; i++)
            crc = CRC32[(crc ^ d[off + i]) & 0xff] ^ (crc >>> 8);
        return crc;
    }
    private static final int[] CRC32 = new int[256];
    static {
        for (int i = 0; i < 256; i++) {
            int c = i;
            // Each entry is its index run through eight bit-shifts, with the polynomial XORed in
            // whenever the shifted-out bit is 1.
            for (int b = 0; b < 8; b++)
                c = ((c & 1) != 0) ? (0xEDB88320 ^ (c >>> 1)) : (c >>> 1);
            CRC32[i] = c;
        }
    }

    /** Cierra la línea pendiente antes de una trama binaria. */
    private void soltarLinea() { terminarLinea(); }

    /** Emite la línea en curso si no está sucia y la reinicia. */
    private void terminarLinea() {
        // A line tainted by garbage is dropped whole. Surrounding whitespace is trimmed before
        // emitting.
        if (linea.length() > 0 && !sucia) emitir(linea.toString().trim(), cortada);
        linea.setLength(0);
        sucia = false;
        cortada = false;
    }

    /** Entrega una línea como NMEA o como texto, contándola. */
    private void emitir(String t, boolean cortada) {
        // Trimming can leave nothing, and a CR LF pair ends one line and then an empty one; both
        // cases are skipped here.
        if (t.length() == 0) return;
        if (esNmea(t)) {
            contar("N:" + tipoNmea(t));
            salida.nmea(t);
        } else {
            lineasTexto++;
            if (t.charAt(0) == '#') {  // registro de texto "#NOMBRE,..."
                int coma = t.indexOf(',');
                // The name is counted only when the comma is at index 2 to 39, so "#," or very
                // long names go uncounted. The line is still emitted.
                if (coma > 1 && coma < 40) contar("A:" + t.substring(1, coma));
            }
            // A line cut at MAX_LINEA is marked with a trailing ellipsis.
            salida.texto(cortada ? t + " \u2026" : t);
        }
    }

    /** Si la línea tiene forma de sentencia NMEA: "$" seguido de 3 a 7 caracteres A-Z/0-9 y una coma. */
    static boolean esNmea(String t) {
        if (t.length() < 7 || t.charAt(0) != '$') return false;
        int coma = t.indexOf(',');
        // A comma at index 4 to 8 means a name of 3 to 7 characters.
        if (coma < 4 || coma > 8) return false;
        // Checked before the character loop, because "$COMMAND," would otherwise pass: seven
        // letters with the comma at index 8. The match ignores case.
        if (t.regionMatches(true, 1, "COMMAND,", 0, 8)) return false; // eco de comando, no sentencia
        for (int i = 1; i < coma; i++) {
            char ch = t.charAt(i);
            // The first character after '$' must be an uppercase letter, and later ones may also
            // be digits, so "$GPGGA," passes and "$1GGA," fails.
            if ((ch < 'A' || ch > 'Z') && (i <= 1 || ch < '0' || ch > '9')) return false;
        }
        return true;
    }

    /** Tipo de sentencia NMEA: sin el prefijo de emisor si el nombre tiene 5 letras y no es propietario (P...). */
    static String tipoNmea(String t) {
        String nombre = t.substring(1, t.indexOf(','));
        // For example, "GPGGA" gives "GGA". Five-letter names starting with 'P', and names of
        // other lengths, are returned unchanged.
        return nombre.length() == 5 && nombre.charAt(0) != 'P' ? nombre.substring(2) : nombre;
    }

    private void contar(String clave) {
        // Counting and the copy in conteos() lock the same map, so a copy is never taken
        // mid-update.
        synchronized (conteos) { conteos.merge(clave, 1L, Long::sum); }
    }
}
