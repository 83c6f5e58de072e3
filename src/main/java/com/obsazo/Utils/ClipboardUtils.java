package com.obsazo.Utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.obsazo.Utils.Callbacks.UnityCallback;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Clipboard access, always run on the activity's UI thread.
 */
public class ClipboardUtils {
    @SuppressLint("NewApi")
    public static void CopyToClipboard(final Activity activity, final String label, final String text) {
        // The Thread is used only as a Runnable. runOnUiThread calls its run on the UI thread and
        // never starts a new thread.
        activity.runOnUiThread(new Thread(new Runnable() {
            public void run() {
                Context context = activity.getApplicationContext();

                try {
                    // Before Honeycomb only the text-only android.text.ClipboardManager exists,
                    // and the label is dropped there.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(text);
                    } else {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(label, text);
                        clipboard.setPrimaryClip(clip);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    @SuppressLint("NewApi")
    public static void ReadFromClipboard(final Activity activity, final UnityCallback unityCallback) {
        activity.runOnUiThread(new Thread(new Runnable() {
            public void run() {
                // Stays "" when the clipboard holds no clip, so Unity is still called back.
                String result = "";
                Context context = activity.getApplicationContext();

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    result = clipboard.getText().toString();
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = clipboard.getPrimaryClip();

                    if (clipData != null) {
                        // Only the first item of the clip is read.
                        ClipData.Item item = clipData.getItemAt(0);
                        result = CoerceToText(context, item).toString();
                    }
                }

                // Call unity callback
                unityCallback.callBack(result);
            }
        }));
    }

    @SuppressLint("NewApi")
    private static CharSequence CoerceToText(Context context, ClipData.Item item) {
        // If this Item has an explicit textual value, simply return that.
        CharSequence text = item.getText();
        if (text != null) {
            Log.d("Unity","CoerceToText : Got text - " +  text);
            return text;
        }

        // If this Item has a URI value, try using that.
        Uri uri = item.getUri();
        if (uri != null) {

            // First see if the URI can be opened as a plain text stream
            // (of any sub-type).  If so, this is the best textual
            // representation for it.
            FileInputStream stream = null;
            try {
                // Ask for a stream of the desired type.
                AssetFileDescriptor descr
                        = context.getContentResolver().openTypedAssetFileDescriptor(uri,
                        "text/*", null);
                stream = descr.createInputStream();
                // Decoded as UTF-8 whatever charset the subtype declares.
                InputStreamReader reader = new InputStreamReader(stream,
                        "UTF-8");

                // Got it...  copy the stream into a local string and return it.
                StringBuilder builder = new StringBuilder(128);
                char[] buffer = new char[8192];
                int len;
                while ((len = reader.read(buffer)) > 0) {
                    builder.append(buffer, 0, len);
                }

                Log.d("Unity","CoerceToText : Got text - builder.toString() - " +  builder.toString());
                return builder.toString();

            } catch (FileNotFoundException e) {
                Log.d("Unity","CoerceToText : FileNotFoundException");
                e.printStackTrace();
            } catch (IOException e) {
                Log.d("Unity","CoerceToText : IOException");
                e.printStackTrace();
            } finally {
                // stream is null when the descriptor could not be opened. The reader wraps this
                // same stream.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        Log.d("Unity","IOException : IOException");
                        e.printStackTrace();
                    }
                }
            }

            // If we couldn't open the URI as a stream, then the URI itself
            // probably serves fairly well as a textual representation.
            Log.d("Unity","CoerceToText : Got text - uri.toString() - " +  uri.toString());
            // Reached only when opening or reading the URI failed.
            return uri.toString();
        }

        // Finally, if all we have is an Intent, then we can just turn that
        // into text.  Not the most user-friendly thing, but it's something.
        Intent intent = item.getIntent();
        if (intent != null) {
            Log.d("Unity","CoerceToText : Got text - intent.toUri - " +  intent.toUri(Intent.URI_INTENT_SCHEME));
            return intent.toUri(Intent.URI_INTENT_SCHEME);
        }

        // Shouldn't get here, but just in case...
        return "";
    }

}
