package dk.alnolin.cubb.utils;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import dk.alnolin.cubb.logging.LDSDKLogger;

import java.lang.reflect.Constructor;
import java.util.UUID;

/**
 * Workarounds for the Android Bluetooth stack, each documented where it is applied.
 */
public class DocumentedHacks {

    /**
     * Returns a separate characteristic object for writing, with the same service, UUID, instance
     * id, properties, permissions and write type. Android keeps a characteristic's value in the
     * object itself: writes set it and notifications fill it, so writing through the discovered
     * object could let an outgoing value and an incoming notification overwrite each other. The
     * constructor that takes the service is hidden, hence reflection; should it be unavailable,
     * the discovered object itself is returned.
     */
    public static BluetoothGattCharacteristic cloneGattCharacteristicForWriting(BluetoothGattCharacteristic characteristic) {
        try {
            Constructor<BluetoothGattCharacteristic> constructor = BluetoothGattCharacteristic.class.getDeclaredConstructor(
                    BluetoothGattService.class, UUID.class, int.class, int.class, int.class);
            constructor.setAccessible(true);
            BluetoothGattCharacteristic clone = constructor.newInstance(characteristic.getService(), characteristic.getUuid(),
                    characteristic.getInstanceId(), characteristic.getProperties(), characteristic.getPermissions());
            clone.setWriteType(characteristic.getWriteType());
            return clone;
        } catch (Exception e) {
            LDSDKLogger.e("Could not clone characteristic " + characteristic.getUuid() + " for writing", e);
            return characteristic;
        }
    }
}
