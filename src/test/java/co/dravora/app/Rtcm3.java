package co.dravora.app;

import java.io.ByteArrayOutputStream;

/** Builds RTCM 3 frames bit by bit, with their CRC-24Q, for the tests' base stations. */
final class Rtcm3 {
    private final byte[] carga = new byte[1024];
    private int bit;

    /** Unsigned field of n bits, most significant first. */
    Rtcm3 u(long v, int n) {
        for (int i = n - 1; i >= 0; i--, bit++)
            if (((v >>> i) & 1) != 0) carga[bit / 8] |= (byte) (0x80 >>> (bit % 8));
        return this;
    }

    /** Two's complement field of n bits. */
    Rtcm3 s(long v, int n) {
        return u(v & (n == 64 ? -1L : (1L << n) - 1), n);
    }

    byte[] trama() {
        int len = (bit + 7) / 8;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0xD3);
        o.write(len >> 8);
        o.write(len & 0xFF);
        o.write(carga, 0, len);
        byte[] sin = o.toByteArray();
        int crc = Rtcm.crc24q(sin, 0, sin.length);
        o.write(crc >> 16);
        o.write(crc >> 8);
        o.write(crc);
        return o.toByteArray();
    }

    /** MT1005: station id and ECEF position of a station at lat, lon (degrees) and h (m). */
    static byte[] estacion(int id, double lat, double lon, double h) {
        double[] x = Rtcm.ecef(lat, lon, h);
        return new Rtcm3().u(1005, 12).u(id, 12).u(0, 6).u(1, 1).u(0, 1).u(1, 1).u(0, 1)
                .s(Math.round(x[0] * 1e4), 38).u(0, 1).u(0, 1)
                .s(Math.round(x[1] * 1e4), 38).u(0, 2)
                .s(Math.round(x[2] * 1e4), 38).trama();
    }

    /**
     * MSM4 of one system (1074 GPS, 1094 Galileo) at time of week ms: satellites in ascending
     * order, their ranges in metres and one signal id, with C/N0 45 dB-Hz.
     */
    static byte[] msm4(int tipo, int id, long tow, boolean siguen, int[] sats, double[] rangos, int senal) {
        Rtcm3 r = new Rtcm3().u(tipo, 12).u(id, 12).u(tow, 30).u(siguen ? 1 : 0, 1).u(0, 3).u(0, 7)
                .u(0, 2).u(0, 2).u(0, 1).u(0, 3);
        long mascara = 0;
        for (int s : sats) mascara |= 1L << (64 - s);
        r.u(mascara >>> 32, 32).u(mascara & 0xFFFFFFFFL, 32).u(1L << (32 - senal), 32);
        for (int i = 0; i < sats.length; i++) r.u(1, 1);
        long[] entero = new long[sats.length], mod = new long[sats.length];
        double[] fino = new double[sats.length];
        for (int i = 0; i < sats.length; i++) {
            double ms = rangos[i] / Rinex.RANGO_MS;
            entero[i] = (long) Math.floor(ms);
            mod[i] = Math.round((ms - entero[i]) * 1024);
            if (mod[i] == 1024) { entero[i]++; mod[i] = 0; }
            fino[i] = ms - entero[i] - mod[i] / 1024.0;
        }
        for (long v : entero) r.u(v, 8);
        for (long v : mod) r.u(v, 10);
        for (double f : fino) r.s(Math.round(f * (1 << 24)), 15);
        for (double f : fino) r.s(Math.round(f * (1 << 29)), 22);
        for (int i = 0; i < sats.length; i++) r.u(15, 4);
        for (int i = 0; i < sats.length; i++) r.u(0, 1);
        for (int i = 0; i < sats.length; i++) r.u(45, 6);
        return r.trama();
    }

    /** MT1019: a GPS ephemeris for prn with its time of ephemeris (s of week) in week. */
    static byte[] efemerideGps(int prn, int semana, long toe) {
        return new Rtcm3().u(1019, 12).u(prn, 6).u(semana % 1024, 10).u(0, 4).u(1, 2).s(0, 14).u(7, 8)
                .u(toe / 16, 16).s(0, 8).s(0, 16).s(1000, 22).u(7, 10).s(100, 16).s(0, 16)
                .s(200_000_000L, 32).s(0, 16).u(85_899_346L, 32).s(0, 16).u(2_702_028_000L, 32)
                .u(toe / 16, 16).s(0, 16).s(500_000_000L, 32).s(0, 16).s(644_245_094L, 32).s(50, 16)
                .s(100_000_000L, 32).s(-8000, 24).s(-5, 8).u(0, 6).u(0, 1).u(0, 1).trama();
    }

    /** An MSM7 header for GPS (1077) with no satellites, at time of week ms. */
    static byte[] msmVacio(int id, long tow) {
        return new Rtcm3().u(1077, 12).u(id, 12).u(tow, 30).u(0, 1).u(0, 3).u(0, 7).u(0, 2).u(0, 2)
                .u(0, 1).u(0, 3).u(0, 64).u(0, 32).trama();
    }
}
