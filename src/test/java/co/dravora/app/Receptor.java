/*
 * Simulates a BLE GNSS receiver on Robolectric's shadows: the constructor grants the Bluetooth
 * permissions, enables the adapter and builds a notify characteristic (tx) and a write one (rx).
 * conectar must come before enviar and escritos, since both use the gatt it stores. enviar feeds
 * bytes to the app as tx notifications, and escritos reads back what the app wrote.
 */
package co.dravora.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/** A GNSS receiver with the Nordic UART profile, played on Robolectric's BLE shadows. */
final class Receptor {
    static final String DIRECCION = "00:11:22:33:44:55";

    final BluetoothDevice dispositivo;
    final BluetoothGattCharacteristic tx, rx;
    BluetoothGatt gatt;

    Receptor() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        shadowOf(a).setEnabled(true);
        dispositivo = a.getRemoteDevice(DIRECCION);
        // Entry 0 of Ble.CONOCIDOS supplies the UUIDs of the service and both characteristics, so
        // the receiver plays whichever profile sits first there.
        Ble.Perfil nordic = Ble.CONOCIDOS[0];
        tx = new BluetoothGattCharacteristic(nordic.notificar, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(Ble.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        rx = new BluetoothGattCharacteristic(nordic.escribir, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    /** Connects from the panel and answers as the peripheral; returns the connection event. */
    JSONObject conectar(Pantalla p) {
        p.act.panel.receptorConectar(DIRECCION);
        // get(0) below needs a gatt, so this waits until the app's connect call has registered one
        // on the shadow device.
        Pantalla.esperar(() -> !shadowOf(dispositivo).getBluetoothGatts().isEmpty(), 3000);
        gatt = shadowOf(dispositivo).getBluetoothGatts().get(0);
        BluetoothGattService s = new BluetoothGattService(Ble.CONOCIDOS[0].servicio,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        s.addCharacteristic(tx);
        s.addCharacteristic(rx);
        shadowOf(gatt).addDiscoverableService(s);
        shadowOf(gatt).allowCharacteristicNotification(tx);
        shadowOf(dispositivo).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return p.esperarEvento("receptor", 3000);
    }

    /** One notification from the receiver. */
    void enviar(byte[] datos) {
        tx.setValue(datos);
        // Calls the app's gatt callback directly on the test thread, with tx already holding the
        // new value.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
    }

    void enviar(String texto) {
        enviar(texto.getBytes(StandardCharsets.US_ASCII));
    }

    /** Every byte the app wrote to the receiver. */
    byte[] escritos() {
        SombraGatt g = Shadow.extract(gatt);
        // Locks the same stream that SombraGatt appends to, so a write in progress is never read
        // half done.
        synchronized (g.escritos) { return g.escritos.toByteArray(); }
    }

    String escrito() {
        // Latin-1 turns each byte into one char of the same value.
        return new String(escritos(), StandardCharsets.ISO_8859_1);
    }
}
