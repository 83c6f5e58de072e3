/*
 * Checks that a notification from the connected hub reaches Unity as a ReceivedPacket message, and
 * that connectionPriority=low reaches the GATT link as the low-power priority.
 */
package dk.alnolin.cubb;

import static dk.alnolin.cubb.Bridge.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import hub.TrainHub;

/** Job: notifications from the hub reach Unity. */
@RunWith(RobolectricTestRunner.class)
public class ReceivedPacketJobTest {
  @Test
  public void notificationReachesUnity() {
    TrainHub hub = connected("connectionPriority=low");
    // The requested priority, not always HIGH.
    assertEquals(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER, shadowOf(hub.gatt()).getConnectionPriority());
    // The bytes travel through the hub stub's callback chain into the bridge, and the empty send()
    // lets the bridge deliver them to Unity.
    hub.sendNotification(UUID.fromString(C), new byte[] {5, 6});
    send();
    assertEquals(asList("ReceivedPacket|" + ID + "|" + S + "|" + C + "|BQY="), told());
  }
}
