package com.melnodor.sb.expr;

import com.melnodor.sb.expr.op.COpTable;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An extension of an ExprContext which is used for typechecking windowing and
 * aggregation operations.
 * The purpose of this context is to track which expressions are constant within
 * an aggregate window and the window dimensions, so that aggregate expressions
 * can be validated.
 */
public class AggregateContext extends ExprContext
{
    // The set of expressions which are constant within the bounds of the aggregate window.
    private final Set<HashHolder> constantsForAggWindow = new HashSet<HashHolder>();
    /**
     * Window dimensions keyed by name. Adding a second dimension with the same name replaces the
     * first.
     */
    private final Map<LocatedString, WindowDimension> dimensions = new HashMap<LocatedString, WindowDimension>();


    /**
     * Construct the base aggregate context from a TypecheckEnv.
     * @param env
     */
    public AggregateContext (TypecheckEnv env)
    {
        super (env);
    }

    /**
     * Construct a new aggregate context which gets all of the dynamic
     * variable fields from its enclosing context as constants.
     * @param parent
     */
    public AggregateContext (ExprContext parent)
    {
        // Dynamic variables and constants are copied before they are marked, so the parent's
        // dynamic fields count as constant inside this window. Parent window constants and
        // dimensions are copied into this context's own collections.
        super (parent);
        copyDynamicVariables (parent);
        copyConstants (parent);
        markDynamicVariablesConstant ();
        // If we are inheriting from an aggregate context, make sure that
        // we add any constants (and dimensions), too
        if (parent instanceof AggregateContext) {
            AggregateContext aggParent = (AggregateContext) parent;
            constantsForAggWindow.addAll (aggParent.constantsForAggWindow);
            dimensions.putAll(aggParent.dimensions);
        }
    }

    /**
     * Construct a new aggregate context
     * @param parent
     */
    public AggregateContext(ExprContext parent, boolean isPreCtxt) {
        // Same as the one-argument constructor, with isPreCtxt passed to ExprContext.
        super(parent, isPreCtxt);
        copyDynamicVariables(parent);
        copyConstants(parent);
        markDynamicVariablesConstant();
        // If we are inheriting from an aggregate context, make sure that
        // we add any constants (and dimensions), too
        if (parent instanceof AggregateContext) {
            AggregateContext aggParent = (AggregateContext) parent;
            constantsForAggWindow.addAll(aggParent.constantsForAggWindow);
            dimensions.putAll(aggParent.dimensions);
        }
    }


    /**
     * Create a child aggregate context.
     * @param inheritWarningCollector Copy the message collector (and any messages already generated) to the new context
     * @param copyVars Copy all dynamic and local variables to the new context
     * @return an aggregate context which will be used to typecheck another aggregate
     *         operation.
     */
    @Override
    public ExprContext createChidContext(boolean isPreCtxt, boolean inheritWarningCollector, boolean copyVars)
    {
        // A child of an aggregate context is always an AggregateContext, so window constants and
        // dimensions reach nested aggregates.
        ExprContext ret = new AggregateContext(this, isPreCtxt);
        setupChildContext(inheritWarningCollector, copyVars, ret);
        return ret;
    }

    /**
     * When the constant is a plain field reference, that field is also marked constant for the
     * window so isConstant can find it.
     */
    @Override
    protected void addConstant (Var v)
    {
        super.addConstant (v);
        if (ExprUtil.unwrap(v.expr) instanceof TupleFieldRef) {
            TupleFieldRef tfr = (TupleFieldRef) ExprUtil.unwrap(v.expr);
            markVariableConstant(tfr);
        }
    }

    /**
     * Mark the variable as being constant within the bounds of the current window.
     * @param ref
     */
    public void markVariableConstant (final CExpr ref)
    {
        constantsForAggWindow.add (new HashHolder (ref));
    }

    /**
     * Mark all of the dynamic variables of the current context as being constant.
     */
    public void markDynamicVariablesConstant ()
    {
        for (Var dyn : this.dynVars.values ()) {
            markVariableConstant (dyn.expr.getInnerFieldReference ());
        }
    }

    /**
     * Mark all the fields representing a particular input tuple as constants
     * @param item any tuple item found in a context
     */
    public void markFieldReferencesConstant (final TupleItem item)
    {
        // Marks every field, under any top-level name, whose reference belongs to the same tuple
        // handle as item. A listed field that then fails to resolve is treated as an internal
        // error.
        TupleHandle th = item.getTupleHandle ();
        for (String tuple : this.getTopLevelNames ()) {
            String[] fields = this.getTupleVariables (tuple);

            for (int f = 0; f < fields.length; f++) {
                try {
                    TupleFieldRef tfr = getVariable (LocatedString.wrap (tuple), LocatedString.wrap (fields[f])).getInnerFieldReference ();
                    if (tfr != null && tfr.getTupleHandle ().equals(th)) {
                        markVariableConstant (tfr);
                    }
                } catch (ExprException e) {
                    throw new RuntimeException ("Expected field did not exist", e);
                }
            }
        }
    }

    /**
     * Uses the inner field reference when there is one; otherwise the whole expression is marked
     * constant.
     */
    public void markVariableConstant (final String qualifier, final String name)
    {
        try {
            CExpr e = getVariable (LocatedString.wrap (qualifier), LocatedString.wrap(name));
            TupleFieldRef tfr = e.getInnerFieldReference();
            if (tfr != null) {
                markVariableConstant (tfr);
            } else {
                constantsForAggWindow.add (new HashHolder (e));
            }
        } catch (ExprException e) {
            throw new RuntimeException (MessageFormat.format ("Internal error marking {0} as constant", name), e);
        }
    }

    /**
     * Determine if the AggregateExpr represents the expression or collection
     * of expressions that is constant within the bounds of the
     * aggregate.
     */
    private boolean isConstant(final AggregateExpr expr)
    {
        if (expr.getInnerFieldReference () != null) {
            return constantsForAggWindow.contains (new HashHolder (expr.getInnerFieldReference ()));
        }
        if (constantsForAggWindow.contains (new HashHolder (expr))) {
            return true;
        }
        if (constantsForAggWindow.contains (new HashHolder (expr.getUnwrappedVersion ()))) {
            return true;
        }
        for (AggregateExpr child : expr.getChildren ()) {
            if (!isConstant (child)) {
                return false;
            }
        }
        return true;
    }

    public AggregateExpr parseSimpleOrAggregate (final LocatedString exprString) throws ExprException
    {
        return ExprUtil.parseUnbound(exprString).bindSingle(this);
    }

    /**
     * Parse and validate a user-entered expression in this aggregate context.
     *
     * @param exprString the expression entered by the user to be parsed.
     * @return the parsed expression wrapped within a AggregateExpr proxy bound
     *         to this context
     * @throws ExprException if any kind of error occurs while parsing, or the
     *         expression is not a valid aggregate expression.
     */
    public AggregateExpr parseAggregate (final LocatedString exprString) throws ExprException
    {
        // The result is wrapped so it keeps the text the user entered as its string
        // representation.
        AggregateExpr ret = parseSimpleOrAggregate (exprString);
        if (isAggregateExpr(ret)) {
            return new CExprWithStringRep (ret, exprString);
        }
        throw new ExprException(ret, "Not a valid aggregate expression");
    }

    public void addDimension (WindowDimension d)
    {
        this.dimensions.put(d.getName(), d);
    }

    public WindowDimension[] getDimensions ()
    {
        return dimensions.values ().toArray(new WindowDimension[dimensions.size()]);
    }

    public WindowDimension getDimension (CharSequence name, Location loc)
    throws ExprException
    {
        WindowDimension ret = dimensions.get(LocatedString.wrap(name.toString ()));
        if (ret != null) {
            return ret;
        }
        throw new ExprException (loc,MessageFormat.format(
                    Messages.getString("AggregateContext.UndefinedDimensionException" //$NON-NLS-1$
                    ),name));
    }

    /**
     * Marks as constant every field in this context whose reference matches a group-by entry,
     * since a group shares one value for those fields.
     */
    public void addGroupByEntries (List<CExpr> groupEntries)
    {
        final HashSet<TupleFieldRef> group = new HashSet<TupleFieldRef>(groupEntries.size ());
        for (CExpr g : groupEntries) {
            TupleFieldRef ref = g.getInnerFieldReference();
            if (ref != null) {
                group.add(ref);
            }
        }

        for (String tuple : this.getTopLevelNames ()) {
            String[] fields = this.getTupleVariables (tuple);

            for (int f = 0; f < fields.length; f++) {
                try {
                    LocatedString qualifier = LocatedString.wrap (tuple);
                    LocatedString variable = LocatedString.wrap (fields[f]);
                    TupleFieldRef e = getVariableReference (qualifier, variable);
                    if (group.contains (e)) {
                        markVariableConstant (qualifier.getString (), variable.getString ());
                    }
                } catch (ExprException e) {
                    throw new RuntimeException ("Expected field didn't really exist", e);
                }
            }
        }
    }

    private TupleFieldRef getVariableReference (LocatedString qualifier, LocatedString name)
    throws ExprException
    {
        CExpr e = getVariable (qualifier, name);

        return e.getInnerFieldReference ();
    }

    @Override
    public COpTable<String> getFunctions() {
    	// Only the standard aggregate functions are looked up in this context.
    	return getTypecheckEnv().getStandardAggregates(); 
    }

    /**
     * Examines the given expression to determine if it contains valid aggregate
     * operations.
     * @param expr
     *            the possibly valid aggregate expression
     * @return true when the expression is a valid aggregate expression, else false.
     */
    public boolean isAggregateExpr(final AggregateExpr expr)
    {
        // Actual aggregate functions can't have aggregate children
        if (expr.isAggregateFunction ()) {
            for (final AggregateExpr child : expr.getChildrenArray()) {
                if (!child.isValidAggregateArgument()) {
                    return false;
                }
            }
            return true;
        } else {
            if (isConstant(expr)) {
                return true;
            } else if (expr.getChildCount() == 0) {
                return false;
            }
        }
        for (int i = 0; i < expr.getChildCount(); i++) {
            if (!isAggregateExpr(expr.getChild(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Examines the given expression to determine if it contains any aggregate
     * function.  Static, just loops over the children looking for any kind of aggregate.
     * @param expr The aggregate expression to examine.
     * @return true if there is an aggregate expression and false if there isn't.
     */
    public static boolean hasAnyAggregateExpr(final AggregateExpr expr)
    {
        // Actual aggregate functions can't have aggregate children
        if (expr.isAggregateFunction ()) {
            for (final AggregateExpr child : expr.getChildrenArray()) {
                if (!child.isValidAggregateArgument()) {
                    return false;
                }
            }
            return true;
        }
        for (int i = 0 ; i < expr.getChildCount () ; i++) {
            if (hasAnyAggregateExpr (expr.getChild (i))) {
                return true;
            }
        }
        return false;
    }
}
