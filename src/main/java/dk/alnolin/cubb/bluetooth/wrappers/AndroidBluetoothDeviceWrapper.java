/*
 * Declares what the bridge needs from one remote device: its identity, its GATT helper and send
 * throttler, opening and closing its GATT connection, and finding the characteristic to write for
 * a service and characteristic UUID pair.
 */
package dk.alnolin.cubb.bluetooth.wrappers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import dk.alnolin.cubb.bluetooth.BluetoothGattHelper;
import dk.alnolin.cubb.bluetooth.ConnectionOptions;
import dk.alnolin.cubb.bluetooth.SendThrottler;
import dk.alnolin.cubb.bluetooth.SerializingBluetoothGattCallback;

import java.util.UUID;

/**
 * One remote device: its GATT connection, its characteristics and its send throttler.
 */
public interface AndroidBluetoothDeviceWrapper {
    BluetoothDevice getDevice();

    String getName();

    String getAddress();

    BluetoothGattHelper getBluetoothGattHelper();

    SendThrottler getSendThrottler();

    /**
     * Taking a SerializingBluetoothGattCallback means this connection's GATT events run on that
     * callback's handler, serially with the rest of the bridge.
     */
    void connectGatt(Context context, ConnectionOptions options, SerializingBluetoothGattCallback callback);

    void closeGatt();

    void handleServicesDiscovered();

    BluetoothGattCharacteristic getGattCharacteristicForWriting(UUID serviceUUID, UUID characteristicUUID);
}
