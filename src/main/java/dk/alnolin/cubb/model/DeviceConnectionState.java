package dk.alnolin.cubb.model;

/**
 * Connection state of a device; sent to Unity by name.
 */
public enum DeviceConnectionState {
    Disconnected,
    Connecting,
    Connected
}
