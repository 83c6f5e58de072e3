package dk.alnolin.cubb;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import dk.alnolin.cubb.unity.CUBBNative;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import hub.TrainHub;

/**
 * Drives the bridge as Unity does, against one hub, and reads back what Unity was told.
 */
final class Bridge {
  static final String ID = "AA:BB:CC:DD:EE:01";
  static final String S = "12345678-0000-4000-8000-000000000001";
  static final String C = "12345678-0000-4000-8000-000000000002";
  static final String PACKET = "SendPacket|" + ID + "|" + S + "|" + C + "|";

  static TrainHub hub() {
    return new TrainHub(ID, "Hub", UUID.fromString(S), new byte[] {7}, UUID.fromString(C));
  }

  /** Hands the bridge the application, with Bluetooth on, and names the hub's service. */
  static void start() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    CUBBNative.getInstance().setApplication(app);
    send("Initialize|" + S + ":" + C);
  }

  /** Posts the messages as Unity does, then runs all that is due. */
  static void send(String... messages) {
    for (String message : messages) {
      CUBBNative.getInstance().handleMessageFromUnity(message);
    }
    shadowOf(getMainLooper()).idle();
  }

  /** What Unity was told since the last call, without the receiver and method. */
  static List<String> told() {
    List<String> told = new ArrayList<>();
    for (String message : UnityPlayer.messages) {
      told.add(message.replace("CUBBNativeMessageReceiver|OnMessageReceived|", ""));
    }
    UnityPlayer.messages.clear();
    return told;
  }

  static String b64(String text) {
    return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
  }

  /** Scans, sees the hub and asks to connect to it; the hub has not answered yet. */
  static TrainHub connect(String options) {
    TrainHub hub = hub();
    start();
    send("SetScanState|T");
    hub.advertise(-50);
    send("ConnectToDevice|" + ID + "|" + b64(options));
    return hub;
  }

  /** Connects, with the hub accepting, and forgets what Unity was told so far. */
  static TrainHub connected(String options) {
    TrainHub hub = connect(options);
    hub.acceptConnection();
    send();
    told();
    return hub;
  }

  /** The values the hub was written, as text. */
  static List<String> written(TrainHub hub) {
    List<String> written = new ArrayList<>();
    for (byte[] value : hub.written()) {
      written.add(new String(value, StandardCharsets.UTF_8));
    }
    return written;
  }
}
