/*
 * Collects what typechecking learns about an aggregate operator: its window dimensions, aggregate
 * targets, group-by expressions, an optional where expression and a storage method. From these it
 * builds the output schema and a StreamSQL rendering. setupAggregate has to run before
 * createOutputSchema and getAggTargets, and before StreamSQL generation when no target list was
 * given, because it is what fills the aggregate targets and schema fields. printStreamSQLImpl
 * hands an AggregateGenerateSSQL to the superclass. Its generate prints one CREATE WINDOW per
 * dimension through printDimension, then SELECT, FROM with the window names, an optional GROUP BY,
 * and INTO.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.WindowDimension;
import com.melnodor.sb.ir.MultiplicityIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operators.AggregateGenerator;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.WarningCollector;
import com.melnodor.sb.streamsql.SSQLUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Warning;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AggregateTypecheckInfo extends TypecheckInfo
{
    /** Group-by expressions; null when there are none */
    private CExprList groupByExprs = null;

    /**
     * Holds its own copy of the constructor's list, so later edits to the caller's list do not
     * change the windows printed or added to a context.
     */
    private final List<WindowDimension> dimensions = new ArrayList<WindowDimension>();

    /** Extracted aggregate expressions */
    private List<TargetedExpr> aggTargets;

    /**
     * Filled by setupAggregate with one field per aggregate target, in target order.
     * createOutputSchema turns it into the output schema.
     */
    private final List<Schema.Field> outputSchemaFields = new ArrayList<Schema.Field>();
    /**
     * Optional filter expression; it is only stored and returned by setWhere and getWhere.
     */
    private CExpr where;
    private final StorageMethod storageMethod;

    // for GenerateSSQL
    private final TargetList targets;
    /**
     * Only consulted when targets is non-null. When true, group-by expressions are printed ahead
     * of the target list in the SELECT clause.
     */
    private final boolean includeGroupByExprs;


    /** Keeps the window dimensions and the targets used when generating StreamSQL;
     *  includeGroupBy prints the group-by expressions before the targets */
    public AggregateTypecheckInfo(final List<WindowDimension> dimensions,
                                  final TargetList tl,
                                  final boolean includeGroupBy,
                                  final StorageMethod storageMethod)
    {
        this.dimensions.addAll(dimensions);
        targets = tl;
        includeGroupByExprs = includeGroupBy;
        this.storageMethod = storageMethod;
    }

    /**
     * With no target list, generate prints the aggregate targets instead, so setupAggregate must
     * have run before StreamSQL is produced.
     */
    public AggregateTypecheckInfo(final List<WindowDimension> dimensions,
                                  final StorageMethod storageMethod)
    {
        this.dimensions.addAll(dimensions);
        targets = null;
        includeGroupByExprs = false;
        this.storageMethod = storageMethod;
    }

    @Override
    public void checkForWarningsFromConcurrencySettings(ModuleDispatchDescriptor mdd, WarningCollector wc)
    {
        // Warns only when there is a group-by and the module is not SINGLE multiplicity. Every
        // port descriptor is visited, but only round robin and broadcast dispatch add a warning,
        // so each such port adds one warning at the module's location.
        if (doGroupBy() && mdd.getMultiplicityType() != MultiplicityIr.MultiplicityType.SINGLE) {
            for (final ModuleDispatchDescriptor.PortDispatchDescriptor d: mdd.getPortDescriptors()) {
                d.visit(new ModuleDispatchDescriptor.PortDispatchVisitor<RuntimeException>() {
                    @Override
                    public void visitSingleton(ModuleDispatchDescriptor.SingletonStreamDispatch disp) throws RuntimeException {}
                    @Override
                    public void visitBasicOutput(ModuleDispatchDescriptor.BasicOutputStreamDispatch disp) throws RuntimeException {}
                    @Override
                    public void visitBasicInputTable(ModuleDispatchDescriptor.BasicInputTableDispatch disp) throws RuntimeException {}
                    @Override
                    public void visitBasicOutputTable(ModuleDispatchDescriptor.BasicOutputTableDispatch disp) throws RuntimeException {}
                    @Override
                    public void visitNumerical(ModuleDispatchDescriptor.NumericalStreamDispatch disp) throws RuntimeException {}
                    @Override
                    public void visitName(ModuleDispatchDescriptor.NameStreamDispatch disp) throws RuntimeException {}

                    @Override
                    public void visitRoundRobin(ModuleDispatchDescriptor.RoundRobinStreamDispatch disp)
                        throws RuntimeException
                    {
                        wc.addWarning(Warning.WarningKind.CONCURRENCY,
                                     mdd.getLocation(),
                                     "A round robin dispatch style with a group-by may " +
                                     "create multiple groups with the same group-by key " +
                                     "in separate parallel threads.  Consider using a " +
                                     "numeric dispatch based on the group-by key instead.");
                    }

                    @Override
                    public void visitBroadcast(ModuleDispatchDescriptor.BroadcastStreamDispatch disp)
                        throws RuntimeException
                    {
                        wc.addWarning(Warning.WarningKind.CONCURRENCY,
                                     mdd.getLocation(),
                                     "A broadcast dispatch style with a group-by will create " +
                                     "identical groups in each parallel thread.  " +
                                     "Consider using a numeric dispatch based on the " +
                                     "group-by key instead.");
                    }
                });
            }
        }
    }

    public boolean doGroupBy()
    {
        // True only after setupAggregate received a non-empty group-by list.
        return groupByExprs != null;
    }

    public Collection<WindowDimension> getDimensions() {
        return Collections.unmodifiableCollection(dimensions);
    }

    public void addDimensionsToContext(AggregateContext ctxt)
    {
        for (WindowDimension d : dimensions) {
            ctxt.addDimension(d);
        }
    }

    /** Returns a list mirroring the aggregate expressions in the targets. */
    public List<TargetedExpr> getAggTargets()
    {
        // Before setupAggregate runs aggTargets is null, and Collections.unmodifiableList throws
        // NullPointerException on null.
        return Collections.unmodifiableList(aggTargets);
    }

    /** Returns the list of group-by expressions */
    public CExprList getGroupByExprs()
    {
        // Null when there is no group-by, never an empty list.
        return groupByExprs;
    }

    /** Returns the nth group by expression */
    public CExpr getGroupByExpr(int i)
    {
        // Requires doGroupBy() to be true; otherwise groupByExprs is null and this call fails.
        return groupByExprs.get(i);
    }

    /** Returns the group-by expression number of expr, or -1 if no match is found */
    public int groupByExprNumber(final AggregateExpr expr)
    {
        // Matches on name only, and the first match wins. For example, with group-by names a and
        // b, an expression named b returns 1, and one named c returns -1.
        int i = 0;
        if (groupByExprs == null) {
            return -1;
        }
        for (CExpr group : groupByExprs)
        {
            if (expr.getName().equals(group.getName())) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /** Creates the output schema from the fields of the aggregate targets.
     *  An invalid schema is reported as a TypecheckException.
     *  @param loc Location to use when attributing a TypecheckException
     */
    public void createOutputSchema(final LocatedItem loc)
        throws TypecheckException
    {
        try {
            Schema outputSchema = new Schema(null, outputSchemaFields);
            setOutputSchema(outputSchema);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the Schema constructor is reported as a typecheck
            // error tied to loc.
            throw new TypecheckException(loc, e);
        }
    }

    /** Records the aggregate targets and their output fields, as well as the
     *  group by expressions when present.
     */
    public void setupAggregate(List<TargetedExpr> aggTargets,
                               List<? extends CExpr> groupByExprs) throws TypecheckException
    {
        this.aggTargets = aggTargets;

        for (TargetedExpr entry : aggTargets) {
            // Each field takes the target's type and the target's name.
            outputSchemaFields.add(entry.getType().toField(entry.getNameString()));
        }
        // An empty list is stored as null, so doGroupBy and the null checks elsewhere treat "no
        // group-by" the same way.
        this.groupByExprs = !Util.isEmpty(groupByExprs)
                          ? new CExprList(groupByExprs)
                          : null;
    }


    private static void printWindowIdentifier(CharSequence seq, SQLRep rep)
    {
        // A reserved name n is printed as _n, with a line warning. Both CREATE WINDOW and the FROM
        // list go through this method, so the two spellings always agree.
        if (SSQLUtil.isReservedWord(seq.toString())) {
            rep.addLineWarning("Protecting a window name with a leading underscore; " +
                               "calls to openval and closeval may need adjustment");
            rep.print("_" + seq);
        } else {
            rep.print(seq.toString());
        }
    }

    @Override
    protected void printStreamSQLImpl(final SQLRep rep, final Operator operator)
      throws NoSQLRepException
    {
        // Window and SELECT text come from AggregateGenerateSSQL.generate.
        printStreamSQLHonorKeywords(new AggregateGenerateSSQL(rep, operator, this));
    }

    private void printDimension(SQLRep rep, Operator operator, WindowDimension absDim)
    {
        if (absDim instanceof WindowDimension.Dimension)
        {
            final WindowDimension.Dimension dim = (WindowDimension.Dimension) absDim;
            boolean validAlways = false;
            Interval emit = null;
            // Chooses the VALID clause. An emit equal to the size, compared as typecheck-evaluated
            // intervals, prints nothing. A tuple window emitting every 1 tuple prints VALID
            // ALWAYS. Any other emit prints VALID EVERY. For example, size 10 with emit 10 gives
            // no clause, and size 10 with emit 5 gives VALID EVERY.
            if (dim.hasEmit())
            {
                if (!dim.hasSize()
                   || dim.getEmit().getIntervalEvaluatedForTypecheck()
                         .compareTo(
                         dim.getSize().getIntervalEvaluatedForTypecheck()) != 0)
                {
                    // a tuple window that emits on every tuple is valid always
                    if (dim instanceof WindowDimension.TupleDimension &&
                       dim.getEmit().getIntervalEvaluatedForTypecheck()
                            .compareTo(new Interval.LongInterval(Location.NOWHERE, 1L)) == 0)
                    {
                        validAlways = true;
                    } else {
                        emit = dim.getEmit().getIntervalEvaluatedForTypecheck();
                    }
                }
            }
            // A sized window always prints an ADVANCE clause, written as ADVANCE null when no
            // advance is set.
            if (dim.hasSize()) {
                rep.print("SIZE ").printIntervalExpr(dim.getSize()).print(" ");
                if (dim.hasAdvance()) {
                    rep.print("ADVANCE ").printIntervalExpr(dim.getAdvance()).print(" ");
                } else {
                    rep.print("ADVANCE null ");
                }
            } else if (!dim.hasEmit()) {
                rep.print(" VALID EVERY ? "); // nothing to tick this window
                rep.addLineWarning("Infinite windows without emit intervals are not supported " +
                                   "in StreamSQL; please fill out a validity interval for this window.");
            }
            dim.printStreamSQLType(rep, operator);
            // PARTIAL appears only when it differs from the dimension's default: a bare PARTIAL
            // for true, PARTIAL FALSE for false.
            if (dim.doPartial() != dim.getPartialDefault()) {
                rep.print(" PARTIAL ");
                if (!dim.doPartial()) {
                    rep.print("FALSE ");
                }
            }
            if (validAlways) {
                rep.print(" VALID ALWAYS");
            } else if (emit != null) {
                // Prints the emit expression as written; the evaluated emit variable only decides
                // that this clause is needed.
                rep.print(" VALID EVERY ").printIntervalExpr(dim.getEmit());
            }
            if (dim.hasOffset()) {
                rep.print(" OFFSET ").printIntervalExpr(dim.getOffset());
            }
        }
        else if (absDim instanceof WindowDimension.PredicateDimension)
        {
            final WindowDimension.PredicateDimension dim = (WindowDimension.PredicateDimension) absDim;
            // Each of the OPEN ON, EMIT ON and CLOSE ON clauses is printed only when its predicate
            // is set.
            rep.print("PREDICATE ");
            if (dim.getOpen() != null) {
                rep.print("OPEN ON ").print(dim.getOpen(), operator).print(" ");
            }
            if (dim.getEmit() != null) {
                rep.print("EMIT ON ").print(dim.getEmit(), operator).print(" ");
            }
            if (dim.getClose() != null) {
                rep.print("CLOSE ON ").print(dim.getClose(), operator);
            }
        }
        else
        {
            // Any other dimension kind produces a warning in place of window text.
            rep.warn("Cannot convert dimension: " + absDim.getName());
        }
    }


    /**
     * Inner class, so generate reads the enclosing instance's dimensions, targets and group-by
     * fields directly.
     */
    private class AggregateGenerateSSQL extends GenerateSSQL<AggregateTypecheckInfo> {

        public AggregateGenerateSSQL(SQLRep rep, Operator op, AggregateTypecheckInfo typecheckInfo)
        {
            super(rep, op, typecheckInfo);
        }

        @Override
        public void generate() throws NoSQLRepException
        {
            // window
            for (WindowDimension dim : dimensions)
            {
                // One statement per dimension, in list order.
                rep.print("CREATE WINDOW ");
                printWindowIdentifier(dim.getName(), rep);
                rep.print("(");
                printDimension(rep, operator, dim);
                rep.println(");");
            }

            // select
            rep.println("SELECT ");
            // first stays true unless at least one group-by expression was printed, so a
            // separating comma is written only when both group-by expressions and targets appear.
            if (targets != null) {
                boolean first = true;

                if (includeGroupByExprs && groupByExprs != null)
                {
                    rep.increaseIndent();
                    for (CExpr gbExpr : groupByExprs)
                    {
                        if (!first) {
                            rep.println(", ");
                        }
                        first = false;
                        rep.print(gbExpr, operator);
                    }
                    rep.decreaseIndent();
                }

                if (!targets.isEmpty() && !first) {
                    rep.println(", ");
                }

                rep.printTargetList(targets, operator);
            } else {
                // Without a target list, the aggregate targets are printed comma-separated in
                // their stored order.
                rep.increaseIndent();
                for (int i = 0; i < aggTargets.size(); i ++)
                {
                    if (i != 0) {
                        rep.println(", ");
                    }
                    TargetedExpr aggEntry = aggTargets.get(i);
                    rep.print(aggEntry, operator);
                }
                rep.decreaseIndent();
            }
            rep.println();
            // The FROM source is followed by the bracketed, comma-separated window names, for
            // example [w1, w2].
            rep.printFrom(operator).print("[");
            Iterator<WindowDimension> dimIter = dimensions.iterator();
            while (dimIter.hasNext())
            {
                printWindowIdentifier(dimIter.next().getName(), rep);
                if (dimIter.hasNext())
                {
                    rep.print(", ");
                }
            }
            rep.println("]");
            // The GROUP BY clause is printed only when group-by expressions exist.
            if (!Util.isEmpty(groupByExprs)) {
                rep.print("GROUP BY ").print(groupByExprs, operator).println();
            }
            rep.printInto(operator);
        }
    }

    public void setWhere(CExpr where)
    {
        this.where = where;
    }

    public CExpr getWhere()
    {
        return where;
    }

    @Override
    public OpGenerator createGenerator()
    {
        // Returns a new generator on each call.
        return new AggregateGenerator();
    }

    @Override
    public StorageMethod getDataStorageMethod()
    {
        // Returns the storage method given to the constructor.
        return storageMethod;
    }
}
