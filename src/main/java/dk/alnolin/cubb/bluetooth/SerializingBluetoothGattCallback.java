/*
 * Takes GATT callbacks from the Bluetooth stack and re-posts each one to the handler, where the
 * wrapped BluetoothGattCallbackWithData handles it. A Handler runs its posts in order, so
 * callbacks keep the order they arrived in. Five callback kinds are forwarded: connection state,
 * service discovery, characteristic change, characteristic write and descriptor write. All others
 * fall to BluetoothGattCallback's empty defaults. Both onCharacteristicChanged overloads pass
 * through handOnChanged, so the wrapped callback always receives a separate value array.
 */
package dk.alnolin.cubb.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;

/**
 * Hands each GATT callback on to the wrapped one on the given handler, so that it runs serially
 * with the rest of the bridge. A changed characteristic's value is copied when the notification
 * arrives, since the characteristic object may be refilled before the handler runs.
 */
public class SerializingBluetoothGattCallback extends BluetoothGattCallback {
    private final Handler handler;
    private final BluetoothGattCallbackWithData callback;

    public SerializingBluetoothGattCallback(Handler handler, BluetoothGattCallbackWithData callback) {
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onConnectionStateChange(gatt, status, newState);
            }
        });
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onServicesDiscovered(gatt, status);
            }
        });
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // In this older overload the value is read from the characteristic now, on the stack's
        // thread, before anything is posted.
        handOnChanged(gatt, characteristic, characteristic.getValue());
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // The platform's newer overload supplies the value apart from the characteristic; it takes
        // the same path.
        handOnChanged(gatt, characteristic, value);
    }

    private void handOnChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, byte[] value) {
        // A null value becomes an empty array, so the wrapped callback never sees null. The clone
        // fixes the content as it was when the notification arrived.
        final byte[] copy = (value == null) ? new byte[0] : value.clone();
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onCharacteristicChanged(gatt, characteristic, copy);
            }
        });
    }

    @Override
    public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only references are passed here; nothing is copied, so the characteristic's
                // fields are read as they stand when the handler runs.
                callback.onCharacteristicWrite(gatt, characteristic, status);
            }
        });
    }

    @Override
    public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onDescriptorWrite(gatt, descriptor, status);
            }
        });
    }
}
