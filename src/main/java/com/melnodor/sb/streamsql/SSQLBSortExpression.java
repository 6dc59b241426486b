/*
 * Holds a parsed BSORT clause and, when the application is modified, adds a bsort operator between
 * the sorted stream and the output. The constructor checks the direction and turns the slack
 * literal into an Interval whose type follows the literal's token type. modifyApp rewrites the
 * order and group expressions from the stream's tuple handle to the operator's input handle inside
 * the createOperator callback.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.BSortTypecheckInfo;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.List;

/**
 * BSORT stream ON expression SLACK n [GROUP BY ...]: a bsort operator that outputs the tuples of the
 * stream in the order of the expression, holding back as many tuples as the slack says (a
 * number of tuples, or for a floating point slack a range of the ordered value).
 */
public class SSQLBSortExpression extends SSQLExpression {

    /** The token types of the slack literal. */
    private static final int DOUBLE = 4, INTEGER = 45, LONG = 46;

    private final SSQLStream stream;
    private final CExpr orderOn;
    private final List<CExpr> groupBy;
    private final boolean byValue;
    private final Interval range;

    @SuppressWarnings("unchecked")
    public SSQLBSortExpression(SSQLStream stream, CExpr orderOn, AST slack, boolean ascending, List groups)
            throws SSQLException {
        this.stream = stream;
        // Descending order is rejected before the slack is parsed, and the error points at the
        // order expression.
        if (!ascending) {
            throw new SSQLException("BSORT orders ascending only", orderOn);
        }
        // Only a DOUBLE slack token makes the slack a range of values; integer and long literals
        // count tuples.
        boolean byValue = slack != null && slack.getType() == DOUBLE;
        Interval range = null;
        if (slack != null) {
            // INTEGER parses as INT and LONG parses as LONG, while any other token, such as a
            // DOUBLE, parses with the order expression's own type.
            CType type = slack.getType() == INTEGER ? CType.INT : slack.getType() == LONG ? CType.LONG
                    : orderOn.getType();
            try {
                range = Interval.parse(type, LocUtil.wrap(slack));
            } catch (StreamBaseException e) {
                throw new SSQLException(Msg.format("Invalid slack {0}: {1}", slack.getText(), e.getMessage()), e,
                        LocUtil.fromAST(slack));
            }
        }
        this.orderOn = orderOn;
        // A null group list becomes empty, and the list is copied, so later changes to the
        // caller's list do not reach this expression.
        this.groupBy = groups == null ? new ArrayList<CExpr>() : new ArrayList<CExpr>(groups);
        this.byValue = byValue;
        this.range = range;
    }

    @Override
    public Schema getOutputSchema() {
        return stream.getSchema();
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream output) throws StreamBaseException {
        final TupleHandle from = stream.getTupleHandle();
        // With no GROUP BY, the group list is passed as null rather than as an empty CExprList.
        createOperator(app, "bsort", op -> new BSortTypecheckInfo(getOutputSchema(),
                rewrite(orderOn, from, inputHandle(op, 0)),
                groupBy.isEmpty() ? null : new CExprList(rewrite(groupBy, from, inputHandle(op, 0))), byValue, range,
                StorageMethod.HEAP), stream.getStream(app), output);
    }

    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        super.setErrorStream(s, l);
        stream.setErrorStream(s, l);
    }
}
