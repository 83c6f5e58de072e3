/*
 * Holds the last adapter state and discovery flag, folds them into one AdapterScanState and
 * publishes it upward only when it differs from the last one published. Device sightings and
 * connection changes pass through to a DeviceDatabase, which does the per-device bookkeeping and
 * reporting. A PeriodicChecker started in the constructor drives the database's timeouts every few
 * seconds on the main handler.
 */
package dk.alnolin.cubb.model;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dk.alnolin.cubb.logging.LDSDKLogger;
import dk.alnolin.cubb.unity.CUBBNative;
import dk.alnolin.cubb.utils.HandlerHelper;

import java.util.UUID;

public class Model implements IModel {
    private int lastAdapterState = BluetoothAdapter.STATE_OFF;
    private boolean lastDiscoveryMode = false;

    private final IModelUpwardMessageSender upwardComm;
    private final DeviceDatabase deviceDatabase;

    /**
     * Null until the first publish, so the first computed state is always sent.
     */
    private AdapterScanState lastPublishedState = null;

    public Model(IModelUpwardMessageSender upwardComm) {
        this.upwardComm = upwardComm;
        deviceDatabase = new DeviceDatabase(upwardComm);
        // The first tick runs after INTERVAL, and each run schedules the next one.
        new PeriodicChecker().start(HandlerHelper.getMainHandler());

    }

    // Scanning
    @Override
    public void initScanState(int adapterState, boolean discoveryMode) {
        lastAdapterState = adapterState;
        lastDiscoveryMode = discoveryMode;
        updateAdapterState();
    }

    @Override
    public void aboutToStartScanning() {
        // Publishes TurningOnScanning directly instead of deriving it from the adapter fields, so
        // it stays the published state until the next adapter or discovery change recomputes it.
        adapterScanStateChanged(AdapterScanState.TurningOnScanning);
    }

    @Override
    public void adapterStateChanged(int newAdapterState) {
        lastAdapterState = newAdapterState;
        updateAdapterState();
    }

    @Override
    public void discoveryModeChanged(boolean newDiscoveryMode) {
        lastDiscoveryMode = newDiscoveryMode;

        updateAdapterState();
    }

    private void updateAdapterState() {
        adapterScanStateChanged(calculateAdapterScanState(lastAdapterState, lastDiscoveryMode));
    }

    private void adapterScanStateChanged(@NonNull AdapterScanState newScanState) {
        LDSDKLogger.d("Possibly publishing adapter state: " + newScanState);

        // Only publish if the state changed
        if (newScanState != lastPublishedState) {
            LDSDKLogger.d("Publishing adapter state: " + newScanState);
            upwardComm.sendAdapterStateChanged(newScanState);
            lastPublishedState = newScanState;
        }

        // Bluetooth unavailable or disabled: forget all non-connected devices
        switch (newScanState) {
            // Runs on every call, not only on a change, so repeated unavailable or disabled
            // reports keep clearing devices that are not connected.
            case BluetoothUnavailable:
            case BluetoothDisabled:
                deviceDatabase.forgetAllNonconnectedDevices();
                break;
            default:
                break;
        }
    }

    @NonNull
    private AdapterScanState calculateAdapterScanState(int adapterState, boolean discoveryMode) {
        final AdapterScanState result;
        // STATE_ON yields Scanning or NotScanning depending on discoveryMode; STATE_OFF and both
        // turning states give BluetoothDisabled; every other value, including the
        // connection-related ones and unknown ones, gives BluetoothUnavailable. For example,
        // adapterState STATE_ON with discoveryMode false gives NotScanning.
        switch (adapterState) {
            case BluetoothAdapter.STATE_CONNECTING:
                result = AdapterScanState.BluetoothUnavailable;
                break;
            case BluetoothAdapter.STATE_CONNECTED:
                result = AdapterScanState.BluetoothUnavailable;
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                result = AdapterScanState.BluetoothDisabled;
                break;
            case BluetoothAdapter.STATE_DISCONNECTING:
                result = AdapterScanState.BluetoothUnavailable;
                break;
            case BluetoothAdapter.STATE_ON:
                result = discoveryMode ?
                        AdapterScanState.Scanning :
                        AdapterScanState.NotScanning;
                break;
            case BluetoothAdapter.STATE_OFF:
                result = AdapterScanState.BluetoothDisabled;
                break;
            case BluetoothAdapter.STATE_DISCONNECTED:
                result = AdapterScanState.BluetoothUnavailable;
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                result = AdapterScanState.BluetoothDisabled;
                break;
            default:
                result = AdapterScanState.BluetoothUnavailable;
                break;
        }
        return result;
    }

    // Devices
    @Override
    public void updateDeviceProperties(@NonNull final BluetoothDevice btDevice, @NonNull DeviceVisibilityState visibilityState, final UUID bluetoothUUID, final int signalStrength, final byte[] data) {
        CUBBNative.assertSerialAccess();

        deviceDatabase.update(btDevice, DeviceVisibilityState.Visible, bluetoothUUID, signalStrength, data);
    }

    @Override
    public DeviceDatabase.DeviceEntry getDeviceEntryByID(@NonNull String id) {
        CUBBNative.assertSerialAccess();
        return deviceDatabase.getDeviceEntryByID(id);
    }

    @Override
    public void updateDeviceConnectivity(@NonNull DeviceDatabase.DeviceEntry entry, @NonNull DeviceConnectionState state, @Nullable String errorMessage) {
        CUBBNative.assertSerialAccess();

        // An error message is published even when the state did not change; entry.update is
        // evaluated first, so the entry always records the new state.
        if (entry.update(state) || errorMessage != null) {
            upwardComm.sendDeviceConnectionStateChanged(entry.id, state, errorMessage);
        }
    }

    //region PeriodicChecker
    private class PeriodicChecker implements Runnable {
        /**
         * Milliseconds between ticks, since postDelayed takes its delay in milliseconds.
         */
        private static final int INTERVAL = 3000;

        public void start(Handler handler) {
            handler.postDelayed(this, INTERVAL);
        }

        @Override
        public void run() {
            // Exceptions from the tick are logged and swallowed so the rescheduling below still
            // happens.
            try {
                onTicked();
            } catch (Exception e) {
                LDSDKLogger.e("PeriodicChecker encountered an error", e);
            }
            HandlerHelper.postDelayed(this, INTERVAL);
        }

        private void onTicked() {
            deviceDatabase.onTicked();
        }
    }

    //endregion
}
