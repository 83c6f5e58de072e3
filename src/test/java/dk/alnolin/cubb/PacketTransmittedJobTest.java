/*
 * Checks that SendPacketNotifyOnDataTransmitted writes the packet to the hub and reports
 * PacketTransmitted with the given id 7 only after a later pass of the bridge, not in the same
 * step as the write.
 */
package dk.alnolin.cubb;

import static android.os.Looper.getMainLooper;
import static dk.alnolin.cubb.Bridge.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import dk.alnolin.cubb.unity.CUBBNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hub.TrainHub;

/** Job: SendPacketNotifyOnDataTransmitted. */
@RunWith(RobolectricTestRunner.class)
public class PacketTransmittedJobTest {
  @Test
  public void packetIsReportedTransmittedOnceWritten() {
    TrainHub hub = connected("");
    CUBBNative.getInstance().handleMessageFromUnity(
        "SendPacketNotifyOnDataTransmitted|" + ID + "|" + S + "|" + C + "|" + b64("go") + "|7|T");
    // Runs just one main-looper task, which is enough for the write to reach the hub while the
    // notice to Unity still waits for the empty send() below.
    shadowOf(getMainLooper()).runOneTask();
    assertEquals(asList("go"), written(hub));
    assertTrue(told().isEmpty());
    send();
    assertEquals(asList("PacketTransmitted|" + ID + "|" + S + "|" + C + "|7"), told());
  }
}
