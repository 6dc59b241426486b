package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.op.COpTable;
import com.melnodor.sb.expr.type.CBuiltinType;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

/**
 * Represents a builtin function on the expression tree. Its type is a
 * CBuiltinType that keeps the builtin's name as a string together with
 * the table of functions.
 */
public class CBuiltinFunction extends CExpr {
    private LocatedString key;

    protected CBuiltinFunction(LocatedString key, COpTable<String> functions) {
        // The key is cast to Loc and unwrapped to its String name, so a key that is not a Loc
        // throws ClassCastException.
        super(key.getLocation(), new CBuiltinType(functions, (String) Loc.unwrap((Loc) key)));
        this.key=key;
    }

    public LocatedString getKey() {
        return key;
    }

    @Override
    protected String getStringRepImpl() {
        return key.toString();
    }

    @Override
    public boolean isStaticallyEvaluatable() {
        return true;
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    @Override
    public CBuiltinFunction copyWithDifferentChildren(List<AggregateExpr> children) {
        // A builtin has no children, so the same instance is returned.
        return this;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        // The value carries only the runtime-environment expression.
        return new CBuiltinValue(genCtxt.getRuntimeEnv());
    }

    public class CBuiltinValue extends CValue {
        private final Expr runtimeEnv;

        // Value of the builtin's CBuiltinType, carrying the runtime
        // environment expression; it has no component refs.
        protected CBuiltinValue(Expr runtimeEnv) {
            super(CBuiltinFunction.this.getLocation(), CBuiltinFunction.this.getType());
            this.runtimeEnv = runtimeEnv;
        }

        @Override
        public Expr componentRef(int i) {
            // Any component index throws.
            throw new IllegalArgumentException("builtin value has no refs");
        }

        @Override
        protected String getStringRepImpl() {
            return CBuiltinFunction.this.getStringRep();
        }

        public Expr getRuntimeEnv() {
            return runtimeEnv;
        }
    }
}
