/*
 * Holds an int literal: its generated code is the literal itself, its runtime value is the stored
 * int, and two such literals are equal as expressions only when the superclass agrees and the ints
 * match.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Location;

/**
 * Represents an <code>int</code> literal value in a parsed SB expression.
 */
public class CIntValue extends CSimpleValue {
    private final int value;

    public CIntValue(Location loc, int value) {
        super(loc, CType.INT, CG.literal(value));
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    protected String getStringRepImpl() {
        return Integer.toString(value);
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) {
        return value;
    }

    @Override
    public boolean isLiteral() {
        return true;
    }

    @Override
    public boolean exprEquals(TypedExpr o) {
        return o instanceof CIntValue && super.exprEquals(o) && ((CIntValue) o).value == value;
    }

    @Override
    public int exprHashCode() {
        // The XOR keeps equal literals hashing equally, as exprEquals requires; for example, a
        // base hash h and value 5 give h ^ 5.
        return super.exprHashCode() ^ value;
    }
}
