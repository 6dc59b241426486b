/*
 * Formats MessageFormat patterns and writes to one SLF4J logger named com.melnodor.sb. The logging
 * methods take either a pattern with arguments or any object; they build the text with text and
 * pick a throwable with cause. Each checks the level first, so no text is built for a disabled
 * level.
 */
package com.melnodor.sb.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Message formatting and the system log. Messages use {@link MessageFormat}
 * patterns ("{0}" for the first argument, "''" for a quote). Generated code
 * calls these methods too.
 */
public final class Msg {

    private static final Logger LOGGER = LoggerFactory.getLogger("com.melnodor.sb");

    private Msg() {
    }

    /**
     * Formats the pattern with the arguments by {@link MessageFormat}. A pattern
     * that MessageFormat rejects is returned with the arguments appended.
     */
    public static String format(String pattern, Object... args) {
        if (pattern == null)
            return String.valueOf((Object) null);
        try {
            return MessageFormat.format(pattern, args);
        } catch (IllegalArgumentException e) {
            StringBuilder sb = new StringBuilder(pattern);
            if (args != null)
                for (Object a : args)
                    sb.append(' ').append(a);
            return sb.toString();
        }
    }

    /**
     * The text of the key in a package's bundle of messages, or "!key!" for an unknown key.
     */
    public static String getString(ResourceBundle bundle, String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            // The surrounding bangs make a missing key visible in the output instead of failing.
            return '!' + key + '!';
        }
    }

    private static String text(Object msg, Object... args) {
        // Without arguments, msg is printed as is, so a plain message with a lone quote or brace
        // is not parsed as a pattern.
        if (msg instanceof String && args != null && args.length > 0)
            return format((String) msg, args);
        return String.valueOf(msg);
    }

    private static Throwable cause(Object msg, Object... args) {
        // A Throwable passed as the message supplies both the text, through its toString, and the
        // logged exception.
        if (msg instanceof Throwable)
            return (Throwable) msg;
        // A Throwable given as the last argument becomes the logged exception while still being
        // available to the pattern as an argument.
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable)
            return (Throwable) args[args.length - 1];
        return null;
    }

    public static void error(Object msg, Object... args) {
        if (LOGGER.isErrorEnabled())
            LOGGER.error(text(msg, args), cause(msg, args));
    }

    public static void warn(Object msg, Object... args) {
        if (LOGGER.isWarnEnabled())
            LOGGER.warn(text(msg, args), cause(msg, args));
    }

    /** A notable event of normal operation, logged at info level. */
    public static void notice(Object msg, Object... args) {
        // Logs at the same level as info; only the method name differs.
        if (LOGGER.isInfoEnabled())
            LOGGER.info(text(msg, args), cause(msg, args));
    }

    public static void info(Object msg, Object... args) {
        if (LOGGER.isInfoEnabled())
            LOGGER.info(text(msg, args), cause(msg, args));
    }

    public static void debug(Object msg, Object... args) {
        if (LOGGER.isDebugEnabled())
            LOGGER.debug(text(msg, args), cause(msg, args));
    }

    /** Logs at debug level when debugOnly holds (an expected condition), else as a warning. */
    public static void debugOrWarn(boolean debugOnly, Object msg, Object... args) {
        if (debugOnly)
            debug(msg, args);
        else
            warn(msg, args);
    }

    /** Whether info messages are logged. */
    public static boolean info() {
        return LOGGER.isInfoEnabled();
    }

    /** Whether debug messages are logged. */
    public static boolean debug() {
        return LOGGER.isDebugEnabled();
    }

    /** Detailed debugging, logged at trace level. */
    public static void debug2(Object msg, Object... args) {
        if (LOGGER.isTraceEnabled())
            LOGGER.trace(text(msg, args), cause(msg, args));
    }

    /** Whether detailed debug messages are logged. */
    public static boolean debug2() {
        return LOGGER.isTraceEnabled();
    }
}
