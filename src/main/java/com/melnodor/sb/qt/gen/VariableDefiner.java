/*
 * Describes a generated argument holder with logical and physical forms; each form has a type, a
 * row schema and a tuple item, and its values are defined from an instance expression.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleItem;

public interface VariableDefiner {
    Type getArgumentType();
    Type getPhysicalArgumentType();
    void definePhysicalValues(GenerationContext genCtxt, Expr instance);
    void defineValues(GenerationContext genCtxt, Expr instance);
    
    Schema getRowSchema();
    Schema getPhysicalRowSchema();
    TupleItem getArgsTupleItem();
    TupleItem getPhysicalArgsTupleItem();
    
}
