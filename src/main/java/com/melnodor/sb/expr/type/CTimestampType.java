/*
 * Generates code for the timestamp expression type, which is held as a single long component and
 * moved between that long and the Timestamp object form. Reads and writes go to byte buffers and
 * tuples as the raw long. Only calls that need an object (toExternalExpression, stringExprImpl)
 * wrap the long with TimestampOps.Timestamp_create. Method-call operands also stay as the long,
 * because those paths use the superclass conversions and skip this class's wrapping.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.TupleUtil;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AbstractCValues;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.EvalInterfaces;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.util.DataOutputGen;
import com.melnodor.sb.expr.util.TimestampUtil;
import com.melnodor.sb.runtime.TimestampOps;
import com.melnodor.sb.util.Location;

public final class CTimestampType extends CSimplePrimitiveType {

    CTimestampType() {
        // The one component class is long, so component 0 is always the raw long value of the
        // timestamp.
        super(long.class, DataType.TIMESTAMP);
    }

    @Override
    protected boolean supportZeroCopy() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public Class<?> getUtilClass() {
        return TimestampUtil.class;
    }

    /** {@inheritDoc} */
    @Override
    public Class<?> getEvalBaseClass() {
        return EvalInterfaces.TimestampEval.class;
    }

    /** {@inheritDoc} */
    @Override
    public String getCacheGetterMethod() {
        return "getTimestampEvalCache";
    }

    /** {@inheritDoc} */
    @Override
    public Expr getDataFromBufferImpl(GenerationContext block, ByteOpGenerator bog, VarDecl offset, CLValue decl) {
        // Stores the long read at offset into component 0 and returns the data type's byte size as
        // a literal.
        block.add(decl.assign(0, bog.getPrimitive(Type.LONG, offset)));
        return CG.literal(getDataType().getSize());
    }

    @Override
    protected void putDataToBufferImpl(IStmtContainer block, DataOutputGen dataGen, CValue value) {
        block.add(dataGen.writeLong(value(value)));
    }

    @Override
    public void getDataFromTuple(GenerationContext ctxt, Expr tuple, Expr field, CLValue decl,
            Class<? extends Throwable> promoteExceptionsTo) {
        // The tuple accessor yields the long directly, so no Timestamp object is built while
        // reading a field.
        ctxt.add(decl.assign(0, tuple.call("getTimestampAsLong", field)));
    }

    @Override
    public Object fromMethodCallObject(Object value) {
        if (value == null) {
            // The cast keeps the null typed as a Timestamp rather than a bare Object.
            return (Timestamp)null;
        }
        // A Long is rewrapped only when method calls use LONG operands; any other value, such as
        // an existing Timestamp, is returned as is.
        if (Type.LONG.equals(getMethodCallOpType()) && (value instanceof Long)) {
            return Timestamp.setValue(((Long)value).longValue());
        }
        return value;
    }

    @Override
    public Object toMethodCallObject(Object value) {
        if  (value == null) {
            return null;
        }
        // Expects a Timestamp; any other non-null object fails the cast with ClassCastException.
        return ((Timestamp)value).getValue();
    }

    @Override
    public String toString() {
        return "timestamp";
    }

    @Override
    public CValue zero() {
        return CValue.literal(Timestamp.secs(1L, 0L));
    }

    @Override
    public Expr nullRepresentation() {
        return TimestampOps.NULL_TIMESTAMP_EXPR;
    }

    @Override
    public Type getExternalExpressionType() {
        return Type.TIMESTAMP;
    }

    public static void fromLongExpression(IStmtContainer stmtContainer,CLValue value,Expr timestampAsLong) {
        // Assigns the long to component 0 unchanged, with no range check or conversion.
        value.assign(stmtContainer,0, timestampAsLong);
    }

    @Override
    public CValue fromExternalExpression(GenerationContext block, Expr expr) {
        return new AbstractCValues.CExpressionValue(Location.NOWHERE, this, expr) {
            @Override
            public Expr componentRef(int i) {
                assert i == 0;
                // Takes both forms: a long-typed expression is used as is, and anything else is
                // read through its getValue() call.
                return Type.LONG.equals(expr.getType()) ? expr : expr.call("getValue");
            }
        };
    }

    @Override
    public Expr toExternalExpression(CValue value, GenerationContext genCtxt,
            Class<? extends Throwable> promoteExceptionsTo) {
        // Wraps the raw long in a Timestamp object through a static call, so the generated code
        // allocates an object.
        return new StaticMethodCall(TimestampOps.class, "Timestamp_create", value(value));
    }

    /**
     * Called when you want a long expression to represent a timestamp
     */
    public Expr toExternalExpressionAsLong(CValue value, GenerationContext genCtxt) {
        // The long-only counterpart of toExternalExpression: no Timestamp object is created.
        return (value(value));
    }

    @Override
    public Class<Timestamp> getJavaObjectClass() {
        return Timestamp.class;
    }

    @Override
    protected Expr stringExprImpl(CValue value, GenerationContext genCtxt) {
        // The string form comes from the Timestamp object's toString, so the long is wrapped
        // first.
        return toExternalExpression(value, genCtxt, null).call("toString");
    }

    @Override
    public Expr toMethodCallOpType(CValue value, GenerationContext genCtxt) {
        // Calls the superclass version to skip this class's Timestamp wrapping, so method-call
        // operands stay a raw long, matching getMethodCallOpCType.
        return super.toExternalExpression(value, null, null);
    }

    @Override
    public Type getMethodCallOpType() {
        return Type.forClass(getClass(0));
    }

    @Override
    public CType getMethodCallOpCType() {
        return CType.LONG;
    }

    @Override
    public CValue fromMethodCallOpType(GenerationContext block, Expr expr) {
        // Mirrors toMethodCallOpType: the incoming long expression is read through the superclass
        // path, not fromExternalExpression's getValue() branch.
        return super.fromExternalExpression(block, expr);
    }

    protected void getDataFromTupleImpl(GenerationContext block,Expr tuple,Expr field,CLValue decl, Class<? extends Throwable> promoteExceptionsTo) {
        block.add(decl.assign(0,tuple.call("getTimestampAsLong", field)));
    }

    protected void putDataToTupleImpl(GenerationContext block,Expr tuple,Expr field,CValue cValue, Class<? extends Throwable> promoteExceptionsTo) {
        // Writes the raw long through TupleUtil.setTimestamp instead of a setter on the tuple.
        block.add(new StaticMethodCall(TupleUtil.class, "setTimestamp", tuple, field, value(cValue)));
    }

    @Override
    public boolean isAddable() {
        return true;
    }

    @Override
    public boolean isNumeric() {
        // Not numeric, yet isAddable and isStdDevable both report true for timestamps.
        return false;
    }

     @Override
    public boolean isStdDevable() {
        return true;
    }

    @Override
    public CompleteDataType createCompleteDataType() {
        return CompleteDataType.forTimestamp();
    }

    @Override
    public boolean equals(Object other) {
        return super.defaultEquals(other);
    }

    public static Expr isInterval(CValue timeval) {
        assert timeval.getType() == CType.TIMESTAMP;
        // The assert allows only timestamp values; the raw long in component 0 is passed to
        // TimestampOps.isInterval.
        return new StaticMethodCall(TimestampOps.class, "isInterval", timeval.componentRef(0));
    }

}
