/*
 * Handles the string type, whose only component, index 0, is a Java String reference in which Java
 * null stands for a null value. Values move between component form and plain expression form
 * through StrGen.toCV and StrGen.toCG. A buffer read decodes a 4-byte length followed by the bytes
 * and reports the word-rounded total consumed. Tuple access goes through getString and setString,
 * and evaluation uses StringEval with the getStringEvalCache getter.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AbstractCValues;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.EvalInterfaces;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.util.BitOpsGen;
import com.melnodor.sb.expr.util.DataOutputGen;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.expr.util.StrUtil;
import com.melnodor.sb.util.Location;

/** Primitive type object for strings. 
 * Values are converted to and from generated code through {@link StrGen};
 * the string itself is component 0.
 */
public final class CStringType extends CFixedRepType {
	CStringType() {
		// There is one component class, String, so index 0 is the only valid component.
		super(String.class, DataType.STRING, new Class[] {String.class});
	}

	@Override 
	protected boolean supportZeroCopy() {
		return true;
	}

	@Override
	public Class<?> getEvalBaseClass() {
		return EvalInterfaces.StringEval.class;
	}

	@Override
	public String getCacheGetterMethod() {
		return "getStringEvalCache";
	}

	@Override
	public Expr getDataFromBufferImpl(GenerationContext block, ByteOpGenerator bog, VarDecl foffset, CLValue decl) {
		// String: 4 byte length, then data.
		VarDecl length = new VarDecl(Type.INT, "strLen", bog.getPrimitive(Type.INT, foffset));
		length.setFinal();
		block.add(length);
		// The bytes start 4 past the field offset, which is itself relative to the backing array's
		// offset.
		Expr off = Op.ADD(bog.getArrayOffset(), foffset, CG.literal(4)); // length is first 4 bytes of this data.
		decl.assignFrom(block, StrGen.toCV(StrGen.fromBytes(bog.getArray(), off, length)));
		// The bytes consumed include the length prefix. A stored length of 5 gives 5 + 4 = 9,
		// which BitOpsGen.roundToWord then rounds to a word boundary.
		return BitOpsGen.roundToWord(Op.ADD(length, CG.literal(4)));
	}

	@Override
	protected void putDataToBufferImpl(IStmtContainer block, DataOutputGen dataGen, CValue value) {
		// StrGen writes the string to the data output in its network form.
		block.add(StrGen.writeToNetwork(dataGen.getDataOutput(), value));
	}
	/** Already a string, so the expression is returned unchanged. */
	@Override
	public AggregateExpr coerceToString(AggregateExpr from) {
		return from;
	}

	@Override
	public Class<?> getUtilClass() {
		return StrUtil.class;
	}

	@Override
	protected Expr stringExprImpl(CValue v, GenerationContext genCtxt) {
		return StrGen.toCG(v);
	}

	@Override
	public String toString() {
		return "string";
	}

	@Override
	public CValue createNullValue() {
		return new AbstractCValues.CTypedNullValue(Location.NOWHERE, this) {
			@Override
			public Expr componentRef(int i) {
				if (i == 0) {
					// Null is the Java null reference, and any index other than 0 throws.
					return CG.Null;
				} else {
					throw new IllegalArgumentException();
				}
			}
		};
	}

	@Override
	public String getClassName(int i) {
		if (i == 0) {
			return "value";
		} else {
			throw new IllegalArgumentException();
		}
	}

	@Override
	public void setNull(IStmtContainer block, CLValue value) {
		// Null is stored by assigning Java null through the same StrGen wrapper used for real
		// values.
		value.assignFrom(block, StrGen.toCV(CG.Null));
	}

	@Override
	protected Expr nullExprImpl(CValue decl) {
		// This is a reference comparison: only a null reference counts as null, so an empty string
		// is not null.
		return Op.EQ(StrGen.toCG(decl), CG.Null);
	}

	@Override
	public Expr toExternalExpression(CValue value, GenerationContext genCtxt, Class<? extends Throwable> promoteExceptionsTo) {
		return StrGen.toCG(value);
	}

	@Override
	public CValue fromExternalExpression(GenerationContext block, final Expr expr) {
		return StrGen.toCV(expr);
	}

	public CValue fromStringExpression(GenerationContext block, final Expr expr) {
		// Builds the same value as fromExternalExpression, for callers that already hold a String
		// expression.
		return StrGen.toCV(expr);
	}

	@Override
	public Type getExternalExpressionType() {
		return Type.forClass(String.class);
	}

	@Override
	protected void getDataFromTupleImpl(
			GenerationContext block,
			Expr tuple,
			Expr field, 
			CLValue decl, 
			Class<? extends Throwable> promoteExceptionsTo) {
		decl.assignFrom(block, StrGen.toCV(tuple.call("getString", field)));
	}

	@Override
	protected void putDataToTupleImpl(
			GenerationContext block,
			Expr tuple, 
			Expr field, 
			CValue val, 
			Class<? extends Throwable> promoteExceptionsTo) {
		block.add(tuple.call("setString", field, StrGen.toCG(val)));
	}

	@Override
	public CValue zero() {
		// The zero value is the untyped null, not an empty string.
		return CValue.NULL;
	}

	@Override
	public boolean isAddable() {
		return false;
	}

	@Override
	public CompleteDataType createCompleteDataType() {
		return CompleteDataType.forString();
	}

	@Override
	public Class getJavaObjectClass() {
		return String.class;
	}

	@Override
	public boolean equals(Object other) {
		return super.defaultEquals(other);
	}
}
