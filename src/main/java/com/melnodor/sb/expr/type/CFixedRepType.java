/*
 * Base for types whose value has a fixed set of component classes. Comparison and hashing generate
 * calls to static compareTo and hashCode methods on the util class that each subclass returns from
 * getUtilClass.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.DataType;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.util.Util;

/**
 *  Represents a CType that has one CT per DataType.
 */
public abstract class CFixedRepType extends CType {
    public CFixedRepType(Class valueClass, DataType dataType, Class[] classes) {
        super(valueClass, dataType, classes);
    }

    public abstract Class<?> getUtilClass();

    @Override
    public final Expr compareToExpr(CValue lft, CValue rgt, GenerationContext genCtxt) {
        // The arguments are all left components followed by all right components; for a
        // one-component double this becomes compareTo(l0, r0).
        return new StaticMethodCall(getUtilClass(), "compareTo",
                Util.concat(lft.componentRefs(), rgt.componentRefs()));
    }

    @Override
    public final Expr hashExpr(IStmtContainer block, CValue value) {
        return new StaticMethodCall(getUtilClass(), "hashCode", value.componentRefs());
    }

    @Override
    public void setNullWithoutInitializing(IStmtContainer block, CLValue value) {
        // For these types, setting null without initializing does the same as a normal setNull.
        setNull(block, value);
    }
}
