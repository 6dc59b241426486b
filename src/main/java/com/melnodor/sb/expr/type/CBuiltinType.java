/*
 * Types an expression that names a built-in function, identified by a key within a COpTable. It
 * has no value representation. Most storage, null, comparison, hashing, tuple and
 * external-conversion operations therefore throw RuntimeException; buffer writes do nothing and
 * null checks give false. Its use is coercion to a CFunctionType: rateCoercion tests whether the
 * table can bind the key to the target signature, and bindToFunction fetches the binding.
 * getPromotedExpr builds a BasicFunction whose body calls the builtin with the target's argument
 * names.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.BasicFunction;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.COpTable;
import com.melnodor.sb.expr.util.DataOutputGen;
import com.melnodor.sb.functions.FunctionGen;
import com.google.common.base.Objects;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Location;

public class CBuiltinType extends CType {
    private final COpTable<String> functionTable;
    private final String key;
    private final String stringRep;
    
    public CBuiltinType(COpTable<String> functionTable, String key) {
        // Uses Object as the Java class, no data type and no component classes.
        super(Object.class, null, new Class<?>[]{});
        this.functionTable = functionTable;
        this.key = key;
        // Precomputed for toString, e.g. key "abs" gives "builtin function: abs()".
        this.stringRep = "builtin function: " + key + "()";
    }
    
    @Override
    protected boolean supportZeroCopy() {
        return false;
    }
    
    @Override
    public Expr getDataFromBufferImpl(GenerationContext block, ByteOpGenerator bog,
                                      VarDecl foffset, CLValue decl) {
        throw new RuntimeException("Can't get a builtin from a buffer");
    }
    
    @Override
    public Expr compareToExpr(CValue lft, CValue rgt, GenerationContext genCtxt) {
        throw new RuntimeException("Can't compare builtins");
    }
    
    @Override
    public CValue createNullValue() {
        throw new RuntimeException("Can't create null unknown type");
    }
    
    @Override
    public boolean equals(Object other) {
        if (other instanceof CBuiltinType) {
            CBuiltinType bt = (CBuiltinType) other;
            // Equality requires the same key and the very same table instance, not merely an equal
            // one.
            return bt.key.equals(key) && bt.functionTable == functionTable;
        } else {
            return false;
        }
    }
    
    @Override
    public String getClassName(int i) {
        // With no components there is no class name for any index.
        return null;
    }
    
    @Override
    public Expr hashExpr(IStmtContainer block, CValue value) {
        throw new RuntimeException("No hash expr");
    }
    
    @Override
    public void setNull(IStmtContainer block, CLValue value) {
        throw new RuntimeException("No LValues");
    }
    
    @Override
    public void setNullWithoutInitializing(IStmtContainer block, CLValue value) {
        throw new RuntimeException("No LValues");
    }
    
    @Override
    public CompleteDataType createCompleteDataType() {
        return null;
    }
    
    @Override
    public String toString() {
        return stringRep;
    }
    
    @Override
    protected void putDataToBufferImpl(IStmtContainer block, DataOutputGen dataGen,
                                       CValue value) {
        // DO Nothing
    }
    
    @Override
    protected Expr nullExprImpl(CValue decl) {
        return CG.literal(false);
    }
    
    @Override
    protected Expr stringExprImpl(CValue value, GenerationContext genCtxt) {
        return CG.literal("builtin function");
    }
    
    @Override
    public CValue zero() {
        throw new RuntimeException("No zero for uknown type");
    }
    
    @Override
    public Expr toExternalExpression(CValue value, GenerationContext genCtxt,
                                     Class<? extends Throwable> promoteExceptionsTo) {
        throw new RuntimeException("No external expression");
    }
    
    @Override
    public CValue fromExternalExpression(GenerationContext block, Expr expr) {
        throw new RuntimeException("No external expression");
    }
    
    @Override
    public Type getExternalExpressionType() {
        throw new RuntimeException("No external expression type");
    }
    
    @Override
    public Class<?> getEvalBaseClass() {
        throw new RuntimeException("No eval class");
    }
    
    @Override
    public String getCacheGetterMethod() {
        throw new RuntimeException("no eval cache to retrieve");
    }
    
    @Override
    protected void getDataFromTupleImpl(GenerationContext genCtxt, Expr tuple,
                                        Expr field, CLValue decl, Class<? extends Throwable> promoteExceptionsTo) {
        throw new RuntimeException("No serializing");
    }
    
    @Override
    protected void putDataToTupleImpl(GenerationContext block, Expr tuple, Expr field,
                                      CValue cValue, Class<? extends Throwable> promoteExceptionsTo) {
        throw new RuntimeException("No serializing");
    }
    
    @Override
    public boolean isAddable() {
        return false;
    }
    
    public CType getReturnType(Schema argTypes) throws ExprException {
        // The table resolves the result type from the key and the argument schema.
        return this.functionTable.getTypeForFunction(key, argTypes);
    }
    
    @Override
    public long rateCoercion(CType type) {
        // An identical builtin type coerces at cost 0.
        if (type.equals(this)) {
            return 0L;
        }
        if (type instanceof CFunctionType) {
            try {
                CFunctionType ft = (CFunctionType) type;
                // The binding is attempted only to test feasibility; its result is discarded, and
                // an ExprException means no match.
                functionTable.bindToFunction(key, ft.getArgumentSchema(), ft.getReturnType());
                // A successful bind costs a fixed 2^32, ranking above an exact match (0) and below
                // impossible coercions (Long.MAX_VALUE).
                return 4294967296L;
            } catch (ExprException ex) {
                return Long.MAX_VALUE;
            }
        }
        return Long.MAX_VALUE;
    }
    
    FunctionGen bindToFunction(CExpr builtinInstance, CFunctionType toType) {
        try {
            return functionTable.bindToFunction(key, toType.getArgumentSchema(), toType.getReturnType());
        } catch (ExprException ex) {
            // Binding failures surface as an unchecked IllegalArgumentException wrapping the
            // ExprException.
            throw new IllegalArgumentException(ex);
        }
    }
    
    @Override
    protected PromotedExpr getPromotedExpr(Location location, final CType toType,
                                           AggregateExpr fromExpr) {
        return new PromotedExpr(location, toType, fromExpr) {
            @Override
            protected Object calculateCurrentValue(RuntimeEnv env) {
                // The promotion is valid only toward a CFunctionType; the cast below would fail
                // otherwise.
                assert (toType instanceof CFunctionType);
                CFunctionType funcType = (CFunctionType) toType;
                CompleteDataType.FunctionType completeType = (CompleteDataType.FunctionType) funcType.createCompleteDataType();
                // Builds a call text from the child's string form and the argument names separated
                // by ", ". For example, child "abs" with arguments x and y gives "abs(x, y)", and
                // with no arguments gives "abs()".
                StringBuffer body = new StringBuffer(getOnlyChild().getStringRep() + "(");
                Schema.Field[] inputs = completeType.getArgumentSchema().getFields();
                for (int i = 0; i < inputs.length; i++) {
                    if (i == inputs.length - 1) {
                        body.append(inputs[i].getName());
                    } else {
                        body.append(inputs[i].getName() + ", ");
                    }
                }
                body.append(")");
                
                // The new function's name is "funcWrapped_" followed by the child's name string.
                return new BasicFunction(completeType, null, null, body.toString(), "funcWrapped_"
                        + getOnlyChild().getNameString());
            }
            
        };
    }
    public String getKey() {
        return key;
    }
    
    @Override
    public int hashCode() {
        // The hash combines the table and the key, the same fields equals compares.
        return Objects.hashCode(functionTable, key);
    }
}
