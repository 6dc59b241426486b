/*
 * Defines the coalesce family of functions. score accepts argument lists that have a common type,
 * and instantiate coerces every argument to that type and builds a CoalesceExpr tagged with the
 * kind. CoalesceExpr computes the result in two ways: calculateImpl emits nested if or try/catch
 * blocks into generated code, and calculateCurrentValue makes the same choice directly at run
 * time. Both paths use coalesceTuples for the tuple-merging kind.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.DataType;
import com.melnodor.sb.PureFunction;
import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.CFunctionOp;
import com.melnodor.sb.expr.op.InstanceNamedCFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * The functions that choose among their arguments, all coerced to the arguments' common type and
 * evaluated from left to right only as far as needed:
 * <ul>
 * <li>coalesce(a, b, ...): the first argument that is not null, or null;
 * <li>coalesce_tuples(a, b, ...): tuples merged field by field, each field (nested tuples field
 * by field too) taken from the first argument in which it is not null;
 * <li>catchexception(a, b, ...): the first argument whose evaluation does not raise an error;
 * the error of the last one is not caught.
 * </ul>
 */
public class Coalesce extends CFunctionOp {

    /** Which choice the function makes. */
    public enum Type {
        COALESCE, COALESCE_RECURSIVE, CATCH_EXCEPTION
    }

    /**
     * Chooses both the scoring rule and the code path CoalesceExpr takes.
     */
    private final Type kind;

    public Coalesce(String functionName, Type kind) {
        super(functionName);
        this.kind = kind;
    }

    /**
     * At least one argument, with a common type; for coalesce_tuples all of them tuples.
     */
    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        if (args.length == 0 || commonType(args) == null) {
            // Long.MAX_VALUE marks an argument list this function cannot take; canCoerceAll is not
            // consulted.
            return Long.MAX_VALUE;
        }
        if (kind == Type.COALESCE_RECURSIVE) {
            for (TypedExpr arg : args) {
                // Each argument's own type must be a tuple; a common tuple supertype alone is not
                // enough.
                if (arg.getType().getDataType() != DataType.TUPLE) {
                    return Long.MAX_VALUE;
                }
            }
        }
        return 0;
    }

    private static CType commonType(TypedExpr[] args) {
        // commonType reads args[0], so it needs at least one argument. It folds pairwise, so three
        // arguments give findSuperType(findSuperType(t0, t1), t2), and it stops early once a step
        // yields null.
        CType type = args[0].getType();
        for (int i = 1; i < args.length && type != null; i++) {
            type = Coercer.findSuperType(type, args[i].getType());
        }
        return type;
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        // A null common type here becomes a compile-time ExprException rather than a runtime
        // failure.
        CType type = commonType(args);
        if (type == null) {
            throw new ExprException(loc, getFunctionName() + ": the arguments have no common type");
        }
        AggregateExpr[] coerced = new AggregateExpr[args.length];
        for (int i = 0; i < args.length; i++) {
            // Every argument is coerced up front so all branches assign values of one type to the
            // single result variable.
            coerced[i] = Coercer.coerce(args[i], type);
        }
        return new CoalesceExpr(getFunctionName(), loc, type, kind, coerced);
    }

    /**
     * The tuple whose every field is that of a if not null there, else that of b; fields that
     * are tuples in both are merged the same way. Both tuples have the same schema.
     */
    @PureFunction
    public static com.melnodor.sb.Tuple coalesceTuples(com.melnodor.sb.Tuple a, com.melnodor.sb.Tuple b)
            throws EvalException {
        // A null whole tuple defers entirely to the other side; if both are null, the result is
        // null.
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        try {
            return merge(a, b);
        } catch (TupleException e) {
            // Tuple errors are rewrapped as EvalException, the exception type that generated code
            // and calculateCurrentValue declare.
            throw new EvalException(e.getMessage(), e);
        }
    }

    private static com.melnodor.sb.Tuple merge(com.melnodor.sb.Tuple a, com.melnodor.sb.Tuple b)
            throws TupleException {
        com.melnodor.sb.Tuple ret = a.createWritableTuple();
        Schema schema = ret.getSchema();
        // The loop reads fields back from ret and fills only those that are null there. For
        // example, a = (x: null, t: (p: 1, q: null)) and b = (x: 2, t: (p: 9, q: 3)) give (x: 2,
        // t: (p: 1, q: 3)). A non-tuple field that is already set keeps its value.
        for (int i = 0; i < schema.getFieldCount(); i++) {
            // A field null in ret takes b's value whole, even when that value is a tuple. If b is
            // null there too, the field stays null.
            if (ret.isNull(i)) {
                if (!b.isNull(i)) {
                    ret.setField(i, b.getField(i));
                }
            } else if (schema.getField(i).getDataType() == DataType.TUPLE && !b.isNull(i)) {
                // Both nested tuples are non-null here, so merge recurses on them and the merged
                // result replaces ret's field.
                ret.setTuple(i, merge(ret.getTuple(i), b.getTuple(i)));
            }
        }
        return ret;
    }

    /**
     * Expression node built by instantiate; its children are the already-coerced arguments in call
     * order.
     */
    private static class CoalesceExpr extends InstanceNamedCFunction {
        private final Type kind;

        CoalesceExpr(String name, Location loc, CType type, Type kind, AggregateExpr[] args) {
            super(name, loc, type, args);
            this.kind = kind;
        }

        @Override
        public boolean isPurelyFunctional() {
            // The node is pure only when every argument is pure.
            for (AggregateExpr child : getChildren()) {
                if (!child.isPurelyFunctional()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected CValue calculateImpl(GenerationContext block) {
            // One result variable is declared in the outer block. Every nested branch can then
            // assign it, and it stays visible after those blocks close.
            CVarDecl res = new CVarDecl(getLocation(), getType()).add(block);
            int n = getChildCount();
            GenerationContext ctxt = block;
            // ctxt always refers to the innermost open block. Each startTry or startIf opens a
            // level that a matching endTry or endIf must later close.
            if (kind == Type.CATCH_EXCEPTION) {
                // try { res = a } catch { try { res = b } catch { ... res = last } }
                for (int i = 0; i < n - 1; i++) {
                    // Each argument except the last runs inside its own try, and that try's catch
                    // block becomes the context for the next argument. A later argument is
                    // therefore evaluated only after every earlier one has thrown.
                    ctxt = ctxt.startTry();
                    res.assignFrom(ctxt, getChild(i).calculate(ctxt));
                    ctxt = ctxt.addCatch(new VarDecl(Exception.class));
                }
                // The last argument sits in the innermost catch with no try around it, so its
                // exception propagates.
                res.assignFrom(ctxt, getChild(n - 1).calculate(ctxt));
                for (int i = 0; i < n - 1; i++) {
                    // Exactly n-1 tries were opened, so exactly n-1 are closed. With one argument
                    // neither loop runs, and res is simply that argument.
                    ctxt = ctxt.endTry();
                }
                return res;
            }
            // res = a; if (res is null) { res = b; if (res is null) { ... } }
            res.assignFrom(ctxt, getChild(0).calculate(ctxt));
            // The first argument was assigned unconditionally. For plain coalesce, each later
            // argument sits inside an if on res being null, nested one level deeper each time, so
            // evaluation stops at the first non-null value.
            for (int i = 1; i < n; i++) {
                CValue next;
                if (kind == Type.COALESCE) {
                    ctxt = ctxt.startIf(res.nullExpr());
                    next = getChild(i).calculate(ctxt);
                } else {
                    // For tuple merging every argument is evaluated with no condition, and res
                    // becomes coalesceTuples(res, next), left to right. Both values go through
                    // Java Tuple form for the static call and come back.
                    next = getChild(i).calculate(ctxt);
                    next = getType().fromJavaObject(ctxt, CG.staticCall(Coalesce.class, "coalesceTuples",
                            getType().toJavaObject(res, ctxt, EvalException.class),
                            getType().toJavaObject(next, ctxt, EvalException.class)));
                }
                // For coalesce this assignment runs inside the innermost if; for tuple merging it
                // replaces res with the merged value.
                res.assignFrom(ctxt, next);
            }
            if (kind == Type.COALESCE) {
                // Closes the n-1 nested ifs opened above; tuple merging opened none.
                for (int i = 1; i < n; i++) {
                    ctxt = ctxt.endIf();
                }
            }
            return res;
        }

        @Override
        protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
            int n = getChildCount();
            // For coalesce, ret stays null when every argument is null. For tuple merging, ret is
            // the running merge, and starting from null makes the first coalesceTuples call return
            // the first argument.
            Object ret = null;
            for (int i = 0; i < n; i++) {
                switch (kind) {
                case COALESCE:
                    ret = getChild(i).getCurrentValue(env);
                    if (ret != null) {
                        return ret;
                    }
                    break;
                case CATCH_EXCEPTION:
                    // The last argument is evaluated outside any try, as in generated code, so its
                    // EvalException reaches the caller.
                    if (i == n - 1) {
                        return getChild(i).getCurrentValue(env);
                    }
                    try {
                        return getChild(i).getCurrentValue(env);
                    } catch (EvalException e) {
                        // A failed argument moves evaluation on to the next one; break leaves the
                        // switch, not the loop.
                        break;
                    }
                // This branch serves COALESCE_RECURSIVE; CATCH_EXCEPTION always returns or breaks
                // first. For example, arguments (a, null, c) give a, then a, then merge(a, c).
                default:
                    ret = coalesceTuples((com.melnodor.sb.Tuple) ret,
                            (com.melnodor.sb.Tuple) getChild(i).getCurrentValue(env));
                }
            }
            return ret;
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            // Keeps the name, type and kind; the new children are not coerced again.
            return new CoalesceExpr(getFunctionName(), getLocation(), getType(), kind,
                    children.toArray(new AggregateExpr[children.size()]));
        }
    }
}
