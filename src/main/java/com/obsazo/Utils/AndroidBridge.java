/*
 * Exposes static entry points that Unity code calls with plain strings, numbers and booleans. Each
 * one takes the activity from UnityPlayer.currentActivity and either hands the work to
 * ClipboardUtils, MiscUtils, ViewUtils or FileUtils, or queries an Android system service
 * directly. Results that arrive later go back through a UnityCallback built from a game object
 * name and a method name. Permission lists come in as one string joined with "/" and are split
 * here. Two static fields keep the volume observer and the Bluetooth receiver from a Register call
 * until its matching Unregister call.
 */
package com.obsazo.Utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;

import com.obsazo.Utils.Callbacks.UnityCallback;
import com.unity3d.player.UnityPlayer;

public class AndroidBridge {
    /**
     * Holds the observer added by RegisterVolumeChangedCallback until
     * UnregisterVolumeChangedCallback removes it; null means none is registered.
     */
    private static SettingsContentObserver mSettingsContentObserver;
    /**
     * Has the same lifecycle as the observer above, for RegisterBluetoothStateChangedCallback and
     * UnregisterBluetoothStateChangedCallback.
     */
    private static BluetoothStateChangedBroadcastReceiver mBluetoothBroadcastReceiver;

    public static void GetClipboard(String gameObjectName,String callback){
        UnityCallback unityCallback = new UnityCallback(gameObjectName,callback);
        ClipboardUtils.ReadFromClipboard(UnityPlayer.currentActivity,unityCallback);
    }

    public static void SetCliboardText(String label, String text){
        ClipboardUtils.CopyToClipboard(UnityPlayer.currentActivity,label,text);
    }

    public static void TransferToCameraRoll(String path, String gameObjectName,String callback){
        UnityCallback unityCallback = new UnityCallback(gameObjectName, callback);
        MiscUtils.TransferToCameraRoll(UnityPlayer.currentActivity, path, unityCallback);
    }

    public static boolean ShouldRequestPermission(String permissions){
        // Splits the joined list into one entry per permission, so
        // "android.permission.CAMERA/android.permission.RECORD_AUDIO" becomes two names; split
        // drops trailing empty strings, so a trailing "/" adds nothing.
        String[] permissionArray = permissions.split("/");
        return MiscUtils.ShouldRequestPermission(UnityPlayer.currentActivity, permissionArray);
    }

    public static void RequestPermission(String permissions, String gameObjectName, String callback){
        String[] permissionArray = permissions.split("/");
        UnityCallback unityCallback = new UnityCallback(gameObjectName, callback);
        MiscUtils.RequestPermission(UnityPlayer.currentActivity, permissionArray, unityCallback);
    }

    public static void PauseUnity(boolean pause){
        ViewUtils.PauseUnity(pause);
    }

    public static void HidePopup(){
        ViewUtils.HidePopup();
    }

    public static void ShowDatePicker(String title, String message, int startYear, int startMonth,
                                      int startDay, int minYear, int minMonth,
                                      int minDay, int maxYear, int maxMonth,
                                      int maxDay, String gameObjectName, String callback){
        ViewUtils.ShowDatePicker(UnityPlayer.currentActivity, title, message, startYear,
                startMonth, startDay, minYear, minMonth, minDay, maxYear, maxMonth, maxDay,
                new UnityCallback(gameObjectName, callback));
    }

    public static void ShowLoadingPopup(String message){
        ViewUtils.ShowLoadingPopup(UnityPlayer.currentActivity, message);
    }

    public static void ShowPopup(String title, String message, String positiveButtonLabel,
                                 String negativeButtonLabel, String gameObjectName, String callback){
        ViewUtils.ShowPopup(UnityPlayer.currentActivity, title, message, positiveButtonLabel,
                negativeButtonLabel, new UnityCallback(gameObjectName, callback));
    }

    /**
     * Stores the flag and the expansion file path in FileUtils static fields, which every
     * FileUtils asset read consults, so this must be called before reading assets from an OBB.
     */
    public static void SetAndroidOBB(boolean isOBB, String dataPath){
        FileUtils.isOBB = isOBB;
        FileUtils.dataPath = dataPath;
    }

    public static void OpenFile(String filePath, String mimeType){
        FileUtils.OpenFile(filePath, mimeType, UnityPlayer.currentActivity);
    }

    public static boolean IsPowerSaverOn(){
        PowerManager powerManager = (PowerManager) UnityPlayer.currentActivity.getSystemService(Context.POWER_SERVICE);
        // The SDK check comes first so that isPowerSaveMode, added in Lollipop, is never called on
        // older releases; those releases report false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && powerManager.isPowerSaveMode();
    }

    public static boolean IsAutoRotationLock(){
        // ACCELEROMETER_ROTATION is 1 when auto-rotate is on. A missing setting reads as the
        // default 0 and so counts as locked, as does any other value than 1.
        int accelerometerRotation = Settings.System.getInt(UnityPlayer.currentActivity.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0);
        return (accelerometerRotation != 1);
    }

    public static double GetSystemVolumePercentage(){
        return GetSystemVolumePercentage(UnityPlayer.currentActivity);
    }

    static double GetSystemVolumePercentage(Context context){
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        float volLevel = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Gives the music stream volume as a percentage: volume 7 of a maximum 15 gives 46.67. A
        // maximum of 0 would give NaN or Infinity from the floating-point division.
        return volLevel * 100.0 / maxVol;
    }

    public static void RegisterVolumeChangedCallback(String gameObjectName, String callback){
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, and observer callbacks are delivered on that thread.
        mSettingsContentObserver = new SettingsContentObserver(context, new Handler(), new UnityCallback(gameObjectName, callback));
        // Passing true also watches descendants of the Settings.System URI, so a change to any
        // system setting notifies the observer, not only a volume change.
        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mSettingsContentObserver);
    }

    public static void UnregisterVolumeChangedCallback() {
        // Calling this twice, or before registering, returns here and does nothing.
        if (mSettingsContentObserver == null)
            return;
        UnityPlayer.currentActivity.getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
        mSettingsContentObserver = null;
    }

    public static boolean IsBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on devices without Bluetooth, and those devices report
        // false.
        return (bluetoothAdapter != null && bluetoothAdapter.isEnabled());
    }

    public static void RegisterBluetoothStateChangedCallback(String gameObjectName, String callback) {
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Location mode changes share the same receiver and callback, so one Unity method gets
        // both the Bluetooth and the location state strings.
        intentFilter.addAction(LocationManager.MODE_CHANGED_ACTION);
        mBluetoothBroadcastReceiver = new BluetoothStateChangedBroadcastReceiver(new UnityCallback(gameObjectName, callback));
        UnityPlayer.currentActivity.getApplicationContext().registerReceiver(mBluetoothBroadcastReceiver, intentFilter);
    }

    public static void UnregisterBluetoothStateChangedCallback() {
        if (mBluetoothBroadcastReceiver == null)
            return;
        // Unregisters from the application context, which is the same context used when
        // registering.
        UnityPlayer.currentActivity.getApplicationContext().unregisterReceiver(mBluetoothBroadcastReceiver);
        mBluetoothBroadcastReceiver = null;
    }

    public static void RequestBluetoothFeature() {
        MiscUtils.RequestBluetoothFeature(UnityPlayer.currentActivity);
    }

    public static void RequestLocationFeature() {
        MiscUtils.RequestLocationFeature(UnityPlayer.currentActivity);
    }

    public static void RequestMicrophonePermission(boolean forceRequest){
        MiscUtils.RequestMicrophonePermission(UnityPlayer.currentActivity, forceRequest);
    }

    public static boolean IsLocationServiceEnabled() {
        return MiscUtils.IsLocationServiceEnabled(UnityPlayer.currentActivity);
    }

    public static void RequestLocationPermission(boolean forceRequest){
        MiscUtils.RequestLocationPermission(UnityPlayer.currentActivity, forceRequest);
    }

}
