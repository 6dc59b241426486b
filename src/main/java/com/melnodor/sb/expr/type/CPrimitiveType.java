/*
 * Generates code for types held as a primitive value plus a boolean null flag, at component
 * indexes VALUE_INDEX 0 and IS_NULL_INDEX 1. Subclasses supply defaultExpr and the raw tuple and
 * buffer readers, which the base class wraps with null-flag handling. A tuple read first sets the
 * flag from tuple.isNull and runs the subclass reader only on the non-null path. A buffer read
 * clears the flag and reports the data type's size as bytes consumed. Coercion returns same-typed
 * values unchanged, maps untyped null to a typed null, and casts a bool or primitive source's
 * value while keeping its null test.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.DataType;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AbstractCValues;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.util.Location;

/** Abstract superclass for types with a primitive value representation plus a separate null flag. */
public abstract class CPrimitiveType extends CFixedRepType {

	private static final Class[] makeClasses(Class mainClass) {
		// Order matters: position 0 is the value class and position 1 the flag, matching
		// VALUE_INDEX and IS_NULL_INDEX.
		return new Class[] { mainClass, boolean.class };
	}

	protected CPrimitiveType(Class type, DataType dataType) {
		super(type, dataType, makeClasses(type));
	}

	public void assignNull(IStmtContainer block, CLValue ret, Expr isNull) {
		block.add(ret.assign(IS_NULL_INDEX, isNull));
	}

	public void assignValue(IStmtContainer block, CLValue ret, Expr value) {
		block.add(ret.assign(VALUE_INDEX, value));
	}

	public void assignValue(IStmtContainer block, CLValue ret, Expr value, Expr isNull) {
		block.add(ret.assign(VALUE_INDEX, value));
		block.add(ret.assign(IS_NULL_INDEX, isNull));
	}

	public CVarDecl createValue(IStmtContainer block, Expr value) {
		// With no isNull argument the flag is declared as literal false, so the new variable is
		// non-null; add(block) appends both declarations.
		return new CVarDecl(Location.NOWHERE, this, new VarDecl[] {
				new VarDecl(this.getClass(VALUE_INDEX), null, value),
				new VarDecl(Type.BOOLEAN, null, CG.literal(false))}).add(block);
	}

	public CVarDecl createValue(IStmtContainer block, Expr value, Expr isNull) {
		VarDecl valueDecl = new VarDecl(this.getClass(VALUE_INDEX), null, value);
		VarDecl nullDecl = new VarDecl(Type.BOOLEAN, null, isNull);
		return new CVarDecl(Location.NOWHERE, this, new VarDecl[] {
				valueDecl, nullDecl }).add(block);
	}

	public abstract Expr defaultExpr();

	@Override 
	protected boolean supportZeroCopy() {
		return true;
	}

	@Override
	public String getClassName(int i) {
		switch (i) {
		case IS_NULL_INDEX:
			return "null";
		case VALUE_INDEX:
			return "value";
		default:
			// Any index other than 0 or 1 is rejected.
			throw new IllegalArgumentException("Only two classes, got "+i);
		}
	}
	/** Assign the default null expression to the value, and set the isNull part to true. */
	@Override
	public void setNull(IStmtContainer block, CLValue value) {
		block.add(value.assign(IS_NULL_INDEX, CG.literal(true)));
		// When the target doesn't require full initialization the old value slot is left as is,
		// since the true flag already marks it null.
		if(value.requiresFullInitialization()) {
			block.add(value.assign(VALUE_INDEX, defaultExpr()));
		}
	}

	/** Set the isNull part to true, leaving the value untouched. */
	@Override
	public void setNullWithoutInitializing(IStmtContainer block, CLValue value) {
		block.add(value.assign(IS_NULL_INDEX, CG.literal(true)));
	}

	public Expr value(CValue decl) {
		return decl.componentRef(VALUE_INDEX);
	}

	/** Get the value, or default if it's null.  The valueIfNull expr may be called more than once. */
	public Expr value(CValue val, Expr valueIfNull) {
		assert val.getType().equals(this);
		// Example: for value v and valueIfNull 0 this builds isNull(v) ? 0 : value of v.
		return new Op.Ternary(val.nullExpr(), valueIfNull, value(val));
	}

	/** Assign this type's tuple getter to the null value, and then update the rest of the decl.
	 */
	@Override
	public void getDataFromTuple(
			GenerationContext genCtxt,
			Expr tuple,
			Expr field,
			CLValue decl,
			Class<? extends Throwable> promoteExceptionsTo) {
		// The flag is assigned first, so that nullExpr(decl) in the branches below tests the flag
		// just read from the tuple.
		assignNull(genCtxt, decl, tuple.call("isNull", field));
		// Full initialization needs both slots written on every path, so the null branch stores
		// defaultExpr(). Otherwise only the non-null path runs the subclass reader.
		if (decl.requiresFullInitialization()) {
			genCtxt = genCtxt.startIf(nullExpr(decl));
			assignValue(genCtxt, decl, defaultExpr());
			genCtxt = genCtxt.addElse();
			getDataFromTupleImpl(genCtxt, tuple, field, decl, promoteExceptionsTo);
			genCtxt = genCtxt.endIf();
		} else {
			genCtxt = genCtxt.startIf(Op.NOT(nullExpr(decl)));
			getDataFromTupleImpl(genCtxt, tuple, field, decl, promoteExceptionsTo);
			genCtxt = genCtxt.endIf();
		}
	}

	@Override
	protected abstract void getDataFromTupleImpl(
			GenerationContext genCtxt,
			Expr tuple,
			Expr field,
			CLValue decl,
			Class<? extends Throwable> promoteExceptionsTo);

	@Override
	public Expr getDataFromBufferImpl(GenerationContext block, ByteOpGenerator bog, VarDecl foffset, CLValue decl) {
		primitiveGenerateGetDataImpl(block, bog, foffset, decl);
		// After the subclass reads the value from the buffer the flag is set false, so buffer-read
		// values are never null here.
		block.add(decl.assign(IS_NULL_INDEX, CG.literal(false)));
		// A fixed byte count taken from the data type, unlike the variable length CStringType
		// returns.
		return CG.literal(getDataType().getSize());
	}

	@Override
	protected Expr nullExprImpl(CValue decl) {
		return decl.componentRef(IS_NULL_INDEX);
	}

	protected abstract void primitiveGenerateGetDataImpl(IStmtContainer block,
			ByteOpGenerator bog, Expr foffset, CLValue decl);


	@Override
	protected Expr stringExprImpl(CValue v, GenerationContext genCtxt) {
		return new StaticMethodCall(Type.STRING, "valueOf", value(v));
	}

	@Override
	public String toString() {
		return getClass(VALUE_INDEX).getName();
	}

	@Override
	public CValue createNullValue() {
		return new AbstractCValues.CTypedNullValue(Location.NOWHERE, this) {
			@Override
			public Expr componentRef(int i) {
				// VALUE_INDEX yields defaultExpr(), and every other index yields literal true, so
				// the flag reads as null.
				return i == VALUE_INDEX ? CPrimitiveType.this.defaultExpr() : CG.literal(true);
			}
		};
	}

	@Override
	public CValue fromExternalExpression(GenerationContext block, final Expr expr) {
		return new AbstractCValues.CExpressionValue(Location.NOWHERE, this, expr) {
			@Override
			public Expr componentRef(int i) {
				if (i == VALUE_INDEX) {
					return expr;
				} else if (i == IS_NULL_INDEX) {
					// An external expression is taken as non-null: its flag is the constant false.
					return CG.literal(false);
				} else {
					throw new IllegalArgumentException();
				}
			}
		};
	}

	@Override
	public Expr toExternalExpression(CValue value, GenerationContext genCxt, Class<? extends Throwable> promoteExceptionsTo) {
		return value.componentRef(VALUE_INDEX);
	}

	@Override
	public Expr toJavaObject(CValue value, GenerationContext genCtxt,
			Class<? extends Throwable> promoteExceptionsTo) {
		// Boxing: a set null flag gives null cast to the object class. Otherwise the result is
		// that class's valueOf applied to the primitive value.
		return new Op.Ternary(value.nullExpr(),
				CG.Null.cast(getJavaObjectClass()),
				new StaticMethodCall(
						getJavaObjectClass(),
						"valueOf",
						toExternalExpression(value, genCtxt)));
	}

	public static final int VALUE_INDEX = 0;
	public static final int IS_NULL_INDEX = 1;

	@Override
	public Type getExternalExpressionType() {
		return Type.forClass(getClass(VALUE_INDEX));
	}

	@Override
	public CValue coerceFrom(final CValue value) {
		CType sourceType = value.getType();
		if (sourceType.equals(this)) {
			return value;
		}

		// An untyped null becomes this type's typed null instead of going through the coerced
		// wrapper below.
		if (sourceType instanceof CNullType) {
			return createNullValue();
		}

		assert sourceType instanceof CPrimitiveType
		|| sourceType instanceof CBoolType
		|| sourceType instanceof CNullType;
		final CPrimitiveType me = this;

		// Components are built on request: the flag reuses the source's null test, and the value
		// is the source value cast to this type's Java class. Example: an int source coerced to a
		// long type gives flag src.nullExpr() and value (long) of the source value.
		return new AbstractCValues.CCoercedValue(value.getLocation(), this, value) {
			@Override
			public Expr componentRef(int i) {
				if (i == IS_NULL_INDEX) {
					return value.nullExpr();
				}

				assert i == VALUE_INDEX;

				Type myType = Type.forClass(me.getClass(VALUE_INDEX));

				if (sourceType instanceof CNullType) {
					return me.defaultExpr();
				} else if (sourceType instanceof CBoolType) {
					return ((CBoolType) sourceType).value(value).cast(myType);
				} else if (sourceType instanceof CPrimitiveType) {
					return value.toExternalExpression(null).cast(myType);
				} else {
					throw new IllegalArgumentException();
				}
			}
		};
	}

	@Override
	public boolean equals(Object other) {
		return super.defaultEquals(other);
	}

}
