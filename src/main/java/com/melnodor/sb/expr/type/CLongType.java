/*
 * Describes the long primitive type for code generation. It reads and writes values as primitive
 * longs in buffers and through the tuple's getLong and setLong, boxes them to Long, and converts
 * values of other types at run time.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.EvalInterfaces;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.util.DataOutputGen;
import com.melnodor.sb.expr.util.LongUtil;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

public final class CLongType extends CPrimitiveType {

    CLongType() {
        super(long.class, DataType.LONG);
    }

    @Override
    public Class<?> getUtilClass() {
        return LongUtil.class;
    }

    @Override
    public Expr defaultExpr() {
        return CG.literal(0L);
    }

    @Override
    protected void putDataToBufferImpl(IStmtContainer block, DataOutputGen dataGen, CValue value) {
        block.add(dataGen.writeLong(value(value)));
    }

    @Override
    public Class<?> getEvalBaseClass() {
        return EvalInterfaces.LongEval.class;
    }

    @Override
    public String getCacheGetterMethod() {
        return "getLongEvalCache";
    }

    @Override
    protected boolean isPromotable(CType fromType, CType toType) {
        // A long may widen implicitly only to double; widening from int to long is declared on
        // CIntType instead.
        return CType.DOUBLE.equals(toType);
    }

    @Override
    public void primitiveGenerateGetDataImpl(IStmtContainer block,
            ByteOpGenerator bog, Expr foffset, CLValue decl) {
        // Reads a primitive long at the field offset.
        assignValue(block, decl, bog.getPrimitive(Type.LONG, foffset));
    }

    @Override
    public CValue zero() {
        return CValue.literal(0L);
    }

    @Override
    protected void getDataFromTupleImpl(GenerationContext block, Expr tuple, Expr field,
            CLValue decl, Class<? extends Throwable> promoteExceptionsTo) {
        assignValue(block, decl, tuple.call("getLong", field));
    }

    @Override
    protected void putDataToTupleImpl(GenerationContext block, Expr tuple, Expr field,
            CValue cValue, Class<? extends Throwable> promoteExceptionsTo) {
        block.add(tuple.call("setLong", field, value(cValue)));
    }

    @Override
    public boolean isAddable() {
        return true;
    }

    @Override
    public CompleteDataType createCompleteDataType() {
        return CompleteDataType.forLong();
    }

    @Override
    public Class getJavaObjectClass() {
        return Long.class;
    }

    @Override
    public Object coerceDynamically(Object value, CType valueType, Location loc)
    throws ExprException, EvalException {
        // A null input passes through as null, whatever its type.
        if (value == null) {
            return null;
        }

        switch (valueType.getDataType()) {
        case BOOL:
            // true becomes 1L and false becomes 0L.
            return ((Boolean) value) ? 1L : 0L;
        case LONG:
            return value;
        case INT:
        case DOUBLE:
            // Both cases go through longValue: an Integer widens exactly, while a double is
            // truncated toward zero, so 2.7 gives 2, -2.7 gives -2 and NaN gives 0.
            return ((Number) value).longValue();
        case STRING:
            // Long.parseLong throws NumberFormatException for text with a decimal point or outside
            // the 64-bit range.
            return Long.parseLong((String) value);
        }

        // The switch has no default, so any data type not listed in it ends here with an
        // EvalException.
        throw new EvalException("Cannot coerce value of type " + valueType + " to type long");
    }
}
