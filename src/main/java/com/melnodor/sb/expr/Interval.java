/*
 * Represents interval values of the int, long, double and timestamp types, each carrying a source
 * location for error messages. The static parse methods build an interval from a compiled
 * expression's value or from text, and report any problem as an IntervalFormatException. zero
 * returns a shared constant for each type. Subclasses expose their value as a CValue literal, as a
 * double for ordering, and as SQL text, and intervals compare by that double.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.qt.dtm.runtime.DtmUtils;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;
import java.util.Locale;

public abstract class Interval implements Comparable, LocatedItem {
    private Location location;
    /**
     * The CType is fixed by each subclass constructor, so it always matches the subclass's value
     * field.
     */
    private final CType type;

    @Override
    public Location getLocation() {
        return location;
    }

    public static final boolean isIntervalType(Schema.Field field) {
        // A field counts as an interval type exactly when its CType reports isAddable.
        CType type = CUtil.toCType(field);
        return type.isAddable();
    }

    protected Interval(Location loc, CType type) {
        this.type = type;
        location = loc;
        // The non-null location check runs only when assertions are enabled.
        assert location != null;
    }

    public CType type() {
        return type;
    }

    @Override
    public int compareTo(Object o) {
        Interval other = (Interval) o;
        // Orders by getDoubleValue, so an IntInterval of 2 sorts before a DoubleInterval of 3.5
        // and compareTo returns -1. A NaN on either side compares as 0.
        return getDoubleValue() < other.getDoubleValue() ? -1 : (getDoubleValue() > other.getDoubleValue() ? 1 : 0);
    }

    public abstract CValue value();
    public abstract double getDoubleValue();
    
    public static Interval parse(CExpr cexpr, Location loc, RuntimeEnv env) throws EvalException, ExprException
    {
        CType type = cexpr.getType();
        // A statically evaluatable expression is read without the runtime environment; otherwise
        // its current value in env is used.
        Object object = cexpr.isStaticallyEvaluatable()
                        ? cexpr.getStaticValue()
                        : cexpr.getCurrentValue(env);
        // Each cast assumes that the expression's CType matches the Java class of its value.
        if(type == CType.INT) { return new IntInterval(loc, (Integer)object); }
        if(type == CType.LONG) { return new LongInterval(loc, (Long)object); }
        if(type == CType.DOUBLE) { return new DoubleInterval(loc, (Double)object); }
        if(type == CType.TIMESTAMP)
        {
            Timestamp t = (Timestamp)object;
            // Only timestamps flagged as intervals are accepted; absolute times are rejected with
            // the interval's location.
            if(!t.isInterval())
            {
                throw new IntervalFormatException(MessageFormat.format("Absolute timestamps cannot be used as interval values {0}", t), loc);                
            }
            return new TimestampInterval(loc, t);
        }
        throw new IntervalFormatException(MessageFormat.format("Cannot create interval from type {0}", type), loc);
    }

    public static Interval parse(CType type, String value, ParseDescriptor desc) throws ExprException {
        return parse(type, LocatedString.wrap(value, desc.getLocation()), desc);
    }

    public static Interval parse(CType type, LocatedString value, ParseDescriptor desc) throws ExprException {
        // Null or empty text is rejected. With null text, the descriptor's location is reported,
        // since there is no text location.
        if (value == null || value.length() == 0) {
            throw new IntervalFormatException(MessageFormat.format("Missing interval for {0}", desc), value == null ? desc
                    .getLocation() : value.getLocation());
        }
        try {
            // Any Throwable, such as a NumberFormatException or the UnsupportedOperationException
            // for an unsupported type, becomes an IntervalFormatException. Its cause is whatever
            // DtmUtils.checkForTransactionException returns for that throwable.
            return parseInternal(type, value);
        } catch (Throwable e) {
            Throwable cause = DtmUtils.checkForTransactionException(e);
            throw new IntervalFormatException(MessageFormat.format("Invalid {0} interval \"{1}\" for {2}", type.getDataType().getName(), value, desc), value
                    .getLocation(), cause);
        }
    }

    public static Interval parse(CType type, LocatedString value) throws IntervalFormatException {
        // Same checks as the overload above, without a descriptor: null text reports
        // Location.NOWHERE.
        if (value == null || (value.getString().length() == 0)) {
            throw new IntervalFormatException("Missing interval", value == null ? Location.NOWHERE : value.getLocation());
        }
        try {
            return parseInternal(type, value);
        } catch (Throwable e) {
            Throwable cause = DtmUtils.checkForTransactionException(e);
            throw new IntervalFormatException(MessageFormat.format("Invalid interval \"{0}\"", value), value.getLocation(), cause);
        }
    }

    private static Interval parseInternal(CType type, LocatedString value) {
        // Each type is parsed with the matching Java parser. For example, "2.5" under TIMESTAMP is
        // read as the double 2.5 and passed to the double constructor of TimestampInterval, while
        // "2.5" under INT fails in Integer.parseInt.
        if (type.equals(CType.INT)) {
            return new IntInterval(value.getLocation(), Integer.parseInt(value.getString()));
        }
        if (type.equals(CType.LONG)) {
            return new LongInterval(value.getLocation(), Long.parseLong(value.getString()));
        }
        if (type.equals(CType.DOUBLE)) {
            return new DoubleInterval(value.getLocation(), Double.parseDouble(value.getString()));
        }
        if (type.equals(CType.TIMESTAMP)) {
            return new TimestampInterval(value.getLocation(), Double.parseDouble(value.getString()));
        }
        throw new UnsupportedOperationException(MessageFormat.format("Can''t do intervals of type {0}", type.toString()));
    }

    public static Interval zero(CType type) {
        // Shared constants are returned, which works because every interval's value field is
        // final.
        if (type.equals(CType.INT)) {
            return IntInterval.ZERO;
        } else if (type.equals(CType.LONG)) {
            return LongInterval.ZERO;
        } else if (type.equals(CType.DOUBLE)) {
            return DoubleInterval.ZERO;
        } else if (type.equals(CType.TIMESTAMP)) {
            return TimestampInterval.ZERO;
        } else {
            throw new UnsupportedOperationException(MessageFormat.format("Can''t do intervals of type {0}", type.toString()));
        }
    }

    public Interval toOffset() {
        // For every type except timestamps the interval is its own offset.
        return this;
    }

    public abstract String toSQLRep();

    public static final class IntInterval extends Interval {

        private static final IntInterval ZERO = new IntInterval(Location.NOWHERE, 0);
        /**
         * The value is final, so each instance, including the shared ZERO, is immutable.
         */
        private final int value;

        public IntInterval(Location loc, int value) {
            super(loc, CType.INT);
            this.value = value;
        }

        public CValue value() {
            // Turns the value into a CValue literal for use as an expression operand.
            return CValue.literal(this.value);
        }

        public int getIntValue() {
            return this.value;
        }

        public double getDoubleValue() {
            return this.value;
        }

        public String toString() {
            return "IntInterval(" + this.value + ")";
        }

        public String toSQLRep() {
            // Plain decimal text with no suffix, for example 30 gives "30".
            return Integer.toString(this.value);
        }
    }

    public static final class LongInterval extends Interval {

        private static final LongInterval ZERO = new LongInterval(Location.NOWHERE, 0L);
        private final long value;

        public LongInterval(Location loc, long value) {
            super(loc, CType.LONG);
            this.value = value;
        }

        public CValue value() {
            return CValue.literal(this.value);
        }

        public long getLongValue() {
            return this.value;
        }

        public double getDoubleValue() {
            return this.value;
        }

        public String toString() {
            return "LongInterval(" + this.value + ")";
        }

        public String toSQLRep() {
            // Plain decimal text with no suffix, for example 30 gives "30".
            return Long.toString(this.value);
        }
    }

    public static class DoubleInterval extends Interval {

        private static final DoubleInterval ZERO = new DoubleInterval(Location.NOWHERE, 0.0);
        private final double value;

        public DoubleInterval(Location loc, double value) {
            super(loc, CType.DOUBLE);
            this.value = value;
        }

        public CValue value() {
            return CValue.literal(this.value);
        }

        @Override
        public String toString() {
            return "DoubleInterval(" + this.value + ")";
        }

        public double getDoubleValue() {
            return value;
        }

        public String toSQLRep() {
            // Double.toString may produce exponent notation, for example 1.0E7 for ten million.
            return Double.toString(value);
        }
    }

    public static class TimestampInterval extends Interval {

        private static final TimestampInterval ZERO = new TimestampInterval(Location.NOWHERE, Timestamp.msecs(1L, 0L));
        private final Timestamp value;

        public TimestampInterval(Location loc, Timestamp value) {
            super(loc, CType.TIMESTAMP);
            this.value = value;
        }

        public TimestampInterval(Location loc, double value) {
            this(loc, Timestamp.secs(1L, value));
        }

        public CValue value() {
            // The literal wraps the stored Timestamp itself, not a seconds count.
            return CValue.literal(this.value);
        }

        @Override
        public int compareTo(Object o) {
            Interval other = (Interval) o;
            Double d = getDoubleValue();
            // Unlike the base class, this uses Double.compareTo, which orders NaN above every
            // number and -0.0 below 0.0.
            return d.compareTo(other.getDoubleValue());
        }

        public Interval toOffset() {
            // Rebuilds the interval from the value's millisecond count through Timestamp.msecs
            // with a leading 0L, keeping this interval's location.
            return new TimestampInterval(this.getLocation(), Timestamp.msecs(0L, value.toMsecs()));
        }

        @Override
        public String toString() {
            return "TimestampInterval(" + this.value + ")";
        }

        public double getDoubleValue() {
            // Converts milliseconds to seconds, so a value of 2500 ms gives 2.5.
            return value.toMsecs() / 1000.0;
        }

        public String toSQLRep() {
            // Locale.ROOT keeps '.' as the decimal separator, and the pattern forces three
            // decimals, so 1500 ms gives "1.500" and 1234567 ms gives "1234.567".
            return new MessageFormat("{0,number,0.000}", Locale.ROOT).format(new Object[] { (value.toMsecs() / 1000.0) });
        }
    }
}
