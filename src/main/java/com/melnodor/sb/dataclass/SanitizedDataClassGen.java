/*
 * Builds a code-generation model of a public shared data class for one ordered list of column
 * types. The class is named from a hash of those types, extends one of two base classes depending
 * on the managed flag, and has one public field per type. The constructor fixes the key, the class
 * declaration, the schema and the fields, in that order. populate() then adds the generated
 * constructors and methods, which all read that state. A managed generator also records the type
 * name of the non-managed class built for the same types, and two generators compare equal when
 * their generated class types are equal.
 */
package com.melnodor.sb.dataclass;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.expr.Cast;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.MainClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.codegen.cg.structure.ModifierBuilder;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.IDataClassBase;
import com.melnodor.sb.dataclass.activevoice.ManagedDataClassBase;
import com.melnodor.sb.dataclass.activevoice.UtilClasses;
import com.melnodor.sb.dataclass.definitions.DataClassDefinition;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Generator of sanitized data-class definitions.
 */
class SanitizedDataClassGen {
    private static final Logger _LOGGER = LoggerFactory.getLogger(SanitizedDataClassGen.class /*! skipLogCheck !*/);

    /**
     * Whether generated data-class utility methods are split; controlled by a system property.
     */
    static final boolean SPLIT_UTILITY_METHODS = Util.getBooleanSystemProperty("streambase.codegen.dataclass-split-utility-methods", true);

    /**
     * Name of the method that the generated assignThis and clear bodies call on this after they
     * write fields.
     */
    private static final String CHANGED_METHOD = "changed";

    private static final String _SANITIZED_DATA_CLASS_PREFIX = "SharedDataClass";
    private static final String _SANITIZED_MANAGED_DATA_CLASS_PREFIX = "ManagedSharedDataClass";
    /**
     * Put before the hex hash only for managed classes, so managed and non-managed keys for the
     * same types differ by this prefix alone.
     */
    private static final String _MANAGED_KEY_PREFIX = "M_";
    private static final String _KEY_PART_SEPARATOR = "_";
    /**
     * One declaration per entry of m_types, in the same order; index i is the field named "f" + i
     * + "_".
     */
    private final CFieldDecl[] m_managedFields;
    /**
     * Plain FieldDecl views of m_managedFields from CUtil; their count is what the generated
     * getFieldCount returns.
     */
    private final FieldDecl[] m_simpleManagedFields;
    private final CType[] m_types;
    private final MainClassDecl m_dataClass;
    private final Schema m_schema;
    /**
     * Hex digest of the types, prefixed for managed classes; it is the suffix of the class name
     * and of every name built by getKey.
     */
    private final String m_dataClassKey;
    private final boolean m_managed;
    /**
     * For a managed class, the type of the non-managed class for the same types; for a non-managed
     * class, this class's own type.
     */
    private final Type m_nonManagedCounterPart;

    SanitizedDataClassGen(final CType[] types, final boolean managed) {
        m_types = types;
        m_managed = managed;
        // The key has to exist before the class name is built, and the class has to exist before
        // createManagedFields adds fields to it.
        m_dataClassKey = keyFor(types, m_managed);
        final Class<?> parent = managed
                ? ManagedDataClassBase.class
                : DataClassBase.class;
        final String prefix = managed
                ? _SANITIZED_MANAGED_DATA_CLASS_PREFIX
                : _SANITIZED_DATA_CLASS_PREFIX;
        // Gives "com.melnodor.cache.SharedDataClass_<key>" or
        // "com.melnodor.cache.ManagedSharedDataClass_M_<key>".
        final String name = "com.melnodor.cache." + getKey(prefix);
        m_dataClass = new MainClassDecl(Type.forNameNonCached(name), Modifier.PUBLIC, parent);

        if(managed) {
            // Recomputing the key with managed set to false gives the same digest without "M_".
            // This matches the class name a non-managed generator for these types declares.
            m_nonManagedCounterPart = Type.forNameNonCached("com.melnodor.cache.SharedDataClass_" + keyFor(types, false));
        } else {
            m_nonManagedCounterPart = m_dataClass.getType();
        }

        try {
            // A validation failure is rethrown unchecked, so the generator is never left without a
            // schema.
            m_schema = ExprUtil.schemaFor(types, true);
            m_dataClass.addComment(m_schema.toHumanString());
            // The human-readable schema is always added as a comment, but it is set as the
            // description only when debug logging is on.
            if(_LOGGER.isDebugEnabled()) {
                m_dataClass.setDescription(m_schema.toHumanString());
            }
        } catch(final ApplicationValidationException e) {
            throw new RuntimeException("unable to create schema", e); //$NON-NLS-1$
        }

        m_managedFields = createManagedFields();
        m_simpleManagedFields = CUtil.getSimpleFieldDecls(m_managedFields);
    }

    /**
     * Adds one public field per type to the class and returns them in type order. For example,
     * three types give f0_, f1_ and f2_. finalIndex copies the loop counter because the lambda
     * needs an effectively final value.
     */
    private CFieldDecl[] createManagedFields()
    {
        final List<CFieldDecl> fields = new ArrayList<>(m_types.length);
        for (int index = 0; index < m_types.length; index++) {
            final int finalIndex = index;
            final CFieldDecl field = m_dataClass.addField(
                m_types[index],
                b -> b.withModifier(ModifierBuilder::_public).withName("f" + finalIndex + "_") //$NON-NLS-1$ //$NON-NLS-2$
            );
            fields.add(field);
        }

        return fields.toArray(new CFieldDecl[0]);
    }

    MainClassDecl getDataClass() {
        return m_dataClass;
    }

    Schema getSchema() {
        return m_schema;
    }

    Type getNonManagedCounterPart() {
        return m_nonManagedCounterPart;
    }

    boolean isManaged() {
        return m_managed;
    }

    /**
     * The generated assignThis casts its one argument to this class, so an instance of any other
     * class fails the cast. It then copies each managed field from that argument into this in
     * index order, and calls changed once at the end.
     */
    @SuppressWarnings("nls")
    private void createAssignThisMethod() {
        m_dataClass.addMethod(
            "assignThis",
            b -> b.withBody(
                (method, body) -> {
                    final VarDecl otherArg = method.getArg(0);
                    final VarDecl other = body._let(m_dataClass.getType(), "other")
                            ._final()
                            ._eq_(otherArg.cast(m_dataClass.getType()));

                    for(int i = 0; i < m_managedFields.length; i++) {
                        body._let(getManagedField(i))
                            ._eq_(other.field(m_managedFields[i]));
                    }

                    body._call(CHANGED_METHOD);
                }
            )
        );
    }

    /**
     * The generated getClassKey returns the hash key, inlined as a literal, so each class reports
     * the key it was named from.
     */
    private void createGetClassKeyMethod() {
        m_dataClass.addMethod(
            "getClassKey",
            b -> b.implementGetterOf(CG.inlinedLiteral(m_dataClassKey))
        );
    }

    @SuppressWarnings("nls")
    private void createGetFieldCount() {
        m_dataClass.addMethod(
            "getFieldCount",
            b -> b.implementGetterOf(CG.literal(m_simpleManagedFields.length))
        );
    }

    /**
     * The generated compareTo returns 0 at once when given this same object. Otherwise it casts
     * the argument and compares fields in index order, returning the first nonzero result. It
     * returns 0 only after every field compares equal. Each field's comparison comes from
     * CLValue.compareToExpr, in a context marked for nested tuple methods.
     */
    @SuppressWarnings("nls")
    private void createCompareToMethod() {
        final CLValue[] values = getManagedFields(new This());

        final VarDecl otherObject = new VarDecl(Object.class, "otherObject");
        final MethodDecl compareTo = new MethodDecl("compareTo", Modifier.PUBLIC | Modifier.FINAL, Type.INT, true, new VarDecl[]{otherObject});
        m_dataClass.add(compareTo);

        final If ifSame = new If();
        ifSame.markStayInParent();
        compareTo.add(ifSame);
        final Block isSameBlock = ifSame.addCondition(new Op.Equal(new This(), otherObject));
        isSameBlock.add(new Return(CG.literal(0)));

        final GenerationContext compareCtxt = new GenerationContext(compareTo, m_dataClass);
        compareCtxt.setGeneratingNestedTupleMethods();

        // The cast is added after the identity check, so it runs only when the argument is another
        // object.
        final VarDecl other = new VarDecl(getType(), "other", new Cast(getType(), otherObject.ref()));
        compareCtxt.add(other);

        final VarDecl ret = new VarDecl(Type.INT, "ret");
        compareCtxt.add(ret);
        for(int i = 0; i < values.length; i++) {
            final CLValue a = values[i];
            final CLValue b = getManagedField(other, i);
            // Both sides select the same field declaration, so their types should match; this is
            // checked only when assertions are enabled.
            assert a.getType() == b.getType() : a + ":" + b;

            compareCtxt.add(ret.assign(a.compareToExpr(b, compareCtxt)));
            final If ifNotEqual = new If();
            compareCtxt.add(ifNotEqual);
            final IStmtContainer notEqualBlock = ifNotEqual.addCondition(new Op.NotEqual(ret.ref(), CG.literal(0)));
            notEqualBlock.add(new Return(ret.ref()));
        }

        compareCtxt.add(new Return(CG.literal(0)));
    }

    /**
     * Generated only when the DATACLASS_TOSTRING property is on. The output is "(" followed by the
     * field strings joined by "," and then ")", so two fields give "(a,b)". The first flag keeps a
     * comma from coming before the first value.
     */
    @SuppressWarnings("nls")
    private void createToString() {
        if(!CompilerProperties.getInstance().APPGEN.DATACLASS_TOSTRING) {
            return;
        }

        final MethodDecl toString = MethodDecl.override(Object.class, "toString");
        m_dataClass.add(toString);
        final GenerationContext genCtxt = new GenerationContext(toString, m_dataClass);
        final VarDecl buf = new VarDecl(StringBuffer.class,
                                        null,
                                        new New(StringBuffer.class, new Expr[]{CG.literal("(")}));
        genCtxt.add(buf);
        boolean first = true;
        for(CFieldDecl f : m_managedFields) {
            if(!first) {
                //buf += ",";
                genCtxt.add(buf.call("append", CG.literal(",")));
            }

            //buf += <field-value>
            genCtxt.add(buf.call("append", f.selectThis().stringExpr(genCtxt)));

            first = false;
        }
        genCtxt.add(buf.call("append", CG.literal(")")));
        genCtxt.add(new Return(buf.call("toString")));
    }

    @SuppressWarnings("nls")
    private void createAccessors() {
        if(!CompilerProperties.getInstance().CODEGEN.USE_FIELD_ACCESSORS) {
            return;
        }

        final DataClassDefinition dataClassDefinition = new DataClassDefinition(getSchema());
        dataClassDefinition.initializeFields(m_simpleManagedFields);

        throw new UnsupportedOperationException("Not yet: \n" + m_schema
                + '\n' + dataClassDefinition.toHumanString());
    }

    /**
     * getSanitizedSchema returns the schema as a literal. getFieldTypesHash returns the schema's
     * field-type hash as an inlined hex string.
     */
    private void createSchemaMethods() {
        m_dataClass.addMethod("getSanitizedSchema", b -> b.implementGetterOf(CG.literal(m_schema)));
        m_dataClass.addMethod(
            "getFieldTypesHash", 
            b -> b.implementGetterOf(CG.inlinedLiteral(Util.toHexString(m_schema.getFieldTypeHash())))
        );
    }

    /**
     * TranslationGen reads this generator and gets the name "Translation_" followed by the key.
     */
    @SuppressWarnings("nls")
    private void createTranslationMethods() {
        new TranslationGen(this, getKey("Translation")).populate();
    }

    /**
     * Adds a protected static final UtilClasses field, initialized with a new instance, plus a
     * getUtilClasses getter that returns it.
     */
    @SuppressWarnings("nls")
    private void createUtilClasses() {
        final FieldDecl utilClassesField = m_dataClass.addField(
            UtilClasses.class, "utilClasses",
            f -> f
                .withModifiers(m -> m._protected()._static()._final())
                .withDefault(New.instance(UtilClasses.class))
        );

        m_dataClass.addMethod(
            "getUtilClasses",
            m -> m.implementGetterOf(utilClassesField)
        );
    }

    /**
     * Compares only the generated class types, which are derived from the type hash and the
     * managed flag; the other fields are not compared.
     */
    @Override
    public boolean equals(final Object other) {
        if(this == other) {
            return true;
        }

        if (other instanceof SanitizedDataClassGen) {
            return m_dataClass.getType().equals(((SanitizedDataClassGen) other).m_dataClass.getType());
        }

        return false;
    }

    /**
     * The generated equals only delegates to the superclass equals with its single argument.
     */
    @SuppressWarnings("nls")
    private void createEqualMethod() {
        m_dataClass.addMethodWithBody(
            "equals",
            (method, body) -> body._return(
                MethodCall._super("equals", method.getArg(0))
            )
        );
    }

    /**
     * Overrides IDataClassBase.hashCodeImpl and returns the hash expression built over all of this
     * instance's managed fields.
     */
    @SuppressWarnings("nls")
    private void createHashCodeImplMethod() {
        final MethodDecl hashMethod = MethodDecl.override(IDataClassBase.class, "hashCodeImpl");
        m_dataClass.add(hashMethod);

        final Expr hash = generateHashImpl(hashMethod);
        hashMethod.add(new Return(hash));
    }

    private Expr generateHashImpl(final MethodDecl hashMethod) {
        final CLValue[] values = getManagedFields(new This());
        // DataClassCache builds the hash calculation from the field values, in index order, inside
        // hashMethod.
        return DataClassCache.generateHashCalculation(values, hashMethod);
    }

    /**
     * The generated clear sets every managed field to null, then calls changed once.
     */
    private void createClearMethod() {
        m_dataClass.addMethodWithBody(
            "clear",
            (method, body) -> {
                final CLValue[] values = getManagedFields(body._this());
                for(final CLValue value : values) {
                    body._let(value)._eq_null();
                }

                body._call(CHANGED_METHOD);
            }
        );
    }

    TopClassDecl getClassDecl() {
        return m_dataClass;
    }

    Type getType() {
        return m_dataClass.getType();
    }

    CType[] getTypes() {
        return m_types;
    }

    /**
     * The index must lie in 0 to length-1 of m_managedFields; any other value makes the array
     * access throw.
     */
    CLValue getManagedField(final Expr instance, final int index) {
        assert m_managedFields[index] != null;
        return m_managedFields[index].select(instance);
    }

    CLValue getManagedField(final int index) {
        return getManagedField(new This(), index);
    }

    CLValue[] getManagedFields(final Expr instance) {
        return getManagedFields(instance, 0, m_managedFields.length);
    }

    /**
     * Selects fields off to off+len-1 on the given instance; the package-level overload passes the
     * full range.
     */
    private CLValue[] getManagedFields(final Expr instance, final int off, final int len) {
        final CLValue[] ret = new CLValue[len];
        for(int i = 0; i < len; i++) {
            ret[i] = getManagedField(instance, off + i);
        }
        return ret;
    }

    /**
     * Call after construction, since every step reads the key, fields and schema set there. Each
     * step adds its members to the class declared by the constructor.
     */
    void populate() {
        createConstructors();

        createGetClassKeyMethod();

        createCompareToMethod();

        createClearMethod();

        createHashCodeImplMethod();

        createEqualMethod();

        createSchemaMethods();

        createAssignThisMethod();

        createUtilClasses();

        createGetFieldCount();

        createTranslationMethods();

        createToString();
    }

    /**
     * Every class gets a public (path, partition) constructor that passes both arguments to super.
     * Non-managed classes also get a public no-argument constructor that passes two empty string
     * literals to super.
     */
    @SuppressWarnings("nls")
    private void createConstructors() {
        m_dataClass.addConstructor(
            b -> b
                .withArgs(
                    new VarDecl(Type.STRING, "path"),
                    new VarDecl(Type.STRING, "partition")
                )
                .withModifiers(ModifierBuilder::_public)
                .withBody(
                    (methodDecl, block) -> block._constructorSuperCall(methodDecl.getArgs())
                )
        );
        if(!m_managed) {
            m_dataClass.addConstructor(
                b -> b
                    .withModifiers(ModifierBuilder::_public)
                    .withBody(
                        body -> body._constructorSuperCall(CG.literal(""), CG.literal(""))
                    )
            );
        }
    }

    /**
     * Appends the separator and the key to base; getKey("Translation") gives "Translation_"
     * followed by the key.
     */
    String getKey(final String base) {
        return base + _KEY_PART_SEPARATOR + m_dataClassKey;
    }

    /**
     * Hashes the bytes from CUtil.buildTypeHash for the types and hex-encodes the digest, so the
     * same bytes always give the same key. Managed keys get "M_" in front.
     */
    private String keyFor(final CType[] types, final boolean managed) {
        final MessageDigest md = Util.newMD5Digest();
        md.update(CUtil.buildTypeHash(types, true));

        final String value = Util.toHexString(md.digest());
        return managed
            ? _MANAGED_KEY_PREFIX + value
            : value;
    }

    CFieldDecl[] getManagedFields() {
        return m_managedFields;
    }

    FieldDecl[] getSimpleManagedFields() {
        return m_simpleManagedFields;
    }

    @Override
    public String toString() {
        return "SanitizedDataClass [managedFields="
                + Arrays.toString(m_managedFields) + ", simpleManagedFields="
                + Arrays.toString(m_simpleManagedFields) + ", types="
                + Arrays.toString(m_types) + ", clazz=" + m_dataClass
                + ", schema=" + m_schema + ", key=" + m_dataClassKey
                + ", managed=" + m_managed + ", nonManagedCounterPart="
                + m_nonManagedCounterPart + "]";
    }
}
