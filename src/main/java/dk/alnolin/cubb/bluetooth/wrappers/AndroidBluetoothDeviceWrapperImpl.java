/*
 * Manages the GATT session of one Bluetooth device: it connects, wraps the resulting BluetoothGatt
 * in a SendThrottler, and after service discovery indexes recognised characteristics and turns on
 * their notifications. connectGatt has to run before handleServicesDiscovered, because
 * notification descriptors are written through the throttler created at connect time, and services
 * are read from the BluetoothGattHelper that connect fills. Characteristics are kept in two maps
 * keyed by service and then characteristic UUID. One holds the discovered objects for reading, the
 * other holds copies from DocumentedHacks that getGattCharacteristicForWriting returns. Several
 * methods call CUBBNative.assertSerialAccess() first.
 */
package dk.alnolin.cubb.bluetooth.wrappers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.ArrayMap;

import dk.alnolin.cubb.bluetooth.BluetoothGattHelper;
import dk.alnolin.cubb.bluetooth.ConnectionOptions;
import dk.alnolin.cubb.bluetooth.DiscoveryFilters;
import dk.alnolin.cubb.bluetooth.SendThrottler;
import dk.alnolin.cubb.bluetooth.SerializingBluetoothGattCallback;
import dk.alnolin.cubb.logging.LDSDKLogger;
import dk.alnolin.cubb.model.IModel;
import dk.alnolin.cubb.unity.CUBBNative;
import dk.alnolin.cubb.utils.DocumentedHacks;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class AndroidBluetoothDeviceWrapperImpl implements AndroidBluetoothDeviceWrapper
{
    /**
     * Null until connectGatt runs, so getSendThrottler returns null before then; each connect
     * replaces it.
     */
    private SendThrottler sendThrottler;

    private final BluetoothDevice bluetoothDevice;
    private final BluetoothGattHelper bluetoothGattHelper;
    private final IModel.IModelUpwardMessageSender upwardMessageSender;

    /**
     * Filled only by handleServicesDiscovered through addCharacteristic.
     */
    private final ArrayMap<UUID, ArrayMap<UUID, BluetoothGattCharacteristic>> characteristicsForReading = new ArrayMap<>();
    /**
     * Holds the copies made by DocumentedHacks.cloneGattCharacteristicForWriting, not the
     * discovered objects stored in the reading map.
     */
    private final ArrayMap<UUID, ArrayMap<UUID, BluetoothGattCharacteristic>> characteristicsForWriting = new ArrayMap<>();

    public AndroidBluetoothDeviceWrapperImpl(BluetoothDevice bluetoothDevice, BluetoothGattHelper bluetoothGattHelper,
                                             IModel.IModelUpwardMessageSender upwardMessageSender) {
        CUBBNative.assertSerialAccess();
        this.bluetoothDevice = bluetoothDevice;
        this.bluetoothGattHelper = bluetoothGattHelper;
        this.upwardMessageSender = upwardMessageSender;
    }

    @Override
    public BluetoothDevice getDevice() {
        return this.bluetoothDevice;
    }

    @Override
    public String getName() {
        // May be null when the device's name is not known.
        return this.bluetoothDevice.getName();
    }

    @Override
    public String getAddress() {
        return this.bluetoothDevice.getAddress();
    }

    @Override
    public BluetoothGattHelper getBluetoothGattHelper() {
        return bluetoothGattHelper;
    }

    @Override
    public SendThrottler getSendThrottler() {
        CUBBNative.assertSerialAccess();
        return this.sendThrottler;
    }

    @Override
    public void connectGatt(Context context, ConnectionOptions options, SerializingBluetoothGattCallback callback) {
        CUBBNative.assertSerialAccess();
        // An existing gatt is only logged; the new connection still goes ahead and replaces the
        // helper's gatt.
        if (bluetoothGattHelper.getBluetoothGatt() != null) {
            LDSDKLogger.w("connectGatt: already connected - gatt != null");
        }
        // options.autoConnect chooses between a direct connection and waiting for the device to
        // come in range; connection and GATT events go to the given callback.
        BluetoothGatt bluetoothGatt = bluetoothDevice.connectGatt(context, options.autoConnect, callback);
        bluetoothGattHelper.setBluetoothGatt(bluetoothGatt);

        // The throttler is built for this gatt and marked connected at once, before the callback
        // reports any connection state.
        sendThrottler = new SendThrottler(bluetoothGatt, options, upwardMessageSender);
        sendThrottler.Connected(true);
    }

    @Override
    public void closeGatt() {
        if (bluetoothGattHelper != null) {
            bluetoothGattHelper.closeGatt();
        }
        // sendThrottler is null if connectGatt never ran, so there is nothing to mark as
        // disconnected.
        if (sendThrottler != null) {
            sendThrottler.Connected(false);
        }
    }

    @Override
    public void handleServicesDiscovered() {
        CUBBNative.assertSerialAccess();

        List<BluetoothGattService> gattServices = bluetoothGattHelper.getServices();

        // An empty service list is logged as an error and leaves both maps untouched.
        if (gattServices.size() == 0) {
            LDSDKLogger.e("Device has no services: " + getAddress());
            return;
        }

        int totalNotifyingCharacteristics = 0;

        for (BluetoothGattService service : gattServices) {
            // Unrecognised services and characteristics are neither stored nor subscribed to.
            if (!DiscoveryFilters.isRecognizedService(service.getUuid())) {
                continue;
            }

            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {

                if (!DiscoveryFilters.isRecognizedCharacteristic(characteristic.getUuid())) {
                    continue;
                }

                addCharacteristic(service.getUuid(), characteristic);

                // Only the NOTIFY bit is tested, so for example properties 0x12 (READ 0x02 and
                // NOTIFY 0x10) give 0x10 and subscribe, while 0x20 (INDICATE alone) gives 0 and
                // does not.
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    enableNotifications(characteristic);
                    // The count also includes the two characteristics that
                    // setCharacteristicNotification skips, so it can exceed the number of
                    // descriptors written.
                    totalNotifyingCharacteristics++;
                }
            }
        }
        LDSDKLogger.i("Subscribed to " + totalNotifyingCharacteristics + " GATT characteristics on " + getAddress());
        // Zero means that no recognised characteristic had the NOTIFY property, even if some were
        // stored.
        if (totalNotifyingCharacteristics == 0) {
            LDSDKLogger.e("Device has no known GATT characteristics: " + getAddress());
        }
    }

    private void enableNotifications(BluetoothGattCharacteristic characteristic) {
        setCharacteristicNotification(characteristic, true);
        LDSDKLogger.i("Enabled notifications on characteristic " + characteristic.getUuid());
    }

    private void setCharacteristicNotification(@NonNull BluetoothGattCharacteristic characteristic, boolean enabled) {
        BluetoothGatt bluetoothGatt = bluetoothGattHelper.getBluetoothGatt();
        // Without a gatt only an error is logged, and nothing is enabled or sent.
        if (bluetoothGatt != null) {
            if (isOADNonNotifyingCharacteristic(characteristic)) {
                LDSDKLogger.d(String.format(Locale.getDefault(), "Notifications for characteristic %s will not be set", characteristic.getUuid()));
            } else {
                LDSDKLogger.d(String.format(Locale.getDefault(), "Notifications for characteristic %s set to %b",
                        characteristic.getUuid(), enabled));
                // This only enables delivery on the phone side; the remote device starts sending
                // once the notification descriptor is written with ENABLE_NOTIFICATION_VALUE, or
                // stops with DISABLE_NOTIFICATION_VALUE.
                bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BluetoothGattHelper.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
                byte[] valueToSet = enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                // The descriptor write goes through the throttler's queue rather than straight to
                // the gatt.
                sendThrottler.send(descriptor, valueToSet);
            }
        } else {
            LDSDKLogger.e("Could not set CharacteristicNotification since BluetoothGatt was null!");
        }
    }

    private boolean isOADNonNotifyingCharacteristic(@NonNull BluetoothGattCharacteristic characteristic) {
        // The list is rebuilt on each call, and contains checks UUID equality, so the letter case
        // of the strings does not matter.
        List<UUID> uuids = Arrays.asList(UUID.fromString("F000FFC3-0451-4000-B000-000000000000"), UUID.fromString("F000FFC4-0451-4000-B000-000000000000"));
        return uuids.contains(characteristic.getUuid());
    }

    /**
     * A characteristic UUID seen again under the same service overwrites the earlier entry in
     * both maps.
     */
    private void addCharacteristic(UUID serviceUUID, BluetoothGattCharacteristic characteristic) {
        ArrayMap<UUID, BluetoothGattCharacteristic> serviceCharacteristicsForReading = characteristicsForReading.get(serviceUUID);
        if (serviceCharacteristicsForReading == null) {
            serviceCharacteristicsForReading = new ArrayMap<>();
            characteristicsForReading.put(serviceUUID, serviceCharacteristicsForReading);
        }
        // The same characteristic UUID keys both maps, so reading and writing lookups use
        // identical keys.
        serviceCharacteristicsForReading.put(characteristic.getUuid(), characteristic);

        // The writing map stores this copy, not the discovered characteristic.
        BluetoothGattCharacteristic clonedCharacteristic = DocumentedHacks.cloneGattCharacteristicForWriting(characteristic);
        ArrayMap<UUID, BluetoothGattCharacteristic> serviceCharacteristicsForWriting = characteristicsForWriting.get(serviceUUID);
        if (serviceCharacteristicsForWriting == null) {
            serviceCharacteristicsForWriting = new ArrayMap<>();
            characteristicsForWriting.put(serviceUUID, serviceCharacteristicsForWriting);
        }
        serviceCharacteristicsForWriting.put(characteristic.getUuid(), clonedCharacteristic);
    }

    @Override
    public BluetoothGattCharacteristic getGattCharacteristicForWriting(UUID serviceUUID, UUID characteristicUUID) {
        CUBBNative.assertSerialAccess();
        // The result is the copy made for writing, not the object in the reading map.
        ArrayMap<UUID, BluetoothGattCharacteristic> serviceCharacteristicsForWriting = characteristicsForWriting.get(serviceUUID);
        // The result is null when either the service or the characteristic is unknown.
        if (serviceCharacteristicsForWriting == null) {
            return null;
        }

        return serviceCharacteristicsForWriting.get(characteristicUUID);
    }
}
