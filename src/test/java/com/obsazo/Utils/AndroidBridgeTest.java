/*
 * Robolectric tests that call AndroidBridge's static methods the way Unity does and read the
 * answers from UnityPlayer.messages, where each entry is the game object, method and value joined
 * by "|". A Unity activity is built before every test and the list is cleared, since it is static
 * and would otherwise keep earlier tests' entries. Permission requests are answered through the
 * shadow activity and device state is set through Robolectric shadows. Broadcasts,
 * content-observer notices and posted work are delivered by idling the main looper.
 */
package com.obsazo.Utils;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.alnolin.duplo.train.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * AndroidBridge as Unity calls it, on the app's Unity activity; answers reach UnityPlayer.messages.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;

    @Before
    public void setUp() {
        // The activity must exist before any bridge call; started activities and permission
        // requests are read back from its shadow.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        UnityPlayer.messages.clear();
    }

    @Test
    public void clipboardTextReachesUnity() {
        // Before any text is set the answer is empty, giving "go|cb|" with nothing after the last
        // bar. The second read returns only the text, without its label.
        AndroidBridge.GetClipboard("go", "cb");
        AndroidBridge.SetCliboardText("label", "hello");
        AndroidBridge.GetClipboard("go", "cb");
        assertMessages("go|cb|", "go|cb|hello");
    }

    @Test
    public void transferToCameraRollCopiesIntoDcimAndScansIt() throws IOException {
        File image = new File(activity.getFilesDir(), "pic.png");
        FileOutputStream out = new FileOutputStream(image);
        out.write(new byte[]{1, 2, 3});
        out.close();
        AndroidBridge.TransferToCameraRoll(image.getPath(), "go", "cb");
        // This call names a file that does not exist; it answers false rather than throwing, hence
        // the final "go|cb|false".
        AndroidBridge.TransferToCameraRoll(new File(activity.getFilesDir(), "none.png").getPath(), "go", "cb");

        // The copy keeps the source file name and lands in the public DCIM directory. The media
        // scanner is given the copy's path, not the original's.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "pic.png");
        assertArrayEquals(new byte[]{1, 2, 3}, FileUtils.ReadFileToBytes(copy));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(copy.getPath()));
        assertMessages("go|cb|true", "go|cb|false");
    }

    @Test
    public void requestPermissionCallsBackTheAnswer() {
        // Permissions travel as one "/"-joined string. The check is true while neither is granted
        // and false once both are.
        assertTrue(AndroidBridge.ShouldRequestPermission(CAMERA + "/" + RECORD_AUDIO));
        AndroidBridge.RequestPermission(CAMERA + "/" + RECORD_AUDIO, "go", "cb");
        // answer(0, 0) grants both, since 0 is PackageManager.PERMISSION_GRANTED. It also returns
        // the names the bridge split out of the string, in their order.
        assertArrayEquals(new String[]{CAMERA, RECORD_AUDIO}, answer(0, 0));
        // Granting through the shadow only changes the app's granted state for the following
        // check; the callback was already sent by answer.
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO);
        assertFalse(AndroidBridge.ShouldRequestPermission(CAMERA + "/" + RECORD_AUDIO));
        assertMessages("go|cb|true");
    }

    @Test
    public void permissionCallbackIsFalseUnlessAllGranted() {
        AndroidBridge.RequestPermission(CAMERA + "/" + RECORD_AUDIO, "go", "partial");
        // One granted and one denied (-1, PERMISSION_DENIED) gives false.
        answer(0, -1);
        AndroidBridge.RequestPermission(CAMERA, "go", "cancelled");
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled request with no result intent also answers false rather than being dropped.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertMessages("go|partial|false", "go|cancelled|false");
    }

    @Test
    public void microphoneAndLocationPermissionsAreAskedUnlessRefused() {
        AndroidBridge.RequestMicrophonePermission(false);
        // answer(-1) denies and takes the pending request off the queue, so each later check sees
        // only new requests.
        assertArrayEquals(new String[]{RECORD_AUDIO}, answer(-1));
        AndroidBridge.RequestLocationPermission(false);
        assertArrayEquals(new String[]{ACCESS_COARSE_LOCATION}, answer(-1));

        // Once the system would show a rationale for RECORD_AUDIO, passing false skips the request
        // and passing true asks anyway.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        AndroidBridge.RequestMicrophonePermission(false);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        AndroidBridge.RequestMicrophonePermission(true);
        assertArrayEquals(new String[]{RECORD_AUDIO}, answer(-1));
    }

    @Test
    public void dialogsCallBackAndPauseFollows() {
        AndroidBridge.ShowPopup("t", "m", "Yes", "No", "go", "popup");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AndroidBridge.ShowPopup("t", "m", "Yes", "No", "go", "popup");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AndroidBridge.ShowDatePicker("t", "m", 2020, 0, 1, 2019, 0, 1, 2021, 11, 31, "go", "date");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The reported date uses the picker's month value as is: updateDate(2020, 5, 15) arrives
        // as "2020/5/15", with no +1.
        picker.updateDate(2020, 5, 15);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Idling runs anything the dialogs posted to the main looper, so every answer is in the
        // list before it is compared.
        idle();
        assertMessages("go|popup|true", "go|popup|false", "go|date|2020/5/15");

        AndroidBridge.ShowLoadingPopup("wait");
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        AndroidBridge.HidePopup();
        assertFalse(loading.isShowing());

        // The bridge pauses and resumes the UnityPlayer held in the activity's mUnityPlayer field.
        UnityPlayer player = ((UnityPlayerActivity) activity).mUnityPlayer;
        AndroidBridge.PauseUnity(true);
        assertTrue(player.isPaused());
        AndroidBridge.PauseUnity(false);
        assertFalse(player.isPaused());
    }

    @Test
    public void openFileStartsViewWithProviderUri() {
        // doc.pdf is never written; only the intent's URI, type and flags are checked. The
        // files-dir path maps to the "files" segment under the app's fileprovider authority.
        AndroidBridge.OpenFile(new File(activity.getFilesDir(), "doc.pdf").getPath(), "application/pdf");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.alnolin.duplo.train.fileprovider/files/doc.pdf", view.getData().toString());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void deviceStateFollowsTheDevice() {
        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        assertFalse(AndroidBridge.IsPowerSaverOn());
        shadowOf(power).setIsPowerSaveMode(true);
        assertTrue(AndroidBridge.IsPowerSaverOn());

        // Auto-rotation lock is the inverse of ACCELEROMETER_ROTATION: 1 reads as not locked, 0 as
        // locked.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        assertFalse(AndroidBridge.IsAutoRotationLock());
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        assertTrue(AndroidBridge.IsAutoRotationLock());

        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // Music volume 7 reads as 46.67 percent, which is 7 / 15 × 100. The 0.01 tolerance covers
        // the repeating decimal.
        assertEquals(46.67, AndroidBridge.GetSystemVolumePercentage(), 0.01);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(AndroidBridge.IsBluetoothEnabled());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(AndroidBridge.IsBluetoothEnabled());

        setLocationEnabled(true);
        assertTrue(AndroidBridge.IsLocationServiceEnabled());
        setLocationEnabled(false);
        assertFalse(AndroidBridge.IsLocationServiceEnabled());
    }

    @Test
    public void volumeChangesReachUnityUntilUnregistered() {
        AndroidBridge.RegisterVolumeChangedCallback("go", "vol");
        // The callback is driven by notifyVolume's change notice on the volume_music settings URI.
        // Volume 3 then reads as 20.0, that is 3 / 15 × 100.
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        notifyVolume();
        notifyVolume(); // unchanged: not sent again
        AndroidBridge.UnregisterVolumeChangedCallback();
        // Volume 6 is notified after unregistering but sends nothing, so the list keeps its single
        // entry.
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        notifyVolume();
        assertMessages("go|vol|20.0");
    }

    @Test
    public void bluetoothAndLocationStatesReachUnityUntilUnregistered() {
        AndroidBridge.RegisterBluetoothStateChangedCallback("go", "bt");
        // Each adapter state reaches Unity as its constant's name, in the order broadcast.
        for (int state : new int[]{BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_OFF,
                BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_ON})
            sendBluetoothState(state);
        // Broadcasts reach registered receivers only when the main looper is idled.
        idle();
        setLocationEnabled(true); // the shadow broadcasts MODE_CHANGED_ACTION
        idle();
        // Location going on and off is reported on the same callback as STATE_LOCATION_TURNING_ON
        // and STATE_LOCATION_TURNING_OFF.
        setLocationEnabled(false);
        idle();
        AndroidBridge.UnregisterBluetoothStateChangedCallback();
        // This STATE_ON comes after unregistering and must not reach Unity.
        sendBluetoothState(BluetoothAdapter.STATE_ON);
        idle();
        assertMessages("go|bt|STATE_ON", "go|bt|STATE_TURNING_OFF", "go|bt|STATE_OFF", "go|bt|STATE_TURNING_ON",
                "go|bt|STATE_LOCATION_TURNING_ON", "go|bt|STATE_LOCATION_TURNING_OFF");
    }

    @Test
    public void requestFeaturesOpenTheSystemScreens() {
        AndroidBridge.RequestBluetoothFeature();
        // Each request shows up as a started activity carrying the system action.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        AndroidBridge.RequestLocationFeature();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** Answers the pending permission request with these results; returns the names asked for. */
    private String[] answer(int... results) {
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = ask.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Results line up with the names by index: 0 grants and -1 denies, matching
        // PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return names;
    }

    private AudioManager audio() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    private void notifyVolume() {
        app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music"), null);
        idle();
    }

    private void sendBluetoothState(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    private void setLocationEnabled(boolean enabled) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(enabled);
    }

    private static void idle() {
        // Runs every task now due on the main looper, including queued broadcasts and posted
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertMessages(String... expected) {
        // Compares the whole list in order, so an extra or missing message fails as surely as a
        // wrong one.
        assertEquals(Arrays.asList(expected), UnityPlayer.messages);
    }
}
