/*
 * Tests the daily task reminders. An agenda saved through the bridge sets one alarm in
 * `AlarmManager`. Firing that alarm's `PendingIntent` reaches `AvisosReceptor`, which posts at
 * most one notification per day and records the day it showed. A boot broadcast sets the alarm
 * again. Tapping the notification opens `MainActivity`, which sends the page an "abrir" event,
 * whether the app was running or just started. An invalid agenda and a denied notification
 * permission are also checked. Alarms and notifications are read back through Robolectric's
 * shadows.
 */
package co.dravora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Daily task reminders. */
@RunWith(RobolectricTestRunner.class)
public class AvisosTest {

    /**
     * Builds the yyyy-MM-dd key the agenda uses. Calendar months count from 0, hence the +1, so
     * month 0 becomes "01". `Locale.US` keeps the digits ASCII.
     */
    static String dia(Calendar c) {
        return String.format(Locale.US, "%04d-%02d-%02d", c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every notification currently posted, as seen by the shadow `NotificationManager`.
     */
    private List<Notification> avisos() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Every alarm currently scheduled, as seen by the shadow `AlarmManager`.
     */
    private List<ShadowAlarmManager.ScheduledAlarm> alarmas() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void agendaArmaLaAlarmaYElAvisoSaleUnaVezPorDia() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Pantalla p = new Pantalla();
        Calendar hoy = Calendar.getInstance(), manana = Calendar.getInstance();
        manana.add(Calendar.DAY_OF_MONTH, 1);
        // Una hora después de ahora: hoy, o mañana si ya pasa de las 23.
        Calendar hora = Calendar.getInstance();
        // If adding the hour crosses midnight, `hh` and `mm` fall on the next day, so the alarm
        // belongs to tomorrow.
        hora.add(Calendar.HOUR_OF_DAY, 1);
        int hh = hora.get(Calendar.HOUR_OF_DAY), mm = hora.get(Calendar.MINUTE);
        // `hora` and `minuto` set the daily time and `activos` turns reminders on. Each entry in
        // `dias` holds a date "d", a title "t" and an optional body "x" with one task per line.
        String agenda = new JSONObject().put("hora", hh).put("minuto", mm).put("activos", true)
                .put("dias", new org.json.JSONArray()
                        .put(new JSONObject().put("d", dia(hoy)).put("t", "Hoy: 2 tareas").put("x", "Replanteo\nNivelación"))
                        .put(new JSONObject().put("d", dia(manana)).put("t", "Mañana"))).toString();
        assertEquals("true", p.act.panel.avisosGuardar(agenda));

        // The agenda only holds hour and minute, so the expected trigger time is that time with
        // seconds and milliseconds cut to zero.
        Calendar esperado = (Calendar) hora.clone();
        esperado.set(Calendar.SECOND, 0);
        esperado.set(Calendar.MILLISECOND, 0);
        assertEquals(1, alarmas().size());
        assertEquals(esperado.getTimeInMillis(), alarmas().get(0).triggerAtTime);

        // La alarma llega a AvisosReceptor, que muestra el aviso del día.
        PendingIntent pi = alarmas().get(0).operation;
        // Sending the `PendingIntent` by hand stands in for the alarm firing. `idle` then runs the
        // pending main-looper work so the notification gets posted.
        pi.send();
        Pantalla.idle();
        assertEquals(1, avisos().size());
        Notification n = avisos().get(0);
        assertEquals("Hoy: 2 tareas", n.extras.getString(Notification.EXTRA_TITLE));
        // Only the first line of "x" becomes the text: "Replanteo\nNivelación" shows "Replanteo".
        assertEquals("Replanteo", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Avisos.CANAL, n.getChannelId());

        // Otra vez el mismo día: nada nuevo.
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Notifications are cleared first so that any new one would show. The receiver has already
        // recorded today as "ultimo" and posts nothing.
        new AvisosReceptor().onReceive(app, new Intent(Avisos.ACCION));
        assertTrue(avisos().isEmpty());
        JSONObject estado = new JSONObject(p.act.panel.avisosEstado());
        assertEquals(dia(hoy), estado.getString("ultimo"));
        // "dias" reports the number of entries in the saved agenda, two here.
        assertEquals(2, estado.getInt("dias"));

        // Tras reiniciar el teléfono la alarma vuelve a quedar puesta (la de mañana).
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
        assertTrue(alarmas().isEmpty());
        new AvisosReceptor().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, alarmas().size());
    }

    @Test
    public void probarYTocarElAvisoAbreLasTareas() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Pantalla p = new Pantalla();
        assertEquals("true", p.act.panel.avisosProbar());
        Notification n = avisos().get(0);
        assertEquals(app.getString(R.string.aviso_tareas_prueba_t), n.extras.getString(Notification.EXTRA_TITLE));

        // The Intent wrapped inside the notification's `contentIntent`, which is what a tap would
        // launch.
        Intent toque = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), toque.getComponent().getClassName());
        // Con la app abierta llega por onNewIntent.
        p.control.newIntent(toque);
        assertEquals("tareas", p.esperarEvento("abrir", 1000).getString("a"));
        // Con la app cerrada, por onCreate, una vez cargada la página y no de nuevo al recrearse.
        Pantalla otra = new Pantalla(toque);
        assertEquals(1, otra.de("abrir").size());
        otra.control.recreate();
        Pantalla.idle();
        // `recreate` builds a new web view. Its shadow must collect no scripts after loading, so
        // the open request is not replayed.
        SombraWebView nueva = org.robolectric.shadow.api.Shadow.extract(otra.control.get().web);
        Pantalla.cargar(otra.control.get());
        assertTrue(nueva.scripts.isEmpty());
    }

    @Test
    public void agendaInvalidaYPermisoNegado() throws Exception {
        Pantalla p = new Pantalla();
        // Text that is not JSON is refused with "false".
        assertEquals("false", p.act.panel.avisosGuardar("no es json"));
        assertFalse(new JSONObject(p.act.panel.avisosEstado()).getBoolean("permiso"));
        p.act.panel.avisosPermiso();
        Pantalla.idle();
        // -1 is `PackageManager.PERMISSION_DENIED`. The denial yields an "avisos" event with error
        // "permiso", and the state still marks the permission as already requested.
        p.act.onRequestPermissionsResult(
                shadowOf(p.act).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{-1});
        assertEquals("permiso", p.esperarEvento("avisos", 1000).getString("error"));
        JSONObject e = new JSONObject(p.act.panel.avisosEstado());
        assertFalse(e.getBoolean("permiso"));
        assertTrue(e.getBoolean("pedido"));
    }
}
