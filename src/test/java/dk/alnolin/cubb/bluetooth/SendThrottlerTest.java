package dk.alnolin.cubb.bluetooth;

import static android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
import static android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.UUID;

import hub.TrainHub;

/** SendThrottler's send strategies, retries and disconnection. */
@RunWith(RobolectricTestRunner.class)
public class SendThrottlerTest {
  private TrainHub hub;
  private BluetoothGattCharacteristic characteristic;

  /** A connected throttler that was handed two packets; the hub does not acknowledge. */
  private SendThrottler throttler(String options) {
    hub = new TrainHub("AA:BB:CC:DD:EE:01", "Hub", UUID.randomUUID(), new byte[0], UUID.randomUUID());
    hub.device.connectGatt(RuntimeEnvironment.getApplication(), false, new BluetoothGattCallback() {});
    hub.acceptConnection();
    characteristic = hub.service.getCharacteristics().get(0);
    SendThrottler throttler = new SendThrottler(hub.gatt(), new ConnectionOptions(options), null);
    throttler.Connected(true);
    throttler.sendUnacked(characteristic, new byte[] {1});
    throttler.sendUnacked(characteristic, new byte[] {2});
    return throttler;
  }

  /** Lets the time pass and checks how many writes the hub has had by then. */
  private void assertWritesAfter(int millis, int writes) {
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    assertEquals(writes, hub.written().size());
  }

  @Test
  public void ackedStrategiesWaitForTheAck() {
    SendThrottler hardAck = throttler("sendStrategy=HardAck");
    assertEquals(WRITE_TYPE_DEFAULT, characteristic.getWriteType());
    assertWritesAfter(1000, 1);
    hardAck.onGattActionPerformed();
    assertWritesAfter(0, 2);

    throttler("sendStrategy=SoftAck");
    assertEquals(WRITE_TYPE_NO_RESPONSE, characteristic.getWriteType());
    assertWritesAfter(1000, 1);
  }

  @Test
  public void noAckGoesOnAfterTheMinimumDelay() {
    throttler("sendStrategy=NoAck");
    assertEquals(WRITE_TYPE_NO_RESPONSE, characteristic.getWriteType());
    assertWritesAfter(19, 1);
    assertWritesAfter(1, 2);
  }

  @Test
  public void refusedWriteIsRetriedAfterTheRetryPeriod() {
    SendThrottler throttler = throttler("");
    shadowOf(hub.gatt()).setWriteCharacteristicResult(1);
    throttler.onGattActionPerformed();
    shadowOf(hub.gatt()).setWriteCharacteristicResult(0);
    assertWritesAfter(99, 1);
    assertWritesAfter(1, 2);
  }

  @Test
  public void disconnectingDropsWhatIsPending() {
    SendThrottler throttler = throttler("");
    throttler.Connected(false);
    throttler.Connected(true);
    throttler.onContentAvailable();
    assertWritesAfter(1000, 1);
  }
}
