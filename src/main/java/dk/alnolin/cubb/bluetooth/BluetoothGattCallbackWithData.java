package dk.alnolin.cubb.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * GATT event callbacks, with changed characteristic values passed as byte arrays.
 */
public interface BluetoothGattCallbackWithData {
    /**
     * Reports a connection change; newState is the new connection state and status the result of
     * the operation that caused it.
     */
    public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                        int newState);

    public void onServicesDiscovered(BluetoothGatt gatt, int status);

    /**
     * Called when a characteristic has changed; {@code value} holds the new value.
     */
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic,
                                        byte[] value);

    /**
     * status tells whether the write to characteristic succeeded.
     */
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status);

    /**
     * Called once a descriptor write finishes, with its status.
     */
    public void onDescriptorWrite(BluetoothGatt gatt,
                                  BluetoothGattDescriptor descriptor, int status);
}
