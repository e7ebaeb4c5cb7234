/*
 * Stores the daily task schedule sent by the panel in private preferences and keeps one system
 * alarm aimed at the next due day. guardar stores the schedule and reprograms. disparar handles
 * the alarm by showing that day's notification once and then reprogramming. programar is the one
 * place the alarm is set, and it always cancels the pending one first. The preference ultimo holds
 * the day of the last notification shown and is what stops a day from notifying twice.
 */
package co.dravora.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Aviso diario con las tareas del día.
 *
 * La agenda la manda el panel como {hora, minuto, activos, dias:[{d,t,x}]}; se
 * guarda en preferencias y se programa una alarma del sistema que recibe
 * AvisosReceptor. El aviso sale solo los días que figuran en la agenda, una
 * vez por día.
 */
final class Avisos {

    /**
     * Action set on the alarm intent, so the receiver can recognise this broadcast.
     */
    static final String ACCION = "co.dravora.app.AVISO_TAREAS";
    static final String CANAL = "plazos_tareas";
    private static final String PREFS = "avisos_tareas";
    // Id fijo de la notificación: un aviso nuevo reemplaza al anterior.
    private static final int ID_AVISO = 7301;

    private Avisos() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Lo que manda el panel: {hora, minuto, activos, dias:[{d,t,x}]}.
     *  Valida que sea JSON y reprograma. */
    static boolean guardar(Context c, String json) {
        // Only checks that the text parses as a JSON object. Field values are not checked here;
        // the opt readers later fall back to defaults instead.
        try {
            new JSONObject(json);
        } catch (JSONException | RuntimeException e) {
            return false;
        }
        // apply writes to disk later, but the in-memory value is updated at once, so programar
        // below already reads the new agenda.
        prefs(c).edit().putString("agenda", json).apply();
        programar(c, false);
        return true;
    }

    private static JSONObject agenda(Context c) {
        String j = prefs(c).getString("agenda", null);
        // Unreadable stored text is treated as no agenda at all.
        try { return j == null ? null : new JSONObject(j); }
        catch (JSONException e) { return null; }
    }

    private static String dia(Calendar cal) {
        // Year, month and day are zero-padded, so these strings sort in date order. programar
        // relies on that when it uses compareTo.
        return String.format(Locale.US, "%04d-%02d-%02d",
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH));
    }

    private static JSONObject delDia(JSONObject ag, String dia) {
        // The first entry whose d equals the day wins, and later duplicates are ignored.
        JSONArray ds = ag.optJSONArray("dias");
        if (ds == null) return null;
        for (int i = 0; i < ds.length(); i++) {
            JSONObject d = ds.optJSONObject(i);
            if (d != null && dia.equals(d.optString("d"))) return d;
        }
        return null;
    }

    // ---------------------------------------------------------------- permisos

    /** ¿Salen de verdad estos avisos? Desde Android 13 hace falta el permiso de
     *  notificaciones, y además el usuario puede tenerlas apagadas. */
    static boolean permitidos(Context c) {
        if (Build.VERSION.SDK_INT >= 33
                && c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm != null && nm.areNotificationsEnabled();
    }

    // ----------------------------------------------------------------- alarma

    private static PendingIntent alarma(Context c) {
        // Same request code, class and action every time, so this PendingIntent matches the one
        // set earlier and am.cancel can remove it.
        return PendingIntent.getBroadcast(c, 7303,
                new Intent(c, AvisosReceptor.class).setAction(ACCION),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent abrir(Context c) {
        // Abre la pantalla en tareas.
        Intent it = new Intent(c, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and hands it the
        // intent instead of stacking a new one.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        it.putExtra("abrir", "tareas");
        return PendingIntent.getActivity(c, 7302, it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Cancela la alarma pendiente y programa la siguiente: el primer día de la
     *  agenda, desde hoy, cuya hora de aviso no haya pasado y que no haya
     *  avisado ya.
     *
     *  anyEarlier: si la hora de hoy ya pasó y el aviso de hoy no salió, se
     *  programa para dentro de un minuto en vez de saltarlo. */
    static void programar(Context c, boolean anyEarlier) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = alarma(c);
        // Cancelling first keeps at most one pending alarm. Each early return below then leaves
        // none, for example when activos is false or the list of days is empty.
        am.cancel(pi);

        JSONObject ag = agenda(c);
        if (ag == null || !ag.optBoolean("activos", false)) return;
        JSONArray ds = ag.optJSONArray("dias");
        if (ds == null || ds.length() == 0) return;
        // Out-of-range values are clamped: hora 25 becomes 23 and minuto -5 becomes 0. Missing
        // values default to 7:00.
        int hh = Math.max(0, Math.min(23, ag.optInt("hora", 7)));
        int mm = Math.max(0, Math.min(59, ag.optInt("minuto", 0)));

        Calendar ahora = Calendar.getInstance();
        String hoy = dia(ahora);
        String ya = prefs(c).getString("ultimo", "");

        Long cuando = null; // epoch en ms
        // Days are tried in array order and the first that yields a time wins, so a day listed
        // earlier is chosen even if a sooner day is listed after it.
        for (int i = 0; i < ds.length() && cuando == null; i++) {
            JSONObject d = ds.optJSONObject(i);
            String f = d != null ? d.optString("d", "") : "";
            // Skips strings that are not 10 characters long and days before today.
            if (f.length() != 10 || f.compareTo(hoy) < 0) continue;
            // Today is skipped once ultimo shows its notice already went out.
            if (f.equals(hoy) && f.equals(ya)) continue;
            Calendar t = Calendar.getInstance();
            try {
                // Calendar months are zero-based, hence the -1. A non-numeric piece throws and
                // that day is skipped.
                t.set(Integer.parseInt(f.substring(0, 4)),
                      Integer.parseInt(f.substring(5, 7)) - 1,
                      Integer.parseInt(f.substring(8, 10)),
                      hh, mm, 0);
            } catch (NumberFormatException e) {
                continue;
            }
            t.set(Calendar.MILLISECOND, 0);
            // With the agenda at 07:00: at 06:30, today's 07:00 is chosen. At 08:00 today is
            // skipped unless anyEarlier is true, which sets now plus 60 000 ms. Otherwise the next
            // listed day gets its own 07:00.
            if (t.after(ahora)) cuando = t.getTimeInMillis();
            else if (anyEarlier && f.equals(hoy)) cuando = ahora.getTimeInMillis() + 60_000;
        }
        if (cuando == null) return;

        // Neither call asks for an exact time, so the system may deliver the alarm somewhat late.
        if (Build.VERSION.SDK_INT >= 23) {                 // suena también en Doze
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cuando, pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, cuando, pi);
        }
    }

    /** El reloj llamó: muestra el aviso de hoy si aún no salió y programa el
     *  siguiente. */
    static void disparar(Context c) {
        JSONObject ag = agenda(c);
        String hoy = dia(Calendar.getInstance());
        // El marcador se guarda solo si el aviso llegó a mostrarse.
        if (ag != null && ag.optBoolean("activos", false)
                && !hoy.equals(prefs(c).getString("ultimo", ""))) {
            // A day missing from the agenda shows nothing and leaves ultimo unchanged, so a later
            // trigger the same day can still show it.
            JSONObject d = delDia(ag, hoy);
            if (d != null && mostrar(c, d)) {
                prefs(c).edit().putString("ultimo", hoy).apply();
            }
        }
        // Runs whether or not a notice was shown, so the next listed day always gets an alarm.
        programar(c, false);
    }

    private static void canal(Context c, NotificationManager nm) {
        // Channels exist only from API 26. Creating one that already exists keeps it and updates
        // its name and description.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(CANAL,
                    c.getString(R.string.canal_tareas),
                    NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription(c.getString(R.string.canal_tareas_desc));
            ch.setShowBadge(true);
            nm.createNotificationChannel(ch);
        }
    }

    private static boolean mostrar(Context c, JSONObject d) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null || !permitidos(c)) return false;
        canal(c, nm);

        // When the day has no t, the channel name is used as the title.
        String t = d.optString("t", c.getString(R.string.canal_tareas));
        String x = d.optString("x", "");
        // With x equal to "first\nsecond", the collapsed text is "first". A leading newline gives
        // corte 0, and then the whole text is used.
        int corte = x.indexOf('\n');

        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(c, CANAL)
                : new Notification.Builder(c);
        if (Build.VERSION.SDK_INT < 26) {
            b.setPriority(Notification.PRIORITY_DEFAULT);
            b.setDefaults(-1); // sonido y vibración del perfil
        }
        b.setSmallIcon(R.drawable.ic_tareas)
         .setContentTitle(t)
         // Primera línea del texto; el texto entero va en la vista expandida.
         .setContentText(corte > 0 ? x.substring(0, corte) : x)
         .setStyle(new Notification.BigTextStyle().bigText(x))
         .setSubText(c.getString(R.string.aviso_tareas_sub))
         .setCategory(Notification.CATEGORY_REMINDER)
         .setShowWhen(true)
         .setAutoCancel(true)
         .setContentIntent(abrir(c));

        // The fixed ID_AVISO makes a new notice replace the old one. A failure counts as not
        // shown, so disparar does not record ultimo.
        try { nm.notify(ID_AVISO, b.build()); return true; }
        catch (RuntimeException e) { return false; }
    }

    /**
     * «Probar» del panel: muestra ya el aviso de hoy según la agenda o, si no
     * lo hay, uno de muestra.
     */
    static boolean probar(Context c) {
        // Neither ultimo nor the alarm is touched, so a test never stops the real notice from
        // showing.
        JSONObject ejemplo = null;
        JSONObject ag = agenda(c);
        if (ag != null) ejemplo = delDia(ag, dia(Calendar.getInstance()));
        if (ejemplo == null) {
            ejemplo = new JSONObject();
            try {
                ejemplo.put("t", c.getString(R.string.aviso_tareas_prueba_t));
                ejemplo.put("x", c.getString(R.string.aviso_tareas_prueba_x));
            } catch (JSONException ignore) {}
        }
        return mostrar(c, ejemplo);
    }

    /** Estado para el panel: permiso, si se pidió, si está activo, hora, número
     *  de días de la agenda y el día del último aviso mostrado. */
    static String estadoJson(Context c, boolean pedido) {
        // pedido is echoed from the caller. hora and minuto are reported without clamping, with
        // the same 7:00 defaults that programar uses.
        JSONObject out = new JSONObject();
        JSONObject ag = agenda(c);
        try {
            out.put("permiso", permitidos(c));
            out.put("pedido", pedido);
            out.put("activos", ag != null && ag.optBoolean("activos", false));
            out.put("hora", ag != null ? ag.optInt("hora", 7) : 7);
            out.put("minuto", ag != null ? ag.optInt("minuto", 0) : 0);
            JSONArray ds = ag != null ? ag.optJSONArray("dias") : null;
            out.put("dias", ds != null ? ds.length() : 0);
            out.put("ultimo", prefs(c).getString("ultimo", ""));
        } catch (JSONException ignore) {}
        return out.toString();
    }
}
