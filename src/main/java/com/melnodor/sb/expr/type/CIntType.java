/*
 * Describes the int primitive type for code generation. It reads and writes values as primitive
 * ints in buffers and through the tuple's getInt and setInt, boxes them to Integer, and converts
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
import com.melnodor.sb.expr.util.IntUtil;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

public final class CIntType extends CPrimitiveType {

    CIntType() {
        super(int.class, DataType.INT);
    }

    @Override
    public Class<?> getUtilClass() {
        return IntUtil.class;
    }

    @Override
    public Expr defaultExpr() {
        return CG.literal(0);
    }

    @Override
    protected void putDataToBufferImpl(IStmtContainer block, DataOutputGen dataGen, CValue value) {
        block.add(dataGen.writeInt(value(value)));
    }

    @Override
    public Class<?> getEvalBaseClass() {
        return EvalInterfaces.IntEval.class;
    }

    @Override
    public String getCacheGetterMethod() {
        return "getIntEvalCache";
    }

    @Override
    protected boolean isPromotable(CType fromType, CType toType) {
        // An int may widen implicitly only to long or double.
        return CType.DOUBLE.equals(toType) || CType.LONG.equals(toType);
    }

    @Override
    public void primitiveGenerateGetDataImpl(IStmtContainer block,
            ByteOpGenerator bog, Expr foffset, CLValue decl) {
        // Reads a primitive int at the field offset.
        assignValue(block, decl, bog.getPrimitive(Type.INT, foffset));
    }

    @Override
    public CValue zero() {
        return CValue.literal(0);
    }

    @Override
    protected void getDataFromTupleImpl(GenerationContext block, Expr tuple, Expr field,
            CLValue decl, Class<? extends Throwable> promoteExceptionsTo) {
        assignValue(block, decl, tuple.call("getInt", field));
    }

    @Override
    protected void putDataToTupleImpl(GenerationContext block, Expr tuple, Expr field,
            CValue cValue, Class<? extends Throwable> promoteExceptionsTo) {
        block.add(tuple.call("setInt", field, value(cValue)));
    }

    @Override
    public boolean isAddable() {
        return true;
    }

    @Override
    public CompleteDataType createCompleteDataType() {
        return CompleteDataType.forInt();
    }

    @Override
    public Class getJavaObjectClass() {
        return Integer.class;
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
            // true becomes 1 and false becomes 0.
            return ((Boolean) value) ? 1 : 0;
        case INT:
            return value;
        case LONG:
        case DOUBLE:
            // intValue truncates a double toward zero and keeps only the low 32 bits of a long:
            // 3.9 gives 3, -3.9 gives -3, and 4294967297L gives 1.
            return ((Number) value).intValue();
        case STRING:
            // Integer.parseInt throws NumberFormatException for text that is not a whole int, such
            // as 1.5 or 3000000000.
            return Integer.parseInt((String) value);
        }

        // The switch has no default, so any data type not listed in it, such as a timestamp or
        // tuple, ends here.
        throw new EvalException("Cannot coerce value of type " + valueType + " to type int");
    }
}
