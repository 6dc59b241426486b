/*
 * Generates code for timestamp `+` and `-`. The two nested subclasses supply only the
 * `TimestampOps` method name, the infix text and a copy constructor. `calculateImpl` evaluates
 * each child and converts it to its method-call form. It then stores the static call's result in a
 * temporary and declares a TIMESTAMP variable. That variable becomes null when either of the first
 * two operands is null, and otherwise holds the result converted back from method-call form.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.TimestampOps;
import com.melnodor.sb.util.Location;

import java.util.List;

abstract class TimestampAddendCallOp extends CExpr {

	public static class TimestampPlusCallOp extends TimestampAddendCallOp {
		public TimestampPlusCallOp(Location loc, AggregateExpr[] args) {
			super(loc, CType.TIMESTAMP, args);
		}
		
		@Override
		public String getMethod() {
			return "plus";
		}
		
		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
				throws ExprException {
			// The copy keeps this node's location and takes the new children in list order.
			return new TimestampPlusCallOp(getLocation(), 
					children.toArray(new AggregateExpr[0]));
		}

		@Override
		public String getStringRepImpl() {
			// Renders the infix form from the first two children only.
			return getLeftChild().getStringRep() + " + " + getRightChild().getStringRep();
		}
			
	}
	
	public static class TimestampMinusCallOp extends TimestampAddendCallOp {
		public TimestampMinusCallOp(Location loc, AggregateExpr[] args) {
			super(loc, CType.TIMESTAMP, args);
		}
		
		@Override
		public String getMethod() {
			return "minus";
		}
		
		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
				throws ExprException {
			return new TimestampMinusCallOp(getLocation(), 
					children.toArray(new AggregateExpr[0]));
		}

		@Override
		public String getStringRepImpl() {
			return getLeftChild().getStringRep() + " - " + getRightChild().getStringRep();
		}
		
	}
	
	/**
	 * Being private, only the nested subclasses can extend this class, and both pass TIMESTAMP as
	 * the result type.
	 */
	private TimestampAddendCallOp(Location loc, CType retType, AggregateExpr[] args) {
		super(loc, retType, args);
	}
	
	/**
	 * Gets the name of the method to use for this op. For instance,
	 * "plus" or "minus"
	 * @return A method from the TimestampOps class.
	 */
	public abstract String getMethod();
	
	@Override
	protected CValue calculateImpl(GenerationContext block) {
		// The result variable is declared before the `If` so that both branches can assign to it.
		CVarDecl ret = new CVarDecl(getLocation(), getType()).add(block);
		int childCount = getChildCount();
		Expr[] values = new Expr[childCount];
		CValue[] cValues = new CValue[childCount];
		for (int i = 0; i < childCount; i++) {
			CValue value = getChild(i).calculate(block); 
			cValues[i] = value;
			CType type = value.getType();
			// Each operand is converted by its own type, so the children need not share a type.
			values[i] = type.toMethodCallOpType(value, block);
		}
		// The call's temporary is added to the enclosing block ahead of the `If`, which lets the
		// else branch read it.
		VarDecl value = new VarDecl(getType().getMethodCallOpType(), null,
				new StaticMethodCall(TimestampOps.class, getMethod(), values));
		block.add(value);
		If setter = new If();
		// The null test reads only children 0 and 1, which assumes exactly two operands; if either
		// is null, the result is the TIMESTAMP null value.
		ret.assignFrom(setter.addCondition(
				Op.OR(cValues[0].nullExpr(), cValues[1].nullExpr())),
				CType.TIMESTAMP.createNullValue());
		ret.assignFrom(setter.getElseBlock(),
				getType().fromMethodCallOpType(block, value));
		block.add(setter);
		return ret;
	}
	
	@Override
	public boolean isPurelyFunctional() {
		// Functional exactly when every child is.
		for (AggregateExpr child : getChildrenArray()) {
			// One child that is not purely functional makes the whole expression impure.
			if (!child.isPurelyFunctional()) {
				return false;
			}
		}
		return true;
	}
}
