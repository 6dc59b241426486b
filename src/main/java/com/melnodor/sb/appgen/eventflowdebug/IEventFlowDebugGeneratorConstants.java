/*
 * Names shared between the debug frame generator and the debugger: local variable names, method
 * name parts, and the package and class name of the generated interceptor. Source and target
 * descriptors are encoded as newline-joined strings and decoded back into OperatorInfo objects. A
 * static initializer stops class loading if Module lacks the public no-argument method the
 * debugger looks up by name.
 */
package com.melnodor.sb.appgen.eventflowdebug;

import com.melnodor.sb.runtime.eventflowdebug.EventFlowInterceptor;
import com.melnodor.sb.util.Util;

public class IEventFlowDebugGeneratorConstants {

    /**
     * Names containing a newline would split into extra parts, which decodeOperatorInfo rejects or
     * misreads.
     */
    private static final String MULTI_VALUE_SEPARATOR = "\n";

    public static final String SOURCE_TYPE_NAME_AND_PORT = "sourceTypeNameAndPort";
    public static final String TARGET_NAME_AND_PORT = "targetNameAndPort";
    public static final String MODULE_PATH = "modulePath";

    public static final String JAVA_OPERATOR_CLASS = "javaOperatorClass";

    public static final String DEBUG_INTERCEPTOR_METHOD_NAME = "intercept";

    public static final String DEBUG_METHOD_PREFIX = "debugFrame_";

    public static final String EVENT_FLOW_DEBUG_SCHEMA_VARIABLE = "eventFlowDebugSchema";
    public static final String EVENT_FLOW_DEBUG_TUPLE_VARIABLE = "eventFlowDebugTuple";

    public static final String EVENT_FLOW_TABLES_PROXY_VARIABLE_NAME = "eventFlowTablesDebugProxy";

    public static final String INTERCEPTOR_GEN_PACKAGE = "sb";

    public static final String EVENT_FLOW_INTERCEPTOR = EventFlowInterceptor.class.getCanonicalName();

    public static final String EVENT_FLOW_GEN_INTERCEPTOR = "EventFlowGenInterceptor";

    public static final String DEBUG_INTERCEPTOR_INIT_METHOD_NAME = "init";

    public static final String MODULE_INSTANCE_BREAKPOINT_FLAG = "shouldCallModuleIntercept";

    public static final String MODULE_SCOPED_NAME_MEMBER = "moduleScopedNameForDebugger";

    public static final String MODULE_INSTANCE_METHOD = "getModuleInstancesForDebuggerStep";

    // Fail early if Module no longer provides the method the debugger looks up by name.
    static {
        try {
            // getMethod with no parameter types only finds a public no-argument method.
            com.melnodor.sb.runtime.Module.class.getMethod(MODULE_INSTANCE_METHOD);
        } catch (SecurityException | NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates the fully qualified name for the interceptor for a given module.
     */
    public static final String getCanonicalNameForEventFlowInterceptor(String moduleCanonicalName) {
        // For example a module name M gives "sb." + makeJavaSafe("M") +
        // ".debug.EventFlowGenInterceptor".
        return INTERCEPTOR_GEN_PACKAGE + '.' + Util.makeJavaSafe(moduleCanonicalName) + ".debug." + EVENT_FLOW_GEN_INTERCEPTOR;
    }

    public static final String encodeSourceTypeNameAndPort(String type, String name, int port) {
        return type + MULTI_VALUE_SEPARATOR + name + MULTI_VALUE_SEPARATOR + port;
    }

    public static final String encodeTargetNameAndPort(String name, int port) {
        // A null name is written as empty, and decoding a two-part string turns an empty name back
        // into null.
        return (name != null ? name : "") + MULTI_VALUE_SEPARATOR + port;
    }

    public static class OperatorInfo {
        public String name;
        public int port;
    }

    public static class SourceOperatorInfo extends OperatorInfo {
        public String type;
    }

    /**
     * The split limit keeps trailing empty parts, so "\n-1" decodes to a target with null name and
     * port -1. Three parts give a SourceOperatorInfo whose empty name stays empty. Any other part
     * count, or a port that does not parse, throws a checked Exception.
     */
    public static OperatorInfo decodeOperatorInfo(String encodedPairOrTriple) throws Exception {
        String[] parts = encodedPairOrTriple.split(MULTI_VALUE_SEPARATOR, 10);
        OperatorInfo result;
        String portString;

        if (parts.length == 2) {
            result = new OperatorInfo();
            result.name = parts[0];
            if (result.name.length() == 0) {
                result.name = null;
            }
            portString = parts[1];
        } else if (parts.length == 3) {
            SourceOperatorInfo srcInfo = new SourceOperatorInfo();
            result = srcInfo;
            srcInfo.type = parts[0];
            srcInfo.name = parts[1];
            portString = parts[2];
        } else {
            throw new Exception("Encoded string doesn't have two or three parts:  \"" + encodedPairOrTriple + "\"");
        }

        try {
            result.port = Integer.parseInt(portString);
        } catch (NumberFormatException nfe) {
            throw new Exception("Invalid port; not an int:  \"" + portString + "\"", nfe);
        }

        return result;
    }
}
