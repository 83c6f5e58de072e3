/*
 * Lazily creates a single Handler bound to the main looper and posts runnables to it, either at
 * once or after a delay. The synchronized getter keeps two first callers from each building a
 * handler.
 */
package dk.alnolin.cubb.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * The main-looper handler on which all bridge code runs serially.
 */
public class HandlerHelper {
    private static Handler mainHandler;

    public static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public static void post(Runnable runnable) {
        getMainHandler().post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        getMainHandler().postDelayed(runnable, delayMillis);
    }
}
