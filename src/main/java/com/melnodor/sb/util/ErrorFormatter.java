/*
 * Renders an exception chain as user-facing text, one line per distinct message, with describe
 * choosing each message and prefixing a known location.
 */
package com.melnodor.sb.util;

/**
 * Turns an exception and its chain of causes into a message for users.
 */
public final class ErrorFormatter {

    private ErrorFormatter() {
    }

    /** The messages of t and all its causes. */
    public static String format(Throwable t) {
        return format(t, Integer.MAX_VALUE);
    }

    /**
     * The messages of t and its causes, at most depth of them, one a line. Each
     * is the exception's message, prefixed by its location when it has one, or
     * its class name when it has no message. A cause whose message repeats the
     * one before is skipped.
     */
    public static String format(Throwable t, int depth) {
        if (t == null)
            return "";
        StringBuilder sb = new StringBuilder();
        String previous = null;
        int n = 0;
        // The loop stops at the end of the chain, after depth printed lines, or at a cause that is
        // its own cause; depth counts printed lines, not causes walked.
        for (Throwable c = t; c != null && n < depth; c = c.getCause() == c ? null : c.getCause()) {
            String msg = describe(c);
            // A cause is skipped when its text is contained in the last printed line, e.g. a
            // wrapper whose message already quotes its cause's; skipped causes do not count toward
            // depth.
            if (previous != null && previous.contains(msg))
                continue;
            if (n > 0)
                sb.append(Util.LINE_SEPARATOR).append("caused by: ");
            sb.append(msg);
            previous = msg;
            n++;
        }
        return sb.toString();
    }

    private static String describe(Throwable t) {
        String msg = t.getMessage();
        if (msg == null || msg.isEmpty())
            msg = t.getClass().getName();
        if (t instanceof LocatedItem) {
            Location loc = ((LocatedItem) t).getLocation();
            if (loc != null && loc != Location.NOWHERE)
                msg = loc.toHumanReadableString() + ": " + msg;
        }
        return msg;
    }
}
