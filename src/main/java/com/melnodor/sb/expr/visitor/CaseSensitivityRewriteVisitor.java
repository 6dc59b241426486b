/*
 * Rebuilds a bound expression tree from the bottom up, so that string-typed leaves become a
 * lowercased literal or a Lower call, list-typed leaves are wrapped in the list-lowercasing op,
 * and interior nodes are copied with their rewritten children. visitEnter pushes an empty child
 * list for each node that has children. visitLeave pops that list to build the copy, then adds the
 * new node to the parent's list on the stack top. For an If node only the condition is rewritten,
 * and both branches are kept as they were. getResult returns the rebuilt root, and reset clears
 * the state between uses.
 */
package com.melnodor.sb.expr.visitor;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.op.CAnyListOp;
import com.melnodor.sb.expr.op.CLogicalOp;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.functions.Lower;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Rewrites a bound expression so that string and list leaves are lowercased.
 */
public class CaseSensitivityRewriteVisitor implements BoundExprVisitor
{
    /**
     * Holds the node most recently entered or rebuilt; after the root's visitLeave it is the
     * rewritten root.
     */
    private AggregateExpr currentParent = null;
    /**
     * Has one list for each interior node still open, collecting its rewritten children in
     * visiting order; the top list belongs to the innermost open node.
     */
    private final Stack<List<AggregateExpr>> childrenStack = new Stack<List<AggregateExpr>>();

    public boolean visitEnter(SBExpr expr) throws ExprException
    {
        AggregateExpr boundExpr = (AggregateExpr) expr;
        currentParent = boundExpr;
        if(expr.getChildCount() > 0) {
            List<AggregateExpr> curChildren = new ArrayList<AggregateExpr>(expr.getChildCount());
            childrenStack.push(curChildren);

            // Descends by hand into the condition so that its rewritten form is added to
            // curChildren first, followed by the untouched branches, keeping the child order
            // condition, then, else for the copy.
            if(expr instanceof CLogicalOp.If) {
                // special case to descend only on first child for If expr
                expr.getChild(0).accept(this);
                // keep the branches unchanged
                curChildren.add(boundExpr.getChild(1));
                curChildren.add(boundExpr.getChild(2));

                return false; // already descended
            }
        }

        return true;
    }

    public boolean visitLeave(SBExpr expr) throws ExprException
    {
        AggregateExpr boundExpr = (AggregateExpr) expr;
        AggregateExpr newNode = boundExpr;
        if(expr.getChildCount() == 0) {
            // leaf node
            assert expr == currentParent;
            // A static string leaf is lowercased now, so a literal "ABC" becomes the literal
            // "abc"; a non-static string is wrapped in Lower instead. Leaves of any type other
            // than string or list are left unchanged.
            if(boundExpr.getType() == CType.STRING) {
                if (boundExpr.isStaticallyEvaluatable()) {
                    try {
                        newNode = CValue.literal(((String)boundExpr.getStaticValue()).toLowerCase());
                    } catch (EvalException e) {
                        // Evaluating the static value can fail, so the failure is rethrown as an
                        // ExprException carrying the leaf's location.
                        throw new ExprException(expr.getLocation(), "Error rewriting expr " + expr, e);
                    }
                } else {
                    newNode = new Lower(boundExpr.getLocation(), boundExpr);
                }
            }
            else if(boundExpr.getType() == CType.LIST) {
                // List leaves get LOWER_LIST, instantiated against the builtin typecheck
                // environment with the leaf as its only argument.
                newNode =  CAnyListOp.LOWER_LIST.instantiate(
                        expr.getLocation(),
                        new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv()),
                        new AggregateExpr[] { boundExpr });
            }
        }
        else {
            List<AggregateExpr> curChildren = childrenStack.pop();
            newNode = boundExpr.copyWithDifferentChildren(curChildren);
        }

        currentParent = newNode;
        // The root has no parent list, so after its leave the stack is empty and newNode stays in
        // currentParent as the result.
        if(!childrenStack.isEmpty()) {
            childrenStack.peek().add(newNode);
        }
        return true;
    }

    @Override
    public void visit(SBExpr expr)
    {
        Msg.debug("do nothing");
    }

    public AggregateExpr getResult() {
        assert childrenStack.isEmpty() : "expected children stack to be emtpy";
        return currentParent;
    }

    public void reset() {
        this.childrenStack.clear();
        this.currentParent = null;
    }

}
