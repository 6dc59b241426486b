package com.melnodor.sb.expr.visitor;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CFunctionCallExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.op.CallJavaMethodCallExpr;

import java.util.Set;

/**
 * Visits all nodes of an expression tree looking for any of the given function names
 */
public class FunctionsSearchVisitor implements BoundExprVisitor
{
    private final Set<String> functions;
    private boolean found;
    /**
     * This is assigned as a side effect of every condition tested below. After a visit with no
     * match it holds the last name tested, so read it only when found() is true.
     */
    private String illegalName;

    public FunctionsSearchVisitor(Set<String> functions)
    {
        this.functions = functions;
        this.found = false;
    }

    public boolean visitEnter(SBExpr expr) throws ExprException
    {
        // Once a match is found, every later node returns false, so the rest of the tree is
        // skipped.
        if (!found) {
            // The unwrapped version is checked so that a wrapper node cannot hide a call.
            AggregateExpr boundExpr = ((AggregateExpr)expr).getUnwrappedVersion();
            // Every Java method call matches under the one fixed name "calljava", whatever method
            // it invokes.
            if ((boundExpr instanceof CallJavaMethodCallExpr)
                    && functions.contains(illegalName = "calljava")) {
                found = true;
                // stop traversing children because we found the function along this path
                return false;
            }
            else if ((boundExpr instanceof CFunctionCallExpr)
                 && functions.contains(illegalName = boundExpr.getNameString())) {
                found = true;
                // stop traversing children because we found the function along this path
                return false;
            }
            else if ((boundExpr instanceof CFunction)
                 && functions.contains(illegalName = ((CFunction)boundExpr).getFunctionName())) {
                found = true;
                // stop traversing children because we found the function along this path
                return false;
            }
        }
        else {
            // we already found it so stop traversing children
            return false;
        }
        return true;
    }

    public boolean visitLeave(SBExpr expr) throws ExprException
    {
        return true;
    }

    public void visit(SBExpr expr) throws ExprException
    {}

    public boolean found()
    {
        return found;
    }

    public String getName()
    {
        return illegalName;
    }

    public void reset()
    {
        this.found = false;
        this.illegalName = null;
    }

}
