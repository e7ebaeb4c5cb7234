package co.dravora.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** MainActivity started as the launcher starts it, with the page loaded and its events read. */
final class Pantalla {
    final ActivityController<MainActivity> control;
    final MainActivity act;
    private int leidos;

    Pantalla() { this(new Intent(Intent.ACTION_MAIN)); }

    Pantalla(Intent intent) {
        // As on a phone, the app's uid maps to its package (Environment.isExternalStorageManager asks).
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), app.getPackageName());
        // and the user has an external storage dir (Environment.isExternalStorageManager reads the first).
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("interna");
        // and a keystore.
        if (java.security.Security.getProvider("AndroidKeyStore") == null) java.security.Security.addProvider(new co.dravora.stubs.AlmacenAndroid());
        control = Robolectric.buildActivity(MainActivity.class, intent).setup();
        act = control.get();
        cargar(act);
    }

    /** The page finished loading, as the WebView reports it. */
    static void cargar(MainActivity act) {
        if (act.web != null) shadowOf(act.web).getWebViewClient().onPageFinished(act.web, shadowOf(act.web).getLastLoadedUrl());
        idle();
    }

    SombraWebView sombra() { return Shadow.extract(act.web); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Every event so far as {nombre, datos}. */
    List<String[]> eventos() {
        idle();
        List<String[]> out = new ArrayList<>();
        synchronized (sombra().scripts) {
            for (String s : sombra().scripts) {
                if (!s.startsWith("alEvento(")) continue;
                String cuerpo = s.substring(10, s.length() - 1);
                int coma = cuerpo.indexOf("\",");
                out.add(new String[]{objeto("{\"n\":\"" + cuerpo.substring(0, coma) + "\"}").optString("n"),
                        cuerpo.substring(coma + 2)});
            }
        }
        return out;
    }

    /** The data of every event with that name, oldest first. */
    List<JSONObject> de(String nombre) {
        List<JSONObject> out = new ArrayList<>();
        for (String[] e : eventos()) if (e[0].equals(nombre)) out.add(objeto(e[1]));
        return out;
    }

    static JSONObject objeto(String json) {
        try { return new JSONObject(json); } catch (JSONException e) { throw new AssertionError(json, e); }
    }

    /** Events not read by an earlier call, for the start command. */
    List<String[]> nuevos() {
        List<String[]> todos = eventos();
        List<String[]> out = new ArrayList<>(todos.subList(leidos, todos.size()));
        leidos = todos.size();
        return out;
    }

    /** Waits, running the main looper, until the condition holds; fails after ms. */
    static void esperar(BooleanSupplier cond, long ms) {
        long fin = System.currentTimeMillis() + ms;
        while (true) {
            idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > fin) throw new AssertionError("tiempo agotado");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The last event with that name, waiting for it. */
    JSONObject esperarEvento(String nombre, long ms) {
        esperar(() -> !de(nombre).isEmpty(), ms);
        List<JSONObject> l = de(nombre);
        return l.get(l.size() - 1);
    }

    /** Calls a bridge method as the page would: ["metodo", arg, ...]. */
    Object llamar(JSONArray llamada) throws Exception {
        String nombre = llamada.getString(0);
        for (Method m : MainActivity.Panel.class.getMethods()) {
            if (!m.getName().equals(nombre) || !m.isAnnotationPresent(JavascriptInterface.class)
                    || m.getParameterCount() != llamada.length() - 1) continue;
            Class<?>[] tipos = m.getParameterTypes();
            Object[] args = new Object[tipos.length];
            for (int i = 0; i < tipos.length; i++) {
                Object v = llamada.get(i + 1);
                if (tipos[i] == String.class) args[i] = v == JSONObject.NULL ? null : v.toString();
                else if (tipos[i] == int.class) args[i] = ((Number) v).intValue();
                else if (tipos[i] == long.class) args[i] = ((Number) v).longValue();
                else if (tipos[i] == double.class) args[i] = ((Number) v).doubleValue();
                else if (tipos[i] == float.class) args[i] = ((Number) v).floatValue();
                else args[i] = v;
            }
            return m.invoke(act.panel, args);
        }
        throw new IllegalArgumentException("no hay llamada " + llamada);
    }
}
