package dk.alnolin.cubb.bluetooth.wrappers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;

/**
 * Told by the adapter wrapper of adapter state, scan state and scan results.
 */
public interface AndroidBluetoothScanCallbackListener {
    void aboutToStartScanning();

    void initScanState(int newAdapterState, boolean discoveryMode);

    void adapterStateChanged(int newAdapterState);

    void discoveryModeChanged(boolean discoveryEnabled);

    void onScanResult(BluetoothDevice device, int rssi, ScanRecord scanRecord);
}
