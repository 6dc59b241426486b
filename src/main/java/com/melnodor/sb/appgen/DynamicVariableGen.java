package com.melnodor.sb.appgen;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.CLValue;

import java.util.function.Supplier;

/**
 * Generates references to a field, selected either on a supplied object or
 * on an explicitly given containing object.
 */
class DynamicVariableGen {
    private final CFieldDecl currentValue;
    private final Supplier<Expr> objSupplier;

    /**
     * Wrap a CFieldDecl.
     *
     * @param currentValue the CFieldDecl to wrap
     * @param objSupplier supplier for the Expr the field is selected on
     */
    DynamicVariableGen(CFieldDecl currentValue, Supplier<Expr> objSupplier) {
        this.currentValue = currentValue;
        this.objSupplier = objSupplier;
    }

    /**
     * Returns a CLValue reference to the field, selected on the supplied object.
     *
     * @return the field reference
     */
    CLValue fieldRef() {
        // The supplier is called on every request, so the target object expression reflects the
        // caller's current context.
        return this.currentValue.select(this.objSupplier.get());
    }

    /**
     * Returns a CLValue reference to the field, selected on the given object.
     *
     * @param containingObj the containing object
     * @return the field reference
     */
    CLValue fieldRef(Expr containingObj) {
        // Bypasses the supplier and selects the field on the given object.
        return this.currentValue.select(containingObj);
    }
}
