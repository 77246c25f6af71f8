/*
 * Static helpers that all write to a single java.util.logging logger named io.aldaza. Error and
 * exception log at SEVERE, while debug logs at FINE, which that logger shows only when its level
 * is set to FINE or lower.
 */
package io.aldaza;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Formats its messages with String.format and hands them to java.util.logging.
 */
public abstract class Log {

    private static final Logger logger = Logger.getLogger("io.aldaza");

    public static void error(String format, Object... args) {
        logger.severe(String.format(format, args));
    }

    public static void exception(Throwable throwable) {
        // The throwable's toString becomes the message, and the stack trace is attached.
        logger.log(Level.SEVERE, throwable.toString(), throwable);
    }

    public static void info(String format, Object... args) {
        logger.info(String.format(format, args));
    }

    public static void debug(String format, Object... args) {
        logger.fine(String.format(format, args));
    }

}
