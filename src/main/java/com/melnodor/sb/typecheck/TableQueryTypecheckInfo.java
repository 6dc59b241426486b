/*
 * Holds the typecheck of a query that reads or deletes table rows and answers code generation's
 * questions about it. The constructor normalizes its inputs: no output schema becomes an empty
 * schema array, null targets become an empty list, and an empty group-by becomes null. The
 * aggregate flag then decides whether the targets come back as aggregate targets or as plain
 * output expressions. QueryPlanner builds the read plan on the first successful getPlan call, and
 * the plan is cached. setNoMatchValues only takes effect if it is called before getFallbackValues.
 * CursorQueryGen is handed this object to generate the query.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.NamedSimpleExprBinding;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.operators.CursorQueryGen;
import com.melnodor.sb.qt.gen.QueryPlan;
import com.melnodor.sb.qt.gen.QueryPlanner;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The typecheck of a query operator that reads (or deletes) the rows of a table meeting a
 * condition, for each input tuple, and outputs its targets for each row (or, if the targets
 * aggregate, for each group of rows). With outer set, the targets are output with null table
 * fields (or the no-match values) when no row matches.
 */
public class TableQueryTypecheckInfo extends QueryTypecheckInfoBase {
    private final CExpr where;
    private final OrderDefinition orderBy;
    private final boolean delete;
    private final boolean outer;
    private final List<TargetedExpr> targets;
    private final boolean aggregate;
    private final List<CExpr> groupBy;
    /**
     * Filled in lazily by getPlan. It stays null while planning fails, so every later call tries
     * to plan again.
     */
    private QueryPlan plan;
    /**
     * Set only through setNoMatchValues. While it is null, an outer query falls back to null
     * values for the table fields.
     */
    private NamedSimpleExprBinding noMatch;

    /**
     * @param outputSchema the schema of the output, or null for none
     * @param qt the table
     * @param where the condition rows must meet, or null for all rows
     * @param orderBy the order the rows are read in, or null
     * @param delete true to delete the rows read
     * @param outer true to output the targets (with null table fields) when no row matches
     * @param targets the output expressions
     * @param aggregate true if the targets aggregate the rows
     * @param groupBy the group-by expressions, or null
     */
    public TableQueryTypecheckInfo(Schema outputSchema, AppQueryTable qt, CExpr where, OrderDefinition orderBy,
            boolean delete, boolean outer, List<TargetedExpr> targets, boolean aggregate, List<CExpr> groupBy) {
        // A null schema gives an operator with no output ports, and a schema gives one port.
        super(outputSchema == null ? new Schema[0] : new Schema[] { outputSchema }, qt);
        this.where = where;
        this.orderBy = orderBy;
        this.delete = delete;
        this.outer = outer;
        this.targets = targets == null ? Collections.<TargetedExpr>emptyList() : targets;
        this.aggregate = aggregate;
        // Null and empty group-by lists are both stored as null, so getGroupByExprs has only one
        // case to test.
        this.groupBy = groupBy == null || groupBy.isEmpty() ? null : groupBy;
    }

    @Override
    public boolean doDelete() {
        return delete;
    }

    @Override
    public boolean modifiesTable() {
        // Only a delete changes the table; a plain read leaves it as it is.
        return delete;
    }

    @Override
    public boolean isAggregate() {
        return aggregate;
    }

    @Override
    public List<TargetedExpr> getAggTargets() {
        // Non-aggregate queries return null here and hand out their targets through getOutputExprs
        // instead, so the target list is reported by exactly one of the two methods.
        return aggregate ? targets : null;
    }

    @Override
    public CExprList getGroupByExprs() {
        // Group-by expressions are reported only for aggregate queries. A non-aggregate query that
        // was given group-by expressions still gets null.
        return aggregate && groupBy != null ? new CExprList(groupBy) : null;
    }

    /**
     * @param noMatch the table fields' values the targets are output with when no row matches,
     *        in place of nulls
     */
    public void setNoMatchValues(NamedSimpleExprBinding noMatch) {
        this.noMatch = noMatch;
    }

    @Override
    public NamedSimpleExprBindings getFallbackValues() {
        // Only outer queries have fallback values. They are the no-match values if these were set,
        // otherwise the bindings that createNoMatchNulls builds for the table. A new bindings
        // object is made on each call.
        return outer ? new NamedSimpleExprBindings(noMatch != null ? noMatch : createNoMatchNulls(qt)) : null;
    }

    @Override
    public String getExplanation() {
        // The verb depends only on the delete flag. With no condition, the third argument is
        // empty, so only the verb and the table name are filled in.
        return Msg.format("{0} the rows of table {1}{2}\n", delete ? "Deletes" : "Reads", qt.getName(),
                where == null ? "" : " where " + where);
    }

    /**
     * @return the plan of the reads, or null if the table cannot be planned against
     */
    @Override
    public QueryPlan getPlan() {
        if (plan == null) {
            try {
                // The plan is built from the condition and the order, and it is stored so that
                // later calls skip planning.
                plan = QueryPlanner.plan(qt, where, orderBy, null, getQueryScope());
            } catch (QueryPlanner.NoQueryPlanException e) {
                // A failed plan is not cached, so the caller gets null and the next call plans
                // again.
                return null;
            }
        }
        return plan;
    }

    @Override
    public CExprList getOutputExprs() {
        if (aggregate) {
            // Aggregate targets are reported through getAggTargets, so an aggregate query has no
            // plain output expressions.
            return null;
        }
        // The targets are copied into a new list, so the returned CExprList does not share the
        // stored list.
        return new CExprList(new ArrayList<CExpr>(targets));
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
