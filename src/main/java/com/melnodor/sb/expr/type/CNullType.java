/*
 * Models the type of an untyped null in generated expression code, where there is nothing to read,
 * write or evaluate. The buffer and tuple hooks emit nothing. Null checks, comparisons, hashes and
 * string forms become fixed literals. Coercion costs 0 to another null type and 65536 to any other
 * type. Promoting a null expression to a target type still calculates the child, but yields the
 * target's own null value. Evaluation hooks and getClassName throw, since such a value has no eval
 * class or components.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.util.DataOutputGen;
import com.melnodor.sb.util.Location;

/** CType object to handle cases of untyped null. */
public final class CNullType extends CType {
	CNullType() {
		// The empty component-class array means values of this type have no components, which is
		// why getClassName throws and the assignment hooks are empty.
		super(Object.class, null, new Class[0]);
	}

	@Override 
	protected boolean supportZeroCopy() {
		// Codegen routines will never be called on this
		assert false : "this should never be called";
		// With assertions disabled the call still returns false, so zero-copy is declined.
		return false;
	}

	@Override
	public Expr getDataFromBufferImpl(GenerationContext block, ByteOpGenerator bog, VarDecl foffset, CLValue decl) {
		// Nothing is read, and the literal 0 is the byte count consumed. CPrimitiveType fills the
		// same role with the data type's size and CStringType with the word-rounded string length.
		return CG.literal(0);
	}

	@Override
	protected void putDataToBufferImpl(IStmtContainer block, DataOutputGen dataGen, CValue value) {
	}

	@Override
	public String getClassName(int i) {
		throw new UnsupportedOperationException("getClassName on NULL");
	}

	@Override public long rateCoercion(CType to) {
		if (to instanceof CNullType) {
			return 0;
		}
		// Every target other than a null type gets the same flat cost.
		return 65536L;
	}

	@Override
	public Class<?> getEvalBaseClass() {
		throw new StreamBaseRuntimeException("can't evaluate expression of type null");
	}

	@Override
	public String getCacheGetterMethod() {
		throw new StreamBaseRuntimeException("can't evaluate expression of type null");
	}

	@Override
	protected PromotedExpr getPromotedExpr(Location location, CType toType, AggregateExpr fromExpr) {
		return new PromotedExpr(location, toType, fromExpr) {
			@Override
			protected CValue calculateImpl(GenerationContext genCtxt) {
				// Calculating the child before discarding it keeps any code its calculation adds
				// to genCtxt.
				getOnlyChild().calculate(genCtxt);
				// the child's value is ignored; the result is always null of the target type
				return toType.createNullValue();
			}
		};
	}

	/** Coercing an untyped null to string yields a string-typed null. */
	@Override
	public AggregateExpr coerceToString(AggregateExpr from) {
		return CType.STRING.createNullValue();
	}

	@Override
	public void setNull(IStmtContainer block, CLValue value) {
		//Always null: this is a no-op.
	}

	@Override
	public void setNullWithoutInitializing(IStmtContainer block, CLValue value) {
	}

	@Override
	public Expr compareToExpr(CValue a, CValue b, GenerationContext ctxt) {
		// Two untyped nulls compare as equal, and hashExpr below gives each of them the hash 0.
		return CG.literal(0);
	}

	@Override
	public Expr hashExpr(IStmtContainer block, CValue value) {
		return CG.literal(0);
	}

	@Override
	protected Expr nullExprImpl(CValue decl) {
		return CG.literal(true);
	}

	@Override
	protected Expr stringExprImpl(CValue v, GenerationContext genCtxt) {
		return CG.literal("null");
	}

	@Override
	public String toString() {
		return "null";
	}

	@Override
	public CValue createNullValue() {
		return CValue.NULL;
	}

	@Override
	public Expr toExternalExpression(CValue value, GenerationContext genCtxt,
			Class<? extends Throwable> promoteExceptionsTo) {
		// Casting null to Object gives the expression the static type reported by
		// getExternalExpressionType.
		return CG.Null.cast(Object.class);
	}

	@Override
	public CValue fromExternalExpression(GenerationContext block, Expr expr) {
		return CValue.NULL;
	}

	@Override
	public Type getExternalExpressionType() {
		return Type.forClass(Object.class);
	}

	@Override
	protected void getDataFromTupleImpl(GenerationContext block, Expr tuple, Expr field, CLValue cVarDecl,
			Class<? extends Throwable> promoteExceptionsTo) {
	}

	@Override
	protected void putDataToTupleImpl(GenerationContext block, Expr tuple, Expr field, CValue cValue,
			Class<? extends Throwable> promoteExceptionsTo) {
	}

	@Override
	public CValue zero() {
		return CValue.NULL;
	}

	@Override
	public boolean isAddable() {
		return false;
	}

	@Override
	public CompleteDataType createCompleteDataType() {
		return null;
	}

	@Override
	public boolean equals(Object other) {
		return super.defaultEquals(other);
	}
}
