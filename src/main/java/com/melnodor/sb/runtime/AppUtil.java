/*
 * Builds and recognises the compiler's internal names, which all carry the reserved
 * double-underscore prefix, and formats zero-padded hexadecimal.
 */
package com.melnodor.sb.runtime;

/**
 * Naming helpers of the application model.
 */
public final class AppUtil {
    /**
     * Names made up by the compiler start with this, which user names may not.
     */
    public static final String INTERNAL_NAME_PREFIX = "__";

    private AppUtil() {
    }

    /**
     * @return the value in hexadecimal, padded with leading zeros to at least the given number of
     *         digits
     */
    public static String toHexString(int value, int digits) {
        // Pads but never truncates: toHexString(255, 4) gives "00ff", and a negative value always
        // yields eight digits, since Integer.toHexString renders it unsigned.
        StringBuilder sb = new StringBuilder(Integer.toHexString(value));
        while (sb.length() < digits) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    /**
     * @return a name made up by the compiler from the given one
     */
    public static String makeInternalName(String name) {
        return INTERNAL_NAME_PREFIX + name;
    }

    /**
     * @return true if the name was made up by the compiler and means nothing to a user
     */
    public static boolean isInternalNameOnly(CharSequence name) {
        // A null name counts as internal, so callers treat it as meaningless to a user.
        return name == null || name.toString().startsWith(INTERNAL_NAME_PREFIX);
    }

    /**
     * @return the name under which a field of the given stream is carried on a stream that holds
     *         fields of several streams
     */
    public static String mangleFieldName(String streamName, String fieldName) {
        // For stream "In" and field "x" this gives "__In__x".
        return INTERNAL_NAME_PREFIX + streamName + INTERNAL_NAME_PREFIX + fieldName;
    }
}
