/*
 * The app's only screen and its start. It hosts the panel, a WebView page served from the assets
 * under https://appassets.androidplatform.net/, creates every part of the app and joins them, and
 * hands the page one bridge object (Panel, named "App" in JavaScript). A bridge call that answers
 * at once returns a JSON string; work that answers later (threads, callbacks, activity and
 * permission results) reaches the page through evento, which posts to the UI thread and calls the
 * page function alEvento(nombre, datos). Requests to the appassets host are answered in
 * shouldInterceptRequest: pdf/ by Pdfs.servir, archivo/ by Archivos.deFicha, the rest from
 * assets/www/. Without a WebView the screen shows sin_webview instead.
 */
package co.dravora.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Pantalla principal: el panel web, el puente con la parte nativa y el arranque de todas las
 * piezas.
 */
public class MainActivity extends Activity {

    /** Origen del panel; sus pedidos se atienden aquí mismo, sin red. */
    static final String BASE = "https://appassets.androidplatform.net";
    private static final String HOST = "appassets.androidplatform.net";

    /** null cuando el teléfono no tiene WebView. */
    WebView web;
    final Panel panel = new Panel();
    private final Handler principal = new Handler(Looper.getMainLooper());
    /** Trabajo que no puede ir en el hilo de la interfaz ni en el del puente. */
    private final ExecutorService trabajo = Executors.newCachedThreadPool();

    Archivos archivos;
    Pdfs pdfs;
    Documentos documentos;
    GpsEngine gps;
    Brujula brujula;
    TrackNativo track;
    /** Último fix del teléfono (para el GGA del NTRIP cuando no hay receptor). */
    volatile JSONObject ultimoFix;

    /** Eventos que esperan a que la página termine de cargar. */
    private final List<String[]> antesDeCargar = new ArrayList<>();
    private boolean cargada;

    /** Permisos pedidos: código → {acción si se conceden, evento si se niegan}. */
    private final SparseArray<Object[]> permisos = new SparseArray<>();
    private int siguientePedido = 100;

    @Override
    protected void onCreate(Bundle guardado) {
        super.onCreate(guardado);
        String lugar = getString(R.string.app_name);
        documentos = new Documentos(lugar);
        archivos = new Archivos(this);
        pdfs = new Pdfs(this);
        gps = new GpsEngine(this, new GpsEngine.Sink() {
            @Override public void onFix(JSONObject fix) { alFix(fix); }
            @Override public void onSats(JSONObject sats) { evento("sats", sats.toString()); }
            @Override public void onCielo(JSONObject cielo) { evento("cielo", cielo.toString()); }
            @Override public void onProvider(boolean activo) { evento("proveedor", "{\"activo\":" + activo + "}"); }
            @Override public void onGpsError(String error) { evento("gps", fallo(error)); servicio(); }
        });
        brujula = new Brujula(this, new Brujula.Sink() {
            @Override public void onRumbo(double azimut, int precision) {
                evento("rumbo", "{\"azimut\":" + azimut + ",\"precision\":" + precision + "}");
            }
        });
        track = new TrackNativo(new File(getFilesDir(), "track.jsonl"), null);

        try {
            web = new WebView(this);
        } catch (RuntimeException sinWebView) {
            // Sin el paquete de WebView no hay panel: solo el aviso.
            TextView t = new TextView(this);
            t.setText(R.string.sin_webview);
            t.setPadding(48, 48, 48, 48);
            setContentView(t);
            return;
        }
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        web.setWebViewClient(new Cliente());
        web.addJavascriptInterface(panel, "App");
        setContentView(web);
        // Una actividad recreada ya atendió su intent.
        if (guardado == null) atenderIntent(getIntent());
        web.loadUrl(BASE + "/index.html");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        atenderIntent(intent);
    }

    /** Lo que trae un intent al abrir la app: el aviso de tareas. */
    private void atenderIntent(Intent intent) {
        if (intent == null) return;
        if ("tareas".equals(intent.getStringExtra("abrir"))) evento("abrir", "{\"a\":\"tareas\"}");
    }

    @Override
    protected void onDestroy() {
        // El servicio se para solo cuando ya no queda trabajo de ubicación.
        gps.stop();
        brujula.detener();
        trabajo.shutdownNow();
        if (web != null) web.destroy();
        super.onDestroy();
    }

    // ------------------------------------------------------------ ubicación

    /** Un fix del teléfono: a la página, a la brújula (declinación) y al registro de trayectoria. */
    private void alFix(JSONObject fix) {
        ultimoFix = fix;
        evento("fix", fix.toString());
        double lat = fix.optDouble("lat"), lon = fix.optDouble("lon");
        brujula.ponerPosicion(lat, lon, fix.optDouble("alt"));
        long ahora = System.currentTimeMillis();
        String muestra = track.posicion(false, lat, lon, fix.optDouble("acc"), 0,
                fix.optLong("t", ahora), false, ahora);
        if (muestra != null) evento("track", muestra);
    }

    /** Mantiene GpsServicio con el aviso que corresponde al trabajo en curso, o lo para. */
    void servicio() {
        boolean telefono = gps.isRunning();
        if (!telefono) GpsServicio.detener(this);
        else GpsServicio.iniciar(this, false);
    }

    // ------------------------------------------------------------ hacia la página

    /** Manda un evento a la página: alEvento(nombre, datos), siempre en el hilo de la interfaz. */
    void evento(final String nombre, final String json) {
        principal.post(new Runnable() {
            @Override public void run() {
                if (web == null) return;
                if (!cargada) { antesDeCargar.add(new String[]{nombre, json}); return; }
                web.evaluateJavascript("alEvento(" + JSONObject.quote(nombre) + ","
                        + (json == null ? "null" : json) + ")", null);
            }
        });
    }

    /** Respuesta corta {ok:false, error}. */
    static String fallo(String error) {
        return "{\"ok\":false,\"error\":" + JSONObject.quote(String.valueOf(error)) + "}";
    }

    /** Preferencias propias de la pantalla (lo que la app recuerda entre usos). */
    SharedPreferences preferencias() {
        return getSharedPreferences("pantalla", MODE_PRIVATE);
    }

    // ------------------------------------------------------------ permisos

    /** Corre la acción con los permisos concedidos; si se niegan, el evento recibe el error "permiso". */
    void conPermisos(String evento, Runnable accion, String... pedidos) {
        List<String> faltan = new ArrayList<>();
        for (String p : pedidos)
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) faltan.add(p);
        if (faltan.isEmpty()) { accion.run(); return; }
        int codigo = siguientePedido++;
        permisos.put(codigo, new Object[]{accion, evento});
        requestPermissions(faltan.toArray(new String[0]), codigo);
    }

    @Override
    public void onRequestPermissionsResult(int codigo, String[] pedidos, int[] resultados) {
        Object[] p = permisos.get(codigo);
        if (p == null) return;
        permisos.remove(codigo);
        boolean todos = resultados.length > 0;
        for (int r : resultados) todos &= r == PackageManager.PERMISSION_GRANTED;
        if (todos) ((Runnable) p[0]).run();
        else evento((String) p[1], fallo("permiso"));
    }

    // ------------------------------------------------------------ rutas del panel

    private final class Cliente extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView v, String url) {
            return responder(url);
        }

        @Override
        public void onPageFinished(WebView v, String url) {
            cargada = true;
            for (String[] e : antesDeCargar) evento(e[0], e[1]);
            antesDeCargar.clear();
        }
    }

    /** Atiende un pedido de la página al origen propio; null deja pasar los demás. */
    WebResourceResponse responder(String url) {
        Uri u = Uri.parse(url);
        if (!HOST.equals(u.getHost())) return null;
        String ruta = u.getPath() == null ? "" : u.getPath().replaceFirst("^/+", "");
        WebResourceResponse r = null;
        try {
            if (ruta.startsWith("pdf/")) {
                r = pdfs.servir(ruta.substring(4));
            } else if (ruta.startsWith("archivo/")) {
                File f = archivos.deFicha(ruta.substring(8));
                if (f != null) r = new WebResourceResponse(Adjuntos.mimeDe(f.getName()), null,
                        new FileInputStream(f));
            } else {
                if (ruta.isEmpty()) ruta = "index.html";
                r = new WebResourceResponse(ruta.endsWith(".html") ? "text/html" : Adjuntos.mimeDe(ruta),
                        "UTF-8", getAssets().open("www/" + ruta));
            }
        } catch (IOException e) {
            r = null;
        }
        // Lo que no existe se contesta aquí: ese origen no está en la red.
        return r != null ? r : new WebResourceResponse("text/plain", "UTF-8", 404, "No encontrado",
                null, new ByteArrayInputStream(new byte[0]));
    }

    // ------------------------------------------------------------ el puente

    /** Las llamadas del panel. Llegan en el hilo del puente, no en el de la interfaz. */
    final class Panel {

        /** Autodiagnóstico: firma del APK, assets y datos de la edición. */
        @JavascriptInterface
        public String diagnostico() {
            return Verificador.estadoJson(MainActivity.this);
        }

        /** Verifica un código de licencia pegado: {ok, error?, datos?}. */
        @JavascriptInterface
        public String licencia(String codigo) {
            return Verificador.verificarLicencia(codigo);
        }

        // ---------------------------------------------------------- GPS del teléfono

        /** Arranca el GPS (pide el permiso de ubicación); los datos llegan como eventos. */
        @JavascriptInterface
        public void gpsIniciar() {
            principal.post(new Runnable() {
                @Override public void run() {
                    conPermisos("gps", new Runnable() {
                        @Override public void run() { gps.start(); servicio(); }
                    }, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
                }
            });
        }

        @JavascriptInterface
        public void gpsDetener() {
            principal.post(new Runnable() {
                @Override public void run() { gps.stop(); servicio(); }
            });
        }

        /** {activo, proveedor, hay}: si corre, si el GPS está encendido y si el teléfono lo tiene. */
        @JavascriptInterface
        public String gpsEstado() {
            return "{\"activo\":" + gps.isRunning() + ",\"proveedor\":" + gps.gpsEnabled()
                    + ",\"hay\":" + gps.hasGpsProvider() + "}";
        }

        // ---------------------------------------------------------- brújula

        @JavascriptInterface
        public String brujulaIniciar() {
            return "{\"ok\":" + brujula.iniciar() + ",\"disponible\":" + brujula.disponible() + "}";
        }

        @JavascriptInterface
        public void brujulaDetener() {
            brujula.detener();
        }

        // ---------------------------------------------------------- trayectoria

        /** Modo "tiempo" (cada s) o por distancia (cada m); accMin, la peor precisión admitida. */
        @JavascriptInterface
        public void trackConfigurar(String codigo, boolean activa, String modo, double cada, double accMin) {
            track.configurar(codigo, activa, modo, cada, accMin);
        }

        @JavascriptInterface
        public String trackPendientes() {
            return track.pendientesJson();
        }

        /** El panel ya guardó las muestras de la sesión s hasta la número hasta: se quitan. */
        @JavascriptInterface
        public String trackConfirmar(String sesion, long hasta) {
            long ahora = System.currentTimeMillis();
            track.confirmar(sesion, hasta, ahora);
            return "{\"borrados\":" + track.podar(ahora) + "}";
        }

        // ---------------------------------------------------------- avisos de tareas

        /** Guarda la agenda {hora, minuto, activos, dias:[{d,t,x}]} y programa la alarma. */
        @JavascriptInterface
        public String avisosGuardar(String agenda) {
            return String.valueOf(Avisos.guardar(MainActivity.this, agenda));
        }

        /** Muestra ya el aviso de hoy, o uno de muestra. */
        @JavascriptInterface
        public String avisosProbar() {
            return String.valueOf(Avisos.probar(MainActivity.this));
        }

        @JavascriptInterface
        public String avisosEstado() {
            return Avisos.estadoJson(MainActivity.this, preferencias().getBoolean("avisos_pedido", false));
        }

        /** Pide el permiso de notificaciones (Android 13+); contesta con el evento "avisos". */
        @JavascriptInterface
        public void avisosPermiso() {
            principal.post(new Runnable() {
                @Override public void run() {
                    preferencias().edit().putBoolean("avisos_pedido", true).apply();
                    Runnable listo = new Runnable() {
                        @Override public void run() { evento("avisos", avisosEstado()); }
                    };
                    if (Build.VERSION.SDK_INT >= 33)
                        conPermisos("avisos", listo, Manifest.permission.POST_NOTIFICATIONS);
                    else listo.run();
                }
            });
        }
    }
}
