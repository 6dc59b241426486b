/*
 * Function node that yields the module's path string. The path can be taken with or without its
 * container, and it can be extended by a child name. The three constructors map to the forms with
 * zero, one and two arguments. copyWithDifferentChildren chooses among them by child count.
 * Generation first picks the path getter, using a run-time ternary when a flag is given, and then
 * appends a child path after a dot if one exists. Direct evaluation falls back to "<UNKNOWN>"
 * after logging the exception at debug level.
 */
package com.melnodor.sb.functions;

import java.util.List;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.op.CStandardFunctions;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

public class GetPath extends CFunction {

    public GetPath(Location loc, AggregateExpr childPath, AggregateExpr includeContainer) {
        super(loc, CType.STRING, childPath, includeContainer);
        this.childPath = childPath;
        this.includeContainer = includeContainer;
    }

    public GetPath(Location loc, AggregateExpr childPath) {
        super(loc, CType.STRING, childPath);
        this.childPath = childPath;
        includeContainer = null;
    }

    public GetPath(Location loc) {
        super(loc, CType.STRING);
        childPath = null;
        includeContainer = null;
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
      try {
        return super.calculateCurrentValue(env);
      } catch (Exception e) {
        Msg.debug(e);
        return "<UNKNOWN>";
      }
    }

    public static final String NAME = "getPath";
    /**
     * This is null unless the call has two arguments; in that case the getter that includes the
     * container is used.
     */
    private final AggregateExpr includeContainer;
    /**
     * This is null when the call has no arguments; the bare module path string is then returned
     * without a suffix.
     */
    private final AggregateExpr childPath;

    @Override
    public String getFunctionName() {
        return NAME;
    }

    @Override
    protected CValue calculateImpl(GenerationContext block) {
        Expr pathFieldExpr;
        // The flag is itself an expression, so the choice between the two getters is made by the
        // generated code at run time, not at generation time.
        if (includeContainer != null) {
            CValue includeContainerValue = includeContainer.calculate(block);
            pathFieldExpr = new Op.Ternary(includeContainerValue.asPrimitiveBool(),
                    CStandardFunctions.callGetter(block.getModule(), "getPathString"),
                    CStandardFunctions.callGetter(block.getModule(), "getPathStringNoContainer"));
        } else {
            pathFieldExpr = CStandardFunctions.callGetter(block.getModule(), "getPathString");
        }
        // With no child, the chosen path expression is returned directly without creating a
        // variable.
        if (childPath == null) {
            return CType.STRING.fromExternalExpression(block, pathFieldExpr);
        }
        CValue entity = childPath.calculate(block);
        // The child is combined with the path and a "." literal through Op.SUM. For example, a
        // path of "a.b" and a child of "c" give "a.b.c".
        Expr entityExpr = entity.toExternalExpression(block);
        CVarDecl res = new CVarDecl(CType.STRING,
                                    null,
                                    block,
                                    StrGen.toCV(Op.SUM(pathFieldExpr, CG.literal("."), entityExpr)));
        return res;
    }

    @Override
    public boolean isModuleInstanceRequired() {
        return true;
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // The switch uses this node's own child count, not children.size(), so the copy keeps the
        // original arity and reads only that many replacements. Any count above two throws
        // ExprException.
        switch (getChildCount()) {
            case 0: return new GetPath(getLocation());
            case 1: return new GetPath(getLocation(), children.get(0));
            case 2: return new GetPath(getLocation(), children.get(0), children.get(1));
            default: throw new ExprException(this, "Attempted to copy over a getPath call with a nonstandard number of children");
        }
    }
}
