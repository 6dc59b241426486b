/*
 * Gives this package its message texts, looked up by key in one resource bundle that is loaded
 * when the class initializes.
 */
package com.melnodor.sb.expr.functions;

import java.util.ResourceBundle;

import com.melnodor.sb.util.Msg;

/**
 * The texts of this package, read from messages.properties beside it.
 */
public class Messages {
    private static final String BUNDLE_NAME = "com.melnodor.sb.expr.functions.messages"; //$NON-NLS-1$

    /**
     * ResourceBundle.getBundle throws MissingResourceException when no bundle is found, so a
     * missing properties file makes this class fail to initialize.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    /**
     * The text for key, or !key! when there is none.
     */
    public static String getString(String key) {
        return Msg.getString(RESOURCE_BUNDLE, key);
    }
}
