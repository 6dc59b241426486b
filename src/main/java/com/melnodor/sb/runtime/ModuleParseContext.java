/*
 * Holds everything a module is parsed with and never changes after construction: the two parameter
 * scopes, the flags, the interface mode, and the schema and table bindings a module reference
 * makes, keyed by plain name. Every public constructor ends in the nine-argument one. That
 * constructor turns null parameter values into empty Params, a null mode into NORMAL, and null or
 * empty binding maps into an empty map, so the getters never meet a null collection.
 * getContextForInterface shares every field except mode and flags. The one method with a side
 * effect, getInputStreamSchema with a declared schema, records capture bindings into the shared
 * CapturedSchemas.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.util.LocatedString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a module is parsed with: the parameter values of its container and of the module, the
 * flags describing it ({@link AppGenUtil#MAIN_MODULE}, ...), and, for a module used by a module
 * reference, the outer application and the schemas and tables the reference binds to the
 * module's input streams and input tables.
 */
public class ModuleParseContext {

    /**
     * How the items of the module are read.
     */
    public enum InterfaceMode {
        /** a module whose items are used as they are */
        NORMAL,
        /** an interface, or a module read for what it declares */
        INTERFACE
    }

    private final App outerApp;
    private final Params containerScopeParameterValues;
    private final Params moduleScopeParameterValues;
    /**
     * Keyed by the unwrapped name, with the location dropped, so lookups with any CharSequence
     * work through toString.
     */
    private final Map<String, Schema> inputStreamSchemas;
    private final Map<String, Relation> inputTables;
    private final Map<String, Schema> outputStreamSchemas;
    private final InterfaceMode interfaceMode;
    /**
     * A bit mask; isMainModule tests the MAIN_MODULE bit, and getContextForInterface clears only
     * that bit.
     */
    private final int flags;
    /**
     * Null for contexts built by the two shorter constructors, and then getInputStreamSchema
     * records no captures. Interface contexts share this same instance, so captures recorded while
     * reading an interface land here too.
     */
    private final CapturedSchemas capturedSchemaBindings;

    /**
     * A context with no parameters and the given flags.
     */
    public ModuleParseContext(int flags) {
        this(new Params(), new Params(), flags);
    }

    public ModuleParseContext(Params containerScopeParams, Params moduleScopeParams, int flags) {
        // Passes null for the captured schemas, unlike the eight-argument constructor, which
        // creates a fresh set.
        this(null, containerScopeParams, moduleScopeParams, null, null, null, InterfaceMode.NORMAL, flags, null);
    }

    public ModuleParseContext(App outerApp, Params containerScopeParams, Params moduleScopeParams,
            Map<LocatedString, Schema> inputStreamSchemas, Map<LocatedString, ? extends Relation> inputTables,
            Map<LocatedString, Schema> outputStreamSchemas, InterfaceMode mode, int flags) {
        // A fresh CapturedSchemas, so the captures found while the module's input streams are read
        // have somewhere to be recorded.
        this(outerApp, containerScopeParams, moduleScopeParams, inputStreamSchemas, inputTables, outputStreamSchemas,
                mode, flags, new CapturedSchemas());
    }

    /**
     * @param outerApp the application that uses the module, or null
     * @param containerScopeParams parameter values of the container
     * @param moduleScopeParams parameter values given to the module
     * @param inputStreamSchemas schemas that override those of input streams of the module, by name
     * @param inputTables tables bound to input tables of the module, by name
     * @param outputStreamSchemas schemas expected on output streams of the module, by name
     * @param mode how the items are read
     * @param flags the flags describing the module
     * @param capturedSchemaBindings the captured schemas bound by the reference, or null
     */
    public ModuleParseContext(App outerApp, Params containerScopeParams, Params moduleScopeParams,
            Map<LocatedString, Schema> inputStreamSchemas, Map<LocatedString, ? extends Relation> inputTables,
            Map<LocatedString, Schema> outputStreamSchemas, InterfaceMode mode, int flags,
            CapturedSchemas capturedSchemaBindings) {
        this.outerApp = outerApp;
        this.containerScopeParameterValues = containerScopeParams == null ? new Params() : containerScopeParams;
        this.moduleScopeParameterValues = moduleScopeParams == null ? new Params() : moduleScopeParams;
        this.inputStreamSchemas = byName(inputStreamSchemas);
        this.inputTables = byName(inputTables);
        this.outputStreamSchemas = byName(outputStreamSchemas);
        this.interfaceMode = mode == null ? InterfaceMode.NORMAL : mode;
        this.flags = flags;
        this.capturedSchemaBindings = capturedSchemaBindings;
    }

    /**
     * If two keys unwrap to the same name, the one iterated later wins. For null or empty input
     * the result is Collections.emptyMap(), which is immutable.
     */
    private static <T> Map<String, T> byName(Map<LocatedString, ? extends T> map) {
        if (map == null || map.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, T> ret = new HashMap<String, T>();
        for (Map.Entry<LocatedString, ? extends T> e : map.entrySet()) {
            ret.put(LocatedString.unwrap(e.getKey()), e.getValue());
        }
        return ret;
    }

    /**
     * @return the context in which a module is read for an import or an implements: the same
     *         parameters and bindings, in interface mode and not as the main module
     */
    public ModuleParseContext getContextForInterface() {
        // For example, flags holding MAIN_MODULE and one other bit keep only the other bit, so
        // isMainModule is false in the interface context.
        return new ModuleParseContext(this, InterfaceMode.INTERFACE, flags & ~AppGenUtil.MAIN_MODULE);
    }

    /**
     * Copies references rather than maps, which is possible because none of the fields is ever
     * changed.
     */
    private ModuleParseContext(ModuleParseContext from, InterfaceMode mode, int flags) {
        this.outerApp = from.outerApp;
        this.containerScopeParameterValues = from.containerScopeParameterValues;
        this.moduleScopeParameterValues = from.moduleScopeParameterValues;
        this.inputStreamSchemas = from.inputStreamSchemas;
        this.inputTables = from.inputTables;
        this.outputStreamSchemas = from.outputStreamSchemas;
        this.interfaceMode = mode;
        this.flags = flags;
        this.capturedSchemaBindings = from.capturedSchemaBindings;
    }

    /**
     * @return the application using the module, or null
     */
    public App getOuterApp() {
        return outerApp;
    }

    public Params getContainerScopeParameterValues() {
        return containerScopeParameterValues;
    }

    public Params getModuleScopeParameterValues() {
        return moduleScopeParameterValues;
    }

    public InterfaceMode getInterfaceMode() {
        return interfaceMode;
    }

    public int getFlags() {
        return flags;
    }

    public boolean isMainModule() {
        return (flags & AppGenUtil.MAIN_MODULE) != 0;
    }

    /**
     * @return the schema bound to the input stream of the given name, or null
     */
    public Schema getInputStreamSchema(CharSequence name) {
        // A null name yields null rather than failing in toString.
        return name == null ? null : inputStreamSchemas.get(name.toString());
    }

    /**
     * @param declared the schema the module declares for the input stream, or null
     * @return the schema the module gives the input stream of the given name: the declared one when
     *         it has capture fields (each of which then holds the fields of the bound schema that the
     *         declared one does not name), else the bound one, else the declared one
     */
    public Schema getInputStreamSchema(CharSequence name, Schema declared) {
        Schema bound = getInputStreamSchema(name);
        // Without both a bound and a declared schema with captures, a bound schema overrides the
        // declared one. With neither, the result is null.
        if (bound == null || declared == null || !SchemaUtil.hasCapture(declared)) {
            return bound != null ? bound : declared;
        }
        // Example: declared {a, cap} and bound {a, b, c} give rest {b, c}, and every capture name
        // found in declared is bound to a schema of b and c.
        List<Schema.Field> rest = new ArrayList<Schema.Field>();
        for (Schema.Field f : bound.getFields()) {
            if (!declared.hasField(f.getName())) {
                rest.add(new Schema.Field(f));
            }
        }
        if (capturedSchemaBindings != null) {
            for (String capture : SchemaUtil.findCaptures(declared)) {
                // The name is not null here, because a non-null bound schema requires a non-null
                // name at the lookup in the first line.
                capturedSchemaBindings.putWithSource(capture, new Schema(null, rest), name.toString());
            }
        }
        // Capture fields stay in the returned schema; the application side expands them from the
        // recorded bindings.
        return declared;
    }

    /**
     * @return the schema expected on the output stream of the given name, or null
     */
    public Schema getOutputStreamSchema(CharSequence name) {
        return name == null ? null : outputStreamSchemas.get(name.toString());
    }

    /**
     * @return the outer table bound to the input table of the given name, or null
     */
    public Relation getTableOverride(CharSequence name) {
        return name == null ? null : inputTables.get(name.toString());
    }

    /**
     * @return the captured schemas bound by the module reference, or null
     */
    public CapturedSchemas getCapturedSchemaBindings() {
        return capturedSchemaBindings;
    }
}
