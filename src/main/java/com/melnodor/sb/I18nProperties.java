package com.melnodor.sb;

import java.nio.charset.Charset;

/**
 * Character set settings: application text is stored and read in {@link #CHARSET}.
 */
public final class I18nProperties {

    /** The character set of application text, from the system property "streambase.charset" (UTF-8 by default). */
    public static final Charset CHARSET = Charset.forName(System.getProperty("streambase.charset", "UTF-8"));

    private I18nProperties() {
    }
}
