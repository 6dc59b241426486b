/*
 * Describes a complete field type: a DataType plus the schema of a tuple or the element type of a
 * list; the FunctionType and CaptureType subclasses add an argument schema and return type, or a
 * capture name. Parameterless types are built once in the static SIMPLE map and shared, so
 * forSimpleType and the forInt-style shortcuts always return the same instance. Parameterized
 * types are built fresh by the forTuple, forList, forFunction and forCapture factories, which
 * reject missing parameters. Equality and hashing go by value, and rateCoercion relies on them to
 * score implicit widenings.
 */
package com.melnodor.sb;

import java.io.Serializable;
import java.util.EnumMap;

/**
 * A DataType together with the parameters that complete it: the schema of a tuple, the element
 * type of a list, the argument schema and return type of a function, the name of a capture.
 * Instances are immutable and compare by value.
 */
public class CompleteDataType implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Filled once by the static block below with one shared instance for each DataType that
     * isSimpleType accepts; the getters never change it.
     */
    private static final EnumMap<DataType, CompleteDataType> SIMPLE = new EnumMap<DataType, CompleteDataType>(DataType.class);
    static {
        for (DataType dt : DataType.values()) {
            if (isSimpleType(dt)) {
                SIMPLE.put(dt, new CompleteDataType(dt, null, null));
            }
        }
    }

    private final DataType dataType;
    private final Schema schema;
    private final CompleteDataType elementType;

    private CompleteDataType(DataType dataType, Schema schema, CompleteDataType elementType) {
        this.dataType = dataType;
        this.schema = schema;
        this.elementType = elementType;
    }

    /**
     * @return true if the type needs no parameters (bool, int, long, double, string, timestamp, blob)
     */
    public static boolean isSimpleType(DataType dt) {
        // Only the four parameterized kinds are listed; any other DataType counts as simple, so a
        // new kind added to DataType becomes simple unless it is added here.
        switch (dt) {
        case TUPLE:
        case LIST:
        case FUNCTION:
        case CAPTURE:
            return false;
        default:
            return true;
        }
    }

    /**
     * @return the complete type of a simple DataType; throws for a parameterized one
     */
    public static CompleteDataType forSimpleType(DataType dt) {
        // SIMPLE has no entry for the parameterized kinds, so a null lookup means the caller
        // needed forTuple, forList, forFunction or forCapture instead.
        CompleteDataType cdt = SIMPLE.get(dt);
        if (cdt == null) {
            throw new IllegalArgumentException(dt + " is not a simple type");
        }
        return cdt;
    }

    /**
     * These shortcuts read SIMPLE directly; each of their kinds is simple, so they never return
     * null.
     */
    public static CompleteDataType forBoolean() { return SIMPLE.get(DataType.BOOL); }
    public static CompleteDataType forInt() { return SIMPLE.get(DataType.INT); }
    public static CompleteDataType forLong() { return SIMPLE.get(DataType.LONG); }
    public static CompleteDataType forDouble() { return SIMPLE.get(DataType.DOUBLE); }
    public static CompleteDataType forString() { return SIMPLE.get(DataType.STRING); }
    public static CompleteDataType forTimestamp() { return SIMPLE.get(DataType.TIMESTAMP); }
    public static CompleteDataType forBlob() { return SIMPLE.get(DataType.BLOB); }

    public static CompleteDataType forTuple(Schema schema) {
        if (schema == null) {
            throw new IllegalArgumentException("a tuple type needs a schema");
        }
        return new CompleteDataType(DataType.TUPLE, schema, null);
    }

    public static CompleteDataType forList(CompleteDataType elementType) {
        if (elementType == null) {
            throw new IllegalArgumentException("a list type needs an element type");
        }
        return new CompleteDataType(DataType.LIST, null, elementType);
    }

    public static CompleteDataType forIntList() { return forList(forInt()); }
    public static CompleteDataType forLongList() { return forList(forLong()); }
    public static CompleteDataType forDoubleList() { return forList(forDouble()); }

    /**
     * The FunctionType constructor throws IllegalArgumentException when either part is null.
     */
    public static CompleteDataType forFunction(Schema argumentSchema, CompleteDataType returnType) {
        return new FunctionType(argumentSchema, returnType);
    }

    public static CompleteDataType forCapture(String captureName) {
        return new CaptureType(captureName);
    }

    public DataType getDataType() {
        return dataType;
    }

    /**
     * @return the schema of a tuple type, or null for other types
     */
    public Schema getSchema() {
        return schema;
    }

    /**
     * @return the element type of a list type, or null for other types
     */
    public CompleteDataType getElementType() {
        return elementType;
    }

    /**
     * @return the argument schema of a function type, or null for other types
     */
    public Schema getArgumentSchema() {
        // The base class holds no function parts; only FunctionType overrides this method and
        // getReturnType.
        return null;
    }

    /**
     * @return the return type of a function type, or null for other types
     */
    public CompleteDataType getReturnType() {
        return null;
    }

    /**
     * Rates converting a value of this type to another: 0 for the same type, a flag for each
     * widening (int to long 1, int to double 2, long to double 4; flags of several conversions
     * may be or-ed together), Long.MAX_VALUE if there is no conversion.
     */
    public long rateCoercion(CompleteDataType to) {
        // Equality is checked first, so equal types of any kind score 0; tuples with different
        // schemas, functions and captures fall through to Long.MAX_VALUE.
        if (equals(to)) {
            return 0;
        }
        DataType from = dataType;
        DataType t = to.getDataType();
        if (from == DataType.INT && t == DataType.LONG) {
            return 1;
        }
        if (from == DataType.INT && t == DataType.DOUBLE) {
            return 2;
        }
        if (from == DataType.LONG && t == DataType.DOUBLE) {
            return 4;
        }
        if (from == DataType.LIST && t == DataType.LIST) {
            // Lists are rated by their element types, recursing through nesting: list(int) to
            // list(double) gives 2, list(list(int)) to list(list(long)) gives 1, and list(long) to
            // list(int) gives Long.MAX_VALUE.
            return elementType.rateCoercion(to.getElementType());
        }
        return Long.MAX_VALUE;
    }

    /**
     * @return the DataType's name, e.g. "int", "list", "tuple"
     */
    public String getName() {
        return dataType.getName();
    }

    /**
     * @return the full type as written in schemas, e.g. "list(tuple(a int))"
     */
    public String toHumanString() {
        // Only tuple and list add their parameters here; FunctionType and CaptureType override
        // this method, so the remaining kinds print their bare name.
        switch (dataType) {
        case TUPLE:
            return "tuple(" + schema.toHumanString(false) + ")";
        case LIST:
            return "list(" + elementType.toHumanString() + ")";
        default:
            return dataType.getName();
        }
    }

    @Override
    public String toString() {
        return toHumanString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes rather than using instanceof keeps a FunctionType or CaptureType from
        // ever equaling a plain instance, and lets the subclasses' equals cast safely after
        // calling this.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        CompleteDataType other = (CompleteDataType) o;
        return dataType == other.dataType && eq(schema, other.schema) && eq(elementType, other.elementType);
    }

    @Override
    public int hashCode() {
        int h = dataType.hashCode();
        // Only the parameters that are set are mixed in, matching equals, which treats two nulls
        // as equal.
        if (schema != null) {
            h = h * 31 + schema.hashCode();
        }
        if (elementType != null) {
            h = h * 31 + elementType.hashCode();
        }
        return h;
    }

    /**
     * Null-safe equality used by equals for the optional schema and element type.
     */
    static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** A function type: the schema of its arguments and the type it returns. */
    public static class FunctionType extends CompleteDataType {
        private static final long serialVersionUID = 1L;

        private final Schema argumentSchema;
        private final CompleteDataType returnType;

        FunctionType(Schema argumentSchema, CompleteDataType returnType) {
            // Passes no schema or element type, so the inherited fields stay null and the base
            // equals compares only the DataType before the function parts are checked below.
            super(DataType.FUNCTION, null, null);
            if (argumentSchema == null || returnType == null) {
                throw new IllegalArgumentException("a function type needs an argument schema and a return type");
            }
            this.argumentSchema = argumentSchema;
            this.returnType = returnType;
        }

        @Override
        public Schema getArgumentSchema() {
            return argumentSchema;
        }

        @Override
        public CompleteDataType getReturnType() {
            return returnType;
        }

        @Override
        public String toHumanString() {
            return "function(" + argumentSchema.toHumanString(false) + ") " + returnType.toHumanString();
        }

        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) {
                return false;
            }
            // The cast is safe because super.equals has already required o to have exactly this
            // class.
            FunctionType other = (FunctionType) o;
            return argumentSchema.equals(other.argumentSchema) && returnType.equals(other.returnType);
        }

        @Override
        public int hashCode() {
            // Builds on the base hash, which here covers only the DataType, then mixes in the
            // argument schema and return type.
            return (super.hashCode() * 31 + argumentSchema.hashCode()) * 31 + returnType.hashCode();
        }
    }

    /** A capture type: a named placeholder for fields captured by a module. */
    public static class CaptureType extends CompleteDataType {
        private static final long serialVersionUID = 1L;

        private final String captureName;

        CaptureType(String captureName) {
            super(DataType.CAPTURE, null, null);
            if (captureName == null) {
                throw new IllegalArgumentException("a capture type needs a name");
            }
            this.captureName = captureName;
        }

        public String getCaptureName() {
            return captureName;
        }

        @Override
        public String toHumanString() {
            return "capture(" + captureName + ")";
        }

        @Override
        public boolean equals(Object o) {
            // The cast runs only after super.equals has confirmed o is a CaptureType, since &&
            // stops at the first false.
            return super.equals(o) && captureName.equals(((CaptureType) o).captureName);
        }

        @Override
        public int hashCode() {
            return super.hashCode() * 31 + captureName.hashCode();
        }
    }
}
