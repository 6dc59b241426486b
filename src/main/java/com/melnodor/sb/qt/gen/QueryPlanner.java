/*
 * Picks a plan by trying strategies in a fixed order and returning the first that fits. Each index
 * in list order is first tried for an equality lookup through PredicateInspector.splitEquality.
 * Failing that, each BTREE index is tried by rangePlan, and if nothing fits, or there is no
 * predicate, or the flag is SCAN_ONLY, all rows are scanned. Only indexes whose key fields are all
 * visible fields of the table are considered. Each plan keeps what it needs and builds its cursor
 * generator only when execute is called, wrapping it in an ObjectQueryCursor with the predicate
 * and adding the sort through finish.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.List;

/**
 * Chooses how a query over a table finds its rows: an equality lookup on the first index whose
 * key fields the predicate all compares for equality, else a range scan of the first ordered
 * index whose leading key field it bounds, else a scan of all rows. The whole predicate is checked
 * on each row found (the indexes hold null keys, which no comparison matches); an ORDER BY sorts
 * the rows found.
 */
public final class QueryPlanner {

    private QueryPlanner() {
    }

    /** How freely the planner may use the indexes. */
    public enum Flag {
        /** Use an index where one fits. */
        DEFAULT,
        /** Always scan all rows. */
        SCAN_ONLY
    }

    /** No plan can be made for the query. */
    public static class NoQueryPlanException extends Exception {
        private static final long serialVersionUID = 1L;

        public NoQueryPlanException(String message) {
            super(message);
        }
    }

    /** A given index does not fit the predicate. */
    public static class PlanFailedException extends Exception {
        private static final long serialVersionUID = 1L;

        public PlanFailedException(String message) {
            super(message);
        }
    }

    /**
     * @param where the predicate on the rows; null for all rows
     * @param order the order of the rows; null or empty for any
     * @param flag null for {@link Flag#DEFAULT}
     */
    public static QueryPlan plan(PlannableTable pt, CExpr where, OrderDefinition order, Flag flag,
                                 QueryTypecheckInfo.QueryScope queryScope) throws NoQueryPlanException {
        List<TableIndex> indexes = pt.getIndexes();
        // A table without indexes cannot even be scanned, since ScanPlan reads through index 0.
        if (indexes == null || indexes.isEmpty()) {
            throw new NoQueryPlanException(Msg.format("Table {0} has no index", pt.getName()));
        }
        // An empty ORDER BY becomes null so that finish adds no sorting.
        OrderDefinition sort = (order == null || order.isEmpty()) ? null : order;
        // A null flag acts as DEFAULT because only SCAN_ONLY is tested.
        if (where != null && flag != Flag.SCAN_ONLY) {
            PredicateInspector inspector = new PredicateInspector(where);
            TupleHandle th = pt.getTupleHandle();
            // Indexes are tried in list order, so with index 0 primary, the primary index wins
            // when several fit.
            for (TableIndex index : indexes) {
                String[] keyFields = visibleKeyFields(pt, index);
                if (keyFields == null) {
                    continue;
                }
                try {
                    // A failure here is caught below and just moves on to the next index.
                    PredicateInspector.EqSplit split = inspector.splitEquality(index, th, keyFields);
                    RangeBoundSpec[] specs = new RangeBoundSpec[keyFields.length];
                    CExpr[] values = split.getFieldValues();
                    for (int i = 0; i < specs.length; ++i) {
                        specs[i] = new RangeBoundSpec(keyFields[i], RangeBoundSpec.Op.EQ, values[i], values[i].getLocation());
                    }
                    // The whole where is passed rather than the split's remainder, so every row
                    // found is checked against the full predicate.
                    return new EqualityPlan(pt, index, specs, where, sort, queryScope);
                } catch (PlanFailedException e) {
                    // try the next index
                }
            }
            for (TableIndex index : indexes) {
                String[] keyFields = visibleKeyFields(pt, index);
                // Only BTREE indexes are tried for a range.
                if (keyFields == null || index.getType() != IndexType.BTREE) {
                    continue;
                }
                QueryPlan range = rangePlan(pt, index, keyFields, inspector, th, where, sort, queryScope);
                if (range != null) {
                    return range;
                }
            }
        }
        return new ScanPlan(where, sort, queryScope);
    }

    /**
     * @return the key field names, or null if some key field is not a field of the table's rows
     */
    private static String[] visibleKeyFields(PlannableTable pt, TableIndex index) {
        Schema key = index.getKeySchema();
        String[] ret = new String[key.getFieldCount()];
        for (int i = 0; i < ret.length; ++i) {
            ret[i] = key.getField(i).getName();
            // Checked against the visible schema, so an index keyed on a hidden field is skipped.
            if (!pt.getSchema().hasField(ret[i])) {
                return null;
            }
        }
        // A key with no fields can be neither looked up nor bounded.
        return ret.length == 0 ? null : ret;
    }

    private static QueryPlan rangePlan(PlannableTable pt, TableIndex index, String[] keyFields,
                                       PredicateInspector inspector, TupleHandle th, CExpr where, OrderDefinition sort,
                                       QueryTypecheckInfo.QueryScope queryScope) {
        List<PredicateInspector.Comparison> comparisons = inspector.getComparisons(th);
        RangeBoundSpec[] lower = new RangeBoundSpec[keyFields.length];
        RangeBoundSpec[] upper = new RangeBoundSpec[keyFields.length];
        boolean open = false;
        // Example: with key fields [a, b, c] and a == 1 AND b > 2 AND c == 3, a is pinned, b gets
        // lower bound GT 2 and upper END and opens the range, and c gets BEGIN and END although it
        // is compared for equality.
        for (int i = 0; i < keyFields.length; ++i) {
            PredicateInspector.Comparison lo = null;
            PredicateInspector.Comparison hi = null;
            // Once the range is open, later fields get no comparisons and fall through to BEGIN
            // and END.
            if (!open) {
                for (PredicateInspector.Comparison c : comparisons) {
                    if (!c.field.equals(keyFields[i])) {
                        continue;
                    }
                    if (c.op == RangeBoundSpec.Op.EQ) {
                        // An equality pins the field to one value and ends the search, replacing
                        // any range bound picked before it.
                        lo = hi = c;
                        break;
                    } else if (lo == null && (c.op == RangeBoundSpec.Op.GT || c.op == RangeBoundSpec.Op.GE)) {
                        lo = c;
                    } else if (hi == null && (c.op == RangeBoundSpec.Op.LT || c.op == RangeBoundSpec.Op.LE)) {
                        hi = c;
                    }
                }
            }
            // The leading key field must be bounded, or this index cannot serve a range and the
            // caller tries the next one.
            if (i == 0 && lo == null && hi == null) {
                return null;
            }
            // A missing side becomes a BEGIN or END bound with no value.
            lower[i] = spec(keyFields[i], lo, RangeBoundSpec.Op.BEGIN);
            upper[i] = spec(keyFields[i], hi, RangeBoundSpec.Op.END);
            // past the first field that is not pinned to one value, the index no longer helps
            open = open || lo == null || hi == null || lo != hi;
        }
        return new RangePlan(pt, index, lower, upper, where, sort, queryScope);
    }

    private static RangeBoundSpec spec(String field, PredicateInspector.Comparison c, RangeBoundSpec.Op none) {
        if (c == null) {
            // No comparison gives a bound carrying only the given marker op and a null value.
            return new RangeBoundSpec(field, none, null, Location.NOWHERE);
        }
        return new RangeBoundSpec(field, c.op, c.value, c.value.getLocation());
    }

    private static QueryCursor finish(ObjectQueryCursor cursor, OrderDefinition sort) {
        // Sorting is put on the cursor after the rows are found, so it works with any plan.
        if (sort != null) {
            cursor.addSorting(sort);
        }
        return cursor;
    }

    /** Reads every row through index 0 and checks the predicate on each. */
    private static final class ScanPlan implements QueryPlan {
        private final CExpr where;
        private final OrderDefinition sort;
        private final QueryTypecheckInfo.QueryScope queryScope;

        ScanPlan(CExpr where, OrderDefinition sort, QueryTypecheckInfo.QueryScope queryScope) {
            this.where = where;
            this.sort = sort;
            this.queryScope = queryScope;
        }

        @Override
        public QueryCursor execute(TableConsumerGen tc, CursorContext ctxt) {
            // Always reads index 0 with Direction.NONE; a null where means no row is filtered.
            TableCursorGen gen = new FactoriedAllRowsCursorGen(tc, 0, Direction.NONE, queryScope);
            return finish(new ObjectQueryCursor(tc, ctxt, gen, where), sort);
        }

        @Override
        public String toString() {
            return "scan all rows" + (where == null ? "" : " where " + where.getStringRep());
        }
    }

    /** Looks the rows up by the values of all the key fields of one index. */
    private static final class EqualityPlan implements QueryPlan {
        private final RangeBound key;
        private final TableIndex index;
        private final CExpr rest;
        private final OrderDefinition sort;
        private final QueryTypecheckInfo.QueryScope queryScope;

        EqualityPlan(PlannableTable pt, TableIndex index, RangeBoundSpec[] specs, CExpr rest, OrderDefinition sort,
                     QueryTypecheckInfo.QueryScope queryScope) {
            // The lookup key is built once when the plan is made and reused on every execute.
            this.key = new RangeBound(pt, index, specs);
            this.index = index;
            this.rest = rest;
            this.sort = sort;
            this.queryScope = queryScope;
        }

        @Override
        public QueryCursor execute(TableConsumerGen tc, CursorContext ctxt) {
            // The cursor is given the index's own number, not its position in the list.
            TableCursorGen gen = new FactoriedEqualsCursorGen(tc, index.getNumber(), key.getRowPopulator(tc), queryScope);
            return finish(new ObjectQueryCursor(tc, ctxt, gen, rest), sort);
        }

        @Override
        public String toString() {
            return "look up by index " + index.getNumber() + (rest == null ? "" : " where " + rest.getStringRep());
        }
    }

    /** Reads the rows between two bounds of an ordered index. */
    private static final class RangePlan implements QueryPlan {
        private final RangeBound lower;
        private final RangeBound upper;
        private final TableIndex index;
        private final CExpr rest;
        private final OrderDefinition sort;
        private final QueryTypecheckInfo.QueryScope queryScope;

        RangePlan(PlannableTable pt, TableIndex index, RangeBoundSpec[] lower, RangeBoundSpec[] upper, CExpr rest,
                  OrderDefinition sort, QueryTypecheckInfo.QueryScope queryScope) {
            this.lower = new RangeBound(pt, index, lower);
            this.upper = new RangeBound(pt, index, upper);
            this.index = index;
            this.rest = rest;
            this.sort = sort;
            this.queryScope = queryScope;
        }

        @Override
        public QueryCursor execute(TableConsumerGen tc, CursorContext ctxt) {
            // Each bound passes its row populator and prefix length; rows are read with
            // Direction.NONE.
            TableCursorGen gen = new FactoriedRangeCursorGen(tc, index.getNumber(),
                    lower.getRowPopulator(tc), lower.getPrefixLength(),
                    upper.getRowPopulator(tc), upper.getPrefixLength(), Direction.NONE, queryScope);
            return finish(new ObjectQueryCursor(tc, ctxt, gen, rest), sort);
        }

        @Override
        public String toString() {
            return "range of index " + index.getNumber() + (rest == null ? "" : " where " + rest.getStringRep());
        }
    }
}
