// Stand-in for the host platform's configuration type com.tibco.ep.streambase.configuration.sbengine.CustomFunction (not served by any registry).
package com.tibco.ep.streambase.configuration.sbengine;

import java.util.List;

/**
 * Configuration of a Java custom function. Field names are the configuration keys.
 */
public class CustomFunction {
    String type;
    String className;
    List<ArgumentType> argumentTypes;
    Boolean autoArguments;
    Boolean isVarargs;
    ArgumentType returnType;
}
