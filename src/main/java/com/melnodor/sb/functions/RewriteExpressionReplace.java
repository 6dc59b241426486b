/*
 * Implements the `_rewrite_expr_replace` function, which takes an expression's text, the text of a
 * sub-expression and replacement text, and returns the expression with each matching subtree
 * swapped for the parsed replacement. CRewriteExpressionOp takes part in overload resolution
 * through score and builds a CRewriteExpressionFuncExpr node. That node's calculateImpl does not
 * rewrite anything itself: it builds a Java call to the static rewriteExpression, whose result
 * type comes from rewriteExpressionResolver. Both score and the resolver check arguments through
 * the same exact-match checkTypes helper against ARGUMENT_TYPES.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.client.CustomFunctionResolver;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.UnboundExpr;
import com.melnodor.sb.expr.op.CFunctionOp;
import com.melnodor.sb.expr.op.CallJavaAliasedOp;
import com.melnodor.sb.expr.op.InstanceNamedCFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.List;

public class RewriteExpressionReplace {

    public static final String NAME = "_rewrite_expr_replace";

    /**
     * The function takes exactly three STRING arguments, in this order: the expression text, the
     * text to find and the replacement text.
     */
    private static final DataType[] ARGUMENT_TYPES = new DataType[] {
        DataType.STRING, DataType.STRING, DataType.STRING };

    /*
     * Operator for _rewrite_expr_replace; its expression evaluates through
     * the java rewriteExpression method.
     */
    public static class CRewriteExpressionOp extends CFunctionOp {
        public CRewriteExpressionOp() {
            super(NAME);
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt,
                AggregateExpr[] args) throws ExprException {
            // This holds because score rejects any call whose argument count differs from
            // ARGUMENT_TYPES.
            assert args.length == 3 : args;
            return new CRewriteExpressionFuncExpr(loc, args[0], args[1], args[2]);
        }

        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            // Count and types must match exactly, and no coercion is tried because canCoerceAll is
            // not consulted. A mismatch scores Long.MAX_VALUE so that this op is not chosen, and
            // an exact match scores 0.
            if (!checkTypes(ARGUMENT_TYPES, args)) {
                return Long.MAX_VALUE;
            }
            return 0;
        }
    }
    private static class
    CRewriteExpressionFuncExpr extends InstanceNamedCFunction {

        protected CRewriteExpressionFuncExpr(LocatedItem loc,
                AggregateExpr exprString, AggregateExpr replaceThis,
                AggregateExpr replacement) {
            // The node's result type is fixed to STRING, and its three arguments become its
            // children in argument order.
            super(NAME, loc.getLocation(), CType.STRING,
                    exprString, replaceThis, replacement);
        }

        @Override
        public CValue calculateImpl(GenerationContext genCtxt) {
            try {
                CompleteDataType[] dts = new CompleteDataType[]{
                        CompleteDataType.forString(), CompleteDataType.forString(),
                        CompleteDataType.forString() };
                // The parameter and return types are fixed as strings because ARGUMENT_TYPES
                // allows nothing else.
                CallJavaAliasedOp callJavaVersion = new CallJavaAliasedOp(getLocation(),
                        RewriteExpressionReplace.class, "rewriteExpression",
                        dts, CompleteDataType.forString(), false);

                // The node's current children become the call's arguments, inside a fresh
                // ExprContext with an empty TypecheckEnv. calculateImpl cannot throw the checked
                // ExprException, so it is rethrown wrapped in a RuntimeException.
                return callJavaVersion.instantiate(getLocation(), 
                        new ExprContext(new TypecheckEnv()),getChildrenArray()).
                        calculate(genCtxt);
            } catch (ExprException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(
                List<AggregateExpr> children) throws ExprException {
            // Children are read by position, so the list must hold at least three entries, in the
            // constructor's order.
            return new CRewriteExpressionFuncExpr(getLocation(), children.get(0),
                    children.get(1), children.get(2));
        }

        @Override
        public boolean isPurelyFunctional() {
            // The result depends only on the three argument strings.
            return true;
        }

    }

    /**
     * Holds the inputs for a single rewrite, which rewrite then consumes.
     */
    private static class RewriteExpression {

        private final String exprString;
        private final String replaceThis;
        private final String replacement;

        public RewriteExpression(String exprString, String replaceThis,
                String replacement) {
            this.exprString = exprString;
            this.replaceThis = replaceThis;
            this.replacement = replacement;
        }

        private String rewrite() throws ExprException {
            // A null expression is returned as null. If the raw text does not contain replaceThis
            // as a substring, the text is returned unparsed and unchanged; for example, "a + b"
            // with target "c" comes back as is. Because String.contains throws
            // NullPointerException on a null argument, replaceThis must not be null.
            if (exprString == null || !exprString.contains(replaceThis)) {
                return exprString;
            }
            // Both texts are parsed unbound, with no schema, so the field names in them do not
            // need to exist anywhere.
            SBExpr expr = ExprUtil.parseUnbound(LocatedString.wrap(exprString));
            SBExpr replacementExpr = ExprUtil.parseUnbound(LocatedString.wrap(replacement));
            // The output is the getStringRep of the rewritten tree, not an edit of the input text.
            return transformExpr(expr, replaceThis, replacementExpr).getStringRep();
        }

        /**
         * Matches nodes by comparing getStringRep with the target text; a matching node is
         * replaced whole and its inside is not searched. The replacement itself is never searched,
         * so replacing "x" with "x + 1" ends after one pass. For example, with target "x" and
         * replacement "y", a tree for f(x) + x gives f(y) + y. Every match shares the same
         * replacementExpr instance.
         */
        private SBExpr transformExpr(SBExpr sbExpr, String replaceThisExpr, 
                SBExpr replacementExpr) throws ExprException {
            SBExpr ret = sbExpr;
            if (ret.getStringRep().equals(replaceThisExpr)) {
                ret = replacementExpr;
            } else {
                List<SBExpr> children = new ArrayList<SBExpr>(sbExpr.getChildCount());
                for (SBExpr child : sbExpr.getChildren()) {
                    if (child.getStringRep().equals(replaceThisExpr)) {
                        child = replacementExpr;
                    } else {
                        child = transformExpr(child, replaceThisExpr, replacementExpr);
                    }
                    children.add(child);
                }
                // Only UnboundExpr nodes are rebuilt with the new children. Any other node is
                // returned as it was, and its rewritten children are dropped.
                if (ret instanceof UnboundExpr) {
                    UnboundExpr unbound = (UnboundExpr)ret;
                    ret = unbound.copyWithDifferentChildren(children);
                }
            }
            return ret;
        }
    }

    /**
     * This is the method that the generated call in calculateImpl invokes; the annotation names
     * the method used to type it.
     */
    @CustomFunctionResolver("rewriteExpressionResolver")
    public static String rewriteExpression(String exprString, 
            String replaceThis, String replacement)
                    throws ExprException {
        RewriteExpression re = new RewriteExpression(
                exprString, replaceThis, replacement);
        return re.rewrite();
    }

    /**
     * Returns STRING when the three argument types are exactly STRING, STRING, STRING, and returns
     * null for any other combination.
     */
    public static CompleteDataType rewriteExpressionResolver(
            CompleteDataType exprString,
            CompleteDataType replaceThis,
            CompleteDataType replacement) {

        if (!checkTypes(ARGUMENT_TYPES, exprString, replaceThis, replacement)) {
            return null;
        }
        return CompleteDataType.forString();
    }

    // Argument type checks.

    // For the resolver.
    private static boolean checkTypes(DataType[] expected, CompleteDataType... args) {
        // Reduces each CompleteDataType to its DataType so that the shared array comparison can be
        // used.
        DataType[] types = new DataType[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i].getDataType();
        }
        return checkTypes(expected, types);
    }

    // For operator score
    private static boolean checkTypes(DataType[] expected, TypedExpr[] args) {
        // Reads each argument's static type and reduces it to a DataType for the shared
        // comparison.
        DataType[] types = new DataType[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i].getType().getDataType();
        }
        return checkTypes(expected, types);
    }

    private static boolean checkTypes(DataType[] expected, DataType[] types) {
        // The length check comes first, so the loop below never indexes past either array. For
        // example, two STRING types against the three expected ones fail here.
        if (types.length != expected.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (types[i] != expected[i]) {
                return false;
            }
        }
        return true;
    }

}
