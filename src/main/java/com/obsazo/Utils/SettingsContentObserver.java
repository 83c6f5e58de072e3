package com.obsazo.Utils;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.obsazo.Utils.Callbacks.UnityCallback;

/**
 * Tells Unity the music-stream volume percentage whenever a settings change alters it.
 */
public class SettingsContentObserver extends ContentObserver {
    private final Context context;
    private final UnityCallback unityCallback;
    private double lastVolume;

    public SettingsContentObserver(Context context, Handler handler, UnityCallback unityCallback) {
        super(handler);
        this.context = context;
        this.unityCallback = unityCallback;
        lastVolume = AndroidBridge.GetSystemVolumePercentage(context);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        double volume = AndroidBridge.GetSystemVolumePercentage(context);
        // Other settings changes reach this observer too; only a new volume is reported.
        if (volume != lastVolume) {
            lastVolume = volume;
            unityCallback.callBack(String.valueOf(volume));
        }
    }
}
