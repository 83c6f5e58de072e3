/*
 * Robolectric tests of the connect and disconnect jobs. Bridge scans, sees the hub and asks to
 * connect, then the hub accepts. The tests check the connection-state messages, the notification
 * descriptor, the priority taken from the options string, the closed GATT after disconnect and the
 * error for an unknown address.
 */
package dk.alnolin.cubb;

import static dk.alnolin.cubb.Bridge.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;

import dk.alnolin.cubb.bluetooth.BluetoothGattHelper;
import dk.alnolin.cubb.bluetooth.wrappers.AndroidBluetoothDeviceWrapperImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import hub.TrainHub;

/** Job: ConnectToDevice and DisconnectFromDevice against the hub. */
@RunWith(RobolectricTestRunner.class)
public class ConnectJobTest {
  @Test
  public void connectsOnceServicesAreFoundAndDisconnects() {
    TrainHub hub = connect("connectionPriority=high");
    String state = "DeviceConnectionStateChanged|" + ID + "|";
    List<String> told = told();
    // Earlier messages come from initialising and scanning; only the last one is the Connecting
    // state.
    assertEquals(state + "Connecting|%", told.get(told.size() - 1));

    hub.acceptConnection();
    send();
    assertEquals(asList(state + "Connected|%"), told());
    assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
        hub.service.getCharacteristics().get(0).getDescriptors().get(0).getValue());
    // connectionPriority=high, sent Base64-encoded in the options, maps to
    // CONNECTION_PRIORITY_HIGH.
    assertEquals(BluetoothGatt.CONNECTION_PRIORITY_HIGH, shadowOf(hub.gatt()).getConnectionPriority());

    send("DisconnectFromDevice|" + ID);
    assertEquals(asList(state + "Disconnected|%"), told());
    assertTrue(shadowOf(hub.gatt()).isClosed());

    send("ConnectToDevice|AA:BB:CC:DD:EE:09|");
    // The error text reaches Unity Base64-encoded.
    assertEquals(asList("Error|" + b64("Connect requested for unknown device: AA:BB:CC:DD:EE:09")), told());
  }

  @Test
  public void closingADeviceNeverConnectedDoesNotThrow() {
    BluetoothDevice device = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class)
        .getAdapter().getRemoteDevice(ID);
    // A wrapper whose GATT was never opened, built with null as its last argument, can still
    // close.
    new AndroidBluetoothDeviceWrapperImpl(device, new BluetoothGattHelper(), null).closeGatt();
  }
}
