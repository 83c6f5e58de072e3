/*
 * Shows modal dialogs over the Unity activity and pauses or resumes the Unity player. Each method
 * posts its work with runOnUiThread, so callers may be on any thread and the dialog appears later.
 * The shared popup field is read and written only inside those UI-thread runnables, which keeps
 * its updates in posting order. HidePopup and PauseUnity reach the activity through
 * UnityPlayer.currentActivity, so that must already be set.
 */
package com.obsazo.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;

import com.obsazo.Utils.Callbacks.GenericCallback;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Calendar;

/**
 * Dialogs shown over the Unity activity, all built on the UI thread. Only the latest popup is held,
 * so HidePopup dismisses that one.
 */
public class ViewUtils {
    /**
     * Set after each dialog is shown and cleared by HidePopup.
     */
    private static Dialog popup;

    /**
     * The positive button calls back true, the negative one false.
     */
    public static void ShowPopup(final Activity activity, final String title, final String message,
                                 final String positiveButtonLabel, final String negativeButtonLabel,
                                 final GenericCallback callback) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Because it is not cancelable, back or an outside touch cannot close it; only a
                // button or HidePopup can, and HidePopup calls back nothing.
                popup = new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog closes itself after either button, but popup keeps
                                // pointing at it until HidePopup or the next show.
                                callback.callBack(true);
                            }
                        })
                        .setNegativeButton(negativeButtonLabel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                callback.callBack(false);
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Months are numbered as the date picker numbers them, in the arguments and in the
     * "year/month/day" text that the picked date calls back with.
     */
    public static void ShowDatePicker(final Activity activity, final String title, final String message,
                                      final int startYear, final int startMonth, final int startDay,
                                      final int minYear, final int minMonth, final int minDay,
                                      final int maxYear, final int maxMonth, final int maxDay,
                                      final GenericCallback callback) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Months arrive zero-based, so picking day 5 of the third month yields
                        // text ending in "/2/5".
                        callback.callBack(ConversionUtils.ArrayToString(new Object[]{year, month, dayOfMonth}));
                    }
                }, startYear, startMonth, startDay);
                dialog.setTitle(title);
                dialog.setMessage(message);
                // The bounds go on the inner DatePicker after construction; only the start date
                // passes through the constructor.
                dialog.getDatePicker().setMinDate(TimeInMillis(minYear, minMonth, minDay));
                dialog.getDatePicker().setMaxDate(TimeInMillis(maxYear, maxMonth, maxDay));
                dialog.show();
                // popup is assigned only after show(), so a HidePopup posted earlier finds the
                // previous dialog or null.
                popup = dialog;
            }
        });
    }

    private static long TimeInMillis(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the time fields, making the bound midnight at the start of that day in
        // the default time zone instead of carrying over the current time of day.
        calendar.clear();
        // Calendar months are zero-based, like the picker's, so the arguments pass through
        // unchanged.
        calendar.set(year, month, day);
        return calendar.getTimeInMillis();
    }

    public static void ShowLoadingPopup(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // No title, indeterminate and not cancelable, so only HidePopup closes it.
                popup = ProgressDialog.show(activity, null, message, true, false);
            }
        });
    }

    public static void HidePopup() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // This check covers HidePopup being called with nothing shown, or twice.
                if (popup != null) {
                    popup.dismiss();
                    popup = null;
                }
            }
        });
    }

    public static void PauseUnity(final boolean pause) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // The current activity must be a UnityPlayerActivity, or this cast throws.
                UnityPlayer player = ((UnityPlayerActivity) UnityPlayer.currentActivity).mUnityPlayer;
                if (pause)
                    player.pause();
                else
                    player.resume();
            }
        });
    }
}
