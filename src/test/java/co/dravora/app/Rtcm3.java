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

    /** An MSM7 header for GPS (1077) with no satellites, at time of week ms. */
    static byte[] msmVacio(int id, long tow) {
        return new Rtcm3().u(1077, 12).u(id, 12).u(tow, 30).u(0, 1).u(0, 3).u(0, 7).u(0, 2).u(0, 2)
                .u(0, 1).u(0, 3).u(0, 64).u(0, 32).trama();
    }
}
