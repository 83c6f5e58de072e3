/*
 * Checks that a SetLogLevel message changes which calls reach a registered CustomLogger, and that
 * SetNoAckParameters sets the spacing of writes on a device connected with the NoAck strategy. The
 * test sends messages as Unity would, advances Robolectric's main looper clock by hand, and
 * compares the hub's recorded writes and the messages told back.
 */
package dk.alnolin.cubb;

import static android.os.Looper.getMainLooper;
import static dk.alnolin.cubb.Bridge.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import dk.alnolin.cubb.logging.CustomLogger;
import dk.alnolin.cubb.logging.LDSDKLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import hub.TrainHub;

/** Job: SetLogLevel and SetNoAckParameters. */
@RunWith(RobolectricTestRunner.class)
public class LogLevelAndNoAckJobTest {
  @Test
  public void logLevelFiltersLoggersAndNoAckParametersPaceWrites() {
    TrainHub hub = connected("sendStrategy=NoAck");
    final List<String> logged = new ArrayList<>();
    LDSDKLogger.getInstance().addCustomLogger(new CustomLogger() {
      public void verbose(String msg) { logged.add("V " + msg); }
      public void debug(String msg) { logged.add("D " + msg); }
      public void info(String msg) { logged.add("I " + msg); }
      public void warn(String msg) { logged.add("W " + msg); }
      public void error(String msg) { logged.add("E " + msg); }
      public void error(String msg, Throwable t) { logged.add("E " + msg); }
      public void fatal(String msg) { logged.add("F " + msg); }
      public void fatal(String msg, Throwable t) { logged.add("F " + msg); }
    });
    send("SetLogLevel|4");
    send("SetLogLevel|1");
    // The second message leaves no trace: once level 1 is set, neither its debug echo nor an info
    // line gets through, while level 4 let both through.
    assertEquals(asList("D handleMessageFromUnity: 'SetLogLevel|4'", "I Setting log level to: DEBUG"), logged);

    send("SetNoAckParameters|" + ID + "|50|100", PACKET + b64("a") + "|0|0|1", PACKET + b64("b") + "|0|0|2");
    // With the parameters 50 and 100, "b" is still held at 49 ms, and one more millisecond
    // releases it, so the first number acts as the gap between the two writes here.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(49));
    assertEquals(asList("a"), written(hub));
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
    assertEquals(asList("a", "b"), written(hub));

    // Called here only to empty what earlier steps told, so the next assertion sees just the
    // error.
    told();
    send("SetNoAckParameters|AA:BB:CC:DD:EE:09|50|100");
    // The error text itself arrives Base64-encoded after the "Error|" prefix.
    assertEquals(asList("Error|" + b64("SetNoAckParameters requested for unknown or unconnected device: AA:BB:CC:DD:EE:09")), told());
  }
}
