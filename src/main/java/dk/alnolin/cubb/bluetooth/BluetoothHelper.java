package dk.alnolin.cubb.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

/**
 * Helper class for Bluetooth.  Provides access to some operations on the
 * BluetoothGatt object.
 */
public class BluetoothHelper {

    /**
     * Defines Bluetooth Characteristic Properties.
     */
    public enum Properties {
        /**
         * <p>If set, permits broadcasts of the characteristic value using characteristic
         * configuration. See BluetoothGattDescriptor#PROP_SERVER_CHARACTERISTIC_CONFIG. </p>
         */
        PROPERTY_BROADCAST,
        /**
         * <p>Characteristic value can be read. </p>
         */
        PROPERTY_READ,
        /**
         * <p>Characteristic value can be written without response.</p>
         */
        PROPERTY_WRITE_NO_RESPONSE,
        /**
         * <p>Characteristic value can be written.</p>
         */
        PROPERTY_WRITE,
        /**
         * <p>Characteristic supports notifications without acknowledgement.</p>
         */
        PROPERTY_NOTIFY,
        /**
         * <p>Characteristics supports indications. </p>
         */
        PROPERTY_INDICATE,
        /**
         * <p>Permits signed writes of the characteristic value.</p>
         */
        PROPERTY_SIGNED_WRITE,
        /**
         * <p>Extended properties are defined.</p>
         */
        PROPERTY_EXTENDED_PROPS
    }

    /**
     * Defines Bluetooth Permissions.
     */
    public enum Permissions {
        /**
         * Characteristic read operations are permitted.
         */
        PERMISSION_READ,

        /**
         * Characteristics read operations with encryption are permitted.
         */
        PERMISSION_READ_ENCRYPTED,

        /**
         * Characteristic read operations with encryption requiring MITM protection are permitted.
         */
        PERMISSION_READ_ENCRYPTED_MITM,

        /**
         * Holds ordinal 3, so PERMISSION_WRITE and the constants after it stay at ordinals 4 and
         * up; removing it shifts all of them down by one.
         */
        UNUSED,

        /**
         * Characteristic write operations are permitted.
         */
        PERMISSION_WRITE,

        /**
         * Characteristic write operations with encryption are permitted.
         */
        PERMISSION_WRITE_ENCRYPTED,

        /**
         * Characteristic write operations with encryption requiring MITM protection are permitted.
         */
        PERMISSION_WRITE_ENCRYPTED_MITM,

        /**
         * Characteristic write operations with signature verification are permitted.
         */
        PERMISSION_WRITE_SIGNED,

        /**
         * Characteristic write operations with signature verification requiring MITM protection
         * are permitted.
         */
        PERMISSION_WRITE_SIGNED_MITM
    }

    /**
     * <p>Returns the characteristic of the given service matching the UUID.</p>
     *
     * @param uuid    Is the unique identifier for the characteristic
     * @param service Is the service in which the characteristic resides
     * @return <code>BluetoothGattCharacteristic</code> matching the UUID
     */
    public static BluetoothGattCharacteristic findCharacteristic(@NonNull UUID uuid,
                                                                 @NonNull BluetoothGattService service) {
        // Returns the first of the service's characteristics with an equal UUID.
        for (BluetoothGattCharacteristic currentCharacteristic : service.getCharacteristics()) {
            if (uuid.equals(currentCharacteristic.getUuid())) {
                return currentCharacteristic;
            }
        }

        // No characteristic matched.
        return null;
    }

    @NonNull
    public static List<String> arrayOfStringsFromCharacteristicProperties(int properties) {
        // This code gives you a readable list of bluetooth properties from the properties bitfield
        List<Properties> propertiesList = new ArrayList<>();

        // Bit n of the bitfield maps to the constant with ordinal n, so the enum order must follow
        // the bit layout. Example: 0x12 has bits 1 and 4 set, giving PROPERTY_READ and
        // PROPERTY_NOTIFY. Bits above 7 have no constant and are dropped.
        for (Properties p : Properties.values()) {
            if ((properties & (1 << p.ordinal())) != 0) {
                propertiesList.add(p);
            }
        }

        List<String> listName = new ArrayList<>();
        // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so this guard is
        // required; with no known bits set the result is an empty list.
        if (propertiesList.size() > 0) {
            // Copying into an EnumSet yields the names in ordinal order.
            for (BluetoothHelper.Properties p : EnumSet.copyOf(propertiesList)) {
                listName.add(p.name());
            }
        }
        return listName;
    }
}
