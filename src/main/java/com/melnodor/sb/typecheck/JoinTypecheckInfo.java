/*
 * Validates and holds the typecheck result of a join operator. Window's public constructor parses
 * the size and timeout text and checks the order-on type. The join constructor then checks the
 * predicate type and that the two order-on values are both timestamps or both numbers, throwing on
 * failure. rewrite rebinds every expression from the tuples it was first bound to onto the
 * operator's input ports, and returns a new instance that the same constructor checks again. The
 * windows are kept in an array indexed by port, which getWindow reads.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operators.JoinGenerator;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

/**
 * The typecheck of a join operator. It keeps a window for each of its two inputs (port 0 the
 * left, port 1 the right): a tuple arriving on one input is matched against the window of the
 * other, every pair for which the predicate holds giving one output tuple of the output
 * expressions, then it enters the window of its own input.
 * <p>
 * Joined by tuples, a window holds the last tuples of its input, as many as its size. Joined by
 * values, each input has an order-on value; a window holds the tuples whose order-on value is
 * within its size of the order-on value of the last tuple to arrive (on either input), and a tuple
 * whose order-on value is null is not joined. With a timeout, a tuple also leaves its window after
 * that many seconds.
 */
public class JoinTypecheckInfo extends TypecheckInfo {

    /**
     * What the window of a join is measured in.
     */
    public enum JoinByType {
        /** the values of a field */
        VALUES,
        /** the number of tuples */
        TUPLES
    }

    /**
     * The window of one input: its size, the order-on value (joined by values) and the timeout.
     */
    public static final class Window {
        private final Interval size;
        private final CExpr orderOn;
        private final long timeoutMillis;

        /**
         * Private copy constructor used by rewrite. It skips parsing and the type check, because
         * the values were checked when the window was first built.
         */
        private Window(Interval size, CExpr orderOn, long timeoutMillis) {
            this.size = size;
            this.orderOn = orderOn;
            this.timeoutMillis = timeoutMillis;
        }

        /**
         * @param joinBy what the window is measured in
         * @param size the size: a number of tuples, or an interval of the order-on value
         * @param orderOn the order-on value, joined by values (else ignored)
         * @param timeout the seconds a tuple stays at most, or null or empty for no limit
         * @throws ExprException if the size or the timeout is not a number of the kind it must be,
         *         or the order-on value is not of a type that has intervals
         */
        public Window(JoinByType joinBy, LocatedString size, CExpr orderOn, LocatedString timeout)
                throws ExprException {
            if (joinBy == JoinByType.VALUES) {
                CType type = orderOn.getType();
                // Timestamps pass. Any other type must coerce to double and must not be bool, so
                // bool is rejected even if Coercer would allow it.
                if (type != CType.TIMESTAMP && (type == CType.BOOL || !Coercer.canCoerce(type, CType.DOUBLE))) {
                    throw new ExprException(orderOn, Msg.format(
                            "The order-on value {0} of a join by values is of type {1}, not a number or a timestamp",
                            orderOn.getStringRep(), type));
                }
                // The size is parsed in the order-on value's type, so a timestamp order-on gets a
                // timestamp interval and a numeric one gets a numeric interval.
                this.size = Interval.parse(type, size);
                this.orderOn = orderOn;
            } else {
                // Joined by tuples, the size is a count parsed as an int and the order-on argument
                // is dropped, so it may be null here.
                this.size = Interval.parse(CType.INT, size);
                this.orderOn = null;
            }
            // Converts seconds to milliseconds, truncating toward zero. Example: "1.5" gives 1500,
            // but "0.0004" gives 0, which then reads as no limit, just like a null or empty
            // timeout.
            this.timeoutMillis = timeout == null || timeout.length() == 0 ? 0
                    : (long) (Interval.parse(CType.DOUBLE, timeout).getDoubleValue() * 1000);
        }

        /**
         * @return the size: an int interval (joined by tuples) or one of the order-on value's type
         */
        public Interval getSize() {
            return size;
        }

        /**
         * @return the order-on value, or null when joined by tuples
         */
        public CExpr getOrderOn() {
            return orderOn;
        }

        /**
         * @return the milliseconds a tuple stays in the window at most, or 0 for no limit
         */
        public long getTimeoutMillis() {
            return timeoutMillis;
        }

        private Window rewrite(TupleHandle[] from, TupleHandle[] to) {
            // Joined by tuples there is nothing to rebind, so the same window is returned.
            // Otherwise only orderOn is rewritten, and size and timeout are carried over.
            return orderOn == null ? this : new Window(size, JoinTypecheckInfo.rewrite(orderOn, from, to), timeoutMillis);
        }
    }

    private final JoinByType joinBy;
    private final Window[] windows;
    private final CExpr predicate;
    private final CExprList outputs;
    private final Location location;

    /**
     * @param outputSchema the schema of the output, one field per output expression
     * @param joinBy what the windows are measured in
     * @param left the window of the left input (port 0)
     * @param right the window of the right input (port 1)
     * @param predicate the condition on both inputs' fields that a pair must meet, or null for none
     * @param outputs the output expressions over both inputs' fields
     * @param loc where the join is written
     * @throws TypecheckException if the predicate is not of type bool, or the order-on values of
     *         the two inputs can not be compared
     */
    public JoinTypecheckInfo(Schema outputSchema, JoinByType joinBy, Window left, Window right, CExpr predicate,
            CExprList outputs, LocatedItem loc) throws TypecheckException {
        super(outputSchema);
        this.joinBy = joinBy;
        // Indexed by input port, 0 left and 1 right, as getWindow expects.
        this.windows = new Window[] { left, right };
        this.predicate = predicate;
        this.outputs = outputs;
        // A null loc yields Location.NOWHERE, so getLocation never returns null.
        this.location = loc == null ? Location.NOWHERE : loc.getLocation();
        // A null predicate skips the check, and any type that coerces to bool is accepted.
        if (predicate != null && !Coercer.canCoerce(predicate.getType(), CType.BOOL)) {
            throw new TypecheckException(predicate, Msg.format("The predicate {0} of a join must be of type bool",
                    predicate.getStringRep()));
        }
        // Only whether each side is a timestamp is compared. An int order-on with a double one
        // passes; a timestamp with an int fails. The check runs after all fields are set, since
        // the exception is given this object itself.
        if (joinBy == JoinByType.VALUES
                && (left.orderOn.getType() == CType.TIMESTAMP) != (right.orderOn.getType() == CType.TIMESTAMP)) {
            throw new TypecheckException(this, Msg.format(
                    "The order-on values of a join by values, {0} and {1}, must both be timestamps or both numbers",
                    left.orderOn.getStringRep(), right.orderOn.getStringRep()));
        }
    }

    /**
     * @return this join with its references to the fields of each from[i] moved to to[i] (from
     *         the tuples its expressions were bound to, to the operator's input ports)
     */
    public JoinTypecheckInfo rewrite(TupleHandle[] from, TupleHandle[] to) throws TypecheckException {
        // Sized to outputs, so each rewritten expression keeps its position and therefore its
        // output field.
        CExprList out = new CExprList(outputs.size());
        for (CExpr e : outputs) {
            out.add(rewrite(e, from, to));
        }
        // The result goes through the public constructor again, so the predicate and order-on
        // checks rerun on the rewritten expressions. Passing this as the location source keeps the
        // join's location.
        return new JoinTypecheckInfo(getOutputSchema(0), joinBy, windows[0].rewrite(from, to),
                windows[1].rewrite(from, to), rewrite(predicate, from, to), out, this);
    }

    private static CExpr rewrite(CExpr e, TupleHandle[] from, TupleHandle[] to) {
        // Applies each from/to pair in turn and skips pairs holding the same handle. A null e is
        // returned as is, so a null predicate stays null. Example: with from {a, b} and to {p0,
        // b}, only references to a are rewritten.
        for (int i = 0; e != null && i < from.length; i++) {
            if (from[i] != to[i]) {
                // Later pairs see the result of earlier ones. So if to[0] is from[1], references
                // moved by the first pair are moved again by the second.
                e = (CExpr) e.rewrite(from[i], to[i], null);
            }
        }
        return e;
    }

    public JoinByType getJoinBy() {
        return joinBy;
    }

    /**
     * @return the window of the input port (0 the left, 1 the right)
     */
    public Window getWindow(int port) {
        return windows[port];
    }

    /**
     * @return the predicate, or null if every pair matches
     */
    public CExpr getPredicate() {
        return predicate;
    }

    /**
     * @return the output expressions, in the order of the output fields
     */
    public CExprList getOutputs() {
        return outputs;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return StorageMethod.HEAP;
    }

    @Override
    public OpGenerator createGenerator() {
        return new JoinGenerator();
    }
}
