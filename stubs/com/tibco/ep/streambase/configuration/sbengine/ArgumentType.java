// Stand-in for the host platform's configuration type com.tibco.ep.streambase.configuration.sbengine.ArgumentType (not served by any registry).
package com.tibco.ep.streambase.configuration.sbengine;

/**
 * Configuration of the type of a custom function argument or result. Field names are the
 * configuration keys.
 */
public class ArgumentType {
    /** The type names a configuration may give, as written in it. */
    public enum StreamBaseType {
        BLOB, BOOL, CAPTURE, DOUBLE, FUNCTION, INT, LIST, LONG, STRING, TIMESTAMP, TUPLE;

        public String getValue() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    String type;
    TupleSchema schema;
    ArgumentType elementType;
}
