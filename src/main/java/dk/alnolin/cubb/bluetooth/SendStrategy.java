/*
 * Names three write acknowledgement modes and maps their exact, case-sensitive names to values.
 */
package dk.alnolin.cubb.bluetooth;

import android.support.annotation.Nullable;

/**
 * Write acknowledgement strategy, chosen through the connection options.
 */
enum SendStrategy {
    NoAck,
    SoftAck,
    HardAck;

    @Nullable
    public static SendStrategy parse(String s) {
        // A null or unknown name returns null; String.valueOf keeps null out of the switch.
        switch (String.valueOf(s)) {
            case "NoAck":
                return NoAck;
            case "SoftAck":
                return SoftAck;
            case "HardAck":
                return HardAck;
            default:
                return null;
        }
    }
}
