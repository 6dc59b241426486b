/*
 * Compiles a pattern query into one pattern operator. The constructor binds the targets to fix the
 * output schema. It then flattens the template tree into a prefix-coded integer list, collecting
 * each stream it names in order of appearance. Finally it works out the window: a span in
 * milliseconds when a unit is given, otherwise the field to measure in each stream. modifyApp
 * copies that code into an array and builds the operator over the collected streams, whose
 * positions the stream entries in the code refer to.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.operators.runtime.PatternMatcher;
import com.melnodor.sb.pattern.AndTemplate;
import com.melnodor.sb.pattern.NotTemplate;
import com.melnodor.sb.pattern.OrTemplate;
import com.melnodor.sb.pattern.StreamTemplate;
import com.melnodor.sb.pattern.Template;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.PatternTypecheckInfo;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * SELECT targets FROM PATTERN template WITHIN n [unit | ON field] [WHERE predicate]: a pattern
 * operator, which emits the targets over the tuples of each match of the template (see
 * {@link PatternMatcher}) whose tuples lie within n of one another: on the time they came (n in
 * the unit: milliseconds, seconds, minutes, hours or days) or on the field, in every stream of the
 * template (n seconds for a timestamp field), when the predicate holds. Each stream is in the
 * template once; NOT stands beside a pattern that matches tuples, under THEN or AND.
 */
public class SSQLPatternExpression extends SSQLExpression {

    /** The token type of an identifier (a unit, where no ON field is given). */
    private static final int IDENTIFIER = 18;

    private final List<TargetedSimpleExpr> targets = new ArrayList<TargetedSimpleExpr>();
    private final Schema outputSchema;
    private final CExpr where;
    /**
     * Streams in order of first appearance in the template; a stream's index here is the number
     * the template code uses for it.
     */
    private final List<Stream> streams = new ArrayList<Stream>();
    /**
     * Prefix form of the template: each operator code comes before its operands, and each stream
     * appears as its index in streams.
     */
    private final List<Integer> template = new ArrayList<Integer>();
    private final double within;
    private final int[] timeFields;
    private final boolean onTimer;

    public SSQLPatternExpression(ExprContext ctxt, Template template, AST size, AST with, AST withName, TargetList target, CExpr where) throws StreamBaseException {
        outputSchema = bindTargets(target, ctxt, targets);
        this.where = requireBoolean(where);
        // encode returns false only when the whole template is a NOT, so a top-level NOT is
        // rejected here. Any accepted template names at least one stream, so streams is never
        // empty below.
        if (!encode(template, false)) {
            throw new SSQLException("A pattern must match a tuple of a stream, not only the absence of one", template);
        }
        double n = SSQLGatherExpression.number(size);
        // With a unit, the window is arrival time: WITHIN 2 minutes gives 2 × 60000 = 120000
        // milliseconds, no time fields, and onTimer true.
        if (with.getType() == IDENTIFIER) {
            long unit = unitMsecs(with.getText());
            if (unit < 0) {
                throw new SSQLException(Msg.format("Unknown unit {0}: milliseconds, seconds, minutes, hours or days",
                        with.getText()), with);
            }
            within = n * unit;
            timeFields = null;
            onTimer = true;
        } else {
            List<Schema> schemas = new ArrayList<Schema>();
            List<String> names = new ArrayList<String>();
            for (Stream s : streams) {
                schemas.add(s.getSchema());
                names.add(s.getName());
            }
            // Otherwise the ON field is looked up in each stream's schema; only the first stream's
            // field type is checked below, so the scale follows that type.
            timeFields = SSQLGatherExpression.fieldOfEach(withName, schemas, names, true);
            onTimer = schemas.get(0).getField(timeFields[0]).getDataType() == DataType.TIMESTAMP;
            // A timestamp field counts n in seconds, so WITHIN 5 ON t gives 5000; any other field
            // type keeps n as is and sets onTimer to false.
            within = n * (onTimer ? 1000 : 1);
        }
    }

    /**
     * @return the milliseconds of the unit (singular or plural), -1 for none
     */
    private static long unitMsecs(String unit) {
        // One trailing s is stripped after lower-casing, so Hours and hour both give 3600000; any
        // other word gives -1, which the constructor reports.
        switch (unit.toLowerCase().replaceAll("s$", "")) {
        case "millisecond":
            return 1;
        case "second":
            return 1000;
        case "minute":
            return 60 * 1000;
        case "hour":
            return 60 * 60 * 1000;
        case "day":
            return 24 * 60 * 60 * 1000;
        default:
            return -1;
        }
    }

    /**
     * Adds the template to the prefix form, its streams to those of the operator.
     *
     * @param underNot whether the template is negated
     * @return whether it matches tuples (it is not a NOT)
     * @throws SSQLException at a stream given twice, a NOT in a NOT, or a NOT with no pattern beside
     *         it that matches tuples
     */
    private boolean encode(Template t, boolean underNot) throws SSQLException {
        // A stream takes the next index, the current size of streams, before it is added; A THEN
        // NOT B encodes as THEN, 0, NOT, 1 with streams A and B.
        if (t instanceof StreamTemplate) {
            Stream s = ((StreamTemplate) t).getStream();
            if (streams.contains(s)) {
                throw new SSQLException(Msg.format("Stream {0} is in the pattern more than once", s.getName()), t);
            }
            template.add(streams.size());
            streams.add(s);
            return true;
        }
        if (t instanceof NotTemplate) {
            // Only one level of negation is allowed; the NOT's operand is encoded with underNot
            // true, so a NOT below it fails here.
            if (underNot) {
                throw new SSQLException("NOT can not be within NOT", t);
            }
            template.add(PatternMatcher.NOT);
            encode(((NotTemplate) t).getTemplate(), true);
            // A NOT never counts as matching tuples, whatever it contains.
            return false;
        }
        Template.Binary b = (Template.Binary) t;
        template.add(b instanceof OrTemplate ? PatternMatcher.OR : b instanceof AndTemplate ? PatternMatcher.AND
                : PatternMatcher.THEN);
        boolean left = encode(b.getLeft(), underNot);
        boolean right = encode(b.getRight(), underNot);
        // OR needs both sides to match tuples, while THEN and AND need only one, so A AND NOT B
        // passes but A OR NOT B fails.
        if (b instanceof OrTemplate ? !(left && right) : !(left || right)) {
            throw new SSQLException(Msg.format("NOT needs a pattern matching tuples beside it under THEN or AND: {0}", t), t);
        }
        return true;
    }

    @Override
    public Schema getOutputSchema() {
        return outputSchema;
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream output) throws StreamBaseException {
        final List<TupleHandle> handles = new ArrayList<TupleHandle>();
        for (Stream s : streams) {
            handles.add(s.getTupleHandle());
        }
        // The list is unboxed into an array for the typecheck info, which the lambda below
        // captures.
        final int[] code = new int[template.size()];
        for (int i = 0; i < code.length; i++) {
            code[i] = template.get(i);
        }
        // The handles are in the same order as streams, so the targets and the WHERE are rewritten
        // against the matching operator inputs. The WHERE goes through toInputs as a one-element
        // list, and its single result is taken.
        createOperator(app, "pattern", op -> new PatternTypecheckInfo(outputSchema, code, within, timeFields, onTimer,
                new CExprList(SSQLGatherExpression.toInputs(targets, handles, op)),
                where == null ? null : SSQLGatherExpression.toInputs(Collections.singletonList(where), handles, op).get(0)),
                streams.toArray(new Stream[streams.size()]), new Stream[] { output });
    }
}
