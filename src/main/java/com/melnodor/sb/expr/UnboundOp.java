/*
 * Holds an operator node before binding. Its children are the operands, in the order written.
 * Binding resolves the token and the bound operands through the standard operator table, binding
 * any sugar first. The text form is rebuilt from the operand count: three operands give
 * if/then/else, one gives a prefix operator, two give an infix operator. Each operand is printed
 * relative to the operator's weight.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.expr.op.CStandardOps;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * An operator applied to its operands (binary, unary, or the three-operand if), keyed by the
 * parser's token. The weight is the operator's binding strength, used to parenthesize the text
 * form; a Sugar records the text the user wrote when the operator stands for other syntax
 * (BETWEEN).
 */
public class UnboundOp extends UnboundExpr {

    private final ExprToken op;
    private final Sugar sugar;
    private final double weight;

    public UnboundOp(ExprToken op, List<SBExpr> operands, Location loc, Sugar sugar, double weight) {
        super(loc, operands);
        this.op = op;
        this.sugar = sugar;
        this.weight = weight;
    }

    public double getWeight() {
        return weight;
    }

    @Override
    protected AggregateExpr constructBoundVersion(ExprContext ctxt, List<AggregateExpr> boundChildren)
        throws ExprException {
        AggregateExpr[] args = boundChildren.toArray(new AggregateExpr[boundChildren.size()]);
        if (sugar != null) {
            // The sugar is bound in the same context before the lookup, and the lookup receives it
            // as well as the operands.
            sugar.bind(ctxt);
        }
        return CStandardOps.get().find(getLocation(), op, ctxt, args, sugar);
    }

    @Override
    protected String getStringRepImpl(LocatedStringMap aliases) {
        List<SBExpr> c = getChildren();
        // All three parts of an if are printed at the operator's own weight.
        if (c.size() == 3) {
            return "if " + childRep(c.get(0), weight, aliases) + " then " + childRep(c.get(1), weight, aliases)
                + " else " + childRep(c.get(2), weight, aliases);
        }
        if (c.size() == 1) {
            String operand = childRep(c.get(0), weight, aliases);
            // "not x", and "- -x" rather than a comment "--x"
            boolean spaced = op.getType() == 44 || operand.startsWith("-") || operand.startsWith("+");
            // The operator's text comes first, followed by the operand, with a space only when
            // spaced is true.
            return op + (spaced ? " " : "") + operand;
        }
        // the right operand is parenthesized at equal weight too, as the operators group leftwards
        return childRep(c.get(0), weight, aliases) + " " + op + " " + childRep(c.get(1), weight + 0.5, aliases);
    }

    @Override
    public SBExpr copyWithDifferentChildren(List<SBExpr> children) throws ExprException {
        // The copy keeps the token, sugar, weight and location, and changes only the operands.
        return new UnboundOp(op, children, getLocation(), sugar, weight);
    }
}
