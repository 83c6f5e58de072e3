// Stand-in for the train hub, the Bluetooth LE device that the bridge in dk.alnolin.cubb talks to
// and that no test machine has. It plays the device through Robolectric's Bluetooth shadows.
package hub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * A hub that advertises to the running scans, accepts the GATT connection the bridge opens on it,
 * serves its one service, takes the bridge's writes and sends notifications. It computes nothing
 * for the bridge: everything Unity is told comes from the bridge's own code.
 */
public class TrainHub {
  /** The manufacturer id under which the advertisement carries the manufacturer data. */
  private static final int MANUFACTURER_ID = 919;
  /** The client characteristic configuration descriptor, which switches notifications on. */
  private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  public final BluetoothDevice device;
  public final BluetoothGattService service;
  private final String name;
  private final byte[] manufacturerData;
  private final List<byte[]> written = new ArrayList<>();
  private BluetoothGatt gatt;

  /**
   * The address is upper case. Each characteristic notifies, takes writes with or without response
   * and has the 0x2902 descriptor.
   */
  public TrainHub(String address, String name, UUID serviceUuid, byte[] manufacturerData, UUID... characteristics) {
    this.name = name;
    this.manufacturerData = manufacturerData;
    device = adapter().getRemoteDevice(address);
    shadowOf(device).setName(name);
    service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    for (UUID uuid : characteristics) {
      BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
          BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE
              | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
          BluetoothGattCharacteristic.PERMISSION_WRITE);
      characteristic.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
      service.addCharacteristic(characteristic);
    }
  }

  private static BluetoothAdapter adapter() {
    return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
  }

  /**
   * Sends one advertisement (flags, the 128-bit service UUID, the manufacturer data, the complete
   * local name) to every running scan.
   */
  public void advertise(int rssi) {
    byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
    ByteBuffer ad = ByteBuffer.allocate(255).order(ByteOrder.LITTLE_ENDIAN).put(new byte[] {2, 0x01, 0x06});
    ad.put((byte) 17).put((byte) 0x07).putLong(service.getUuid().getLeastSignificantBits())
        .putLong(service.getUuid().getMostSignificantBits());
    ad.put((byte) (3 + manufacturerData.length)).put((byte) 0xFF).putShort((short) MANUFACTURER_ID).put(manufacturerData);
    ad.put((byte) (1 + nameBytes.length)).put((byte) 0x09).put(nameBytes);
    ScanRecord record = ScanRecord.parseFromBytes(Arrays.copyOf(ad.array(), ad.position()));
    ScanResult result = new ScanResult(device, record, rssi, SystemClock.elapsedRealtimeNanos());
    for (ScanCallback callback : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks()) {
      callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }
  }

  /**
   * Accepts the connection last opened on this device: serves the service, allows notifications
   * on its characteristics and reports the link as connected.
   */
  public void acceptConnection() {
    List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
    gatt = gatts.get(gatts.size() - 1);
    ShadowBluetoothGatt link = shadowOf(gatt);
    link.setGattCallback(new Recorder(link.getGattCallback()));
    link.addDiscoverableService(service);
    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
      link.allowCharacteristicNotification(characteristic);
    }
    link.notifyConnection(device.getAddress());
  }

  /** The connection accepted last. */
  public BluetoothGatt gatt() {
    return gatt;
  }

  /** The values written to its characteristics, in order. */
  public List<byte[]> written() {
    return written;
  }

  /** Notifies the connected side that the characteristic's value changed to value. */
  public void sendNotification(UUID characteristic, byte[] value) {
    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, service.getCharacteristic(characteristic), value);
  }

  /** Notes each characteristic write as the shadow completes it; hands the bridge's callbacks on. */
  private class Recorder extends BluetoothGattCallback {
    private final BluetoothGattCallback bridge;

    Recorder(BluetoothGattCallback bridge) {
      this.bridge = bridge;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      bridge.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      bridge.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      written.add(characteristic.getValue().clone());
      bridge.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      bridge.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
      bridge.onCharacteristicChanged(gatt, characteristic, value);
    }
  }
}
