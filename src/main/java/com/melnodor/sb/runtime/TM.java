/*
 * Holds broken-down calendar fields and turns them into epoch milliseconds through a cached
 * GregorianCalendar in the default time zone. The nested Parser fills those fields from an input
 * string under a strptime-style format, moving one cursor through the input. After matching, it
 * applies AM/PM and any zone offset to bring the time into local time, rolls the date when hours
 * overflow, checks the day, and requires all input to be used. interval splits a millisecond count
 * into hour, minute, second and millisecond fields, and date truncates an absolute Timestamp to
 * local midnight. The lazily built calendar is shared between getTimeInMillis and the parser's
 * local-offset lookup.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/******************************************************************************
 ** Struct for time management in STREAMBASE
 **/
public class TM {
    // If you add a field, make sure to update clear(), toString(), interval(), and/or strptime()
    public int year;
    /**
     * Zero-based month, 0 for January through 11 for December, matching Calendar and monthDays;
     * the parser subtracts 1 from numeric input.
     */
    public int month;
    /**
     * Day of the month, counted from 1.
     */
    public int date;
    public int hour;
    public int min;
    public int sec;
    public int ms;

    /**
     * Zeroes every field, including date and month, which is not the 1970-01-01 default that
     * Parser.parse starts from; the cache fields are left alone.
     */
    public void clear() {
        sec = min = hour = date = month = year = 0;
        ms = 0;
    }

    /**
     * The cache key for lastBeginningOfDay; it starts at -1 so that a first call with any real
     * date recomputes instead of reusing the zero millisecond value.
     */
    private transient int lastYear = -1;
    private transient int lastMonth = -1;
    private transient int lastDate = -1;
    private transient long lastBeginningOfDay;
    /**
     * Created lazily either here or by Parser.localOffsetFromGMTMinutes, so whichever runs first
     * fixes its initial date.
     */
    private transient GregorianCalendar cal;

    /**
     * Recomputes local midnight only when year, month or date changed since the last call, then
     * adds the time of day as elapsed milliseconds; e.g. hour 2, min 30 gives midnight + 7,200,000
     * + 1,800,000 = midnight + 9,000,000.
     */
    public long getTimeInMillis() {
        if (year != lastYear ||
            month != lastMonth ||
            date != lastDate) {
            // The constructor leaves the time-of-day fields at zero and set(year, month, date)
            // never touches them, which is why lastBeginningOfDay is midnight.
            if (cal == null)
                cal = new GregorianCalendar(year, month, date);
            lastYear = year;
            lastMonth = month;
            lastDate = date;
            cal.set(year, month, date);
            lastBeginningOfDay = cal.getTimeInMillis();
        }
        return lastBeginningOfDay + hour * 60 * 60 * 1000 + min * 60 * 1000 +
            sec * 1000 + ms;
    }

    /**
     * Get the time built as an interval timestamp, just honoring
     * hours, minutes, seconds, and milliseconds.
     */
    public long getIntervalTimeInMillis() {
        // Date fields are ignored; e.g. hour 1, min 2, sec 3, ms 4 gives 3,600,000 + 120,000 +
        // 3,000 + 4 = 3,723,004.
        return ms + sec * 1000 + min * 60 * 1000 + hour * 60 * 60 * 1000;
    }

    // If you add a field, make sure to update clear(), toString(), interval(), and/or strptime()
    public String toString() {
        return "TM{year=" + year + ",month=" + month + ",date=" + date +
                ",hour=" + hour + ",min=" + min + ",sec=" + sec +
                ",ms=" + ms + "}";
    }

    /**
     * The inverse of getIntervalTimeInMillis: 3,723,004 gives ms 4, sec 3, min 2, hour 1; hours
     * are not wrapped, so 90,000,000 gives hour 25, and a negative count gives negative fields,
     * e.g. -19,800,000 gives hour -5, min -30.
     */
    public static TM interval(long millis) {
        TM tm = new TM();
        tm.ms = (int) (millis % 1000);
        tm.sec = (int) ((millis / 1000) % 60);
        tm.min = (int) ((millis / 60000) % 60);
        tm.hour = (int) (millis / 3600000);

        return tm;
    }

    /**
     * Uses a new TM and a new Parser for each call, so the cursor and the optional-section flag
     * start fresh every time.
     */
    public static TM strptime(String in, String fmt) throws EvalException {
        TM tm = new TM();
        Parser p = new Parser();
        p.parse(in, fmt, tm);
        return tm;
    }

    /**
     * Keeps the input, the target TM and the read position as instance state; nested %D or %x
     * parses share that position.
     */
    public static class Parser {
        private String in;
        private TM tm;
        private int index;
        private int length;
        private boolean optionalSectionReached = false;

        /**
         * %D and %x expand to the same pattern, which is parsed recursively with the same cursor
         * and TM.
         */
        private static final String FORMAT_D = "%m/%d/%y";
        private static final String FORMAT_x = "%m/%d/%y";

        /**
         * Maps lower-cased month abbreviations in the default locale's "MMM" form to month numbers
         * 0 through 11.
         */
        private static final Map monthMap = buildMonthMap();
        // hands out a fresh formatter on every call
        private static final ThreadLocal<SimpleDateFormat> AM_PM_PARSER = new ThreadLocal<SimpleDateFormat>() {
            // consumeAMorPM reads this formatter's calendar after parsing, so a new instance keeps
            // each reading free of earlier parses.
            public SimpleDateFormat get() {
                return new SimpleDateFormat("a");
            }
        };

        private static Map<String, Integer> buildMonthMap() {
            Map<String, Integer> ret = new HashMap<String, Integer>();
            Calendar c = GregorianCalendar.getInstance();
            java.text.SimpleDateFormat sdf = new SimpleDateFormat("MMM");
            // Day 15 keeps each sample date well inside its month, whatever time of day the
            // calendar instance began with.
            for (int m = 0; m < 12; ++m) {
              c.set(1970, m, 15);
              String month = sdf.format(c.getTime()).toLowerCase();
              ret.put(month, new Integer(m));
            }
            return ret;
        }

        /**
         * Fields the format never sets keep these defaults; e.g. format "%H:%M" on "08:15" yields
         * 1970-01-01 08:15:00.000.
         */
        public void parse(String in, String fmt, TM tm) throws EvalException {
            tm.year = 1970;
            tm.month = 0;
            tm.date = 1;
            tm.sec = tm.min = tm.hour = tm.ms = 0;
            // do parsing
            this.in = in;
            index = 0;
            length = in.length();
            this.tm = tm;
            parse(fmt);
        }

        /**
         * Reads at most maxLength digits; e.g. input "20081" with maxLength 4 returns 2008 and
         * leaves "1" unread. A sign is not accepted, and the NUL returned past the end stops the
         * loop.
         */
        private int consumeNumber(int maxLength) throws EvalException {
            int start = index;
            int value = 0;
            char c = inputCharAt(index);
            while ((index < length) && (c >= '0' && c <= '9') &&
                       (maxLength-- > 0)) {
                value = value * 10 + (c - '0');
                c = inputCharAt(++index);
            }
            // No digit was read, so the error reports the 1-based position where the digit should
            // have been.
            if (start == index) {
                throw new EvalException(Msg.format("Expected number at " +
                    "character {0} of input string", new Integer(start+1)));
            }
            return value;
        }

        /**
         * Skips the extra digits of a fraction longer than three digits. When %f is not the last
         * specifier, it stops at a digit equal to the next format character. When it is last,
         * every remaining input character must be a digit; e.g. ".12345" keeps 123 and skips "45".
         */
        private void dumpNumber(boolean end, int nextFormat) throws EvalException {
            int start = index;
            char c = inputCharAt(index);
            while ((index < length) && (c >= '0' && c <= '9') &&
                       (end || c != nextFormat)) {
                c = inputCharAt(++index);
            }
            if (end && index != length) {
                throw new EvalException(Msg.format("Expected number at character {0} of input string", new Integer(start+1)));
            }
        }

        /**
         * Always takes exactly three characters, compared case-insensitively; e.g. "JAN" gives 0,
         * and %B also reads only three letters.
         */
        private int consumeMonthAbbrev() throws EvalException {
            final int MONTH_SIZE = 3;
            if (in.length() < index + MONTH_SIZE) {
                throw new EvalException(Msg.format("Expected month abbreviation at character {0} of input string", new Integer(index + 1)));
            }
            String month = in.substring(index, index + 3);
            index += MONTH_SIZE;
            Integer m = (Integer) monthMap.get(month.toLowerCase());
            if (m == null) {
                throw new EvalException(Msg.format("{0} is not a " +
                    "recognized month", Util.quote(month)));
            }
            return m.intValue();
        }

        /**
         * Parses the rest of the input with the locale's AM/PM markers, then formats the parsed
         * value again to learn how many characters the marker used, and advances by that length;
         * returns true for PM.
         */
        private boolean consumeAMorPM() throws EvalException {
            try {
                final SimpleDateFormat sdf = AM_PM_PARSER.get();
                final Date d = sdf.parse(in.substring(index));
                final String used = sdf.format(d);
                final Calendar calendar = sdf.getCalendar();
                index += used.length();
                return (calendar.get(Calendar.AM_PM) == Calendar.PM);
            } catch (ParseException e) {
                throw new EvalException(MessageFormat.format(
                    "Unable to parse AM/PM specifier from string {0}",
                    Util.quote(in)));
            }
        }

        /**
         * Takes the token up to the next whitespace or end of input, and it must exactly equal one
         * of the JVM's zone IDs, e.g. "UTC" or "America/New_York". The cursor moves only on a
         * match, and an empty token throws.
         */
        private TimeZone consumeTimeZoneAbbrev() throws EvalException {
            int endOfTz = index;
            while (endOfTz < in.length() &&
                        !Character.isWhitespace(in.charAt(endOfTz))) {
                endOfTz++;
            }
            final String tzStr = in.substring(index, endOfTz);
            TimeZone tz = null;
            for (String s : TimeZone.getAvailableIDs()) {
                if (s.equals(tzStr)) {
                    tz = TimeZone.getTimeZone(tzStr);
                    index = endOfTz;
                    break;
                }
            }
            if (tz == null) {
                throw new EvalException(
                    MessageFormat.format("Invalid timezone {0}", tzStr));
            }
            return tz;
        }

        /**
         * Walks the format one character at a time. A space skips any run of input whitespace,
         * including none. '!' marks the remainder optional, '%' introduces a specifier, and any
         * other character must match the input literally. Zone offsets and AM/PM are collected
         * here and applied only after the loop.
         */
        private void parse(String fmt) throws EvalException {
            int fmtLength = fmt.length();
            int tzHourOffset = 0, tzMinOffset = 0;
            boolean isPM = false, isAM = false;

            for (int i = 0; i < fmtLength; i++) {
                // Returning here also skips the AM/PM and zone adjustments, the day check and the
                // leftover-input check below.
                if (optionalSectionReached && index == length) {
                    return; // we're at the end of the input string, and we've reached an ! in the format string, so there's nothing left to do
                }
                char fmtChar = fmt.charAt(i);
                if (fmtChar == ' ') {
                    char c = inputCharAt(index);
                    while (index < length && (c == ' ' || c == '\t' || c == '\n' || c == '\r'))
                        c = inputCharAt(++index);
                } else if (fmtChar == '!') {
                    // The rest of the format is optional: parsing stops once the input is exhausted.
                    optionalSectionReached = true;
                } else if (fmtChar == '%') {
                    i++;
                    fmtChar = fmt.charAt(i);
                    switch(fmtChar) {
                    case 'f': { // types of bundling of input format character
                                // and actual example of timestamp string:
                                // %f (yyyy/mm/dd hh:mm:ss.f) 2008/01/01 00:00:00.0
                        int start = index;
                        // Scales short fractions to milliseconds: "5" gives 500, "05" gives 50,
                        // "123" stays 123.
                        tm.ms = consumeNumber(3);
                        if (index - start == 1)
                            tm.ms *= 100;
                        if (index - start == 2)
                            tm.ms *= 10;
                        boolean atEnd = fmtLength == i + 1;
                        dumpNumber(atEnd, atEnd ? (int) '0' : (int) fmt.charAt (i + 1));
                        break;
                      }

                    case 'y':
                        int year = consumeNumber(2);
                        // Two-digit years pivot at 69: "68" gives 2068 and "69" gives 1969.
                        tm.year = year + ((year < 69) ? 2000 : 1900);
                        break;

                    case 'Y':
                        // Takes up to four digits as written, so "08" gives year 8.
                        tm.year = consumeNumber(4);
                        break;

                    case 'm':
                        // "00" gives -1 and "13" gives 12, both rejected; the message adds 1 back
                        // to show the input value.
                        tm.month = consumeNumber(2) - 1;
                        if (tm.month < 0 || tm.month > 11) {
                            throw new EvalException(Msg.format("Invalid " +
                                "month: {0}, must be within 1-12", tm.month + 1));
                        }
                        break;

                    case 'b':
                    case 'B':
                        tm.month = consumeMonthAbbrev();
                        break;

                    case 'd':
                        // Not range-checked here; the day check after the loop validates it
                        // against the final month and year.
                        tm.date = consumeNumber(2);
                        break;

                    case 'D':
                        parse(FORMAT_D);
                        break;

                    case 'x':
                        parse(FORMAT_x);
                        break;

                    case 'p':
                        // A later %p overrides an earlier one; the flags take effect only after
                        // the loop.
                        isPM = consumeAMorPM();
                        isAM = !isPM;
                        break;

                    case 'H':
                        tm.hour = consumeNumber(2);
                        break;

                    case 'M':
                        tm.min = consumeNumber(2);
                        break;

                    case 'S':
                        tm.sec = consumeNumber(2);
                        break;

                    case 'Z': {
                        final TimeZone tz = consumeTimeZoneAbbrev();
                        // get the default offset for the timestamp we're creating
                        final TM interval = TM.interval(tz.getOffset(tm.getTimeInMillis()));
                        tzHourOffset = interval.hour;
                        tzMinOffset = interval.min;
                        // shift from the parsed zone into the local time zone
                        final int offsetMin = localOffsetFromGMTMinutes();
                        // Converts to a shift from the parsed zone into local time; e.g. local
                        // UTC+1 (60 minutes) and zone -05:00 give tzHourOffset 1 - (-5) = 6 and
                        // tzMinOffset 0, so 10:00 becomes 16:00.
                        tzHourOffset = (offsetMin / 60) - tzHourOffset;
                        tzMinOffset = offsetMin - (offsetMin / 60) * 60 -
                            tzMinOffset;
                        break;
                    }

                    case 'z': { // difference between date time and GMT
                        // An explicit sign is required; "0530" without '+' or '-' throws.
                        char c = inputCharAt(index);
                        int neg;
                        switch (c) {
                        case '+':
                            neg = 1;
                            break;
                        case '-':
                            neg = -1;
                            break;
                        default:
                            throw new EvalException(Msg.format("Invalid time" +
                                " zone offset character {0}", new Character(c)));
                        }

                        // consume the sign character
                        index++;
                        // Accepts "+0530" or "+05:30": two hour digits, an optional colon, then
                        // two minute digits that are required.
                        tzHourOffset = consumeNumber(2);
                        if (inputCharAt(index) == ':') {
                            index++;
                        }
                        tzMinOffset = consumeNumber(2);
                        // Runs before the sign is applied, so only magnitudes are checked.
                        validateOffsets(tzHourOffset, tzMinOffset);
                        tzHourOffset *= neg;
                        tzMinOffset *= neg;

                        // shift from the parsed offset into the local time zone
                        final int offsetMin = localOffsetFromGMTMinutes();
                        // E.g. local UTC (0 minutes) and input -0330 give tzHourOffset 0 - (-3) =
                        // 3 and tzMinOffset 0 - 0 - (-30) = 30, so 10:00 becomes 13:30.
                        tzHourOffset = (offsetMin / 60) - tzHourOffset;
                        tzMinOffset = offsetMin - (offsetMin / 60) * 60 -
                                tzMinOffset;
                        break;
                    }

                    default:

                        throw new EvalException(Msg.format("Invalid format " +
                            "specifier {0}", fmt.charAt(i)));
                    }
                } else {
                    // A literal format character with no input left to match.
                    if (index == length) {
                        throw new EvalException(Msg.format("Reached end of input string at character {0} of format string {1}",
                                                            i + 1, fmt));
                    }

                    // try to compare the current character in input
                    // string, and fmtChar
                    char c = inputCharAt(index);
                    // Literal characters match exactly, including case.
                    if (c != fmtChar) {
                        throw new EvalException(Msg.format("Expected \"{0}\" but got \"{1}\"", new Character(fmtChar), new Character(c)));
                    }
                    index++;
                }
            }

            // PM only adds 12 to hours below 12, so 12 PM stays 12, and AM turns 12 into 0; this
            // happens before the offsets. Minutes are shifted first so their carry reaches the
            // hour before the hour offset is applied.
            if (isPM && (tm.hour < 12)) {
                tm.hour += 12;
            } else if (isAM && tm.hour == 12) {
                tm.hour = 0;
            }
            if (tzHourOffset != 0 || tzMinOffset != 0 || isPM) {
                // At most one hour of carry is moved; e.g. min 45 with offset 30 gives 75, so the
                // hour goes up by 1 and the minute becomes 15.
                tm.min += tzMinOffset;
                if (tm.min < 0) {
                    tm.hour -= 1;
                    tm.min += 60;
                } else if (tm.min >= 60) {
                    tm.hour += 1;
                    tm.min -= 60;
                }

                tm.hour += tzHourOffset;
                // Hour overflow moves the date, rolling the month and year at their ends; the day
                // check below sees the shifted date.
                while (tm.hour < 0) {
                    if (tm.date == 1) {
                        tm.month -= 1;
                        if (tm.month < 0) {
                            tm.month = 11;
                            tm.year -= 1;
                        }
                        tm.date = daysInMonth(tm.year, tm.month);
                    } else {
                        tm.date -= 1;
                    }
                    tm.hour += 24;
                }
                // E.g. 31 December at hour 26 becomes 1 January of the next year at hour 2.
                while (tm.hour >= 24) {
                    if (tm.date == daysInMonth(tm.year, tm.month)) {
                        tm.date = 1;
                        tm.month += 1;
                        if (tm.month > 11) {
                            tm.month = 0;
                            tm.year += 1;
                        }
                    } else {
                        tm.date += 1;
                    }
                    tm.hour -= 24;
                }
            }

            // Above the table value, only 29 February in a leap year gets through; 29 Feb 2000
            // passes, while 29 Feb 1900 throws with the range 1 - 28.
            if (tm.date < 0 || tm.date > monthDays[tm.month]) {
                final boolean leap = tm.month == 1 &&
                    (tm.year % 4) == 0 && ((tm.year % 100) != 0 ||
                        (tm.year % 400) == 0);
                if (tm.date != 29 || !leap) {
                    throw new EvalException(Msg.format("Invalid day: {0}, " +
                        "valid range 1 - {1}", tm.date, leap ? 29 : monthDays[tm.month]));
                }
            }

            // E.g. "12:30x" with format "%H:%M" leaves 1 unmatched character.
            if (index != length) {
                throw new EvalException(Msg.format("Parsing string {0} " +
                    "using format {1} leaves {2} unmatched characters",
                    Util.quote(in), Util.quote(fmt), length - index));
            }
        }

        public char inputCharAt(int index) {
            // returns 0 at the end of the string to easily detect
            // that we have reached the end
            return index < length ? in.charAt(index) :
                    (char) 0;
        }

        /**
         * Returns the default zone's offset, including daylight saving, in minutes at the
         * calendar's instant; e.g. UTC+5:30 gives 330. An existing calendar keeps the date it last
         * held rather than the current fields.
         */
        private int localOffsetFromGMTMinutes() {
            if (tm.cal == null) {
                tm.cal = new GregorianCalendar(tm.year, tm.month, tm.date);
            }
            return (tm.cal.getTimeZone().getOffset(tm.cal.getTimeInMillis())) / (1000 * 60);
        }

        private void validateOffsets(int hour, int min) throws EvalException {
            if (Math.abs(hour) >= 24) {
                throw new EvalException(Msg.format("Invalid time " +
                    "zone hour offset {0}, must be within 0-23",
                    Math.abs(hour)));
            }
            if (Math.abs(min) >= 60) {
                throw new EvalException(Msg.format("Invalid time " +
                    "zone minute offset {0}, must be within 0-59",
                    Math.abs(min)));
            }
        }

        /**
         * Uses the Gregorian leap rule with a zero-based month: 2000 and 2024 are leap years, 1900
         * is not.
         */
        private static int daysInMonth(int year, int month) {
            final boolean leap = (year % 4) == 0 &&
                ((year % 100) != 0 || (year % 400) == 0);
            return (month == 1 && leap) ? 29 : monthDays[month];
        }
    }

    ////////////////////////////////////////////////////////////

    /**
     * Truncate an absolute timestamp to the beginning of its day
     * in the local time zone.
     */
    public static Timestamp date(Timestamp in) throws EvalException {

        // The check rejects timestamps whose getType() is 1, and only then reads the value as
        // milliseconds.
        if (in.getType() == 1L) {
            throw new EvalException(Msg.format("Expected absolute " +
                "timestamp"));
        }

        // The calendar uses the default time zone, so the resulting day boundary is local.
        GregorianCalendar cal = new GregorianCalendar();
        long ms = in.toMsecs();
        cal.setTimeInMillis(ms);
        // Clears the local time-of-day fields to reach the start of its local day.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Returns the local midnight instant through Timestamp.msecs, with 0 as its first
        // argument.
        return Timestamp.msecs(0, cal.getTimeInMillis());
    }

    ////////////////////////////////////////////////////////////

    private static int [] monthDays = new int [] {
        31,  // January
        28,  // February
        31,  // March
        30,  // April
        31,  // May
        30,  // June
        31,  // July
        31,  // August
        30,  // September
        31,  // October
        30,  // November
        31,  // December
    };
}
