/*
 * Holds constants only: expected hex values for four web assets, an expected fingerprint and
 * signature, two Base64 public keys for license checks, and declared authorship and edition
 * strings. Nothing here computes or compares values.
 */
package co.dravora.app;

final class Integridad {

    /**
     * A private constructor, so the class is never instantiated and serves only as a holder of
     * static constants.
     */
    private Integridad() {
    }

    /** Hash esperado (hex) de cada asset web. */
    static final String[][] ASSETS = {
            {"www/index.html", "ec184c5342bfaa69f3758ded76aa323d53b967c4818cd9c34ab1e3cd51cc69f3"},
            {"www/js/sig.js", "084237d2c4a73f4f949ee6b4b91d972b2e0ce5e101abd59ddcbd54a056d26be3"},
            {"www/js/config.js", "a0960da2632856ff27c34a79f8f462fd207f0a5ab5e3ae0f7cef2dec0b03cbf6"},
            {"www/css/app.css", "4fcb78165dce0d2f0a3297f1a6b5cdb556c3186c2ab9f2e7ab7962b7c2806a82"}
    };

    /** Huella esperada (hex). */
    static final String HUELLA = "1d372cbad56458abfed92b362ab55c57ac60ac9550e675983c867a6e9df664d7";
    /** Autoría declarada de la app. */
    static final String AUTOR = "Mapas Demo — Ana Ríos Vega";
    /** Edición de la app. */
    static final String EDICION = "pro";
    /** Claves públicas en Base64 para verificar licencias. */
    static final String[] LICENCIA_PUBS = {"MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEtHeUoikb/q3FeJrjsiarc/0gRaztl9vO3xjQsGhP8H4KSoGqAaB9Cbk04vwzDH94WZTTjwClNV3c4/OzdVgBQA==", "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEI6/A3IcNWfLktviVb4yb3kB7G/M8L9Lk2jIm2pcmLVjA8K1g/Od/OSsM4dSg0Lb2m0wwNbQqQ0gJ4OvmQtRzrQ=="};
    /** Firma esperada (hex). */
    static final String FIRMA = "8a220b4b1508cd1a999de6f6f209d3374f4b5378b9b8e4fa03af272606088c49";
}
