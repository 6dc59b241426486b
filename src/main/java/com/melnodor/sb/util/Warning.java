/*
 * Represents a compiler warning as a kind, a location and a message, and formats it for output
 * with a location prefix only when a location is known. A static helper scans application text for
 * suppression elements or attributes and collects the enum constants they name, so callers can
 * drop warnings of those kinds.
 */
package com.melnodor.sb.util;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A warning found while compiling an application: its kind (by which users may
 * suppress it), its location and its message.
 */
public class Warning implements LocatedItem, Serializable {

    private static final long serialVersionUID = 1L;

    /** The kinds of warning. */
    public enum WarningKind {
        /** An expression that is always null. */
        NULL_EXPR,
        /** A construct whose result depends on how concurrent parts interleave. */
        CONCURRENCY,
        /** An import that nothing uses. */
        UNUSED_IMPORT
    }

    private final WarningKind kind;
    private final Location location;
    private final String message;

    public Warning(WarningKind kind, LocatedItem location, String message) {
        this.kind = kind;
        // A null item, or one without a location, falls back to Location.NOWHERE, so location is
        // never null and formatWithLocation can test for NOWHERE by identity.
        this.location = location == null || location.getLocation() == null ? Location.NOWHERE : location.getLocation();
        this.message = message;
    }

    public WarningKind getKind() {
        return kind;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The kinds that the application text suppresses. A suppression names the
     * kinds after a word starting with "suppress" (as in a
     * &lt;suppress-warning name="NULL_EXPR"/&gt; element or an attribute
     * suppress-warnings="NULL_EXPR,CONCURRENCY"); words that name no constant of
     * kindClass are ignored.
     */
    public static <E extends Enum<E>> EnumSet<E> suppressedAuditsFromAppText(Class<E> kindClass, String text) {
        EnumSet<E> ret = EnumSet.noneOf(kindClass);
        if (text == null)
            return ret;
        Matcher m = SUPPRESSION.matcher(text);
        while (m.find()) {
            // Splits the quoted value on any run of characters other than letters, digits and
            // underscores, so "NULL_EXPR, CONCURRENCY" yields two words; the empty word a leading
            // separator produces is skipped.
            for (String word : m.group(1).split("[^A-Za-z0-9_]+")) {
                E kind = word.isEmpty() ? null : Util.extractEnum(kindClass, word);
                if (kind != null)
                    ret.add(kind);
            }
        }
        return ret;
    }

    /**
     * Case-insensitive: a word starting with "suppress", an optional second word (such as name),
     * an optional "=" and "(", then a quoted value captured as group 1; for example
     * suppress-warnings="A,B" captures A,B.
     */
    private static final Pattern SUPPRESSION =
        Pattern.compile("(?i)\\bsuppress[\\w-]*\\s*(?:\\w+\\s*)?=?\\s*\\(?\\s*[\"']([^\"']*)[\"']");

    /** The message, after the location when there is one. */
    public String formatWithLocation() {
        return location == Location.NOWHERE ? message : location.toHumanReadableString() + ": " + message;
    }

    @Override
    public String toString() {
        return formatWithLocation() + " [" + kind + "]";
    }
}
