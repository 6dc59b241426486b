/*
 * Describes the bool type, stored as one byte with three states: 0 false, 1 true and 2 null, so
 * nullness lives in the value itself. Conversion to a Java boolean compares with TRUE_EXPR, so
 * null and false both become false. Incoming booleans map through a ternary, while byte
 * expressions pass through unchanged. In a buffer a bool is one byte padded to a word boundary;
 * tuples are read with getBooleanAsByte and written with setBoolean. coerceDynamically converts
 * runtime values of other types.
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
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.EvalInterfaces;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.util.BoolUtil;
import com.melnodor.sb.expr.util.DataOutputGen;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

public final class CBoolType extends CSimplePrimitiveType {
    private static final byte FALSE_VALUE = 0;
    private static final byte TRUE_VALUE  = 1;

    /**
     * Null state, distinct from both truth values; nullRepresentation and assignNullOrValue emit
     * it.
     */
    public static final byte NULL_VALUE = 2;

    /**
     * The literals are cast to byte so they match the byte-typed component in comparisons and
     * assignments.
     */
    public static final Expr FALSE_EXPR = CG.literal(FALSE_VALUE).cast(Type.BYTE);
    public static final Expr TRUE_EXPR = CG.literal(TRUE_VALUE).cast(Type.BYTE);
    public static final Expr NULL_EXPR = CG.literal(NULL_VALUE).cast(Type.BYTE);

    CBoolType() {
        super(byte.class, DataType.BOOL);
    }

    @Override
    protected boolean supportZeroCopy() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> getUtilClass() {
        return BoolUtil.class;
    }
    
    @Override
    public Class<?> getEvalBaseClass() {
    	return EvalInterfaces.BooleanEval.class;
    }
    
    @Override
    public String getCacheGetterMethod() {
    	return "getBooleanEvalCache";
    }

    protected void putDataToBufferImpl(IStmtContainer block, 
                             DataOutputGen dataGen,
                             CValue value) {
        block.add(dataGen.writeByte(value(value).cast(byte.class)));
        // Padding after the single byte keeps the next field word-aligned.
        block.add(dataGen.advanceToWordBoundary());
    }

    public Expr getDataFromBufferImpl(GenerationContext block,
                                  ByteOpGenerator bog,
                                  VarDecl foffset,
                                  CLValue decl) {
        block.add(decl.assign(0, bog.getPrimitive(Type.BYTE, foffset)));
        // The reported size comes from DataType.BOOL's declared size, not from the single byte
        // read here.
        return CG.literal(getDataType().getSize());
    }

    public Expr toExternalExpression(CValue value, GenerationContext genCtxt,
                                     Class<? extends Throwable> promoteExceptionsTo) {
        // Only the byte 1 yields true; 0 and the null byte 2 both yield false.
        return Op.EQ(value(value), TRUE_EXPR);
    }

    public Expr toByteExpression(CValue value) {
        return value(value);
    }

    public CValue fromExternalExpression(GenerationContext block, final Expr expr) {
        return new AbstractCValues.CExpressionValue(Location.NOWHERE, this, expr) {
            @Override
            public Expr componentRef(int i) {
                // A byte-typed expression is taken as already encoded. A boolean maps to 1 or 0
                // and can never produce the null byte.
                return Type.BYTE.equals(expr.getType()) ? expr : Op.TERNARY(expr, TRUE_EXPR, FALSE_EXPR); 
            }
        };
    }

    protected Expr stringExprImpl(CValue value, GenerationContext genCtxt) {
        // Any byte other than 1 prints "false".
        return Op.TERNARY(Op.EQ(value(value), TRUE_EXPR),
                       CG.literal("true"),
                       CG.literal("false"));
    }

    @Override
    public String toString() {
        return "bool";
    }

    @Override
    public Expr nullRepresentation() {
        return NULL_EXPR;
    }

    public void assignNullOrValue(IStmtContainer block, CVarDecl dest,
                                  Expr isNull, Expr isTrue) {
        // isNull is tested first, so a null value gets 2 whatever isTrue says.
        block.add(dest.assign(0, Op.TERNARY(isNull, NULL_EXPR,
                                                   Op.TERNARY(isTrue, TRUE_EXPR, FALSE_EXPR))));
    }

    @Override
    public Type getExternalExpressionType() {
        return Type.BOOLEAN;
    }

    @Override
    protected void getDataFromTupleImpl(GenerationContext block, Expr tuple,
            Expr field, CLValue decl, Class<? extends Throwable> promoteExceptionsTo) {
        assert false;
    }

    @Override
    protected void putDataToTupleImpl(GenerationContext block, Expr tuple,
            Expr field, CValue cValue,Class<? extends Throwable> promoteExceptionsTo) {
        // Passes null context and exception class, which toExternalExpression does not use.
        block.add(tuple.call("setBoolean", field, toExternalExpression(cValue, null, null)));
    }

    @Override
    public void getDataFromTuple(GenerationContext block, Expr tuple, Expr field,
            CLValue decl, Class<? extends Throwable> promoteExceptionsTo) {
        // Overrides the whole tuple read and stores the byte from getBooleanAsByte directly in the
        // component.
        block.add(decl.assign(0, tuple.call("getBooleanAsByte", field)));
    }

    @Override
    public CValue zero() {
        // Zero is the literal false.
        return CValue.literal(false);        
    }

    @Override
    public boolean isAddable() {
        return false;
    }

    @Override
    public CompleteDataType createCompleteDataType() {
        return CompleteDataType.forBoolean();
    }

    @Override
    public Class<Boolean> getJavaObjectClass() {
        return Boolean.class;
    }

    @Override
    public boolean equals(Object other) {
        return super.defaultEquals(other);
    }

    @Override
    public Object coerceDynamically(Object value, CType valueType, Location loc) throws ExprException, EvalException {
        // A null input stays null for every source type.
        if (value == null) return null;
        switch (valueType.getDataType()) {
            case BOOL: return value;
            // Numbers are true when nonzero: -3 gives true and 0.0 gives false.
            case INT: return ((Number) value).intValue() != 0;
            case LONG: return ((Number) value).longValue() != 0;
            case DOUBLE: return ((Number) value).doubleValue() != 0;
            // parseBoolean ignores case, so "TRUE" gives true, while "yes" or "1" give false.
            case STRING: return Boolean.parseBoolean((String) value);
        }
        // Any other source type cannot be coerced and throws.
        throw new EvalException ("Cannot coerce value of type " + valueType + " to type " + "bool");
    }
}
