package dk.alnolin.cubb.model;

/**
 * Scan state of the Bluetooth adapter as Unity sees it; sent by name.
 */
public enum AdapterScanState {
    BluetoothUnavailable,
    BluetoothDisabled,
    TurningOnScanning,
    Scanning,
    NotScanning
}
