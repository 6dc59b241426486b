/*
 * Represents prefix unary expressions whose result type equals their operand's type. The operator
 * string serves three purposes: it is prepended in the printed form, applied in generated Java
 * code, and used in equality and hashing. Plus, Minus and Not differ only in that string and in
 * how they copy themselves. Not replaces code generation so that a null operand yields null, and
 * otherwise flips the operand with an XOR against true.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.Parens;
import com.melnodor.sb.codegen.cg.expr.UnaryOp;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CBoolType;
import com.melnodor.sb.expr.type.CPrimitiveType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.List;

/**
 * An expression made up of a CExpr, preceded by a unary operator.
 */
public abstract class CUnaryOp extends CExpr {
	/**
	 * Distinguishes the subclasses in equality, so Plus(x) and Minus(x) compare unequal.
	 */
	private final String javaOp;

	CUnaryOp(Location loc, AggregateExpr arg, String javaOp) {
		super(loc, arg.getType(), arg);
		this.javaOp = javaOp;
	}

	@Override
	protected String getStringRepImpl() {
		return javaOp + printChild(0);
	}

	@Override
	public boolean exprEquals(TypedExpr o) {
		if(o instanceof CUnaryOp){
			final CUnaryOp that = (CUnaryOp)o;
			return super.exprEquals(o) && Util.equals(this.javaOp, that.javaOp);
		}
		return false;
	}

	/**
	 * The hash is cached. The separate flag is needed because a computed hash of 0 would otherwise
	 * be recomputed every time.
	 */
	private int hashVal = 0;
	private boolean computed = false;
	@Override
	public int exprHashCode() {
		if (computed) {
			return hashVal;
		}
		computed = true;
		return hashVal = super.exprHashCode() ^ javaOp.hashCode();
	}
	@Override
	public boolean isPurelyFunctional() {
		return true;
	}

	@Override
	public double getPrecedence() {
		return 100;
	}

	@Override
	public double getPrecedenceRequiredForChild(int childNum) {
		return 100;
	}
	
	@Override
	protected CValue calculateImpl(final GenerationContext block) {
		final CValue expr = getOnlyChild().calculate(block);
		// Numeric operators are expected to produce primitive values. Not overrides this method
		// and skips the check.
		assert expr.getType() instanceof CPrimitiveType;
		return new CValue(getLocation(), getType()) {
			@Override
			public String getStringRepImpl() {
				return CUnaryOp.this.getStringRep();
			}
			@Override
			public Expr componentRef(int i) {
				// Only component 0 gets the operator. Other components pass through from the
				// operand unchanged. The Parens makes the operator apply to the whole operand,
				// e.g. -(a + b) rather than -a + b.
				if (i == 0) { // The operator applies to the value component
					return UnaryOp.getInstance(javaOp, new Parens(expr.componentRef(0)));
				}
				return expr.componentRef(i);
			}
		};
	}
	
	public static class Plus extends CUnaryOp {
		public Plus(Location loc, AggregateExpr op) {
			super(loc, op, "+");
		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			return new Plus(getLocation(), children.get(0));
		}
		
	}

	public static class Minus extends CUnaryOp {
		public Minus(Location loc, AggregateExpr op) {
			super(loc, op, "-");
		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			return new Minus(getLocation(), children.get(0));
		}

	}

	public static class Not extends CUnaryOp {
		public Not(Location loc, AggregateExpr op) {
			super(loc, op, "!");
		}

		@Override
		protected CValue calculateImpl(final GenerationContext block) {
			final CValue expr = getOnlyChild().calculate(block);
			return new CValue(getLocation(), getType()) {
				@Override
				public String getStringRepImpl() {
					return CUnaryOp.Not.this.getStringRep();
				}

				@Override
				public Expr componentRef(int i) {
					// XOR with true inverts the value: true^true is false, and false^true is true.
					Expr ret = Op.BIT_XOR(CBoolType.TRUE_EXPR, CType.BOOL.value(expr));
					// A null operand short-circuits to the null boolean instead of the inverted
					// value.
					ret = new Op.Ternary(expr.nullExpr(), CBoolType.NULL_EXPR, ret);
					return ret.cast(CBoolType.TRUE_EXPR.getType()); 
				}
			};
		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			return new Not(getLocation(), children.get(0));
		}
	}
}
