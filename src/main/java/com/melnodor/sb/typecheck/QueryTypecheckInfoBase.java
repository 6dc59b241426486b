/*
 * Adds to QueryTypecheckInfo the questions that code generation asks of a query that reads or
 * deletes table rows: whether it deletes, whether it aggregates and, if so, its aggregate targets
 * and group-by expressions, and the values it outputs when nothing matches. The constructor only
 * passes the output schemas and the table up, and subclasses hold the answers.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.runtime.AppQueryTable;

import java.util.List;

/**
 * The typecheck of a query that reads or deletes rows of a table, possibly aggregating them.
 */
public abstract class QueryTypecheckInfoBase extends QueryTypecheckInfo {

    protected QueryTypecheckInfoBase(Schema[] outputSchemas, AppQueryTable qt) {
        super(outputSchemas, qt);
    }

    /**
     * @return true if the query deletes the rows it reads
     */
    public abstract boolean doDelete();

    /**
     * @return true if the query aggregates the rows it reads
     */
    public abstract boolean isAggregate();

    /**
     * @return the aggregate output expressions, or null if the query does not aggregate
     */
    public abstract List<TargetedExpr> getAggTargets();

    /**
     * @return the group-by expressions, or null if there are none
     */
    public abstract CExprList getGroupByExprs();

    /**
     * @return the values output when no row matches, or null
     */
    public abstract NamedSimpleExprBindings getFallbackValues();
}
