/*
 * Represents a named constant whose value comes from an expression, and hands out references that
 * read that expression each time they are evaluated. The constructor tells the superclass whether
 * a runtime setting may overwrite the constant: function-typed expressions qualify, as do the six
 * types in OVERWRITABLE_TYPES, and any other type does not. When used, a reference marks the
 * constant as used and records it with a usage collector if one is given.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LocatedString;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The App representation of a <code>CREATE CONSTANT</code> statement.
 */
public class ConstantItem extends ConstantNamedSchemaItem {
    /**
     * Types where if a runtime setting changes the value of these constants you
     * can overwrite them.
     */
    private static final Set<CType> OVERWRITABLE_TYPES;

    static {
        // Example: an INT or STRING constant is overwritable, while a constant of a type outside
        // this set is fixed unless its type is a function.
        HashSet<CType> fixedTypes = new HashSet<CType>(Arrays.asList(
            CType.INT,
            CType.DOUBLE,
            CType.BOOL,
            CType.STRING,
            CType.LONG,
            CType.TIMESTAMP));
        OVERWRITABLE_TYPES = fixedTypes;
    }

    /**
     * @param ownerApp the {@link App} containing this item
     * @param name the name 
     * @param expr the expression
     * @param handle the {@link TupleHandle} for the item
     */
    public ConstantItem(App ownerApp, LocatedString name, CExpr expr, TupleHandle handle) {
        super(ownerApp,
              name,
              expr,
              handle,
              expr.getType().isFunction() || OVERWRITABLE_TYPES.contains(expr.getType()));
    }

    public ConstantItem(App ownerApp, LocatedString name, CExpr expr) {
        // When no handle is given, one is made from the constant's name with a Constant_ prefix.
        this(ownerApp, name, expr, new TupleHandle("Constant_" + name));
    }

    @Override
    public String describe() {
        return expr.getStringRep();
    }

    @Override
    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext) throws E {
        visitor.visitConstant(this, visitContext);
    }

    @Override
    public String describeType() {
        return "constant";
    }

    @Override
    protected void recordUse(ExprUsageCollector collector) {
        // Skipped when no collector is supplied, so callers may pass null.
        if (collector != null) {
            collector.recordUse(ExprUsageCollector.Type.CONSTANT, this);
        }
    }

    @Override
    public TupleFieldRef getReference() {
        // Each call builds a new reference of the expression's type, bound to this item's handle
        // and name.
        return new TupleFieldRef(expr.getType(), handle, getName()) {
            @Override
            public boolean allowLiteralsFolding() {
                // Returning false keeps the reference from being folded into a literal, so its
                // value comes from calculateCurrentValue on each evaluation.
                return false;
            }

            @Override
            public boolean isCacheable() {
                return ConstantItem.this.expr.isCacheable();
            }

            @Override
            public boolean isStaticallyEvaluatable() {
                return ConstantItem.this.expr.isStaticallyEvaluatable();
            }

            @Override
            protected Object calculateCurrentValue(RuntimeEnv env) throws EvalException, ExprException {
                return ConstantItem.this.expr.getCurrentValue(env);
            }

            @Override @SuppressWarnings("deprecation")
            public void markUsed(ExprUsageCollector collector) {
                // Marks the constant itself as used and then records the use with the collector,
                // if one is given.
                ConstantItem.this.markUsed();
                ConstantItem.this.recordUse(collector);
            }
        };
    }
}
