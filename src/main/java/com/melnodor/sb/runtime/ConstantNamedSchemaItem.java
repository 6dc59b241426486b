/*
 * Holds a named constant expression with its tuple handle and overwriteable flag, and exposes it
 * to other expressions through the inner SchemaConstructor reference. When the reference is marked
 * used, it marks the owning item and lets the subclass record the use. When it is inlined, it
 * builds a tuple of the constant's schema from the given fields. Its static-evaluation, purity and
 * cacheability answers, and its current value, come from the owning item's expression. Subclasses
 * supply recordUse and getReference.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CTupleExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.Inlineable;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LocatedString;

import java.util.Arrays;

public abstract class ConstantNamedSchemaItem extends PortableItem {
    protected final CExpr expr;
    protected final TupleHandle handle;
    
    private final boolean overwriteable;
    
    /**
     * Non-static inner class, so each reference is bound to the item that created it and reads
     * that item's expr.
     */
    public final class SchemaConstructor extends TupleFieldRef implements Inlineable {
        
        public SchemaConstructor(CType type, TupleHandle handle, String name) {
            super(type, handle, name);
        }

        @Override
        public void markUsed(ExprUsageCollector keyFields) {
            // The item is marked used before the subclass's recordUse receives the collector.
            ConstantNamedSchemaItem.this.markUsed();
            ConstantNamedSchemaItem.this.recordUse(keyFields);
        }

        @Override
        public CExpr inline(int argc, AggregateExpr... fields) {
            // The schema comes from the return type of the complete data type built from this
            // reference's type.
            Schema s = this.getType().createCompleteDataType().getReturnType().getSchema();
            // With no arguments the fields are ignored and the result is the null value of the
            // tuple type for schema s.
            if (argc == 0) {
                return CTupleType.forSchema(s).createNullValue();
            }
            return new CTupleExpr(this.getLocation(), s, Arrays
                    .asList(fields));
        }
        
        @Override
        public boolean isStaticallyEvaluatable() {
            // True when the constant's expression can be evaluated statically; otherwise the plain
            // field-reference answer decides.
            if (ConstantNamedSchemaItem.this.expr.isStaticallyEvaluatable()) {
                return true;
            }
            return super.isStaticallyEvaluatable();
        } 
        
        @Override public boolean isPurelyFunctional() {
            return ConstantNamedSchemaItem.this.expr.isPurelyFunctional();
        }   
        
        @Override public boolean isCacheable() {
            return ConstantNamedSchemaItem.this.expr.isCacheable();
        } 
                
        /**
         * The value is the constant expression's current value in env, not a field read through
         * the handle.
         */
        protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
            return ConstantNamedSchemaItem.this.expr.getCurrentValue(env);
        }
    }
    
    public ConstantNamedSchemaItem(App ownerApp, LocatedString name, CExpr expr, TupleHandle handle, boolean overwriteable) {
        // Passes null as the third PortableItem argument.
        super(ownerApp, name, null);
        
        // Checked only when assertions are enabled; the expression must have a string form.
        assert expr.getStringRep() != null;
        
        this.expr = expr;
        this.handle = handle;
        this.overwriteable = overwriteable;
    }
    
    public ConstantNamedSchemaItem(App ownerApp, LocatedString name, CExpr expr, TupleHandle handle) {
        // Items are not overwriteable unless a constructor says so.
        this(ownerApp, name, expr, handle, false);
    }

    public ConstantNamedSchemaItem(App ownerApp, LocatedString name, CExpr expr, boolean overwriteable) {
        // The default handle is named "Constant_" followed by the string form of the name.
        this(ownerApp, name, expr, new TupleHandle("Constant_"+name), overwriteable);
    }

    public ConstantNamedSchemaItem(App ownerApp, LocatedString name, CExpr expr) {
        this(ownerApp, name, expr, false);
    }

    public CExpr getExpr() {
        return expr;
    }

    public boolean isOverwriteable() {
        return overwriteable;
    }

    public TupleHandle getTupleHandle() {
        return handle;
    }

    @Override
    public String toString() {
        return "(" + this.getName() + " : " + getExpr() + ")";
    }
    
    protected abstract void recordUse(ExprUsageCollector uses);
    
    public abstract TupleFieldRef getReference();
}
