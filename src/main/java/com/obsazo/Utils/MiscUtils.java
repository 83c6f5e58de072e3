package com.obsazo.Utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.obsazo.Utils.Callbacks.GenericCallback;
import com.obsazo.Utils.Callbacks.UnityCallback;

import java.io.File;
import java.io.IOException;

/**
 * Permissions, system features and the gallery. Permission answers reach the activity's
 * onRequestPermissionsResult, which hands them to DidReceivePermissionResult.
 */
public class MiscUtils {
    private static final int PERMISSION_REQUEST_CODE = 1001;
    private static final int SINGLE_PERMISSION_REQUEST_CODE = 1002;

    // Only the latest request is answered.
    private static GenericCallback permissionCallback;

    @SuppressLint("NewApi")
    public static void RequestPermission(Activity activity, String[] permissions, GenericCallback callback) {
        permissionCallback = callback;
        activity.requestPermissions(permissions, PERMISSION_REQUEST_CODE);
    }

    /**
     * Calls back true when every permission was granted, false otherwise (also when the request
     * was cancelled and no results came).
     */
    public static void DidReceivePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST_CODE || permissionCallback == null)
            return;

        boolean allGranted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED)
                allGranted = false;
        }

        GenericCallback callback = permissionCallback;
        permissionCallback = null;
        callback.callBack(allGranted);
    }

    @SuppressLint("NewApi")
    public static boolean ShouldRequestPermission(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                return true;
        }
        return false;
    }

    public static void RequestMicrophonePermission(Activity activity, boolean forceRequest) {
        RequestSinglePermission(activity, Manifest.permission.RECORD_AUDIO, forceRequest);
    }

    /**
     * Asks for the location permission that the Bluetooth scan checks.
     */
    public static void RequestLocationPermission(Activity activity, boolean forceRequest) {
        RequestSinglePermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION, forceRequest);
    }

    /**
     * Without forceRequest a permission the user has refused is not asked for again: the system
     * shows a rationale only after a refusal.
     */
    @SuppressLint("NewApi")
    private static void RequestSinglePermission(Activity activity, String permission, boolean forceRequest) {
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
            return;
        if (forceRequest || !activity.shouldShowRequestPermissionRationale(permission))
            activity.requestPermissions(new String[]{permission}, SINGLE_PERMISSION_REQUEST_CODE);
    }

    @SuppressLint("NewApi")
    public static boolean IsLocationServiceEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            return locationManager.isLocationEnabled();
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static void RequestBluetoothFeature(Activity activity) {
        activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    public static void RequestLocationFeature(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Copies the file into the shared DCIM folder, has the media scanner add it to the gallery, and
     * calls back true, or false when the copy failed.
     */
    public static void TransferToCameraRoll(Activity activity, String path, UnityCallback unityCallback) {
        File source = new File(path);
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File destination = new File(folder, source.getName());
        try {
            folder.mkdirs();
            FileUtils.CopyFile(source.getPath(), destination.getPath());
        } catch (IOException e) {
            e.printStackTrace();
            unityCallback.callBack(false);
            return;
        }
        MediaScannerConnection.scanFile(activity, new String[]{destination.getPath()}, null, null);
        unityCallback.callBack(true);
    }
}
