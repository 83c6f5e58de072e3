/*
 * Keeps one DeviceEntry per device address, merges each scan sighting into it and reports any
 * visible change upward through the sender it was built with. Periodic ticks age the entries: a
 * visible device not seen for a second is marked invisible and reported, and a disconnected one
 * not seen for a minute is reported as disappeared and dropped. Each entry also owns a wrapper for
 * its BluetoothDevice and, while connected, a SendQueue whose callbacks route packets through the
 * wrapper's SendThrottler.
 */
package dk.alnolin.cubb.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.support.annotation.NonNull;

import dk.alnolin.cubb.bluetooth.BluetoothGattHelper;
import dk.alnolin.cubb.bluetooth.SendThrottler;
import dk.alnolin.cubb.bluetooth.wrappers.AndroidBluetoothDeviceWrapper;
import dk.alnolin.cubb.bluetooth.wrappers.AndroidBluetoothDeviceWrapperImpl;
import dk.alnolin.cubb.logging.LDSDKLogger;
import dk.alnolin.cubb.unity.CUBBNative;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

public class DeviceDatabase {

    /**
     * Keyed by BluetoothDevice.getAddress(); entries stay until forgetDevices removes them.
     */
    private final HashMap<String, DeviceEntry> devices = new HashMap<>();
    @NonNull private final IModel.IModelUpwardMessageSender upwardComm;

    public DeviceDatabase(@NonNull final IModel.IModelUpwardMessageSender upwardComm) {
        this.upwardComm = upwardComm;
    }

    public void update(@NonNull final BluetoothDevice device, @NonNull final DeviceVisibilityState visibilityState, final UUID bluetoothUUID, final int signalStrength, final byte[] data) {
        CUBBNative.assertSerialAccess();
        final String id = device.getAddress();
        final String name = device.getName();

        boolean changed = false;
        DeviceEntry entry = devices.get(id);
        // A first sighting creates the entry and forces a publish even if entry.update reports no
        // change.
        if (entry == null) {
            entry = new DeviceEntry(id);
            devices.put(id, entry);
            changed = true;
        }
        if (entry.update(device, name, bluetoothUUID, visibilityState, signalStrength, data) | changed) {

            publishDeviceUpdate(entry);
        }
    }

    private void publishDeviceUpdate(@NonNull final DeviceEntry device) {
        upwardComm.sendDeviceStateChanged(device.id, device.getVisibility(), device.getName(), device.getServiceGUID(), device.getRssi(), device.getManuData());
    }

    void onTicked() {
        // Removals are collected and applied after the loop, since removing from the HashMap while
        // iterating its values view would throw ConcurrentModificationException.
        final ArrayList<DeviceEntry> toBeForgotten = new ArrayList<>();

        // Check all devices for transitions
        for (DeviceEntry entry : devices.values()) {
            checkEntryForTransition(toBeForgotten, entry);
        }

        // Forget about seemingly departed devices
        forgetDevices(toBeForgotten);
    }

    private void checkEntryForTransition(ArrayList<DeviceEntry> toBeForgotten, DeviceEntry entry) {
        if (entry.getVisibility() == DeviceVisibilityState.Visible
                && !entry.wasSeenVeryRecently()) {

            LDSDKLogger.d("[cubb][deviceDatabase] tick: -> invisible");
            if (entry.markAsInvisible()) {
                publishDeviceUpdate(entry);
            }
        }

        // Only disconnected entries are forgotten; a connected entry stays however long ago it was
        // last seen. Both checks run independently, so one tick can mark an entry invisible and
        // also queue it for removal.
        if (entry.getConnectivity() == DeviceConnectionState.Disconnected
                && !entry.wasSeenSomewhatRecently()) {
            LDSDKLogger.d("[cubb][deviceDatabase] tick: -> disappeared");
            toBeForgotten.add(entry);
        }
    }

    private Collection<DeviceEntry> nonConnectedDevices() {
        final ArrayList<DeviceEntry> result = new ArrayList<>(devices.size());
        for (DeviceEntry entry : devices.values()) {
            if (entry.getConnectivity() == DeviceConnectionState.Disconnected) {
                result.add(entry);
            }
        }
        return result;
    }

    void forgetAllNonconnectedDevices() {
        forgetDevices(nonConnectedDevices());
    }

    private void forgetDevices(final Collection<DeviceEntry> toBeForgotten) {
        LDSDKLogger.d("[deviceDatabase] Forgetting about " + toBeForgotten.size() + " devices");
        for (DeviceEntry entry : toBeForgotten) {
            // Each forgotten entry is announced by address before removal; an empty collection
            // only logs a count of 0.
            upwardComm.sendDeviceDisappeared(entry.id);
            devices.remove(entry.id);
        }
    }

    DeviceEntry getDeviceEntryByID(@NonNull String id) {
        return devices.get(id);
    }

    public class DeviceEntry {
        // Time since the last sighting after which a device counts as invisible, resp. as gone
        public static final long VISIBILITY_THRESHOLD_MILLIS = 1000;
        public static final long EXISTENCE_THRESHOLD_MILLIS = 60000;

        /**
         * One callbacks object per entry, handed to every SendQueue this entry creates.
         */
        private final SendQueue.SendQueueCallbacks callbacks = new Callbacks();
        public final String id;
        @NonNull private DeviceConnectionState connectivity;
        @NonNull private DeviceVisibilityState visibility;
        /**
         * Milliseconds since the epoch of the last Visible sighting; it is 0 until then, which
         * makes both recency checks false.
         */
        private long lastSeen;
        private BluetoothDevice bluetoothDevice;
        private SendQueue sendQueue;

        private AndroidBluetoothDeviceWrapper wrapper;

        private String name;
        private UUID serviceGUID;
        private int rssi;
        private byte[] manuData;

        public AndroidBluetoothDeviceWrapper getWrapper() {
            return wrapper;
        }

        /**
         * Dereferences wrapper, so it requires that a BluetoothDevice has already been recorded
         * for this entry.
         */
        public SendThrottler getSendThrottler() {
            return wrapper.getSendThrottler();
        }

        @NonNull
        DeviceVisibilityState getVisibility() {
            return visibility;
        }

        @NonNull
        DeviceConnectionState getConnectivity() {
            return connectivity;
        }

        String getName() {
            return name;
        }

        UUID getServiceGUID() {
            return serviceGUID;
        }

        int getRssi() {
            return rssi;
        }

        byte[] getManuData() {
            return manuData;
        }

        private DeviceEntry(final String id) {
            this.id = id;
            this.connectivity = DeviceConnectionState.Disconnected;
            this.visibility = DeviceVisibilityState.Invisible;
            this.lastSeen = 0;
            this.sendQueue = null;
        }

        /**
         * Returns whether the device was seen within the last {@link #VISIBILITY_THRESHOLD_MILLIS}.
         */
        public boolean wasSeenVeryRecently() {
            CUBBNative.assertSerialAccess();
            // For example, lastSeen 10000 and now 10900 gives 10000 >= 9900, which is true; at now
            // 11500 the bound is 10500 and the check fails.
            return lastSeen >= System.currentTimeMillis() - VISIBILITY_THRESHOLD_MILLIS;
        }

        public SendQueue getSendQueue() {
            return sendQueue;
        }

        public boolean wasSeenSomewhatRecently() {
            CUBBNative.assertSerialAccess();
            // Same comparison with a 60000 ms window, so a device seen at 10000 still counts until
            // the clock passes 70000.
            return lastSeen >= System.currentTimeMillis() - EXISTENCE_THRESHOLD_MILLIS;
        }

        /**
         * Returns true only on an actual change, so an entry that is already invisible is not
         * republished on each tick.
         */
        private boolean markAsInvisible() {
            if (visibility != DeviceVisibilityState.Invisible) {
                visibility = DeviceVisibilityState.Invisible;
                return true;
            }
            return false;
        }

        boolean update(BluetoothDevice newBTDevice, String newDeviceName, UUID newServiceGUID, DeviceVisibilityState newState, int newRSSI, byte[] newManuData) {
            CUBBNative.assertSerialAccess();

            // Only a Visible sighting refreshes lastSeen; other states leave the aging clocks
            // running.
            if (newState == DeviceVisibilityState.Visible) {
                lastSeen = System.currentTimeMillis();
            }

            boolean changed = false;
            // A new or different BluetoothDevice resets connectivity to Disconnected, which drops
            // any SendQueue, and gets a fresh wrapper. On the first sighting bluetoothDevice is
            // null, so this branch always runs there; connectivity is already Disconnected, so the
            // reset changes nothing.
            if (newBTDevice != null && !Objects.equals(newBTDevice, bluetoothDevice)) {
                bluetoothDevice = newBTDevice;
                update(DeviceConnectionState.Disconnected); // consistency
                wrapper = new AndroidBluetoothDeviceWrapperImpl(bluetoothDevice, new BluetoothGattHelper(), upwardComm);
                changed = true;
            }
            // A null name, service UUID or manufacturer data leaves the stored value as it is,
            // while visibility and RSSI are always compared and overwritten.
            if (newDeviceName != null && !Objects.equals(newDeviceName, name)) {
                name = newDeviceName;
                changed = true;
            }
            if (newServiceGUID != null && !Objects.equals(newServiceGUID, serviceGUID)) {
                serviceGUID = newServiceGUID;
                changed = true;
            }
            if (newState != visibility) {
                visibility = newState;
                changed = true;
            }
            if (newRSSI != rssi) {
                rssi = newRSSI;
                changed = true;
            }
            // Compares array contents, so a new array holding the same bytes is not a change.
            if (newManuData != null && !Arrays.equals(newManuData, manuData)) {
                manuData = newManuData;
                changed = true;
            }
            return changed;
        }

        /**
         * Returns true only when the state differs; only then is the send queue rebuilt or
         * cleared.
         */
        boolean update(@NonNull final DeviceConnectionState newState) {
            CUBBNative.assertSerialAccess();

            boolean changed = false;

            if (newState != connectivity) {
                changed = true;
                connectivity = newState;
            }

            if (changed) {
                switch (connectivity) {
                    // Connecting creates a fresh SendQueue and makes it the throttler's listener;
                    // this needs wrapper, which exists only after an update with a
                    // BluetoothDevice. Any other state nulls sendQueue, so getSendQueue returns
                    // null unless the entry is connected.
                    case Connected:
                        sendQueue = new SendQueue(callbacks);
                        wrapper.getSendThrottler().setListener(sendQueue);
                        break;
                    default:
                        sendQueue = null;
                        break;
                }
            }
            // Note: If you add more policies/logic to cancellation,
            // be sure to update forgetDevices!

            return changed;
        }

        public void setNoAckParameters(int minimumDelay, int retryPeriod) {
            getSendThrottler().setNoAckParameters(minimumDelay, retryPeriod);
        }

        private class Callbacks implements SendQueue.SendQueueCallbacks {
            @Override
            public void send(BluetoothGattCharacteristic characteristic, byte[] bytes) {
                CUBBNative.assertSerialAccess();

                LDSDKLogger.d("DeviceEntry: Sending " + bytes.length + " bytes");
                // Outgoing bytes go through the wrapper's throttler as unacknowledged sends.
                getWrapper().getSendThrottler().sendUnacked(characteristic, bytes);
            }

            @Override
            public void onContentAvailable() {
                CUBBNative.assertSerialAccess();
                SendThrottler throttler = wrapper.getSendThrottler();
                if (throttler != null) {
                    throttler.onContentAvailable();
                }
            }

            @Override
            public void onPacketReplaced(BluetoothGattCharacteristic characteristic, int replacedPacketID) {
                CUBBNative.assertSerialAccess();
                // Reports the replaced packet's id upward, together with this entry's address and
                // the characteristic's service and characteristic UUIDs.
                upwardComm.sendPacketDropped(id, characteristic.getService().getUuid(), characteristic.getUuid(), replacedPacketID);
            }
        }
    }
}
