/*
 * Stands for an unbound capture expression with no children whose value is null. Binding turns it
 * into a captured value whose capture type takes the stored name, whose generated code is CG.Null
 * and whose runtime value is null, and both the bound and unbound forms print as "@name()".
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.expr.type.CCaptureType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;

import java.util.Collections;
import java.util.List;

/**
 * Unbound form of a capture expression whose value is null.
 */
public class UnboundCaptureNull extends UnboundExpr {

    private final LocatedString name;

    public UnboundCaptureNull(LocatedString name) throws ExprException {
        super(name.getLocation(), Collections.<SBExpr>emptyList());
        this.name = name;
    }
    
    @Override
    protected AggregateExpr constructBoundVersion(ExprContext ctxt, List<AggregateExpr> boundChildren) throws ExprException {
        // The bound children go unused, since the constructor passes an empty child list; the
        // anonymous subclass fixes the printed form and makes the runtime value null.
        return new CCapturedValue(getLocation(), new CCaptureType(Loc.unwrap(name)), CG.Null) {
            @Override
            protected String getStringRepImpl() {
                return "@" + LocUtil.unwrap(UnboundCaptureNull.this.name) + "()";
            }
            @Override
            protected Object calculateCurrentValue(RuntimeEnv env) {
                return null;
            }
        };
    }

    @Override
    protected String getStringRepImpl(LocatedStringMap aliases) {
        return "@" + LocUtil.unwrap(name) + "()";
    }

    @Override
    public SBExpr copyWithDifferentChildren(List<SBExpr> children) throws ExprException {
        // The given children are ignored and a new expression is built from the same name.
        return new UnboundCaptureNull(this.name);
    }

}
