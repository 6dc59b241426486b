/*
 * Assembles an in-memory set of modules and interfaces, then parses, checks, generates and
 * compiles the main one. Every AppIrBuilder created here is recorded in allModulesOrInterfaces,
 * starting with the main appBuilder in the constructor. getModuleResolver turns that list into an
 * InMemoryModuleResolver, so module references resolve from memory. The static make and runServer
 * helpers create a builder, let a consumer configure it, then either return it or hand it to
 * SimpleServer. compileModule runs generation and compilation through ThreadUtil, and build turns
 * a failure into an AssertionError.
 */
package com.melnodor.sb.ir.builder;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.AppGenResults;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.AppGenerator;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.eventflow.EventFlowApplication;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.ir.AppIr;
import com.melnodor.sb.ir.BoxIr;
import com.melnodor.sb.ir.TypeMetaDataIr;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.ThreadUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Construct an Event Flow Application from Java code. Designed to be used in tests, and has an API designed in a "builder" style to accommodate that. */
public class EventFlowApplicationBuilder {

    /**
     * Holds the main module first, then named modules and interfaces in the order they are added.
     * Names must be unique, because InMemoryModuleResolver rejects a duplicate fully qualified
     * name.
     */
    private final List<AppIrBuilder> allModulesOrInterfaces = new ArrayList<>();
    private final AppIrBuilder appBuilder = new AppIrBuilder();
    private final TypecheckEnv typecheckEnv = TypecheckEnv.createTestTypecheckEnv();
    private final ModuleParseContext moduleParseContext = new ModuleParseContext(AppGenUtil.TOP_LEVEL_FLAGSET);
    private final ProgressMonitorWithWarnings progressMonitor = ProgressMonitorWithWarnings.nullMonitor();

    private EventFlowApplicationBuilder() {
        // Default name for the main module; makeWithModule(String, ...) and the caller's consumers
        // may replace it later.
        this.appBuilder.withModuleName(EventFlowApplicationBuilder.class.getName());
        this.allModulesOrInterfaces.add(this.appBuilder);
    }

    public static EventFlowApplicationBuilder makeWithModule(String moduleName, Consumer<AppIrBuilder> appIrBuilderConsumer) {
        return new EventFlowApplicationBuilder().withMainModule(
                appIrBuilder -> {
                    // The name is set before the caller's consumer runs, so that consumer can
                    // still rename the module.
                    appIrBuilder.withModuleName(moduleName);
                    appIrBuilderConsumer.accept(appIrBuilder);
                });

    }

    public static EventFlowApplicationBuilder makeWithModule(Consumer<AppIrBuilder> appIrBuilderConsumer) {
        return EventFlowApplicationBuilder.make(builder -> builder.withMainModule(appIrBuilderConsumer));
    }

    public static EventFlowApplicationBuilder make(Consumer<EventFlowApplicationBuilder> eventFlowApplicationConsumer) {
        EventFlowApplicationBuilder eventFlowApplicationBuilder = new EventFlowApplicationBuilder();
        eventFlowApplicationConsumer.accept(eventFlowApplicationBuilder);
        return eventFlowApplicationBuilder;
    }

    public static void runServer(Consumer<EventFlowApplicationBuilder> eventFlowApplicationConsumer, Consumer<SimpleServer> uponStartup) {
        EventFlowApplicationBuilder eventFlowApplicationBuilder = new EventFlowApplicationBuilder();
        eventFlowApplicationConsumer.accept(eventFlowApplicationBuilder);
        // The server is started only after the consumer returns, so it receives the fully
        // configured builder.
        SimpleServer.startServerWithModule(eventFlowApplicationBuilder, uponStartup);
    }

    public static void runServer(Consumer<EventFlowApplicationBuilder> eventFlowApplicationConsumer) {
        runServer(eventFlowApplicationConsumer, simpleServer -> {});
    }

    public static void runModuleOnServer(Consumer<AppIrBuilder> appIrBuilderConsumer, Consumer<SimpleServer> uponStartup) {
        runServer(appBuilder -> appBuilder.withMainModule(appIrBuilderConsumer), uponStartup);
    }

    public static void runModuleOnServer(Consumer<AppIrBuilder> appIrBuilderConsumer) {
        runModuleOnServer(appIrBuilderConsumer, server -> {});
    }

    public ModuleResolver getModuleResolver() {
        // A new resolver is built on every call from the current list, so modules added before a
        // call are visible to it. Two builders with the same fully qualified name make addModule
        // throw IllegalStateException here.
        InMemoryModuleResolver resolver = new InMemoryModuleResolver();
        this.allModulesOrInterfaces.forEach(resolver::addModule);
        return resolver;
    }

    public String getMainModuleName() {
        return this.appBuilder.getFullyQualifiedName();
    }

    private AppIr addNamedModuleOrInterface(final String name, final TypeMetaDataIr.Type type, Consumer<AppIrBuilder> appIrBuilderConsumer) {
        AppIrBuilder appIrBuilder = new AppIrBuilder();
        // The builder is registered before it is configured; the resolver reads its name only when
        // getModuleResolver runs.
        this.allModulesOrInterfaces.add(appIrBuilder);
        appIrBuilder.typeMetaData(name, type);
        appIrBuilderConsumer.accept(appIrBuilder);
        return appIrBuilder.build();
    }

    public AppIr addNamedModule(final String name, Consumer<AppIrBuilder> appIrBuilderConsumer) {
        return addNamedModuleOrInterface(name, TypeMetaDataIr.Type.MODULE, appIrBuilderConsumer);
    }

    public AppIr addInterface(final String name, Consumer<AppIrBuilder> appIrBuilderConsumer) {
        return addNamedModuleOrInterface(name, TypeMetaDataIr.Type.INTERFACE, appIrBuilderConsumer);
    }

    /**
     * Builds a pass-through implementation: the interface's single input stream feeds a Map that
     * copies all input fields, and the Map feeds the single output stream. The asserts require
     * exactly one input and one output stream, and they are checked only when assertions are
     * enabled.
     */
    public AppIr addSimpleImplementation(final String name, final AppIr iface) {
        assert iface.inputStreams().size() == 1 : "Bad input stream size: " + iface.inputStreams().size();
        assert iface.outputStreams().size() == 1 : "Bad output stream size: " + iface.outputStreams().size();
        return addNamedModule(name, appIrBuilder -> {
            AppIr appIr = appIrBuilder.addImplements(iface);
            appIrBuilder.chain(
                    (BoxIr)appIr.inputStreams().get(0),
                    appIrBuilder.addMap("Map", tlb -> tlb.withAll().fromInput()),
                    (BoxIr)appIr.outputStreams().get(0));
        });
    }

    /** Modifies the primary app module associated with this builder */
    public EventFlowApplicationBuilder withMainModule(Consumer<AppIrBuilder> builderConsumer) {
        builderConsumer.accept(this.appBuilder);
        return this;
    }

    /**
     * The resolver is created at this point, so every module added before compilation can be
     * resolved.
     */
    private EventFlowApplication createModule() throws StreamBaseException {
        return new EventFlowApplication(
                this.appBuilder.build(),
                this.appBuilder.getFullyQualifiedName(),
                new AppParseContext(getModuleResolver(), typecheckEnv),
                moduleParseContext,
                false,
                progressMonitor);
    }

    /** Holds the module and its generated results after compilation. */
    public static class ModuleGenResultHolder {
        private final EventFlowApplication module;
        private final AppGenResults moduleGenResults;
        ModuleGenResultHolder(EventFlowApplication module, AppGenResults moduleGenResults) {
            this.module = module;
            this.moduleGenResults = moduleGenResults;
        }

        public EventFlowApplication getModule() {
            return module;
        }

        public AppGenResults getModuleGenResults() {
            return moduleGenResults;
        }
    }

    private ModuleGenResultHolder generateModule() throws StreamBaseException {
        EventFlowApplication module = createModule();
        // Audit errors are checked first. For ordinary errors each stack trace is printed before
        // the exception is thrown, so no code is generated for a module with errors.
        if (!module.getAuditErrors().isEmpty()) {
            throw new StreamBaseException("Module creation had audit errors: " + module.getAuditErrors());
        }
        if (!module.getErrors().isEmpty()) {
            module.getErrors().errors().forEach(e -> e.printStackTrace());
            throw new StreamBaseException("Module creation had errors: " + module.getErrors());
        }

        // The generated type name is the main module's fully qualified name under "test.module.",
        // so a module "a.B" yields "test.module.a.B".
        com.melnodor.sb.codegen.cg.Type type = Type.forName("test.module." + this.appBuilder.getFullyQualifiedName());
        return new ModuleGenResultHolder(module, AppGenerator.generateForTest(module, type));
    }

    public ModuleGenResultHolder compileModule() throws StreamBaseException {
        // Generation and compilation both run inside the block passed to blockingRunInThread, and
        // the holder is returned only after compile completes.
        return ThreadUtil.blockingRunInThread(() -> {
            ModuleGenResultHolder moduleGenResultHolder = generateModule();
            moduleGenResultHolder.getModuleGenResults().compile();
            return moduleGenResultHolder;
        });
    }

    public EventFlowApplication build() {
        try {
            return compileModule().getModule();
        } catch (StreamBaseException e) {
            // Callers get an unchecked failure instead of a checked StreamBaseException, with the
            // original kept as the cause.
            throw new AssertionError("Failed to build module", e);
        }
    }
}
