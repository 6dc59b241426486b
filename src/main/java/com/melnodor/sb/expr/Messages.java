package com.melnodor.sb.expr;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of this package, read from messages.properties beside it.
 */
public class Messages {
    private static final String BUNDLE_NAME = "com.melnodor.sb.expr.messages"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    /**
     * The text for key, or !key! when there is none.
     */
    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
