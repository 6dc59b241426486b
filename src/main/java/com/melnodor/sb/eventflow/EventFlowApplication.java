/*
 * Builds a module in a fixed sequence: imports and named schemas, then constants, dynamic
 * variables, lock sets, tables and boundary streams, then operators and module references together
 * with the streams they write. Inputs are connected next, and anything that fails to connect is
 * dropped before typechecking. Typechecking runs a worklist over operators and ModuleRefJobs,
 * taking each once every input stream has a schema, and breaks loops by seeding a Union's declared
 * schema. Dynamic variable setters, output stream checks, interface checks and item expansion
 * follow. Typecheckers are found once, when the class is loaded, by annotation or TYPE_NAME field.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.ir.AppIr;
import com.melnodor.sb.ir.BaseInputOutputStreamIr;
import com.melnodor.sb.ir.BaseOperatorOrRefIr;
import com.melnodor.sb.ir.BasePortIr;
import com.melnodor.sb.ir.ConstantIr;
import com.melnodor.sb.ir.DataConstructIr;
import com.melnodor.sb.ir.ErrorInputStreamIr;
import com.melnodor.sb.ir.ErrorOutputStreamIr;
import com.melnodor.sb.ir.ErrorPortIr;
import com.melnodor.sb.ir.ExtensionPointIr;
import com.melnodor.sb.ir.ImplementsInterfaceIr;
import com.melnodor.sb.ir.ImportIr;
import com.melnodor.sb.ir.IndexIr;
import com.melnodor.sb.ir.InputPortIr;
import com.melnodor.sb.ir.InputStreamIr;
import com.melnodor.sb.ir.ModuleDynamicVariableIr;
import com.melnodor.sb.ir.ModuleRefIr;
import com.melnodor.sb.ir.MultiplicityIr;
import com.melnodor.sb.ir.OperatorIr;
import com.melnodor.sb.ir.OutputPortIr;
import com.melnodor.sb.ir.OutputStreamIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.TableSchemaIr;
import com.melnodor.sb.ir.TypeMetaDataIr;
import com.melnodor.sb.ir.parameters.HeartbeatParamsIr;
import com.melnodor.sb.ir.parameters.ConcreteInstanceSpecIr;
import com.melnodor.sb.ir.parameters.JdbcTableDataParamsIr;
import com.melnodor.sb.ir.parameters.LockSetDataParamsIr;
import com.melnodor.sb.ir.parameters.QueryDataParamsIr;
import com.melnodor.sb.ir.parameters.UnionParamsIr;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.dtm.runtime.DTMTablePartitioning;
import com.melnodor.sb.qt.gen.PlannableTable;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppJDBCTable;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.ConcreteQueryTable;
import com.melnodor.sb.runtime.ConstantItem;
import com.melnodor.sb.runtime.ImportQueryTable;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.LockSet;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.ModuleReference;
import com.melnodor.sb.runtime.NamedSchemaItem;
import com.melnodor.sb.runtime.NamedSchemas;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.runtime.TableSchema;
import com.melnodor.sb.runtime.TableSourceDefinition;
import com.melnodor.sb.runtime.TableSourceType;
import com.melnodor.sb.runtime.TableVisibility;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An application read from EventFlow XML: its IR is turned into the items of the application and
 * typechecked. Input streams get their declared schemas; each operator is typechecked, by the
 * {@link OpTypechecker} of its type, once the streams on its input ports have schemas, and its
 * output schemas become those of the streams it writes. Problems are collected in
 * {@link #getErrors()}.
 */
public class EventFlowApplication extends App {

    /** The typecheckers of the operator types. */
    private static final Map<String, Class<? extends OpTypechecker>> TYPECHECKERS = findTypecheckers();

    private final AppIr appIr;
    private final NamedSchemas namedSchemas;
    private final boolean isInterface;
    /**
     * Operators in the order they are read, each with its IR; an operator whose inputs cannot be
     * connected is removed again, so only entries left here are typechecked, and presence here is
     * also how an operator is told apart from a ModuleRefJob.
     */
    private final Map<Operator, OperatorIr> operatorIrs = new LinkedHashMap<Operator, OperatorIr>();
    /** The jobs of the module references, with the streams they will write. */
    private final List<ModuleRefJob> moduleRefJobs = new ArrayList<ModuleRefJob>();

    /**
     * Builds and typechecks the application of the IR.
     *
     * @param appIr the IR of the application
     * @param name the name of the module, used when the IR gives none
     * @param appParseContext the context of the whole parse
     * @param moduleParseContext the context of this module
     * @param isInterface true if the IR is an interface, whose streams only declare schemas
     * @param monitor a progress monitor; may be null
     */
    public EventFlowApplication(AppIr appIr, String name, AppParseContext appParseContext,
            ModuleParseContext moduleParseContext, boolean isInterface, IProgressMonitor monitor) {
        // No text and no file name: the application is built straight from the IR.
        this(appIr, null, null, name, appParseContext, moduleParseContext, isInterface, monitor);
    }

    private EventFlowApplication(AppIr appIr, CharSequence text, CharSequence filename, String name,
            AppParseContext appParseContext, ModuleParseContext moduleParseContext, boolean isInterface,
            IProgressMonitor monitor) {
        super(text, filename, appParseContext, moduleParseContext);
        this.appIr = appIr;
        this.isInterface = isInterface;
        this.namedSchemas = new NamedSchemas(appIr.namedSchemas());
        // A fully qualified name in the IR's type metadata wins over the name argument; with
        // neither, no type name is set.
        String typeName = appIr.typeMetaData().fullyQualifiedName().get();
        if (!Util.isEmpty(typeName)) {
            setFullyQualifiedTypeName(typeName);
        } else if (name != null) {
            setFullyQualifiedTypeName(name);
        }
        // Building runs inside the constructor, so the application is complete and typechecked
        // once constructed; problems go to getErrors() rather than being thrown.
        build(monitor);
    }

    /**
     * Reads the EventFlow XML and builds the application from it.
     *
     * @param text the XML
     * @param filename the file it comes from, or null
     * @param ctxt the context of the whole parse
     * @param moduleCtxt the context of this module
     * @param monitor a progress monitor; may be null
     * @return the application, whose problems are in {@link #getErrors()}
     * @throws StreamBaseException if the text is not an EventFlow application
     */
    public static EventFlowApplication create(CharSequence text, CharSequence filename, AppParseContext ctxt,
            ModuleParseContext moduleCtxt, IProgressMonitor monitor) throws StreamBaseException {
        org.w3c.dom.Document doc;
        try {
            doc = Xml.parseString(text.toString());
        } catch (StreamBaseException e) {
            // Only XML syntax errors are relocated; any other failure is rethrown unchanged.
            if (!(e.getCause() instanceof org.xml.sax.SAXParseException)) {
                throw e;
            }
            // the error is reported at its place in the file
            org.xml.sax.SAXParseException pe = (org.xml.sax.SAXParseException) e.getCause();
            // SAX reports -1 when the column is unknown, so the column is clamped to at least 1;
            // for example, column -1 becomes 1 while column 7 stays 7.
            throw new StreamBaseException(new com.melnodor.sb.util.TextLocation(filename == null ? null
                    : filename.toString(), pe.getLineNumber(), Math.max(pe.getColumnNumber(), 1)), e.getMessage(), pe);
        }
        if (filename != null) {
            doc.setDocumentURI(filename.toString()); // the file of every location in it
        }
        AppIr appIr = XmlVisitorIr.In.readApplicationDoc(doc);
        // && binds tighter than ||, so a file ending in .sbint makes an interface, and otherwise,
        // including when there is no file name, the metadata type decides.
        boolean isInterface = filename != null && filename.toString().endsWith(".sbint")
                || appIr.typeMetaData().type().get() == TypeMetaDataIr.Type.INTERFACE;
        return new EventFlowApplication(appIr, text, filename, null, ctxt, moduleCtxt, isInterface, monitor);
    }

    /**
     * Adds the operator of the IR to the application, reading and writing the streams its ports
     * name, and typechecks it.
     *
     * @return the operator, with its typecheck info
     * @throws StreamBaseException the first problem of the operator
     */
    public static Operator createAndTypecheckOperator(EventFlowApplication app, OperatorIr opIr,
            IProgressMonitor monitor) throws StreamBaseException {
        TypecheckErrors errors = new TypecheckErrors();
        // An operator read with the application is reused as it stands and only typechecked again;
        // anything else is created and connected, each step stopping on its first error before
        // typechecking.
        Item existing = app.getItem(opIr.getName());
        Operator op;
        if (existing instanceof Operator && app.operatorIrs.containsKey(existing)) {
            // The application was read with this operator in it: typecheck it again, as given.
            op = (Operator) existing;
        } else {
            op = app.createOperator(opIr, errors);
            errors.throwFirstError();
            app.connectInputs(op, opIr, errors);
            errors.throwFirstError();
        }
        // This typechecks outside the dependency order used by build, so the operator's input
        // streams are taken with whatever schemas they have at this call.
        app.typecheckOperator(op, opIr, errors, monitor);
        errors.throwFirstError();
        return op;
    }

    /**
     * @return the IR of the application as EventFlow XML
     */
    public String getAppIrXML() {
        return Xml.serialize(XmlVisitorIr.Out.createApplicationDoc(appIr, "modify"));
    }

    public boolean isInterface() {
        return isInterface;
    }

    /**
     * @return the provider of the named schemas of the application
     */
    public SchemaUtil.SchemaProvider getSchemaProvider() {
        // The application serves as its own schema provider, so lookups go through getNamedSchema
        // below.
        return this;
    }

    @Override
    public Schema getNamedSchema(String name) {
        Schema s = super.getNamedSchema(name);
        // A schema the superclass knows comes first; otherwise one declared in this application's
        // IR is built, only when a schema IR exists under that name, and an unknown name gives
        // null.
        return s != null ? s : (namedSchemas.getSchemaIr(name) == null ? null : namedSchemas.getNamedSchema(name));
    }

    // Building
    // =========================================================================

    private void build(IProgressMonitor monitor) {
        TypecheckErrors errors = getErrors();
        // A storage method of NONE, or none at all, leaves the module's storage method as it is.
        StorageMethod storage = appIr.memoryModelSettings().storageMethod().get();
        if (storage != null && storage != StorageMethod.NONE) {
            setModuleStorageMethod(storage);
        }
        // Only annotations present in the IR are added, in the order of the enum.
        for (AppAnnotation a : AppAnnotation.values()) {
            if (appIr.annotations().contains(a)) {
                addAnnotation(a);
            }
        }
        // Order matters: later steps resolve schemas through getNamedSchema, which sees imported
        // as well as declared schemas, and streams must exist before operators and references name
        // them.
        addImports(errors, monitor);
        addNamedSchemas(errors);
        addConstants(errors);
        addModuleDynamicVariables(errors);
        addLockSets(errors);
        addQueryTables(errors);
        addJdbcTables(errors);
        addInputStreams(errors);
        addOutputStreams(errors);
        addErrorStreams(errors);
        // Operators are created with their output streams before any input is connected, so an
        // input may name a stream written by an operator later in the file.
        for (OperatorIr opIr : appIr.operators()) {
            try {
                Operator op = createOperator(opIr, errors);
                if (op != null) {
                    operatorIrs.put(op, opIr);
                }
            } catch (StreamBaseException e) {
                errors.error(e);
            }
        }
        // Module references and extension points are handled alike, as ModuleRefJobs; creating a
        // job already creates the streams it writes.
        List<BaseOperatorOrRefIr> refs = new ArrayList<BaseOperatorOrRefIr>(appIr.moduleRefs());
        refs.addAll(appIr.extPts());
        for (BaseOperatorOrRefIr mr : refs) {
            try {
                moduleRefJobs.add(new ModuleRefJob(mr));
            } catch (StreamBaseException e) {
                errors.error(e);
            }
        }
        // A job or operator with an unconnected input is dropped here and never typechecked; its
        // error has already been reported.
        for (Iterator<ModuleRefJob> it = moduleRefJobs.iterator(); it.hasNext();) {
            if (!it.next().connectInputs(errors)) {
                it.remove();
            }
        }
        for (Iterator<Map.Entry<Operator, OperatorIr>> it = operatorIrs.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Operator, OperatorIr> e = it.next();
            if (!connectInputs(e.getKey(), e.getValue(), errors)) {
                it.remove();
            }
        }
        // Dynamic variable setters and the output stream checks need stream schemas, so they
        // follow typechecking.
        typecheckOperators(errors, monitor);
        setDynamicVariableSetters(errors);
        checkOutputStreams(errors);
        checkImplementedInterfaces();
        expandItems(errors);
    }

    private void addImports(TypecheckErrors errors, IProgressMonitor monitor) {
        for (ImportIr imp : appIr.imports()) {
            LocatedString from = imp.from().getLocated();
            try {
                // An import with no item brings in everything, with the given prefix and suffix;
                // otherwise it brings one item, under its alias when one is given.
                App module = getAppParseContext().resolveModuleForImport(from, getModuleParseContext(), monitor);
                if (Util.isEmpty(imp.item().get())) {
                    importEverything(module, imp.prefix().getLocated(), imp.suffix().getLocated(), from, false);
                } else {
                    LocatedString alias = imp.alias().getLocated();
                    importOneThing(module, imp.item().getLocated(), Util.isEmpty(alias) ? null : alias, from);
                }
            } catch (StreamBaseException e) {
                errors.error(e);
            }
        }
        for (ImplementsInterfaceIr iface : appIr.interfaces()) {
            LocatedString name = iface.moduleRef().getLocated();
            try {
                App module = getAppParseContext().resolveModuleForImplement(name, getModuleParseContext(), monitor);
                implementsInterface(module, name, getModuleParseContext());
            } catch (StreamBaseException e) {
                errors.error(e);
            }
        }
    }

    private void addNamedSchemas(TypecheckErrors errors) {
        for (String name : namedSchemas.getSchemaNames()) {
            SchemaIr schemaIr = namedSchemas.getSchemaIr(name);
            Schema schema = schemaIr.createSchema(namedSchemas, errors);
            // createSchema was given the error collector, so a null schema is skipped without a
            // further message.
            if (schema == null) {
                continue;
            }
            try {
                addItem(new NamedSchemaItem(this, schema, schemaIr));
            } catch (StreamBaseException e) {
                errors.error(e);
            }
        }
    }

    private void addConstants(TypecheckErrors errors) {
        for (ConstantIr c : appIr.constants().getAllConstants()) {
            // The expression text is wrapped with the location of its IR, so parse errors point at
            // the constant's expression.
            LocatedString exprText = LocatedString.wrap(c.getExpr(), c.expr());
            try {
                CExpr expr = newExprContext().parse(exprText);
                addItem(new ConstantItem(this, c.name().getLocated(), expr));
            } catch (ExprException e) {
                errors.error(e);
            } catch (StreamBaseException e) {
                errors.error(e);
            }
        }
    }

    private void addModuleDynamicVariables(TypecheckErrors errors) {
        for (ModuleDynamicVariableIr v : appIr.moduleDynVars()) {
            try {
                // The initial value is parsed with no dynamic variables in scope, and its type
                // becomes the type of the variable's field, so the initial expression alone
                // decides what type the variable has.
                CExpr initial = newExprContextWithNoDynamicVariables().parse(v.initialExpr().getLocated());
                TupleFieldRef ref = new TupleFieldRef(getModuleDynamicVariableHandle(), initial.getType().toField(v.getName()));
                // The variable is stored with the module's storage method, which build may already
                // have set from the IR's memory model settings.
                addModuleDynamicVariable(ref, initial, getModuleStorageMethod());
            } catch (ExprException e) {
                errors.error(e);
            } catch (StreamBaseException e) {
                errors.error(e);
            }
        }
    }

    /**
     * Binds the setter of each dynamic variable to the fields of its setter stream, once the
     * streams have schemas.
     */
    private void setDynamicVariableSetters(TypecheckErrors errors) {
        // Runs after typechecking because the setter stream's schema comes from whatever writes
        // it.
        for (ModuleDynamicVariableIr ir : appIr.moduleDynVars()) {
            LocatedString streamName = ir.setterStream().getLocated();
            if (Util.isEmpty(streamName)) {
                continue;
            }
            // The variable is matched by name; an IR entry whose name matches no variable is
            // passed over without a message.
            for (ModuleDynamicVariable v : getModuleDynamicVariables()) {
                if (!v.getName().equals(ir.getName())) {
                    continue;
                }
                Stream s = getStream(streamName);
                // A missing stream is reported; a stream that exists but has no schema is skipped
                // here without a message.
                if (s == null || s.getSchema() == null) {
                    errors.errorIfTrue(s == null, streamName, "Dynamic variable {0} is set from stream {1}, which is not defined",
                            ir.getName(), streamName);
                    continue;
                }
                try {
                    ExprContext ctxt = newExprContext();
                    // one scope under both qualifiers, so an unqualified field is not ambiguous
                    ctxt.addFieldReferences(s.getName(), "input", s);
                    CExpr setter = ctxt.parse(ir.setterExpr().getLocated());
                    CType type = v.getReference().getType();
                    // errorIfTrue returns true when it recorded nothing, so the setter is set,
                    // coerced to the variable's type, only when the types fit.
                    if (errors.errorIfTrue(!Coercer.canCoerce(setter.getType(), type), ir.setterExpr(),
                            Messages.getString("CannotCoerceType1ToType2"), ir.setterExpr().get(), setter.getType(), type)) {
                        v.setSetter(s, Coercer.coerce(setter, type));
                    }
                } catch (ExprException e) {
                    errors.error(e);
                }
            }
        }
    }

    private void addLockSets(TypecheckErrors errors) {
        for (DataConstructIr data : appIr.dataConstructs()) {
            if (!(data.dataParams().get() instanceof LockSetDataParamsIr)) {
                continue;
            }
            LockSetDataParamsIr params = (LockSetDataParamsIr) data.dataParams().get();
            // A lock set whose key schema cannot be resolved is skipped; resolveSchema was given
            // the error collector.
            Schema keySchema = params.keySchemaRef().resolveSchema(getSchemaProvider(), errors);
            if (keySchema == null) {
                continue;
            }
            try {
                addItem(new LockSet(this, data.name().getLocated(), keySchema, null));
            } catch (StreamBaseException e) {
                errors.error(e);
            }
        }
    }

    /**
     * Adds the query tables declared in the application: the row schema and indexes of their table
     * schema, the primary index first.
     */
    private void addQueryTables(TypecheckErrors errors) {
        for (DataConstructIr data : appIr.dataConstructs()) {
            if (!(data.dataParams().get() instanceof QueryDataParamsIr)) {
                continue;
            }
            QueryDataParamsIr params = (QueryDataParamsIr) data.dataParams().get();
            TableSchemaIr tableSchema = params.tableSchemaRef().getReferenced(appIr);
            if (tableSchema == null) {
                errors.error(data, Msg.format("Query table {0} has no table schema", data.getName()));
                continue;
            }
            Schema rowSchema = tableSchema.schemaRef().resolveSchema(getSchemaProvider(), errors);
            if (rowSchema == null) {
                continue;
            }
            try {
                List<TableIndex> indexes = new ArrayList<TableIndex>();
                List<IndexIr> indexIrs = new ArrayList<IndexIr>();
                // The primary index goes first, so it gets number 0; empty indexes are left out
                // and take no number, so an empty primary with two secondaries numbers them 0 and
                // 1.
                indexIrs.add(tableSchema.primaryIndex());
                indexIrs.addAll(tableSchema.secondaryIndexes());
                for (IndexIr index : indexIrs) {
                    if (!index.isEmpty()) {
                        indexes.add(TableSchema.makeIndex(rowSchema, index.getKey(), index.indexType().get(),
                                indexes.size(), true, null));
                    }
                }
                // Visibility comes from the shared flag alone; the exposed argument is always
                // false here.
                TableVisibility visibility = TableVisibility.fromSharedExposed(Boolean.TRUE.equals(params.shared().get()),
                        false);
                TableSourceType sourceType = params.sourceType().get();
                // && binds tighter than ||: a connection table always takes this branch, a
                // placeholder only in an interface or in a module that is not the main one.
                if (sourceType == TableSourceType.CONNECTION || params.isPlaceholder() && (isInterface || !isMainModule())) {
                    // no rows of its own: the table at its connection path, or the outer table a
                    // module reference binds to the placeholder (in a main module, a concrete
                    // table marked as input)
                    TableSourceDefinition source = new TableSourceDefinition(sourceType, new Path(
                            sourceType == TableSourceType.CONNECTION ? params.connectionPath().get() : data.getName()));
                    // An outer table given for this name by the module's parse context, when
                    // plannable, becomes an overridden table; otherwise an input table is built
                    // from the row schema and indexes here, with the connection path or the
                    // table's own name as source path.
                    Relation outer = getModuleParseContext().getTableOverride(data.getName());
                    ImportQueryTable it = outer instanceof PlannableTable
                            ? ImportQueryTable.createOverriddenTable(data.name().getLocated(), (PlannableTable) outer, this,
                                    params.storageMethod().get(), visibility, source, errors, params.deltaStreamPort().get())
                            : ImportQueryTable.createHygenicInputTable(data.name().getLocated(), this, rowSchema, indexes,
                                    params.storageMethod().get(), visibility, source, errors, params.deltaStreamPort().get());
                    it.setLocation(data.getLocation());
                    addItem(it);
                    // Skips the concrete table built below.
                    continue;
                }
                ConcreteQueryTable qt = new ConcreteQueryTable(this, data.name().getLocated(), "querytable", rowSchema,
                        params.storageMethod().get(), indexes, visibility, params.deltaStreamPort().get());
                qt.setLocation(data.getLocation());
                // Reaching here, a placeholder is in the main module, so it becomes a concrete
                // table marked as input.
                qt.setInput(params.isPlaceholder());
                qt.setPreloadData(params.preloadedData());
                qt.setTruncate(Boolean.TRUE.equals(params.truncate().get()));
                if (Boolean.TRUE.equals(params.replicated().get())) {
                    qt.markReplicated();
                }
                // Partitioning is set only for transactional-memory tables that declare some.
                if (params.storageMethod().get() == StorageMethod.TRANSACTIONAL_MEMORY && !params.tablePartitioning().isEmpty()) {
                    // typechecks the partitioning and registers it for the table's runtime
                    qt.setTablePartitioning(new DTMTablePartitioning(data.getName(), tableSchema,
                            tableSchema.schemaRef().getReferenced(namedSchemas), params));
                }
                addItem(qt);
            } catch (StreamBaseException e) {
                errors.error(e);
            }
        }
    }

    /**
     * Adds the JDBC tables declared in the application: the names under which JDBC operators reach
     * a data source of the server.
     */
    private void addJdbcTables(TypecheckErrors errors) {
        for (DataConstructIr data : appIr.dataConstructs()) {
            if (!(data.dataParams().get() instanceof JdbcTableDataParamsIr)) {
                continue;
            }
            JdbcTableDataParamsIr params = (JdbcTableDataParamsIr) data.dataParams().get();
            // Missing required parameters are reported, but the table is still added.
            ValidateRequiredVisitorIr.validate(errors, params);
            try {
                addItem(new AppJDBCTable(this, data.name().getLocated(), params.dataSource().get()));
            } catch (StreamBaseException e) {
                errors.error(e);
            }
        }
    }

    private void addInputStreams(TypecheckErrors errors) {
        for (InputStreamIr in : appIr.inputStreams()) {
            try {
                Stream s = newBoundaryStream(in, errors);
                s.setExplicitInputStream(true);
                Schema declared = in.schemaRef().resolveSchema(getSchemaProvider(), errors);
                // The module parse context chooses the schema, given the declared one; a module
                // reference passes its input schemas through that context (see ModuleRefJob.run).
                s.setSchema(getModuleParseContext().getInputStreamSchema(s.getName(), declared));
                addItem(s);
                // The stream is added before setConnection, so a failing connection is reported
                // while the stream stays in place.
                setConnection(s, in);
            } catch (StreamBaseException e) {
                errors.error(e);
            }
        }
    }

    private void addOutputStreams(TypecheckErrors errors) {
        for (OutputStreamIr out : appIr.outputStreams()) {
            try {
                Stream s = newBoundaryStream(out, errors);
                s.setExplicitOutputStream(true);
                // Output streams get no schema here; whatever writes them sets it, and
                // checkOutputStreams compares it with the declared one.
                addItem(s);
                setConnection(s, out);
            } catch (StreamBaseException e) {
                errors.error(e);
            }
        }
    }

    /**
     * Adds the error input stream (where the errors of this module arrive) and the error output
     * stream (through which they leave it; at most one); error streams carry no declared schema.
     */
    private void addErrorStreams(TypecheckErrors errors) {
        ErrorInputStreamIr errIn = appIr.errorInputStream().get();
        if (errIn != null) {
            Stream s = new Stream(this, errIn.name().getLocated());
            s.setLocation(errIn.getLocation());
            s.setErrorStream(true);
            s.setExplicitInputStream(true);
            try {
                addItem(s);
            } catch (StreamBaseException e) {
                errors.error(e);
            }
        }
        for (ErrorOutputStreamIr errOut : appIr.errorOutputStreams()) {
            // Only the first error output stream is kept; each later one is reported and skipped.
            if (getErrorOutputStream() != null) {
                errors.error(errOut, Msg.format("The module has an error output stream already: {0}",
                        getErrorOutputStream().getName()));
                continue;
            }
            Stream s = new Stream(this, errOut.name().getLocated());
            s.setLocation(errOut.getLocation());
            s.setErrorStream(true);
            s.setExplicitOutputStream(true);
            try {
                addItem(s);
                setErrorOutputStream(s);
            } catch (StreamBaseException e) {
                errors.error(e);
            }
        }
    }

    private Stream newBoundaryStream(BaseInputOutputStreamIr ir, TypecheckErrors errors) {
        Stream s = new Stream(this, ir.name().getLocated());
        s.setLocation(ir.getLocation());
        s.setInternallyGenerated(false);
        s.setScope(ir.scope().get());
        return s;
    }

    private void setConnection(Stream s, BaseInputOutputStreamIr ir) throws StreamBaseException {
        if (!Util.isEmpty(ir.connection().get())) {
            s.setConnection(ir.connection().getLocated(), ir.connectionWhere().getLocated());
        }
    }

    /**
     * @return the ports sorted by their numbers
     */
    private static <P extends BasePortIr> List<P> sortedPorts(Collection<P> ports) {
        List<P> ret = new ArrayList<P>(ports);
        // The sort is stable and a missing port number counts as 0, so unnumbered ports come
        // first, in the order listed.
        ret.sort(Comparator.comparing((P p) -> p.port1Based().get() == null ? 0 : p.port1Based().get()));
        return ret;
    }

    /**
     * Creates the operator with its output ports, creating the streams they write.
     */
    private Operator createOperator(OperatorIr opIr, TypecheckErrors errors) throws StreamBaseException {
        Operator op = new Operator(this, opIr.name().getLocated(), opIr.type().get(), null, null);
        op.setLocation(opIr.getLocation());
        int i = 0;
        for (OutputPortIr port : sortedPorts(opIr.outputPorts())) {
            String streamName = port.stream().get();
            // An unnamed port writes a stream named out:<operator>_<n>, with n counting from 1 in
            // port order; the second port of operator m writes out:m_2.
            LocatedString name = Util.isEmpty(streamName)
                    ? LocatedString.wrap("out:" + op.getName() + "_" + (i + 1), port)
                    : LocatedString.wrap(streamName, port);
            try {
                op.addOutputStream(this, name);
            } catch (StreamBaseException e) {
                // another operator writes the stream: the error points at this port
                throw e.getLocation() != com.melnodor.sb.util.Location.NOWHERE ? e
                        : new StreamBaseException(port, e.getMessage(), e);
            }
            ++i;
        }
        // The operator is added only after all its output streams, so a failing port leaves no
        // operator item.
        addItem(op);
        return op;
    }

    /**
     * Attaches the input ports of the operator to the streams they name.
     * @return false if a stream is missing
     */
    private boolean connectInputs(Operator op, OperatorIr opIr, TypecheckErrors errors) {
        boolean ok = true;
        for (InputPortIr port : sortedPorts(opIr.inputPorts())) {
            LocatedString streamName = port.stream().getLocated();
            Stream s = Util.isEmpty(streamName) ? null : getStream(streamName);
            // Only a heartbeat whose input names no stream is allowed; a heartbeat naming a
            // missing stream is still an error.
            if (s == null && Util.isEmpty(streamName) && HeartbeatParamsIr.TYPE.equals(opIr.type().get())) {
                // a heartbeat whose input takes no stream is a metronome
                continue;
            }
            if (s == null) {
                errors.error(port, Msg.format("Input port {0} of operator {1} is not connected to a stream{2}",
                        port.port1Based().get(), op.getName(), Util.isEmpty(streamName) ? "" : " (" + streamName + ")"));
                // All ports are checked even after a failure, so every missing stream is reported
                // at once.
                ok = false;
            } else {
                op.addInputStream(s);
            }
        }
        return ok;
    }

    // Typechecking
    // =========================================================================

    /**
     * Typechecks the operators and module references in an order in which the streams they read
     * have schemas.
     */
    private void typecheckOperators(TypecheckErrors errors, IProgressMonitor monitor) {
        // Operators keep their read order, followed by the module references; each pass takes
        // every job whose inputs are settled, and passes repeat while any pass makes progress.
        List<Object> pending = new ArrayList<Object>(operatorIrs.keySet());
        pending.addAll(moduleRefJobs);
        Set<Object> done = new HashSet<Object>();
        Set<Stream> reported = new HashSet<Stream>();
        boolean progress = true;
        while (progress && !pending.isEmpty()) {
            progress = false;
            for (Iterator<Object> it = pending.iterator(); it.hasNext();) {
                Object job = it.next();
                List<Stream> inputs = job instanceof Operator ? ((Operator) job).getInputStreams()
                        : ((ModuleRefJob) job).inputs;
                // null means some input waits on a pending writer; true and false both retire the
                // job, but only true runs it.
                Boolean ready = inputsReady(inputs, done, reported, errors);
                if (ready == null) {
                    continue;
                }
                it.remove();
                done.add(job);
                progress = true;
                if (ready && job instanceof Operator) {
                    typecheckOperator((Operator) job, operatorIrs.get(job), errors, monitor);
                } else if (ready) {
                    ((ModuleRefJob) job).run(errors, monitor);
                }
                // On cancel the remaining jobs are left as they are, without a cycle error.
                if (monitor != null && monitor.isCanceled()) {
                    return;
                }
            }
            // With no progress in a pass, a Union's schema is seeded to break a loop; when none
            // can be seeded, the loop ends.
            if (!progress) {
                progress = seedLoopSchema(pending);
            }
        }
        // Jobs still pending wait on one another, and are all named in one cycle error.
        if (!pending.isEmpty()) {
            List<String> names = new ArrayList<String>();
            for (Object job : pending) {
                names.add(job instanceof Operator ? ((Operator) job).getName() : ((ModuleRefJob) job).ir.getName());
            }
            errors.error(appIr, Messages.getString("App.Stream.Cycle", names));
        }
    }

    /**
     * Breaks a loop: the output stream of a waiting Union that names a schema gets that schema, so
     * the operators of the loop behind it can be typechecked (the Union is typechecked once its
     * inputs are).
     * @return true if a stream got a schema
     */
    private boolean seedLoopSchema(List<Object> pending) {
        for (Object job : pending) {
            // operatorIrs gives null for a ModuleRefJob, so module references are passed over.
            OperatorIr opIr = operatorIrs.get(job);
            if (opIr == null || !(opIr.getOpParams() instanceof UnionParamsIr)) {
                continue;
            }
            // Only the first output stream is seeded, and only while it has no schema, so each
            // Union seeds once; the first suitable Union in pending order wins.
            Stream out = ((Operator) job).getOutputStreams().isEmpty() ? null
                    : ((Operator) job).getOutputStreams().get(0);
            Schema schema = ((UnionParamsIr) opIr.getOpParams()).schemaRef().getSchema(getSchemaProvider());
            if (out != null && out.getSchema() == null && schema != null) {
                try {
                    out.setSchema(schema);
                    return true;
                } catch (TypecheckException e) {
                    // cannot happen: the stream has no schema yet
                }
            }
        }
        return false;
    }

    /**
     * @return true if the streams have schemas, false if they never will (the reader is then
     *         skipped), null if not yet
     */
    private Boolean inputsReady(List<Stream> inputs, Set<Object> done, Set<Stream> reported, TypecheckErrors errors) {
        boolean skip = false;
        for (Stream s : inputs) {
            if (s.getSchema() != null) {
                continue;
            }
            // The writer is the box of the stream's source, or, before a module reference has run,
            // the job that will write the stream.
            Object writer = s.getSource() != null ? s.getSource().getBox() : writerJob(s);
            if (writer == null) {
                // Each stream with no writer is reported once, however often readers check it.
                if (reported.add(s)) {
                    errors.error(s, Messages.getString("App.Stream.NoSource", s.getName()));
                }
                skip = true;
            } else if (done.contains(writer) || !operatorIrs.containsKey(writer) && !(writer instanceof ModuleRefJob)) {
                // The writer was typechecked and failed: its errors say why.
                skip = true;
            } else {
                // Any input still waiting makes the whole job wait, even when other inputs can
                // never get a schema.
                return null;
            }
        }
        // For two inputs, one with a schema and one from a failed writer, this gives false, and
        // the job is retired without running or a message of its own.
        return !skip;
    }

    private ModuleRefJob writerJob(Stream s) {
        for (ModuleRefJob job : moduleRefJobs) {
            // A stream counts as written by a job through one of its output ports or as its error
            // stream.
            if (job.outputs.contains(s) || s == job.errorOutput) {
                return job;
            }
        }
        return null;
    }

    /**
     * A module reference waiting for the schemas of the streams it reads: the module is read with
     * those schemas, and then the reference is added. An extension point is a reference to its
     * interface whose instances run the modules it names.
     */
    private final class ModuleRefJob {
        final BaseOperatorOrRefIr ir;
        final List<InputPortIr> inputPorts;
        /** The input ports tied to an outer query table, which binds the module's placeholder table. */
        final List<InputPortIr> tablePorts = new ArrayList<InputPortIr>();
        final List<OutputPortIr> outputPorts;
        final List<Stream> inputs = new ArrayList<Stream>();
        final List<Stream> outputs = new ArrayList<Stream>();
        /**
         * Stays null unless a module reference names a stream for its error port.
         */
        Stream errorOutput;

        /**
         * Creates the streams the reference will write, so that their readers can be connected.
         */
        ModuleRefJob(BaseOperatorOrRefIr ir) throws StreamBaseException {
            this.ir = ir;
            this.inputPorts = sortedPorts(ir.inputPorts());
            this.outputPorts = sortedPorts(ir.outputPorts());
            // Ports naming a query table move out of inputPorts, so that inputPorts and inputs
            // stay index-aligned for run.
            for (Iterator<InputPortIr> it = inputPorts.iterator(); it.hasNext();) {
                InputPortIr port = it.next();
                LocatedString name = port.stream().getLocated();
                if (!Util.isEmpty(name) && getItem(name) instanceof AppQueryTable) {
                    tablePorts.add(port);
                    it.remove();
                }
            }
            int i = 0;
            // Output streams are created now, or reused when already declared, so their readers
            // can connect before the module is read.
            for (OutputPortIr port : outputPorts) {
                // i counts every output port, so unnamed ports are numbered by position as in
                // createOperator.
                LocatedString name = outputStreamName(port, i++);
                Stream s = getStream(name);
                if (s == null) {
                    s = new Stream(EventFlowApplication.this, name);
                    addItem(s);
                }
                outputs.add(s);
            }
            // Only a module reference has an error port; an extension point has none.
            ErrorPortIr errorPort = ir instanceof ModuleRefIr ? ((ModuleRefIr) ir).errorPort().get() : null;
            if (errorPort != null && !Util.isEmpty(errorPort.stream().get())) {
                // the stream the module's errors go to, read by operators of this module
                errorOutput = getStream(errorPort.stream().getLocated());
                if (errorOutput == null) {
                    errorOutput = new Stream(EventFlowApplication.this, errorPort.stream().getLocated());
                    addItem(errorOutput);
                }
            }
        }

        private LocatedString outputStreamName(OutputPortIr port, int i) {
            String streamName = port.stream().get();
            return Util.isEmpty(streamName) ? LocatedString.wrap("out:" + ir.getName() + "_" + (i + 1), port)
                    : LocatedString.wrap(streamName, port);
        }

        boolean connectInputs(TypecheckErrors errors) {
            boolean ok = true;
            // Table ports were moved out in the constructor, so only stream ports are checked
            // here.
            for (InputPortIr port : inputPorts) {
                LocatedString streamName = port.stream().getLocated();
                Stream s = Util.isEmpty(streamName) ? null : getStream(streamName);
                if (s == null) {
                    errors.error(port, Msg.format("Input port {0} of module reference {1} is not connected to a stream",
                            port.port1Based().get(), ir.getName()));
                    ok = false;
                } else {
                    // inputs follows inputPorts in order, and run pairs them by index; that holds
                    // because build drops any job whose connectInputs failed.
                    inputs.add(s);
                }
            }
            return ok;
        }

        private LocatedString innerName(BasePortIr port) throws TypecheckException {
            LocatedString name = port.name().getLocated();
            // Each port must name the stream of the module it binds; an empty name is raised as an
            // error when the job runs.
            if (Util.isEmpty(name)) {
                throw new TypecheckException(port, Msg.format("Port {0} of module reference {1} names no stream of the module",
                        port.port1Based().get(), ir.getName()));
            }
            return name;
        }

        void run(TypecheckErrors errors, IProgressMonitor monitor) {
            try {
                // Exactly one of extPt and modRef is set.
                ExtensionPointIr extPt = ir instanceof ExtensionPointIr ? (ExtensionPointIr) ir : null;
                ModuleRefIr modRef = extPt == null ? (ModuleRefIr) ir : null;
                LocatedString file = extPt != null ? extPt.file().getLocated() : modRef.file().getLocated();
                MultiplicityIr multiplicity = extPt != null ? extPt.multiplicity() : modRef.multiplicity();
                // The outer input streams' schemas, keyed by the module's inner stream names,
                // reach the module through its parse context, which is why the job waits for them.
                Map<LocatedString, Schema> inputSchemas = new LinkedHashMap<LocatedString, Schema>();
                for (int i = 0; i < inputPorts.size(); ++i) {
                    inputSchemas.put(innerName(inputPorts.get(i)), inputs.get(i).getSchema());
                }
                Map<LocatedString, Relation> inputTables = new LinkedHashMap<LocatedString, Relation>();
                for (InputPortIr port : tablePorts) {
                    inputTables.put(innerName(port), getTable(port.stream().getLocated()));
                }
                // Parameter bindings apply only to module references; an extension point passes
                // none.
                ModuleParseContext moduleCtxt = new ModuleParseContext(EventFlowApplication.this,
                        getModuleParseContext().getContainerScopeParameterValues(),
                        modRef != null ? modRef.parameterBindings().toParams() : null,
                        inputSchemas, inputTables, null, ModuleParseContext.InterfaceMode.NORMAL, 0);
                // An extension point resolves its interface, a module reference its module.
                App subApp = extPt != null ? getAppParseContext().resolveModuleForImplement(file, moduleCtxt, monitor)
                        : resolveModule(file, moduleCtxt, monitor);
                TypecheckErrors mddErrors = new TypecheckErrors();
                ModuleDispatchDescriptor mdd = new ModuleDispatchDescriptor(null, multiplicity, mddErrors);
                // Problems from building the dispatch descriptor are thrown before anything else
                // is added to it.
                mddErrors.throwFirstError();
                Map<String, App> instances = new LinkedHashMap<String, App>();
                if (extPt != null) {
                    // Each concrete instance of an extension point is registered with the
                    // descriptor, and its module is resolved with the same parse context.
                    for (ConcreteInstanceSpecIr inst : multiplicity.concreteInstances()) {
                        mdd.addConcreteInstance(inst.name().getLocated(), inst.module().getLocated(), null);
                        instances.put(inst.getName(), resolveModule(inst.module().getLocated(), moduleCtxt, monitor));
                    }
                }
                for (int i = 0; i < inputPorts.size(); ++i) {
                    mdd.addPort(inputDispatch(inputPorts.get(i), inputs.get(i)));
                }
                for (InputPortIr port : tablePorts) {
                    mdd.addPort(new ModuleDispatchDescriptor.BasicInputTableDispatch(port.stream().getLocated(), innerName(port)));
                }
                for (int i = 0; i < outputPorts.size(); ++i) {
                    mdd.addPort(new ModuleDispatchDescriptor.BasicOutputStreamDispatch(outputs.get(i).getLocatedName(),
                            innerName(outputPorts.get(i))));
                }
                ErrorPortIr errorPort = modRef == null ? null : modRef.errorPort().get();
                LocatedString errorStream = errorPort == null || Util.isEmpty(errorPort.stream().get()) ? null
                        : errorPort.stream().getLocated();
                ModuleReference ref = new ModuleReference(EventFlowApplication.this, ir.name().getLocated(), file, subApp,
                        mdd, errorStream, moduleCtxt, monitor);
                ref.setLocation(ir.getLocation());
                for (Map.Entry<String, App> inst : instances.entrySet()) {
                    ref.addExtensionPointSubApp(inst.getKey(), inst.getValue());
                }
                // The reference is added only when every step above succeeded.
                addItem(ref);
            } catch (StreamBaseException e) {
                // An exception without a location is reported at the reference's IR.
                if (e.hasLocation()) {
                    errors.error(e);
                } else {
                    errors.error(ir, e.getMessage(), e); // such as another operator writing an output stream
                }
            }
        }

        private ModuleDispatchDescriptor.PortDispatchDescriptor inputDispatch(InputPortIr port, Stream outer)
                throws StreamBaseException {
            LocatedString inner = innerName(port);
            ModuleDispatchDescriptor.DispatchType type = port.dispatch().get();
            // A port with no dispatch type is SIMPLE, which the default branch turns into a
            // singleton dispatch.
            if (type == null) {
                type = ModuleDispatchDescriptor.DispatchType.SIMPLE;
            }
            switch (type) {
            case BROADCAST:
                return new ModuleDispatchDescriptor.BroadcastStreamDispatch(outer.getLocatedName(), inner);
            case ROUND_ROBIN:
                return new ModuleDispatchDescriptor.RoundRobinStreamDispatch(outer.getLocatedName(), inner);
            case NAME:
            case NUMERICAL:
                // Name and numerical dispatch need a key expression over the outer stream's
                // fields, reachable by the stream's name or as input.
                LocatedString key = port.key().getLocated();
                if (Util.isEmpty(key)) {
                    throw new TypecheckException(port, Msg.format("Input port {0} of module reference {1} has {2} dispatch but no key",
                            port.port1Based().get(), ir.getName(), type.toString().toLowerCase()));
                }
                ExprContext ctxt = newExprContext();
                ctxt.addFieldReferences(outer.getName(), "input", outer);
                try {
                    // The key is parsed unbound and handed to the descriptor together with ctxt.
                    SBExpr on = ExprUtil.parseUnbound(key);
                    return type == ModuleDispatchDescriptor.DispatchType.NAME
                            ? new ModuleDispatchDescriptor.NameStreamDispatch(outer.getLocatedName(), inner, on, ctxt, outer.getName())
                            : new ModuleDispatchDescriptor.NumericalStreamDispatch(outer.getLocatedName(), inner, on, ctxt, outer.getName());
                } catch (ExprException e) {
                    throw new TypecheckException(e);
                }
            default:
                return new ModuleDispatchDescriptor.SingletonStreamDispatch(outer.getLocatedName(), inner);
            }
        }
    }

    /**
     * Typechecks the operator with the typechecker of its type, and sets its typecheck info.
     */
    private void typecheckOperator(Operator op, OperatorIr opIr, TypecheckErrors errors, IProgressMonitor monitor) {
        // The typechecker is looked up by the operator's type string.
        Class<? extends OpTypechecker> tcClass = TYPECHECKERS.get(op.getType());
        if (tcClass == null) {
            errors.error(opIr, Messages.getString("App.Operator.UnknownType", op.getType()));
            return;
        }
        // Errors go to a separate collector first, so the checks below can tell whether this
        // operator added any.
        TypecheckErrors opErrors = new TypecheckErrors();
        TypecheckInfo info = null;
        try {
            // A new typechecker instance per operator, made through its no-argument constructor.
            OpTypechecker tc = tcClass.getDeclaredConstructor().newInstance();
            info = tc.typecheck(new TypecheckingContext(this, opIr, op, opErrors), monitor);
        } catch (ReflectiveOperationException e) {
            opErrors.error(opIr, Msg.format("Cannot make the typechecker of operator type {0}", op.getType()), e);
        } catch (RuntimeException e) {
            opErrors.error(opIr, Msg.format("Typechecking operator {0} failed", op.getName()), e);
        }
        // Info that says it has errors while the typechecker reported none still counts as failed,
        // with a general message.
        if (info != null && info.getHasErrors() && opErrors.isEmpty()) {
            opErrors.error(opIr, Msg.format("Operator {0} has errors", op.getName()));
        }
        errors.addAll(opErrors);
        // A failed operator gets no typecheck info, so its output streams get no schema from it.
        if (info == null || !opErrors.isEmpty()) {
            return;
        }
        // More schemas than ports is accepted; fewer is an error, as with three ports and two
        // schemas.
        if (info.getOutputSchemaCount() < op.getOutputCount()) {
            errors.error(opIr, Msg.format("Operator {0} has {1} output ports, but its typecheck gave {2} output schemas",
                    op.getName(), op.getOutputCount(), info.getOutputSchemaCount()));
            return;
        }
        op.setTypecheckInfo(info);
        info.checkForWarningsFromConcurrencySettings(op.getParallelDescriptor(), errors);
    }

    /**
     * Checks that every output stream is written, and with a schema that fits the one it
     * declares.
     */
    private void checkOutputStreams(TypecheckErrors errors) {
        for (OutputStreamIr out : appIr.outputStreams()) {
            Stream s = getStream(out.getName());
            if (s == null) {
                continue;
            }
            // Problems resolving the declared schema go to a collector that is then dropped, so
            // they are not reported here.
            Schema declared = out.schemaRef().resolveSchema(getSchemaProvider(), new TypecheckErrors());
            // An unwritten output stream is accepted in an interface, which takes the declared
            // schema; anywhere else it is an error.
            if (s.getSource() == null) {
                if (isInterface && declared != null) {
                    try {
                        s.setSchema(declared);
                    } catch (TypecheckException e) {
                        errors.error(e);
                    }
                } else {
                    errors.error(out, Messages.getString("App.Stream.NoSource", s.getName()));
                }
            } else if (declared != null && s.getSchema() != null && !declared.sameFieldsAs(s.getSchema())) {
                errors.error(out, Msg.format("Output stream {0} declares the schema {1}, but receives {2}",
                        s.getName(), declared.toHumanString(), s.getSchema().toHumanString()));
            }
        }
    }

    /**
     * Replaces the items that expand into others (composite operators) by what they expand into,
     * then adds what items give when post-processed.
     */
    private void expandItems(TypecheckErrors errors) {
        // Iterates over a copy, since expansion removes and adds items.
        for (Item item : new ArrayList<Item>(items())) {
            try {
                List<Item> expansion = item.expand(this);
                if (expansion != null) {
                    removeItem(item.getName());
                    for (Item x : expansion) {
                        // An item already registered under its name is not added again.
                        if (getItem(x.getName()) != x) {
                            addItem(x);
                        }
                    }
                }
            } catch (StreamBaseException e) {
                errors.error(e);
            }
        }
        // Post-processed items are added only after every expansion.
        addPostProcessedItems(errors);
    }

    // Typecheckers
    // =========================================================================

    /**
     * @return the typecheckers of this package by operator type: those marked with
     *         {@link TypeChecker}, and those naming their type in a TYPE_NAME field
     */
    private static Map<String, Class<? extends OpTypechecker>> findTypecheckers() {
        Map<String, Class<? extends OpTypechecker>> ret = new HashMap<String, Class<? extends OpTypechecker>>();
        List<Class<? extends OpTypechecker>> classes = new ArrayList<Class<? extends OpTypechecker>>(Arrays.asList(
                MapTypechecker.class, FilterTypechecker.class, UnionTypechecker.class, JavaOperatorTypechecker.class,
                LockTypechecker.class, UnlockTypechecker.class, HeartbeatTypechecker.class, SequenceTypechecker.class,
                IterateOpTypechecker.class,
                JDBCTypechecker.class, DecisionTableTypechecker.class, BSortTypechecker.class,
                AggregateTypechecker.class, QueryTypechecker.class));
        classes.add(JoinTypechecker.class);
        classes.add(TibcoAMSTypechecker.class);
        classes.add(SplitTypechecker.class);
        // ClassesFinder may return null, in which case only the listed classes count.
        Collection<Class<? extends OpTypechecker>> found =
                ClassesFinder.findClasses(OpTypechecker.class.getPackage().getName(), OpTypechecker.class);
        if (found != null) {
            classes.addAll(found);
        }
        // Later classes replace earlier ones for the same type, so a found class wins over a
        // listed class of that type; abstract classes are skipped.
        for (Class<? extends OpTypechecker> c : classes) {
            if (java.lang.reflect.Modifier.isAbstract(c.getModifiers())) {
                continue;
            }
            TypeChecker annotation = c.getAnnotation(TypeChecker.class);
            // The annotation wins over a TYPE_NAME field; a class with neither is left out.
            String type = annotation != null ? annotation.value() : typeNameField(c);
            if (type != null) {
                ret.put(type, c);
            }
        }
        return ret;
    }

    private static String typeNameField(Class<?> c) {
        try {
            // getField sees only public fields and get(null) reads a static one; a missing field
            // or a value that is not a String gives null.
            Object v = c.getField("TYPE_NAME").get(null);
            return v instanceof String ? (String) v : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
