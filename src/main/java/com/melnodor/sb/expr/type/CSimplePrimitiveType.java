package com.melnodor.sb.expr.type;

import com.melnodor.sb.DataType;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.expr.AbstractCValues;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.util.Location;

/** A primitive type which is stored in Java as a simple type, rather than an object. */
public abstract class CSimplePrimitiveType extends CFixedRepType {
	/**
	 * Single component. Null is stored in-band as nullRepresentation(), so a value equal to it
	 * always reads as null.
	 */
	protected static final int VALUE_INDEX = 0;
	/** @param valueClass The Java type of the value. 
	 * @param dataType The SB type.
	 */
	public CSimplePrimitiveType(Class<?> valueClass, DataType dataType, Class<?> repClass) {
		super(valueClass, dataType, new Class[] { valueClass });
	}

	public CSimplePrimitiveType(Class<?> valueClass, DataType dataType) {
		this(valueClass, dataType, valueClass);
	}

	public final Expr value(CValue value) {
		return value.componentRef(VALUE_INDEX);
	}
	
	/** Get the Java expression used to represent the NULL value of this type 
	 * This will be set as the value of a CLValue or CVarDecl upon setNull */
	public abstract Expr nullRepresentation();

	/** Get the Java expression used to test if an expression is the NULL value
	 * of this type as defined by nullRepresentation() */
	protected Expr isNullRepresentation(Expr expr) {
		return Op.EQ(expr, this.nullRepresentation());
	}

	@Override
	public CValue createNullValue() {
		return new AbstractCValues.CTypedNullValue(Location.NOWHERE, this) {
			@Override
			public Expr componentRef(int i) {
				assert i == VALUE_INDEX;
				// A typed null's only component is the null representation itself.
				return CSimplePrimitiveType.this.nullRepresentation();
			}
		};
	}

	@Override
	public String getClassName(int i) {
		return "value";
	}

	/** Assign the null representation to the value. */
	@Override
	public void setNull(IStmtContainer block, CLValue value) {
		// There is no separate flag; writing the null representation is the whole of setting null.
		block.add(value.assign(VALUE_INDEX, nullRepresentation()));
	}

	@Override
	protected Expr nullExprImpl(CValue decl) {
		// Nullness is plain equality with the null representation, so any stored value equal to it
		// reads as null.
		return isNullRepresentation(value(decl));
	}

	@Override
	protected Expr stringExprImpl(CValue value, GenerationContext genCtxt) {
		return new StaticMethodCall(Type.STRING, "valueOf", value(value));
	}

	@Override
	public String toString() {
		return getClass(0).getName();
	}

	@Override
	public Expr toExternalExpression(CValue value, GenerationContext genCxt, Class<? extends Throwable> promoteExceptionsTo) {
		return value.componentRef(VALUE_INDEX);
	}

	@Override
	public CValue fromExternalExpression(GenerationContext block, final Expr expr) {
		return new AbstractCValues.CExpressionValue(Location.NOWHERE, this, expr) {
			@Override
			public Expr componentRef(int i) {
				assert i == VALUE_INDEX;
				// The expression is taken as-is. If it evaluates to the null representation, it
				// reads as null.
				return expr;
			}
		};
	}

	@Override
	public Type getExternalExpressionType() {
		return Type.forClass(getClass(VALUE_INDEX));
	}
}
