/*
 * Static helpers with no state; the one helper strips the trace-file option from client arguments
 * before they are quoted.
 */
package com.melnodor.sb.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for handling the arguments clients send.
 */
public final class ClientUtils {

    private static final String SHORT_OPTION = "-f";
    private static final String LONG_OPTION = "--traceFileBase";

    private ClientUtils() {
    }

    /**
     * @return the arguments joined by spaces, without the file-name option (-f or --traceFileBase,
     *         with its value), so that a message quoting them does not expose a local path
     */
    public static String removeFileNameOption(String[] args) {
        List<String> kept = new ArrayList<String>();
        for (int i = 0; args != null && i < args.length; i++) {
            String a = args[i];
            if (a.equals(SHORT_OPTION) || a.equals(LONG_OPTION)) {
                // The separate form takes the next argument as its value, so {"-x", "-f",
                // "/tmp/t", "y"} gives "-x y"; a trailing -f simply ends the loop.
                i++; // skip the value too
                continue;
            }
            // Attached forms such as -f/tmp/t or --traceFileBase=/tmp/t are dropped whole, and so
            // is any other argument that begins with -f.
            if (a.startsWith(SHORT_OPTION) || a.startsWith(LONG_OPTION + "=")) {
                continue;
            }
            kept.add(a);
        }
        return String.join(" ", kept);
    }
}
