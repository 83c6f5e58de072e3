/*
 * Receives system broadcasts and forwards each recognised one as a fixed string to a single
 * callback. Bluetooth adapter state changes become STATE_OFF, STATE_TURNING_OFF, STATE_ON or
 * STATE_TURNING_ON, and location mode changes become STATE_LOCATION_TURNING_ON or
 * STATE_LOCATION_TURNING_OFF.
 */
package com.obsazo.Utils;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.obsazo.Utils.Callbacks.GenericCallback;
import com.unity3d.player.UnityPlayer;

public class BluetoothStateChangedBroadcastReceiver extends BroadcastReceiver {
    /**
     * With a null callback every broadcast is a no-op, because both branches check it.
     */
    private GenericCallback unityCallback;

    public BluetoothStateChangedBroadcastReceiver(GenericCallback unityCallback) {
        this.unityCallback = unityCallback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Call delegate to forward event to Unity
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED) && unityCallback != null) {
            // A missing extra reads as ERROR, which matches no case below, so nothing is sent.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR);

            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    unityCallback.callBack("STATE_OFF");
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    unityCallback.callBack("STATE_TURNING_OFF");
                    break;
                case BluetoothAdapter.STATE_ON:
                    unityCallback.callBack("STATE_ON");
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    unityCallback.callBack("STATE_TURNING_ON");
                    break;
            }
        } else if (action.equals(LocationManager.MODE_CHANGED_ACTION) && unityCallback != null) {
            // The current location setting is read when the broadcast arrives, so TURNING_ON is
            // sent whenever location is already enabled at that moment.
            if (MiscUtils.IsLocationServiceEnabled(UnityPlayer.currentActivity)) {
                unityCallback.callBack("STATE_LOCATION_TURNING_ON");
            } else {
                unityCallback.callBack("STATE_LOCATION_TURNING_OFF");
            }
        }
    }
}
