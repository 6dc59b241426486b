/*
 * Models a whole application as a tree of sections. The constructor builds one empty container per
 * section, all at the application's location, and callers fill them in place through the accessor
 * methods. getChildren gives generic tree code the sections in a fixed order, and visit passes the
 * whole application to acceptElement. Sections of named items are NamedListIr so their entries can
 * be found by name. Imports are a plain list because ImportIr has no name. The error input stream
 * is a single pointer rather than a list.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * An EventFlow application (a module or an interface): the contents of the "add" element of an
 * application document, in the order they are written there.
 */
@ElementDescriptor(name = "add")
public class AppIr extends BaseIr {
    /**
     * Descriptors of the list sections, one per element class; being static, they are shared by
     * every application, while each application holds its own list objects.
     */
    private static final ListDesc<ImplementsInterfaceIr> IMPLEMENTS = ListDesc.create(ImplementsInterfaceIr.class);
    private static final ListDesc<ImportIr> IMPORTS = ListDesc.create(ImportIr.class);
    private static final ListDesc<TableSchemaIr> TABLE_SCHEMAS = ListDesc.create(TableSchemaIr.class);
    private static final ListDesc<DataConstructIr> DATA = ListDesc.create(DataConstructIr.class);
    private static final ListDesc<InputStreamIr> INPUT_STREAMS = ListDesc.create(InputStreamIr.class);
    private static final ListDesc<ModuleRefIr> MODULE_REFS = ListDesc.create(ModuleRefIr.class);
    private static final ListDesc<ExtensionPointIr> EXTENSION_POINTS = ListDesc.create(ExtensionPointIr.class);
    private static final ListDesc<OperatorIr> OPERATORS = ListDesc.create(OperatorIr.class);
    private static final ListDesc<OutputStreamIr> OUTPUT_STREAMS = ListDesc.create(OutputStreamIr.class);
    private static final ListDesc<ErrorOutputStreamIr> ERROR_OUTPUT_STREAMS = ListDesc.create(ErrorOutputStreamIr.class);

    /** The dynamic variables of a module, written inside a dynamic-variables element. */
    public static class DynamicVariablesIr extends NamedListIr<ModuleDynamicVariableIr> {
        /**
         * The only list descriptor here given an explicit element name; the others are created
         * from the element class alone.
         */
        private static final ListDesc<ModuleDynamicVariableIr> VARIABLES =
            ListDesc.create("dynamic-variables", ModuleDynamicVariableIr.class);

        public DynamicVariablesIr(LocatedItem location) {
            super(VARIABLES, location);
        }

        /**
         * Appends in call order through the inherited add.
         */
        public void addDynamicVariable(ModuleDynamicVariableIr variable) {
            add(variable);
        }
    }

    private final AnnotationsIr annotations;
    private final TypeMetaDataIr typeMetaData;
    private final MemoryModelSettingsIr memoryModelSettings;
    private final NamedListIr<ImplementsInterfaceIr> interfaces;
    private final ListIrObjs<ImportIr> imports;
    private final DynamicVariablesIr moduleDynVars;
    private final ConstantsIr constants;
    private final NamedSchemasIr namedSchemas;
    private final NamedListIr<TableSchemaIr> tableSchemas;
    private final NamedListIr<DataConstructIr> dataConstructs;
    private final NamedListIr<InputStreamIr> inputStreams;
    /**
     * Holds at most one error input stream, unlike the list sections around it.
     */
    private final ObjPtrIr<ErrorInputStreamIr> errorInputStream;
    private final NamedListIr<ModuleRefIr> moduleRefs;
    private final NamedListIr<ExtensionPointIr> extPts;
    private final NamedListIr<OperatorIr> operators;
    private final NamedListIr<OutputStreamIr> outputStreams;
    private final NamedListIr<ErrorOutputStreamIr> errorOutputStreams;

    /**
     * Every section starts empty and takes this application's location; the fields are final, so
     * sections are never replaced and callers change them in place.
     */
    public AppIr(LocatedItem location) {
        super(location);
        annotations = new AnnotationsIr(location);
        typeMetaData = new TypeMetaDataIr(location);
        memoryModelSettings = new MemoryModelSettingsIr(location);
        interfaces = new NamedListIr<ImplementsInterfaceIr>(IMPLEMENTS, location);
        imports = new ListIrObjs<ImportIr>(IMPORTS, location);
        moduleDynVars = new DynamicVariablesIr(location);
        constants = new ConstantsIr(location);
        namedSchemas = new NamedSchemasIr(location);
        tableSchemas = new NamedListIr<TableSchemaIr>(TABLE_SCHEMAS, location);
        dataConstructs = new NamedListIr<DataConstructIr>(DATA, location);
        inputStreams = new NamedListIr<InputStreamIr>(INPUT_STREAMS, location);
        errorInputStream = ObjPtrIr.create(location, ErrorInputStreamIr.class);
        moduleRefs = new NamedListIr<ModuleRefIr>(MODULE_REFS, location);
        extPts = new NamedListIr<ExtensionPointIr>(EXTENSION_POINTS, location);
        operators = new NamedListIr<OperatorIr>(OPERATORS, location);
        outputStreams = new NamedListIr<OutputStreamIr>(OUTPUT_STREAMS, location);
        errorOutputStreams = new NamedListIr<ErrorOutputStreamIr>(ERROR_OUTPUT_STREAMS, location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptElement(this);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        // This order is the order of the sections in the application element; a new section must
        // be added both as a field and at its place here, or code that walks getChildren will not
        // reach it.
        return children(annotations, typeMetaData, memoryModelSettings, interfaces, imports, moduleDynVars,
                        constants, namedSchemas, tableSchemas, dataConstructs, inputStreams, errorInputStream,
                        moduleRefs, extPts, operators, outputStreams, errorOutputStreams);
    }

    /**
     * @return the data construct of that name, or null
     */
    public IrObj getDataRefByName(String name) {
        // Searches only the data constructs, by name, so an operator, stream or table schema with
        // the same name is never returned.
        return dataConstructs.getByName(name);
    }

    public AnnotationsIr annotations() {
        return annotations;
    }

    public TypeMetaDataIr typeMetaData() {
        return typeMetaData;
    }

    public MemoryModelSettingsIr memoryModelSettings() {
        return memoryModelSettings;
    }

    /**
     * @return the interfaces this module implements
     */
    public NamedListIr<ImplementsInterfaceIr> interfaces() {
        // Entries are named by the interface's module, so getByName on this list finds an entry by
        // interface.
        return interfaces;
    }

    /**
     * A plain list: imports have no name, so they can be found only by position or by scanning.
     */
    public ListIrObjs<ImportIr> imports() {
        return imports;
    }

    public DynamicVariablesIr moduleDynVars() {
        return moduleDynVars;
    }

    public ConstantsIr constants() {
        return constants;
    }

    public NamedSchemasIr namedSchemas() {
        return namedSchemas;
    }

    public NamedListIr<TableSchemaIr> tableSchemas() {
        return tableSchemas;
    }

    public NamedListIr<DataConstructIr> dataConstructs() {
        return dataConstructs;
    }

    public NamedListIr<InputStreamIr> inputStreams() {
        return inputStreams;
    }

    /**
     * Empty when the module declares no error input stream; check get for null before use.
     */
    public ObjPtrIr<ErrorInputStreamIr> errorInputStream() {
        return errorInputStream;
    }

    public NamedListIr<ModuleRefIr> moduleRefs() {
        return moduleRefs;
    }

    public NamedListIr<ExtensionPointIr> extPts() {
        return extPts;
    }

    public NamedListIr<OperatorIr> operators() {
        return operators;
    }

    public NamedListIr<OutputStreamIr> outputStreams() {
        return outputStreams;
    }

    public NamedListIr<ErrorOutputStreamIr> errorOutputStreams() {
        return errorOutputStreams;
    }
}
