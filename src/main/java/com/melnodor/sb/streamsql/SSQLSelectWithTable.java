/*
 * Builds one query operator that joins each input tuple to a table. The constructor records the
 * targets and decides once whether the query aggregates. modifyApp resolves the ORDER BY against
 * the table and, inside the operator factory, rewrites every expression from the input stream's
 * handle onto the operator's first input.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.TableQueryTypecheckInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * SELECT targets FROM stream [OUTER] JOIN table WHERE condition [GROUP BY ...] [ORDER BY ...]
 * [LIMIT n]: a query operator that, for each tuple of the stream, reads the rows of the table
 * that meet the condition and outputs the targets for each (or, if the targets aggregate, for
 * each group of rows). An outer join outputs the targets with null table fields when no row
 * matches.
 */
public class SSQLSelectWithTable extends SSQLAbstractSelect {

    private final SSQLTable table;
    private final boolean outer;
    private final CExpr where;
    private final List<CExpr> groupBy;
    private final OrderDefinition orderBy;
    private final CExpr limit;
    private final boolean aggregate;

    @SuppressWarnings("unchecked")
    public SSQLSelectWithTable(SSQLApplication app, SSQLStream stream, SSQLTable table, boolean outer,
            List<TargetedExpr> targets, CExpr where, List groupBy, OrderDefinition orderBy, CExpr limit)
            throws SSQLException {
        super(stream);
        setTargets(targets, stream);
        // The query aggregates when GROUP BY is given or any target is not a simple expression, so
        // one non-simple target is enough even without GROUP BY.
        boolean agg = groupBy != null;
        for (TargetedExpr t : targets) {
            agg |= !t.isSimpleExpr();
        }
        this.aggregate = agg;
        this.table = table;
        this.outer = outer;
        this.where = where;
        // Copied from the parser's raw list into a typed one; null is kept to mean no GROUP BY.
        this.groupBy = groupBy == null ? null : new ArrayList<CExpr>(groupBy);
        this.orderBy = orderBy;
        this.limit = limit;
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream output) throws StreamBaseException {
        final TupleHandle from = stream.getTupleHandle();
        // Resolved once against the table before createOperator runs; the lambda captures the
        // result.
        final OrderDefinition order = table.resolveOrder(orderBy, this);
        createOperator(app, "query", op -> {
            TupleHandle to = inputHandle(op, 0);
            TableQueryTypecheckInfo info = new TableQueryTypecheckInfo(getOutputSchema(), table.getTable(), rewrite(where, from, to),
                    order, false, outer, rewrite(getTargets(), from, to), aggregate, rewrite(groupBy, from, to));
            // The limit is rewritten like the other expressions and set after construction, since
            // the constructor takes none.
            info.setLimit(rewrite(limit, from, to));
            return info;
        }, stream.getStream(app), output);
    }
}
