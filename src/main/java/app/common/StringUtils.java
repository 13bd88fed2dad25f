package app.common;

import app.log.AppLogger;

/**
 * Message builders and exception logging used across the app. The builder is called under
 * several names; each one starts a StringBuilder from the message.
 */
public class StringUtils {

    public static StringBuilder newBuilder(String message) {
        return new StringBuilder(message);
    }

    public static StringBuilder builder(String message) {
        return newBuilder(message);
    }

    public static StringBuilder builderOf(String message) {
        return newBuilder(message);
    }

    public static StringBuilder buildMessage(String message) {
        return newBuilder(message);
    }

    public static StringBuilder buildString(String message) {
        return newBuilder(message);
    }

    public static StringBuilder formatMessage(String message) {
        return newBuilder(message);
    }

    public static StringBuilder startMessage(String message) {
        return newBuilder(message);
    }

    /** Logs the exception with the message under the tag. */
    public static void logError(String message, Throwable e, String tag) {
        AppLogger.error(tag, message, e);
    }

    public static void logError(Throwable e, StringBuilder message, String tag) {
        logError(message.toString(), e, tag);
    }

    public static void logException(String message, Throwable e, String tag) {
        logError(message, e, tag);
    }

    public static void logException(Throwable e, StringBuilder message, String tag) {
        logError(message.toString(), e, tag);
    }
}
