/*
 * Generates code for the double data type, held as one primitive double component. Buffers are
 * written with writeDouble and read with getPrimitive, and tuples are accessed through getDouble
 * and setDouble. Both the zero value and the default are 0.0. coerceDynamically converts a runtime
 * value of another type to a Double.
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
import com.melnodor.sb.expr.util.DoubleUtil;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

/**
 * Represents a {@link DataType#DOUBLE} data type.
 */
public final class CDoubleType extends CPrimitiveType {
    /**
     * Package-private, so instances are created only within this package.
     */
    CDoubleType() {
        super(double.class, DataType.DOUBLE);
    }

    @Override
    public Class<?> getUtilClass() {
        return DoubleUtil.class;
    }

    @Override
    public Expr defaultExpr() {
        return CG.literal(0.0);
    }

    @Override
    public CValue zero() {
        return CValue.literal(0.0);
    }

    @Override
    protected void putDataToBufferImpl(IStmtContainer block, DataOutputGen dataGen, CValue value) {
        block.add(dataGen.writeDouble(value(value)));
    }

    @Override
    public void primitiveGenerateGetDataImpl(IStmtContainer block, ByteOpGenerator bog, Expr foffset, CLValue decl) {
        block.add(decl.assign(0, bog.getPrimitive(Type.DOUBLE, foffset)));
    }

    @Override
    protected void getDataFromTupleImpl(GenerationContext block, Expr tuple, Expr field, CLValue decl,
            Class<? extends Throwable> promoteExceptionsTo) {
        assignValue(block, decl, tuple.call("getDouble", field));
    }

    @Override
    public Class<?> getEvalBaseClass() {
        return EvalInterfaces.DoubleEval.class;
    }

    @Override
    public String getCacheGetterMethod() {
        // Name of the runtime method that supplies the cache for double evaluations.
        return "getDoubleEvalCache";
    }

    @Override
    protected void putDataToTupleImpl(GenerationContext block, Expr tuple, Expr field, CValue cValue,
            Class<? extends Throwable> promoteExceptionsTo) {
        block.add(tuple.call("setDouble", field, value(cValue)));
    }

    @Override
    public boolean isAddable() {
        return true;
    }

    @Override
    public CompleteDataType createCompleteDataType() {
        return CompleteDataType.forDouble();
    }

    @Override
    public Class getJavaObjectClass() {
        return Double.class;
    }

    @Override
    public Object coerceDynamically(Object value, CType valueType, Location loc) 
        throws ExprException, EvalException {
        
        // A null input stays null whatever its source type.
        if (value == null)
            return null;

        switch (valueType.getDataType()) {
            case BOOL:
                // true becomes 1.0 and false becomes 0.0.
                return ((Boolean) value) ? 1.0 : 0.0;
            case INT:
            case LONG:
                // Both integer kinds widen through Number.doubleValue; a long above 2^53 can
                // round, e.g. 9007199254740993L becomes 9007199254740992.0.
                return ((Number) value).doubleValue();
            case DOUBLE:
                return value;
            case STRING:
                // For example, "2.5" gives 2.5; a string that does not parse throws
                // NumberFormatException rather than EvalException.
                return Double.parseDouble((String) value);
            default:
                // Every other source type, such as timestamp or list, is rejected.
                throw new EvalException("Cannot coerce value of type " + valueType + " to type double");
        }
    }
}
