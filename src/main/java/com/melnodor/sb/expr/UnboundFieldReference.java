/*
 * A single name with no children. Binding asks the context for the variable of that name.
 * Rendering substitutes an alias for the name when one is given, then passes it through
 * ExprUtil.handleExoticIdentifier.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;

import java.util.Collections;
import java.util.List;

/**
 * A bare name: a field, variable or constant visible in the context where it is bound.
 */
public class UnboundFieldReference extends UnboundExpr {

    private final LocatedString name;

    public UnboundFieldReference(LocatedString name) {
        super(name.getLocation(), Collections.<SBExpr>emptyList());
        this.name = name;
    }

    /** The name as written. */
    public LocatedString getFieldName() {
        return name;
    }

    /** A field selected by name keeps its name in the output. */
    @Override
    public AsTarget getTarget() {
        // A new target is built from the written name on each call; for example, selecting price
        // produces a field named price.
        return new NamedAsTarget(name);
    }

    @Override
    protected AggregateExpr constructBoundVersion(ExprContext ctxt, List<AggregateExpr> boundChildren)
        throws ExprException {
        // The context decides whether the name is a field, a variable or a constant.
        return ctxt.getVariable(name);
    }

    @Override
    protected String getStringRepImpl(LocatedStringMap aliases) {
        LocatedString alias = aliases == null ? null : aliases.get(name);
        return ExprUtil.handleExoticIdentifier((alias != null ? alias : name).toString());
    }

    @Override
    public SBExpr copyWithDifferentChildren(List<SBExpr> children) {
        // Children are ignored, since a name has none.
        return new UnboundFieldReference(name);
    }
}
