/*
 * Implements CustomLogger with empty bodies, so every message at every level is dropped;
 * getInstance hands out one shared instance.
 */
package dk.alnolin.cubb.logging;

import android.support.annotation.NonNull;

public class DefaultSilentCustomLogger implements CustomLogger {
    @NonNull
    public static DefaultSilentCustomLogger getInstance() {
        return Holder.INSTANCE;
    }

    private DefaultSilentCustomLogger() {}

    /**
     * Created lazily on the first getInstance call; the private constructor keeps this the only
     * instance.
     */
    private static class Holder {
        static final DefaultSilentCustomLogger INSTANCE = new DefaultSilentCustomLogger();
    }

    @Override
    public void verbose(String msg) {}

    @Override
    public void debug(String msg) {}

    @Override
    public void info(String msg) {}

    @Override
    public void warn(String msg) {}

    @Override
    public void error(String msg) {}

    @Override
    public void error(String msg, Throwable t) {}

    @Override
    public void fatal(String msg) {}

    @Override
    public void fatal(String msg, Throwable t) {}
}
