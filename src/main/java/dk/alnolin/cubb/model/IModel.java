/*
 * Declares the inputs the model layer takes from the Bluetooth side, namely scan and adapter
 * events, device sightings and connection changes. The nested sender interface is how the model
 * reports state upward; Model implements the first interface and receives an implementation of the
 * second.
 */
package dk.alnolin.cubb.model;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.UUID;

public interface IModel {

    // Scanning
    void initScanState(int adapterState, boolean discoveryMode);

    void adapterStateChanged(int adapterState);

    void discoveryModeChanged(boolean discoveryMode);

    void aboutToStartScanning();

    // Devices
    void updateDeviceProperties(@NonNull BluetoothDevice device, @NonNull DeviceVisibilityState visibility, UUID advertisedServiceUuid, int signalStrength, byte[] manufacturerSpecificData);

    /**
     * In Model this is a plain lookup by device address and yields null for an id not currently
     * known.
     */
    DeviceDatabase.DeviceEntry getDeviceEntryByID(@NonNull String id);

    void updateDeviceConnectivity(@NonNull DeviceDatabase.DeviceEntry entry, @NonNull DeviceConnectionState state, @Nullable String errorMessage);

    // Messages
    interface IModelUpwardMessageSender {
        // Scanning
        void sendAdapterStateChanged(@NonNull AdapterScanState newState);

        // Devices
        void sendDeviceStateChanged(@NonNull String deviceId, @NonNull DeviceVisibilityState state, String deviceName, UUID advertisedServiceUuid, int signalStrength, byte[] manufacturerSpecificData);

        void sendDeviceDisappeared(@NonNull String deviceId);

        /**
         * Model calls this when the connection state changed or an error message is present, so
         * the state may repeat the previous one.
         */
        void sendDeviceConnectionStateChanged(@NonNull String deviceId, @NonNull DeviceConnectionState connectionState, @Nullable String errorMessage);

        void sendPacketTransmitted(@NonNull String deviceId, @NonNull UUID serviceUuid, @NonNull UUID characteristicUuid, int packetID);

        void sendReceivedPacket(@NonNull String deviceId, @NonNull UUID serviceUuid, @NonNull UUID characteristicUuid, @NonNull byte[] bytes);

        void sendPacketDropped(@NonNull String id, @NonNull UUID serviceUuid, @NonNull UUID characteristicUuid, int packetID);

        void sendError(String errorMessage);

        void sendLogMessage(@NonNull String tag, @NonNull String message);
    }
}
