/*
 * Represents a user-defined function backed by a static Java method, identified by a class and a
 * method name. There are two evaluation paths. calculateCurrentValue resolves and invokes the
 * method reflectively at evaluation time, while calculateImpl generates a direct static call
 * wrapped in a null check. In both paths a null argument makes the result null without calling the
 * method. Purity is fixed in the constructor and controls both isPurelyFunctional and whether the
 * node may be cached.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.PureFunction;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/** Method-call implementation of user-defined functions.
 *
 */
public class MethodCallOp extends InstanceNamedCFunction {

    private final Class callee;

    private final String methodName;

    private final boolean pure;

    /** Business constructor. */
    public MethodCallOp(final String functionName, Location loc, final Class callee,
            final String methodName, final CType retType, final COpTable.Purity isPure,
            final AggregateExpr ... args) {
        super(functionName, loc, retType, args);

        this.callee = callee;
        this.methodName = methodName;
        assert isPure != null : functionName + " has null purity";
        // AUTO scans the public methods returned by getMethods, inherited ones included; if no
        // method has this name, the result stays PURE.
        if (isPure == COpTable.Purity.AUTO) {
            // Pure only if every method with this name is annotated as a pure function
            COpTable.Purity p = COpTable.Purity.PURE;
            for (Method m : callee.getMethods()) {
                if (m.getName().equals(methodName)) {
                    if (m.getAnnotation(PureFunction.class) == null) {
                        p = COpTable.Purity.IMPURE;
                    }
                }
            }

            this.pure = p == COpTable.Purity.PURE;
        } else {
            this.pure = isPure == COpTable.Purity.PURE;
        }
    }

    @Override
    public CValue getStaticCValue() throws ExprException {
        assert isStaticallyEvaluatable();
        // Any EvalException thrown during static evaluation is wrapped into an ExprException
        // carrying this node's location.
        try {
            final Object value = getStaticValue();
            return CValue.literal(getLocation(), value, getType());
        } catch (final EvalException e) {
            throw new ExprException(getLocation(), "Exception while evaluating static value", e);
        }
    }

    @Override
    protected Object calculateCurrentValue(final RuntimeEnv env)
            throws ExprException, EvalException {

        final CompleteDataType[] argTypes = new CompleteDataType[getChildCount()];
        for (int n = 0; n < argTypes.length; n++) {
            // Each child's type is converted to the complete data type used to match the Java
            // method's parameter list.
            argTypes[n] = getChild(n).getType().getMethodCallOpCType().createCompleteDataType();
        }


        final List<Method> methods =
          CallJavaUtil.getMatchingMethods(getLocation(), callee, methodName, argTypes);

        if (methods.size() != 1) {
            // Resolution is strict: exactly one method must match the argument types.
            throw new EvalException("Could not determine the correct method for " + methodName);
        }

        final Object[] args = new Object[argTypes.length];
        boolean anyNull = false;
        for (int n = 0; n < args.length; n++) {
            final AggregateExpr child = getChild(n);
            args[n] = child.getType().toMethodCallObject(child.getCurrentValue(env));
            // Every argument is converted before the null check, so all children are evaluated
            // even when the first one is null.
            anyNull |= args[n] == null;
        }

        if (anyNull)
            return null;

        try {
            // The null receiver works because the resolved method is invoked as a static method;
            // its return value is converted back to this node's type.
            return getType().fromMethodCallObject(methods.get(0).invoke(null, args));
        } catch (final InvocationTargetException e) {
            // An EvalException thrown inside the method is rethrown as is; any other failure is
            // wrapped in a new EvalException.
            final Throwable cause = e.getTargetException();
            if (cause != null && cause instanceof EvalException)
                throw (EvalException)cause;
            throw new EvalException(e);
        } catch (final Exception e) {
            throw new EvalException(e);
        }
    }

    @Override
    public boolean isPurelyFunctional() {
        return pure;
    }

    @Override
    public boolean isCacheable() {
        // Only pure calls defer to the superclass's caching rule; impure ones are never cached.
        if (isPurelyFunctional()) {
            return super.isCacheable();
        }
        return false;
    }

    @Override
    protected CValue calculateImpl(final GenerationContext block) {
        final CVarDecl ret = new CVarDecl(getLocation(), getType()).add(block);

        final int childCount = getChildCount();

        final CValue[] exprs = new CValue[childCount];
        final Expr[] values = new Expr[childCount];
        // Stays null when there are no arguments, in which case no null check is generated and the
        // call goes directly into block.
        Expr anyNullExpr = null;
        for (int i=0; i<childCount; i++) {
            exprs[i] = getChild(i).calculate(block);
            values[i] = exprs[i].getType().toMethodCallOpType(exprs[i], block);
            if (anyNullExpr == null)
                anyNullExpr = exprs[i].nullExpr();
            else
                anyNullExpr = Op.OR(anyNullExpr, exprs[i].nullExpr());
        }

        GenerationContext mainBlock = block;
        if (anyNullExpr != null) {
            final If ifstmt = new If();
            block.add(ifstmt);
            final IStmtContainer nullBlock = ifstmt.addCondition(anyNullExpr);
            ret.setNull(nullBlock);
            // The call is generated in the else branch, so it runs only when every argument is
            // non-null.
            mainBlock = block.push(ifstmt.getElseBlock());
        }

        final VarDecl value = new VarDecl(getType().getMethodCallOpType(), null,
                                          new StaticMethodCall(callee, methodName, values));
        mainBlock.add(value);

        // The Java result is converted back from the method-call type and assigned to the declared
        // result variable.
        ret.assignFrom(mainBlock, getType().fromMethodCallOpType(mainBlock, value));

        return ret;
    }

    @Override
    public MethodCallOp copyWithDifferentChildren(final List<AggregateExpr> children)
            throws ExprException {
        // The resolved purity is passed explicitly, so the copy skips the AUTO annotation scan and
        // keeps the same answer.
        return new MethodCallOp(getFunctionName(), getLocation(), callee, methodName, getType(),
                                pure ? COpTable.Purity.PURE : COpTable.Purity.IMPURE,
                                children.toArray(new AggregateExpr[0]));
    }

}
