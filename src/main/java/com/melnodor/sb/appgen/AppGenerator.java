/*
 * Builds the Java class model of one typechecked application as a runtime module, and adds it to
 * an AppGenResults shared with the modules it references. The constructor lays down the fixed
 * skeleton: the constructor, the isolation level methods, one override per init level, the
 * snapshot method, the profile holder and the lifecycle overrides, all bundled into an
 * ItemGenerationContext for item generators. generate() then fills the skeleton in a fixed order.
 * Item generators find one another through the GEN_KEY property on items, so each pass depends on
 * the earlier passes having set it. A child module's generator keeps its parent to reach the
 * parent's constants and dynamic variables through getParent() at run time.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.modulerefgen.ModuleReferenceGen;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.cmethoddecl.MethodFactory;
import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.codegen.ArtifactCache;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.control.While;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.FieldRef;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.CallConstructor;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.CtorMethodDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.codegen.cg.structure.MainClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.dataclass.ConstantsGen;
import com.melnodor.sb.eventflow.EventFlowApplication;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.dtm.gen.DTMQueryTableGen;
import com.melnodor.sb.qt.gen.ConnectionTableGen;
import com.melnodor.sb.qt.gen.InputTableGen;
import com.melnodor.sb.qt.gen.ImportQueryTableGen;
import com.melnodor.sb.qt.gen.QueryTableGen;
import com.melnodor.sb.qt.gen.SubmoduleTableGen;
import com.melnodor.sb.qt.gen.TableConsumerGen;
import com.melnodor.sb.qt.memory.mutable.gen.MutableQueryTableGen;
import com.melnodor.sb.qt.runtime.ProxyRuntimeTable;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.ConcreteQueryTable;
import com.melnodor.sb.runtime.ConstantItem;
import com.melnodor.sb.runtime.ImportQueryTable;
import com.melnodor.sb.runtime.ConstantNamedSchemaItem;
import com.melnodor.sb.runtime.InitLevels;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.Key;
import com.melnodor.sb.runtime.LockSet;
import com.melnodor.sb.runtime.MainModule;
import com.melnodor.sb.runtime.SystemApp;
import com.melnodor.sb.runtime.SystemModule;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.ModuleReference;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.OperatorDynamicVariable;
import com.melnodor.sb.runtime.ParallelModule;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.StreamTarget;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates the Java class of an application (a module): one method per stream and per operator
 * input port, the handlers and enqueuers of its streams, the initialization methods of each
 * {@link InitLevels.Blocks level}, and the classes of the modules it references. The classes are
 * collected in an {@link AppGenResults}, which compiles them.
 * <p>
 * Generation runs in passes: first every item (stream, lock set, table, operator, module
 * reference) gets its generator, stored on the item under {@link #GEN_KEY}; then each operator
 * generates forwards, then the deferred work of the streams
 * runs, then each operator generates backwards, and last the meta data, snapshot and stream
 * methods are filled.
 */
public class AppGenerator {
    /**
     * Used only to build the static module reference type cache.
     */
    private static final Logger _LOGGER = LoggerFactory.getLogger(AppGenerator.class);

    /** Item property holding the generator of the item. */
    public static final Key GEN_KEY = new Key("gen");
    /** Item property holding an {@link IGenCreator} that makes the generator on first use. */
    public static final Key GEN_CREATOR_KEY = new Key("genCreator");

    /** Flag: generated operator methods check that the module lock is held. */
    public static final int CHECK_LOCKS = 1;

    /** Types of already generated module references, shared by all generations of the process. */
    private static final ArtifactCache<Type> MODULE_REFERENCE_TYPES = ArtifactCache.makeStatic("ModuleReferenceType", _LOGGER);

    private final App app;
    private final Type moduleType;
    private final TypecheckEnv typecheckEnv;
    private final AppGenResults results;
    /**
     * Never null after the constructor: a null argument becomes an empty map.
     */
    private final Map<String, Schema> typeBindings;
    /**
     * A bit set; the only bit tested here is CHECK_LOCKS, in isCheckLocksEnabled.
     */
    private final int flags;
    /**
     * Null marks a main module, which decides the superclass, how the capture manager is made and
     * whether generate registers the main class.
     */
    private final AppGenerator parent;
    /**
     * Read only in the constructor, to choose ParallelModule or Module as the superclass.
     */
    private final ModuleDispatchDescriptor parallelDescriptor;

    /**
     * A MainClassDecl when parent is null; generate relies on that when it casts.
     */
    private final TopClassDecl classDecl;
    /**
     * Built last in the constructor; it hands the profile holder and the lifecycle methods to the
     * item generators.
     */
    private final ItemGenerationContext itemGenCtxt;
    /**
     * Has an entry for every Blocks value once the constructor has run, so getInitBlock always
     * finds a method for a defined level.
     */
    private final Map<InitLevels.Blocks, MethodDecl> initMethods = new EnumMap<>(InitLevels.Blocks.class);
    private final MethodDecl snapshotMethod;
    /**
     * Drained only by the two runForwardRunnables calls in generate; anything added after the
     * second drain is not run.
     */
    private final List<Runnable> forwardRunnables = new ArrayList<>();
    /**
     * Insertion ordered, so the snapshot pass, both doGenerate passes and the meta data pass all
     * visit operators in app.getOperators order.
     */
    private final Map<Operator, OpGenerator> opGenerators = new LinkedHashMap<>();
    private final List<StreamGen> streamGens = new ArrayList<>();
    /**
     * Keyed by variable name and filled at the start of generate. Until then, a context made by
     * newGenerationContext for an app with module variables finds no entry here.
     */
    private final Map<String, DynamicVariableGen> moduleDynamicVariables = new HashMap<>();
    /**
     * Keyed by the variable object; operators whose variables share a name still get separate
     * fields.
     */
    private final Map<OperatorDynamicVariable, DynamicVariableGen> operatorDynamicVariables = new HashMap<>();

    /**
     * Stays null when the app has no constants, and then no constants field exists;
     * defineConstants and defineConstantsAsParent check for this.
     */
    private ConstantsGen constantsGen;
    private FieldDecl constantsField;
    /**
     * When true, generate leaves classDecl out of the results.
     */
    private boolean cachedModule;
    /**
     * Guards generate so it runs at most once per instance.
     */
    private boolean generated;

    /**
     * @param app the typechecked application
     * @param moduleType the type of the class to generate
     * @param typecheckEnv the environment the application was typechecked in
     * @param results where the generated classes are collected
     * @param typeBindings the schemas bound to the type variables of the application, may be null
     * @param flags {@link #CHECK_LOCKS}
     * @param parent the generator of the referencing application, null for a main module
     * @param parallelDescriptor how the referencing module dispatches to this one, may be null
     */
    public AppGenerator(App app, Type moduleType, TypecheckEnv typecheckEnv, AppGenResults results,
                        Map<String, Schema> typeBindings, int flags, AppGenerator parent,
                        ModuleDispatchDescriptor parallelDescriptor) {
        this.app = app;
        this.moduleType = moduleType;
        this.typecheckEnv = typecheckEnv;
        this.results = results;
        this.typeBindings = typeBindings == null ? Collections.<String, Schema>emptyMap() : typeBindings;
        this.flags = flags;
        this.parent = parent;
        this.parallelDescriptor = parallelDescriptor;

        if (parent == null) {
            // The system application (App.create names it) runs in a SystemModule, which makes its
            // container the system container.
            boolean system = SystemApp.NAME.equals(String.valueOf(app.getFilename()));
            classDecl = new MainClassDecl(moduleType, Modifier.PUBLIC, system ? SystemModule.class : MainModule.class);
        } else {
            // A null descriptor counts as not parallel, so the superclass is Module.
            Class<?> superClass = parallelDescriptor != null && parallelDescriptor.isParallel()
                    ? ParallelModule.class : Module.class;
            // The last argument links this class to the parent's main class declaration.
            classDecl = new TopClassDecl(moduleType, Modifier.PUBLIC, Type.forClass(superClass),
                                         parent.getClassDecl().getMainClassDecl());
        }
        // Puts the source file name of the app into the generated class as a comment.
        classDecl.addComment("Generated from " + app.getFilename());

        // public <Module>(RuntimeEnv env, String name, Module parent, CaptureManager captureManager)
        VarDecl envArg = new VarDecl(RuntimeEnv.class, "env");
        VarDecl nameArg = new VarDecl(String.class, "name");
        VarDecl parentArg = new VarDecl(Module.class, "parent");
        VarDecl cmArg = new VarDecl(CaptureManager.class, "captureManager");
        CtorMethodDecl ctor = new CtorMethodDecl(classDecl, Modifier.PUBLIC, envArg, nameArg, parentArg, cmArg);
        ctor.addThrows(StreamBaseException.class);
        // A child module passes the capture manager argument on unchanged.
        Expr cmExpr = cmArg;
        if (parent == null) {
            // A main module is made without a capture manager: it makes the top-level one, which
            // knows the captured schemas of its streams and tables.
            MethodDecl topCM = new MethodDecl("createTopLevelCaptureManager", Modifier.PRIVATE | Modifier.STATIC,
                    CaptureManager.class, new VarDecl[0]);
            // The body of the static factory is generated with a context on that method itself, so
            // it needs no module instance.
            topCM.add(new Return(CaptureManagerGen.makeCaptureManager(new GenerationContext(topCM, classDecl),
                    null, app, CG.Null)));
            classDecl.add(topCM);
            // Generated as captureManager != null ? captureManager :
            // createTopLevelCaptureManager(), so a caller can still supply its own manager to a
            // main module.
            cmExpr = new Op.Ternary(cmArg.isNotNull(), cmArg, new StaticMethodCall(moduleType, "createTopLevelCaptureManager"));
        }
        // The fully qualified type name of the app is a literal fixed at generation time, not
        // computed at run time.
        ctor.add(new CallConstructor.CallSuper(nameArg, CG.literal(app.getFullyQualifiedTypeName()), parentArg, cmExpr));
        // In the generated code the environment is set only after the base constructor returns.
        ctor.add(new MethodCall(new This(), "setEnv", envArg));
        classDecl.add(ctor);

        // The container reads the level by reflection before it builds the module, which runs its
        // transactions at the same level.
        TransactionIsolationLevel isoLevel = app.getModuleTransactionIsolationLevel() != null
                ? app.getModuleTransactionIsolationLevel() : TransactionIsolationLevel.getDefaultValue();
        MethodDecl classIsoLevel = new MethodDecl("getClassTransactionIsolationLevel",
                Modifier.PUBLIC | Modifier.STATIC, TransactionIsolationLevel.class, new VarDecl[0]);
        classIsoLevel.add(new Return(CG.literal(isoLevel)));
        classDecl.add(classIsoLevel);
        MethodDecl isoLevelMethod = MethodDecl.override(Module.class, "getTransactionIsolationLevel");
        isoLevelMethod.add(new Return(CG.literal(isoLevel)));
        classDecl.add(isoLevelMethod);

        // One override per level; each starts with the super call, and items append their own init
        // code after it.
        for (InitLevels.Blocks level : InitLevels.Blocks.values()) {
            MethodDecl m = MethodDecl.override(InitLevels.class, level.getInitMethod());
            // Each level first runs the level of the base class.
            m.add(MethodCall._super(level.getInitMethod()));
            classDecl.addAndRegisterMethod(m);
            initMethods.put(level, m);
        }

        // The super snapshot runs first; each operator appends its statistics in generate through
        // generateSnapshotMethod.
        snapshotMethod = MethodDecl.override(Module.class, "createStatSnapshot");
        snapshotMethod.add(MethodCall._super("createStatSnapshot", snapshotMethod.getArgs()[0]));
        classDecl.add(snapshotMethod);

        // The holder of the ids of the profiled methods of this module.
        InnerClassDecl profileHolder = new InnerClassDecl(classDecl, "ProfileStateHolder", Modifier.PUBLIC | Modifier.FINAL);
        classDecl.add(profileHolder);
        // Each module instance gets its own holder, made in the field initializer with this module
        // as outer instance.
        FieldDecl profileHolderField = new FieldDecl(profileHolder.getType(), "profileStateHolder",
                                                     Modifier.PUBLIC | Modifier.FINAL,
                                                     profileHolder.newInstance(new This(classDecl.getType())));
        classDecl.add(profileHolderField);

        // The lifecycle methods are created here, but ItemGenerationContext takes them in the
        // order stop, start, resume, suspend.
        MethodDecl startMethod = overrideLifeCycle("start");
        MethodDecl resumeMethod = overrideLifeCycle("resume");
        MethodDecl suspendMethod = overrideLifeCycle("suspend");
        MethodDecl stopMethod = overrideLifeCycle("stop");

        itemGenCtxt = new ItemGenerationContext(this, classDecl, profileHolder, profileHolderField, stopMethod,
                                                startMethod, resumeMethod, suspendMethod, this.typeBindings);
    }

    /**
     * Errors of operators without an error port of their own go to the module's error input
     * stream, else to its error output stream (which hands them on as tuples); a module without
     * either keeps {@link Module#reportError}, which raises them to the enqueuer.
     */
    private void generateReportError() {
        // The error output stream is the default; any error input stream replaces it, and when
        // there are several, the last one in stream order wins.
        Stream target = app.getErrorOutputStream();
        for (Stream s : app.getStreams()) {
            if (s.isErrorStream() && s.isInputStream()) {
                target = s;
            }
        }
        if (target != null) {
            MethodDecl m = MethodDecl.override(Module.class, "reportError", EvalException.class);
            // Calls the error stream method of the target's StreamGen, found through GEN_KEY;
            // generate must call this only after every stream has its generator.
            m.add(StreamGen.getGen(target).getErrorStreamMethod().call(null, m.getArgs()[0]));
            classDecl.add(m);
        }
    }

    /**
     * Makes a protected no-argument void override whose first statement calls super, so base
     * lifecycle work runs before code that items append.
     */
    private MethodDecl overrideLifeCycle(String name) {
        MethodDecl m = new MethodDecl(name, Modifier.PROTECTED, void.class, new VarDecl[0]);
        m.add(MethodCall._super(name));
        classDecl.add(m);
        return m;
    }

    /**
     * Generates the classes of an application.
     *
     * @param app the typechecked application
     * @param className the type of its main class
     * @param typecheckEnv the environment it was typechecked in
     * @param flags {@link #CHECK_LOCKS}
     * @return the generated classes, ready to compile
     * @throws AppGenerationException if the code cannot be generated
     * @throws TypecheckException if an item fails to typecheck while generating
     */
    public static AppGenResults generate(App app, Type className, TypecheckEnv typecheckEnv, int flags)
            throws AppGenerationException, TypecheckException {
        // Each call gets fresh results and a main-module generator: no type bindings, parent or
        // dispatch descriptor.
        AppGenResults results = new AppGenResults();
        AppGenerator gen = new AppGenerator(app, className, typecheckEnv, results, null, flags, null, null);
        gen.generate();
        return results;
    }

    /**
     * Generates a module built in a test, as a main module of the given type.
     */
    public static AppGenResults generateForTest(EventFlowApplication module, Type type)
            throws AppGenerationException, TypecheckException {
        // Flags 0: the generated code has no lock checks.
        return generate(module, type, module.getTypecheckEnv(), 0);
    }

    /**
     * Generates the main and parallel interfaces for an interface module (with the generators of
     * its streams) and registers them in results.
     */
    public static InterfaceGen createInterfaceGen(AppGenResults results, TypecheckEnv typecheckEnv, App interApp,
                                                  LocatedString fileName) throws AppGenerationException {
        // Interfaces are cached in results by file name, so an interface reached through several
        // implements chains, or from several modules, is generated only once.
        InterfaceGen existing = results.getInterface(fileName.toString());
        if (existing != null) {
            return existing;
        }
        // Both interfaces share a base name taken from the mangled type name, with the suffixes
        // _Main and _Parallel.
        String base = "sb.interfaces." + AppGenUtil.mangle(interApp.getFullyQualifiedTypeName());
        TopClassDecl main = new TopClassDecl(Type.unique(base + "_Main"), Modifier.PUBLIC | Modifier.INTERFACE
                | Modifier.ABSTRACT, null);
        TopClassDecl parallel = new TopClassDecl(Type.unique(base + "_Parallel"), Modifier.PUBLIC | Modifier.INTERFACE
                | Modifier.ABSTRACT, null);
        Map<String, InterfaceStreamGen> streams = new LinkedHashMap<>();
        for (Stream s : interApp.getStreams()) {
            // Callers dispatch to the implementing modules by stream name, so the method is not
            // declared in the interface itself.
            CMethodDecl m = MethodFactory.newDecl(AppGenUtil.getStreamMethodName(s), Modifier.PUBLIC, s.getSchema(), main);
            m.addThrows(EvalException.class);
            // Keyed by stream name, in the order of interApp.getStreams.
            streams.put(s.getName(), new InterfaceStreamGen(m, s.getSchema()));
        }
        List<InterfaceGen> supers = new ArrayList<>();
        for (Item item : interApp.items()) {
            // Each implemented interface is generated first, recursively, so its main and parallel
            // types exist before they are extended here.
            if (item instanceof com.melnodor.sb.runtime.ImplementsItem) {
                App sup = ((com.melnodor.sb.runtime.ImplementsItem) item).getInterface();
                InterfaceGen supGen = createInterfaceGen(results, typecheckEnv, sup, LocatedString.wrap(sup.getFilename()));
                main.addImplements(supGen.getMainInterfaceType());
                parallel.addImplements(supGen.getParallelInterfaceType());
                supers.add(supGen);
            }
        }
        // Registered only after all super interfaces are done.
        InterfaceGen ret = new InterfaceGen(fileName.toString(), main, parallel, streams, supers);
        results.registerInterface(ret);
        return ret;
    }

    /**
     * Marks the type of this module as taken from the cache of module references: the class
     * exists already, so it is not added to the results again.
     */
    public void setCachedModule() {
        cachedModule = true;
    }

    /**
     * Generates the module class (and those of the modules it references) into the results. Runs
     * once.
     */
    public void generate() throws AppGenerationException, TypecheckException {
        // A second call fails at once instead of adding a duplicate set of methods to classDecl.
        if (generated) {
            throw new IllegalStateException("Already generated: " + moduleType);
        }
        // Set before the work, so a generation that throws cannot be retried on the same instance.
        generated = true;
        try {
            // Constants and dynamic variables come first, because every context made by
            // newGenerationContext looks them up.
            defineConstantStorage();
            defineDynamicVariables();

            for (Stream stream : app.getStreams()) {
                // Each stream's generator goes on the stream under GEN_KEY, and its stream, output
                // and optional setter methods are added now; the bodies are filled in
                // generateStreamMethods.
                StreamGen sg = new StreamGen(this, stream);
                stream.setProperty(GEN_KEY, sg);
                streamGens.add(sg);
                classDecl.add(sg.getMethodDecl());
                classDecl.add(sg.getOutputMethodDecl());
                if (sg.getDynamicVariableSetterMethod() != null) {
                    classDecl.add(sg.getDynamicVariableSetterMethod());
                }
            }
            generateReportError();

            // Lock sets get generators before tables and operators are generated.
            for (Item item : app.items()) {
                if (item instanceof LockSet) {
                    item.setProperty(GEN_KEY, new LockSetGen((LockSet) item, classDecl));
                }
            }

            for (Item item : app.items()) {
                QueryTableGen tableGen = createTableGen(item);
                if (tableGen != null) {
                    // Tables are generated at once; the item property holds a TableConsumerGen
                    // that wraps the table generator, not the table generator itself.
                    tableGen.generate();
                    item.setProperty(GEN_KEY, new TableConsumerGen(tableGen));
                }
            }

            for (Operator op : app.getOperators()) {
                // The operator's code generator comes from its typecheck info. Its OperatorGen
                // methods are added to the class before preGenerateSetup, which receives the same
                // methods.
                OpGenerator opgen = op.getTypecheckInfo().createGenerator();
                opgen.setTypecheckEnv(typecheckEnv);
                OperatorGen og = new OperatorGen(this, op, opgen);
                for (CMethodDecl m : og.methods) {
                    classDecl.add(m);
                }
                op.setProperty(GEN_KEY, og);
                opgen.preGenerateSetup(itemGenCtxt, op, og.methods);
                opGenerators.put(op, opgen);
            }
            // The snapshot code asks each operator for its size expression (setupSizeExpr) before
            // the operator is generated: a BSort declares there the size field its code counts in.
            for (OpGenerator opgen : opGenerators.values()) {
                opgen.generateSnapshotMethod(snapshotMethod);
            }

            for (Item item : app.items()) {
                if (item instanceof ModuleReference) {
                    ModuleReference ref = (ModuleReference) item;
                    // Module references get generators after operators have their methods but
                    // before any operator generates code. They share results and flags, so child
                    // module classes land in the same results.
                    item.setProperty(GEN_KEY, new ModuleReferenceGen(ref, itemGenCtxt, typecheckEnv, results, flags));
                }
            }

            // doGenerate runs twice on every operator, and each pass is followed by a full drain
            // of the runnables queued so far.
            for (OpGenerator opgen : opGenerators.values()) {
                opgen.doGenerate();
            }
            runForwardRunnables();
            for (OpGenerator opgen : opGenerators.values()) {
                opgen.doGenerate();
            }
            runForwardRunnables();

            // Stream delivery code and meta data come last, after all operator code is in place.
            generateStreamMethods();
            generateMetaData();
        } catch (RuntimeException e) {
            throw new AppGenerationException(Msg.format("Unable to generate {0}: {1}", app.getFilename(), e.getMessage()), e);
        }

        // The cast holds because the constructor makes a MainClassDecl exactly when parent is
        // null.
        if (parent == null) {
            results.setMainClass((MainClassDecl) classDecl);
        }
        // The type check keeps a module class that is reached through several references from
        // being added twice.
        if (!cachedModule && !results.hasType(classDecl.getType())) {
            results.addCompilableArtifact(classDecl);
        }
    }

    /**
     * @return the generator of a table of the application: tables kept in transactional memory
     *     or on the heap, and tables imported from an input, a container connection or a
     *     referenced module; null for other items and for unbound imported tables
     */
    private QueryTableGen createTableGen(Item item) {
        if (item instanceof ConcreteQueryTable) {
            ConcreteQueryTable table = (ConcreteQueryTable) item;
            // Tables whose storage method is transactional memory get a DTM generator; all others
            // get the heap generator.
            return table.getStorageMethod().isTransactionalMemory() ? new DTMQueryTableGen(itemGenCtxt, table)
                    : new MutableQueryTableGen(itemGenCtxt, table);
        }
        if (item instanceof ImportQueryTable) {
            ImportQueryTable table = (ImportQueryTable) item;
            // An imported table with no source gets no generator and no GEN_KEY property.
            if (table.getTableSource() == null) {
                return null;
            }
            ImportQueryTableGen gen;
            switch (table.getTableSource().getType()) {
                case INPUT:
                    gen = new InputTableGen(itemGenCtxt, table, app);
                    break;
                case CONNECTION:
                    gen = new ConnectionTableGen(itemGenCtxt, table, app);
                    break;
                case SUBMODULE:
                    gen = new SubmoduleTableGen(itemGenCtxt, table, app);
                    break;
                // Source types other than INPUT, CONNECTION and SUBMODULE are skipped in the same
                // way.
                default:
                    return null;
            }
            // the imported table forwards to the table at its source path
            gen.setImplClass(ProxyRuntimeTable.class);
            return gen;
        }
        return null;
    }

    private void runForwardRunnables() {
        // Runnables may add further runnables.
        while (!forwardRunnables.isEmpty()) {
            // Runs a snapshot of the list after clearing it, so a runnable can queue more without
            // a ConcurrentModificationException. Those are run in the next round, until a round
            // adds none.
            List<Runnable> now = new ArrayList<>(forwardRunnables);
            forwardRunnables.clear();
            for (Runnable r : now) {
                r.run();
            }
        }
    }

    /**
     * The constants of the application live in one data class instance, filled at the meta data
     * level.
     */
    private void defineConstantStorage() {
        // Copies the constants into a list of the type ConstantsGen takes.
        List<ConstantNamedSchemaItem> constants = new ArrayList<>();
        for (ConstantItem c : app.getConstants()) {
            constants.add(c);
        }
        // With no constants, constantsGen stays null and the class gets no constants field.
        if (constants.isEmpty()) {
            return;
        }
        constantsGen = new ConstantsGen(this, constants);
        constantsField = new FieldDecl(constantsGen.getConstantDataClassGen().getType(), "constants", Modifier.PUBLIC);
        classDecl.add(constantsField);
        // The field is assigned in the MODULES level init method, from the module's environment
        // and the module itself.
        getInitBlock(InitLevels.Blocks.MODULES).add(
                constantsField.assign(new This(classDecl.getType()),
                                      constantsGen.getConstants(new MethodCall(new This(), "getEnv"), new This())));
    }

    /**
     * Module dynamic variables are fields of the module, set to their initial value at the meta
     * data level; operator dynamic variables likewise, named after their operator.
     */
    private void defineDynamicVariables() {
        for (App.ModuleDynamicVariable v : app.getModuleDynamicVariables()) {
            // Field names are made unique from "dynvar_" plus the variable name.
            CFieldDecl field = new CFieldDecl(v.getReference().getType(), AppGenUtil.mangleUnique("dynvar_" + v.getName()),
                                              Modifier.PUBLIC);
            field.add(classDecl);
            // The field belongs to this module, so references to it go through this module.
            DynamicVariableGen gen = new DynamicVariableGen(field, () -> new This(classDecl.getType()));
            moduleDynamicVariables.put(v.getName(), gen);
        }
        for (Operator op : app.getOperators()) {
            for (OperatorDynamicVariable v : op.getDynamicVariables()) {
                // Operator variable fields are named from "opdynvar_", the operator name and the
                // variable name, then made unique.
                CFieldDecl field = new CFieldDecl(v.getType(), AppGenUtil.mangleUnique("opdynvar_" + op.getName() + "_"
                        + v.getName()), Modifier.PUBLIC);
                field.add(classDecl);
                operatorDynamicVariables.put(v, new DynamicVariableGen(field, () -> new This(classDecl.getType())));
            }
        }
        // The getter is overridden only when the module has its own variables; operator variables
        // never appear in it.
        if (!moduleDynamicVariables.isEmpty()) {
            // clients read the module's variables as one tuple (Module.getDynamicVariables)
            MethodDecl getter = MethodDecl.override(Module.class, "getDynamicVariables");
            classDecl.add(getter);
            VarDecl t = new VarDecl(com.melnodor.sb.Tuple.class, AppGenUtil.mangleUnique("dynvars"),
                    CG.literal(app.getModuleDynamicVariablesSchema()).call("createTuple"));
            getter.add(t);
            GenerationContext gc = newGenerationContext(getter);
            // i follows the order of getModuleDynamicVariables, which the schema's field order
            // must match. With variables a and b where b is null, only setField(0, a) runs and
            // field 1 stays unset.
            int i = 0;
            for (App.ModuleDynamicVariable v : app.getModuleDynamicVariables()) {
                com.melnodor.sb.expr.CValue value = moduleDynamicVariables.get(v.getName()).fieldRef();
                If set = new If();
                gc.push(set.addCondition(Op.NOT(value.nullExpr())))
                    .add(t.call("setField", CG.literal(i++), value.toExternalExpression(gc)));
                gc.add(set);
            }
            getter.add(new Return(t));
        }
        // No variables of either kind means there is no initialization code to write.
        if (moduleDynamicVariables.isEmpty() && operatorDynamicVariables.isEmpty()) {
            return;
        }
        // Initial values are assigned in the OPERATORS level init method. A variable with no
        // initial value keeps its field's default.
        GenerationContext init = newGenerationContext(getInitBlock(InitLevels.Blocks.OPERATORS));
        for (App.ModuleDynamicVariable v : app.getModuleDynamicVariables()) {
            if (v.getInitialValue() != null) {
                moduleDynamicVariables.get(v.getName()).fieldRef().assignFrom(init, v.getInitialValue().calculate(init));
            }
        }
        // HashMap order, so the order of these assignments in the generated code is not fixed.
        for (Map.Entry<OperatorDynamicVariable, DynamicVariableGen> e : operatorDynamicVariables.entrySet()) {
            if (e.getKey().getInitialExpr() != null) {
                e.getValue().fieldRef().assignFrom(init, e.getKey().getInitialExpr().calculate(init));
            }
        }
    }

    /**
     * Fills the methods of the streams: the stream method hands the tuple to the targets that are
     * connected to the stream at run time (container connections, dequeuers); the dynamic
     * variable setter sets the variables that the stream updates.
     */
    private void generateStreamMethods() {
        for (StreamGen sg : streamGens) {
            Stream stream = sg.getStream();
            // Both the stream method and the output method hand their tuple on to runtime
            // connections.
            deliverToConnections(stream, sg.getMethodDecl());
            deliverToConnections(stream, sg.getOutputMethodDecl());

            CMethodDecl setter = sg.getDynamicVariableSetterMethod();
            if (setter != null) {
                GenerationContext sctx = newGenerationContext(setter.getBody());
                // Defines the stream's fields in the setter context so that setter expressions can
                // read the incoming tuple.
                setter.defineFields(sctx, stream);
                for (App.ModuleDynamicVariable v : app.getModuleDynamicVariables()) {
                    // Streams are compared by identity; only variables whose setter stream is this
                    // one, and that have a setter expression, are assigned.
                    if (v.getSetterStream() == stream && v.getSetterExpr() != null) {
                        moduleDynamicVariables.get(v.getName()).fieldRef().assignFrom(sctx, v.getSetterExpr().calculate(sctx));
                    }
                }
                for (Map.Entry<OperatorDynamicVariable, DynamicVariableGen> e : operatorDynamicVariables.entrySet()) {
                    if (e.getKey().getSetterStream() == stream && e.getKey().getSetterExpr() != null) {
                        e.getValue().fieldRef().assignFrom(sctx, e.getKey().getSetterExpr().calculate(sctx));
                    }
                }
            }
        }
    }

    /** Fills m to hand its tuple to each target connected to the stream at run time. */
    private void deliverToConnections(Stream stream, CMethodDecl m) {
        GenerationContext body = m.getBody();
        Expr dc = m.getInputArgs().getDataClassInstance(body);
        // Generated as Iterator targets = getStreamConnections(name,
        // RAW).getStreamTargets().iterator(), where the name is first turned into a valid
        // identifier.
        VarDecl it = new VarDecl(Iterator.class, AppGenUtil.mangleUnique("targets"),
                new MethodCall(new This(), "getStreamConnections", CG.literal(Util.forceValidIdentifier(stream.getName())),
                               CG.enumRef(CaptureTransformStrategy.RAW))
                        .call("getStreamTargets").call("iterator"));
        body.add(it);
        While loop = new While(it.call("hasNext"));
        body.add(loop);
        // Each target is cast to StreamTarget and receives the same data class instance, in the
        // iterator's order.
        loop.add(it.call("next").cast(StreamTarget.class).call("enqueue", dc));
    }

    private void generateMetaData() {
        // Stream info calls are added first, then each operator writes its meta data into the meta
        // data init method.
        for (StreamGen sg : streamGens) {
            sg.addStreamInfoCall(sg.getStream());
        }
        for (OpGenerator opgen : opGenerators.values()) {
            opgen.generateInitMetaDataMethod(getInitMetaDataField(), getInitMetaDataMethod());
        }
    }

    public App getApp() {
        return app;
    }

    public TopClassDecl getClassDecl() {
        return classDecl;
    }

    /** Same as {@link #getClassDecl()}: the class of the module. */
    public ClassDecl getModuleClass() {
        return classDecl;
    }

    public ItemGenerationContext getItemGenCtxt() {
        return itemGenCtxt;
    }

    /**
     * @return the generator of the referencing application, null for a main module
     */
    public AppGenerator getParentGenerator() {
        return parent;
    }

    public boolean isMainModule() {
        return parent == null;
    }

    /**
     * Bit test: flags 1 gives true and flags 0 gives false.
     */
    public boolean isCheckLocksEnabled() {
        return (flags & CHECK_LOCKS) != 0;
    }

    /** Stream calls go through the event flow debugger when the application was parsed for debugging. */
    public boolean isEventFlowDebuggerEnabled() {
        // False when the app has no parse context.
        return app.getAppParseContext() != null && app.getAppParseContext().isAppDebuggingEnabled();
    }

    /**
     * @return the cache of the types generated for module references
     */
    public ArtifactCache<Type> getModuleReferenceTypeCache() {
        return MODULE_REFERENCE_TYPES;
    }

    /**
     * @return the initialization method of the level
     */
    public IStmtContainer getInitBlock(InitLevels.Blocks blockid) {
        // Every level has a method from the constructor, so this is null only for a level outside
        // Blocks.
        return initMethods.get(blockid);
    }

    public MethodDecl getInitMetaDataMethod() {
        return initMethods.get(InitLevels.Blocks.METADATA);
    }

    /**
     * @return a reference to the module's meta data, to register streams and operators into
     */
    public FieldRef getInitMetaDataField() {
        // A new reference to the field metaData of this module on each call.
        return new FieldRef(new This(), "metaData");
    }

    /**
     * Operators kept in transactional memory keep their state in the module class too: the
     * transactional store of the host is reached through the module.
     */
    public ClassDecl getTransactionalMemoryClass() {
        // The module object itself is the holder of transactional memory state; both methods
        // return it.
        return classDecl;
    }

    public Expr getTransactionalMemoryFieldRef() {
        return new This(classDecl.getType());
    }

    /** Code run after all items have their generators (see the class comment). */
    public void addForwardRunnable(Runnable runnable) {
        forwardRunnables.add(runnable);
    }

    /**
     * Adds a check that the current thread holds the module lock.
     * @param label names the checked code in the error
     */
    public void addLockCheck(IStmtContainer block, String label) {
        // Generated as if (!getLock().isHeldByCurrentThread()) throw new
        // IllegalStateException(label + ": module lock not held"); the label is fixed at
        // generation time.
        If check = new If();
        block.add(check);
        Block notHeld = check.addCondition(Op.NOT(new MethodCall(new This(), "getLock").call("isHeldByCurrentThread")));
        notHeld.add(new Throw(new New(IllegalStateException.class, CG.literal(label + ": module lock not held"))));
    }

    /**
     * @return a context in the block, owned by the module class, with the constants and module dynamic variables defined
     */
    public GenerationContext newGenerationContext(IStmtContainer block) {
        return newGenerationContext(block, classDecl);
    }

    public GenerationContext newGenerationContext(IStmtContainer block, ClassDecl clazz) {
        // The module expression is always a qualified this of the module class, so code generated
        // into another class declaration, such as an inner class, still reaches the module.
        GenerationContext ctxt = new GenerationContext(block, clazz);
        ctxt.setModule(new This(classDecl.getType()));
        defineConstants(ctxt);
        defineModuleDynamicVariables(ctxt);
        return ctxt;
    }

    /** Defines the constants of the application in the context. */
    public void defineConstants(GenerationContext ctxt) {
        if (constantsGen != null) {
            // Constants are read from the constants field of this module.
            constantsGen.defineConstants(ctxt, constantsField.ref(new This(classDecl.getType())));
        }
    }

    /** Defines the constants of this (the parent) application, reached from a child module. */
    public void defineConstantsAsParent(GenerationContext ctxt, Expr childModule) {
        if (constantsGen != null) {
            // The parent's constants field is reached through the child's getParent(), cast to
            // this class.
            constantsGen.defineConstantsAsParent(ctxt, constantsField.ref(parentModule(childModule)));
        }
    }

    public void defineModuleDynamicVariables(GenerationContext ctxt) {
        for (App.ModuleDynamicVariable v : app.getModuleDynamicVariables()) {
            // Assumes defineDynamicVariables has already run; every module variable must have an
            // entry.
            ctxt.defineField(app.getModuleDynamicVariableHandle(), v.getName(),
                             moduleDynamicVariables.get(v.getName()).fieldRef());
        }
    }

    public void defineModuleDynamicVariablesAsParent(GenerationContext ctxt, Expr childModule) {
        // Each variable is read from the child's parent module, cast to this class.
        Expr p = parentModule(childModule);
        for (App.ModuleDynamicVariable v : app.getModuleDynamicVariables()) {
            ctxt.defineField(app.getModuleDynamicVariableHandle(), v.getName(),
                             moduleDynamicVariables.get(v.getName()).fieldRef(p));
        }
    }

    public void defineOperatorDynamicVariables(GenerationContext ctxt, Operator op) {
        for (OperatorDynamicVariable v : op.getDynamicVariables()) {
            DynamicVariableGen gen = operatorDynamicVariables.get(v);
            // Variables with no generator in this module are skipped.
            if (gen != null) {
                ctxt.defineField(v.getTupleFieldRef().getTupleHandle(), v.getName(), gen.fieldRef());
            }
        }
    }

    private Expr parentModule(Expr childModule) {
        // Generated as ((ThisModule) child.getParent()); the cast fails at run time if the parent
        // is not this module's class.
        return new MethodCall(childModule, "getParent").cast(classDecl.getType());
    }

    @Override
    public String toString() {
        return "AppGenerator(" + moduleType + ")";
    }
}
