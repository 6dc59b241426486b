/*
 * Compiles a module reference's sub-app into one generated module class and supplies the dispatch
 * blocks that wire its outputs back into the containing app. The constructor picks the module
 * type: for an EventFlowApplication sub-app it consults the app generator's module-reference type
 * cache, keyed on the sub-app's IR XML, schema bindings, port names and schemas and error targets;
 * otherwise it uses a new nested type named after the mangled reference name. It then runs an
 * AppGenerator for the sub-app with that type. The two dispatch blocks come through the setters
 * and must be set before generateModuleReferenceOutputStream runs, because that method passes them
 * to ModuleReferenceGen as they are.
 */
package com.melnodor.sb.appgen.modulerefgen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.AppGenResults;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.AppGenerationException;
import com.melnodor.sb.appgen.AppGenerator;
import com.melnodor.sb.appgen.CaptureManagerGen;
import com.melnodor.sb.appgen.IStreamGen;
import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.codegen.cg.IAssignable;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.eventflow.EventFlowApplication;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.InputPort;
import com.melnodor.sb.runtime.ModuleReference;
import com.melnodor.sb.runtime.Port;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.LocatedString;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class OneTypeModuleDecl extends ModuleDeclGen {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(OneTypeModuleDecl.class);
	
	/** The module type generated for the sub-app. */
	private final Type moduleType;
	
	/**
	 * Block whose dispatch instance ModuleReferenceGen uses when building a StreamTargetGen and
	 * whose container receives target registration at module init time.
	 */
	private ModuleDispatchBlock moduleDispatchBlock;
	
	/**
	 * Block used at stream setup time; its dispatch instance's getStreamConnections list receives
	 * the created stream targets.
	 */
	private ModuleDispatchBlock streamDispatchBlock;
	

	OneTypeModuleDecl(ModuleReferenceGen moduleReferenceGen, TypecheckEnv typecheckEnv, AppGenResults generatedResults, int passThroughFlags) throws TypecheckException, AppGenerationException {
		super(moduleReferenceGen);
		
		
		/*
		 * Compile the module's subapp:
		 */
		
		ModuleReference moduleReference = moduleReferenceGen.getModuleReference();
		final ItemGenerationContext itemGenCtxt = moduleReferenceGen.getItemGenCtxt();
		
		final ClassDecl containingModuleClazz = moduleReferenceGen.getContainingModuleClazz();
		
		// Only EventFlow sub-apps take part in caching, since the cache key is built from their
		// getAppIrXML representation.
		boolean tryToCache = moduleReference.getSubApp() instanceof EventFlowApplication;    
		
		// At first, we assume we have a cache hit. However, if we miss the cache and generate a type, we set this back to "false".
		AtomicBoolean isTypeFromCache = new AtomicBoolean(true);
		
		// Computed on every path: the supplier returns it on a cache miss, the non-cached branch
		// uses it directly, and the debug log prints it next to a cached type.
		Type moduleTypeIfNotCached = getNestedModuleType(containingModuleClazz.getType(), AppGenUtil.mangle(moduleReference.getName()));
		
		
		if (tryToCache) {

			EventFlowApplication subEventFlowApp = (EventFlowApplication) moduleReference.getSubApp();
			
			String moduleRepresentationPart = subEventFlowApp.getAppIrXML();
			CapturedSchemas capturedSchemasPart = new CapturedSchemas(moduleReference.getSchemaBindings());
			
			List<String> inputNames = moduleReference.getInputs().stream().map(Port::getName).collect(Collectors.toList());
			List<Schema> inputSchemas = moduleReference.getInputs().stream().map(InputPort::getSchema).collect(Collectors.toList());
			List<String> outputNames = moduleReference.getOutputs().stream().map(Port::getName).collect(Collectors.toList());
			// Output ports with no attached stream add null, so outputSchemas stays index-aligned
			// with outputNames.
			List<Schema> outputSchemas = moduleReference.getOutputs().stream().map((p) -> p.getStream() == null ? null : p.getStream().getSchema()).collect(Collectors.toList());
						
			// Stays null when there is no error port, which differs in the key from an empty list
			// for an error port with no targets.
			List<String> errorTargets = null;
			if (moduleReference.getErrorPort() != null)
			{
				// Map the error port's targets to the names of their streams.
				errorTargets = moduleReference.getErrorPort().getStream().getTargets()
												.stream()
												.map((target) -> target.getStream().getName())
												.peek(
													 (streamName) -> 
													 {
														 assert streamName != null : "Null stream name: " + moduleReference.getName();
													 })
													.collect(Collectors.toList());
														
			
			}
			
			// The flag is cleared only if the cache calls the supplier; in that case the fresh
			// nested type is returned. If the supplier is not called, the flag stays true and the
			// returned type counts as a hit.
			moduleType = itemGenCtxt.getAppgen().getModuleReferenceTypeCache()
					.getOrCompute(
							() -> 
								{ 
									isTypeFromCache.set(false); 
									
									return moduleTypeIfNotCached;
								}, 
							capturedSchemasPart, 
							moduleRepresentationPart, 
							inputNames, inputSchemas, 
							outputNames, outputSchemas,
							errorTargets);
		} else {
			
			moduleType = moduleTypeIfNotCached;
		}
		
		AppGenerator subAppGenerator = new AppGenerator(
				moduleReference.getSubApp(),
				moduleType,
				typecheckEnv,
				generatedResults,
				moduleReference.getSchemaBindings(),
				passThroughFlags,
				itemGenCtxt.getAppgen(),
				moduleReference.getParallelDescriptor());
		// tryToCache is checked too because isTypeFromCache starts true and is never cleared on
		// the non-cached path.
		if (tryToCache && isTypeFromCache.get()) {
			// Marked before generate() so the sub-app generator knows the type came from the
			// cache.
			subAppGenerator.setCachedModule();
			LOGGER.debug("Module CACHED: {} (was: {})", moduleType, moduleTypeIfNotCached);
		} else {
			LOGGER.debug("Module NOT CACHED: {}", moduleType);
		}
		
		
		subAppGenerator.generate();
	}
	
	/**
	 * Generates code in the given context that creates a new module from our
	 * type and assigns it to the assignTo variable.
	 * 
	 * @param container The initialization block or constructor
	 * @param assignTo The expression to assign the new module to, perhaps IStreamHandler.module or an array access
	 * @param moduleName The name to be given to the module
	 */
	protected void generateNewModule(IStmtContainer container, Expr assignTo, Expr moduleName) {
		ModuleReference moduleReference = getModuleReferenceGen().getModuleReference();
		ItemGenerationContext itemGenCtxt = getModuleReferenceGen().getItemGenCtxt();
		
		// The new module gets the environment from getEnv, the given name, the containing module
		// as this, and a capture manager whose code is emitted into the same container.
		New newModule = new New(moduleType,
				new MethodCall(new This(), "getEnv"),
				moduleName,
				new This(),
				CaptureManagerGen.makeCaptureManager(
					new GenerationContext(container, itemGenCtxt.getContainingModule()),
					moduleReference,
					moduleReference.getSubApp(),
					new This()));
		// The target must be assignable, e.g. a field or an array element, because the new module
		// is stored in it first.
		assert(assignTo instanceof IAssignable);
		container.add(((IAssignable)assignTo).assign(newModule));
		// addModule is emitted after the assignment so that it reads the module just stored in
		// assignTo.
		container.add(new MethodCall(new This(), "addModule", assignTo));
	}
	
	@Override
	void generateModuleReferenceOutputStream(Stream streamInThisApp, LocatedString nameInModule) {
		// The stream is looked up in the sub-app by its inner name; the outer stream's null check
		// happens in ModuleReferenceGen.
		Stream streamInSubApp = getModuleReferenceGen().getModuleReference().getSubApp().getStream(nameInModule);
		getModuleReferenceGen().generateModuleReferenceOutputStream(moduleDispatchBlock, streamDispatchBlock, streamInThisApp, streamInSubApp);
	}

	@Override
	public IStreamGen getStreamGen(String streamName) {
		// ModuleReferenceGen.consumeStream treats a null result as an input port with nothing to
		// feed and emits no code for it.
		return (IStreamGen)AppGenUtil.getGen(getModuleReferenceGen().getModuleReference().getSubApp().getStream(streamName));
	}

	@Override
	public ModuleDispatchBlock getModuleInitBlock() {
		return moduleDispatchBlock;
	}

	@Override
	public ModuleDispatchBlock getStreamInitBlock() {
		return streamDispatchBlock;
	}
	
	public void setModuleDispatchBlock(ModuleDispatchBlock moduleDispatchBlock) {
		this.moduleDispatchBlock = moduleDispatchBlock;
	}
	
	public void setStreamDispatchBlock(ModuleDispatchBlock streamDispatchBlock) {
		this.streamDispatchBlock = streamDispatchBlock;
	}
}
