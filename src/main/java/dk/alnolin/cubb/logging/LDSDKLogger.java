package dk.alnolin.cubb.logging;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide logger that filters messages by level and passes each one to every registered
 * CustomLogger. It starts with the Android logger at DEBUG.
 */
public final class LDSDKLogger {
    private static class Holder {
        static final LDSDKLogger INSTANCE = new LDSDKLogger();
    }

    /**
     * Defines the verbosity level of {@code LDSDKLogger} as follows, from most to least verbose:
     *  - {@code VERBOSE}
     *  - {@code DEBUG}
     *  - {@code INFO}
     *  - {@code WARN}
     *  - {@code ERROR}
     *  - {@code FATAL}
     *
     *  Messages belonging to a {@link LoggerLevel} lower than currently set will not be forwarded to
     *  any {@link CustomLogger}.
     */
    public enum LoggerLevel {
        /** Level for messages not relevant outside of debugging. Basically "println debugging". */
        VERBOSE(0),
        /** Level for information useful for determining what is going on if problems are experienced. */
        DEBUG(1),
        /** Level for messages that describe an expected event. */
        INFO(2),
        /**
         * Level for messages that describe an unusual - but still non-critical - event that usually
         * indicate "impeding doom". */
        WARN(3),
        /** Level for messages that describe an unexpected, critical event. */
        ERROR(4),
        /** Level for messages that describe an occurrence, which required immediate actions. */
        FATAL(5),
        /** Level representing all logging is turned off. */
        OFF(6);

        private final int value;

        LoggerLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Converts an {@link LoggerLevel} from an integer.
         *
         * @param value Level as an int.
         *
         * @return Resulting LoggerLevel.
         */
        @NonNull
        public static LoggerLevel fromInteger(int value) {
            // Values 0 to 5 map one-to-one and anything 6 or above is OFF. Negative values log a
            // warning and fall back to VERBOSE.
            switch (value) {
                case 0: return VERBOSE;
                case 1: return DEBUG;
                case 2: return INFO;
                case 3: return WARN;
                case 4: return ERROR;
                case 5: return FATAL;
                default:
                    if (value >= LoggerLevel.OFF.getValue()) {
                        return OFF;
                    } else {
                        // This warning goes through this logger's own filter, so it appears only
                        // while the level is WARN or lower.
                        w(String.format("Reached default case when trying to determine LoggerLevel for value: %s. Level set to %s",
                                value,
                                VERBOSE.name()));
                    }
            }

            return VERBOSE;
        }
    }

    @Nullable
    private Set<CustomLogger> customLoggers = new HashSet<>();
    private LoggerLevel loggerLevel = null;

    private LDSDKLogger() {
        // Use default Android log system
        customLoggers.add(DefaultAndroidCustomLogger.getInstance());
        // With DEBUG as the default, VERBOSE messages are dropped until setLogLevel lowers the
        // level.
        loggerLevel = LoggerLevel.DEBUG;
    }

    @NonNull
    public static LDSDKLogger getInstance() {
        return LDSDKLogger.Holder.INSTANCE;
    }

    /**
     * Sets the verbosity level at which the {@code LDSDKLogger} operates.
     *
     * @param loggerLevel - The new level for the logger.
     */
    public void setLogLevel(LoggerLevel loggerLevel) {
        // log reads this on every call, so it must not be set to null. With OFF every message is
        // dropped, because FATAL ranks below OFF.
        this.loggerLevel = loggerLevel;
    }

    /**
     * Adds a {@link CustomLogger} next to the ones already registered.
     *
     * @param customLogger The {@code CustomLogger} whose log methods will subsequently be called by
     * {@code LDSDKLogger}.
     */
    public void addCustomLogger(CustomLogger customLogger) {
        // Loggers are only ever added, so the default Android logger keeps receiving messages
        // alongside any added here.
        customLoggers.add(customLogger);
    }

    //<editor-fold desc="Logging methods">
    /**
     * Logs the {@code msg} at {@code VERBOSE} level. Note that this can cause a tremendous amount of
     * messages to be logged, especially when running on debug on the device.
     *
     * @param msg The message to log.
     */
    public static void v(String msg) {
        LDSDKLogger.log(LoggerLevel.VERBOSE, msg);
    }

    /**
     * Logs the {@code msg} at {@code DEBUG} level. Note that this can cause a tremendous amount of
     * messages to be logged, especially when running on debug on the device.
     *
     * @param msg The message to log.
     */
    public static void d(String msg) {
        LDSDKLogger.log(LoggerLevel.DEBUG, msg);
    }

    /**
     * Logs the {@code msg} at {@code INFO} level.
     *
     * @param msg The message to log.
     */
    public static void i(String msg) {
        LDSDKLogger.log(LoggerLevel.INFO, msg);
    }

    /**
     * Logs the {@code msg} at {@code WARN} level.
     *
     * @param msg The message to log.
     */
    public static void w(String msg) {
        LDSDKLogger.log(LoggerLevel.WARN, msg);
    }

    /**
     * Logs the {@code msg} at {@code ERROR} level.
     *
     * @param msg The message to log.
     */
    public static void e(String msg) {
        LDSDKLogger.log(LoggerLevel.ERROR, msg);
    }

    /**
     * Logs the {@code msg} at {@code ERROR} level.
     *
     * @param msg The message to log.
     * @param t The exception to log along with the message.
     */
    public static void e(String msg, Exception t) {
        LDSDKLogger.log(LoggerLevel.ERROR, msg, t);
    }

    /**
     * Logs the {@code msg} at {@code FATAL} level.
     *
     * @param msg The message to log.
     */
    public static void f(String msg) {
        LDSDKLogger.log(LoggerLevel.FATAL, msg);
    }

    /**
     * Logs the {@code msg} at {@code FATAL} level.
     *
     * @param msg The message to log.
     * @param t The exception to log along with the message.
     */
    public static void f(String msg, Exception t) {
        LDSDKLogger.log(LoggerLevel.FATAL, msg, t);
    }

    public LoggerLevel getLoggerLevel() {
        return loggerLevel;
    }
    //</editor-fold>

    //<editor-fold desc="Helpers">
    private static void log(@NonNull LoggerLevel level, @NonNull String msg) {
        LDSDKLogger instance = LDSDKLogger.getInstance();

        // Ordinals follow the declared order, so a message passes when its level is at or above
        // the current one. For example, with DEBUG set, VERBOSE (0) is dropped and INFO (2)
        // passes.
        if (level.ordinal() < instance.loggerLevel.ordinal()) {
            return;
        }

        Set<CustomLogger> loggers = instance.customLoggers;

        // The public methods never pass OFF, so it has no case.
        switch (level) {
            case VERBOSE:
                for (CustomLogger customLogger : loggers) {
                    customLogger.verbose(msg);
                }
                break;
            case DEBUG:
                for (CustomLogger customLogger : loggers) {
                    customLogger.debug(msg);
                }
                break;
            case INFO:
                for (CustomLogger customLogger : loggers) {
                    customLogger.info(msg);
                }
                break;
            case WARN:
                for (CustomLogger customLogger : loggers) {
                    customLogger.warn(msg);
                }
                break;
            case ERROR:
                for (CustomLogger customLogger : loggers) {
                    customLogger.error(msg);
                }
                break;
            case FATAL:
                for (CustomLogger customLogger : loggers) {
                    customLogger.fatal(msg);
                }
        }
    }

    private static void log(LoggerLevel level, String msg, Throwable exception) {
        LDSDKLogger instance = LDSDKLogger.getInstance();

        if (level.ordinal() < instance.loggerLevel.ordinal()) {
            return;
        }

        // If no logger is registered, the Android logger is added back, so messages with an
        // exception still reach the system log.
        if (instance.customLoggers.size() == 0) {
            instance.customLoggers.add(DefaultAndroidCustomLogger.getInstance());
        }

        Set<CustomLogger> loggers = instance.customLoggers;

        // Only ERROR and FATAL reach this method with an exception. Any other level would match no
        // case and log nothing.
        switch (level) {
            case ERROR:
                for (CustomLogger customLogger : loggers) {
                    customLogger.error(msg, exception);
                }
                break;
            case FATAL:
                for (CustomLogger customLogger : loggers) {
                    customLogger.fatal(msg, exception);
                }
        }
    }
    //</editor-fold>
}
