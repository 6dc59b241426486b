/*
 * Carries a capture-typed value whose only component is the generated tuple expression.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.type.CCaptureType;
import com.melnodor.sb.util.Location;

public class CCapturedValue extends CValue {
    private final Expr tupleValue;

    public CCapturedValue(Location loc, CCaptureType type, Expr value) {
        super(loc, type);
        this.tupleValue = value;
    }

    /**
     * Index 0 returns the tuple expression; every other index throws a RuntimeException.
     */
    @Override
    public Expr componentRef(int i) {
        switch (i) {
        case 0:
            return tupleValue;
        default:
            throw new RuntimeException("We only have two components here");
        }
    }

    /**
     * Prints as an internal capture marker that includes the capture type's string form.
     */
    @Override
    protected String getStringRepImpl() {
        return "<internally generated capture: " + ((CCaptureType)getType()).toString() + ">";
    }
}
