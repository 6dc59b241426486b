/*
 * Enumerates the value kinds of tuple fields, each with its schema name, its StreamSQL name and
 * its byte size, and maps names back to kinds through forName. The nested Registry lets other code
 * attach one value per kind in two phases: every register call must come before
 * finishedRegistering, and every get must come after it.
 */
package com.melnodor.sb;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Locale;

/**
 * The kinds of values a tuple field can hold. The name of each constant's lower-case form is the
 * name used in schemas and expressions ("int", "double", "tuple", ...).
 */
public enum DataType {
    /**
     * Sizes are -1 for kinds whose values vary in length; a bool takes 4 bytes, not 1.
     */
    BOOL("bool", "boolean", 4),
    INT("int", "int", 4),
    DOUBLE("double", "double", 8),
    STRING("string", "string", -1),
    TIMESTAMP("timestamp", "timestamp", 8),
    TUPLE("tuple", "tuple", -1),
    LIST("list", "list", -1),
    LONG("long", "long", 8),
    BLOB("blob", "blob", -1),
    FUNCTION("function", "function", -1),
    CAPTURE("capture", "capture", -1);

    private final String name;
    private final String ssqlName;
    private final int size;

    private DataType(String name, String ssqlName, int size) {
        this.name = name;
        this.ssqlName = ssqlName;
        this.size = size;
    }

    /**
     * @return the type's name in StreamSQL, e.g. "boolean" for BOOL
     */
    public String getSSQLName() {
        return ssqlName;
    }

    /**
     * @return the type's name as written in schemas, e.g. "int"
     */
    public String getName() {
        return name;
    }

    /**
     * @return the number of bytes a value of this type takes, or -1 if its size varies
     */
    public int getSize() {
        return size;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * @return the DataType with the given name (case-insensitive; "boolean" and "integer" are
     *         accepted too), or null if there is none
     */
    public static DataType forName(String name) {
        if (name == null) {
            return null;
        }
        // Trimming and lowercasing with Locale.ROOT makes " Boolean " and "INT" match regardless
        // of the default locale; the two aliases are checked before the schema names.
        String n = name.trim().toLowerCase(Locale.ROOT);
        if (n.equals("boolean")) {
            return BOOL;
        }
        if (n.equals("integer")) {
            return INT;
        }
        // Only schema names match in this loop, not StreamSQL names; the one StreamSQL name that
        // differs, "boolean", is handled above.
        for (DataType dt : values()) {
            if (dt.name.equals(n)) {
                return dt;
            }
        }
        return null;
    }

    /**
     * Maps DataTypes to values. All registrations come before {@link #finishedRegistering()};
     * lookups are only allowed afterwards, and looking up a type never registered is an error.
     */
    public static class Registry<T extends Registry.Functor> {

        /** Marker for the values a Registry holds. */
        public interface Functor {
        }

        /** A Functor that just holds a value. */
        public static class Value<V> implements Functor {
            public final V val;

            public Value(V val) {
                this.val = val;
            }
        }

        /**
         * Holds one entry per DataType; finished flips to true once and is never reset, so a
         * registry cannot be reopened.
         */
        private final EnumMap<DataType, T> map = new EnumMap<DataType, T>(DataType.class);
        private boolean finished;

        public void register(DataType type, T functor) {
            if (finished) {
                throw new IllegalStateException("registry already finished; cannot register " + type);
            }
            if (functor == null) {
                throw new IllegalArgumentException("null functor for " + type);
            }
            // put returns the previous entry, which is how registering a type a second time is
            // detected.
            if (map.put(type, functor) != null) {
                throw new IllegalStateException("data type " + type + " registered twice");
            }
        }

        /** Registers the same functor for each of the given types. */
        public void register(Collection<DataType> types, T functor) {
            // Registers in iteration order and stops at the first failure, so the types before a
            // duplicate stay registered.
            for (DataType type : types) {
                register(type, functor);
            }
        }

        /** Ends registration; lookups are allowed from now on. */
        public void finishedRegistering() {
            finished = true;
        }

        public T get(DataType type) {
            if (!finished) {
                throw new IllegalStateException("registry used before finishedRegistering");
            }
            // register rejects null functors, so a null here always means the type was never
            // registered.
            T t = map.get(type);
            if (t == null) {
                throw new IllegalArgumentException("no entry registered for data type " + type);
            }
            return t;
        }

        public T get(CompleteDataType type) {
            // Looks up by the DataType alone, so all tuple types share one entry whatever their
            // schemas, and likewise all list types.
            return get(type.getDataType());
        }
    }
}
