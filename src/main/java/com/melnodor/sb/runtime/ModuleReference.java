/*
 * A box in the outer application that stands for one use of a module. The constructor places the
 * module at the child path named for the reference. It then turns each port dispatch of the
 * descriptor into a port or a table check, and adds the optional error stream. Input dispatches of
 * every kind become input ports and basic output dispatches become output ports. Each is numbered
 * by the count of ports already added, so ports follow descriptor order. Output schemas are
 * expanded from the CapturedSchemas of the parse context, which holds the bindings recorded while
 * the module's input streams were read, so the module must already be parsed with that context.
 * Modules of extension point instances are added later, under further child paths.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A use of a module by an application: a box whose input ports take outer streams into input
 * streams of the module, and whose output ports write output streams of the module onto outer
 * streams, as the port dispatches of its descriptor say.
 */
public class ModuleReference extends Box {
    /**
     * Kept with its location so that typecheck errors can point at the reference.
     */
    private final LocatedString moduleName;
    private final App subApp;
    private final ModuleParseContext moduleContext;
    /**
     * Insertion-ordered, so getAllSubApps lists instances in the order they were first added.
     * Adding an instance name again replaces its module but keeps its position.
     */
    private final Map<String, App> extensionPointSubApps = new LinkedHashMap<String, App>();
    /**
     * Keyed by inner name. The entry is put before the dispatch is checked, so a port whose check
     * throws is already recorded here.
     */
    private final Map<LocatedString, ModuleDispatchDescriptor.PortDispatchDescriptor> portDescriptorMap =
            new LinkedHashMap<LocatedString, ModuleDispatchDescriptor.PortDispatchDescriptor>();

    /**
     * Creates the reference and its ports, adding to the outer application the output streams
     * (and output tables) the module writes.
     *
     * @param app the outer application
     * @param name the name of the reference
     * @param moduleName the name of the module (its file)
     * @param subApp the typechecked module
     * @param mdd the dispatch descriptor with the port dispatches
     * @param errorOutputStreamName the outer stream errors of the module go to, or null
     * @param moduleContext the context the module was parsed with
     * @param monitor a progress monitor; may be null
     * @throws StreamBaseException if a port names a stream or table that does not exist
     */
    public ModuleReference(App app, LocatedString name, LocatedString moduleName, App subApp,
            ModuleDispatchDescriptor mdd, LocatedString errorOutputStreamName, ModuleParseContext moduleContext,
            IProgressMonitor monitor) throws StreamBaseException {
        super(app, name, null, mdd);
        this.moduleName = moduleName;
        this.subApp = subApp;
        this.moduleContext = moduleContext;
        // The module's path becomes the outer application's path with the reference's name
        // appended, the same prefix addExtensionPointSubApp builds on.
        subApp.setFullyQualifiedPath(app.getFullyQualifiedPath().child(getName()));
        if (mdd != null) {
            for (ModuleDispatchDescriptor.PortDispatchDescriptor pd : mdd.getPortDescriptors()) {
                addPort(app, pd);
            }
        }
        if (errorOutputStreamName != null) {
            // Marked as an error stream. It takes the module's error output schema only when it
            // has no schema yet and the module has an error output stream, so a schema it already
            // has is kept.
            Stream s = addStream(app, errorOutputStreamName);
            s.setErrorStream(true);
            if (s.getSchema() == null && subApp.getErrorOutputStream() != null) {
                s.setSchema(subApp.getErrorOutputStream().getSchema());
            }
            setErrorStream(s);
        }
        if (monitor != null) {
            monitor.done();
        }
    }

    private void addPort(App app, ModuleDispatchDescriptor.PortDispatchDescriptor pd) throws StreamBaseException {
        portDescriptorMap.put(pd.getInnerName(), pd);
        final LocatedString outer = pd.getOuterName();
        final LocatedString inner = pd.getInnerName();
        pd.visit(new ModuleDispatchDescriptor.PortDispatchVisitor<StreamBaseException>() {
            // All five input dispatch kinds build the port the same way. The outer stream is
            // checked first, then the module's stream must exist and be an input stream. The port
            // index is the current input count, so ports get 0, 1, 2 in descriptor order.
            private void input() throws StreamBaseException {
                Stream outerStream = app.getStream(outer);
                if (outerStream == null) {
                    throw new TypecheckException(outer, Msg.format("No stream {0} for module reference {1}", outer, getName()));
                }
                requireStream(inner, true);
                setInput(getInputCount(), new InputPort(ModuleReference.this, getInputCount(), outerStream,
                        LocatedString.unwrap(inner)));
            }

            @Override
            public void visitSingleton(ModuleDispatchDescriptor.SingletonStreamDispatch disp) throws StreamBaseException {
                input();
            }

            @Override
            public void visitBroadcast(ModuleDispatchDescriptor.BroadcastStreamDispatch disp) throws StreamBaseException {
                input();
            }

            @Override
            public void visitRoundRobin(ModuleDispatchDescriptor.RoundRobinStreamDispatch disp) throws StreamBaseException {
                input();
            }

            @Override
            public void visitName(ModuleDispatchDescriptor.NameStreamDispatch disp) throws StreamBaseException {
                input();
            }

            @Override
            public void visitNumerical(ModuleDispatchDescriptor.NumericalStreamDispatch disp) throws StreamBaseException {
                input();
            }

            @Override
            public void visitBasicOutput(ModuleDispatchDescriptor.BasicOutputStreamDispatch disp) throws StreamBaseException {
                // The inner stream must be an output stream of the module; an input stream of the
                // same name fails as if missing.
                Stream innerStream = requireStream(inner, false);
                Stream outerStream = addStream(app, outer);
                Schema given = expandCaptures(innerStream.getSchema());
                // An outer stream without a schema adopts the expanded one. One that has a schema
                // must have the same fields, and a null module schema skips that check.
                if (outerStream.getSchema() == null) {
                    outerStream.setSchema(given);
                } else if (given != null && !outerStream.getSchema().sameFieldsAs(given)) {
                    throw new TypecheckException(outer, Msg.format("Stream {0} has the schema {1}, but module {2} gives {3}",
                            outer, outerStream.getSchema().toHumanString(), moduleName, given.toHumanString()));
                }
                setOutput(getOutputCount(), new OutputPort(ModuleReference.this, getOutputCount(), outerStream,
                        LocatedString.unwrap(inner)));
            }

            @Override
            public void visitBasicInputTable(ModuleDispatchDescriptor.BasicInputTableDispatch disp) throws StreamBaseException {
                // An input table is only checked for existence in the outer application; no port
                // is added for it.
                if (app.getTable(outer) == null) {
                    throw new TypecheckException(outer, Msg.format("No table {0} for module reference {1}", outer, getName()));
                }
            }

            @Override
            public void visitBasicOutputTable(ModuleDispatchDescriptor.BasicOutputTableDispatch disp) throws StreamBaseException {
                // The module must have the table, whatever the outer side looks like.
                AppQueryTable innerTable = subApp.getTable(inner);
                if (innerTable == null) {
                    throw new TypecheckException(inner, Msg.format("Module {0} has no table {1}", moduleName, inner));
                }
                // an outer table declared without a schema takes the module's table (read at runtime there)
                AppQueryTable outerTable = app.getTable(outer);
                // Only an ImportQueryTable with no source yet is wired to the module's table.
                // Other outer tables, and sources already set, are left alone.
                if (outerTable instanceof ImportQueryTable && ((ImportQueryTable) outerTable).getTableSource() == null) {
                    ((ImportQueryTable) outerTable).setTableSource(new TableSourceDefinition(TableSourceType.SUBMODULE,
                            new Path(getName(), LocatedString.unwrap(inner))));
                    ((ImportQueryTable) outerTable).setOverrideTable(innerTable);
                }
            }
        });
    }

    /**
     * @return the schema of an output stream of the module as the application sees it: each capture
     *         field bound by the reference replaced by the application's fields it holds, but those
     *         that the module's own fields name (the module's field is the one that comes out)
     */
    private Schema expandCaptures(Schema inner) {
        if (inner == null || !SchemaUtil.hasCapture(inner)) {
            return inner;
        }
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        for (Schema.Field f : inner.getFields()) {
            // Non-capture fields, and capture fields with no recorded binding, get null here and
            // are copied unchanged.
            Schema captured = f.getDataType() != DataType.CAPTURE ? null
                    : getSchemaBindings().get(((CompleteDataType.CaptureType) f.getCompleteDataType()).getCaptureName());
            if (captured == null) {
                fields.add(new Schema.Field(f));
                continue;
            }
            // Example: inner {id, cap} with cap bound to {id, price, qty} gives {id, price, qty}.
            // The bound id is skipped because inner names id, and inner's own id keeps its place,
            // with the captured fields standing where cap stood.
            for (Schema.Field cf : captured.getFields()) {
                if (!inner.hasField(cf.getName())) {
                    fields.add(new Schema.Field(cf));
                }
            }
        }
        return new Schema(null, fields);
    }

    /**
     * The flag chooses which direction is required, and a stream of the other direction is
     * reported like a missing one.
     */
    private Stream requireStream(LocatedString inner, boolean input) throws TypecheckException {
        Stream s = subApp.getStream(inner);
        if (s == null || (input ? !s.isInputStream() : !s.isOutputStream())) {
            throw new TypecheckException(inner, Msg.format("Module {0} has no {1} stream {2}", moduleName,
                    input ? "input" : "output", inner));
        }
        return s;
    }

    @Override
    public String describeType() {
        return "module reference";
    }

    @Override
    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext) throws E {
        visitor.visitModuleReference(this, visitContext);
    }

    /**
     * @return the referenced module
     */
    public App getSubApp() {
        return subApp;
    }

    /**
     * @return the name of the referenced module (its file)
     */
    public String getFileName() {
        return LocatedString.unwrap(moduleName);
    }

    public LocatedString getModuleName() {
        return moduleName;
    }

    public ModuleParseContext getModuleParseContext() {
        return moduleContext;
    }

    /**
     * Adds the module an instance of the extension point runs.
     */
    public void addExtensionPointSubApp(String instanceName, App app) {
        // The path is the owner application's path, then the reference name, then the instance
        // name.
        app.setFullyQualifiedPath(getOwnerApp().getFullyQualifiedPath().child(getName()).child(instanceName));
        extensionPointSubApps.put(instanceName, app);
    }

    /**
     * @return the modules of the instances of an extension point, by instance name
     */
    public Map<String, App> getExtensionPointSubApps() {
        // A read-only view that shows later additions.
        return Collections.unmodifiableMap(extensionPointSubApps);
    }

    /**
     * @return the referenced module followed by the modules of the extension point instances
     */
    public List<App> getAllSubApps() {
        List<App> ret = new ArrayList<App>();
        // The referenced module always comes first.
        ret.add(subApp);
        ret.addAll(extensionPointSubApps.values());
        return ret;
    }

    /**
     * @return the port dispatches by inner name
     */
    public Map<LocatedString, ModuleDispatchDescriptor.PortDispatchDescriptor> getPortDescriptorMap() {
        return Collections.unmodifiableMap(portDescriptorMap);
    }

    /**
     * @return true if the module keeps captured fields captured
     */
    public boolean isHygienic() {
        return subApp.hasAnnotation(App.AppAnnotation.HYGIENIC);
    }

    /**
     * @return the captured schemas bound between the outer application and the module
     */
    public CapturedSchemas getSchemaBindings() {
        // With no context, or a context without captured schemas, each call builds a new empty
        // top-level set, so nothing put into that result is seen by later calls.
        CapturedSchemas bindings = moduleContext == null ? null : moduleContext.getCapturedSchemaBindings();
        if (bindings == null) {
            bindings = CapturedSchemas.makeForTopLevel(Collections.<Schema>emptyList());
        }
        return bindings;
    }
}
