/*
 * Generates code for a module reference whose target is an interface with several named concrete
 * implementations, one instance of each. The constructor generates a class per extension-point
 * sub-app under a nested type name, records it in insertion order, adds a lookup map field, and
 * finds the interface generator from the results or by resolving the implemented module.
 * generateInitialAssignment must run before the stream and block methods: it stores both blocks
 * and creates every instance field. Output streams are then wired per instance, pairing sub-apps
 * with those fields by iteration position.
 */
package com.melnodor.sb.appgen.modulerefgen;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.AppGenResults;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.AppGenerationException;
import com.melnodor.sb.appgen.AppGenerator;
import com.melnodor.sb.appgen.CaptureManagerGen;
import com.melnodor.sb.appgen.IStreamGen;
import com.melnodor.sb.appgen.InterfaceGen;
import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Cast;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.FieldRef;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.NewArray;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.ModuleReference;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.StreamTarget;
import com.melnodor.sb.util.LocatedString;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Function;

/**
 * The mangled code for a module reference when there is an interface
 */
public class InterfaceModuleDecl extends ModuleDeclGen {
    /** Generator for the interface that the module reference implements */
    private final InterfaceGen inter;
    /**
     * Instance name to generated nested type; the LinkedHashMap keeps the constructor's insertion
     * order, which fixes each instance's array index and field number.
     */
    private final LinkedHashMap<String, Type> concreteTypes = new LinkedHashMap<String, Type>();
    private final FieldDecl lookupMap;
    /**
     * Builds a reference to the lookup map field on any given module expression, so callers can
     * reach another module's map, not only this one's.
     */
    private final Function<Expr, FieldRef> lookupMapRefFunction;
    /**
     * One field per concrete instance, in concreteTypes order; null until
     * generateInitialAssignment runs, and rebuilt on each call.
     */
    private List<VarDecl> typedInitializationDecls;
    //set by generateInitialAssignment
    private GenerationContext moduleInitBlock, streamInitBlock;

    InterfaceModuleDecl(ModuleReferenceGen referenceGen, TypecheckEnv typecheckEnv, AppGenResults genResults, int passThroughFlags)
            throws AppGenerationException, TypecheckException {
        super(referenceGen);

        ModuleReference mr = getModuleReferenceGen().getModuleReference();
        ClassDecl containingModuleClazz = getModuleReferenceGen().getContainingModuleClazz();
        ItemGenerationContext itemGenCtxt = getModuleReferenceGen().getItemGenCtxt();

        // Counter giving each nested type a distinct suffix, so two implementations get suffixes
        // _0 and _1.
        int i = 0;
        //create the lookup field for accessing the submodule instances by the name assigned in
        //the module reference
        lookupMap = new FieldDecl(HashMap.class, AppGenUtil.mangle(mr.getName()) + "_lookup", Modifier.FINAL, new New(HashMap.class));
        containingModuleClazz.add(lookupMap);
        lookupMapRefFunction = moduleExpr -> new FieldRef(moduleExpr, lookupMap.getName());

        for (final String instanceName : mr.getExtensionPointSubApps().keySet()) {
            App subApp = mr.getExtensionPointSubApps().get(instanceName);
            // Nested under the lowercased enclosing class name; if lowercasing changes nothing,
            // "_pkg" is appended to avoid clashing with the class itself.
            Type moduleType = getNestedModuleType(containingModuleClazz.getType(), AppGenUtil.mangle(mr.getName()) + "_" + i);
            concreteTypes.put(instanceName, moduleType);

            // Each implementation is generated as its own app class, sharing this reference's
            // schema bindings and parallel descriptor.
            AppGenerator subAppGenerator = new AppGenerator(subApp, moduleType, typecheckEnv, genResults, mr.getSchemaBindings(),
                    passThroughFlags, itemGenCtxt.getAppgen(), mr.getParallelDescriptor());
            subAppGenerator.generate();
            i++;
        }

        String fileName = mr.getFileName();
        // An interface already generated for this file is reused; otherwise the implemented module
        // is resolved from the owner app's parse context and a new generator is made.
        InterfaceGen tempInter = genResults.getInterface(fileName);
        if (tempInter == null) {
            App owner = mr.getOwnerApp();
            try {
                App interApp = owner.getAppParseContext().resolveModuleForImplement(LocatedString.wrap(fileName), owner.getModuleParseContext(), null);
                tempInter = AppGenerator.createInterfaceGen(genResults, typecheckEnv, interApp, LocatedString.wrap(fileName));
            }
            catch (StreamBaseException e) {
                // Resolution failures surface as generation errors, not as StreamBase exceptions.
                throw new AppGenerationException(e);
            }
        }
        inter = tempInter;
    }

    public LinkedHashMap<String, Type> getConcreteTypes() {
        return concreteTypes;
    }

    public FieldDecl getLookupMap() {
        return lookupMap;
    }

    public FieldRef getRefToLookupMap(Expr moduleExpr) {
        return lookupMapRefFunction.apply(moduleExpr);
    }

    /**
     * Produces a cast of lookupMap.get(name) to StreamTarget; an unknown name yields null from the
     * map, which the cast passes through.
     */
    public Expr getDispatch(Expr moduleExpr, Expr stringDispatch) {
        return new Cast(StreamTarget.class,
                getRefToLookupMap(moduleExpr).call("get", stringDispatch));
    }

    @Override
    void generateInitialAssignment(GenerationContext moduleInitBlock, GenerationContext streamInitBlock) {
        // Saved so getModuleInitBlock, getStreamInitBlock and output stream wiring can use them
        // later.
        this.moduleInitBlock = moduleInitBlock;
        this.streamInitBlock = streamInitBlock;
        typedInitializationDecls = new ArrayList<>();

        // Build an instance for each submodule in this module reference

        ModuleReference mr = getModuleReferenceGen().getModuleReference();
        ClassDecl containingModuleClazz = getModuleReferenceGen().getContainingModuleClazz();
        ItemGenerationContext itemGenCtxt = getModuleReferenceGen().getItemGenCtxt();

        String declName = AppGenUtil.getModuleRefFieldName(mr);
        // The array length is a literal taken at generation time, e.g. two implementations give
        // new Module[2].
        setModuleDecl(new FieldDecl(com.melnodor.sb.runtime.Module[].class, declName, Modifier.PRIVATE, new NewArray(com.melnodor.sb.runtime.Module.class, CG.literal(concreteTypes.size()))));
        containingModuleClazz.add(getModuleDecl());

        //create the capture manager as a local variable, passed as the last argument to each new instance
        Expr captureManagerExpr = CaptureManagerGen.makeCaptureManager(new GenerationContext(moduleInitBlock, itemGenCtxt.getContainingModule()), mr, mr.getSubApp(), new This());
        // One capture manager local is created first and shared as the last constructor argument
        // of every instance.
        VarDecl captureManager = new VarDecl(CaptureManager.class, null, captureManagerExpr);
        moduleInitBlock.add(captureManager);

        int i = 0;
        for (final String instanceName : concreteTypes.keySet()) {
            //create new instance of Module concrete type
            //create list of arguments from the description of constructor New
            Type concreteType = concreteTypes.get(instanceName);
            // Each instance is named "<reference>.<instance>", e.g. reference "r" and instance "a"
            // give "r.a".
            New newModule = new New(concreteType, moduleInitBlock.getRuntimeEnv(), CG.literal(mr.getName() + "." + instanceName), new This(), captureManager.ref());

            // A separate typed field keeps a direct handle to this instance, later used for
            // per-instance stream wiring.
            FieldDecl typedDecl = new FieldDecl(com.melnodor.sb.runtime.Module.class, AppGenUtil.mangleUnique("moduleInstance_" + i), Modifier.PRIVATE);
            containingModuleClazz.add(typedDecl);
            moduleInitBlock.add(typedDecl.assign(newModule));
            typedInitializationDecls.add(typedDecl);
            // Slot i matches the iteration position in concreteTypes, so array order follows
            // insertion order.
            moduleInitBlock.add(getModuleDecl().arrayElement(CG.literal(i)).assign(typedDecl));
            // Also registers the new instance with the containing module.
            moduleInitBlock.add(new MethodCall(new This(), "addModule", typedDecl));

            i++;
        }
    }

    /**
     * @return the count of how many submodules are in the module reference
     */
    @Override
    public Expr getParallelInstanceCount() {
        // Equals concreteTypes.size(), since both come from the same extension-point key set.
        return CG.literal(getModuleReferenceGen().getModuleReference().getExtensionPointSubApps().size());
    }

    @Override
    void generateModuleReferenceOutputStream(final Stream streamInThisApp, final LocatedString nameInModule) {
        //for each submodule, generate a connection between outStream in this module reference and like named stream in submodule
        int i = 0;
        for (App subApp : getModuleReferenceGen().getModuleReference().getExtensionPointSubApps().values()) {
            // Relies on values() iterating in the same order as the key set used to fill
            // concreteTypes; otherwise a stream would wire to the wrong instance.
            Expr typedModuleInstance = typedInitializationDecls.get(i);
            Stream streamInSubApp = subApp.getStream(nameInModule);

            // Unlike a broadcast loop, each dispatch block targets exactly one typed instance.
            ModuleDispatchBlock moduleDispatchBlock = new SingleModuleDispatchBlock(moduleInitBlock, typedModuleInstance);
            ModuleDispatchBlock streamDispatchBlock = new SingleModuleDispatchBlock(streamInitBlock, typedModuleInstance);
            getModuleReferenceGen().generateModuleReferenceOutputStream(moduleDispatchBlock, streamDispatchBlock, streamInThisApp, streamInSubApp);
            i++;
        }
    }

    @Override
    IStreamGen getStreamGen(String streamName) {
        // Stream types come from the interface, so every implementation is treated alike.
        return inter.getInterfaceStreamGen(streamName);
    }

    @Override
    GenerationContext getModuleInitBlock() {
        // Null until generateInitialAssignment has run.
        return moduleInitBlock;
    }

    @Override
    public GenerationContext getStreamInitBlock() {
        // Null until generateInitialAssignment has run.
        return streamInitBlock;
    }

}
