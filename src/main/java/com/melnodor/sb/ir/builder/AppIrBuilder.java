package com.melnodor.sb.ir.builder;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.ir.AppIr;
import com.melnodor.sb.ir.BaseInputOutputStreamIr;
import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.BaseOperatorOrRefIr;
import com.melnodor.sb.ir.BasePortIr;
import com.melnodor.sb.ir.BoxIr;
import com.melnodor.sb.ir.ConstantIr;
import com.melnodor.sb.ir.DataConstructIr;
import com.melnodor.sb.ir.DataRefIr;
import com.melnodor.sb.ir.ErrorInputStreamIr;
import com.melnodor.sb.ir.ErrorOutputStreamIr;
import com.melnodor.sb.ir.ErrorPortIr;
import com.melnodor.sb.ir.ExtensionPointIr;
import com.melnodor.sb.ir.ImplementsInterfaceIr;
import com.melnodor.sb.ir.InputPortIr;
import com.melnodor.sb.ir.InputStreamIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ListIrObjs;
import com.melnodor.sb.ir.ModuleDynamicVariableIr;
import com.melnodor.sb.ir.ModuleRefIr;
import com.melnodor.sb.ir.NamedListIr;
import com.melnodor.sb.ir.OperatorIr;
import com.melnodor.sb.ir.OutputPortIr;
import com.melnodor.sb.ir.OutputStreamIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.SecondaryIndexIr;
import com.melnodor.sb.ir.SuppressErrorIr;
import com.melnodor.sb.ir.SuppressWarningIr;
import com.melnodor.sb.ir.TableSchemaIr;
import com.melnodor.sb.ir.TypeMetaDataIr;
import com.melnodor.sb.ir.parameters.AggregateParamsIr;
import com.melnodor.sb.ir.parameters.BSortParamsIr;
import com.melnodor.sb.ir.parameters.BaseOpParamsIr;
import com.melnodor.sb.ir.parameters.DataParamsIr;
import com.melnodor.sb.ir.parameters.DataRefIdentified;
import com.melnodor.sb.ir.parameters.FilterParamsIr;
import com.melnodor.sb.ir.parameters.HeartbeatParamsIr;
import com.melnodor.sb.ir.parameters.IterateParamsIr;
import com.melnodor.sb.ir.parameters.JavaParamsIr;
import com.melnodor.sb.ir.parameters.JoinParamsIr;
import com.melnodor.sb.ir.parameters.LockParamsIr;
import com.melnodor.sb.ir.parameters.LockSetDataParamsIr;
import com.melnodor.sb.ir.parameters.MapParamsIr;
import com.melnodor.sb.ir.parameters.OpParamsIr;
import com.melnodor.sb.ir.parameters.QueryDataParamsIr;
import com.melnodor.sb.ir.parameters.QueryOperatorParamsIr;
import com.melnodor.sb.ir.parameters.SplitParamsIr;
import com.melnodor.sb.ir.parameters.UnionParamsIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.typecheck.JoinTypecheckInfo;
import com.melnodor.sb.util.ErrorKind;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Warning;
import com.melnodor.sb.util.Xml;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Builder class that allows creating modules.
 */
public class AppIrBuilder {
    public static final String DEFAULT_INPUT_NAME = "Input";
    public static final String DEFAULT_OUTPUT_NAME = "Output";
    public static final String DEFAULT_ERROR_INPUT_NAME = "ErrorInputStream";
    public static final String DEFAULT_SIMPLE_MAP_NAME = "SimpleMap";
    /**
     * Shared by every builder; see withModuleName.
     */
    private static final AtomicLong COUNTER = new AtomicLong(0);

    private final AppIr appIr;

    /**
     * Stores originally connected modules. Needed to ensure that connections
     * through modules are properly handled
     */
    private final Map<BaseOperatorOrRefIr, AppIr> moduleReferences = new HashMap<>();

    /**
     * Creates a builder for a new, hygienic application
     */
    public AppIrBuilder() {
        this(new AppIr(Location.NOWHERE));
        // Only this constructor marks the app HYGIENIC. The package-private one used by modifyApp
        // leaves existing annotations as they are.
        appIr.annotations().add(App.AppAnnotation.HYGIENIC);
    }

    /**
     * Allows creating an IrBuilder on an existing application
     * @param app
     */
    AppIrBuilder(AppIr app) {
        // The builder edits this instance in place.
        this.appIr = app;
    }

    /**
     * Creates an app from a builder consumer
     * @param builderConsumer Accepts the builder that creates the new App
     * @return returns final AppIr
     */
    public static AppIr buildApp(Consumer<AppIrBuilder> builderConsumer) {
        AppIrBuilder builder = new AppIrBuilder();
        builderConsumer.accept(builder);
        return builder.build();
    }

    /**
     * Allows changing an existing application
     * @param app
     * @param builderConsumer
     * @return returns final AppIr
     */
    public static AppIr modifyApp(AppIr app, Consumer<AppIrBuilder> builderConsumer) {
        AppIrBuilder builder = new AppIrBuilder(app);
        builderConsumer.accept(builder);
        return builder.build();
    }

    /**
     * Gets the value of the type declared in the provided class
     * @param cls base classes that declare the value (ex: {@link BaseOpParamsIr#TYPE})
     * @return value in the subclass
     */
    private static String getStaticTypeFieldValue(Class<?> cls) {
        // getField sees public fields only, inherited ones included. A params class without its
        // own TYPE yields its superclass's value. A missing or inaccessible field becomes an
        // IllegalStateException.
        try {
            Field typeField = cls.getField("TYPE");
            return (String) typeField.get(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalStateException("Cannot get field TYPE in class " + cls, e);
        }
    }

    /**
     * Safe way to get the port between modules or operators.
     *
     * It will return the port if it exists or create it since connections to modules don't create ports automatically.
     * This is an important difference with the visual editor that generates automagically ports when it needs them.
     * In the builder, modules behave just like operators so all ports need to be added properly or connections will be broken.
     *
     * @param portDescription
     * @param portNumber           1-based port number
     * @param inputOrOutputBoxes   a mix of {@link OperatorIr} ans/or {@link ModuleRefIr}
     * @param portKind
     * @param <T>
     * @return
     */
    private <T extends BasePortIr> T safeGetPort(String portDescription, int portNumber, BoxIr inputOrOutputBoxes, PortKind portKind) {
        // This check here is to make sure we send a meaningful error message to the developer
        assert portNumber > 0 : portDescription + " should be > 0 but is " + portNumber;
        // Returns the port with this 1-based number on an operator or module reference, and
        // creates it on a module reference that lacks it. The box must be a BaseOperatorOrRefIr or
        // this cast throws ClassCastException. connect checks that before calling, but
        // connectError passes its destination straight in.
        BaseOperatorOrRefIr box = (BaseOperatorOrRefIr) inputOrOutputBoxes;
        assert portKind == PortKind.INPUT || portKind == PortKind.OUTPUT;
        @SuppressWarnings("unchecked")
        List<T> ports = (List<T>) (List<?>) (portKind == PortKind.INPUT ? box.inputPorts() : box.outputPorts());
        Optional<T> optionalPort = ports.stream().filter(port1 -> port1.port1Based().get() == portNumber).findAny();
        // A port can only be created here for boxes registered through addModuleReference.
        // Operators get all their ports from createOp or updateOp, so a missing operator port
        // falls through to the assertion below.
        if (!optionalPort.isPresent() && moduleReferences.containsKey(box)) { // The port does not exist and is attached to a module. we will create it
            AppIr module = moduleReferences.get(box);
            NamedListIr<? extends BaseInputOutputStreamIr> originalPorts = portKind == PortKind.INPUT ? module.inputStreams() : module.outputStreams();
            // Port numbers map onto the referenced module's streams in declaration order. For a
            // module declaring two output streams, port 2 takes its name from the second stream
            // and port 3 fails this assertion.
            assert portNumber <= originalPorts.size() : portDescription + " does not exist: port " + portNumber + " is higher than max port " + originalPorts.size();
            /*
             * This is where it gets bad:
             *
             * - Solution1 (current one): we keep the same port kind, ie we assume that the user uses the correct port (for example output vs. data in is crucial when they are tied to a Query Table outside the module)
             * - Solution2: make some assumption with the linked port and use it when creating the new one. That is a bit hacky to do. On the other hand, it does not assume the user is using the proper port
             */
            BaseInputOutputStreamIr originalPort = originalPorts.get(portNumber - 1);
            InputPortIr inputPortIr = null;
            OutputPortIr outputPortIr = null;
            T port;
            if (portKind == PortKind.INPUT) {
                inputPortIr = new InputPortIr(Location.NOWHERE);
                box.inputPorts().add(inputPortIr);
                port = (T) inputPortIr;
            } else {
                assert(portKind == PortKind.OUTPUT);
                outputPortIr = new OutputPortIr(Location.NOWHERE);
                box.outputPorts().add(outputPortIr);
                port = (T) outputPortIr;
            }
            // The new port gets the module stream's name and the requested number. A later lookup
            // for the same number then finds it instead of adding a second port.
            port.name().set(originalPort.getName());
            port.port1Based().set(portNumber);
            optionalPort = Optional.of(port);
        }
        // With assertions disabled, a missing port reaches optionalPort.get(), which throws
        // NoSuchElementException.
        assert optionalPort.isPresent() : "Cannot find port " + portNumber + " in " + ports;
        return optionalPort.get();
    }

    /**
     * Provides the result of all actions happened on the builder.
     *
     * @return structurally valid module.
     */
    public AppIr build() {
        // Returns the live instance, so later calls on the builder keep changing it. No checks run
        // here.
        return appIr;
    }

    /**
     * Adds an "implements" for the provided {@link AppIr interface}.
     *
     * It will also add the necessary input and output streams
     *
     * @param iface   mandatory
     * @return allows further configuration of the returned {@link AppIr}
     */
    public AppIr addImplements(AppIr iface) {
        String interfaceName = iface.typeMetaData().fullyQualifiedName().get();
        ImplementsInterfaceIr implementIr = new ImplementsInterfaceIr(interfaceName, Location.NOWHERE);
        appIr.interfaces().add(implementIr);

        return addInterfaceStreams(iface);
    }

    /**
     * Add a simple implementation for the provided interface.
     *
     * the source code of the implementation is exactly equivalent to:
     *
     * <pre>{@code
     * @Module
     * Interface TestInterface {
     *     input stream In(a int) as in;
     *     output stream Out(a int) as out;
     * }
     *
     * @Module
     * Implement TestInterface {
     *     stream Out as out of Map  (a) from Out as out;
     * }
     * }</pre>
     *
     * @param iface
     * @return builder helper to add more things, useful since the first input stream is already consumed by the map.
     */
    public AppIrBuilder asSimpleImplementation(AppIr iface) {
        // Shadows the field but is the same object, since addImplements returns the builder's app.
        // get(0) takes this app's first streams, which come from the interface only if the app had
        // none before. The interface needs at least one input and one output stream.
        AppIr appIr = addImplements(iface);
        chain(appIr.inputStreams().get(0),
              addMap("Map", tlb -> tlb.withAll().fromInput()),
              appIr.outputStreams().get(0));
        return this;
    }

    /**
     * Add input and output stream from the provided interface
     * @param iface
     * @return
     */
    public AppIr addInterfaceStreams(AppIr iface) {
        // The streams below refer to their schemas only by name, so the interface is imported
        // first to make those names resolvable.
        withImportAll(iface); // Assume all streams use them
        iface.inputStreams().forEach(inputStreamIr -> addInputStream(inputStreamIr.getName(), inputStreamIr.schemaRef().getSchemaName()));
        iface.outputStreams().forEach(outputStreamIr -> addOutputStream(outputStreamIr.getName(), outputStreamIr.schemaRef().getSchemaName()));
        return appIr;
    }

    /**
     * Adds an {@link ExtensionPointIr} on the builder, ie attached to the current module
     * @param name
     * @param iface
     * @param config
     * @return
     */
    public ExtensionPointIr addExtensionPoint(String name, AppIr iface, Consumer<ExtensionPointIrBuilder> config) {
        ExtensionPointIrBuilder extensionPointIrBuilder = new ExtensionPointIrBuilder(name, iface);
        config.accept(extensionPointIrBuilder);
        ExtensionPointIr extensionPointIr = extensionPointIrBuilder.build();
        appIr.extPts().add(extensionPointIr);

        // Now that the ext pts are added, we need to connect them
        Map<InputStreamIr, InputDispatchInfo> inputDispatchInfoMap = extensionPointIrBuilder.getInputDispatchInfoMap();
        // Every interface input stream needs an entry in the dispatch map filled by the config
        // consumer. A dispatch key is set only when an expression is present.
        addPorts(iface.inputStreams(), extensionPointIr.inputPorts(),
                streamIr -> {
                    InputPortIr port = new InputPortIr(Location.NOWHERE);
                    InputDispatchInfo inputDispatchInfo = inputDispatchInfoMap.get(streamIr);
                    assert inputDispatchInfo != null : streamIr;
                    port.dispatch().set(inputDispatchInfo.getDispatchType());
                    if (inputDispatchInfo.getExpression().isPresent()) {
                        port.key().set(inputDispatchInfo.getExpression().get());
                    }
                    return port;
                });
        addPorts(iface.outputStreams(), extensionPointIr.outputPorts(), streamIr -> new OutputPortIr(Location.NOWHERE));
        return extensionPointIr;
    }

    /**
     * Adds an import.
     * Sample usage:
     *
     * <pre>{@code
     *  builder.withImport("toto.sbapp", "RandomModule", "Stringify")
     * }</pre>
     *
     *
     * @param from  the location of the import. This is most likely a file.
     * @param item
     * @param alias
     * @return
     */
    public AppIrBuilder withImport(String from, String item, String alias) {
        return withImport(from, item, alias, builder -> {});
    }

    /**
     * Adds an import all
     * @param from
     * @return
     */
    public AppIrBuilder withImportAll(AppIr from) {
        appIr.imports().add(new ImportIrBuilder(from.typeMetaData().fullyQualifiedName().get()).build());
        return this;
    }

    /**
     * Adds an import to the application.
     * Additional information can be added to the import thanks to the other function arguments
     *
     * @param from
     * @param item
     * @param alias
     * @param importIrBuilderConsumer
     * @return
     */
    public AppIrBuilder withImport(String from, String item, String alias, Consumer<ImportIrBuilder> importIrBuilderConsumer) {
        ImportIrBuilder builder = new ImportIrBuilder(from, item, alias);
        importIrBuilderConsumer.accept(builder);
        appIr.imports().add(builder.build());
        return this;
    }

    /**
     * Adds a constant to the module
     * @param name
     * @param expr
     * @return
     */
    public AppIrBuilder withConstant(String name, String expr) {
        appIr.constants().add(new ConstantIr(name, expr, ""));
        return this;
    }

    /**
     * Adds constant
     * @param name
     * @param expr
     * @param loc
     * @return
     */
    public AppIrBuilder withConstant(String name, String expr, Location loc) {
        appIr.constants().add(new ConstantIr(name, expr, "", loc));
        return this;
    }

    /**
     * Adds an input stream and attaches the provided schema
     * @param name
     * @param schema
     * @return
     */
    public InputStreamIr addInputStream(String name, SchemaIr schema) {
        InputStreamIr inputStream = new InputStreamIr(appIr);
        inputStream.name().set(name);
        inputStream.schemaRef().setSchemaIr(schema);
        appIr.inputStreams().add(inputStream);
        // Non-private schemas are also registered as named schemas. This throws
        // IllegalArgumentException when a different schema with that name is already registered.
        if (!schema.isPrivateSchema()) {
            withNamedSchema(schema);
        }
        return inputStream;
    }

    /**
     * Add input stream and reference a schema by name
     *
     * @param name
     * @param schemaName
     * @return
     */
    public InputStreamIr addInputStream(String name, String schemaName) {
        InputStreamIr inputStream = new InputStreamIr(appIr);
        inputStream.name().set(name);
        // This is only a reference by name. The schema is not added to the named schemas, so it
        // must be declared or imported elsewhere.
        inputStream.schemaRef().setSchemaIr(new SchemaIr(schemaName));
        appIr.inputStreams().add(inputStream);
        return inputStream;
    }

    /**
     * Adds an input stream without a schema
     * @param name
     * @return
     */
    public InputStreamIr addInputStream(String name) {
        return addInputStream(name, new SchemaIr(Location.NOWHERE));
    }

    /**
     * Adds an input stream by using a Schema builder
     *
     * @param name
     * @param schemaIrBuilder
     * @return
     */
    public InputStreamIr addInputStream(String name, SchemaIrBuilder schemaIrBuilder) {
        return addInputStream(name, schemaIrBuilder.getSchema());
    }

    /**
     * Adds an input stream and its schema
     * @param name
     * @param builderConsumer builds the provided {@link SchemaIr}
     * @return
     */
    public InputStreamIr addInputStream(String name, Consumer<SchemaIrBuilder> builderConsumer) {
        SchemaIrBuilder schemaIrBuilder = new SchemaIrBuilder();
        builderConsumer.accept(schemaIrBuilder);
        return addInputStream(name, schemaIrBuilder.getSchema());
    }

    /**
     * Adds an Input stream with the default name and uses an builder consumer to help create the
     * {@link SchemaIr}
     *
     * @param builderConsumer build the {@link SchemaIr}
     * @return
     */
    public InputStreamIr addInputStream(Consumer<SchemaIrBuilder> builderConsumer) {
        return addInputStream(DEFAULT_INPUT_NAME, builderConsumer);
    }

    /**
     * Adds a Input stream with the default name and an empty schema
     * @return
     */
    public InputStreamIr addInputStream() {
        return addInputStream(DEFAULT_INPUT_NAME, b -> {});
    }

    /**
     * Adds an input stream and provides a schema
     * @param schema
     * @return
     */
    public InputStreamIr addInputStream(SchemaIr schema) {
        return addInputStream(DEFAULT_INPUT_NAME, schema);
    }

    /**
     * Adds an error input stream for a module
     * @param name
     * @return
     */
    public ErrorInputStreamIr addErrorInputStream(String name) {
        ErrorInputStreamIr errorInputStreamIr = new ErrorInputStreamIr(Location.NOWHERE);
        // Error output streams are appended to a list, but the error input is a single reference
        // on the app.
        appIr.errorInputStream().setReference(errorInputStreamIr);
        errorInputStreamIr.name().set(name);

        return errorInputStreamIr;
    }

    /**
     * Adds an Error Output
     *
     * @param name
     * @return
     */
    public ErrorOutputStreamIr addErrorOutputStream(String name) {
        ErrorOutputStreamIr errorOutputStreamIr = new ErrorOutputStreamIr(Location.NOWHERE);
        appIr.errorOutputStreams().add(errorOutputStreamIr);
        errorOutputStreamIr.name().set(name);
        return errorOutputStreamIr;
    }

    /**
     * Adds an error input stream with default name
     * @return
     */
    public ErrorInputStreamIr addErrorInputStream() {
        return addErrorInputStream(DEFAULT_ERROR_INPUT_NAME);
    }

    /**
     * Changes the type data of this module
     *
     * @param fullyScopedName
     * @param type the type of the "module" typeMetaData can either be an application or a module
     * @return
     */
    public AppIrBuilder typeMetaData(String fullyScopedName, TypeMetaDataIr.Type type) {
        appIr.typeMetaData().fullyQualifiedName().set(fullyScopedName);
        appIr.typeMetaData().type().set(type);
        return this;
    }

    /**
     * Renames the app and set it as a "module"
     * @param baseName
     * @return
     */
    public AppIrBuilder withModuleName(String baseName) {
        // The counter is static and atomic, so names stay unique across all builders and threads
        // in the JVM. withModuleName("Foo") gives "Foo_1", and the next call anywhere gives
        // "Foo_2" or higher.
        return typeMetaData(baseName + "_" + COUNTER.incrementAndGet(), TypeMetaDataIr.Type.MODULE);
    }

    /**
     * Adds a dynamic variable to the current module
     * @param name
     * @param configuration
     * @return
     */
    public ModuleDynamicVariableIr addDynamicVariable(String name, Consumer<ModuleDynamicVariableIrBuilder> configuration) {
        ModuleDynamicVariableIrBuilder builder = new ModuleDynamicVariableIrBuilder(name);
        configuration.accept(builder);
        ModuleDynamicVariableIr moduleDynamicVariableIr = builder.build();
        appIr.moduleDynVars().addDynamicVariable(moduleDynamicVariableIr);
        return moduleDynamicVariableIr;
    }

    /**
     * @return the fully qualified name
     */
    public String getFullyQualifiedName() {
        return appIr.typeMetaData().fullyQualifiedName().get();
    }

    /**
     * Adds memory model settings:
     *
     * <pre>{@code
     * MemoryModel {
     *     storage = MEMORY;
     *     isolationLevel = IL_AUTO;
     *     dataDistributionPolicy = "defaultDataDistributionPolicy";
     * }
     * }</pre>
     *
     * @param storageMethod
     * @param isolationLevel
     * @param dataDistributionPolicy
     * @return
     */
    public AppIrBuilder memoryModelSettings(StorageMethod storageMethod, TransactionIsolationLevel isolationLevel, String dataDistributionPolicy) {
        appIr.memoryModelSettings().setStorageMethod(storageMethod);
        appIr.memoryModelSettings().setTransactionIsolationLevel(isolationLevel);
        appIr.memoryModelSettings().setDataDistributionPolicy(dataDistributionPolicy);
        return this;
    }

    /**
     * Suppress the provided warning at the application level
     *
     * @param warningKind
     * @return
     */
    public AppIrBuilder suppressWarningAnnotation(Warning.WarningKind warningKind) {
        SuppressWarningIr annotation = new SuppressWarningIr(appIr.getLocation());
        annotation.setWarningKind(warningKind);
        appIr.annotations().annotations().add(annotation);
        return this;
    }

    /**
     * Suppress an error at the application level
     * @param errorKind
     * @return
     */
    public AppIrBuilder suppressErrorAnnotation(ErrorKind errorKind) {
        SuppressErrorIr annotation = new SuppressErrorIr(appIr.getLocation());
        annotation.setErrorKind(errorKind);
        appIr.annotations().annotations().add(annotation);
        return this;
    }

    /**
     * Adds a table schema
     *
     * @param name
     * @param builder
     * @return
     */
    public TableSchemaIr addTableSchema(String name, Consumer<TableSchemaIrBuilder> builder) {
        TableSchemaIrBuilder tableSchemaIrBuilder = new TableSchemaIrBuilder(name);
        builder.accept(tableSchemaIrBuilder);
        TableSchemaIr tableSchemaIr = tableSchemaIrBuilder.build();
        appIr.tableSchemas().add(tableSchemaIr);

        return tableSchemaIr;
    }

    /**
     * Add a named schema to the provided named Schema list.
     *
     * Note: schema must have an name set
     *
     * @param schema
     */
    public AppIrBuilder withNamedSchema(SchemaIr schema) {
        // Adding the same instance again is a no-op. A different instance whose name is already
        // registered is rejected.
        if (schema.getName() == null) throw new IllegalArgumentException("Schema name should not be null");
        for (SchemaIr other : appIr.namedSchemas()) {
            if (other == schema) {
                return this;
            }
            // Registered schemas all passed the null-name check above, so equals here always has a
            // non-null receiver.
            if (other.getName().equals(schema.getName())) throw new IllegalArgumentException("Duplicate schema: " + schema.getName());
        }
        appIr.namedSchemas().add(schema);
        return this;
    }

    public SchemaIr addNamedSchema(String name, Consumer<SchemaIrBuilder> builderConsumer) {
        return addNamedSchemaWithOptionalName(Optional.of(name), builderConsumer);
    }

    public SchemaIr addNamedSchema(Consumer<SchemaIrBuilder> builderConsumer) {
        return addNamedSchemaWithOptionalName(Optional.empty(), builderConsumer);
    }

    private SchemaIr addNamedSchemaWithOptionalName(Optional<String> name, Consumer<SchemaIrBuilder> builderConsumer) {
        SchemaIrBuilder schemaIrBuilder = new SchemaIrBuilder();
        builderConsumer.accept(schemaIrBuilder);
        // withName runs after the consumer, so a name passed here overrides any name the consumer
        // set.
        name.ifPresent(schemaIrBuilder::withName);
        SchemaIr schema = schemaIrBuilder.getSchema();
        // withNamedSchema rejects a null name, so the overload without a name relies on the
        // consumer to set one.
        withNamedSchema(schema);

        return schema;
    }

    /**
     * Adds an operator without a ref
     *
     * @param name
     * @param paramClass
     * @param builderConsumer
     * @param <P>
     * @return
     */
    private <P extends BaseOpParamsIr> OperatorIr addOperator(String name, Class<P> paramClass, Consumer<OpBuilder<P>> builderConsumer) {
        OpBuilder<P> opBuilder = new OpBuilder<>(name, paramClass);
        builderConsumer.accept(opBuilder);
        return opBuilder.build();
    }

    /**
     * this version of an operator version allows overriding the type of the operator
     * @param name
     * @param type
     * @param paramClass
     * @param builderConsumer
     * @param <P>
     * @return
     */
    private <P extends BaseOpParamsIr> OperatorIr addOperator(String name, String type, Class<P> paramClass, Consumer<OpBuilder<P>> builderConsumer) {
        OpBuilder<P> opBuilder = new OpBuilder<>(name, type, paramClass);
        builderConsumer.accept(opBuilder);
        return opBuilder.build();
    }

    /**
     * Adds a new operator without ref
     *
     * @param name
     * @param paramClass describe the IR parameter class of the operator
     * @param paramConsumer are the actual params configured by the builder
     * @param <P>
     * @return
     */
    private <P extends BaseOpParamsIr> OperatorIr addOperatorWithParam(String name, Class<P> paramClass, Consumer<P> paramConsumer) {
        return addOperator(name, paramClass, b -> b.withParam(paramConsumer));
    }

    /**
     * Adds a new operator with its defined operator configuration
     *
     * @param name
     * @param operatorConfiguration
     * @param <T>
     * @return
     */
    public <T extends Operator> OperatorIr addJavaOperator(String name, JavaOperatorBuilder<T> operatorConfiguration) {
        return addOperator(name, JavaParamsIr.class, b -> {
            b.withParam(javaParamsIr -> {
                javaParamsIr.javaClass().set(operatorConfiguration.getOperatorClass().getName());
                // startWithApp is set before the configuration's own consumer runs, so that
                // consumer can still change it.
                javaParamsIr.startWithApp().set(true);
                operatorConfiguration.getParamsIrConsumer().accept(javaParamsIr);
            });
            // Bean builders also receive the operator builder, after the params are filled.
            if (operatorConfiguration instanceof JavaOperatorBeanBuilder) {
                ((JavaOperatorBeanBuilder<?>) operatorConfiguration).configureOp(b);
            }
        });
    }

    /**
     * Adds a simple map of this form: <pre>{@code Map a from in}</pre>
     *
     * @return
     */
    public OperatorIr addMap() {
        return addMap(DEFAULT_SIMPLE_MAP_NAME, tlb -> tlb.withAll().fromInput());
    }

    /**
     * Adds a Map Operator
     *
     * @param name
     * @param targetListIrBuilderConsumer allows building targeted list using a builder
     * @return
     */
    public OperatorIr addMap(String name, Consumer<TargetListIrBuilder> targetListIrBuilderConsumer) {
        TargetListIrBuilder builder = new TargetListIrBuilder();
        targetListIrBuilderConsumer.accept(builder);
        return addOperatorWithParam(name, MapParamsIr.class, p -> p.setTargetList(builder.build()));
    }

    /**
     * Iterate Operator
     * @param name
     * @param listExpr
     * @return
     */
    public OperatorIr addIterator(String name, String listExpr) {
        return addOperatorWithParam(name, IterateParamsIr.class, p -> p.iterateExpr().set(listExpr));
    }

    /**
     * Adds an Iterate operator
     *
     * @param name
     * @param listExpr
     * @param targetListIrBuilderConsumer
     * @return
     */
    public OperatorIr addIterator(String name, String listExpr, Consumer<TargetListIrBuilder> targetListIrBuilderConsumer) {
        return addOperatorWithParam(name, IterateParamsIr.class, p -> {
            p.iterateExpr().set(listExpr);
            // Any target list the params already hold is cleared first, so the consumer's entries
            // are the only ones.
            p.getTargetList().clear();
            targetListIrBuilderConsumer.accept(new TargetListIrBuilder(p.getTargetList()));
        });
    }

    /**
     * Adds an Aggregate Operator
     * @param name
     * @param aggregateParamsIrBuilderConsumer
     * @return
     */
    public OperatorIr addAggregate(String name, Consumer<AggregateParamsIrBuilder> aggregateParamsIrBuilderConsumer) {
        return addOperatorWithParam(name, AggregateParamsIr.class,
                p -> aggregateParamsIrBuilderConsumer.accept(new AggregateParamsIrBuilder(p)));
    }

    /**
     * Adds a Filter Operator
     *
     * @param name
     * @param nonMatchingTuplesPort
     * @param predicates
     * @return
     */
    public OperatorIr addFilter(String name, boolean nonMatchingTuplesPort, String... predicates) {
        return addOperator(name, FilterParamsIr.class,
                b -> b.withNbOutputPorts(predicates.length + (nonMatchingTuplesPort  ? 1 : 0))
                        .withParam(filterParams -> {
                            filterParams.autogenNomatchPort().set(nonMatchingTuplesPort);
                            filterParams.setPredicateList(Arrays.asList(predicates), appIr.getLocation());
                        }));
    }

    /**
     * Adds a lock Operator
     *
     * @param name
     * @param lockset
     * @param keys
     * @return
     */
    public OperatorIr addLock(String name, DataConstructIr lockset, List<String> keys) {
        return addOperator(name, LockParamsIr.class,
                b -> b.withDataRef(lockset)
                        .withParam(lockParams -> {
                            List<LocatedString> wrappedKeys = new ArrayList<>();
                            keys.forEach(k -> wrappedKeys.add(LocatedString.wrap(k, appIr.getLocation())));
                            lockParams.setKey(wrappedKeys);
                        }));
    }

    /**
     * Adds an unlock Operator
     *
     * @param name
     * @param lockset
     * @param keys
     * @return
     */
    public OperatorIr addUnlock(String name, DataConstructIr lockset, List<String> keys) {
        // Uses LockParamsIr with the explicit type "unlock" instead of the class TYPE, so lock and
        // unlock share one parameter class.
        return addOperator(name, "unlock", LockParamsIr.class,
                b -> b.withDataRef(lockset)
                        .withParam(lockParams -> {
                            List<LocatedString> wrappedKeys = new ArrayList<>();
                            keys.forEach(k -> wrappedKeys.add(LocatedString.wrap(k, appIr.getLocation())));
                            lockParams.setKey(wrappedKeys);
                        }));
    }

    /**
     * Adds a Lockset
     *
     * @param name
     * @param schemaIr
     * @return
     */
    public DataConstructIr addLockSet(String name, SchemaIr schemaIr) {
        return addDataConstruct(name, LockSetDataParamsIr.class,
                params -> params.keySchemaRef().setSchemaIr(schemaIr));
    }

    /**
     * Adds a Join Operator
     *
     * @param name
     * @param numInputs
     * @param joinBy
     * @param predicate
     * @param timeout
     * @param windowSizeLeft
     * @param windowSizeRight
     * @param storageMethod
     * @return
     */
    public OperatorIr addJoin(String name, int numInputs, JoinTypecheckInfo.JoinByType joinBy, String predicate, long timeout, boolean deltaMode,
                              long windowSizeLeft, long windowSizeRight, StorageMethod storageMethod) {
        // The input count is set before withParam for the same reason. The timeout and window
        // sizes are stored as decimal strings of the given longs.
        return addOperator(name, JoinParamsIr.class, b -> b.withNbInputPorts(numInputs)
                .withParam(joinParams -> {
                    joinParams.setJoinBy(joinBy);
                    joinParams.setPredicate(predicate);
                    joinParams.setTimeout(Long.toString(timeout));
                    joinParams.setDeltaMode(deltaMode);
                    joinParams.setWindowSizeLeft(Long.toString(windowSizeLeft));
                    joinParams.setWindowSizeRight(Long.toString(windowSizeRight));
                    joinParams.setStorageMethod(Loc.wrap(storageMethod, appIr.getLocation()));
                }));
    }

    /**
     * Adds a Union Operator
     *
     * @param name
     * @param numInputs
     * @param strict
     * @param matchSchema
     * @return
     */
    public OperatorIr addUnion(String name, int numInputs, boolean strict, SchemaIr matchSchema) {
        return addOperator(name, UnionParamsIr.class, b -> b.withNbInputPorts(numInputs)
                .withParam(unionParams -> {
                    unionParams.setStrict(strict);
                    unionParams.schemaRef().setSchemaIr(matchSchema);
                }));
    }

    /**
     * Adds an Union Operator
     *
     * @param name
     * @param numInputs
     * @return
     */
    public OperatorIr addUnion(String name, int numInputs) {
        return addUnion(name, numInputs, false, null);
    }

    /**
     * Adds a Split Operator
     *
     * @param name
     * @param numOutputs
     * @return
     */
    public OperatorIr addSplit(String name, int numOutputs) {
        // The port count and the outputCount parameter carry the same number: 3 gives three output
        // ports and "3".
        return addOperator(name, SplitParamsIr.class, b -> b.withNbOutputPorts(numOutputs)
                .withParam(params -> params.setOutputCount(Integer.toString(numOutputs))));
    }

    /**
     * Adds a BSort Operator
     *
     * @param name
     * @param orderOn
     * @param sortRange
     * @param sortType
     * @param storageMethod
     * @return
     */
    public OperatorIr addBSort(String name, String orderOn, String sortRange, BSortParamsIr.SortType sortType,
                               StorageMethod storageMethod) {
        return addOperatorWithParam(name, BSortParamsIr.class, bSortParams -> {
            bSortParams.setOrderOn(orderOn);
            bSortParams.setSortRange(sortRange);
            bSortParams.setSortType(sortType);
            bSortParams.setStorageMethod(Loc.wrap(storageMethod, appIr.getLocation()));
        });
    }

    /**
     * Adds an Heartbeat Operator
     *
     * @param name
     * @param interval
     * @param slack
     * @param timestampField
     * @param dropDelayedEvents
     * @param maxTuples
     * @param storageMethod
     * @return
     */
    public OperatorIr addHeartbeat(String name, String interval, String slack, String timestampField,
                                   boolean dropDelayedEvents, int maxTuples, StorageMethod storageMethod) {
        return addOperatorWithParam(name, HeartbeatParamsIr.class, heartbeatParams -> {
            heartbeatParams.interval().set(interval);
            heartbeatParams.slack().set(slack);
            heartbeatParams.timestampField().set(timestampField);
            heartbeatParams.dropDelayedEvents().set(dropDelayedEvents);
            heartbeatParams.maxTuples().set(maxTuples);
            heartbeatParams.getAttrStorageMethod().set(storageMethod);
        });
    }

    /**
     * Adds a metronome Operator
     * @param name
     * @param interval
     * @param timestampField
     * @param storageMethod
     * @return
     */
    public OperatorIr addMetronome(String name, String interval, String timestampField, StorageMethod storageMethod) {
        // Shares HeartbeatParamsIr and its operator type with addHeartbeat. Slack,
        // dropDelayedEvents and maxTuples keep whatever the params hold by default.
        return addOperatorWithParam(name, HeartbeatParamsIr.class, heartbeatParams -> {
            heartbeatParams.interval().set(interval);
            heartbeatParams.timestampField().set(timestampField);
            heartbeatParams.getAttrStorageMethod().set(storageMethod);
        });
    }

    /**
     * Adds data that are not references
     * @param name
     * @param paramClass
     * @param paramConsumer
     * @param <P>
     * @return
     */
    private <P extends DataParamsIr> DataConstructIr addDataConstruct(String name, Class<P> paramClass, Consumer<P> paramConsumer) {
        // The construct is added to the application before its params are filled. Its type comes
        // from the TYPE field of paramClass.
        DataConstructIr data = createDataConstruct(name, getStaticTypeFieldValue(paramClass));
        paramConsumer.accept(getDataParams(data, paramClass));
        return data;
    }

    /**
     * Create a Query table with default options
     * @param name
     * @param tableSchemaIr
     * @return
     */
    public DataConstructIr addQueryTable(String name, TableSchemaIr tableSchemaIr) {
        return addDataConstruct(name, QueryDataParamsIr.class,
                params -> params.tableSchemaRef().setTableSchemaIr(tableSchemaIr));
    }

    /**
     * Adds a query Operator
     * @param name
     * @param queryTable
     * @param paramsIrBuilderConsumer
     * @return
     */
    public OperatorIr addQueryOperator(String name, DataConstructIr queryTable, Consumer<QueryOperatorParamsIrBuilder> paramsIrBuilderConsumer) {
        return addOperator(name, QueryOperatorParamsIr.class, opBuilder -> opBuilder.withDataRef(queryTable)
                .withParam(param -> paramsIrBuilderConsumer.accept(new QueryOperatorParamsIrBuilder(param))));
    }

    /**
     * Adds an output stream by name
     * @param name
     * @return
     */
    public OutputStreamIr addOutputStream(String name) {
        return addOutputStream(name, Optional.empty());
    }

    /**
     * Add an Output stream with default name
     * @return
     */
    public OutputStreamIr addOutputStream() {
        return addOutputStream(DEFAULT_OUTPUT_NAME);
    }

    /**
     * Adds an output stream with a scheme
     * @param schema
     * @return
     */
    public OutputStreamIr addOutputStream(SchemaIr schema) {
        return addOutputStream(DEFAULT_OUTPUT_NAME, Optional.of(schema));
    }

    /**
     * Adds an output stream by name, with the option to add it with a schema
     * @param name
     * @param schema may be empty
     * @return
     */
    public OutputStreamIr addOutputStream(String name, Optional<SchemaIr> schema) {
        OutputStreamIr outputStream = new OutputStreamIr(appIr);
        outputStream.name().set(name);
        if (schema.isPresent()) {
            SchemaIr schemaIr = schema.get();
            outputStream.schemaRef().setSchemaIr(schemaIr);
            // Same registration rule as for input streams. An empty Optional leaves the stream
            // without a schema.
            if (!schemaIr.isPrivateSchema()) {
                withNamedSchema(schemaIr);
            }
        }
        appIr.outputStreams().add(outputStream);
        return outputStream;
    }

    /**
     * Adds an output stream with a scheme using the provided name and schema name
     *
     * @param name
     * @param schemaName
     * @return
     */
    public OutputStreamIr addOutputStream(String name, String schemaName) {
        OutputStreamIr outputStream = new OutputStreamIr(appIr);
        outputStream.name().set(name);
        // A reference by name only, as in addInputStream(String, String).
        outputStream.schemaRef().setSchemaIr(new SchemaIr(schemaName));
        appIr.outputStreams().add(outputStream);
        return outputStream;
    }

    /**
     * Adds Ports from the provided streams
     * @param sourceStream
     * @param targetList
     * @param factory copies information from the stream into the port
     * @param <S>
     * @param <P>
     */
    private <S extends BaseInputOutputStreamIr, P extends BasePortIr> void addPorts(NamedListIr<S> sourceStream,
                                                                                     ListIrObjs<P> targetList,
                                                                                     Function<S, P> factory) {
        // Port i+1 mirrors stream i, and the stream name overwrites any name the factory set.
        for (int i = 0; i < sourceStream.size(); i++) {
            S stream = sourceStream.get(i);
            P port = factory.apply(stream);
            port.name().set(stream.name().get());
            port.port1Based().set(i + 1);

            targetList.add(port);
        }
    }

    /**
     * Allows adding a module reference. This is the Builder way to add a module in the visual editor
     *
     * @param name
     * @param module the original module
     * @return
     */
    public ModuleRefIr addModuleReference(String name, AppIr module) {
        ModuleRefIr moduleRefIr = new ModuleRefIr(Location.NOWHERE);
        moduleRefIr.name().set(name);
        moduleRefIr.file().set(module.typeMetaData().fullyQualifiedName());
        appIr.moduleRefs().add(moduleRefIr);
        // Remembered so safeGetPort can later create ports on this reference from the module's
        // streams.
        moduleReferences.put(moduleRefIr, module);

        return moduleRefIr;
    }

    /**
     * Connects the error port of the module reference with the provided destination
     *
     * @param moduleReference
     * @param destination
     * @param destinationInputPort
     * @return
     */
    public AppIrBuilder connectError(ModuleRefIr moduleReference, BoxIr destination, int destinationInputPort) {
        // An error port can be connected only once per module reference.
        assert moduleReference.errorPort().get() == null : moduleReference.getName() + " is already connected.";
        ErrorPortIr errorPort = new ErrorPortIr(Location.NOWHERE);
        moduleReference.errorPort().setReference(errorPort);

        // For a reference named "M" the error stream is "out:M_error", using the same prefix
        // connect uses for generated streams.
        String errorStreamName = "out:" + moduleReference.getName() + "_error"; // use out to be safe.
        errorPort.stream().set(errorStreamName);
        InputPortIr inputPort = safeGetPort("Destination port on " + destination.getName(), destinationInputPort, destination, PortKind.INPUT);
        inputPort.stream().set(errorStreamName);
        return this;
    }

    /**
     * Connects the error port to the first input of the destination.
     *
     * @param moduleReference
     * @param destination
     * @return
     */
    public AppIrBuilder connectError(ModuleRefIr moduleReference, BoxIr destination) {
        return connectError(moduleReference, destination, 1);
    }

    /**
     * Connects by inserting the connection between the 2 ports
     *
     * @param source
     * @param destination
     * @return
     */
    public AppIrBuilder connect(BoxIr source, BoxIr destination) {
        return connect(source, 1, destination, 1);
    }

    /**
     * Connects is a near consecutive chain
     * For example chain(A, B, C) will be equivalent as calling connect(A, B).connect(B, C)
     *
     * @param boxes
     * @return
     */
    public AppIrBuilder chain(List<BoxIr> boxes) {
        return chain(boxes.toArray(new BoxIr[0]));
    }

    /**
     * Connects a varags list of building blocks.
     *
     * @param boxes the building blocks to connect, in order
     * @return allows more chaining, mostly useful for testing
     */
    public AppIrBuilder chain(BoxIr... boxes) {
        // Needs at least two boxes. Each neighbouring pair is joined port 1 to port 1, so chain(A,
        // B, C) equals connect(A, B).connect(B, C). The assertion message is this builder's
        // toString, which is the whole application XML.
        assert boxes.length > 1 : this;
        for (int i = 0; i < boxes.length - 1; i++) {
            connect(boxes[i], boxes[i + 1]);
        }
        return this;
    }

    /**
     * Lets you chose which port you want to connect on each
     *
     * @param source   must be non null
     * @param destination  must be non null
     * @return the ir builder
     */
    public AppIrBuilder connect(BoxIr source, int sourceOutputPort, BoxIr destination, int destinationInputPort) {
        // A connection is made only by writing stream names on ports. Three cases are handled: box
        // to box, stream into box, and box into output stream. When neither side is an operator or
        // module reference, the call changes nothing.
        assert source != null : this;
        assert destination != null : this;
        if (destination instanceof BaseOperatorOrRefIr) {
            ((BaseOperatorOrRefIr) destination).inputPorts();
            InputPortIr inputPort = safeGetPort("Destination port on " + destination.getName(), destinationInputPort, destination, PortKind.INPUT);

            if (source instanceof BaseOperatorOrRefIr) {
                OutputPortIr outputPort = safeGetPort("Source port on " + source.getName(), sourceOutputPort, source, PortKind.OUTPUT);
                // An output port keeps the first stream name it is given. Connecting one source
                // port to several destinations therefore fans them all out from the same stream. A
                // generated name is "out:" followed by the source name and the port number.
                if (outputPort.stream().isEmpty()) outputPort.stream().set("out:" + source.getName() + "_" + outputPort.port1Based());
                inputPort.stream().set(outputPort.stream());
            } else {
                // The source is not an operator or reference here, so the destination reads
                // directly from the stream named like the source.
                inputPort.stream().set(source.getName());
            }
        } else if (source instanceof BaseOperatorOrRefIr){
            OutputPortIr outputPort = safeGetPort("Source port on " + source.getName(), sourceOutputPort, source, PortKind.OUTPUT);
            // Feeding an output stream: the source port writes into the stream named after the
            // destination, replacing any stream name that port had.
            outputPort.stream().set(destination.getName());
        }
        return this;
    }

    /**
     * Adds data to the operator
     * @param op   the operator
     * @param dataConstruct  The lock, queryTable, etc
     * @return
     */
    public AppIrBuilder dataConnect(OperatorIr op, DataConstructIr dataConstruct) {
        // The link is added only when the construct found by name implements DataRefIdentified;
        // otherwise the operator stays unchanged.
        IrObj data = appIr.getDataRefByName(dataConstruct.getName());
        if (!op.dataRefs().contains(dataConstruct)) { // We did not link the 2 yet
            if (data instanceof DataRefIdentified) {
                DataRefIr dataRef = new DataRefIr(data);
                dataRef.name().set(data);
                dataRef.id().set(((DataRefIdentified) data).getDataRefId());
                op.dataRefs().add(dataRef);
            }
        }
        return this;
    }

    /**
     * Prints the XML of the generated module
     * @return
     */
    public AppIrBuilder printXML() {
        System.out.println(getXML());
        return this;
    }

    /**
     * Allows getting XML in order to print it or test it
     *
     * @return raw XML representation of the active module
     */
    public String getXML() {
        return Xml.serialize(XmlVisitorIr.Out.createApplicationDoc(appIr, "modify"));
    }

    @Override
    public String toString() {
        // Serializes the whole application, so every assertion message built from this builder
        // carries the full XML.
        return getXML();
    }

    // Private methods

    private OperatorIr createOp(String name, String type, int numInputs, int numOutputs) {
        // Ports are numbered from 1 up to the requested counts. Registering in appIr.operators()
        // here means every built operator belongs to this application.
        OperatorIr op = OperatorIr.createNew(appIr, LocatedString.wrap(name, appIr), LocatedString.wrap(type, appIr));

        for (int i = 0; i < numInputs; i++) {
            InputPortIr inputPort = new InputPortIr(op);
            inputPort.port1Based().set(i + 1);
            op.inputPorts().add(inputPort);
        }

        for (int i = 0; i < numOutputs; i++) {
            OutputPortIr outputPort = new OutputPortIr(op);
            outputPort.port1Based().set(i + 1);
            op.outputPorts().add(outputPort);
        }

        appIr.operators().add(op);
        return op;
    }

    /**
     * Only appends, each new port taking the next 1-based number. An operator with 1 input and
     * numInputs 3 gains input ports 2 and 3. Smaller counts leave the operator unchanged.
     */
    private void updateOp(OperatorIr op, int numInputs, int numOutputs) {
        while (op.inputPorts().size() < numInputs) {
            InputPortIr inputPort = new InputPortIr(op);
            inputPort.port1Based().set(op.inputPorts().size() + 1);
            op.inputPorts().add(inputPort);
        }
        while (op.outputPorts().size() < numOutputs) {
            OutputPortIr outputPort = new OutputPortIr(op);
            outputPort.port1Based().set(op.outputPorts().size() + 1);
            op.outputPorts().add(outputPort);
        }
    }

    private DataConstructIr createDataConstruct(String name, String type) {
        DataConstructIr data = new DataConstructIr(LocatedString.wrap(name, appIr), type);

        appIr.dataConstructs().add(data);
        return data;
    }

    private <T extends OpParamsIr> T getOpParams(OperatorIr op, Class<T> clazz) {
        // Throws ClassCastException if the operator's params are not of the requested class.
        return clazz.cast(op.getOpParams());
    }

    private <T extends BaseIr> T getDataParams(DataConstructIr data, Class<T> clazz) {
        // Throws ClassCastException if the construct's params are not of the requested class.
        return clazz.cast(data.dataParams().get());
    }

    // Internal classes

    private interface IIrBuilder<T extends IrObj> {
        T build();
    }

    /**
     * Creates its operator on the first build() and returns the same instance afterwards; later
     * calls only grow the port lists. withDataRef and withParam both call build(), so port counts
     * changed after them may only increase, as the assertions in withNbInputPorts and
     * withNbOutputPorts require.
     */
    class OpBuilder<P extends BaseOpParamsIr> implements IIrBuilder<OperatorIr> {
        private final String name;
        private final String type;
        private final Class<P> paramClass;

        private OperatorIr operator;
        /**
         * Operators get one input and one output port unless the caller changes these counts.
         */
        private int nbInputPorts = 1;
        private int nbOutputPorts = 1;

        public OpBuilder(String name, Class<P> paramClass) {
            // The operator type is read from the public static TYPE field of the params class.
            this(name, getStaticTypeFieldValue(paramClass), paramClass);

        }

        public OpBuilder(String name, String type, Class<P> paramClass) {
            this.name = name;
            this.paramClass = paramClass;
            this.type = type;
        }

        public OpBuilder<P> withDataRef(DataConstructIr reference) {
            DataRefIr dataRefIr = new DataRefIr(reference);
            dataRefIr.name().set(reference.name());
            // The reference id is the construct's type value.
            dataRefIr.id().set(reference.type());

            // After this call the operator exists, so its port counts can only grow from here on.
            build().dataRefs().add(dataRefIr);
            return this;
        }

        public OpBuilder<P> withNbInputPorts(int nbInputPorts) {
            assert operator == null || nbInputPorts >= this.nbInputPorts : "Can't reduce ports when operator is already created";
            this.nbInputPorts = nbInputPorts;
            return this;
        }

        public OpBuilder<P> withNbOutputPorts(int nbOutputPorts) {
            assert operator == null || nbOutputPorts >= this.nbOutputPorts : "Can't reduce ports when operator is already created";
            this.nbOutputPorts = nbOutputPorts;
            return this;
        }

        public OpBuilder<P> withParam(Consumer<P> paramConsumer) {
            paramConsumer.accept(getOpParams(build(), paramClass));
            return this;
        }

        @Override
        public OperatorIr build() {
            if (operator == null) {
                // createOp also adds the operator to the application, so this must run at most
                // once per builder.
                operator = createOp(name, type, nbInputPorts, nbOutputPorts);
            }
            // Ports beyond the creation counts are appended here; ports are never removed.
            updateOp(operator, nbInputPorts, nbOutputPorts);
            return operator;
        }
    }

    /**
     * The type of port to be retrieved
     */
    private enum PortKind {
        INPUT, OUTPUT
    }

    public class TableSchemaIrBuilder implements IIrBuilder<TableSchemaIr> {
        private final TableSchemaIr tableSchemaIr;

        public TableSchemaIrBuilder(String name) {
            tableSchemaIr = new TableSchemaIr(appIr);
            tableSchemaIr.name().set(name);
        }

        public TableSchemaIrBuilder withPrimaryKey(IndexType type, String... fields) {
            tableSchemaIr.primaryIndex().setKey(Arrays.asList(fields), appIr);
            tableSchemaIr.primaryIndex().indexType().set(type);
            return this;
        }

        public TableSchemaIrBuilder withSecondaryKey(IndexType type, String... fields) {
            tableSchemaIr.secondaryIndexes().add(new SecondaryIndexIr(Arrays.asList(fields), type));
            return this;
        }

        public TableSchemaIrBuilder withSchema(SchemaIr schema) {
            tableSchemaIr.schemaRef().setSchemaIr(schema);
            return this;
        }

        public TableSchemaIrBuilder withSchema(String schemaName) {
            tableSchemaIr.schemaRef().setRefName(schemaName);
            return this;
        }

        @Override
        public TableSchemaIr build() {
            return tableSchemaIr;
        }
    }
}
