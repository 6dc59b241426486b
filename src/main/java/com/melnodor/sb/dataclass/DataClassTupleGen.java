/*
 * Generates, caches and compiles a tuple class that presents one schema while keeping its values
 * in a data class instance, whose schema may be wider. createTuple makes one generator per schema
 * and data class key and submits its Builder for compilation. build then writes the class:
 * constructors, a data class field filled on first use, copy and assign, and one override for each
 * protected get/set/is method ending in Impl in DataClassTupleBase. Each of those overrides works
 * through a tuple view of the data class. New and assign emit code that creates such tuples and
 * hands them a data class.
 */
package com.melnodor.sb.dataclass;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.appgen.ArtifactBuilder;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.codegen.ArtifactCache;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.CallConstructor;
import com.melnodor.sb.codegen.cg.structure.CtorMethodDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.RuntimeEnv;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates a tuple class over a data class: a {@link DataClassTupleBase} of a schema whose
 * values live in an instance of the shared data class of a (possibly wider) schema. The tuple
 * reads and writes its fields by name through the data class's own tuple translation.
 */
public class DataClassTupleGen {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataClassTupleGen.class);
    private static final ArtifactCache<DataClassTupleGen> CACHE = ArtifactCache.makeStatic("DataClassTupleGen", LOGGER);

    private final Schema schema;
    private final DataClassGen dataClass;
    private final Schema dataClassSchema;
    private final Type type;

    private DataClassTupleGen(Schema schema, DataClassGen dataClass, Schema dataClassSchema) {
        this.schema = schema;
        this.dataClass = dataClass;
        this.dataClassSchema = dataClassSchema;
        // The name joins the schema's hash string and the data class key, so each pair the cache
        // keys on gets its own class. The Builder's getHash returns this name's last component.
        this.type = Type.forNameNonCached(DataClassCache.CACHED_PACKAGE + ".DataClassTuple_" + schema.getHashString()
                + "_" + dataClass.getKey());
    }

    /**
     * @return the generator of the tuple class of the schema over its own shared data class
     */
    public static DataClassTupleGen createTuple(Schema schema) {
        // The data class here is the schema's own shared one, so the tuple and data class schemas
        // are the same.
        return createTuple(schema, DataClassCache.createSharedDataClass(schema), schema);
    }

    /**
     * @param schema the schema of the tuples
     * @param dataClass the data class holding the values
     * @param dataClassSchema the schema of the data class, a superset of schema
     * @return the generator, one per schema and data class; its class is submitted for compilation
     */
    public static DataClassTupleGen createTuple(Schema schema, DataClassGen dataClass, Schema dataClassSchema) {
        // The lambda runs under the cache's locking for the key of schema and data class key. Only
        // a key not yet cached creates a generator and submits its Builder for compilation.
        return CACHE.getOrComputeWithLocking(() -> {
            DataClassTupleGen gen = new DataClassTupleGen(schema, dataClass, dataClassSchema);
            return BinDirManager.getManager().submitArtifactCompilation(gen.new Builder());
        }, schema, dataClass.getKey());
    }

    public Schema getSchema() {
        return schema;
    }

    public DataClassGen getDataClass() {
        return dataClass;
    }

    public Type getType() {
        return type;
    }

    /**
     * @return an expression making a tuple of this class
     */
    public Expr New(Expr runtimeEnv, Expr captureManager) {
        return new New(type, runtimeEnv, captureManager);
    }

    /**
     * @return an expression making a tuple of this class that presents the given schema
     */
    public Expr New(Expr runtimeEnv, Expr schemaExpr, Expr captureManager) {
        return new New(type, runtimeEnv, schemaExpr, captureManager);
    }

    /**
     * Makes the tuple hold the data class the method was called with.
     *
     * @param copy whether the tuple gets a copy of the data class (else the instance itself)
     */
    public void assign(GenerationContext genCtxt, CMethodDecl method, VarDecl tuple, boolean copy) {
        Expr input = method.getInputArgs().getDataClassInstance(genCtxt);
        // With copy, the emitted code declares a data class variable with a unique name, assigns
        // the input into it and gives it to the tuple, so the tuple's setters leave the caller's
        // instance unchanged. Without copy, the tuple holds the input itself, and its setters
        // change it.
        if (copy) {
            VarDecl dc = dataClass.newVarDecl(CG.unique("tupleDC"));
            genCtxt.add(dc);
            dataClass.callAssign(genCtxt, dc, input);
            genCtxt.add(tuple.call("setDataClass", dc));
        } else {
            genCtxt.add(tuple.call("setDataClass", input));
        }
    }

    private class Builder implements ArtifactBuilder<DataClassTupleGen> {
        @Override
        public TopClassDecl buildArtifact() {
            return build();
        }

        @Override
        public String getHash() {
            return type.getLastComponent();
        }

        @Override
        public DataClassTupleGen getGenerator() {
            return DataClassTupleGen.this;
        }

        @Override
        public void setBuildPromise(Future<?> promise) {
            // The compilation's Future is attached to the type, linking the generated type to its
            // pending build.
            type.setTypePromise(promise);
        }
    }

    private TopClassDecl build() {
        // The generated class extends DataClassTupleBase and gets a new Type for the same name.
        TopClassDecl clazz = new TopClassDecl(Type.forNameNonCached(type.getName()), Modifier.PUBLIC,
                                              Type.forClass(DataClassTupleBase.class), null);
        clazz.addComment("Tuple of " + schema.toHumanString() + " over " + dataClassSchema.toHumanString());
        FieldDecl dcField = new FieldDecl(dataClass.getType(), "dc", Modifier.PRIVATE);
        clazz.add(dcField);
        Expr dcRef = dcField.ref(new This());

        VarDecl env = new VarDecl(RuntimeEnv.class, "env");
        VarDecl scm = new VarDecl(Schema.class, "schema");
        VarDecl ro = new VarDecl(boolean.class, "readOnly");
        VarDecl cm = new VarDecl(CaptureManager.class, "captureManager");
        // c1 always presents this generator's schema, written into the code as a literal. c2 and
        // c3 accept a schema and pass it through orDefault, so null falls back to that literal; c3
        // also passes readOnly on to the base.
        CtorMethodDecl c1 = new CtorMethodDecl(clazz, Modifier.PUBLIC, env, cm);
        c1.add(new CallConstructor.CallSuper(env, CG.literal(schema), cm));
        clazz.add(c1);
        VarDecl env2 = new VarDecl(RuntimeEnv.class, "env");
        VarDecl scm2 = new VarDecl(Schema.class, "schema");
        VarDecl cm2 = new VarDecl(CaptureManager.class, "captureManager");
        CtorMethodDecl c2 = new CtorMethodDecl(clazz, Modifier.PUBLIC, env2, scm2, cm2);
        c2.add(new CallConstructor.CallSuper(env2, new MethodCall(null, "orDefault", scm2), cm2));
        clazz.add(c2);
        CtorMethodDecl c3 = new CtorMethodDecl(clazz, Modifier.PUBLIC, env, scm, ro, cm);
        c3.add(new CallConstructor.CallSuper(env, new MethodCall(null, "orDefault", scm), ro, cm));
        clazz.add(c3);

        VarDecl s = new VarDecl(Schema.class, "s");
        MethodDecl orDefault = new MethodDecl("orDefault", Modifier.PRIVATE | Modifier.STATIC, Schema.class, new VarDecl[] {s});
        If isNull = new If();
        orDefault.add(isNull);
        isNull.addCondition(s.isNull()).add(new Return(CG.literal(schema)));
        orDefault.add(new Return(s));
        clazz.add(orDefault);

        MethodDecl getDC = MethodDecl.override(DataClassTupleBase.class, "getDataClass");
        If noDC = new If();
        getDC.add(noDC);
        // The data class instance is created on first use when none was set, so a new tuple reads
        // and writes an empty instance instead of failing on null.
        noDC.addCondition(dcRef.isNull()).add(dcField.assign(new This(), dataClass.New()));
        getDC.add(new Return(dcRef));
        clazz.add(getDC);

        MethodDecl setDC = MethodDecl.override(DataClassTupleBase.class, "setDataClass");
        // The argument is cast to this generator's data class type, so an instance of any other
        // class fails at run time with a cast error.
        setDC.add(dcField.assign(new This(), setDC.getArg(0).cast(dataClass.getType())));
        clazz.add(setDC);

        MethodDecl copy = MethodDecl.override(DataClassTupleBase.class, "copy", boolean.class);
        // The copy gets the same env, schema and capture manager, and copy's boolean goes in as
        // the readOnly argument. The data class is cloned only when one exists; otherwise the copy
        // creates its own on first access.
        VarDecl t = new VarDecl(clazz.getType(), "t", new New(clazz.getType(), new MethodCall(null, "getEnv"),
                new MethodCall(null, "getSchema"), copy.getArg(0), new MethodCall(null, "getCaptureManager")));
        copy.add(t);
        If hasDC = new If();
        copy.add(hasDC);
        hasDC.addCondition(dcRef.isNotNull()).add(dcField.assign(t, dcRef.call("clone").cast(dataClass.getType())));
        copy.add(new Return(t));
        clazz.add(copy);

        MethodDecl assign = MethodDecl.override(DataClassTupleBase.class, "assign", Tuple.class);
        // assign copies the other tuple's values into this tuple's data class, creating it first
        // if needed.
        assign.add(new MethodCall(null, "getDataClass").call("populateFromTuple", new MethodCall(null, "getCaptureManager"),
                                                            assign.getArg(0), new MethodCall(null, "getEnv")));
        clazz.add(assign);

        // The values as a tuple of the data class's schema.
        MethodDecl view = new MethodDecl("view", Modifier.PRIVATE, Tuple.class, new VarDecl[0]);
        // Every delegated accessor calls view, so each get or set turns the whole data class into
        // a new tuple.
        view.addThrows(TupleException.class);
        view.add(new Return(new MethodCall(null, "getDataClass").call("serializeToSanitizedTuple",
                                                                       new MethodCall(null, "getCaptureManager"))));
        clazz.add(view);

        Method[] impls = DataClassTupleBase.class.getDeclaredMethods();
        // getDeclaredMethods returns methods in no fixed order. Sorting by signature text makes
        // the generated methods come out in the same order on every build.
        Arrays.sort(impls, Comparator.comparing(Method::toString));
        for (Method m : impls) {
            String name = m.getName();
            // Only protected accessors named get/set/is...Impl are delegated; every other method
            // of the base is left to the base.
            if (!Modifier.isProtected(m.getModifiers()) || !name.endsWith("Impl")
                    || !(name.startsWith("get") || name.startsWith("set") || name.startsWith("is"))) {
                continue;
            }
            clazz.add(delegate(m));
        }
        return clazz;
    }

    /**
     * An accessor of the tuple API: done on the view, for the view's field at the position of the same-named data class field; a
     * setter then fills the data class from the changed view.
     */
    private MethodDecl delegate(Method m) {
        MethodDecl md = MethodDecl.override(DataClassTupleBase.class, m.getName(), m.getParameterTypes());
        // The public name is the method name without its Impl suffix: a setFooImpl gives setFoo,
        // which is then called on the view.
        String pub = m.getName().substring(0, m.getName().length() - "Impl".length());
        boolean setter = pub.startsWith("set");
        boolean checked = Arrays.asList(m.getExceptionTypes()).contains(TupleException.class);
        Try tryBlock = new Try();
        md.add(tryBlock);
        Block body = tryBlock.getBlock();
        VarDecl v = new VarDecl(Tuple.class, "v", new MethodCall(null, "view"));
        body.add(v);
        // By position: the view's fields are the data class's sanitized ones (f0, f1, ...), in
        // the order of the data class schema's fields, whose names they do not keep.
        Expr field = v.call("getSchema").call("getField", CG.literal(dataClassSchema)
                .call("getField", md.getArg(0).call("getName")).call("getIndex"));
        // The index comes from the data class schema's field with the argument's name. For data
        // class schema (a, b, c) and a field named c, the index is 2, so the view's third field is
        // used. A setter with one parameter passes only the field; otherwise it passes the field
        // and the value. The data class is then refilled from the changed view, because the view
        // is a new tuple and a change made only there would not last.
        if (setter) {
            Expr call = m.getParameterTypes().length == 1 ? v.call(pub, field) : v.call(pub, field, md.getArg(1));
            body.add(call);
            body.add(new MethodCall(null, "getDataClass").call("populateFromTuple", new MethodCall(null, "getCaptureManager"),
                                                              v, new MethodCall(null, "getEnv")));
        } else {
            body.add(new Return(v.call(pub, field)));
        }
        VarDecl e = new VarDecl(TupleException.class, "e");
        Block handler = tryBlock.addCatch(e);
        // An override may throw only the checked exceptions its base method declares.
        // TupleException is therefore rethrown only where the Impl method declares it, and wrapped
        // in IllegalStateException everywhere else.
        if (checked) {
            handler.add(new Throw(e));
        } else {
            handler.add(new Throw(new New(IllegalStateException.class, e)));
        }
        return md;
    }
}
