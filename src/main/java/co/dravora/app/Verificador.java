/*
 * Checks the installed app and license tokens with standard Java crypto. estadoJson builds once
 * and caches an integrity report: whether the SHA-256 of the signing certificate from firmaDe
 * equals a fixed value, and the first asset whose SHA-256 differs from Integridad.ASSETS. Licenses
 * go through extraer, base64url decoding of payload and signature, conversion of the raw 64-byte
 * signature to DER by der, and ECDSA verification against each key in Integridad.LICENCIA_PUBS.
 * b64, b64url and hex do the encoding with no platform Base64.
 */
package co.dravora.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verificación nativa de licencias SIGPRO1 y de la integridad de la app: firma del
 * certificado del APK instalado y SHA-256 de los assets.
 */
final class Verificador {

    private Verificador() { }

    /**
     * Report cached by the first estadoJson call and shared by all later calls; set under the
     * class lock.
     */
    private static JSONObject estado;

    /** Estado de integridad para la autodiagnosis (se calcula una vez). */
    static synchronized String estadoJson(Context ctx) {
        if (estado != null) return estado.toString();
        JSONObject o = new JSONObject();
        try {
            String firma = firmaDe(ctx);
            // True only when the computed fingerprint matches the constant ignoring case; an empty
            // result from firmaDe gives false.
            o.put("firma", "8a220b4b1508cd1a999de6f6f209d3374f4b5378b9b8e4fa03af272606088c49".equalsIgnoreCase(firma));
            String malo = assetsMal(ctx);
            o.put("assets", malo == null);
            // Only the first mismatching asset path is reported under "detalle".
            if (malo != null) o.put("detalle", malo);
            o.put("edicion", "pro");
            o.put("paquete", ctx.getPackageName());
            o.put("autor", "Estudio Ejemplo — Marta Ruiz");
            o.put("huella", "1d372cbad56458abfed92b362ab55c57ac60ac9550e675983c867a6e9df664d7");
        } catch (JSONException ignored) { }
        // Cached even if a put failed, so later calls return the same partial object.
        estado = o;
        return o.toString();
    }

    /** SHA-256 (hex) del certificado con el que está firmado el APK instalado. */
    static String firmaDe(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            Signature[] firmas;
            // API 28 and later read signingInfo; older versions read the signatures field.
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES);
                if (pi.signingInfo == null) return "";
                // With several signers the current content signers are used; otherwise the signing
                // certificate history.
                firmas = pi.signingInfo.hasMultipleSigners()
                        ? pi.signingInfo.getApkContentsSigners()
                        : pi.signingInfo.getSigningCertificateHistory();
            } else {
                firmas = pm.getPackageInfo(ctx.getPackageName(),
                        PackageManager.GET_SIGNATURES).signatures;
            }
            if (firmas == null || firmas.length == 0) return "";
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Se mide la última firma de la lista.
            byte[] der = firmas[firmas.length - 1].toByteArray();
            return hex(md.digest(der));
        } catch (Exception e) {
            // Any failure while reading package info or hashing yields an empty string, which
            // never equals a 64-character hex fingerprint.
            return "";
        }
    }

    /** Recorre los assets y devuelve el primero alterado (o null si todos pasan). */
    static String assetsMal(Context ctx) {
        for (String[] it : Integridad.ASSETS) {
            String got = sha256Asset(ctx, it[0]);
            // Each entry is a path at index 0 and expected hex at index 1; an unreadable asset or
            // a mismatch stops the scan at that path.
            if (got == null || !got.equalsIgnoreCase(it[1])) return it[0];
        }
        return null;
    }

    private static String sha256Asset(Context ctx, String path) {
        try {
            InputStream in = ctx.getAssets().open(path);
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                // Reads in 64 KiB chunks, so an asset is never held whole in memory.
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
                return hex(md.digest());
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Un asset que NO se puede leer se trata como alterado (fail-closed).
            return null;
        }
    }

    // ---------- licencia SIGPRO1 ----------

    /** Normaliza un código pegado y extrae el token SIGPRO1 (null si no parece uno). */
    static String extraer(String raw) {
        if (raw == null) return null;
        // Removing the BOM and all whitespace first lets a token broken over lines or with spaces
        // still match.
        raw = raw.replace("\uFEFF", "").replaceAll("\\s+", "");
        // The signature part must be exactly 86 base64url characters, 86*6 = 516 bits, which
        // decode to 64 bytes; find() accepts a token embedded in surrounding text.
        Matcher m = Pattern
                .compile("SIGPRO1\\.([A-Za-z0-9_-]+)\\.([A-Za-z0-9_-]{86})").matcher(raw);
        // Returns only the matched token, not the rest of the input.
        return m.find() ? m.group(0) : null;
    }

    /** Verifica contra Integridad.LICENCIA_PUBS. Devuelve {"ok":bool,["error":...][,"datos":"..."]}. */
    static String verificarLicencia(String token) {
        JSONObject r = new JSONObject();
        try {
            String t = extraer(token);
            if (t == null) return r.put("ok", false).put("error", "formato").toString();
            // Index 0 is the prefix, 1 the payload, 2 the signature; the pattern allows no dot
            // inside either part.
            String[] seg = t.split("\\.");
            byte[] firma = b64url(seg[2]);
            // Guards der, which reads exactly bytes 0 to 63.
            if (firma.length != 64) return r.put("ok", false).put("error", "firma").toString();
            // The signed message is the prefix and the still-encoded payload text, not the decoded
            // payload.
            byte[] msg = ("SIGPRO1." + seg[1]).getBytes(StandardCharsets.UTF_8);
            byte[] der = der(firma);
            boolean ok = false;
            for (String pubB64 : Integridad.LICENCIA_PUBS) {
                // Blank key slots are skipped; the first key that verifies ends the loop.
                if (pubB64 == null || pubB64.isEmpty()) continue;
                PublicKey pk = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(b64(pubB64)));
                java.security.Signature s = java.security.Signature.getInstance("SHA256withECDSA");
                s.initVerify(pk);
                s.update(msg);
                if (s.verify(der)) { ok = true; break; }
            }
            r.put("ok", ok);
            if (!ok) r.put("error", "firma");
            // "datos" is filled even when ok is false, so callers must check ok before using it.
            r.put("datos", new String(b64url(seg[1]), StandardCharsets.UTF_8));
            return r.toString();
        } catch (Exception ex) {
            try {
                // Any exception, such as a bad key, bad base64 or a missing algorithm, is reported
                // as ok false with error "firma".
                return r.put("ok", false).put("error", "firma").toString();
            } catch (JSONException ignored) {
                // Literal fallback in case building the JSON itself fails.
                return "{\"ok\":false,\"error\":\"firma\"}";
            }
        }
    }

    /** Raw r||s (64 bytes) → DER SEQUENCE(INTEGER r, INTEGER s) que SHA256withECDSA de Java exige. */
    static byte[] der(byte[] raw) {
        // Each half is read as an unsigned 32-byte integer; entero then gives its minimal signed
        // encoding.
        byte[] r = entero(new BigInteger(1, Arrays.copyOfRange(raw, 0, 32)));
        byte[] s = entero(new BigInteger(1, Arrays.copyOfRange(raw, 32, 64)));
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Example: r with its high bit set encodes as 33 bytes and s without as 32, so n =
        // 2+33+2+32 = 69.
        int n = 2 + r.length + 2 + s.length;
        o.write(0x30);
        // With two integers of at most 33 bytes n is at most 70, so here the single length byte is
        // always written.
        if (n >= 128) o.write(0x81);
        o.write(n);
        o.write(0x02); o.write(r.length); o.write(r, 0, r.length);
        o.write(0x02); o.write(s.length); o.write(s, 0, s.length);
        return o.toByteArray();
    }

    private static byte[] entero(BigInteger v) {
        byte[] b = v.toByteArray();
        // Leading zero bytes are dropped while the next byte keeps the sign bit clear, keeping at
        // least one byte; the zero ahead of a high-bit byte stays.
        int i = 0;
        while (i < b.length - 1 && b[i] == 0 && (b[i + 1] & 0x80) == 0) i++;
        return i == 0 ? b : Arrays.copyOfRange(b, i, b.length);
    }

    private static final String B64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /** base64url sin padding. */
    static byte[] b64url(String s) {
        // Maps the URL alphabet to the standard one and pads to a multiple of 4; b64 ignores the
        // padding anyway.
        s = s.replace('-', '+').replace('_', '/');
        while (s.length() % 4 != 0) s += '=';
        return b64(s);
    }

    /** base64 estándar (clave pública X.509, etc.). */
    static byte[] b64(String s) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int buf = 0, bits = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Padding and line or space characters are skipped, not validated for position.
            if (c == '=' || c == '\n' || c == '\r' || c == ' ') continue;
            int idx = B64.indexOf(c);
            if (idx < 0) throw new IllegalArgumentException("base64");
            buf = (buf << 6) | idx;
            bits += 6;
            // Each character adds 6 bits and a byte is emitted once 8 are buffered; "TWE=" gives
            // 'M', 'a' and drops 2 leftover bits. Older bits shift off the int harmlessly because
            // only the low bits are masked.
            if (bits >= 8) { bits -= 8; o.write((buf >> bits) & 0xFF); }
        }
        return o.toByteArray();
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // Two lowercase hex digits per byte.
        for (byte x : b) sb.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        return sb.toString();
    }
}
