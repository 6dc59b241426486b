package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.operators.CursorQueryGen;
import com.melnodor.sb.qt.gen.PlannableTable;
import com.melnodor.sb.qt.gen.QueryPlan;
import com.melnodor.sb.qt.gen.QueryPlanner;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.QueryTypecheckInfoBase;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Collections;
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
        boolean agg = groupBy != null;
        for (TargetedExpr t : targets) {
            agg |= !t.isSimpleExpr();
        }
        this.aggregate = agg;
        this.table = table;
        this.outer = outer;
        this.where = where;
        this.groupBy = groupBy == null ? null : new ArrayList<CExpr>(groupBy);
        this.orderBy = orderBy;
        this.limit = limit;
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream output) throws StreamBaseException {
        final TupleHandle from = stream.getTupleHandle();
        createOperator(app, "query", op -> {
            TupleHandle to = inputHandle(op, 0);
            TableQueryInfo info = new TableQueryInfo(getOutputSchema(), table.getTable(), rewrite(where, from, to),
                    orderBy, false, outer, rewrite(getTargets(), from, to), aggregate, rewrite(groupBy, from, to));
            info.setLimit(rewrite(limit, from, to));
            return info;
        }, stream.getStream(app), output);
    }

    /**
     * The typecheck of a query operator that reads (or deletes) the rows of a table meeting a
     * condition, for each input tuple.
     */
    static final class TableQueryInfo extends QueryTypecheckInfoBase {
        private final CExpr where;
        private final OrderDefinition orderBy;
        private final boolean delete;
        private final boolean outer;
        private final List<TargetedExpr> targets;
        private final boolean aggregate;
        private final List<CExpr> groupBy;
        private QueryPlan plan;

        /**
         * @param outputSchema the schema of the output, or null for none
         * @param qt the table
         * @param where the condition rows must meet
         * @param orderBy the order the rows are read in
         * @param delete true to delete the rows read
         * @param outer true to output the targets (with null table fields) when no row matches
         * @param targets the output expressions
         * @param aggregate true if the targets aggregate the rows
         * @param groupBy the group-by expressions, or null
         */
        TableQueryInfo(Schema outputSchema, AppQueryTable qt, CExpr where, OrderDefinition orderBy, boolean delete,
                boolean outer, List<TargetedExpr> targets, boolean aggregate, List<CExpr> groupBy) {
            super(outputSchema == null ? new Schema[0] : new Schema[] { outputSchema }, qt);
            this.where = where;
            this.orderBy = orderBy;
            this.delete = delete;
            this.outer = outer;
            this.targets = targets == null ? Collections.<TargetedExpr>emptyList() : targets;
            this.aggregate = aggregate;
            this.groupBy = groupBy == null || groupBy.isEmpty() ? null : groupBy;
        }

        @Override
        public boolean doDelete() {
            return delete;
        }

        @Override
        public boolean modifiesTable() {
            return delete;
        }

        @Override
        public boolean isAggregate() {
            return aggregate;
        }

        @Override
        public List<TargetedExpr> getAggTargets() {
            return aggregate ? targets : null;
        }

        @Override
        public CExprList getGroupByExprs() {
            return aggregate && groupBy != null ? new CExprList(groupBy) : null;
        }

        @Override
        public NamedSimpleExprBindings getFallbackValues() {
            return outer ? new NamedSimpleExprBindings(createNoMatchNulls(qt)) : null;
        }

        @Override
        public String getExplanation() {
            return Msg.format("{0} the rows of table {1}{2}\n", delete ? "Deletes" : "Reads", qt.getName(),
                    where == null ? "" : " where " + where);
        }

        @Override
        public QueryPlan getPlan() {
            if (plan == null && qt instanceof PlannableTable) {
                try {
                    plan = QueryPlanner.plan((PlannableTable) qt, where, orderBy, null, getQueryScope());
                } catch (QueryPlanner.NoQueryPlanException e) {
                    return null;
                }
            }
            return plan;
        }

        @Override
        public CExprList getOutputExprs() {
            if (aggregate) {
                return null;
            }
            List<CExpr> ret = new ArrayList<CExpr>();
            for (TargetedExpr t : targets) {
                ret.add((CExpr) t);
            }
            return new CExprList(ret);
        }

        @Override
        public OpGenerator createGenerator() {
            return new CursorQueryGen(this);
        }

        @Override
        public StorageMethod getDataStorageMethod() {
            return qt.getStorageMethod();
        }
    }
}
