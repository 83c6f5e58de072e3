/*
 * Checks SendPacket end to end: packets reach the hub in order, a waiting packet of the same
 * nonzero group is replaced and reported as dropped, and an unknown characteristic, an unparsable
 * UUID and a send after disconnecting each end in one message told to Unity and no write.
 */
package dk.alnolin.cubb;

import static dk.alnolin.cubb.Bridge.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hub.TrainHub;

/** Job: SendPacket through the replacement queue to the hub. */
@RunWith(RobolectricTestRunner.class)
public class SendPacketJobTest {
  @Test
  public void packetsAreWrittenInOrderAndReplacedOnesDropped() {
    TrainHub hub = connected("");
    // "b" waits behind "a" and is replaced by "c" of the same group.
    send(PACKET + b64("a") + "|0|0|1", PACKET + b64("b") + "|5|0|2", PACKET + b64("c") + "|5|0|3");
    assertEquals(asList("a", "c"), written(hub));
    assertEquals(asList("PacketDropped|" + ID + "|" + S + "|" + C + "|2"), told());

    String other = S.replace("01", "09");
    // The first packet names a characteristic the hub does not serve, the second has "bad" where a
    // UUID belongs and is reported as null, and the disconnect makes the next send fail.
    send("SendPacket|" + ID + "|" + S + "|" + other + "|" + b64("d") + "|0|0|4",
        "SendPacket|" + ID + "|bad|" + C + "|" + b64("d") + "|0|0|5",
        "DisconnectFromDevice|" + ID);
    send(PACKET + b64("e") + "|0|0|6");
    assertEquals(asList(
        "Error|" + b64("Cannot send packet: unknown characteristic " + S + " / " + other + " for device " + ID),
        "Error|" + b64("SendPacket: bad UUID: null / " + C),
        "DeviceConnectionStateChanged|" + ID + "|Disconnected|%",
        "Error|" + b64("Cannot send packet: device " + ID + " is not connected.")), told());
    // None of the failed sends reached the hub, so the writes are still just "a" and "c".
    assertEquals(asList("a", "c"), written(hub));
  }
}
