/*
 * Immutable timestamp value packing milliseconds and a one-bit type (absolute or interval) into a
 * single long. Factories build that long, fromString parses text into an absolute timestamp, and
 * the accessors, toString, equality and ordering all read back through it. Shifting by one limits
 * the range to milliseconds within ±2^62; arithmetic shifts keep negative values intact.
 */
package com.melnodor.sb;

import java.io.Serializable;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A timestamp value: either an absolute point in time or an interval, in milliseconds. It is held
 * as one long, the milliseconds shifted left by one with the low bit set for intervals (the
 * encoding of {@code runtime.TimestampOps}).
 */
public final class Timestamp implements Serializable, Comparable<Timestamp> {

    private static final long serialVersionUID = 1L;

    /** Type bit of an absolute timestamp. */
    public static final long TIMESTAMP = 0;
    /** Type bit of an interval. */
    public static final long INTERVAL = 1;

    /**
     * Output in the JVM's default zone with a numeric offset, such as +0100.
     */
    private static final String OUTPUT_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSZ";
    /**
     * Tried in order, most complete form first; the full-length check in fromString keeps a
     * shorter form from accepting a prefix of longer text.
     */
    private static final String[] INPUT_FORMATS = {
        "yyyy-MM-dd HH:mm:ss.SSSZ", "yyyy-MM-dd HH:mm:ss.SSSXXX", "yyyy-MM-dd HH:mm:ss.SSS",
        "yyyy-MM-dd HH:mm:ssZ", "yyyy-MM-dd HH:mm:ssXXX", "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
    };

    /**
     * Matches seconds followed by a fraction; group 1 keeps the seconds so the replacement can
     * rebuild them.
     */
    private static final Pattern FRACTION = Pattern.compile("(:\\d\\d)\\.(\\d+)");

    /**
     * Milliseconds shifted left by one, with the type in the lowest bit.
     */
    private final long value;

    private Timestamp(long value) {
        this.value = value;
    }

    /** @param type {@link #TIMESTAMP} or {@link #INTERVAL} */
    public static Timestamp msecs(long type, long msecs) {
        // Only the low bit of type is used. For example, msecs(INTERVAL, 1500) encodes as 3001,
        // and msecs(TIMESTAMP, -3) as -6.
        return new Timestamp((msecs << 1) | (type & 1));
    }

    /** @param type {@link #TIMESTAMP} or {@link #INTERVAL} */
    public static Timestamp secs(long type, double secs) {
        // Rounded to the nearest millisecond: 1.5 seconds becomes 1500 ms, and 0.0004 seconds
        // becomes 0.
        return msecs(type, Math.round(secs * 1000.0));
    }

    /**
     * @return the current time as an absolute timestamp
     */
    public static Timestamp now() {
        return msecs(TIMESTAMP, System.currentTimeMillis());
    }

    /**
     * @return the timestamp whose encoded long is the given value (see {@link #getValue()})
     */
    public static Timestamp setValue(long value) {
        // The long is taken as is, with no check, so its low bit decides the type.
        return new Timestamp(value);
    }

    /**
     * Parses an absolute timestamp in local time unless a zone is given, as
     * "yyyy-MM-dd HH:mm:ss.SSSZ" or a shorter form (seconds, minutes or the date alone; 'T' may
     * separate date and time).
     *
     * @throws StreamBaseException if the text is in none of these forms
     */
    public static Timestamp fromString(String text) throws StreamBaseException {
        // the digits after the seconds are a decimal fraction: ".5" is 500 ms, ".123456" 123 ms
        Matcher m = FRACTION.matcher(text.trim());
        // Non-lenient SSS reads its digits as a count of milliseconds, so the fraction is first
        // brought to exactly three digits; extra digits are cut, not rounded.
        String s = m.find() ? m.replaceFirst("$1." + (m.group(2) + "00").substring(0, 3)) : text.trim();
        for (String f : INPUT_FORMATS) {
            SimpleDateFormat fmt = new SimpleDateFormat(f);
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them over; formats without a zone read the text in the JVM's default zone.
            fmt.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = fmt.parse(s, pos);
            // A format is accepted only when it used up every character, so trailing text moves on
            // to the next format and, after the last one, to the exception.
            if (d != null && pos.getIndex() == s.length()) {
                return msecs(TIMESTAMP, d.getTime());
            }
        }
        // The message quotes the caller's text before trimming and before the fraction was
        // rewritten.
        throw new StreamBaseException("Invalid timestamp: \"" + text + "\"");
    }

    /**
     * @return the encoded long: milliseconds shifted left by one, low bit set for intervals
     */
    public long getValue() {
        return value;
    }

    public long toMsecs() {
        // An arithmetic shift, so the sign survives: 3001 gives 1500 and -5 gives -3.
        return value >> 1;
    }

    public double toSecs() {
        // Fractional seconds, for example 1500 ms gives 1.5.
        return toMsecs() / 1000.0;
    }

    public boolean isInterval() {
        return (value & 1) == INTERVAL;
    }

    /**
     * @return {@link #TIMESTAMP} or {@link #INTERVAL}
     */
    public long getType() {
        return value & 1;
    }

    /**
     * @return the absolute time as a Date
     */
    public Date toDate() {
        // The millisecond count is read as time since the epoch, even for an interval.
        return new Date(toMsecs());
    }

    /**
     * @return the point in time as a JDBC timestamp (milliseconds since the epoch)
     */
    public java.sql.Timestamp toSQLTimestamp() {
        return new java.sql.Timestamp(toMsecs());
    }

    /**
     * An absolute timestamp prints in local time as "yyyy-MM-dd HH:mm:ss.SSSZ", an interval as
     * its number of seconds.
     */
    @Override
    public String toString() {
        if (isInterval()) {
            // An interval prints as seconds only, such as 1.5 for an encoded 3001; no date
            // formatting is involved.
            return Double.toString(toSecs());
        }
        // A new formatter is built on each call because SimpleDateFormat keeps mutable state
        // between uses.
        SimpleDateFormat fmt = new SimpleDateFormat(OUTPUT_FORMAT);
        fmt.setTimeZone(TimeZone.getDefault());
        return fmt.format(toDate());
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when both the milliseconds and the type bit match, since both live in value.
        return o instanceof Timestamp && ((Timestamp) o).value == value;
    }

    @Override
    public int hashCode() {
        // Folds the high half of the long into the low half, the same way Long.hashCode does.
        return (int) (value ^ (value >>> 32));
    }

    /** Orders by milliseconds, then absolute timestamps before intervals. */
    public int compareTo(Timestamp o) {
        int c = Long.compare(toMsecs(), o.toMsecs());
        // Ties on milliseconds are broken by the type bit, so compareTo returns 0 only when equals
        // is true.
        return c != 0 ? c : Long.compare(getType(), o.getType());
    }
}
