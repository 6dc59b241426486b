package com.melnodor.sb.appgen.modulerefgen;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.AppGenResults;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.AppGenerationException;
import com.melnodor.sb.appgen.IStreamConsumer;
import com.melnodor.sb.appgen.IStreamGen;
import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.appgen.StreamGen;
import com.melnodor.sb.appgen.modulerefgen.dispatchgen.BroadcastDispatcher;
import com.melnodor.sb.appgen.modulerefgen.dispatchgen.NameDispatcher;
import com.melnodor.sb.appgen.modulerefgen.dispatchgen.NumericalKeyDispatcher;
import com.melnodor.sb.appgen.modulerefgen.dispatchgen.RoundRobinDispatcher;
import com.melnodor.sb.appgen.modulerefgen.dispatchgen.SingletonDispatcher;
import com.melnodor.sb.appgen.modulerefgen.dispatchgen.StreamDispatchGen;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.cmethoddecl.CMethodCallSite;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.cmethoddecl.MethodFactory;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.FieldTransformerGen;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.mapper.FieldMapStrategy;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.ImportQueryTable;
import com.melnodor.sb.runtime.InitLevels;
import com.melnodor.sb.runtime.InputPort;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.ModuleReference;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.StreamTarget;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Pair;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Generates the code for one module reference. The constructor does all the work: it declares the
 * module, builds one dispatcher per dispatching port descriptor, and emits the init code and
 * output wiring.
 */
public class ModuleReferenceGen implements IStreamConsumer {
	/** The module reference we are generating. */
	private final ModuleReference moduleReference;
	
	/** The context in which the module reference is being generated. */ 
	private final ItemGenerationContext itemGenCtxt; 
	
	/** The list of dispatchers created based on the dispatch descriptor. */
	private final List<Pair<LocatedString, StreamDispatchGen>> dispatchers =
			new ArrayList<>();
	
	/** The class being generated that contains us. */
	private final ClassDecl containingModuleClazz;
	
	private ModuleDeclGen moduleDeclGen;

	/**
	 * Constructs a ModuleReferenceGen for a particular ModuleReference. This
	 * constructor also generates static module, data classes, methods, etc.
	 * 
	 * @param ref
	 *            The ModuleReference to generate.
	 * @param itemGenCtxt
	 *            The Item Generation Context that has the generated method.
	 * @param typecheckEnv
	 *            The typecheck env (if any)
	 * @param generatedResults
	 *            An AppGenResults instance.
	 * @param passThroughFlags
	 *            One or more flags passed on to the sub-app generator
	 * @throws TypecheckException if the sub-app fails typechecking
	 * @throws AppGenerationException
	 *             if an error occurs during code generation
	 */
	public ModuleReferenceGen(ModuleReference ref, ItemGenerationContext itemGenCtxt, TypecheckEnv typecheckEnv, AppGenResults generatedResults, int passThroughFlags)
			throws TypecheckException, AppGenerationException {
		this.moduleReference = ref;
		this.containingModuleClazz = itemGenCtxt.getContainingModule();
		this.itemGenCtxt = itemGenCtxt;
	
		//module declaration:
		switch (ref.getMultiplicityType()) {
			// moduleDeclGen must be set before setupDispatchers and generate, because both read
			// it. Any other multiplicity type stops generation with a RuntimeException.
			case CONCRETE:
				this.moduleDeclGen = new ConcreteModuleDecl(this, typecheckEnv, generatedResults, passThroughFlags);
				break;
			case SINGLE:
				this.moduleDeclGen = new SingleModuleDecl(this, typecheckEnv, generatedResults, passThroughFlags);
				break;
			case INTERFACE:
				this.moduleDeclGen= new InterfaceModuleDecl(this, typecheckEnv, generatedResults, passThroughFlags);
				break;
			default:
				throw new RuntimeException("Unknown multiplicity type");
		}
	
		// Order matters: generate emits each dispatcher's initial assignment, so the dispatchers
		// list must already be filled.
		setupDispatchers();
		generate();
	}
	
	public ModuleReference getModuleReference() {
		return moduleReference;
	}
	
	public ItemGenerationContext getItemGenCtxt() {
		return itemGenCtxt;
	}
	
	public ClassDecl getContainingModuleClazz() {
		return containingModuleClazz;
	}
	
	public ModuleDeclGen getModuleDeclGen(){
		return moduleDeclGen;
	}
	
	

	/**
	 * Initialize the dispatchers.
	 * @throws TypecheckException if the dispatch type fails typechecking
	 */
	private void setupDispatchers() throws TypecheckException {
		// Only stream dispatch kinds add a dispatcher. Basic input tables, basic outputs and
		// output tables add none, so consumeStream sends nothing to ports that use them.
		for (ModuleDispatchDescriptor.PortDispatchDescriptor port : moduleReference.getParallelDescriptor().getPortDescriptors()) {
			port.visit(new ModuleDispatchDescriptor.PortDispatchVisitor<TypecheckException>(){

				@Override
				public void visitBasicInputTable(ModuleDispatchDescriptor.BasicInputTableDispatch disp) {
				}

				@Override
				public void visitBasicOutput(ModuleDispatchDescriptor.BasicOutputStreamDispatch disp) {
				}

				@Override
				public void visitBasicOutputTable(ModuleDispatchDescriptor.BasicOutputTableDispatch disp) {
					//Nothing to do here - output tables are handled in generateModuleReferenceOutputs
				}

				@Override
				public void visitBroadcast(ModuleDispatchDescriptor.BroadcastStreamDispatch disp) {
					switch (moduleReference.getMultiplicityType()) {
						case CONCRETE:
						case INTERFACE:
							dispatchers.add(new Pair<>(disp.getOuterName(),
									new BroadcastDispatcher(ModuleReferenceGen.this, disp)));
							break;
						// The single-module case uses a singleton dispatcher. Any other unknown
						// type is rejected below.
						case SINGLE:
							//if you 'broadcast' to a single module, broadcasting is the same
							// as sending tuples to that module
							dispatchers.add(new Pair<>(disp.getOuterName(),
									new SingletonDispatcher(ModuleReferenceGen.this, disp)));
							break;
						default:
							throw new RuntimeException("Unknown multiplicity type");
					}
				}

				@Override
				public void visitNumerical(ModuleDispatchDescriptor.NumericalStreamDispatch disp) throws TypecheckException {
					dispatchers.add(new Pair<>(disp.getOuterName(),
							new NumericalKeyDispatcher(ModuleReferenceGen.this, disp, disp.getKey())));
				}

				@Override
				public void visitRoundRobin(ModuleDispatchDescriptor.RoundRobinStreamDispatch disp) {
					dispatchers.add(new Pair<>(disp.getOuterName(),
							new RoundRobinDispatcher(ModuleReferenceGen.this, disp)));
				}

				@Override
				public void visitSingleton(ModuleDispatchDescriptor.SingletonStreamDispatch disp) {
					dispatchers.add(new Pair<>(disp.getOuterName(),
							new SingletonDispatcher(ModuleReferenceGen.this, disp)));
				}

				@Override
				public void visitName(ModuleDispatchDescriptor.NameStreamDispatch disp) {
					dispatchers.add(new Pair<>(disp.getOuterName(),
							new NameDispatcher(ModuleReferenceGen.this, disp, disp.getKey())));
				}
				
			});
			
		}
	}

	/**
	 * Invoke our dispatcher on the given tuple and connect to
	 * those streams.
	 */
	@Override
	public void consumeStream(InputPort port, GenerationContext genCtxt, Expr module, CMethodArguments inputArgs) {
		
		//find the appropriate dispatchers for the incoming port, or nothing
		//dispatch to the appropriate handlers
		
		IStreamGen genInModule = this.moduleDeclGen.getStreamGen(port.getName());
		// An input with no stream generator inside the module gets no code at all, not even error
		// routing.
		if (genInModule == null) {
			return;
		}

		CMethodDecl method = MethodFactory.newDecl("enqueue", Modifier.PUBLIC, genInModule.getSchema(), containingModuleClazz);

		// Go create a new scope for locals to avoid any leakage.
		genCtxt = genCtxt.push(genCtxt);

		// Now extract the contents of the app-wide tuple into the local scope
		Try tryBlock = new Try();
		// The catch context is pushed before the try body, so the error routing emitted at the end
		// of this method lands in the catch clause, not the body.
		VarDecl err = new VarDecl(EvalException.class);
		GenerationContext catchContext = genCtxt.push(tryBlock.addCatch(err));
		catchContext.setModule(module);

		// Gives the try body a statement that can throw EvalException, so the catch clause has
		// something to catch even when no dispatcher emits a call.
		CGUtil.pretendToThrow(EvalException.class, tryBlock.getBlock());
		genCtxt.add(tryBlock);
		genCtxt = genCtxt.push(tryBlock.getBlock());
		TupleHandle th = port.getStream().getTupleHandle();
		Schema s = port.getStream().getSchema();
		CValue[] values = inputArgs.getCValues();
		assert(values.length == s.getFieldCount());
		// Binds each outer field to its incoming CValue inside the try scope. There must be
		// exactly one value per outer schema field, in field order.
		for (int i = 0; i < values.length; ++i) {
			genCtxt.defineField(th, s.getField(i).getName(), values[i]);
		}

		// Next, map the streams' CValues if necessary
		boolean swizzle = needsFieldMapper(port.getSchema(), genInModule.getSchema());
		CMethodCallSite outargs;
		// When mapping is needed, values are converted to the inner schema. For a hygienic
		// reference, or an inner schema with a capture, CAPTURE_FLAT_TO_RAW is added. A
		// TypecheckException is rethrown unchecked because consumeStream declares no checked exceptions.
		if (swizzle) {
			// the mapper will generate code for any per-field or tuple-wide
			// capture
			try {
				Set<SchemaUtil.CoercionOptions> mapperOptions = EnumSet.noneOf(SchemaUtil.CoercionOptions.class);
				if (this.moduleReference.isHygienic() || SchemaUtil.hasCapture(genInModule.getSchema())) {
					mapperOptions.add(SchemaUtil.CoercionOptions.CAPTURE_FLAT_TO_RAW);
				}
				FieldMapStrategy mapper = FieldMapUtil.map(Location.NOWHERE,
						port.getSchema(), "outer schema",
						genInModule.getSchema(), "inner schema", mapperOptions, moduleReference.getSchemaBindings());
				CValue[] newVals = mapper.generateCValuesFromInput(values, genCtxt);
				outargs = method.createCallSite(genCtxt, newVals);
			} catch (TypecheckException e1) {
				throw new RuntimeException("Fatal generation error", e1);
			}
		} else
			outargs = method.createCallSite(genCtxt, inputArgs);
			

		// Every dispatcher whose inner name equals the port name gets the enqueue call, so several
		// may fire for one port. A dispatch block whose shouldDispatch is false emits nothing.
		for (Pair<LocatedString,StreamDispatchGen> entry : dispatchers) {
			if (entry.getValue().getDispatchDescriptor().getInnerName().toString().equals(port.getName()))   {
				ModuleDispatchBlock dispatchBlock = entry.getValue().generateStreamDispatch(
						genCtxt,
						module);
				if (dispatchBlock.shouldDispatch())
				{
					dispatchBlock.add(outargs.call(dispatchBlock.getGenerationContext(),
							dispatchBlock.getDispatchInstance()));	
				}
			}
		}
	
		// Emitted into the catch context, so an EvalException from the dispatch code is reported
		// against this reference's port index with the outer schema and the original arguments.
		OpGenerator.prepareAndSendError(itemGenCtxt, moduleReference, port
				.getIndex(), catchContext, err, port.getSchema(), inputArgs);
	}
	
	/**
	 * Generates all the outgoing connectors for this stream.
	 */
	/*package*/ void generateModuleReferenceOutputStream(
			ModuleDispatchBlock moduleDispatchBlock,
			ModuleDispatchBlock streamDispatchBlock,
			Stream streamInThisApp, 
			Stream streamInSubApp) {
		
		// An inner output with no matching outer stream is left unconnected.
		if (streamInThisApp == null) { return; }
		
		StreamGen streamGenInSubApp = (StreamGen) AppGenUtil.getGen(streamInSubApp);
		
		assert(streamGenInSubApp != null);		
		
		Schema subAppSchema = streamInSubApp.getSchema();

		DataClassGen thisAppDataClassGen = DataClassCache.createSharedDataClass(
				streamInThisApp.getSchema());
		
		// The moduleInitBlock is for things that are persistent across execution, so we deal with mappers
		// etc here
		IStmtContainer moduleInitBlock = this.moduleDeclGen.getModuleInitBlock();
		// The streamInitBlock is to be executed when setting up the stream route(s)
		// that will be sending us tuples.
		IStmtContainer streamInitBlock = this.moduleDeclGen.getStreamInitBlock();

		
		boolean swizzleFields = needsFieldMapper(streamInThisApp.getSchema(), streamInSubApp.getSchema());
		Expr fieldMapperDecl;

		// Output mapping runs from the inner form back to the outer one with CAPTURE_RAW_TO_FLAT,
		// the reverse of the input side. Without mapping, the target receives a null mapper.
		if (swizzleFields) {
			DataClassGen subAppDataClassGen = DataClassCache.createSharedDataClass(
					subAppSchema);
			
			FieldTransformerGen fieldMapperGen = thisAppDataClassGen.createFieldTransformer(subAppDataClassGen, 
					EnumSet.of(SchemaUtil.CoercionOptions.CAPTURE_RAW_TO_FLAT), moduleReference.getSchemaBindings());

			fieldMapperDecl = fieldMapperGen.New();
		} else {
			fieldMapperDecl = CG.Null;
		}
				
		
		
		
		StreamTargetGen targetGen = new StreamTargetGen(
				this,
				streamInThisApp.getName(),
				fieldMapperDecl,
				CG.BOOL_TRUE,
				moduleDispatchBlock.getDispatchInstance(), 
				streamInSubApp.getName());
		
		// register the target at module init time
		targetGen.register(new This(), moduleInitBlock);

		// then create the target and add it to the sub-app stream's connections
		VarDecl targetDecl = new VarDecl(StreamTarget.class, null, CG.Null);
		streamInitBlock.add(targetDecl);
		Expr handlerInstance = targetGen.create(new This(), 
				streamDispatchBlock.getDispatchInstance(), 
				targetDecl, 
				streamInitBlock);

		// The target is attached to the inner stream's connections under the RAW capture strategy.
		streamInitBlock.add(
				streamDispatchBlock.getDispatchInstance().call("getStreamConnections",
						CG.literal(streamInSubApp.getName()),
						CG.literal(CaptureTransformStrategy.RAW)
						).call("addStreamTarget",
								handlerInstance
						));
	}
	
	/**
	 * Mapping is needed when the field lists differ, and whenever the inner schema has a capture,
	 * even if the fields match.
	 */
	private boolean needsFieldMapper(Schema streamInThisApp, Schema streamInSubApp) {
		boolean swizzleFields = !streamInThisApp.sameFieldsAs(streamInSubApp);

		// there must be a swizzle if the sub-app schema has a capture
		if (SchemaUtil.hasCapture(streamInSubApp))
			swizzleFields=true;
		return swizzleFields;
	}
	
	/**
	 * Generates each outgoing module reference stream.  This merely routes between the app's
	 * portDescriptorMap to the app's ModuleReference inputs
	 * 
	 * @param subApp App that was used to create the module
	 * @throws TypecheckException if the sub-app fails typechecking
	 * @throws AppGenerationException if app generation fails
	 */
	private void generateModuleReferenceOutputs(App subApp) throws TypecheckException, AppGenerationException {
		final App outerApp = itemGenCtxt.getAppgen().getApp();
		// Only basic outputs wire streams here. Output tables are only checked to be import
		// tables, and the input dispatch kinds need nothing on the output side.
		for (ModuleDispatchDescriptor.PortDispatchDescriptor portDescriptor : moduleReference.getPortDescriptorMap().values()) {
			final LocatedString nameInModule = portDescriptor.getInnerName(); 
			final LocatedString nameInThisApp = portDescriptor.getOuterName();
			try {
				portDescriptor.visit(new ModuleDispatchDescriptor.PortDispatchVisitor<StreamBaseException>() {

					@Override
					public void visitBasicInputTable(ModuleDispatchDescriptor.BasicInputTableDispatch disp) {}

					@Override
					public void visitBasicOutput(ModuleDispatchDescriptor.BasicOutputStreamDispatch disp) {
						Stream streamInThisApp = outerApp.getStream(nameInThisApp);
						moduleDeclGen.generateModuleReferenceOutputStream(streamInThisApp, nameInModule);
					}

					@Override
					public void visitBasicOutputTable(ModuleDispatchDescriptor.BasicOutputTableDispatch disp) {
						try {
							final AppQueryTable tableInThisApp = outerApp.getTable(nameInThisApp);
							assert(tableInThisApp instanceof ImportQueryTable);
						} catch (StreamBaseException ex) {
							throw new RuntimeException(ex);
						}
					}

					@Override
					public void visitBroadcast(ModuleDispatchDescriptor.BroadcastStreamDispatch disp) {}
					@Override
					public void visitNumerical(ModuleDispatchDescriptor.NumericalStreamDispatch disp) {}
					@Override
					public void visitRoundRobin(ModuleDispatchDescriptor.RoundRobinStreamDispatch disp) {}
					@Override
					public void visitSingleton(ModuleDispatchDescriptor.SingletonStreamDispatch disp) {}
					@Override
					public void visitName(ModuleDispatchDescriptor.NameStreamDispatch disp) {}
					
				});
			} catch (TypecheckException | AppGenerationException ex) {
				throw ex;
			} catch (StreamBaseException ex) {
				throw new RuntimeException(ex);
			}
		}
		
		// Only when the reference has an error stream: the sub-app's error output is wired to it
		// like any other output.
		if (moduleReference.getErrorStream() != null) {
			Stream itemInModule = subApp.getErrorOutputStream();
			LocatedString nameInModule = itemInModule.getLocatedName();
		
			Stream streamInThisApp = moduleReference.getErrorStream();		
			this.moduleDeclGen.generateModuleReferenceOutputStream(streamInThisApp, nameInModule);		
		}
	
	}

	/**
	 * Generates the initialization code for the module and its dispatchers,
	 * as well as the module reference outputs.
	 * 
	 * @throws TypecheckException if module init or dispatchers fail typechecking
	 * @throws AppGenerationException if app generation fails
	 */
	private void generate() throws TypecheckException, AppGenerationException {
		// this stuff must be done on initialization
		GenerationContext moduleInitBlock = new GenerationContext(
				itemGenCtxt.getInitBlock(InitLevels.Blocks.MODULES),
				itemGenCtxt.getContainingModule());
		GenerationContext streamInitBlock = new GenerationContext(
				itemGenCtxt.getInitBlock(InitLevels.Blocks.STREAMS),
				itemGenCtxt.getContainingModule());
		 

		App subApp = moduleReference.getSubApp();
		

		// The module's own assignment is emitted first, so the dispatcher assignments and output
		// wiring that follow are emitted after it.
		moduleDeclGen.generateInitialAssignment(moduleInitBlock, streamInitBlock);

		for (Pair<LocatedString, StreamDispatchGen> entry : dispatchers) {	
			entry.getValue().generateInitialAssignment(moduleInitBlock, streamInitBlock);
		}
		// Outputs are wired last, after the module and dispatcher init code.
		generateModuleReferenceOutputs(subApp);
	}
}
