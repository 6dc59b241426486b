/*
 * Describes the blob type to the expression code generator. A blob is held in one component, a
 * ByteArrayView, which is null when the blob is null. In the buffer form a 4-byte int length is
 * followed by the bytes and padded to a word boundary; getDataFromBufferImpl reads that layout and
 * putDataToBufferImpl writes it. Tuples are accessed through getBlobBuffer and setBlobBuffer, and
 * values taken from tuples or external expressions pass through copy(). String coercion decodes
 * the bytes, while stringExprImpl prints them as a list of numbers.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Cast;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.NewArray;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AbstractCValues;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.EvalInterfaces;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CCoercedExpr;
import com.melnodor.sb.expr.util.BitOpsGen;
import com.melnodor.sb.expr.util.BlobUtil;
import com.melnodor.sb.expr.util.DataOutputGen;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.util.Location;

import java.util.Arrays;
import java.util.List;

public final class CBlobType extends CFixedRepType  {
    /**
     * Index of the only component; getClassName accepts just index 0.
     */
    public static final int VALUE_INDEX = 0;

    CBlobType() {
        super(byte[].class, DataType.BLOB, new Class[]{ByteArrayView.class});
    }

    @Override
    protected boolean supportZeroCopy() {
        return false;
    }

    @Override
    public Class<?> getUtilClass() {
        return BlobUtil.class;
    }

    public CValue createNullValue() {
        return new AbstractCValues.CTypedNullValue(Location.NOWHERE, this) {
            @Override
            public Expr componentRef(int i) {
                // Casts null to the component's class so the generated null expression has a
                // definite type wherever it is used.
                return new Cast(CBlobType.this.getClass(VALUE_INDEX), CG.Null);
            }
        };
    }

    public String getClassName(int i) {
        if (i == 0) return "value";
        throw new IllegalArgumentException("Only 1 class");
    }

    public void setNull(IStmtContainer block, CLValue value) {
        block.add(value.assign(VALUE_INDEX, CG.Null));
    }

    protected Expr getDataFromBufferImpl(GenerationContext block,
                               ByteOpGenerator bog, 
                               VarDecl foffset,
                               CLValue value)
    {
        // The length word sits at the field offset and is read before any data.
        VarDecl length = new VarDecl(Type.INT, "blobLen",
                                     bog.getPrimitive(Type.INT, foffset));
        length.setFinal();
        block.add(length);
        // Allocates a fresh array of blobLen bytes wrapped in a view, so the following copy has a
        // target of the right size.
        block.add(value.assign(VALUE_INDEX,
                               new StaticMethodCall(ByteArrayView.class,
                                                    "makeView",
                                                    new NewArray(Type.BYTE, length.ref()))));
        // Data begins 4 bytes past the field offset, after the int length.
        Expr dataOffset = Op.ADD(foffset, CG.literal(4));
        // Fills the view's backing array; getArray copies exactly that array's length.
        bog.getArray(block, dataOffset, value.componentRef(0).call("array"));
        // Bytes consumed are the length word plus the data, passed through roundToWord to match
        // advanceToWordBoundary on the write side. For example, a 5-byte blob gives 9 before
        // rounding.
        return BitOpsGen.roundToWord(Op.ADD(length.ref(), CG.literal(4)));
    }

    @Override
    protected void putDataToBufferImpl(IStmtContainer block,
                                       DataOutputGen dataGen, CValue value) {
        // The write order must mirror the read order in getDataFromBufferImpl: length, then bytes,
        // then padding.
        block.add(dataGen.writeInt(getLength(value)));
        block.add(dataGen.writeBytes(value.componentRef(VALUE_INDEX)));
        block.add(dataGen.advanceToWordBoundary());
    }

    protected Expr nullExprImpl(CValue decl) {
        return decl.componentRef(0).isNull();
    }

    @Override
    protected Expr stringExprImpl(CValue value, GenerationContext genCtxt) {
        // Arrays.toString renders the copied bytes as numbers, e.g. "[1, 2, 3]".
        return new StaticMethodCall(Arrays.class, "toString", value.componentRef(0).call("copyBytes"));
    }

    @Override
    public String toString() {
        return "blob";
    }

    public static Expr toByteArrayView(CValue value) {
        return value.componentRef(VALUE_INDEX);
    }

    public Expr toExternalExpression(CValue value, GenerationContext genCtxt,
                                     Class<? extends Throwable> promoteExceptionsTo) {
        return toByteArrayView(value);
    }

    public CValue fromExternalExpression(GenerationContext block, final Expr expr) {
        return new AbstractCValues.CExpressionValue(Location.NOWHERE, this, expr) {
            @Override
            public Expr componentRef(int i) {
                if (i == VALUE_INDEX) {
                    // Evaluates to null when expr is null, and otherwise to expr.copy(), so the
                    // call never runs on a null receiver.
                    return new Op.Ternary(expr.isNull(), CG.Null, expr.call("copy"));
                } else {
                    // Only VALUE_INDEX exists.
                    throw new IllegalArgumentException();
                }
            }
        };
    }

    public Type getExternalExpressionType() {
        return Type.BLOB;
    }

    public Class<?> getEvalBaseClass() {
        return EvalInterfaces.BlobEval.class;
    }

    public String getCacheGetterMethod() {
        return "getBlobEvalCache";
    }

    @Override
    public Type getMethodCallOpType() {
        return Type.BLOB;
    }

    @Override
    protected void getDataFromTupleImpl(GenerationContext block, Expr tuple,
            Expr field, CLValue decl, Class<? extends Throwable> promoteExceptionsTo) {
        Expr bytebuffer = tuple.call("getBlobBuffer", field);
        // Stores copy() of the tuple's buffer rather than the buffer itself.
        Expr bytes = bytebuffer.call("copy");
        block.add(decl.assign(VALUE_INDEX, bytes));
    }

    @Override
    protected void putDataToTupleImpl(GenerationContext block, Expr tuple,
            Expr field, CValue cValue, Class<? extends Throwable> promoteExceptionsTo) {
        block.add(tuple.call("setBlobBuffer", field, toByteArrayView(cValue)));
    }

    @Override
    public Class getValueClass() {
        return byte[].class;
    }

    @Override
    public CValue zero() {
        // Blobs have no zero value, so the null value stands in.
        return CValue.NULL;        
    }

    @Override
    public AggregateExpr coerceToString(AggregateExpr from) {
        return new CCoercedExpr(from.getLocation(), CType.STRING, from) {
            @Override
            protected CValue calculateImpl(GenerationContext genCtxt) {
                CValue blob = getOnlyChild().calculate(genCtxt);
                Expr byteArray = blob.componentRef(VALUE_INDEX).call("copyBytes");
                // The ternary places the copyBytes call in the non-null branch, so a null blob
                // gives a null string instead of a call on null.
                return StrGen.toCV(
                        new Op.Ternary(CBlobType.this.nullExpr(blob), CG.Null, StrGen.fromBytes(byteArray)));
            }

            @Override
            public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
                // Rebuilds the same coercion around the replacement child.
                return CBlobType.this.coerceToString(children.get(0));
            }
        };
    }

    @Override
    public boolean isAddable() {
        return false;
    }

    @Override
    public CompleteDataType createCompleteDataType() {
        return CompleteDataType.forBlob();
    }

    @Override
    public Class getJavaObjectClass() {
        return ByteArrayView.class;
    }
    
    public static Expr getLength(CValue val) {
        // The length comes from the view's length() and is used by putDataToBufferImpl as the
        // written length word.
        return val.componentRef(VALUE_INDEX).call("length");
    }

    @Override
    public boolean equals(Object other) {
        return super.defaultEquals(other);
    }
}
