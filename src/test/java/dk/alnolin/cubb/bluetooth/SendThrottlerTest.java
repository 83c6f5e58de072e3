/*
 * Drives SendThrottler directly against the hub stub, with a reflection proxy in place of the
 * upward sender, to check how each send strategy sets the write type and paces writes, that a
 * refused write is retried and not credited with a later completion, and that disconnecting clears
 * pending data. Each test builds a connected throttler handed two unacknowledged packets, then
 * advances the main looper clock and counts the writes the hub has recorded.
 */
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

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import dk.alnolin.cubb.model.IModel;

import hub.TrainHub;

/** SendThrottler's send strategies, retries and disconnection. */
@RunWith(RobolectricTestRunner.class)
public class SendThrottlerTest {
  /**
   * Replaced by each call to throttler(), so assertWritesAfter always counts the writes of the
   * latest hub.
   */
  private TrainHub hub;
  private BluetoothGattCharacteristic characteristic;
  /** The packet ids reported as transmitted. */
  private final List<Object> transmitted = new ArrayList<>();

  /** A connected throttler that was handed two packets; the hub does not acknowledge. */
  private SendThrottler throttler(String options) {
    hub = new TrainHub("AA:BB:CC:DD:EE:01", "Hub", UUID.randomUUID(), new byte[0], UUID.randomUUID());
    hub.device.connectGatt(RuntimeEnvironment.getApplication(), false, new BluetoothGattCallback() {});
    hub.acceptConnection();
    characteristic = hub.service.getCharacteristics().get(0);
    // The proxy answers every method of the sender interface the same way: it stores the fourth
    // argument and returns null.
    SendThrottler throttler = new SendThrottler(hub.gatt(), new ConnectionOptions(options),
        (IModel.IModelUpwardMessageSender) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {IModel.IModelUpwardMessageSender.class}, (proxy, method, args) -> {
              transmitted.add(args[3]);
              return null;
            }));
    // Marked connected before the two packets are handed over; the first goes out and the second
    // waits on the strategy.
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
    // HardAck holds the second packet a whole second without a completion.
    assertWritesAfter(1000, 1);
    hardAck.onGattActionPerformed();
    // Zero milliseconds suffice: the completion itself releases the next packet.
    assertWritesAfter(0, 2);

    throttler("sendStrategy=SoftAck");
    assertEquals(WRITE_TYPE_NO_RESPONSE, characteristic.getWriteType());
    // SoftAck writes without response yet still waits for a completion, so one second passes with
    // a single write.
    assertWritesAfter(1000, 1);
  }

  @Test
  public void noAckGoesOnAfterTheMinimumDelay() {
    throttler("sendStrategy=NoAck");
    assertEquals(WRITE_TYPE_NO_RESPONSE, characteristic.getWriteType());
    // NoAck with no parameters set sends the second packet after 20 ms without a completion: 19 ms
    // is not enough, one more is.
    assertWritesAfter(19, 1);
    assertWritesAfter(1, 2);
  }

  @Test
  public void aCompletionIsNotCreditedToARefusedWrite() {
    SendThrottler throttler = throttler("sendStrategy=NoAck");
    assertWritesAfter(20, 2);
    // A nonzero result makes the shadow refuse the next write, here packet 7.
    shadowOf(hub.gatt()).setWriteCharacteristicResult(1);
    throttler.sendAcked(characteristic, new byte[] {7}, 7, true);
    assertWritesAfter(20, 2);
    // This completion comes while 7 is refused, and it must not count as 7's; 7 is retried 100 ms
    // after the refusal (not at 99 ms), and only the completion after that retry reports 7 as
    // transmitted.
    throttler.onGattActionPerformed();
    shadowOf(hub.gatt()).setWriteCharacteristicResult(0);
    assertWritesAfter(99, 2);
    assertEquals(0, transmitted.size());
    assertWritesAfter(1, 3);
    assertEquals(0, transmitted.size());
    throttler.onGattActionPerformed();
    assertEquals(7, transmitted.get(0));
  }

  @Test
  public void refusedWriteIsRetriedAfterTheRetryPeriod() {
    SendThrottler throttler = throttler("");
    shadowOf(hub.gatt()).setWriteCharacteristicResult(1);
    // With default options the completion releases the second packet, which the shadow refuses;
    // the retry comes 100 ms later, not at 99 ms.
    throttler.onGattActionPerformed();
    shadowOf(hub.gatt()).setWriteCharacteristicResult(0);
    assertWritesAfter(99, 1);
    assertWritesAfter(1, 2);
  }

  @Test
  public void disconnectingDropsWhatIsPending() {
    SendThrottler throttler = throttler("");
    // Dropping the connection discards the second packet, so reconnecting and signalling new
    // content give no further write even after a second.
    throttler.Connected(false);
    throttler.Connected(true);
    throttler.onContentAvailable();
    assertWritesAfter(1000, 1);
  }
}
