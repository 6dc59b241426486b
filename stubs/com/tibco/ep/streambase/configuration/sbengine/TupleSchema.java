// Stand-in for the host platform's configuration type com.tibco.ep.streambase.configuration.sbengine.TupleSchema (not served by any registry).
package com.tibco.ep.streambase.configuration.sbengine;

import java.util.Map;

/**
 * Configuration of a tuple schema: its name and its fields by name. Field names are the
 * configuration keys.
 */
public class TupleSchema {
    String name;
    Map<String, ArgumentType> fields;
}
