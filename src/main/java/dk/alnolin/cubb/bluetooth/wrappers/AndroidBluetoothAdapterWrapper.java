package dk.alnolin.cubb.bluetooth.wrappers;

/**
 * Starts and stops the LE scan on the device's Bluetooth adapter.
 */
public interface AndroidBluetoothAdapterWrapper {
    void startScan();

    void stopScan();
}
