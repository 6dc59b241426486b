/*
 * Base for one-operand expressions. The static factory turns an operator string into a concrete
 * node, refactoring is passed on to the single operand, and code generation wraps the operand's
 * rvalue in a Janino unary operation that carries the same operator text.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.Type;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

public abstract class UnaryOp extends Op {
    protected final String op;
    protected Expr expr;
	
	UnaryOp(String op, Expr expr) {
		// Logical negation always yields boolean; every other operator keeps the operand's type,
		// so "-" on an int expression is typed int.
		super(op.equals("!")?Type.BOOLEAN:expr.getType());
		this.op = op;
		this.expr = expr;
	}
	
    /**
     * Supports only prefix forms; any other operator string, such as "*", fails with an Error
     * rather than returning null.
     */
    public static Expr getInstance(String op, Expr expr) {
        if (op.equals("-"))
            return new UMinus(expr);
        else if (op.equals("+"))
            return new UPlus(expr);
        else if (op.equals("!"))
            return NOT(expr);
        else if (op.equals("~"))
            return new BitNot(expr);
        else if (op.equals("++"))
            return new PreIncr(expr);
        else if (op.equals("--"))
            return new PreDecr(expr);
        else
            throw new Error("UnaryOp.getInstance for " + op);

    }

	@Override
    protected void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
		// The isRefactored check keeps an operand that is shared by several nodes from being
		// refactored twice.
		if (!expr.isRefactored())
			expr.doRefactorStatement(context, type, ins, isStatic);
	}

	/**
	 * Rebuilds the node through the factory, so the operator string picks the concrete subclass
	 * for the new operand.
	 */
	protected Expr calculate(String op, Expr value) {
        return UnaryOp.getInstance(op, value);
	}

	@Override
	public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
		return new org.codehaus.janino.Java.UnaryOperation(
				getLocation(), this.op,
				this.expr.createRValue(opCtxt));
	}
}
