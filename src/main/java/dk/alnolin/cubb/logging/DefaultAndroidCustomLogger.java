/*
 * Forwards each CustomLogger level to android.util.Log under one fixed tag, using the matching Log
 * method for each level; getInstance hands out one shared instance.
 */
package dk.alnolin.cubb.logging;

import android.support.annotation.NonNull;
import android.util.Log;

public class DefaultAndroidCustomLogger implements CustomLogger {
    private final String tag;

    private DefaultAndroidCustomLogger() {
        tag = "LWSDK";
    }

    @NonNull
    public static DefaultAndroidCustomLogger getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * The nested holder class is initialized only on the first getInstance call, and JVM class
     * initialization makes that creation happen once even across threads.
     */
    private static class Holder {
        static final DefaultAndroidCustomLogger INSTANCE = new DefaultAndroidCustomLogger();
    }

    @Override
    public void verbose(String msg) {
        Log.v(tag, msg);
    }

    @Override
    public void debug(String msg) {
        Log.d(tag, msg);
    }

    @Override
    public void info(String msg) {
        Log.i(tag, msg);
    }

    @Override
    public void warn(String msg) {
        Log.w(tag, msg);
    }

    @Override
    public void error(String msg) {
        Log.e(tag, msg);
    }

    @Override
    public void error(String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    @Override
    public void fatal(String msg) {
        Log.wtf(tag, msg);
    }

    @Override
    public void fatal(String msg, Throwable t) {
        Log.wtf(tag, msg, t);
    }
}
