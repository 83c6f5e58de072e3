/*
 * Wraps the device's Bluetooth adapter to run BLE scans and to report adapter state, scan results
 * and discovery mode to an optional listener. The constructor gets the adapter from
 * BluetoothManager, gives the listener its starting state, and registers a receiver for adapter
 * state broadcasts on the application context. startScan and stopScan each fetch the LE scanner
 * from the adapter again and pass the same scanCallback, so a stop matches the scan that was
 * started. Scan results and failures flow through scanCallback to the listener. Adapter-off
 * transitions arrive through the receiver and switch the reported discovery mode to false.
 */
package dk.alnolin.cubb.bluetooth.wrappers;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import dk.alnolin.cubb.bluetooth.SerializingScanCallback;
import dk.alnolin.cubb.logging.LDSDKLogger;
import dk.alnolin.cubb.utils.HandlerHelper;

import java.util.ArrayList;

public class AndroidBluetoothAdapterWrapperImpl implements AndroidBluetoothAdapterWrapper
{
    private static final String TAG = "ABTAW";

    // The application context from which the broadcast receiver is registered.
    @NonNull
    private final Context applicationContext;

    /**
     * Null on a device without Bluetooth; startScan and stopScan check for that before using it.
     */
    private final BluetoothAdapter adapter;

    /**
     * When null, every notification below is skipped.
     */
    @Nullable
    private final AndroidBluetoothScanCallbackListener listener;

    /**
     * Holds the scanner that startScan last used; volatile so a write on one thread is seen by
     * others.
     */
    private volatile BluetoothLeScanner theScanner;

    /**
     * Constructs a new instance.
     *
     * @param applicationContext The context whose application context is used.
     * @param listener           Optional listener that will be notified of changes in Bluetooth status, scanning status, etc.
     * @throws IllegalStateException if the Bluetooth system service is unavailable
     */
    public AndroidBluetoothAdapterWrapperImpl(@NonNull Context applicationContext, @Nullable AndroidBluetoothScanCallbackListener listener) throws IllegalStateException {
        // Keeps the application context rather than the one passed in, so the registered receiver
        // is tied to the application's lifetime and not to a shorter-lived component.
        this.applicationContext = applicationContext.getApplicationContext();
        this.listener = listener;

        BluetoothManager manager = (BluetoothManager) this.applicationContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            throw new IllegalStateException("getSystemService() returned null");
        }

        adapter = manager.getAdapter();

        Log.i(TAG, "ctor: adapter=" + adapter);
        // The scanning flag starts false in both cases; with no adapter, Integer.MIN_VALUE stands
        // in for the state because it matches no BluetoothAdapter state constant.
        if (listener != null) {
            if (adapter != null) {
                listener.initScanState(adapter.getState(), false);
            } else {
                listener.initScanState(Integer.MIN_VALUE, false);
            }
        }

        // Subscribe to broadcasts from the Android OS
        this.applicationContext.registerReceiver(broadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    private void subscribeToIntent(BroadcastReceiver newReceiver, String forIntent) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(forIntent);
        applicationContext.registerReceiver(newReceiver, intentFilter);
    }

    /**
     * Only ACTION_STATE_CHANGED is registered, so the default branch just logs anything else.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (listener == null) return;

            String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // -1 is the fallback when the extra is missing; it is not forwarded, and it
                    // matches neither off state below, so such a broadcast changes nothing.
                    int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    Log.i(TAG, "broadcastReceiver: new state: " + newState + " / " + adapter.getState());
                    if (newState != -1) {
                        listener.adapterStateChanged(newState);
                    }

                    // Off or turning off ends any running scan, so discovery is reported as off;
                    // STATE_ON and STATE_TURNING_ON leave discovery mode alone.
                    boolean adapterOffOrTurningOff = (newState == BluetoothAdapter.STATE_OFF)
                            || (newState == BluetoothAdapter.STATE_TURNING_OFF);
                    if (adapterOffOrTurningOff && listener != null) {
                        listener.discoveryModeChanged(false);
                    }
                    break;

                default:
                    Log.w(TAG, "Unexpected broadcast: " + action);
                    break;
            }
        }
    };

    /**
     * One callback instance serves both startScan and stopScan, because stopScan identifies the
     * scan to end by its callback. Events pass through a SerializingScanCallback built with the
     * main handler from HandlerHelper.
     */
    private final SerializingScanCallback scanCallback = new SerializingScanCallback(HandlerHelper.getMainHandler(), new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, @NonNull ScanResult result) {
            super.onScanResult(callbackType, result);

            // The scan record is passed on as returned, and may be null.
            ScanRecord scanRecord = result.getScanRecord();

            if (listener != null) {
                listener.onScanResult(result.getDevice(), result.getRssi(), scanRecord);
            } else {
                Log.i(TAG, "onScanResult: No listener.");
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "Bluetooth scanning failed: errorCode=" + errorCode);

            if (listener != null) {
                // A failed scan is not running, so discovery mode is reported as off.
                listener.discoveryModeChanged(false);
            }
        }
    });

    @Override
    public void startScan() {
        BluetoothLeScanner scanner = (adapter == null) ? null : adapter.getBluetoothLeScanner();
        // getBluetoothLeScanner() returns null while Bluetooth is off, and there is none without an
        // adapter, so nothing happens and the listener is not notified.
        if (scanner == null) return;

        // An empty filter list applies no filtering, so every advertising device is reported.
        ArrayList<ScanFilter> filters = new ArrayList<>();
        // Low-latency mode scans at the highest duty cycle, and a report delay of 0 delivers each
        // result as it arrives instead of in batches.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0L)
                .build();

        theScanner = scanner;
        if (listener != null) {
            // aboutToStartScanning fires before the enabled check, so the listener can see it
            // followed by discoveryModeChanged(false).
            listener.aboutToStartScanning();
        }

        if (!adapter.isEnabled()) {
            if (listener != null) {
                listener.discoveryModeChanged(false);
            }
        } else {
            if (adapter.isDiscovering()) {
                LDSDKLogger.i("Cancelling classic BT discovery");
                try {
                    // An ongoing classic discovery is cancelled before the LE scan starts; if
                    // cancelling throws, the error is logged and the scan still starts.
                    adapter.cancelDiscovery();
                } catch (Exception e) {
                    LDSDKLogger.e("Cancelling classic BT discovery failed", e);
                }
            }

            if (listener != null) {
                // True is reported before startScan is called; if starting fails, onScanFailed
                // later reports false.
                listener.discoveryModeChanged(true);
            }

            scanner.startScan(filters, settings, scanCallback);
        }
    }

    @Override
    public void stopScan() {
        // With no adapter, or with Bluetooth off, there is no scanner, so nothing is stopped and
        // the listener is not told.
        BluetoothLeScanner scanner = (adapter == null) ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            try {
                // Any IllegalStateException is logged, and the listener is still told that
                // discovery is off.
                scanner.stopScan(scanCallback);
            } catch (IllegalStateException e) {
                Log.w(TAG, "[cubb][adapterWrapper] exception in stopScan", e);
            }

            if (listener != null) {
                listener.discoveryModeChanged(false);
            }
        }
    }

    private boolean isPermissionGranted() {
        // Below API 23 there are no runtime permissions, so the check passes; from API 23 the
        // coarse location permission must be granted.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    private boolean isBluetoothEnabledOnDevice() {
        // This is the same enabled check startScan makes before starting a scan.
        return adapter.isEnabled();
    }
}
