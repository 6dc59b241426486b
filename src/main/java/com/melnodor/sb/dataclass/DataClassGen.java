/*
 * Wraps a shared sanitized data class, obtained from DataClassCache for the given field types and
 * managed flag, and adds the schema, a class key and the per-field CType array on top of it. Field
 * reads go through the sanitized class and come back as lvalues typed with this wrapper's own
 * CTypes, using WrappedCLValue where the two types differ. MethodArguments adapts a data class
 * instance expression to DataClassMethodArguments and can carry it across generated classes by
 * stashing it in a field. Most other methods forward to m_dataClass unchanged, while field
 * transformers are built by a builder handed to BinDirManager for compilation.
 */
package com.melnodor.sb.dataclass;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.codegen.SkipForCodeGenComments;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CTupleExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

/**
 * Wraps a DataClassSanitizedGen to provide an interface that includes the schema and field types. 
 */
@SkipForCodeGenComments
public class DataClassGen {

    /**
     * Comes from DataClassCache, so gens created with the same types and managed flag can share
     * one sanitized class. sameTypes compares only this object.
     */
    private final DataClassSanitizedGen m_dataClass;

    /**
     * Declared field types, in the same order as the sanitized class's managed fields. getValue
     * wraps fields with them, and the set-fields calls pass them as the coercion targets.
     */
    private final CType[] m_types;

    private final Schema m_schema;

    private final String m_key;

    private final boolean m_managed;

    /**
     * Presents a sanitized field lvalue under a different CType. Every operation is delegated to
     * baseValue; only the type given to the superclass differs.
     */
    private class WrappedCLValue extends CLValue {
        private final CLValue baseValue;
        private WrappedCLValue(Location loc, CType type, 
                CLValue baseValue)
        {
            super(loc, type);
            this.baseValue = baseValue;
        }
        @Override
        public boolean requiresFullInitialization() {
            return baseValue.requiresFullInitialization();
        }
        @Override
        public Expr componentRef(int i) {
            return baseValue.componentRef(i);
        }
        @Override
        protected String getStringRepImpl() {
            return baseValue.getStringRep();
        }
        @Override
        public Stmt assignImpl(int i, Expr expr) {
            return baseValue.assign( i, expr );
        }
        @Override
            public CLValue createSubDecl(IStmtContainer block,
                    CType subFieldType, int componentRefOffset, boolean includeAssert)
            {
                return baseValue.createSubDecl(block, subFieldType, componentRefOffset, includeAssert);
            }
        @Override
        public boolean exprEquals(TypedExpr o) {
            // Equal only to another wrapper with the same type and an equal base, so a bare base
            // value never equals its wrapper.
            if (o instanceof WrappedCLValue)
            {
                WrappedCLValue w = (WrappedCLValue)o;
                return getType().equals(w.getType()) && baseValue.exprEquals(w.baseValue);
            }
            return false;

        }
        /**
         * The hash is cached lazily, and a separate flag is needed because zero can be a real hash
         * value. It uses only baseValue, which stays consistent with exprEquals because equal
         * wrappers have equal bases.
         */
        private boolean computed = false;
        private int hashVal = 0;
        @Override
        public int exprHashCode() {
            if (computed)
                return hashVal;
            computed = true;
            return hashVal = baseValue.exprHashCode();
        }
        @Override
        public void assertNotNull(IStmtContainer block, int componentRefOffset) {
            baseValue.assertNotNull(block, componentRefOffset);
        }
        @Override
        public Expr[] collectExternalExpressions(Expr targetedObj) {
            return baseValue.collectExternalExpressions(targetedObj);
        }
        @Override
        public boolean collectExternalExpressionsImplemented() {
            return baseValue.collectExternalExpressionsImplemented();
        }
    }

    private class MethodArguments implements DataClassCache.DataClassMethodArguments {
        private final Expr dcDecl;
        private final Expr[] simpleExprs;
        private FieldDecl stashField;
        private MethodArguments(Expr dcDecl, Expr... simpleExprs) {
            // Casts the instance unless its type already equals the data class type, so
            // getDataClassInstance always yields an expression of getType().
            this.dcDecl = getType().equals(dcDecl.getType()) ? 
                    dcDecl :
                        dcDecl.cast(getType());
            this.simpleExprs = simpleExprs;
        }

        @Override
        public Expr[] getSimpleExprs() {
            return simpleExprs;
        }

        @Override
        public CValue[] getCValues() {
            return getValues(dcDecl);
        }

        @Override
        public Expr getDataClassInstance(GenerationContext genCtxt) {
            return dcDecl;
        }

        @Override
        public boolean sameDataClass(DataClassGen other) {
            return sameTypes(other);
        }

        @Override
        public void stashArguments(ClassDecl clazz, Expr obj, GenerationContext block) {
            // Stashing is supported only when there are no simple expressions. The field decl is
            // created on the first call and reused afterwards; each call adds it to clazz and
            // assigns the instance to it on obj.
            assert simpleExprs.length == 0;
            if (stashField == null)
                stashField = new FieldDecl(getType(), null, 0);
            clazz.add( stashField );
            block.add( stashField.assign(obj, getDataClassInstance(block)) ); 
        }

        @Override
        public CMethodArguments unstashArguments(Expr obj, IStmtContainer block) {
            // stashArguments must run first so that stashField exists. The stored value is copied
            // into a new unnamed local, and the returned arguments wrap that local with no simple
            // expressions.
            assert simpleExprs.length == 0;
            assert stashField != null;
            VarDecl varDecl = new VarDecl(getType());
            block.add( varDecl );
            block.add( varDecl.assign( stashField.ref(obj) ) );
            return new MethodArguments(varDecl);
        }

        @Override
        public DataClassGen getDataClassGen() {
            return DataClassGen.this;
        }

        @Override
        public VarDecl newDataClassInstance(GenerationContext genCtxt) {
            // Declares an unnamed local initialised with New() and adds it to the generation
            // context.
            return newVarDecl(null).addTo(genCtxt);
        }

        @Override
        public boolean ignoreSimpleFields()
        {
            return false;
        }
    }

    DataClassGen(
            String name,
            String classKey,
            CType[] types,
            Schema schema,
            boolean managed)
    {
        // Receives the sanitized class from the cache for these types and managed flag; the other
        // fields keep this wrapper's own view of it.
        m_dataClass = DataClassCache.createSanitizedSharedDataClass(types,managed);
        m_types = types;
        m_schema = schema;
        m_key = classKey;
        m_managed = managed;
    }
    public Type getNonManagedCounterPart() {
        return m_dataClass.getNonManagedCounterPart();
    }

    public String getKey() {
        return m_key;
    }

    public boolean isManaged() {
        return m_managed;
    }

    public DataClassCache.DataClassMethodArguments asMethodArgument(Expr dcDecl, Expr... simpleDecls) {
        return new MethodArguments(dcDecl, simpleDecls);
    }

    public New New() {
        return m_dataClass.New();
    }

    public VarDecl varDecl(String name, Expr value) {
        return m_dataClass.varDecl(name, value);
    }

    /**
     * The initialiser is a fresh New(). For a managed class, the sanitized New passes
     * getPathString() and getPartitionString() calls to the constructor.
     */
    public VarDecl newVarDecl(String name) {
        return m_dataClass.varDecl(name, m_dataClass.New());
    }

    public FieldDecl newFieldDecl(String name, int modifier) {
        return m_dataClass.FieldDecl(name, modifier, m_dataClass.New());
    }

    public FieldDecl FieldDecl(String name, int modifier, Expr value) {
        return m_dataClass.FieldDecl(name, modifier, value);
    }

    public VarDecl cast(IStmtContainer block, Expr value) {
        return m_dataClass.cast(block, value);
    }

    public VarDecl cast(IStmtContainer block, String name, Expr value) {
        return m_dataClass.cast(block, name, value);
    }

    public Type getType() {
        return m_dataClass.getType();
    }

    public void assignValue(GenerationContext block, int index, Expr instance, CValue value) {
        getValue(instance, index).assignFrom(block, value);
    }

    /**
     * Requires the field at index to be a sub-tuple field of m_schema, otherwise it throws
     * IllegalArgumentException.
     */
    public void assignSubTupleFromDC(
            GenerationContext genCtxt,
            int index,
            Expr instance,
            DataClassGen tupleDataClass,
            Expr tupleValue) {
        Schema.Field field = m_schema.getField(index);
        Schema fieldSchema = field.getSchema();
        if (fieldSchema == null)
            throw new IllegalArgumentException(Msg.format("Not a sub-tuple field {0} at position {1}", field, index));

        // Generates an if/else. When tupleValue is null, the field gets the null value of the
        // sub-schema's tuple type; otherwise it is built from the other data class. genCtxt is
        // reassigned because startIf, addElse and endIf each return the context for the next
        // branch.
        genCtxt = genCtxt.startIf(tupleValue.isNull());
        CValue nullValue = CTupleType.forSchema(fieldSchema).createNullValue();
        assignValue(genCtxt, index, instance, nullValue);
        genCtxt = genCtxt.addElse();

        Type dcType = tupleDataClass.getType();
        // Casting once into a local lets every field read below share one evaluated reference.
        VarDecl dcCast = dcType.VarDecl(null, tupleValue.cast(dcType)).addTo(genCtxt);
        // Reads positions 0 through getFieldCount()-1 of the tuple data class and wraps them in a
        // CTupleExpr for the sub-schema. That expression is calculated in the else branch and then
        // assigned.
        CValue[] values = tupleDataClass.getValues(dcCast, 0, fieldSchema.getFieldCount());

        CExpr valueExpr = new CTupleExpr(Location.NOWHERE, null, fieldSchema, Arrays.asList(values));
        assignValue(genCtxt, index, instance, valueExpr.calculate(genCtxt));
        genCtxt = genCtxt.endIf();
    }

    public void callAssign(GenerationContext genCtxt, Expr instance, Expr other) {
        m_dataClass.callAssign(genCtxt, instance, other);
    }

    public void callSetFields(GenerationContext genCtxt, Expr instance, CExprList newValueExprs) {
        callSetFields(genCtxt, instance, newValueExprs, false);
    }

    /**
     * Skips fields whose expressions come back null, coerces the rest to m_types, and then emits a
     * changed() call on the instance.
     */
    public void callSetRequiredFieldsOnly(GenerationContext genCtxt, Expr instance, CExprList newValueExprs) {
        m_dataClass.callSetRequiredFieldsOnly(genCtxt, instance, newValueExprs, m_types);
    }

    /**
     * Coerces the expressions to this wrapper's m_types, not the sanitized class's types. The
     * sanitized side asserts that both the type count and the expression count match.
     */
    public void callSetFields(GenerationContext genCtxt, Expr instance, CExprList newValueExprs, boolean allowSimplifyExpressions) {
        m_dataClass.callSetFields(genCtxt, instance, newValueExprs, m_types, allowSimplifyExpressions);
    }

    public CType[] getTypes() {
        return m_types;
    }

    /**
     * index must be valid for both m_types and the sanitized class's managed fields.
     */
    public CLValue getValue(Expr instance, int index) {
        return getWrappedValue(m_dataClass.getValue(instance, index), m_types[index]);
    }

    public CLValue[] getValues(Expr instance) {
        return getValues(instance, 0, getValueCount());
    }

    private CLValue getWrappedValue(CLValue baseValue, CType type)
    {
        // Returns the base lvalue itself when its type already matches, so only fields whose
        // declared type differs get wrapped.
        if(baseValue.getType().equals(type))
            return baseValue;

        return new WrappedCLValue(baseValue.getLocation(), type, baseValue);
    }

    /**
     * off shifts the index into m_types. For example, off=2 and len=3 wraps dcValues[0], [1] and
     * [2] with m_types[2], [3] and [4].
     */
    public CLValue[] getValues(Expr instance, int off, int len) {
        CLValue[] dcValues = m_dataClass.getValues(instance, off, len);
        CLValue[] wrappedValues = new CLValue[dcValues.length];

        for (int i = 0; i < wrappedValues.length; i++)
        {
            assert dcValues[i] != null;
            assert m_types[i+off] != null;
            wrappedValues[i] = getWrappedValue(dcValues[i], m_types[i+off]);
        }
        return wrappedValues;
    }

    public int getValueCount() {
        return m_dataClass.getValueCount();
    }

    public Expr callPopulateFromTuple(Expr dataClass, Expr... args) {
        return m_dataClass.callPopulateFromTuple(dataClass, args);
    }
    public Expr callPopulateFromBytes(Expr dataClass, Expr... args) {
        return m_dataClass.callPopulateFromBytes(dataClass, args);
    }

    public Expr callSerializeToTuple(Expr dataClass, Expr... args) {
        return m_dataClass.callSerializeToTuple(dataClass, args);
    }

    public Expr callSerializeToBytes(Expr dataClass, Expr... args) {
        return m_dataClass.callSerializeToBytes(dataClass ,args);
    }

    /**
     * Passes this gen, the input gen, the coercion options and the captured schemas to the
     * builder. BinDirManager's submitArtifactCompilation returns the FieldTransformerGen.
     */
    public FieldTransformerGen createFieldTransformer(DataClassGen inputDataClass, Set<SchemaUtil.CoercionOptions> options, CapturedSchemas capturedSchemas) {
        FieldTransformerGen.Builder builder = new FieldTransformerGen.Builder(this, inputDataClass, options, capturedSchemas);
        return BinDirManager.getManager().submitArtifactCompilation(builder);
    }

    public FieldTransformerGen createFieldTransformer(DataClassGen inputDataClass, Set<String> requiredFields) {
        // Uses no coercion options and no captured schemas, and limits the transformer to the
        // named required fields.
        FieldTransformerGen.Builder builder = new FieldTransformerGen.Builder(this, inputDataClass, Collections.<SchemaUtil.CoercionOptions>emptySet(), null, requiredFields);
        return BinDirManager.getManager().submitArtifactCompilation(builder);
    }

    TopClassDecl getClassDecl()
    {
        return m_dataClass.getClassDecl();
    }
    public Schema getSchema() {
        return m_schema;
    }
    /**
     * The sanitized classes compare by their builders, so the schema, key and m_types of the two
     * gens play no part here.
     */
    public boolean sameTypes(DataClassGen other) {
        return m_dataClass.equals(other.m_dataClass);
    }
    @Override
    public String toString() {
        return "DataClassGen [m_dataClass=" + m_dataClass + ", m_types="
                + Arrays.toString(m_types) + ", m_schema=" + m_schema
                + ", m_key=" + m_key + ", m_managed=" + m_managed + "]";
    }
}
