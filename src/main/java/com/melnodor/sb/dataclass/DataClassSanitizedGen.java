package com.melnodor.sb.dataclass;

import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Cast;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

/**
 * Emits code that reads and writes one generated data class; equality is delegated to the builder,
 * so equal builders mean the same class.
 */
public class DataClassSanitizedGen {

    private final SanitizedDataClassGen builder;

    /**
     * Selected managed field that also records its index and owning data class.
     */
    public class DataClassSantizedSelectedField extends CFieldDecl.CSelectedField
    {
        private final int index;

        public DataClassSantizedSelectedField(Expr instance, int i) {
            super(builder.getManagedFields()[i], instance);
            index = i;
        }

        public int getIndex()
        {
            return index;
        }
        public DataClassSanitizedGen getDataClass()
        {
            return DataClassSanitizedGen.this;
        }
    }
    public DataClassSanitizedGen(SanitizedDataClassGen builder)
    {
        this.builder = builder;
    }

    public Type getNonManagedCounterPart() {
        return builder.getNonManagedCounterPart();
    }

    public void assignValue(GenerationContext block, int i, Expr instance, CValue value) {
        builder.getManagedFields()[i].select(instance).assignFrom(block, value);
    }

    public void callAssign(GenerationContext genCtxt, Expr instance, Expr other)
    {
        // The method names used here and below must match those on the generated data class.
        genCtxt.add( instance.call("assignThis", other) );
    }

    public Expr callPopulateFromBytes(Expr dataClass, Expr... args)
    {
        return dataClass.call("populateFromBytes", args);
    }

    public Expr callPopulateFromTuple(Expr dataClass, Expr... args)
    {
        return dataClass.call("populateFromTuple", args);
    }
    public Expr callSerializeToBytes(Expr dataClass, Expr... args) {
        return dataClass.call("serializeToBytes", args);
    }

    public Expr callSerializeToTuple(Expr dataClass, Expr... args) {
        return dataClass.call("serializeToTuple", args);
    }

    /**
     * Generates statements that set all of the fields of the data class.
     * @param genCtxt The context of the expression. 
     * @param instance The instance of the data class. 
     * @param newValueExprs The expressions of the tuple values. 
     */
    public void callSetFields(GenerationContext genCtxt, Expr instance, CExprList newValueExprs)
    {
        callSetFields(genCtxt, instance, newValueExprs, true);
    }

    /**
     * Generates statements that set all of the fields of the data class.
     * @param genCtxt The context of the expression. 
     * @param instance The instance of the data class. 
     * @param newValueExprs The expressions of the tuple values. 
     * @param allowSimplifyExpressions Whether or not expressions should be simplified when 
     * being generated (true, should be the default).
     */
    public void callSetFields(
            GenerationContext genCtxt,
            Expr instance,
            CExprList newValueExprs,
            boolean allowSimplifyExpressions)
    {
        callSetFields(genCtxt, instance, newValueExprs,
                builder.getTypes(), allowSimplifyExpressions);
    }

    /**
     * Generates statements that set all of the fields of the data class.
     * @param genCtxt The context of the expression. 
     * @param instance The instance of the data class. 
     * @param newValueExprs The expressions of the tuple values. 
     * @param wrappedTypes The types the values are coerced to.
     * @param allowSimplifyExpressions Whether or not expressions should be simplified when 
     * being generated
     */
    void callSetFields(
            GenerationContext genCtxt,
            Expr instance,
            CExprList newValueExprs,
            CType[] wrappedTypes,
            boolean allowSimplifyExpressions)
    {
        // wrappedTypes, builder types and newValueExprs must all have one entry per value.
        assert wrappedTypes.length ==  builder.getTypes().length: Msg.format("Expected {0}, got {1}", 
                Util.toString(wrappedTypes), Util.toString(builder.getTypes()));
        assert wrappedTypes.length == newValueExprs.size() : Msg.format("Expected {0}, got {1}",
                Util.toString(wrappedTypes),
                Util.toString(CUtil.toCTypes(newValueExprs)));

        // All new values are coerced and computed before any field is assigned.
        Expr[] newDecls = newValueExprs.coerceTo(wrappedTypes).calculate(genCtxt, allowSimplifyExpressions);

        FieldDecl[] simpleManagedFields = builder.getSimpleManagedFields();
        assert simpleManagedFields.length == newDecls.length;
        for (int i = 0; i < simpleManagedFields.length; i++)
        {
            // Assigns the simple managed fields, which must line up one for one with the computed
            // values.
            genCtxt.add( simpleManagedFields[i].ref(instance) .assign(newDecls[i]) );
        }

        // Emitted once, after every field assignment.
        genCtxt.add( instance.call("changed"));
    }

    /**
     * Sets the values in a data class, skipping the values whose expressions are null.
     */
    void callSetRequiredFieldsOnly(
            GenerationContext genCtxt,
            Expr instance,
            CExprList newValueExprs,
            CType[] wrappedTypes) {

        Expr[] newDecls = newValueExprs.coerceTo(wrappedTypes).calculateIgnoreNulls(genCtxt, false);

        FieldDecl[] simpleManagedFields = builder.getSimpleManagedFields();
        assert simpleManagedFields.length == newDecls.length;
        for (int i = 0; i < simpleManagedFields.length; i++)
        {
            // Skips null entries; "changed" is still emitted even when no field was assigned.
            if (newDecls[i] != null)
                genCtxt.add( simpleManagedFields[i].assign(instance, newDecls[i]) );
        }

        genCtxt.add( instance.call("changed"));
    }

    public VarDecl cast(IStmtContainer block, Expr value) {
        return cast( block, null, value);
    }

    /**
     * A null name is passed through as the variable name.
     */
    public VarDecl cast(IStmtContainer block, String name, Expr value) {
        return new VarDecl(getType(), name, new Cast(getType(), value)).addTo(block);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (other instanceof DataClassSanitizedGen)
            return builder.equals(((DataClassSanitizedGen)other).builder);
        return false;
    }

    @Override
    public int hashCode() {
        return getType().hashCode();
    }

    public FieldDecl FieldDecl(String name, int modifier, Expr value) {
        return new FieldDecl(getType(), name, modifier, value);
    }

    public TopClassDecl getClassDecl() {
        return builder.getClassDecl();
    }

    public Type getType() {
        return builder.getType();
    }

    public CType[] getTypes() {
        return builder.getTypes();
    }

    public CLValue getValue(Expr instance, int i) {
        assert builder.getManagedFields()[i] != null : builder.getManagedFields() + ":" + i;
        return new DataClassSantizedSelectedField(instance, i);
    }

    public int getValueCount() {
        return builder.getManagedFields().length;
    }

    /**
     * Returns len values starting at off; for off=1, len=2 these are managed fields 1 and 2.
     */
    public CLValue[] getValues(Expr instance, int off, int len) {
        CLValue[] ret = new CLValue[len];
        for (int i = 0; i < len; i++)
            ret[i] = getValue(instance, off+i);
        return ret;
    }

    public New New() {
        // A managed class is constructed with the results of unqualified getPathString and
        // getPartitionString calls, so the generated code where this New is placed must have those
        // methods.
        if (builder.isManaged())
            return new New(getType(),
                    new MethodCall("getPathString"),
                    new MethodCall("getPartitionString"));
    else
        return new New(getType());
    }

    public VarDecl varDecl(String name, Expr value) {
        return new VarDecl(getType(), name, value);
    }

}
