/*
 * Looks up this package's messages by key in one resource bundle, optionally filling in arguments.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.util.Msg;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The messages of package eventflow, read from messages.properties beside this class.
 */
public final class Messages {
    private static final String BUNDLE_NAME = "com.melnodor.sb.eventflow.messages";

    /**
     * Loaded once, when the class is first used.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    /**
     * @return the message of the key, or "!key!" for an unknown key
     */
    public static String getString(String key) {
        return Msg.getString(RESOURCE_BUNDLE, key);
    }

    /**
     * @return the message of the key with the arguments put in, as {@link MessageFormat} does
     */
    public static String getString(String key, Object... args) {
        // The text found for the key, or the marker for an unknown key, is the pattern, and its
        // placeholders take the arguments in order.
        return MessageFormat.format(getString(key), args);
    }
}
