package dk.alnolin.cubb.model;

/**
 * Whether a device was seen advertising recently; sent to Unity by name.
 */
public enum DeviceVisibilityState {
    Visible,
    Invisible
}
