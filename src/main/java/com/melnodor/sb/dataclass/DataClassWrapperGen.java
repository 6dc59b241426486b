/*
 * Generates a wrapper class, placed in a "mutabledataclass" subpackage, that extends
 * DataClassWrapperBase or ManagedDataClassWrapperBase and holds one shared data class instance in
 * a final field. Callers register field types with addManagedField before calling populate, which
 * runs once and creates the data class field, constructors, getDataClass, optional toString and
 * cloneDCB. The access helpers getValue, getValues, assignValue, callSetFields and
 * getDataClassSchema depend on dataClassGen and getDataClassMethod, which only populate sets, so
 * they must be used after it. A lazily created map lets callers store and fetch objects by integer
 * hash.
 */
package com.melnodor.sb.dataclass;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.CallConstructor;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.CtorMethodDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.MainClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.dataclass.activevoice.IDataClassBase;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class DataClassWrapperGen {
    private static final boolean CHECK_EXTRA_FIELDS = false;

    /**
     * Guards populate against running twice and addManagedField against being called once the type
     * list has been frozen into the data class.
     */
    private static enum GenerationState {
        CONSTRUCTING,
        CONSTRUCTED
    }

    public static DataClassWrapperGen createDataClassWrapper(ClassDecl outerClass, CType[] types) {
        return createDataClassWrapper(outerClass, Optional.empty(), types, false);
    }

    public static DataClassWrapperGen createDataClassWrapper(ClassDecl outerClass, Optional<String> name, CType[] types, boolean managed) {
        MainClassDecl parent = outerClass.getTopClassDecl().getMainClassDecl();
        // The package comes from the main class if one exists, else from the outer top-level
        // class; an outer class in package "a.b" without a main class yields
        // "a.b.mutabledataclass".
        String packageName = (parent == null ? outerClass.getTopClassDecl().getType().getPackage() : parent.getType().getPackage()) + ".mutabledataclass";
        final Type type;
        if (name.isPresent()) {
            type = Type.forName(packageName + "." + Util.getCapitalizedValidIdentifier(name.get()));
        } else {
            // Without a name a unique type with the "Anonymous_" prefix is made, so unnamed
            // wrappers in one package do not collide.
            type = Type.unique(packageName, "Anonymous_");
        }
        final TopClassDecl topClassDecl = new TopClassDecl(type, Modifier.PUBLIC, Type.forClass(managed ? ManagedDataClassWrapperBase.class : DataClassWrapperBase.class),
                                                           parent);

        DataClassWrapperGen wrapperGen = new DataClassWrapperGen(topClassDecl, types, managed);
        // Attaches the generated class to the main class when present, otherwise to the outer
        // top-level class, matching the choice made for the package.
        if (parent == null) {
            outerClass.getTopClassDecl().addAssociatedCompilable(topClassDecl);
        } else {
            parent.addAssociatedCompilable(topClassDecl);
        }
        return wrapperGen;
    }

    private GenerationState state = GenerationState.CONSTRUCTING;

    private ClassDecl clazz;
    private CType[] types;
    private FieldDecl dataClassFieldDecl;
    private MethodDecl getDataClassMethod;
    private final StringBuilder dataClassFieldComments = new StringBuilder();
    private final boolean managed;

    private DataClassWrapperGen(ClassDecl clazz, CType[] types, boolean managed) {
        this.clazz = clazz;
        // A null type list becomes an empty array so that indexing in pretendToAddField and
        // concatenation in addManagedField work.
        this.types = types == null ? new CType[0] : types;
        this.managed = managed;
    }

    public ClassDecl getClassDecl() {
        return clazz;
    }

    public void populate() {
        if (state == GenerationState.CONSTRUCTED) {
            return;
        }
        assert state == GenerationState.CONSTRUCTING : state;

        // Must come first: the constructors and getDataClass use the field and data class type it
        // creates.
        createDataClass();
        createConstructors();
        createGetDataClass();
        createToString();
        createCloneDcbOverride();

        state = GenerationState.CONSTRUCTED;
    }

    private void createDataClass() {
        dataClassGen = DataClassCache.createSharedDataClass(types, managed);
        dataClassFieldDecl = new FieldDecl(dataClassGen.getType(), "m_dataClass", Modifier.PRIVATE | Modifier.FINAL);
        // Comments collected by addManagedField are attached here, so only those added before
        // populate appear.
        dataClassFieldDecl.addComment(dataClassFieldComments.toString());
        clazz.add(dataClassFieldDecl);
    }

    private void createConstructors() {
        List<VarDecl> arguments = new ArrayList<VarDecl>();
        arguments.add(new VarDecl(Type.STRING, "path"));
        arguments.add(new VarDecl(Type.STRING, "partition"));

        VarDecl[] empty = new VarDecl[0];
        VarDecl[] values = arguments.toArray(empty);

        CallConstructor.CallSuper callSuper = new CallConstructor.CallSuper(values);

        MethodDecl ctor = new CtorMethodDecl(clazz, Modifier.PUBLIC, values);
        ctor.add(callSuper);
        // The path and partition arguments go both to the base constructor and to the data class
        // constructor.
        ctor.add(dataClassFieldDecl.assign(new New(dataClassFieldDecl.getType(), values)));
        clazz.add(ctor);

        arguments.clear();

        VarDecl dcb = new VarDecl(IDataClassBase.class, "dataClass");
        arguments.add(dcb);
        arguments.add(new VarDecl(Type.STRING, "path"));
        arguments.add(new VarDecl(Type.STRING, "partition"));

        ctor = new CtorMethodDecl(clazz, Modifier.PUBLIC, arguments.toArray(empty));
        ctor.addThrows(CloneNotSupportedException.class);
        ctor.add(callSuper);
        // Copies the given data class with clone and casts it to this wrapper's data class type,
        // which is why this constructor declares CloneNotSupportedException.
        ctor.add(dataClassFieldDecl.assign(dcb.call("clone").cast(dataClassGen.getType())));
        clazz.add(ctor);

        // Managed wrappers get no no-argument constructor, so they are always built with an
        // explicit path and partition or an existing data class.
        if (!managed) {
            ctor = new CtorMethodDecl(clazz, Modifier.PUBLIC);
            // Path and partition default to the empty string.
            callSuper = new CallConstructor.CallSuper(CG.literal(""), CG.literal(""));
            ctor.add(callSuper);
            ctor.add(dataClassFieldDecl.assign(dataClassGen.New()));
            clazz.add(ctor);
        }
    }

    private void createCloneDcbOverride() {
        MethodDecl cloneMethod = new MethodDecl("cloneDCB", Modifier.PUBLIC, getType());
        cloneMethod.addThrows(CloneNotSupportedException.class);

        // These three values match the (dataClass, path, partition) constructor, so the copy gets
        // a cloned data class rather than a shared one.
        Expr[] parameters = { new MethodCall("getDataClass"), new MethodCall("getPath"), new MethodCall("getPartition") };
        Expr initializer = new New(getType(), parameters);
        cloneMethod.add(new Return(initializer));
        clazz.add(cloneMethod);
    }

    private void createGetDataClass() {
        getDataClassMethod = new MethodDecl("getDataClass", Modifier.PUBLIC, dataClassGen.getType());
        getDataClassMethod.add(new Return(dataClassFieldDecl));
        clazz.add(getDataClassMethod);
    }

    private void createToString() {
        // The toString override is generated only when the compiler's DATACLASS_TOSTRING property
        // is on; otherwise the base class toString applies.
        if (!CompilerProperties.getInstance().APPGEN.DATACLASS_TOSTRING) {
            return;
        }
        MethodDecl toString = MethodDecl.override(Object.class, "toString");
        toString.add(new Return(new This().call("getDataClass").call("toString")));
        clazz.add(toString);
    }

    private DataClassGen dataClassGen;

    private int curIndex = 0;

    /**
     * Walks through the types fixed at creation without adding anything: with types [int, string],
     * a call with int returns 0 and a following call with string returns 1; a mismatch fails only
     * when assertions are enabled.
     */
    public int pretendToAddField(CType type) {
        assert type.equals(types[curIndex]) : "expected " + types[curIndex] + " but got " + type;
        curIndex++;
        return curIndex - 1;
    }

    public int addManagedField(CType type) {
        if (state != GenerationState.CONSTRUCTING) {
            throw new IllegalStateException("Can only add managed fields before the class is populated.");
        }
        // Appends one type and returns its index, so with two types already present the new field
        // gets index 2.
        types = Util.concat(types, new CType[] { type });
        return types.length - 1;
    }

    public int addManagedField(CType type, String comment) {
        int i = addManagedField(type);

        if (comment != null) {
            // A line such as "2: comment" is added to the text that createDataClass later puts on
            // the data class field.
            dataClassFieldComments.append(i).append(": ").append(comment).append('\n');
        }
        return i;
    }

    private final List<FieldDecl> extraFields = new LinkedList<FieldDecl>();

    public void addField(FieldDecl field) {
        getClassDecl().add(field);
    }

    public void addFields(FieldDecl[] decls) {
        for (FieldDecl decl : decls) {
            addField(decl);
        }
    }

    public FieldDecl newUnmanagedField(com.melnodor.sb.codegen.cg.Type type, Expr initialValue) {
        // The field is added to the wrapper class itself, not to the data class, and is passed a
        // null name with public access and the given initial value.
        FieldDecl newField = new FieldDecl(type, null, Modifier.PUBLIC, initialValue);

        clazz.add(newField);

        return newField;
    }

    public FieldDecl newUnmanagedField(Class<?> type, Expr initialValue) {
        FieldDecl newField = new FieldDecl(type, null, Modifier.PUBLIC, initialValue);

        clazz.add(newField);

        return newField;
    }

    public com.melnodor.sb.codegen.cg.Type getType() {
        return clazz.getType();
    }

    public CLValue getValue(Expr instance, int i) {
        getDataClassMethod.call(instance);
        // Reads field i through a generated getDataClass() call on the instance, whereas
        // assignValue and callSetFields go to the m_dataClass field directly.
        return dataClassGen.getValue(getDataClassMethod.call(instance), i);
    }

    public CLValue[] getValues(Expr instance) {
        return dataClassGen.getValues(getDataClassMethod.call(instance));
    }

    public VarDecl VarDecl(String name, Expr value) {
        return new VarDecl(getType(), name, value);
    }

    public New New() {
        return new New(getType());
    }

    public New New(Expr... args) {
        return new New(getType(), args);
    }

    public void assignValue(GenerationContext block, int i, Expr instance, CValue value) {
        dataClassGen.assignValue(block, i, dataClassFieldDecl.ref(instance), value);
    }

    public void callSetFields(GenerationContext genCtxt, Expr instance, CExprList newValueExprs) {
        dataClassGen.callSetFields(genCtxt, dataClassFieldDecl.ref(instance), newValueExprs);
    }

    public Schema getDataClassSchema() {
        return dataClassGen.getSchema();
    }

    public void putRef(int hash, Object ins) {
        if (referenced == null) {
            referenced = new HashMap<Integer, Object>();
        }
        referenced.put(hash, ins);

    }

    /**
     * The map is created if missing; the stored object for the hash is returned with an unchecked
     * cast, or null when none was stored.
     */
    public <T> T getIns(int hash, T ins) {
        if (referenced == null) {
            referenced = new HashMap<Integer, Object>();
        }
        return (T) referenced.get(hash);
    }

    /**
     * True until putRef has stored at least one entry.
     */
    public boolean notSetup() {
        return referenced == null || referenced.isEmpty();
    }

    public boolean isManaged() {
        return managed;
    }

    private Map<Integer, Object> referenced = null;
}
