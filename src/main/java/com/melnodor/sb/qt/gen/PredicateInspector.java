/*
 * Breaks a predicate apart for the planner. The constructor flattens nested ANDs into one list of
 * conjuncts. getComparisons scans that list for "field op value" forms on one tuple, splitEquality
 * uses those to pick a value for each key field of an index, and remainingWithout joins the unused
 * conjuncts back into one predicate. The static helpers work on any expression:
 * disjunctiveNormalForm expands ANDs over ORs up to a term limit, andTogether builds a left-deep
 * AND chain, and getTupleHandles collects the tuples an expression reads.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.op.CLogicalOp;
import com.melnodor.sb.expr.op.CRelExpr;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Takes a predicate apart for query planning: into the terms of its disjunctive normal form, and a
 * conjunction into the comparisons that an index can serve and the rest.
 */
public class PredicateInspector {

    /** Options of {@link PredicateInspector#disjunctiveNormalForm}. */
    public enum DNFOptions {
        /** Also split a membership test "x in (a, b)" into one term per member. */
        BREAK_CONTAINS
    }

    /** The conjuncts of the predicate inspected. */
    private final List<AggregateExpr> conjuncts = new ArrayList<AggregateExpr>();

    public PredicateInspector(CExpr predicate) {
        // A null predicate leaves the conjunct list empty, so getComparisons finds nothing and
        // remainingWithout returns null.
        if (predicate != null) {
            addConjuncts(predicate, conjuncts);
        }
    }

    /**
     * Flattens recursively from left to right, so both (a AND b) AND c and a AND (b AND c) give
     * [a, b, c]; any non-AND node, an OR included, is kept whole as one conjunct.
     */
    private static void addConjuncts(AggregateExpr e, List<AggregateExpr> out) {
        if (e instanceof CLogicalOp.And) {
            addConjuncts(e.getChild(0), out);
            addConjuncts(e.getChild(1), out);
        } else {
            out.add(e);
        }
    }

    /**
     * @return the handles of every tuple that expr reads fields of
     */
    public static Set<TupleHandle> getTupleHandles(AggregateExpr expr) {
        // A set, so a tuple read in several places appears only once.
        Set<TupleHandle> ret = new HashSet<TupleHandle>();
        for (TupleFieldRef ref : expr.subExprsOfType(TupleFieldRef.class)) {
            ret.add(ref.getTupleHandle());
        }
        return ret;
    }

    /**
     * @return the conjunction of exprs; null when there are none
     */
    public static CExpr andTogether(List<? extends AggregateExpr> exprs) {
        AggregateExpr ret = null;
        for (AggregateExpr e : exprs) {
            // Builds a left-deep chain: [a, b, c] gives (a AND b) AND c, a single element is
            // returned as is, and an empty list leaves ret null.
            ret = ret == null ? e : new CLogicalOp.And(Location.NOWHERE, ret, e);
        }
        return (CExpr) ret;
    }

    /**
     * @return the terms of expr's disjunctive normal form (an OR of ANDs), or expr alone if that
     *         would take more than limit terms
     */
    public static List<AggregateExpr> disjunctiveNormalForm(AggregateExpr expr, EnumSet<DNFOptions> options,
                                                            int limit) {
        // Past the limit the caller gets a one-element list holding the unexpanded expression
        // rather than null, so the result can always be iterated.
        List<AggregateExpr> ret = dnf(expr, limit);
        if (ret == null) {
            ret = new ArrayList<AggregateExpr>(1);
            ret.add(expr);
        }
        return ret;
    }

    /**
     * @return the terms, or null past limit
     */
    private static List<AggregateExpr> dnf(AggregateExpr e, int limit) {
        List<AggregateExpr> ret = new ArrayList<AggregateExpr>();
        if (e instanceof CLogicalOp.Or) {
            List<AggregateExpr> l = dnf(e.getChild(0), limit);
            // A null from either side means a sub-result already passed the limit, and it is
            // passed straight upward.
            List<AggregateExpr> r = dnf(e.getChild(1), limit);
            if (l == null || r == null) {
                return null;
            }
            ret.addAll(l);
            ret.addAll(r);
        } else if (e instanceof CLogicalOp.And) {
            List<AggregateExpr> l = dnf(e.getChild(0), limit);
            List<AggregateExpr> r = dnf(e.getChild(1), limit);
            if (l == null || r == null) {
                return null;
            }
            // Distributes AND over OR as a cross product: (a OR b) AND (c OR d) gives a AND c, a
            // AND d, b AND c and b AND d, four terms, each keeping the location of the original
            // AND.
            for (AggregateExpr a : l) {
                for (AggregateExpr b : r) {
                    ret.add(new CLogicalOp.And(e.getLocation(), a, b));
                }
            }
        } else {
            ret.add(e);
        }
        // Every node checks the size of its own result, so with limit 3 the example above returns
        // null even though each side has only two terms.
        return ret.size() > limit ? null : ret;
    }

    /**
     * The conjuncts that compare a field of the tuple th to a value not read from th, as
     * "field op value".
     */
    static final class Comparison {
        final String field;
        final RangeBoundSpec.Op op;
        final CExpr value;
        /**
         * The conjunct the comparison came from, kept so a caller can mark it as used.
         */
        final AggregateExpr conjunct;

        Comparison(String field, RangeBoundSpec.Op op, CExpr value, AggregateExpr conjunct) {
            this.field = field;
            this.op = op;
            this.value = value;
            this.conjunct = conjunct;
        }
    }

    /**
     * @return the comparisons of a field of th with a value not read from th, among the conjuncts
     */
    List<Comparison> getComparisons(TupleHandle th) {
        List<Comparison> ret = new ArrayList<Comparison>();
        for (AggregateExpr c : conjuncts) {
            RangeBoundSpec.Op op = opOf(c);
            if (op == null) {
                continue;
            }
            AggregateExpr l = c.getChild(0);
            AggregateExpr r = c.getChild(1);
            // The field-on-the-left form is tried first. The other side must not read th, must be
            // a CExpr and must have the same type as the field, so x == y with both fields from th
            // is skipped.
            if (isFieldOf(l, th) && !getTupleHandles(r).contains(th) && r instanceof CExpr
                    && l.getType().equals(r.getType())) {
                ret.add(new Comparison(((TupleFieldRef) l).getFieldName(), op, (CExpr) r, c));
            } else if (isFieldOf(r, th) && !getTupleHandles(l).contains(th) && l instanceof CExpr
                    && l.getType().equals(r.getType())) {
                // With the field on the right the operator is mirrored, so 5 < x is recorded as x
                // GT 5.
                ret.add(new Comparison(((TupleFieldRef) r).getFieldName(), flip(op), (CExpr) l, c));
            }
        }
        return ret;
    }

    /**
     * @return the conjuncts other than those given, and'ed together; null if none
     */
    CExpr remainingWithout(Set<AggregateExpr> used) {
        List<AggregateExpr> rest = new ArrayList<AggregateExpr>();
        for (AggregateExpr c : conjuncts) {
            // The kept conjuncts stay in their original order; whether one counts as used is
            // decided by the given set, which compares by identity in splitEquality.
            if (!used.contains(c)) {
                rest.add(c);
            }
        }
        return andTogether(rest);
    }

    private static boolean isFieldOf(AggregateExpr e, TupleHandle th) {
        return e instanceof TupleFieldRef && ((TupleFieldRef) e).getTupleHandle().equals(th);
    }

    /**
     * Only the relational comparisons map to an operator; anything else gives null, and
     * getComparisons skips that conjunct.
     */
    private static RangeBoundSpec.Op opOf(AggregateExpr c) {
        if (c instanceof CRelExpr.Equal) {
            return RangeBoundSpec.Op.EQ;
        } else if (c instanceof CRelExpr.LT) {
            return RangeBoundSpec.Op.LT;
        } else if (c instanceof CRelExpr.LE) {
            return RangeBoundSpec.Op.LE;
        } else if (c instanceof CRelExpr.GT) {
            return RangeBoundSpec.Op.GT;
        } else if (c instanceof CRelExpr.GE) {
            return RangeBoundSpec.Op.GE;
        } else if (c.getClass() == CRelExpr.class) {
            // a rewritten comparison (copyWithDifferentChildren) is a plain CRelExpr; its flip is
            // of the class of the mirrored operator
            RangeBoundSpec.Op mirrored = opOf(((CRelExpr) c).flip());
            // Example: if the flipped comparison is an LT, the original one means GT.
            return mirrored == null ? null : flip(mirrored);
        }
        return null;
    }

    private static RangeBoundSpec.Op flip(RangeBoundSpec.Op op) {
        // EQ and every other operator, such as BEGIN and END, are returned unchanged as their own
        // mirror.
        switch (op) {
        case LT:
            return RangeBoundSpec.Op.GT;
        case LE:
            return RangeBoundSpec.Op.GE;
        case GT:
            return RangeBoundSpec.Op.LT;
        case GE:
            return RangeBoundSpec.Op.LE;
        default:
            return op;
        }
    }

    /**
     * An equality lookup on all the key fields of an index, and what the predicate asks beyond it.
     */
    public static final class EqSplit {
        private final CExpr[] fieldValues;
        private final CExpr remainingPredicate;

        EqSplit(CExpr[] fieldValues, CExpr remainingPredicate) {
            this.fieldValues = fieldValues;
            this.remainingPredicate = remainingPredicate;
        }

        /** The values of the key fields, in key order. */
        public CExpr[] getFieldValues() {
            // Returns a copy so callers cannot replace the stored values.
            return fieldValues.clone();
        }

        /** The rest of the predicate; null if nothing is left. */
        public CExpr getRemainingPredicate() {
            return remainingPredicate;
        }
    }

    /**
     * Splits the predicate into "key field == value" for each of the fields of index (read from
     * the tuple th) and the rest.
     *
     * @throws QueryPlanner.PlanFailedException if a key field is not compared for equality
     */
    public EqSplit splitEquality(TableIndex index, TupleHandle th, String[] keyFields)
            throws QueryPlanner.PlanFailedException {
        // Comparisons are gathered once and reused for every key field.
        List<Comparison> comparisons = getComparisons(th);
        CExpr[] values = new CExpr[keyFields.length];
        // Identity-based, so when two conjuncts are equal but distinct objects, only the one
        // actually matched is left out of the remainder.
        Set<AggregateExpr> used = Collections.newSetFromMap(new IdentityHashMap<AggregateExpr, Boolean>());
        for (int i = 0; i < keyFields.length; ++i) {
            for (Comparison c : comparisons) {
                // The first equality on the field in conjunct order wins; any later one stays in
                // the remainder.
                if (c.op == RangeBoundSpec.Op.EQ && c.field.equals(keyFields[i])) {
                    values[i] = c.value;
                    used.add(c.conjunct);
                    break;
                }
            }
            // Example: with key fields [a, b], the predicate a == 1 AND c > 2 fails here on b,
            // while a == 1 AND b == x AND c > 2 gives values [1, x] and remainder c > 2.
            if (values[i] == null) {
                throw new QueryPlanner.PlanFailedException(
                        Msg.format("Index {0} does not fit: field {1} is not compared for equality", index,
                                   keyFields[i]));
            }
        }
        return new EqSplit(values, remainingWithout(used));
    }
}
