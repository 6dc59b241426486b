/*
 * Holds the type singletons that generated code compares by reference or by equality, together
 * with representatives of the parameterized kinds. It maps Java classes back to simple types,
 * formats type lists for messages, and offers a registry keyed by a type's data type. Behavior
 * shared by all types lives in the parent class; this class adds the value-class type parameter.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.StmtSequence;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CCoercedExpr;
import com.melnodor.sb.expr.util.DataOutputGen;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.lang.reflect.ParameterizedType;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The type of a bound expression, as seen by the code generator. A type knows the Java
 * components a value of it is stored in (a primitive and a null flag, a reference, ...), how
 * generated code tests for null, compares, hashes, prints, reads and writes such values, and how
 * values of other types are coerced to it.
 * <p>
 * The simple types are singletons ({@link #INT}, {@link #STRING}, ...); parameterized types
 * (tuples, lists, functions, captures) are made by their own classes.
 *
 * @param <T> the Java class of a value of the type outside generated code
 */
public abstract class CType<T> extends CTypeBase {

    /**
     * Only subclasses construct types; the simple ones exist once, in the constants below.
     */
    protected CType(Class<?> valueClass, DataType dataType, Class<?>[] classes) {
        super(valueClass, dataType, classes);
    }

    public static final CIntType INT = new CIntType();
    public static final CLongType LONG = new CLongType();
    public static final CDoubleType DOUBLE = new CDoubleType();
    public static final CBoolType BOOL = new CBoolType();
    public static final CStringType STRING = new CStringType();
    public static final CTimestampType TIMESTAMP = new CTimestampType();
    public static final CBlobType BLOB = new CBlobType();
    /**
     * NULL must come before LIST, because static fields initialize in the order written and LIST
     * is built from NULL.
     */
    public static final CNullType NULL = new CNullType();

    /** The simple (unparameterized) types, in a fixed order. */
    public static final Set<CType> ALL_TYPES = Collections.unmodifiableSet(new LinkedHashSet<CType>(
            java.util.Arrays.asList(BOOL, INT, LONG, DOUBLE, STRING, TIMESTAMP, BLOB)));

    /** A representative of the tuple types: the tuple with no fields. */
    public static final CTupleType TUPLE = CTupleType.forSchema(SchemaUtil.EMPTY_SCHEMA);
    /** A representative of the list types: the list of untyped nulls. */
    public static final CListType LIST = CListType.forType(NULL);
    /** A representative of the capture types. */
    public static final CCaptureType CAPTURE = new CCaptureType("");

    /** "(int, string)" style list of types for messages. */
    public static String formatTypeList(CType[] types) {
        // Two types give "(int, string)", using each type's toString; an empty array gives "()".
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < types.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(types[i]);
        }
        return sb.append(")").toString();
    }

    /** The simple type whose values have the given Java class, or null. */
    public static CType forClass(Class<?> c) {
        // Primitive and boxed classes map to the same type; tuples, lists and unknown classes get
        // null.
        if (c == int.class || c == Integer.class) return INT;
        if (c == long.class || c == Long.class) return LONG;
        if (c == double.class || c == Double.class) return DOUBLE;
        if (c == boolean.class || c == Boolean.class) return BOOL;
        if (c == String.class) return STRING;
        if (c == Timestamp.class) return TIMESTAMP;
        if (c == ByteArrayView.class) return BLOB;
        return null;
    }

    /**
     * A {@link DataType.Registry} that also takes a CType where a DataType goes.
     */
    public static class Registry<F extends DataType.Registry.Functor> extends DataType.Registry<F> {
        private final String name;

        public Registry(String name) {
            this.name = name;
        }

        public void register(CType type, F functor) {
            // Registers under the type's data type; a type whose data type is null is registered
            // under null.
            register(type.getDataType(), functor);
        }

        public F get(CType type) {
            return get(type.getDataType());
        }

        @Override
        public String toString() {
            // The name only labels the registry in messages and debugging.
            return "Registry " + name;
        }
    }
}
