/*
 * Holds a nullable BluetoothGatt handle that callers supply with setBluetoothGatt, and guards each
 * operation on it against null. disconnect only forwards to the handle and keeps it, while
 * closeGatt closes it and then drops the reference, so calls after a successful close act as if no
 * handle was ever set.
 */
package dk.alnolin.cubb.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.support.annotation.Nullable;
import android.util.Log;

import dk.alnolin.cubb.logging.LDSDKLogger;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Helper class for Bluetooth.  Provides access to some operations on the
 * BluetoothGatt object.
 */
public class BluetoothGattHelper {

    /** Notification descriptor. */
    public static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    @Nullable
    private BluetoothGatt bluetoothGatt;

    public void setBluetoothGatt(@Nullable BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
    }

    @Nullable
    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    public void disconnect() {
        Log.i("GattHelper", "disconnect: bluetoothGatt=" + bluetoothGatt);

        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    public void closeGatt() {
        Log.i("GattHelper", "closeGatt: bluetoothGatt=" + bluetoothGatt);
        if (bluetoothGatt == null) {
            return;
        }

        try {
            LDSDKLogger.d("Closing BluetoothGatt");
            bluetoothGatt.close();

            // Cleared only after close returns; if close throws, the exception is logged, not
            // rethrown, and the old handle stays set.
            bluetoothGatt = null;
        } catch (Exception e) {
            LDSDKLogger.e("An exception has occurred while closing BluetoothGatt: " + e.getMessage());
        }
    }

    public List<BluetoothGattService> getServices() {
        if (bluetoothGatt != null) {
            return bluetoothGatt.getServices();
        } else {
            // With no handle, callers get an empty list rather than null and can iterate without a
            // check.
            return Collections.emptyList();
        }
    }
}
