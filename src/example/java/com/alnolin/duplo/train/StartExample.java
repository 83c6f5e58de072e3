/*
 * Drives the plug-in through one scripted session on Robolectric's simulated Android. It launches
 * PermissionCheckActivity, answers its permission request as granted, and creates the Unity
 * activity started afterwards. It then feeds bridge messages for a clipboard round trip and a
 * Bluetooth session with a TrainHub. The main looper is the shared state: unity() idles it after
 * each batch, so work posted by one step runs before the next. The steps must keep their order:
 * the application is set and the adapter enabled before Initialize, scanning is on before the hub
 * advertises, and the connection is accepted before SendPacket.
 */
package com.alnolin.duplo.train;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.obsazo.Utils.Activities.PermissionCheckActivity;
import com.obsazo.Utils.AndroidBridge;

import dk.alnolin.cubb.unity.CUBBNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import hub.TrainHub;

/**
 * The start: plays Android and Unity around the plug-in under Robolectric. Android launches
 * PermissionCheckActivity, the storage request is granted, the Unity activity it starts is created,
 * and Unity's scripts run a clipboard round trip and one Bluetooth session against the hub
 * stand-in. UnityPlayer prints every UnitySendMessage.
 * Run: mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * The same address builds the TrainHub and addresses ConnectToDevice, SendPacket and
     * DisconnectFromDevice.
     */
    private static final String HUB = "AA:BB:CC:DD:EE:01";
    /**
     * SERVICE and CHARACTERISTIC must match between the Initialize list and the hub, because scan
     * results advertising any other service are ignored.
     */
    private static final String SERVICE = "12345678-0000-4000-8000-000000000001";
    private static final String CHARACTERISTIC = "12345678-0000-4000-8000-000000000002";

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();

        // setup() runs the activity's create, start and resume, during which it starts the
        // permission request that is read next.
        Activity launcher = Robolectric.buildActivity(PermissionCheckActivity.class).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(launcher).getNextStartedActivityForResult();
        String[] asked = ask.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Granting at the application level makes later checkSelfPermission calls pass; the result
        // intent only delivers the answer to the activity.
        shadowOf(app).grantPermissions(asked);
        // Two grant results are given, matching a request of two permission names.
        shadowOf(launcher).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED}));
        System.out.println("Permission granted: " + Arrays.toString(asked));

        // This takes the activity PermissionCheckActivity started after the grant, and its intent
        // is reused to build UnityPlayerActivity.
        Intent unityIntent = shadowOf(app).getNextStartedActivity();
        Activity unity = Robolectric.buildActivity(UnityPlayerActivity.class, unityIntent).setup().get();
        System.out.println("Unity activity started: " + unity.getComponentName().getClassName());

        // The text read back is reported through UnitySendMessage to
        // ClipboardReceiver.OnClipboard, which UnityPlayer prints.
        AndroidBridge.SetCliboardText("example", "Hello from Unity");
        AndroidBridge.GetClipboard("ClipboardReceiver", "OnClipboard");

        TrainHub hub = new TrainHub(HUB, "Train", UUID.fromString(SERVICE), new byte[]{1, 2},
                UUID.fromString(CHARACTERISTIC));
        // Scanning needs an enabled adapter, so the shadow adapter is switched on first.
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        CUBBNative.getInstance().setApplication(app);
        // One service with one characteristic, in the service:characteristic form; SetScanState|T
        // then turns scanning on.
        unity("Initialize|" + SERVICE + ":" + CHARACTERISTIC, "SetScanState|T");
        hub.advertise(-60);
        // With no messages, this only drains the looper, so the advertisement's scan result is
        // delivered.
        unity();
        unity("ConnectToDevice|" + HUB + "|" + base64("connectionPriority=high".getBytes(StandardCharsets.UTF_8)));
        hub.acceptConnection();
        unity();
        // The payload bytes 0x0a, 0x01 encode to "CgE=".
        unity("SendPacket|" + HUB + "|" + SERVICE + "|" + CHARACTERISTIC + "|" + base64(new byte[]{0x0a, 0x01}) + "|0|0|1");
        // The first value the hub recorded is printed in the same Base64 form as the payload, so
        // the two can be compared.
        System.out.println("Hub received " + base64(hub.written().get(0)));
        hub.sendNotification(UUID.fromString(CHARACTERISTIC), new byte[]{0x05, 0x00});
        unity();
        unity("DisconnectFromDevice|" + HUB);
    }

    /** Hands the messages to the bridge as Unity does, then lets the main thread run. */
    private static void unity(String... messages) {
        for (String message : messages) {
            System.out.println("Unity -> CUBBNative " + message);
            CUBBNative.getInstance().handleMessageFromUnity(message);
        }
        // idle() runs every task queued on the main looper, including ones posted by the messages
        // just handled.
        shadowOf(getMainLooper()).idle();
    }

    private static String base64(byte[] bytes) {
        // NO_WRAP leaves out line breaks, so the encoded text stays on the single line of the
        // '|'-separated message.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
