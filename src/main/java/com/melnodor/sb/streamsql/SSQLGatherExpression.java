/*
 * Builds a gather operator over several streams. The constructor binds the targets, then resolves
 * the key and timeout fields to an index in each stream's schema, rejecting fields that are
 * missing or differ in type, and converts the timeout into the field's units. modifyApp then
 * creates one operator with one input port per stream, in the order they were listed, and moves
 * each stream's field references onto the matching port.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.GatherTypecheckInfo;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * GATHER [TIMEOUT n ON field] FROM streams [SELECT targets] USING key: a gather operator, which
 * emits the targets over one tuple of each stream with the same key once every stream has given
 * one; with a timeout, a gathering also ends, with null fields for the streams that gave no tuple,
 * once the time on the field passes its first tuple's time plus n (seconds, for a timestamp field,
 * whose timeout a timer also ends). The key and the timeout field must be in every stream, of one
 * type.
 */
public class SSQLGatherExpression extends SSQLExpression {

    /** The types of the fields tuples are positioned on (a timeout's, a pattern's bound's). */
    private static final EnumSet<DataType> POSITION_TYPES = EnumSet.of(DataType.INT, DataType.LONG, DataType.DOUBLE,
            DataType.TIMESTAMP);

    private final List<TargetedSimpleExpr> targets = new ArrayList<TargetedSimpleExpr>();
    private final Schema outputSchema;
    private final List<SSQLStream> streams = new ArrayList<SSQLStream>();
    /**
     * Index of the key field in each stream, in stream order.
     */
    private final int[] keyFields;
    /**
     * -1 when there is no TIMEOUT; for a timestamp field it is in milliseconds, otherwise in the
     * field's own units.
     */
    private final double timeout;
    /**
     * Null when there is no TIMEOUT.
     */
    private final int[] timeFields;
    /**
     * True only for a timestamp timeout field, which the timer also ends.
     */
    private final boolean onTimer;

    public SSQLGatherExpression(ExprContext ctxt, TargetList target, List streams, AST key, AST timeout, AST timeoutVar) throws SSQLException {
        outputSchema = bindTargets(target, ctxt, targets);
        List<Schema> schemas = new ArrayList<Schema>();
        List<String> names = new ArrayList<String>();
        // The list comes in untyped, and a non-SSQLStream element fails with a ClassCastException.
        for (Object o : streams) {
            SSQLStream s = (SSQLStream) o;
            this.streams.add(s);
            schemas.add(s.getSchema());
            names.add(s.getName());
        }
        keyFields = fieldOfEach(key, schemas, names, false);
        if (timeout == null) {
            this.timeout = -1;
            timeFields = null;
            onTimer = false;
        } else {
            timeFields = fieldOfEach(timeoutVar, schemas, names, true);
            // Checking the first schema is enough, because fieldOfEach has already made the field
            // the same type in every stream.
            onTimer = schemas.get(0).getField(timeFields[0]).getDataType() == DataType.TIMESTAMP;
            // Example: TIMEOUT 2.5 on a timestamp field gives 2500, while on an int field it stays
            // 2.5.
            this.timeout = number(timeout) * (onTimer ? 1000 : 1);
        }
    }

    /**
     * @return the value of a number of the statement (an INTEGER, LONG or DOUBLE)
     */
    static double number(AST number) {
        // A trailing l or L is stripped first, so "10L" gives 10.0 and "2.5" gives 2.5.
        return Double.parseDouble(number.getText().replaceAll("[lL]$", ""));
    }

    /**
     * @param position whether the field positions the tuples: it must be a number or timestamp
     * @return the index of the field in each schema
     * @throws SSQLException at the field if a schema lacks it, or has it of another type than the
     *         first schema, or not of a number or timestamp type for a position
     */
    static int[] fieldOfEach(AST field, List<Schema> schemas, List<String> names, boolean position)
            throws SSQLException {
        int[] ret = new int[schemas.size()];
        DataType first = null;
        for (int i = 0; i < ret.length; i++) {
            ret[i] = schemas.get(i).getFieldIndex(field.getText());
            // A missing field fails at the first stream that lacks it, and the error names that
            // stream.
            if (ret[i] < 0) {
                throw new SSQLException(Msg.format("Field {0} is not in stream {1}", field.getText(), names.get(i)),
                        field);
            }
            DataType type = schemas.get(i).getField(ret[i]).getDataType();
            // The type test is done for position fields only, so a key may be of any type.
            if (position && !POSITION_TYPES.contains(type)) {
                throw new SSQLException(Msg.format("Field {0} of stream {1} is of type {2}, not a number or timestamp",
                        field.getText(), names.get(i), type.getName()), field);
            }
            // Comparing each type with the one before is enough, because any mismatch stops at the
            // first change; the message names the first stream and the differing one.
            if (first != null && type != first) {
                throw new SSQLException(Msg.format("Field {0} is of type {1} in stream {2} but of type {3} in stream {4}",
                        field.getText(), first.getName(), names.get(0), type.getName(), names.get(i)), field);
            }
            first = type;
        }
        return ret;
    }

    /**
     * @return the expressions with their references to the tuples of each handle moved to the
     *         operator's input port of the same index
     */
    static <T extends AggregateExpr> List<T> toInputs(List<T> exprs, List<TupleHandle> handles, Operator op) {
        // Applies rewrite once per stream, so references to the tuples of stream i end up on input
        // port i.
        for (int i = 0; i < handles.size(); i++) {
            exprs = rewrite(exprs, handles.get(i), inputHandle(op, i));
        }
        return exprs;
    }

    @Override
    public Schema getOutputSchema() {
        return outputSchema;
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream output) throws StreamBaseException {
        // Ports follow the order of the streams list, which is the order that keyFields and
        // timeFields were computed in.
        Stream[] inputs = new Stream[streams.size()];
        final List<TupleHandle> handles = new ArrayList<TupleHandle>();
        for (int i = 0; i < inputs.length; i++) {
            inputs[i] = streams.get(i).getStream(app);
            handles.add(streams.get(i).getTupleHandle());
        }
        // The targets are moved to the ports only inside the callback, once the ports exist.
        createOperator(app, "gather", op -> new GatherTypecheckInfo(outputSchema,
                new CExprList(toInputs(targets, handles, op)), keyFields, timeout, timeFields, onTimer), inputs,
                new Stream[] { output });
    }

    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        super.setErrorStream(s, l);
        // Each source stream's own operators report to the same error stream as the gather.
        setErrorStreams(streams, s, l);
    }

    /**
     * Makes the operators computing each of the streams write their errors to the stream s.
     */
    static void setErrorStreams(List<SSQLStream> streams, Stream s, Location l) throws SSQLException {
        for (SSQLStream stream : streams) {
            stream.setErrorStream(s, l);
        }
    }
}
