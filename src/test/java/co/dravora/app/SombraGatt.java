package co.dravora.app;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** Keeps every byte the app writes to the peripheral, not only the last write. */
@Implements(BluetoothGatt.class)
public class SombraGatt extends ShadowBluetoothGatt {
    final ByteArrayOutputStream escritos = new ByteArrayOutputStream();

    @Override
    public boolean writeIncomingCharacteristic(BluetoothGattCharacteristic c) {
        boolean ok = super.writeIncomingCharacteristic(c);
        if (ok) synchronized (escritos) { escritos.writeBytes(c.getValue()); }
        return ok;
    }
}
