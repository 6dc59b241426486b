/*
 * Represents the text base.name before binding. It has a single child, the base. Binding picks one
 * of two paths. If the base is a bare name that the context lists among its top-level names, the
 * pair becomes a qualified variable. Otherwise the base is bound like any child and
 * BoundMemberReference.validateAndCreate takes the member from the bound value.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;

import java.util.Collections;
import java.util.List;

/**
 * base.name: a field of a tuple, or a name qualified by the input (stream, table, handle) that
 * holds it.
 */
public class UnboundMemberReference extends UnboundExpr {

    private final LocatedString member;

    public UnboundMemberReference(SBExpr base, LocatedString member) {
        // The location spans from the start of the base to the end of the member name.
        super(Location.superSet(base, member), Collections.singletonList(base));
        this.member = member;
    }

    public SBExpr getBase() {
        return getChild(0);
    }

    /** The member keeps its name in the output. */
    @Override
    public AsTarget getTarget() {
        return new NamedAsTarget(member);
    }

    /**
     * A base that names a tuple of the context (an input, a table) makes a qualified reference;
     * any other base is bound as a tuple value and the field taken from it.
     */
    @Override
    public AggregateExpr bind(ExprContext ctxt) throws ExprException {
        SBExpr base = getBase();
        if (base instanceof UnboundFieldReference) {
            LocatedString qualifier = ((UnboundFieldReference) base).getFieldName();
            // A top-level name takes precedence over a field that has the same name. With in1 a
            // top-level name, in1.price becomes ctxt.getVariable(in1, price). If t is not
            // top-level, t.price binds t first and then selects price from it.
            if (ctxt.getTopLevelNames().contains(qualifier.toString())) {
                return ctxt.getVariable(qualifier, member);
            }
        }
        return super.bind(ctxt);
    }

    @Override
    protected AggregateExpr constructBoundVersion(ExprContext ctxt, List<AggregateExpr> boundChildren)
        throws ExprException {
        return BoundMemberReference.validateAndCreate(boundChildren.get(0), member);
    }

    @Override
    protected String getStringRepImpl(LocatedStringMap aliases) {
        // The base is printed at SELECTOR_WEIGHT, so a base that binds less tightly than a
        // selector gets parentheses before the dot.
        return childRep(getBase(), SELECTOR_WEIGHT, aliases) + "."
            + ExprUtil.handleExoticIdentifier(member.toString());
    }

    @Override
    public SBExpr copyWithDifferentChildren(List<SBExpr> children) {
        // Only the first child is read, because a member reference always has exactly one child.
        return new UnboundMemberReference(children.get(0), member);
    }
}
