/*
 * Follows a scan from the moment Unity turns it on: the state messages, a recognised hub's
 * Visible, Invisible and DeviceDisappeared reports as the clock is advanced, and the states after
 * Unity turns the scan off and after Bluetooth is switched off by broadcast. A second hub with a
 * random service UUID advertises alongside but never produces a message.
 */
package dk.alnolin.cubb;

import static android.os.Looper.getMainLooper;
import static dk.alnolin.cubb.Bridge.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.UUID;

import hub.TrainHub;

/** Job: scanning as Unity starts and stops it, with hubs coming and going. */
@RunWith(RobolectricTestRunner.class)
public class ScanJobTest {
  @Test
  public void scanReportsRecognisedHubsUntilTheyDisappear() {
    TrainHub hub = hub();
    TrainHub stranger = new TrainHub("AA:BB:CC:DD:EE:02", "Hub", UUID.randomUUID(), new byte[0]);
    start();
    // Empties the messages caused by start(), so only those of the scan are compared.
    told();
    send("SetScanState|T");
    assertEquals(asList("ScanStateChanged|TurningOnScanning", "ScanStateChanged|Scanning"), told());

    hub.advertise(-60);
    stranger.advertise(-60);
    send();
    String state = "DeviceStateChanged|" + ID + "|%s|" + b64("Hub") + "|" + S + "|-60|Bw==";
    // Only the recognised hub is reported; the stranger's advertisement, under a random service
    // UUID, leads to nothing.
    assertEquals(asList(String.format(state, "Visible")), told());
    // Three seconds without an advertisement turn the hub Invisible; sixty more make it disappear.
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertEquals(asList(String.format(state, "Invisible")), told());
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
    assertEquals(asList("DeviceDisappeared|" + ID), told());

    send("SetScanState|F");
    assertEquals(asList("ScanStateChanged|NotScanning"), told());
    // Plays the system's adapter-state broadcast; the empty send() afterwards lets the bridge
    // report it.
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
    send();
    assertEquals(asList("ScanStateChanged|BluetoothDisabled"), told());
  }
}
