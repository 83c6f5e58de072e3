package dk.alnolin.cubb.logging;

/**
 * Receives the messages that LDSDKLogger lets through at its current level.
 */
public interface CustomLogger {
    void verbose(String msg);

    void debug(String msg);

    void info(String msg);

    void warn(String msg);

    void error(String msg);

    void error(String msg, Throwable t);

    void fatal(String msg);

    void fatal(String msg, Throwable t);
}
