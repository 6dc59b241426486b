package com.melnodor.sb.runtime;

import com.melnodor.sb.PureFunction;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Functions implementing the timestamp library used by expressions.
 * Timestamps are encoded as longs: the milliseconds shifted left by one,
 * with the low bit set for intervals and clear for absolute timestamps.
 */
public class TimestampOps {
    /**
     * Argument types of fromGMTime and fromLocalTime in order: year, month, day, hour and minute
     * as ints, then a fractional second.
     */
    public static final CType[] FROMTIME_ARGS = {
        CType.INT,
        CType.INT,
        CType.INT,
        CType.INT,
        CType.INT,
        CType.DOUBLE,
    };
    
    /**
     * Interval
     */
    private static final long INTERVAL = 1;
    /**
     * Absolute timestamp
     */
    private static final long TIMESTAMP = 0;

    /**
     * This is Long.MIN_VALUE + 1. It is odd, so its type bit reads as interval, and every check
     * that demands an absolute timestamp rejects it as well.
     */
    public static final long NULL_TIMESTAMP = -9223372036854775807L;
    
    /**
     * A literal expression representing a NULL timestamp.
     * 
     * @see #NULL_TIMESTAMP
     */
    public static final Expr NULL_TIMESTAMP_EXPR = CG.literal(NULL_TIMESTAMP);
    
    /**
     * The lowest possible (non-null) Timestamp value.
     * 
     * @see #NULL_TIMESTAMP
     * @see #MAX_TIMESTAMP
     */
    public static final long MIN_TIMESTAMP = NULL_TIMESTAMP + 1;
    
    /**
     * The highest possible Timestamp value.
     * 
     * @see #NULL_TIMESTAMP
     * @see #MIN_TIMESTAMP
     */
    public static final long MAX_TIMESTAMP = 9223372036854775807L;

    private static final long DAYS_PER_WEEK = 7;
    private static final long MSECS_PER_SEC = TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS);
    private static final long SECS_PER_MINUTE = TimeUnit.SECONDS.convert(1, TimeUnit.MINUTES);
    private static final long SECS_PER_HOUR   = TimeUnit.SECONDS.convert(1, TimeUnit.HOURS);
    private static final long SECS_PER_DAY    = TimeUnit.SECONDS.convert(1, TimeUnit.DAYS);
    private static final long SECS_PER_WEEK   = SECS_PER_DAY * DAYS_PER_WEEK;
    
    /*
     * Background thread that keeps a cached current time, so that reading
     * the current time is cheap at the cost of some accuracy.
     */
    private static class NowThread extends Thread {
        private long currentTime;

        public NowThread() {
            super("NowThread");
        }

        /**
         * Synchronized so the 64-bit value is never read half written while the background thread
         * updates it.
         */
        public synchronized long getCurrentTime() {
            return currentTime;
        }

        public synchronized void setCurrentTime() {
            currentTime = Timestamp_now_system();
        }
        
        @Override
        public void run() {
            // Runs for the life of the process, and interrupts are ignored.
            while (true) {
                // Same encoding as an absolute timestamp, since TIMESTAMP is 0 and the shift
                // leaves bit 0 clear.
                long now = System.currentTimeMillis() << 1;
                
                synchronized (this) {
                    currentTime = now;
                }

                try {
                    sleep(0, 800); // sub-microsecond. don't hog resources.
                } catch (InterruptedException e) {
                }
            }
        }
    }

    private static long Timestamp(Timestamp timestamp) {
        return timestamp.getValue();
    }

    public static long Timestamp(Date date) {
        return Timestamp(TIMESTAMP, date.getTime());
    }

    /**
     * Type must be 0 or 1, because any other value would spill into the millisecond bits. Interval
     * 1500 ms encodes to 3001 and absolute 1500 ms to 3000. The shift drops the top bit of ms, so
     * the usable range is half that of a long.
     */
    private static long Timestamp(long type, long ms) {
        return ms << 1 | type;
    }

    @PureFunction
    public static long Timestamp_msecs(long type, long ms) {
        return Timestamp(type, ms);
    }

    /**
     * Create an absolute timestamp from the given time in seconds since the Unix epoch
     * (January 1, 1970 UTC).
     * 
     * @param secs time in seconds since the Unix epoch
     * @return an absolute timestamp
     */
    @PureFunction
    public static long fromUnixtime(double secs) {
        // Rounded to the nearest millisecond, then encoded as absolute.
        return Timestamp(TIMESTAMP, Math.round(secs * MSECS_PER_SEC));
    }

    @PureFunction
    public static long Timestamp_msecs_absolute(long ms) {
        return Timestamp(TIMESTAMP, ms);
    }

    private static long Timestamp_msecs(long type, double ms) {
        return Timestamp(type, Math.round(ms));
    }

    private static long Timestamp_secs(long type, long secs) {
        return Timestamp(type, secs * MSECS_PER_SEC);
    }

    private static long Timestamp_secs(long type, double secs) {
        return Timestamp(type, Math.round(secs * MSECS_PER_SEC));
    }

    public static long Timestamp_now_default() {
        return Timestamp_now_system();
    }

    public static long Timestamp_now_system() {
        return Timestamp(TIMESTAMP, System.currentTimeMillis());
    }

    public static long Timestamp_timezone_offset(long t) {
        TimeZone local_tz = GregorianCalendar.getInstance().getTimeZone();
        // getOffset includes daylight saving at that instant. A zone one hour ahead of UTC gives
        // 3600000 ms, encoded as the interval 7200001. Only the milliseconds of t are used, and
        // its type bit is ignored.
        return Timestamp(INTERVAL, local_tz.getOffset(Timestamp_toMsecs(t)));
    }

    public static long Timestamp_now_thread() {
        synchronized (TimestampOps.class) {
            // The thread is created once, lazily, under the class lock. Later calls only read its
            // cached value.
            if (nowThread == null) {
                NowThread nt = new NowThread();
                // Daemon, so the endless loop never keeps the JVM alive.
                nt.setDaemon(true);
                nt.start();
                // Seeds the cached value right after start, so a caller never reads the initial 0
                // before run() has stored its first time.
                nt.setCurrentTime();
                nowThread = nt;
            }
        }

        return nowThread.getCurrentTime();
    }

    private static long Timestamp_fromString(String dateString) throws StreamBaseException {
        return Timestamp(Timestamp.fromString(dateString));
    }

    @PureFunction
    public static long Timestamp_getType(long t) {
        return t & 1;
    }

    @PureFunction
    public static long Timestamp_toMsecs(long t) {
        // The arithmetic shift keeps the sign, so negative values survive a round trip: a -3 ms
        // interval encodes to -5, and -5 >> 1 is -3.
        return t >> 1;
    }

    @PureFunction
    public static Timestamp Timestamp_create(long t) {
        // NULL_TIMESTAMP maps to a Java null. Every other value keeps its type bit and
        // milliseconds.
        if (t == NULL_TIMESTAMP)
            return null;
        else
            return Timestamp.msecs(Timestamp_getType(t), Timestamp_toMsecs(t));
    }

    @PureFunction
    public static long fromGMTime(int year, int month, int day, int hour, int min, double sec) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        return fromTimeHelper(c, year, month, day, hour, min, sec);
    }

    public static long fromLocalTime(int year, int month, int day, int hour, int min, double sec) {
        Calendar c = Calendar.getInstance();
        return fromTimeHelper(c, year, month, day, hour, min, sec);
    }

    private static long fromTimeHelper(Calendar c, int year, 
                                 int month, int day, 
                                 int hour, int min, 
                                 double sec) {
        // Calendar months are zero based, while callers pass 1-12. The calendar starts out at the
        // current time, so the millisecond field below must be set, or the current milliseconds
        // would leak into the result.
        c.set(year, month - 1, day, hour, min, (int)sec);
        
        // Compute milliseconds
        int milli = (int) (Math.round(1000 * (sec - (int)sec)));
        // The fraction is rounded, so sec 12.3456 gives second 12 and milli 346. A fraction that
        // rounds up to 1000 is carried into the next second because Calendar.getInstance returns a
        // lenient calendar.
        c.set(Calendar.MILLISECOND, milli);
        
        return Timestamp(c.getTime());
    }

    public static int getComponent(long t, int field, String timezoneId) throws EvalException {
        // Rejects intervals and NULL_TIMESTAMP, which is odd and so typed as an interval. A null
        // zone id means the JVM default zone.
        if (Timestamp_getType(t) != TIMESTAMP)
            throw new EvalException("Invalid timestamp");
        GregorianCalendar calendar = timezoneId == null
                                   ? new GregorianCalendar()
                                   : new GregorianCalendar(TimeZone.getTimeZone(timezoneId));
        calendar.setTimeInMillis(Timestamp_toMsecs(t));
        return calendar.get(field);
    }


    public static int getComponent(long t, int field) throws EvalException {
        return getComponent(t, field, null);
    }

    public static int getComponent(int year, int month, int day, int field)
            throws EvalException {
        // Month is 1-based, and the date is read in the default time zone.
        return new GregorianCalendar(year, month - 1, day).get(field);
    }

    public static int getDayOfWeek(long t) throws EvalException {
        // Calendar numbers Sunday as 1, so this returns 0 for Sunday up to 6 for Saturday.
        return getComponent(t, Calendar.DAY_OF_WEEK) - 1;
    }

    @PureFunction
    public static int getDayOfWeek(long t, String tzId) throws EvalException {
        return getComponent(t, Calendar.DAY_OF_WEEK, tzId) - 1;
    }

    public static int getDayOfWeek(int year, int month, int day) throws EvalException {
        return getComponent(year, month, day, Calendar.DAY_OF_WEEK) - 1;
    }

    public static int getDayOfMonth(long t) throws EvalException {
        return getComponent(t, Calendar.DAY_OF_MONTH);
    }

    @PureFunction
    public static int getDayOfMonth(long t, String tzId) throws EvalException {
        return getComponent(t, Calendar.DAY_OF_MONTH, tzId);
    }

    public static int getDayOfYear(int year, int month, int day) throws EvalException {
        return getComponent(year, month, day, Calendar.DAY_OF_YEAR);
    }

    public static int getDayOfYear() throws EvalException {
        return getDayOfYear(Timestamp_now_default());
    }

    public static int getDayOfYear(long timestamp) throws EvalException {
        return getComponent(timestamp, Calendar.DAY_OF_YEAR);
    }

    @PureFunction
    public static int getDayOfYear(long timestamp, String tzId) throws EvalException {
        return getComponent(timestamp, Calendar.DAY_OF_YEAR, tzId);
    }

    public static int getMinute(long timestamp) throws EvalException {
        return getComponent(timestamp, Calendar.MINUTE);
    }

    @PureFunction
    public static int getMinute(long t, String tzId) throws EvalException {
        return getComponent(t, Calendar.MINUTE, tzId);
    }

    public static int getHour(long timestamp) throws EvalException {
        return getComponent(timestamp, Calendar.HOUR_OF_DAY);
    }

    @PureFunction
    public static int getHour(long t, String tzId) throws EvalException {
        return getComponent(t, Calendar.HOUR_OF_DAY, tzId);
    }

    public static int getMonth(long timestamp) throws EvalException {
        return getComponent(timestamp, Calendar.MONTH) + 1;
    }

    @PureFunction
    public static int getMonth(long t, String tzId) throws EvalException {
        return getComponent(t, Calendar.MONTH, tzId) + 1;
    }

    public static double getSecond(long timestamp) throws EvalException {
        // The fraction comes from the raw milliseconds, so 1234 ms gives SECOND 1 plus 0.234.
        return getComponent(timestamp, Calendar.SECOND) + Timestamp_toMsecs(timestamp) % 1000 / 1000.0;
    }

    @PureFunction
    public static double getSecond(long t, String tzId) throws EvalException {
        return getComponent(t, Calendar.SECOND, tzId) + Timestamp_toMsecs(t) % 1000 / 1000.0;
    }

    public static double getMilliSecond(long timestamp) throws EvalException {
        return getComponent(timestamp, Calendar.MILLISECOND);
    }

    @PureFunction
    public static double getMilliSecond(long t, String tzId) throws EvalException {
        return getComponent(t, Calendar.MILLISECOND, tzId);
    }

    public static int getYear(long timestamp) throws EvalException {
        return getComponent(timestamp, Calendar.YEAR);
    }

    @PureFunction
    public static int getYear(long t, String tzId) throws EvalException {
        return getComponent(t, Calendar.YEAR, tzId);
    }

    /**
     * Compute which quarter of the calendar year (January 1-December 31) the
     * timestamp falls in. This mirrors standard financial quarters: 
     * January-March, April-June, July-September and October-December.
     * 
     * @param timestamp timestamp to compute quarter of
     * @return quarter of calendar year
     * @throws EvalException if the timestamp is not an absolute timestamp
     */
    public static int getQuarter(long timestamp) throws EvalException {
        return getQuarter(timestamp, TimeZone.getDefault().getID());
    }
    
    /**
     * @throws EvalException if startMonthOfYear is not in 1-12 or the timestamp is not absolute
     */
    public static int getQuarter(long timestamp, int startMonthOfYear) throws EvalException {
        return getQuarter(timestamp, TimeZone.getDefault().getID(), startMonthOfYear);
    }

    @PureFunction
    public static int getQuarter(long timestamp, String tzId) throws EvalException {
        // JANUARY is 0, so this passes 1, the 1-based start month that calculateQuarter expects.
        return calculateQuarter(timestamp, tzId, java.util.Calendar.JANUARY + 1);
    }

    @PureFunction
    public static int getQuarter(long timestamp, String tzId, int startMonthOfYear) throws EvalException {
        // The range is checked here because calculateQuarter only asserts it.
        if (startMonthOfYear > 12 || startMonthOfYear <= 0) {
            throw new EvalException("Invalid startMonth (not 1-12): " + startMonthOfYear);
        }
        return calculateQuarter(timestamp, tzId, startMonthOfYear);
    }

    /**
     * Implements both variants.
     * 
     * @param timestamp timestamp to compute quarter of
     * @param tzId time zone of computation
     * @param startMonthOfYear the starting month of the year to consider quarters
     * @return quarter of year
     */
    private static int calculateQuarter(long timestamp, String tzId, int startMonthOfYear) throws EvalException {
        assert startMonthOfYear <= 12 && startMonthOfYear >= 1 : "startMonthOfYear (not 1-12) == " + startMonthOfYear;
        
        final int currentMonth = getMonth(timestamp, tzId);
        int shiftMonth = currentMonth - startMonthOfYear; // months since the start of the year
        // Months before the start month wrap into the previous year. With startMonthOfYear 4,
        // February gives -2 + 12 = 10, and 10 / 3 + 1 is quarter 4. April gives 0, which is
        // quarter 1.
        if (shiftMonth < 0) {
            shiftMonth += 12;
        }
        
        // shift back by 0-2 months and divide by 3 months/quarter = quarter (1-4)
        return shiftMonth / 3 + 1;
    }
    
    // Timespec Ctors
    @PureFunction
    public static long milliseconds(long msecs) {
        return Timestamp_msecs(INTERVAL, msecs);
    }

    @PureFunction
    public static long milliseconds(double msecs) {
        return Timestamp_msecs(INTERVAL, msecs);
    }

    @PureFunction
    public static long milliseconds(int msecs) {
        // An int widens to the long overload, so no rounding takes place.
        return Timestamp_msecs(INTERVAL, msecs);
    }

    @PureFunction
    public static long seconds(double seconds) {
        return Timestamp_secs(INTERVAL, seconds);
    }

    @PureFunction
    public static long seconds(int seconds) {
        return Timestamp_secs(INTERVAL, seconds);
    }

    @PureFunction
    public static long minutes(double minutes) {
        // Double counts are rounded to the nearest millisecond only after conversion, so
        // minutes(1.5) gives 90 s, which is 90000 ms, encoded as 180001.
        return Timestamp_secs(INTERVAL, minutes * SECS_PER_MINUTE);
    }

    @PureFunction
    public static long minutes(int minutes) {
        // SECS_PER_MINUTE is a long, so the product is computed in long and an int count cannot
        // overflow at this step. For example, minutes(90) gives 5400 seconds.
        return Timestamp_secs(INTERVAL, minutes * SECS_PER_MINUTE);
    }

    @PureFunction
    public static long hours(double hours) {
        return Timestamp_secs(INTERVAL, hours * SECS_PER_HOUR);
    }

    @PureFunction
    public static long hours(int hours) {
        return Timestamp_secs(INTERVAL, hours * SECS_PER_HOUR);
    }

    @PureFunction
    public static long days(double days) {
        return Timestamp_secs(INTERVAL, days * SECS_PER_DAY);
    }

    @PureFunction
    public static long days(int days) {
        return Timestamp_secs(INTERVAL, days * SECS_PER_DAY);
    }

    @PureFunction
    public static long weeks(double weeks) {
        return Timestamp_secs(INTERVAL, weeks * SECS_PER_WEEK);
    }

    @PureFunction
    public static long weeks(int weeks) {
        return Timestamp_secs(INTERVAL, weeks * SECS_PER_WEEK);
    }

    @PureFunction
    public static boolean isNaN(long t) {
        return t == TIMESTAMP;
    }

    @PureFunction
    public static boolean isNotNaN(long t) {
        return !isNaN(t);
    }

    /**
     * Check whether a timestamp is an interval timestamp.
     * @param t a StreamBase (encoded) timestamp
     * @return true if the timestamp represents an interval, false if it represents a moment in time.
     */
    @PureFunction
    public static boolean isInterval(long t) {
        // NULL_TIMESTAMP also reports true here, because its low bit is set.
        return (t & 1) == INTERVAL;
    }

    @PureFunction
    public static long plus(long a, long b) {
    	checkAbsoluteTs(a, b, "+");
        // An absolute operand makes the result absolute, and two intervals stay an interval.
        // Absolute 1000 ms plus interval 500 ms gives absolute 1500 ms.
        long type = (Timestamp_getType(a) == TIMESTAMP || Timestamp_getType(b) == TIMESTAMP) ? TIMESTAMP : INTERVAL;
        return Timestamp_msecs(type, Timestamp_toMsecs(a) + Timestamp_toMsecs(b));
    }

    /**
     * Subtracts b from a. If either operand is null, the result is null.
     * Two absolute timestamps give an interval.
     *
     * @param a a Timestamp value
     * @param b a Timestamp value
     * @return a - b
     */
    @PureFunction
    public static long minus(long a, long b) {
    	checkAbsoluteTs(a, b, "-");
        // Both operands carry their type in bit 0, so the raw longs can be subtracted and only
        // that bit fixed up. Absolute 1000 ms (2000) minus absolute 400 ms (800) gives 1200, and
        // setting bit 0 yields 1201, an interval of 600 ms.
        if ((a & 1) == TIMESTAMP) {                // t1 is an absolute timestamp
            if ((b & 1) == TIMESTAMP) {           // t2 is an absolute timestamp
                return (a - b) | 1;               // return an interval with (t1 - t2) milliseconds
            } else {                              // t2 is an interval
                // NULL_TIMESTAMP is odd, so it lands in the interval branches. It is returned as
                // is because raw subtraction would not keep the null value.
                if (b == NULL_TIMESTAMP) {        // t2 is null
                    return b;                     // return t2 (null)
                } else {                          // t2 is an interval, and not null
                    // Clearing b's interval bit keeps a - b even, so the result stays absolute.
                    // Absolute 1000 ms (2000) minus interval 300 ms (601 becomes 600) gives 1400,
                    // absolute 700 ms.
                    return a - (b & ~1);          // return t1 - (t2 with its interval bit set to 0 to convert t2 into absolute timestamp)
                }
            }
        } else {                                  // t1 is an interval

            if (a == NULL_TIMESTAMP) {          // t1 is null
                return a;                       // return t1 (null)
            } else if ((b & 1) == TIMESTAMP) {  // t2 is an absolute timestamp
                // An odd a minus an even b stays odd, so the result is already an interval and
                // needs no bit fix-up.
                return a - b;                   // return interval of (t1 - t2) milliseconds
            } else {                            // t2 is an interval
                if (b == NULL_TIMESTAMP) {      // t2 is null
                    return b;                   // return t2 (null)
                } else {                        // t2 is an interval and not null
                    // a keeps its own interval bit. Interval 500 ms (1001) minus interval 200 ms
                    // (401 becomes 400) gives 601, an interval of 300 ms.
                    return a - (b & ~1);        // return t1 - (t2 with its interval bit set to 0), keeping t1's interval bit
                }
            }
        }
    }

    /**
     * n * t
     */
    @PureFunction
    public static long times(double n, long t) {
        return times(t, n);
    }

    /**
     * t * n
     */
    @PureFunction
    public static long times(long t, double n) {
    	checkAbsoluteTs(t, t, "*");
        // The type of t is kept, and the double product is rounded to the nearest millisecond.
        return Timestamp_msecs(Timestamp_getType(t), Timestamp_toMsecs(t) * n);
    }

    /**
     * n * t
     */
    @PureFunction
    public static long times(int n, long t) {
        return times(t, n);
    }

    /**
     * t * n
     */
    @PureFunction
    public static long times(long t, int n) {
    	checkAbsoluteTs(t, t, "*");
        // The product is computed in long arithmetic, and the type of t is kept.
        return Timestamp_msecs(Timestamp_getType(t), Timestamp_toMsecs(t) * n);
    }

    /**
     * @throws EvalException originating from EvalUtil.checkZero 
     */
    @PureFunction
    public static long div(long t, double n) throws EvalException {
        // The zero check runs first, so a zero divisor throws before any type mismatch is logged.
        EvalUtil.checkZero(EvalUtil.DIVIDE_BY_ZERO, n);
        checkAbsoluteTs(t, t, "/factor");
        // The cast truncates toward zero after dividing, like the int overload, so 7 ms / 2 gives
        // 3 ms. The type of t is kept.
        return Timestamp_msecs(Timestamp_getType(t), (long) (Timestamp_toMsecs(t) / n));
    }

    /**
     * @throws EvalException originating from EvalUtil.checkZero
     */
    @PureFunction
    public static long div(long t, int n) throws EvalException {
        EvalUtil.checkZero(EvalUtil.DIVIDE_BY_ZERO, n);
        checkAbsoluteTs(t, t, "/factor");
        return Timestamp_msecs(Timestamp_getType(t), Timestamp_toMsecs(t) / n);
    }

    /**
     * Just a plain number
     * @throws EvalException originating from EvalUtil.checkZero
     */
    @PureFunction
    public static double div(long t1, long t2) throws EvalException {
        EvalUtil.checkZero(EvalUtil.DIVIDE_BY_ZERO, Timestamp_toMsecs(t2));
        checkAbsoluteTs(t1, t2, "/ts");
        // Both type bits are dropped and the result is a plain ratio of milliseconds, so 3 s / 1.5
        // s gives 2.0.
        return (double) Timestamp_toMsecs(t1) / Timestamp_toMsecs(t2);
    }

    /**
     * @throws EvalException originating from EvalUtil.checkZero
     */
    @PureFunction
    public static long mod(long t, double n) throws EvalException {
        EvalUtil.checkZero(EvalUtil.MODULO_BY_ZERO, n);
        // No type mismatch is logged here, and the type of t is kept.
        return Timestamp_msecs(Timestamp_getType(t), (long) (Timestamp_toMsecs(t) % n));
    }

    /**
     * @throws EvalException originating from EvalUtil.checkZero
     */
    @PureFunction
    public static long mod(long t, int n) throws EvalException {
        EvalUtil.checkZero(EvalUtil.MODULO_BY_ZERO, n);
        return Timestamp_msecs(Timestamp_getType(t), Timestamp_toMsecs(t) % n);
    }

    /**
     * @throws EvalException originating from EvalUtil.checkZero
     */
    @PureFunction
    public static long mod(long t1, long t2) throws EvalException {
        EvalUtil.checkZero(EvalUtil.MODULO_BY_ZERO, Timestamp_toMsecs(t2));
        checkAbsoluteTs(t1, t2, "modulo");
        // The result is always an interval, whatever the operand types are.
        return Timestamp_msecs(INTERVAL, Timestamp_toMsecs(t1) % Timestamp_toMsecs(t2));
    }

    @PureFunction
    public static long negate(long timestamp) {
    	checkAbsoluteTs(timestamp, timestamp, "negate");
        return Timestamp_msecs(Timestamp_getType(timestamp), -Timestamp_toMsecs(timestamp));
    }

    /**
     * Parse a string time specification and return a timestamp.
     * A null string yields NULL_TIMESTAMP.
     * @return timestamp value
     * @throws EvalException if the string cannot be parsed
     */
    @PureFunction
    public static long parse(String timestamp) throws EvalException {
        try {
            // A null string yields NULL_TIMESTAMP without parsing. Of a parse failure, only the
            // message is carried over.
            return timestamp == null ? NULL_TIMESTAMP : Timestamp_fromString(timestamp);
        } catch (StreamBaseException e) {
            throw new EvalException(e.getMessage());
        }
    }

    /**
     * Modify one calendar field of an absolute timestamp.
     * 
     * @throws EvalException on invalid arguments 
     */
    @PureFunction
    public static long setComponent(long timestamp, int key, int value) throws EvalException {
        // Rejects intervals and NULL_TIMESTAMP alike.
        if (Timestamp_getType(timestamp) != TIMESTAMP) {
            throw new EvalException("Invalid timestamp");
        }

        Calendar calendar = GregorianCalendar.getInstance();
        // Non-lenient, so an out-of-range value throws instead of rolling over into a neighbouring
        // field.
        calendar.setLenient(false);
        calendar.setTimeInMillis(Timestamp_toMsecs(timestamp));

        try {
            // On a non-lenient calendar set() does not validate. An out-of-range value is rejected
            // only when getTimeInMillis() recomputes the fields, which is why that call sits
            // inside the try. For example, setMonth(t, 13) passes 12 for MONTH and ends up in the
            // catch.
            calendar.set(key, value);
            return Timestamp_msecs(TIMESTAMP, calendar.getTimeInMillis());
        } catch (IllegalArgumentException iae) {
            throw new EvalException(MessageFormat.format("Illegal argument {0} to timestamp function",
                                                         new Integer(value)));
        }
    }

    /**
     * Set the value field of the seconds and milliseconds in a timestamp.
     *
     * @param   timestamp   Source timestamp
     * @param   seconds    Seconds value, including optional fractional part.
     * @return  Updated timestamp
     * @throws EvalException  Illegal timestamp or invalid real value for seconds.
     */
    @PureFunction
    public static long setSecond(long timestamp, double seconds) throws EvalException {
        if (Timestamp_getType(timestamp) != TIMESTAMP) {
            throw new EvalException("Invalid timestamp");
        }

        // Written as a negated range so that NaN, which fails both comparisons, is rejected too.
        if (!(seconds >= 0d && seconds < 60d)) {
            throw new EvalException(MessageFormat.format("Invalid number of seconds {0}",
                                                         new Double(seconds)));
        }
        
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeInMillis(Timestamp_toMsecs(timestamp));
        // Rounding to whole milliseconds first keeps the split exact: 12.345 s becomes 12345 ms,
        // giving SECOND 12 and MILLISECOND 345. A value such as 59.9996 rounds to 60000, and this
        // lenient calendar carries that into the next minute.
        int millisec = (int)Math.round(1000.0*seconds);
        calendar.set(Calendar.SECOND, millisec / 1000);
        calendar.set(Calendar.MILLISECOND, millisec % 1000);
        return Timestamp_msecs(TIMESTAMP, calendar.getTimeInMillis());
    }

    @PureFunction
    public static long setMinute(long timestamp, int minute) throws EvalException {
        return setComponent(timestamp, Calendar.MINUTE, minute);
    }

    @PureFunction
    public static long setHour(long timestamp, int hour) throws EvalException {
        return setComponent(timestamp, Calendar.HOUR_OF_DAY, hour);
    }

    @PureFunction
    public static long setDayOfWeek(long timestamp, int dayOfWeek) throws EvalException {
        // Our day of the week numbering starts with 0
        return setComponent(timestamp, Calendar.DAY_OF_WEEK, dayOfWeek + 1);
    }

    @PureFunction
    public static long setDayOfMonth(long timestamp, int dayOfMonth) throws EvalException {
        return setComponent(timestamp, Calendar.DAY_OF_MONTH, dayOfMonth);
    }

    @PureFunction
    public static long setMonth(long timestamp, int month) throws EvalException {
        // Months in Java's Calendar class are numbered 0 to 11
        return setComponent(timestamp, Calendar.MONTH, month-1);
    }

    @PureFunction
    public static long setYear(long timestamp, int year) throws EvalException {
        return setComponent(timestamp, Calendar.YEAR, year);
    }

    /**
     * Returns the local timezone offset from UTC at the given timestamp, as an interval.
     */
    public static long timezoneOffset(long timestamp) {
        return Timestamp_timezone_offset(timestamp);
    }

    /**
     * Use the current time to return the local timezone offset from UTC.
     * @return Offset between local time and UTC, as an interval timestamp
     */
    public static long timezoneOffset() {
        return Timestamp_timezone_offset(Timestamp_now_default());
    }

    /**
     * Current date in local time.
     * @return truncated current absolute timestamp
     * @throws EvalException propagated from date(long).
     */
    public static long today() throws EvalException {
        return date(Timestamp_now_default());
    }

    /**
     * Compute the <pre>today()</pre> value for UTC.
     *
     * @see #today()
     * @return truncated current absolute timestamp
     * @throws EvalException propagated from dateUTC(long)
     */
    public static long todayUTC() throws EvalException {
        return dateUTC(Timestamp_now_default());
    }

    /**
     * Converts a timestamp into the equivalent number of seconds.
     * @param timestamp an interval timestamp
     * @return the equivalent number of seconds is returned as a double, for example:
     * a value of 2.001 would indicate 2 seconds and 1 millisecond.
     */
    @PureFunction
   	public static double toSeconds(long timestamp) throws EvalException {
        return (double) Timestamp_toMsecs(timestamp) / MSECS_PER_SEC;
    }

    /**
     * Parse a string and format string to return an absolute timestamp.
     *
     * @param dateString date string to parse
     * @param format parser format codes
     * @return an absolute timestamp for the given string and format
     * @throws EvalException if a string does not match a time format
     */
    @PureFunction
    public static long strptime(String dateString, String format) throws EvalException {
        return Timestamp_msecs(TIMESTAMP, TM.strptime(dateString, format).getTimeInMillis());
    }

    /**
     * Parse a string and format string to return an interval timestamp.
     *
     * @param dateString date string to parse
     * @param format parser format codes
     * @return an interval timestamp for the given string and format
     * @throws EvalException if a string does not match a time format
     */
    @PureFunction
    public static long strpinterval(String dateString, String format) throws EvalException {
        return Timestamp_msecs(INTERVAL, TM.strptime(dateString, format).getIntervalTimeInMillis());
    }

    /** In format %H:%M:%S!.!%f
     */
    public static final String INTERVAL_FORMAT = "%H:%M:%S!.!%f";
    
    /**
     * Parse a string using the format specifier from strpinterval
     *
     * @param str date string to parse
     * @return an interval timestamp for the given string
     * @throws EvalException if a string does not match a time format
     */
    @PureFunction
    public static long interval(String str) throws EvalException {
        return strpinterval(str, INTERVAL_FORMAT);
    }

    /**
     * Returns the given absolute timestamp truncated to midnight in local time.
     * @return truncated absolute timestamp
     * @throws EvalException  Input was an interval or NULL_TIMESTAMP.
     */
    public static long date(long t) throws EvalException {
        return date(t, GregorianCalendar.getInstance());
    }
    
    /**
     * Returns the given absolute timestamp truncated to midnight in UTC time.
     * 
     * @return truncated absolute timestamp in UTC
     * @throws EvalException  Input was an interval or NULL_TIMESTAMP.
     */
    @PureFunction
    public static long dateUTC(long t) throws EvalException {
        return date(t, GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC")));
    }
    
    @PureFunction
    static long date(long t, Calendar calendar) throws EvalException {
        // This also rejects NULL_TIMESTAMP, whose low bit marks it as an interval.
        if (Timestamp_getType(t) != TIMESTAMP)
            throw new EvalException("date() requires an absolute timestamp");
        if (t != NULL_TIMESTAMP)
            calendar.setTimeInMillis( Timestamp_toMsecs(t) );
        // Fields are cleared in the calendar's own time zone, so the result is midnight there:
        // local midnight for date() and UTC midnight for dateUTC().
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        return Timestamp_msecs(TIMESTAMP, calendar.getTimeInMillis());
    }

    /**
     * Return the elapsed time since local midnight, as an interval timestamp.
     * @throws EvalException  Input was an interval or NULL_TIMESTAMP.
     */
    @PureFunction
    public static long time(long t) throws EvalException {
        if (Timestamp_getType(t) != TIMESTAMP)
            throw new EvalException("time() requires an absolute timestamp");
        // Absolute minus absolute, so the result is an interval measured from the same local
        // midnight that date(t) computes.
        return minus(t, date(t));
    }

    /**
     * Pause for the length of the given interval, like <pre>java.lang.Thread.sleep(long)</pre>.
     * @param t an interval timestamp
     * @return t
     * @throws EvalException if t is not an interval
     */
    public static final long sleep(long t) throws EvalException {
        if (Timestamp_getType(t) != INTERVAL)
            throw new EvalException("sleep() requires an interval timestamp");
        try {
            // An interrupt is swallowed, and t is still returned.
            Thread.sleep(Timestamp_toMsecs(t));
        } catch (InterruptedException e) {}
        return t;
    }

    /**
     * Returns the current value of <pre>java.lang.System.nanoTime()</pre>.
     */
    public static final long nanotime() {
        return System.nanoTime();
    }

    /**
     * These must stay compile-time constant strings to be usable as case labels.
     */
    private static class OperationName {
    	static final String PLUS = "+";
    	static final String MINUS = "-";
    	static final String TIMES = "*";
    	static final String DIV_FACTOR = "/factor";
    	static final String DIV_TS = "/ts";
    	static final String MOD = "modulo";
    	static final String NEGATE = "negate";
    }

    /** Log messages if expr's ts type does not match with intent. */
    protected static void checkAbsoluteTs(long a, long b, String op) {
    	// This only logs and never throws or changes a result. Callers pass string literals that
    	// must equal the OperationName constants exactly; an unknown op matches no case and logs
    	// nothing.
    	switch (op) {
    	case OperationName.PLUS: 
    	case OperationName.MOD: 
    		break;
    	case OperationName.MINUS:
    		if (Timestamp_getType(a) == INTERVAL &&
    		    Timestamp_getType(b) == TIMESTAMP) {
    			_LOGGER.debug("\tthe return value of interval timestamp - absolute timestamp is undefined.");
    		}
    		break;
    	case OperationName.TIMES:
    		if (Timestamp_getType(a) == TIMESTAMP) {
    			_LOGGER.debug("\tOperation * between absolute timestamp and a factor has undefined return value.");
    		}
    		break;
    	case OperationName.DIV_FACTOR:
    		if (Timestamp_getType(a) != INTERVAL) {
    			_LOGGER.debug("\tOperation / conducted not between an absolute timestamp and a factor has undefined return value.");
    		}
    		break;
    	case OperationName.DIV_TS:
    		if (Timestamp_getType(a) != INTERVAL ||
    			Timestamp_getType(b) != INTERVAL) {
    			_LOGGER.debug("\tOperation / should be conducted between two interval timestamps to have a valid return value.");
    		}
    		break;
    	case OperationName.NEGATE:
    		if (Timestamp_getType(a) != INTERVAL) {
    			// Negating an absolute timestamp is the only mismatch logged at warn; the others
    			// log at debug.
    			_LOGGER.warn("\tNegating an absolute timestamp has undefined return value.");
    		}
    		break;
    	}
    }

    /**
     * Static functions only.
     */
    private TimestampOps() { }

    private static final Logger _LOGGER = LoggerFactory.getLogger(TimestampOps.class);
    
    /**
     * Now thread.
     * @see NowThread
     */
    private static NowThread nowThread = null;
}
