/*
 * Tests Model and DeviceDatabase on their own, with the test class itself as the upward sender:
 * three of its callbacks append a short text to up and the rest ignore their input. One test feeds
 * adapter and discovery changes and checks that only changes of the derived scan state are
 * published; the others check which devices are forgotten when Bluetooth goes off, and the
 * one-second and sixty-second visibility timeouts as the looper clock is advanced and the database
 * ticked by hand.
 */
package dk.alnolin.cubb.model;

import static android.bluetooth.BluetoothAdapter.STATE_CONNECTED;
import static android.bluetooth.BluetoothAdapter.STATE_OFF;
import static android.bluetooth.BluetoothAdapter.STATE_ON;
import static android.bluetooth.BluetoothAdapter.STATE_TURNING_OFF;
import static android.bluetooth.BluetoothAdapter.STATE_TURNING_ON;
import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The model's scan-state table and the device database's visibility rules. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest implements IModel.IModelUpwardMessageSender {
  private static final UUID SERVICE = UUID.randomUUID();
  /**
   * The upward messages in arrival order: scan-state names, "state rssi" for device updates and
   * "address gone" for removals.
   */
  private final List<String> up = new ArrayList<>();

  private static BluetoothDevice device(String address) {
    return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter()
        .getRemoteDevice(address);
  }

  /**
   * Only advances the clock; the database notices the time when a test calls onTicked.
   */
  private static void passMillis(long millis) {
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  @Test
  public void scanStateFollowsTheAdapterAndOnlyChangesArePublished() {
    Model model = new Model(this);
    // Starting from adapter on and not scanning publishes NotScanning.
    model.initScanState(STATE_ON, false);
    model.discoveryModeChanged(true);
    // The repeated true publishes nothing, as only changes are sent.
    model.discoveryModeChanged(true);
    model.aboutToStartScanning();
    model.adapterStateChanged(STATE_TURNING_OFF);
    model.adapterStateChanged(STATE_OFF);
    model.adapterStateChanged(STATE_TURNING_ON);
    // STATE_CONNECTED and Integer.MIN_VALUE are not adapter power states; together with the other
    // events from aboutToStartScanning on, seven calls publish only four states, so several leave
    // the derived state as it was.
    model.adapterStateChanged(STATE_CONNECTED);
    model.adapterStateChanged(Integer.MIN_VALUE);
    model.adapterStateChanged(STATE_ON);
    assertEquals(asList("NotScanning", "Scanning", "TurningOnScanning", "BluetoothDisabled",
        "BluetoothUnavailable", "Scanning"), up);
  }

  @Test
  public void bluetoothOffForgetsTheDevicesNotConnected() {
    Model model = new Model(this);
    model.updateDeviceProperties(device("AA:BB:CC:DD:EE:01"), DeviceVisibilityState.Visible, SERVICE, -50, null);
    model.updateDeviceProperties(device("AA:BB:CC:DD:EE:02"), DeviceVisibilityState.Visible, SERVICE, -50, null);
    // Device 02 is now Connecting, so only 01 counts as not connected.
    model.updateDeviceConnectivity(model.getDeviceEntryByID("AA:BB:CC:DD:EE:02"), DeviceConnectionState.Connecting, null);
    // Drops the set-up messages so only the effects of switching off remain.
    up.clear();
    model.adapterStateChanged(STATE_OFF);
    // Switching off publishes the state first, then forgets 01 while the connecting 02 stays.
    assertEquals(asList("BluetoothDisabled", "AA:BB:CC:DD:EE:01 gone"), up);
  }

  @Test
  public void deviceTurnsInvisibleAfterOneSecondUnseenAndIsForgottenAfterSixty() {
    DeviceDatabase database = new DeviceDatabase(this);
    BluetoothDevice device = device("AA:BB:CC:DD:EE:01");
    database.update(device, DeviceVisibilityState.Visible, SERVICE, -50, null);
    database.update(device, DeviceVisibilityState.Visible, SERVICE, -50, null);
    // Three updates publish two messages: the repeated -50 is not sent again, the change to -40
    // is.
    database.update(device, DeviceVisibilityState.Visible, SERVICE, -40, null);
    passMillis(1000);
    // Exactly one second unseen is not yet enough to turn the device Invisible.
    database.onTicked();
    assertEquals(asList("Visible -50", "Visible -40"), up);
    passMillis(1);
    // One millisecond later the first tick marks it Invisible; the second tick publishes nothing
    // more.
    database.onTicked();
    database.onTicked();
    // A new update makes it Visible again; at 60000 ms after it the tick only marks it Invisible
    // and at 60001 ms it is forgotten, so the sixty seconds count from this update, not the first.
    database.update(device, DeviceVisibilityState.Visible, SERVICE, -40, null);
    passMillis(60000);
    database.onTicked();
    assertEquals(asList("Visible -50", "Visible -40", "Invisible -40", "Visible -40", "Invisible -40"), up);
    passMillis(1);
    database.onTicked();
    assertEquals("AA:BB:CC:DD:EE:01 gone", up.get(5));
    // A forgotten device is removed from the database, so lookup returns null.
    assertNull(database.getDeviceEntryByID("AA:BB:CC:DD:EE:01"));
  }

  @Override
  public void sendAdapterStateChanged(AdapterScanState newState) {
    up.add(newState.name());
  }

  @Override
  public void sendDeviceStateChanged(String deviceId, DeviceVisibilityState state, String deviceName,
      UUID advertisedServiceUuid, int signalStrength, byte[] manufacturerSpecificData) {
    // Keeps only the state and signal strength, which is all the assertions compare.
    up.add(state + " " + signalStrength);
  }

  @Override
  public void sendDeviceDisappeared(String deviceId) {
    up.add(deviceId + " gone");
  }

  /**
   * This and the callbacks below record nothing, so the tests cannot observe these messages.
   */
  @Override
  public void sendDeviceConnectionStateChanged(String deviceId, DeviceConnectionState connectionState, String errorMessage) {
  }

  @Override
  public void sendPacketTransmitted(String deviceId, UUID serviceUuid, UUID characteristics, int numPacketsLeft) {
  }

  @Override
  public void sendReceivedPacket(String deviceId, UUID serviceUuid, UUID characteristicUuid, byte[] bytes) {
  }

  @Override
  public void sendPacketDropped(String id, UUID serviceUuid, UUID characteristicUuid, int numPacketsDropped) {
  }

  @Override
  public void sendError(String errorMessage) {
  }

  @Override
  public void sendLogMessage(String tag, String message) {
  }
}
