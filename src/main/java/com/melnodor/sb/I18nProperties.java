/*
 * Holds the one character set, UTF-8, used for application text; the class has only static state
 * and cannot be instantiated.
 */
package com.melnodor.sb;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Character set settings: application text is stored and read in {@link #CHARSET}.
 */
public final class I18nProperties {

    /** The character set of application text. */
    public static final Charset CHARSET = StandardCharsets.UTF_8;

    private I18nProperties() {
    }
}
