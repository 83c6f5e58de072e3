/*
 * Checks the parsing of the ConnectToDevice option string: null gives autoConnect off, SoftAck and
 * a balanced priority, while TRUE in upper case still turns autoConnect on, an unknown strategy
 * keeps SoftAck and an unknown priority leaves the priority null.
 */
package dk.alnolin.cubb.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Parsing of the ConnectToDevice options. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionOptionsTest {
  @Test
  public void unknownStrategyKeepsTheDefaultAndUnknownPriorityRequestsNone() {
    ConnectionOptions options = new ConnectionOptions(null);
    assertFalse(options.autoConnect);
    assertEquals(SendStrategy.SoftAck, options.sendStrategy);
    // The cast unboxes connectionPriority, which is an object and, as the second case shows, may
    // be null.
    assertEquals(BluetoothGatt.CONNECTION_PRIORITY_BALANCED, (int) options.connectionPriority);

    options = new ConnectionOptions("autoConnect=TRUE;sendStrategy=Fast;connectionPriority=urgent");
    assertTrue(options.autoConnect);
    assertEquals(SendStrategy.SoftAck, options.sendStrategy);
    assertNull(options.connectionPriority);
  }
}
