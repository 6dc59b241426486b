/*
 * Implements strftime-style formatting of a runtime timestamp. compute first checks whether the
 * timestamp is absolute or a relative interval, then formatInto walks the pattern, copying plain
 * characters and expanding each %-specifier into one shared StringBuilder. For absolute timestamps
 * a Calendar in the requested or default time zone supplies the fields, and composite specifiers
 * such as %c or %T recurse with that same Calendar; for intervals only the TM hour, minute, second
 * and millisecond fields are available. Weekday and month names come from static tables that
 * getFormats fills at class load, so they follow the JVM default locale at that moment. Unknown or
 * incomplete specifiers raise EvalException.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.expr.functions.Messages;
import com.melnodor.sb.runtime.TM;
import com.melnodor.sb.runtime.TimestampOps;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class StrFTime implements Serializable {

    /**
     * StrFTime-related constants for various formats names, etc.
     */
    private static String[] WEEKDAYS_ABBV = getFormats("EEE", Calendar.DAY_OF_WEEK, 1, 7);
    /**
     * The weekday tables have seven entries indexed by Calendar.DAY_OF_WEEK minus one, so index 0
     * is Sunday (DAY_OF_WEEK 1) and index 6 is Saturday.
     */
    private static String[] WEEKDAYS_FULL = getFormats("EEEE", Calendar.DAY_OF_WEEK, 1, 7);
    /**
     * The month tables have twelve entries indexed directly by the zero-based Calendar.MONTH, so
     * index 0 is January.
     */
    private static String[] MONTHS_ABBV = getFormats("MMM", Calendar.MONTH, 0, 11);
    private static String[] MONTHS_FULL = getFormats("MMMM", Calendar.MONTH, 0, 11);
    /**
     * The meridiem strings are fixed literals, unlike the locale-dependent name tables above; %p
     * uses the uppercase pair and %P the lowercase pair.
     */
    private static String AM_LC = "am";
    private static String AM_UC = "AM";
    private static String PM_LC = "pm";
    private static String PM_UC = "PM";
    /**
     * These composite patterns are expanded by recursive formatInto calls with the same Calendar:
     * %c uses FORMAT_c, %D and %x use FORMAT_D, %F uses FORMAT_F, %r uses FORMAT_r, %T and %X use
     * FORMAT_T, and %+ uses FORMAT_PLUS.
     */
    @SuppressWarnings("nls")
    private static String FORMAT_c = "%a %d %b %Y %I:%M:%S %p %Z";
    @SuppressWarnings("nls")
    private static String FORMAT_D = "%m/%d/%y";
    @SuppressWarnings("nls")
    private static String FORMAT_F = "%Y-%m-%d";
    @SuppressWarnings("nls")
    private static String FORMAT_r = "%I:%M:%S %p";
    @SuppressWarnings("nls")
    private static String FORMAT_T = "%H:%M:%S";
    @SuppressWarnings("nls")
    private static String FORMAT_PLUS = "%a %b %d %H:%M:%S %Z %Y";

    /**
     * Appends the given format, expanded for either an absolute calendar
     * or a relative interval, to out.
     */
    private static void formatInto(final String format, final Calendar cal,
            final TM tm, final StringBuilder out) throws EvalException {
        final int length = format.length();
        // The pattern is walked once; on '%' the index is advanced onto the specifier, so the
        // loop's own increment then moves past it.
        for (int i = 0; i < length; i++) {
            char c = format.charAt(i);
            if (c == '%') {
                i++;
                c = i < length ? format.charAt(i) : '\uffff';
                if (c == '\uffff') {
                    final String msg = Messages.getString("StrFTime.IncompleteFormatSpecifierAtEndException"); //$NON-NLS-1$
                    throw new EvalException(Msg.format(msg));
                }
                final char s = c;
                // A non-null Calendar selects absolute formatting with the full specifier set;
                // compute passes a null Calendar only for relative timestamps, and tm then carries
                // the interval.
                if (cal != null) {
                    switch (s) {
                    case 'a':
                        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one gives the
                        // table index.
                        out.append(WEEKDAYS_ABBV[cal.get(Calendar.DAY_OF_WEEK) - 1]);
                        break;
                    case 'A':
                        out.append(WEEKDAYS_FULL[cal.get(Calendar.DAY_OF_WEEK) - 1]);
                        break;
                    case 'b':
                        // fall through
                    case 'h':
                        out.append(MONTHS_ABBV[cal.get(Calendar.MONTH)]);
                        break;
                    case 'B':
                        out.append(MONTHS_FULL[cal.get(Calendar.MONTH)]);
                        break;
                    case 'c':
                        formatInto(FORMAT_c, cal, tm, out);
                        break;
                    case 'C':
                        // The century is printed as two digits: for the year 2024, 2024 / 100 = 20
                        // gives "20".
                        add2(out, cal.get(Calendar.YEAR) / 100);
                        break;
                    case 'd':
                        // 1-31
                        add2(out, cal.get(Calendar.DAY_OF_MONTH));
                        break;
                    case 'D':
                        formatInto(FORMAT_D, cal, tm, out);
                        break;
                    case 'e':
                        // 1-31
                        add2Space(out, cal.get(Calendar.DAY_OF_MONTH));
                        break;
                    case 'f':
                        // MILLISECOND is 0-999 and is zero-padded to three digits, so 7 gives
                        // "007".
                        add3(out, cal.get(Calendar.MILLISECOND));
                        break;
                    case 'F':
                        formatInto(FORMAT_F, cal, tm, out);
                        break;
                    case 'g':
                        // 0-99
                        add2(out, cal.get(Calendar.YEAR));
                        break;
                    case 'G':
                        add4(out, cal.get(Calendar.YEAR));
                        break;
                    case 'H':
                        // 0-23
                        add2(out, cal.get(Calendar.HOUR_OF_DAY));
                        break;
                    case 'I':
                        // 1-12
                        add2(out, cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR));
                        break;
                    case 'j':
                        // 1-366
                        add3(out, cal.get(Calendar.DAY_OF_YEAR));
                        break;
                    case 'k':
                        // 0-23
                        add2Space(out, cal.get(Calendar.HOUR_OF_DAY));
                        break;
                    case 'l':
                        // 1-12
                        add2Space(out, cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR));
                        break;
                    case 'm':
                        add2(out, cal.get(Calendar.MONTH) + 1);
                        break;
                    case 'M':
                        // 0-59
                        add2(out, cal.get(Calendar.MINUTE));
                        break;
                    case 'n':
                        out.append('\n');
                        break;
                    case 'p':
                        // AM or PM
                        out.append(cal.get(Calendar.AM_PM) == Calendar.AM ? AM_UC : PM_UC);
                        break;
                    case 'P':
                        // am or pm
                        out.append(cal.get(Calendar.AM_PM) == Calendar.AM ? AM_LC : PM_LC);
                        break;
                    case 'r':
                        formatInto(FORMAT_r, cal, tm, out);
                        break;
                    case 's':
                        // This is whole seconds since the epoch, taken by integer division of the
                        // Calendar's milliseconds.
                        out.append(cal.getTimeInMillis() / 1000);
                        break;
                    case 'S':
                        // 0-60
                        add2(out, cal.get(Calendar.SECOND));
                        break;
                    case 't':
                        out.append('\t');
                        break;
                    case 'T':
                        formatInto(FORMAT_T, cal, tm, out);
                        break;
                    case 'U':
                        // %U, %V and %W all print the Calendar's WEEK_OF_YEAR, whose numbering
                        // follows the first-day-of-week and minimal-days settings of the
                        // Calendar's locale.
                        add2(out, cal.get(Calendar.WEEK_OF_YEAR));
                        break;
                    case 'u':
                        // 1-7 :(1=Monday to 7=Sunday)
                        add1(out, dayOfWeek(cal.get(Calendar.DAY_OF_WEEK)));
                        break;
                    case 'V':
                        add2(out, cal.get(Calendar.WEEK_OF_YEAR));
                        break;
                    case 'w':
                        // 0-6 (0=Sunday to 6=Saturday)
                        add1(out, cal.get(Calendar.DAY_OF_WEEK) - 1);
                        break;
                    case 'W':
                        add2(out, cal.get(Calendar.WEEK_OF_YEAR));
                        break;
                    case 'x':
                        formatInto(FORMAT_D, cal, tm, out);
                        break;
                    case 'X':
                        formatInto(FORMAT_T, cal, tm, out);
                        break;
                    case 'y':
                        // 0-99
                        add2(out, cal.get(Calendar.YEAR));
                        break;
                    case 'Y':
                        add4(out, cal.get(Calendar.YEAR));
                        break;
                    case 'Z':
                        // e.g. "PST"
                        out.append(cal.getTimeZone()
                                .getDisplayName(cal.get(Calendar.DST_OFFSET) != 0, TimeZone.SHORT));
                        break;
                    case 'z':
                        // e.g. "-0800"
                        final TimeZone tz = cal.getTimeZone();
                        // getOffset returns milliseconds and includes any daylight saving in
                        // effect at this instant.
                        int off = tz.getOffset(cal.getTimeInMillis());
                        addTzOffset(out, off);
                        break;
                    case '+':
                        // equivalent to "%a %b %d %H:%M:%S %Z %Y"
                        formatInto(FORMAT_PLUS, cal, tm, out);
                        break;
                    case '%':
                        out.append('%');
                        break;
                    default:
                        final String msg = Messages.getString("StrFTime.UnknownFormatSpecifierException"); //$NON-NLS-1$
                        throw new EvalException(Msg.format(msg, Character.valueOf(s)));
                    }
                } else {
                    // Relative intervals support only %f, %H, %M and %S; every other specifier,
                    // including %%, throws.
                    switch (s) {
                    case 'f':
                        add3(out, tm.ms);
                        break;
                    case 'H':
                        add2(out, tm.hour);
                        break;
                    case 'M':
                        add2(out, tm.min);
                        break;
                    case 'S':
                        add2(out, tm.sec);
                        break;
                    // all others not supported
                    default:
                        final String msg = Messages.getString("StrFTime.UnknownFormatSpecifierException"); //$NON-NLS-1$
                        throw new EvalException(Msg.format(msg, Character.valueOf(s)));
                    }
                }
            }
            else
                out.append(c);
        }
    }

    /**
     * Writes the single character '0' + i, so callers pass values 0-9.
     */
    private static void add1(final StringBuilder out, final int i) {
        out.append((char) ('0' + i));
    }

    /**
     * Converts Calendar.DAY_OF_WEEK (1=Sunday..7=Saturday) to 1=Monday..7=Sunday: Sunday becomes
     * 7, and i - 2 + 1 turns Monday (2) into 1 and Saturday (7) into 6.
     */
    private final static int dayOfWeek(final int i) {
        if (i == 1)
            return 7;
        return i - 2 + 1;
    }

    /**
     * Writes the last two decimal digits with a leading zero, e.g. 7 gives "07" and 2024 gives
     * "24"; higher digits are dropped.
     */
    private static void add2(final StringBuilder out, final int i) {
        out.append((char) ('0' + (i / 10 % 10)));
        out.append((char) ('0' + i % 10));
    }

    /**
     * Single-digit values get a leading space before the whole number is appended, so 5 gives " 5"
     * and 23 gives "23".
     */
    private static void add2Space(final StringBuilder out, final int i) {
        if (i / 10 == 0)
            out.append(' ');
        out.append(i);
    }

    /**
     * Writes three zero-padded digits, e.g. 45 gives "045"; digits above the hundreds are dropped.
     */
    private static void add3(final StringBuilder out, final int i) {
        out.append((char) ('0' + (i / 100 % 10)));
        out.append((char) ('0' + (i / 10 % 10)));
        out.append((char) ('0' + i % 10));
    }

    /**
     * Writes four zero-padded digits, e.g. the year 987 gives "0987".
     */
    private static void add4(final StringBuilder out, final int i) {
        out.append((char) ('0' + (i / 1000 % 10)));
        out.append((char) ('0' + (i / 100 % 10)));
        out.append((char) ('0' + (i / 10 % 10)));
        out.append((char) ('0' + i % 10));
    }

    /**
     * Formats a millisecond offset as a sign plus HHMM: for -28800000 the sign is '-', 28800000 /
     * 3600000 gives 8 hours and the remainder 0 gives 0 minutes, so the result is "-0800"; any
     * seconds in the offset are dropped.
     */
    private static void addTzOffset(final StringBuilder out, int off) {
        out.append(off < 0 ? '-' : '+');
        off = Math.abs(off);
        final int hour = off / (1000 * 60 * 60);
        off %= (1000 * 60 * 60);
        final int minute = off / (1000 * 60);
        add2(out, hour);
        add2(out, minute);
    }

    public static final String NAME = "strftime"; //$NON-NLS-1$

    private static final long serialVersionUID = 1223074064992214782L;

    /**
     * Passing a null zone makes absolute timestamps format in the JVM default time zone.
     */
    public static String compute(final String format, final long t) throws EvalException {
        return compute(format, t, null);
    }

    /**
     * Absolute timestamps are formatted through a Calendar and relative ones only through TM
     * fields; a relative timestamp paired with a time zone is rejected before any output is built.
     */
    public static String compute(final String format, final long t, final String timeZone) throws EvalException {
        final StringBuilder ret = new StringBuilder();

        // type 0 is an absolute timestamp
        if (TimestampOps.Timestamp_getType(t) == 0L) {
            // TimeZone.getTimeZone falls back to GMT for an unrecognized ID, so a misspelled zone
            // does not throw here.
            final Calendar cal = (timeZone == null ? Calendar.getInstance() : Calendar.getInstance(TimeZone
                    .getTimeZone(timeZone)));
            cal.setTimeInMillis(TimestampOps.Timestamp_toMsecs(t));
            formatInto(format, cal, null, ret);
        } else if (timeZone != null) { //not allowed for relative date/times
            throw new EvalException("cant use timezone identifier with relative timestamp"); //$NON-NLS-1$

        } else {
            // The relative timestamp's milliseconds go to TM.interval; formatInto then reads only
            // the ms, hour, min and sec fields of the result.
            formatInto(format, null, TM.interval(TimestampOps.Timestamp_toMsecs(t)), ret);
        }
        return ret.toString();
    }

    /**
     * Builds localized names by formatting a Calendar at each field value from start to end
     * inclusive, so DAY_OF_WEEK 1..7 yields seven entries and MONTH 0..11 yields twelve.
     */
    private static String[] getFormats(final String formatString, final int field, final int start, final int end) {
        final DateFormat fmt = new SimpleDateFormat(formatString);
        final Calendar cal = Calendar.getInstance();
        // Pinning the day to 1 keeps month changes from rolling over; a current day of 31 set to
        // February would otherwise normalize into March.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        final String[] ret = new String[end - start + 1];
        for (int i = 0; i < ret.length; i++) {
            cal.set(field, i + start);
            ret[i] = fmt.format(cal.getTime());
        }
        return ret;
    }

}
