/*
 * Parses a semicolon-separated string of key=value options into public fields that start with
 * defaults: autoConnect false, SoftAck sending and balanced connection priority. A null string
 * keeps all defaults; each recognized key overwrites its field, so with duplicate keys the last
 * one wins.
 */
package dk.alnolin.cubb.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.support.annotation.Nullable;

import dk.alnolin.cubb.logging.LDSDKLogger;

public class ConnectionOptions {
    public boolean autoConnect = false;

    /**
     * The send strategy, settable through the "sendStrategy" option.
     */
    @Nullable
    public SendStrategy sendStrategy = SendStrategy.SoftAck;

    /**
     * Can be one of the priorities defined in `BluetoothGatt`.
     */
    @Nullable
    public Integer connectionPriority = BluetoothGatt.CONNECTION_PRIORITY_BALANCED;

    public ConnectionOptions(@Nullable String connectOptions) {
        if (connectOptions == null) {
            return;
        }

        String[] toggles = connectOptions.split(";");
        for (String toggle : toggles) {
            // The limit of 2 keeps any further '=' inside the value; a toggle without '=' gets a
            // null value, so "autoConnect" alone sets false.
            String[] parts = toggle.split("=", 2);

            String key = parts[0];
            String value = (parts.length > 1) ? parts[1] : null;

            switch (key) {
                case "autoConnect":
                    autoConnect = "true".equalsIgnoreCase(value);
                    break;
                case "sendStrategy": {
                    // An unknown strategy is logged and the previous value kept, unlike
                    // connectionPriority, which becomes null.
                    SendStrategy toggleSendStrategy = SendStrategy.parse(value);
                    if (toggleSendStrategy != null) {
                        sendStrategy = toggleSendStrategy;
                    } else {
                        LDSDKLogger.e("Unknown send strategy: '" + value + "'");
                    }

                    break;
                }
                case "connectionPriority":
                     connectionPriority = parseConnectionPriority(value);
                     break;
                default:
                    LDSDKLogger.w("Unknown option: " + key);
                    break;
            }
        }
    }

    private static Integer parseConnectionPriority(String value) {
        // String.valueOf turns null into "null", which keeps the switch from throwing and falls to
        // the default; matching is case-sensitive, so "High" returns null.
        switch (String.valueOf(value)) {
            case "high":
                return BluetoothGatt.CONNECTION_PRIORITY_HIGH;
            case "medium":
                return BluetoothGatt.CONNECTION_PRIORITY_BALANCED;
            case "low":
                return BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER;
            default:
                LDSDKLogger.e("Unknown connection priority '" + value + "'; use one of (low|medium|high).");
                return null;
        }
    }
}
