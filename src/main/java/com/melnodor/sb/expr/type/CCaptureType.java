/*
 * Generates code for values of a capture type, whose single component is a DataClassBase reference
 * that is null when the value is null. Values move between this internal form and an external
 * Tuple through toExternalExpression and fromExternalExpression, and the tuple get and put paths
 * route through those two methods using getCapture and setCapture. Whether the generation context
 * has a capture manager picks the path: without one, tuples go through sanitized serialization and
 * a data class chosen by the tuple's own schema; with one, the capture's schema is fetched from
 * the manager and enforced. Buffer reads and writes emit code that throws at runtime, and the
 * evaluation hooks throw when called.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.appgen.CaptureManagerGen;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.expr.Cast;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Null;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.expr.AbstractCValues;
import com.melnodor.sb.expr.CCapturedValue;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.util.CaptureUtil;
import com.melnodor.sb.expr.util.DataOutputGen;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

/**
 * Represents a {@link DataType#CAPTURE} data type.
 */
public class CCaptureType extends CFixedRepType {
    private final String name;

    public CCaptureType(String name) {
        // Exactly one component class is declared, so every componentRef and assign in this class
        // uses index 0.
        super(DataClassBase.class, DataType.CAPTURE, new Class[] { DataClassBase.class });
        this.name = name;
    }

    @Override
    protected boolean supportZeroCopy() {
        return true;
    }

    @Override
    public Class<?> getUtilClass() {
        return CaptureUtil.class;
    }

    @Override
    public Class<?> getEvalBaseClass() {
        // A capture expression cannot be evaluated by itself; asking for its eval base class fails
        // at generation time with a message naming the capture.
        throw new StreamBaseRuntimeException("can't evaluate expression of type capture(" + name + ")");
    }

    @Override
    public String getCacheGetterMethod() {
        throw new StreamBaseRuntimeException("can't evaluate expression of type capture(" + name + ")");
    }

    @Override
    public CValue createNullValue() {
        // The null value overrides componentRef so its only component is a literal null; the
        // assert rejects any index other than 0.
        return new AbstractCValues.CTypedNullValue(Location.NOWHERE, this) {
            @Override
            public Expr componentRef(int i) {
                assert i == 0;
                return new Null();
            }
        };
    }

    /**
     * Two capture types are equal iff their capture names are equal.
     */
    @Override
    public boolean equals(Object other) {
        // The instanceof test also returns false for a null argument.
        if (!(other instanceof CCaptureType))
            return false;

        CCaptureType o = (CCaptureType) other;

        // Only the name is compared, so two instances built with the same name are equal.
        return o.name.equals(name);
    }

    @Override
    public String getClassName(int i) {
        assert i == 0;
        // The name is forced into a Java identifier and prefixed so it can serve as a generated
        // class name.
        return "capture_" + CGUtil.forceJavaIdentifier(name);
    }

    public static Expr getDataClassRef(CValue v) {
        return v.componentRef(0);
    }

    public static Stmt setDataClassRef(CLValue v, Expr expr) {
        return v.assign(0, expr);
    }
    
    @Override
    public void setNull(IStmtContainer block, CLValue value) {
        // Null is represented by a null data class reference, which is exactly what nullExprImpl
        // tests.
        block.add(value.assign(0, CG.Null));
    }

    @Override
    public CompleteDataType createCompleteDataType() {
        return CompleteDataType.forCapture(name);
    }

    @Override
    public String toString() {
        return "@" + name;
    }

    @Override
    protected Expr getDataFromBufferImpl(GenerationContext block, ByteOpGenerator bog, VarDecl foffset, CLValue value) {
        // Captures are not read from buffers; the generated code throws at runtime.
        CGUtil.stealthThrow(block, RuntimeException.class, "CCaptureType.getDataFromBufferImpl");
        // The literal 0 only satisfies the Expr return type; the throw added to the block runs
        // first in the generated code.
        return CG.literal(0);
    }

    @Override
    protected void putDataToBufferImpl(IStmtContainer block, DataOutputGen dataGen, CValue value) {
        // Captures are not written to buffers; the generated code throws at runtime.
        CGUtil.stealthThrow(block, RuntimeException.class, "CCaptureType.putDataToBufferImpl");
    }

    @Override
    protected Expr nullExprImpl(CValue decl) {
        return decl.componentRef(0).isNull();
    }

    @Override
    protected Expr stringExprImpl(CValue value, GenerationContext genCtxt) {
        return value.componentRef(0).call("toString");
    }

    @Override
    public CValue zero() {
        // Captures have no non-null default, so zero is the same as the null value.
        return createNullValue();
    }

    /**
     * Create an expression to get the external value for this type into the variable.
     * 
     * The external value is the sanitized version if not in a capture block. In a capture block the tuple is
     * serialized with the schema of the capture.
     */
    @Override
    public Expr toExternalExpression(CValue value, GenerationContext genCtxt,
            Class<? extends Throwable> promoteExceptionsTo) {
        // ret starts as null and stays null when the value is null, because the if below skips
        // serialization.
        VarDecl ret = new VarDecl(getExternalExpressionType(), null, CG.Null);
        genCtxt.add(ret);
        genCtxt = genCtxt.startIf(Op.NOT(value.nullExpr()));
        // A StreamBaseException from serialization is caught and rethrown wrapped in a
        // RuntimeException, so the generated code does not declare it.
        VarDecl err = new VarDecl(StreamBaseException.class);
        genCtxt = genCtxt.startTry();
        if (genCtxt.getCaptureManager() == null) {
            genCtxt.add(ret.assign(value.componentRef(0).call("serializeToSanitizedTuple", CG.Null)));
        } else {
            // Inside a capture block, the tuple is serialized with the capture's schema and the
            // parent taken from the capture manager.
            VarDecl schema = CaptureManagerGen.getSchemaOfCapture(genCtxt, name);
            genCtxt.add(ret.assign(value.componentRef(0).call("serializeToTuple", schema,
                    CaptureManagerGen.getParent(genCtxt))));
        }
        // Each call returns the context to continue in; the catch, try and if must be closed in
        // this order, the reverse of how they were opened.
        genCtxt = genCtxt.addCatch(err);
        genCtxt.add(new Throw(new New(RuntimeException.class, err)));
        genCtxt = genCtxt.endTry();
        genCtxt = genCtxt.endIf();
        return ret;
    }

    /**
     * Create an expression to get the internal value for this type from the variable.
     * 
     * The external value must be the sanitized version if not in a capture block. The DataClassFactories take care of
     * the normalization in a capture block.
     * 
     * Capture name can only be decorating a Tuple data type.
     */
    @Override
    public CValue fromExternalExpression(GenerationContext block, Expr expr) {
        // ret stays null when the incoming tuple is null.
        VarDecl ret = new VarDecl(DataClassBase.class, null, CG.Null);
        block.add(ret);
        
        block = block.startIf(expr.isNotNull());
        
        // A tuple that already wraps a data class hands that data class back directly instead of
        // building and populating a new one.
        block = block.startIf(new Op.InstanceOf(expr, DataClassTupleBase.class));
        block.add(ret.assign(new Cast(DataClassTupleBase.class, expr).call("getDataClass")));
        block = block.addElse();
        
        if (block.getCaptureManager() == null) {
            // Without a capture manager, the data class is chosen by the tuple's own schema and
            // populated with a null parent.
            block.add(ret.assign(new StaticMethodCall(DataClassFactories.class, "getDataClass", expr.call("getSchema"))));
            block.add(ret.call("populateFromTuple", CG.Null, expr));
        } else {
            VarDecl originalSchema = CaptureManagerGen.getSchemaOfCapture(block, name);
            VarDecl tupleSchema = new VarDecl(Schema.class, null, expr.call("getSchema"));
            block.add(tupleSchema);
            
            // In a capture block the tuple's schema must equal the capture's schema; otherwise the
            // generated code throws an EvalException showing both schemas in human-readable form.
            block = block.startIf(Op.NOT(tupleSchema.call("equals", originalSchema)));
            block.add(new Throw(EvalException.class, "Expected tuple for capture type {0} to have the schema {1} " +
                    " but found {2}.", CG.literal(name), originalSchema.call("toHumanString"), tupleSchema.call("toHumanString")));
            block = block.endIf();
            
            block.add(ret.assign(new StaticMethodCall(DataClassFactories.class, "getDataClass", originalSchema)));
            // Population gets the manager's parent and the runtime environment as well as the
            // tuple.
            block.add(ret.call("populateFromTuple", CaptureManagerGen.getParent(block), expr, block.getRuntimeEnv()));
        }
        
        block = block.endIf(); // Else
        
        block = block.endIf(); // != null
        
        // The result wraps ret, so a null external tuple yields a captured value whose reference
        // is null.
        return new CCapturedValue(Location.NOWHERE, this, ret);
    }

    /**
     * For a capture-typed decl, an expression has the type of a Tuple:
     * 
     * DataClass <=> Tuple
     */
    @Override
    public Type getExternalExpressionType() {
        return Type.forClass(Tuple.class);
    }

    @Override
    protected void getDataFromTupleImpl(GenerationContext genCtxt, Expr tuple, Expr field, CLValue decl,
            Class<? extends Throwable> promoteExceptionsTo) {
        // The field is read as a capture tuple, converted through fromExternalExpression, and its
        // single reference is copied into component 0 of decl.
        CValue newVal = fromExternalExpression(genCtxt, tuple.call("getCapture", field));
        genCtxt.add(decl.assign(0, newVal.componentRef(0)));
    }

    @Override
    protected void putDataToTupleImpl(GenerationContext block, Expr tuple, Expr field, CValue cValue,
            Class<? extends Throwable> promoteExceptionsTo) {
        block.add(tuple.call("setCapture", field, toExternalExpression(cValue, block)));
    }

    @Override
    public boolean isAddable() {
        return false;
    }

    @Override
    public Class<?> getJavaObjectClass() {
        return Tuple.class;
    }

    public String getName() {
        return name;
    }
}
