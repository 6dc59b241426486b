package com.melnodor.sb.appgen;

import com.kabira.ktvm.transaction.DeadlockError;
import com.kabira.platform.annotation.ByReference;
import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.codegen.ObjectPoolGenerator;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Break;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.expr.AnonymousClassInstance;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.FieldRef;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.NewArray;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.Comment;
import com.melnodor.sb.codegen.cg.stmt.Label;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.Box;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Pool;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A rough sketch of a class that creates source code for an Operator. A subclass of this is
 * set up with preGenerateSetup() and then driven by doGenerate(), which generates the forwards
 * pass on its first call and the backwards pass on its second.
 */
public abstract class OpGenerator implements LocatedItem {
   /**
    * Passes run NONE, GENERATING_FORWARDS, GENERATED_FORWARDS, GENERATING_BACKWARDS,
    * GENERATED_BACKWARDS. FAILED can be reached from either generating state, and nothing leaves
    * it.
    */
   private static enum State {
      /**
       * This is a New OpGenerator.
       */
      NONE,
      GENERATING_FORWARDS,
      GENERATED_FORWARDS,
      GENERATING_BACKWARDS,
      GENERATED_BACKWARDS,
      FAILED,
   }
   
   private CMethodDecl[] inputMethods;
   private Operator operator;
   
   private ClassDecl stateClassDecl;
   private Expr stateClassRef;
   
   private State state = State.NONE;
   private FieldDecl inCounts;
   private FieldDecl outCounts;
   /**
    * Set in preGenerateSetup to the EvalException catch block of the last input method.
    */
   private IStmtContainer catchBlock;
   private ItemGenerationContext itemGenCtxt;
   
   /** Fields holding the registered profile method ids, one per input method. */
   private FieldDecl[] timeIDs;
   private TypecheckEnv typecheckEnv;
   private String explanation;
   

   public void setTypecheckEnv(TypecheckEnv typecheckEnv) {
      this.typecheckEnv = typecheckEnv;
   }
   
   @Override
   public String toString() {
      return "OpGenerator [inputMethods=" + Arrays.toString(inputMethods) + ", operator=" + operator + ", state=" + state + ", inCounts=" + inCounts
            + ", outCounts=" + outCounts + ", catchBlock=" + catchBlock + ", itemGenCtxt=" + itemGenCtxt + ", timeIDs=" + Arrays.toString(timeIDs)
            + ", typecheckEnv=" + typecheckEnv + ", explanation=" + explanation + "]";
   }

   /**
    * A clearer way to document a parameter as the index of the operator input port.
    * @param input the input port number.
    * @return the input port number.
    */
   final protected static int INPUT(int input) { return input; }

   /**
    * A clearer way to document a parameter or variable as the index of the operator output port.
    * @param output the output port number.
    * @return the output port number.
    */
   final protected static int OUTPUT(int output) { return output; }
   
   protected void incrementOutputStats(IStmtContainer block, Expr port) {
     // Emits a pre-increment of this port's slot in the operator's output counter array, which has
     // one slot per output port.
     block.add(new Op.PreIncr(outCounts.ref(new This(getClassDecl().getType())).arrayElement(port)));
   }

   /**
    * Enqueue the tuple values from inputArguments into the given output of
    * this operator, asynchronously.
    * @param containingClass ClassDecl containing the methods to call asynchronously.
    * @param genCtxt GenerationContext to use for deserialization, etc.
    * @param port the operator output port to enqueue to
    * @param inputArguments inputArguments to send to the output
    */
   protected void callOutputsAsync(ClassDecl containingClass, GenerationContext genCtxt, int port, CMethodArguments inputArguments) {
      // Output calls are only legal while generateForwards runs, because they emit code into the
      // forwards body.
      if (state != State.GENERATING_FORWARDS) {
         throw new IllegalStateException("Can only invoke callOutputsAsync when generating forwards");
      }
      // A port index equal to or above the output count is rejected at generation time, before any
      // code is emitted.
      if (port >= getOutputCount()) {
         throw new IllegalArgumentException(MessageFormat.format("callOutputsAsync with port index {0}, operator only has {1} ports", 
               port, getOutputCount()));
      }
      // Unlike callOutputs, this emits the output counter straight into genCtxt ahead of the
      // enqueue code, instead of handing it to the stream generator.
      incrementOutputStats(genCtxt, CG.literal(port));

      StreamGen gen = StreamGen.getGen(operator.getOutput(port).getStream());
      StreamGen.QueueGen queueGen = gen.generateQueue(containingClass, new This(itemGenCtxt.getContainingModule().getType()),
                                            CG.BOOL_TRUE, new This(), CG.literal(gen.getStream().getName()),
                                            operator.getParallelDescriptor().getParallelRegionQueueStorageMethod());
      // When the stream's fields match the operator's declared output schema, the input arguments
      // are enqueued unchanged. Otherwise the values are first reordered to match the stream's
      // field order.
      if (gen.getSchema().sameFieldsAs(getTypecheckInfo().getOutputSchema(port))) {
         queueGen.enqueuePassThrough(genCtxt, inputArguments);
      }
      else {
         CValue[] correctedValues = gen.correctValuesOrder(inputArguments.getCValues(), genCtxt, 
               getTypecheckInfo().getOutputSchema(port));
         queueGen.enqueueCopyArgs(genCtxt, correctedValues);
      }
   }
   
   /**
    * Call all the outputs of this operator with these tuple values.
    * @param genCtxt GenerationContext to use for deserialization, etc.
    * @param port the operator output port to start calling from
    * @param values values to send to all the outputs
    * @param valueSchema the Schema describing the <code>values</code>
    */
   final protected void callOutputs(GenerationContext genCtxt, int port, CValue[] values, Schema valueSchema) {
      Block postGenerationBlock = callOutputsBase(port);
      StreamGen gen = StreamGen.getGen(operator.getOutput(port).getStream());
      gen.callCopyArgs(genCtxt, values, valueSchema, CG.BOOL_TRUE, postGenerationBlock);
   }
   
   /**
    * Call all the outputs of this operator with these tuple values.
    * @param genCtxt GenerationContext to use for deserialization, etc.
    * @param port the operator output port to start calling from
    * @param values values to send to all the outputs
    */
   final public void callOutputs(GenerationContext genCtxt, int port, CValue[] values) {
      callOutputs(genCtxt, port, values, getTypecheckInfo().getOutputSchema(port));
   }
   
   /**
    * Call all the outputs of this operator with these tuple values.
    * @param genCtxt GenerationContext to use for deserialization, etc.
    * @param port the operator output port to start calling from
    * @param exprs Expressions to compute values to send to all the outputs
    */
   protected void callOutputs(GenerationContext genCtxt, int port, CExprList exprs) {
      Block postGenerationBlock = callOutputsBase(port);
      CValue[] values = exprs.calculateValues(genCtxt, true);
      StreamGen gen = StreamGen.getGen(operator.getOutput(port).getStream());
      gen.callCopyArgs(genCtxt, values, getTypecheckInfo().getOutputSchema(port), CG.BOOL_TRUE, postGenerationBlock);
   }

   /**
    * Call all the outputs of this operator with these arguments.
    * @param genCtxt GenerationContext to use for deserialization, etc.
    * @param port the operator output port to start calling from
    * @param inputArgs this operator input arguments to pass through to all the outputs
    */
   public void callOutputs(GenerationContext genCtxt, int port, CMethodArguments inputArgs) {
      Block postGenerationBlock = callOutputsBase(port);
      StreamGen gen = StreamGen.getGen(operator.getOutput(port).getStream());
      gen.callPassThrough(genCtxt, inputArgs, getTypecheckInfo().getOutputSchema(port), CG.BOOL_TRUE, postGenerationBlock);
   }

   /**
    * @param port
    * @return A block into which should be put the code to actually send the values
    * to the specified output.
    */
   private Block callOutputsBase(int port) {
      if (state != State.GENERATING_FORWARDS) {
         throw new IllegalStateException("Can only invoke callOutputs when generating forwards");
      }
      if (port >= getOutputCount()) {
         throw new IllegalArgumentException(MessageFormat.format("callOutputs with port index {0}, operator only has {1} ports", 
               port, getOutputCount()));
      }
      // The counter goes into a fresh block that the stream generator receives, so the stream
      // generator decides where the increment lands relative to the downstream calls.
      Block postGenerationBlock = new Block();
      incrementOutputStats(postGenerationBlock, CG.literal(port));
      return postGenerationBlock;
   }
   
   protected void addByReferenceAnnotationIfNeeded(FieldDecl field) {
      // The annotation is added only when the operator's data lives in transactional memory;
      // otherwise the field is left unchanged.
      if (getTypecheckInfo().getDataStorageMethod().isTransactionalMemory()) {
         field.addAnnotation(ByReference.class);
      }
   }


   /**
    * Create a name for some object that will not conflict with other names.
    * @param suffix text that will be appended to a mangled name based on the operator type and name, to ensure no conflicts with other generated names
    * @return the new name
    * @deprecated Use getOperatorScopedName() instead
    */
   @Deprecated
   final public String createName(String suffix) {
      // Type, name and suffix are joined with underscores and then mangled, so the result also
      // differs between operators, unlike getOperatorScopedName.
      return "oplocal_" + AppGenUtil.mangle(operator.getType() + "_" + operator.getName() + "_" + suffix);
   }

   /**
    * Create a name for some object that will not conflict with other names
    * The name returned is unique only within the scope of a single operator.
    * @param suffix text that will be appended to a name based on the operator name, to ensure no conflicts with other generated names
    * @return the new name
    */
   final protected String getOperatorScopedName(String suffix) {
      // The result is not mangled and no separator is inserted: operator "Filter" with suffix
      // "_count" gives "op_Filter_count". The suffix must therefore bring its own separator, and
      // the name is unique only among this operator's names.
      return "op_" + operator.getName() + suffix;
   }


   /**
    * Called once the forwards pass has been generated.
    */
   protected void generateBackwards() { }
   
   /**
    * Generate the forwards stage of this operator.
    */
   abstract protected void generateForwards();
   
   /**
    * @return the name of this operator. Currently the same as the name
    * attribute on the Operator object.
    */
   final protected String getOperatorName() {
      return operator.getName();
   }
   
   /**
    * @return the fully qualified name of the operator (including the application name).
    */
   final protected String getFullyQualifiedOperatorName() {
      // Builds one identifier from the capitalized segments of the application's dotted type name,
      // followed by the capitalized operator name. The parts are joined with no separator and then
      // made Java-safe.
      List<String> values = new ArrayList<String>();
      final String name = operator.getOwnerApp().getFullyQualifiedTypeName();
      // String.split on an empty string returns one empty element, so an empty type name is
      // skipped and only the operator name is used.
      if (!name.isEmpty()) {
         final String[] items = name.split("\\."); // gets names of packages and app separately
         assert items.length > 0 : name;
         
         for (String s : items) {
            values.add(Util.capitalize(s));
         }
      }
      // Here's the actual operator we came looking for
      values.add(Util.capitalize(getOperatorName()));
      
      return Util.makeJavaSafe(Util.join("", values));
   }

   /**
    * @return the ClassDecl that is being generated for the owning module
    */
   final protected ClassDecl getClassDecl() {
      return itemGenCtxt.getContainingModule();
   }
   
   /**
    * @return storage method for the module that owns this operator - SVM or TVM
    */
   public StorageMethod getModuleStorageMethod() {
      return itemGenCtxt.getAppgen().getApp().getModuleStorageMethod();
   }

   
   /**
    * Create a new GenerationContext for the dynamic variables and constants that should
    * be available when generating the given input method.
    * 
    * @param inputMethodIndex the index of the input method for which we are generating
    * @return the GenerationContext that has the constants and dynamic variables defined.
    */
   protected GenerationContext newGenerationContext(int inputMethodIndex) {
      CMethodDecl inputMethod = getInputMethod(inputMethodIndex);
      TupleItem defineFields = operator.getInput(inputMethodIndex);
      GenerationContext ret = newGenerationContextForMethod(inputMethod, defineFields).pushCaptureManager(new This().call("getCaptureManager"));
      Expr modRef = new This(itemGenCtxt.getContainingModule().getType());
      ret.setModule(modRef);
      
      // if this application is embedded, the dynamic variables and constants of the parent application 
      // should be accessible to this module
      AppGenerator appGen = itemGenCtxt.getAppgen();
      if (appGen != null) {
         AppGenerator parent = appGen.getParentGenerator();
         // Parent application constants and dynamic variables become visible only when the parent
         // carries the PUBLIC_STATE annotation. A null appgen or parent adds nothing.
         if (parent != null && parent.getApp().hasAnnotation(App.AppAnnotation.PUBLIC_STATE)) {
            parent.defineConstantsAsParent(ret, modRef);
            parent.defineModuleDynamicVariablesAsParent(ret, modRef);
         }
      }

      return ret;
      
   }

   /**
    * Create a new GenerationContext for the dynamic variables and constants that should
    * be available when generating the given method.
    * 
    * @param methodDecl the method for which we are generating
    * @param defineFields If an argument is specified, then
    * fields from the tuple for that input will be defined as dynamic
    * variables in the method. If <code>null</code> is specified, no fields will be defined.
    * @return the GenerationContext that has the constants and dynamic variables defined.
    */
   public GenerationContext newGenerationContextForMethod(CMethodDecl methodDecl, 
                                                          TupleItem defineFields) {
      return newGenerationContextForMethod(methodDecl, defineFields, new This().call("getCaptureManager"));
   }

   /**
    * Create a new GenerationContext for the dynamic variables and constants that should
    * be available when generating the given method.
    * 
    * @param methodDecl the method for which we are generating
    * @param defineFields If an argument is specified, then
    * fields from the tuple for that input will be defined as dynamic
    * variables in the method. If <code>null</code> is specified, no fields will be defined.
    * @param captureManager the CaptureManager object to use for capturing output
    * @return the GenerationContext that has the constants and dynamic variables defined.
    */
   public GenerationContext newGenerationContextForMethod(CMethodDecl methodDecl, 
                                                          TupleItem defineFields,
                                                          Expr captureManager) {
      GenerationContext genCtxt = methodDecl.getBody().push(methodDecl.getBody()).pushCaptureManager(captureManager);
      methodDecl.defineFields(genCtxt, defineFields);
      itemGenCtxt.getAppgen().defineConstants(genCtxt);
      itemGenCtxt.getAppgen().defineOperatorDynamicVariables(genCtxt, operator);
      itemGenCtxt.getAppgen().defineModuleDynamicVariables(genCtxt);
      genCtxt.setModule(new This(itemGenCtxt.getContainingModule().getType()));
      return genCtxt;
   }
   
   /**
    * Creates a new GenerationContext and defines any dynamic variables for the operator.
    * @param block The BlockContainer to be wrapped in a Context with the same current Method
    * @return the new Context.
    */
   protected GenerationContext newGenerationContext(IStmtContainer block) {
      GenerationContext ret = itemGenCtxt.getAppgen().newGenerationContext(block);
      itemGenCtxt.getAppgen().defineOperatorDynamicVariables(ret, operator);
      ret.setModule(new This(itemGenCtxt.getContainingModule().getType()));
      return ret;
   }
   
   /**
    * Creates a new GenerationContext and defines any dynamic variables for the operator.
    * @param block The BlockContainer to be wrapped in a Context with the same current Method
    * @param classDecl the class to use in the owner() method of the GenerationContext
    * @return The new context.
    */
   protected GenerationContext newGenerationContext(IStmtContainer block, ClassDecl classDecl) {
      // Unlike the single-argument overload, this overload does not set the module reference.
      GenerationContext ret = itemGenCtxt.getAppgen().newGenerationContext(block, classDecl);
      itemGenCtxt.getAppgen().defineOperatorDynamicVariables(ret, operator);
      return ret;
   }

   /**
    * @return the input ports count for this operator
    */
   protected final int getInputCount() {
      return operator.getInputCount();
   }

   /**
    * @param index the index of the input method to get
    * @return a reference to the generated code for the indicated input method
    */
   protected final CMethodDecl getInputMethod(int index) {
      return inputMethods[index];
   }
   
   /**
    * @param index the index of the input port to call
    * @return external callback input arguments for this operator input port
    */
   final public CMethodArguments getInputArgs(int index) {
      return inputMethods[index].getInputArgs();
   }

   /**
    * Returns the schema of the tuples arriving on the given input port.
    * @param port the input port to get the schema for
    * @return the schema of the tuples arriving on the given input port.
    */
   protected final Schema getInputSchema(int port) {
      return operator.getInput(port).getStream().getSchema();
   }
   
   protected final TupleItem getInputTupleItem(int port) {
      return operator.getInput(port);
   }
   
   /**
    * @return a reference to the Operator object
    */
   final public Operator getOperator() {
      return operator;
   }
   
   /** Loop label for use in generating {@link #BREAK} statements. */
   final private static String OPERATOR_LABEL = "operator";
   
   /**
    * Statement that generates code to break out of this forward operator's body.
    * This does not affect the control flow of any backwards operator's code.
    */
   final protected static Stmt BREAK = new Break(OPERATOR_LABEL);
   
   protected Schema getOutputSchema(int port) {
      return operator.getOutput(port).getStream().getSchema();
   }
   
   protected int getOutputCount() {
      return operator.getOutputCount();
   }
   
   /**
    * Adds a comment to the given statement block container.
    * @param block the statement block to add the comment to
    * @param comment the text of the comment
    */
   protected static final void comment(IStmtContainer block, String comment) {
      block.add(new Comment(comment));
   }
   
   /**
    * Nests a block around a GenerationContext, marking a block-level new scope of variables
    * and methods.
    * @param block the containing block
    * @param name the name of this block, used in comments around the block
    * @return A new GenerationContext, pushed inside the new block.  The original
    * GenerationContext can be used after this one block is generated.
    */
   protected static GenerationContext pushBlock(GenerationContext block, String name) {
      // Both comments and the empty block are added before returning, so everything generated
      // through the returned context lands between the begin and end comments.
      comment(block, MessageFormat.format("{0} begin", name));
      Block newBlock = new Block();
      block.add(newBlock);
      comment(block, MessageFormat.format("{0} end", name));
      return block.push(newBlock);
   }
   
   /**
    * @return true if any debug printing should be generated
    */
   public boolean generateDebug() {
      return AppGenUtil.generateDebug();
   }
   
   /**
    * Add debugging numbers, if desired.
    * @param block the block to add the numbers to
    * @param format the message to print out, with {0}...{n} used to indicate the arguments below
    * @param args the arguments for the debugging message
    */
   final protected void debug(IStmtContainer block, String format, Object... args) {
      if (generateDebug()) {
         // Nothing is emitted unless debug generation is on, and each message is prefixed with the
         // operator name.
         AppGenUtil.debugMessage(block, operator.getName() + ": " + format, args);
      }
   }

   /**
    * Generates the forwards stage on the first call and the backwards stage
    * on the second call.
    */
   void doGenerate() {
      // The first call runs the forwards pass and the second the backwards pass. Any later call,
      // or any call after a failure, throws IllegalStateException, because the state is then
      // neither NONE nor GENERATED_FORWARDS.
      if (state == State.NONE) {
         try {
            state = State.GENERATING_FORWARDS;
            generateForwards();
            state = State.GENERATED_FORWARDS;
         } catch (RuntimeException e) {
            // Runtime exceptions are rewrapped with the operator name. Errors pass through
            // unwrapped but still leave the state FAILED through the finally block.
            throw new RuntimeException(MessageFormat.format("Internal error generating operator {0}", getOperatorName()), e);
         } finally {
            // Reaching here without GENERATED_FORWARDS means the pass threw, so the generator is
            // marked FAILED and can never be driven again.
            if (state != State.GENERATED_FORWARDS) {
               state = State.FAILED;
            }
         }
      } else {
         if (state != State.GENERATED_FORWARDS) {
            throw new IllegalStateException("doGenerate: " + state);
         }
         try {
            state = State.GENERATING_BACKWARDS;
            generateBackwards();
            state = State.GENERATED_BACKWARDS;
         } catch (RuntimeException e) {
            throw new RuntimeException(MessageFormat.format("Internal error generating operator {0}", getOperatorName()), e);
         } finally {
            // Same rule as the forwards pass: anything short of GENERATED_BACKWARDS leaves the
            // generator FAILED.
            if (state != State.GENERATED_BACKWARDS) {
               state = State.FAILED;
            }
         }
      }
   }
   
   /**
    * Called before generateForwards() is called, and after the OpGenerator
    * subclass is instantiated.
    */
   protected void preGenerateSetup(ItemGenerationContext itemGenCtxt, Operator operator, CMethodDecl[] methods) {
      // Setup may run only once, and only before any generation pass.
      if (state != State.NONE) {
         throw new IllegalStateException("preGenerateSetup: " + state);
      }
      
      this.operator = operator;
      this.itemGenCtxt = itemGenCtxt;

      inputMethods = methods;
      
      // Operators on transactional memory keep their state in the application's transactional
      // memory class, reached through a field reference. All others keep it on the containing
      // module, reached through this.
      if (operator.getStorageMethod().isTransactionalMemory()) {
         stateClassDecl = itemGenCtxt.getAppgen().getTransactionalMemoryClass();
         stateClassRef = itemGenCtxt.getAppgen().getTransactionalMemoryFieldRef();
      } else {
         stateClassDecl = itemGenCtxt.getContainingModule();
         stateClassRef = new This(stateClassDecl.getType());
      }
      
      inCounts = makeTupleCounts(operator, itemGenCtxt.getContainingModule(), operator.getInputCount(), "in");
      outCounts = makeTupleCounts(operator, itemGenCtxt.getContainingModule(), operator.getOutputCount(), "out");
      
      // There is one profile id per input method. generateSnapshotMethod later copies these ids by
      // the same index.
      timeIDs = new FieldDecl[methods.length];
      for (int i = 0; i < methods.length; i++) {
         // The input counter is bumped in the method body ahead of the try block, so a tuple is
         // counted even when the operator code then throws. Index i doubles as the input port
         // number. The methods must therefore line up with the ports and be no more than the input
         // count, or the generated increment runs past the end of the array.
         methods[i].getBody().add(new Op.PreIncr(inCounts.ref(new This(itemGenCtxt.getContainingModule().getType())).arrayElement(CG.literal(i))));
         
         // Catch exceptions for input methods and add debugging information
         Try tryBlock = new Try();
         VarDecl e = new VarDecl(EvalException.class, "e");
         CMethodDecl currentMethod = methods[i];
         // catchBlock is overwritten on every pass of the loop, so afterwards it holds the catch
         // of the last input method only.
         catchBlock = tryBlock.addCatch(e);
         // Java rejects a catch of a checked exception that the try body cannot throw. This marks
         // the try body as throwing EvalException, so the catch compiles whatever the operator
         // generates into it.
         CGUtil.pretendToThrow(EvalException.class, tryBlock.getBlock());
         Schema inputSchema = getInputSchema(i);
         GenerationContext catchContext = currentMethod.getBody().push(catchBlock);
         // The catch builds its error report from this method's own arguments and the schema of
         // input port i.
         prepareAndSendError(itemGenCtxt, operator, i, catchContext, e, inputSchema, currentMethod.getInputArgs());
         
         VarDecl de = new VarDecl(DeadlockError.class, "de");
         Block catchDeadlockBlock = tryBlock.addCatch(de);
         currentMethod.getBody().push(catchDeadlockBlock);
         // A DeadlockError is handed to stashDeadlock instead of being reported as an operator
         // error.
         catchDeadlockBlock.add(new MethodCall("stashDeadlock", de));
         
         currentMethod.getBody().add(tryBlock);
         // From here on, code added to the method goes inside the try block, so both catches and
         // the profiling finally cover it.
         currentMethod.pushBlock(tryBlock.getBlock());
         
         FieldRef currentMethodField = new This().field("profileState").field("currentMethod");

         timeIDs[i] = AppGenUtil.registerProfileMethod(itemGenCtxt.getProfileStateHolderClazz(), 
               operator.getName() + " (input " + i + ")");
         // The profile id becomes the current method at the start of the try. The finally resets
         // it to 0 on normal exit, on a BREAK and on an exception alike.
         tryBlock.getBlock().add(currentMethodField.assign(timeIDs[i].ref(itemGenCtxt.getProfileStateHolderFieldRef())));
         tryBlock.getFinallyBlock().add(currentMethodField.assign(CG.literal(0)));
         Block newBlock = new Block();

         // add a label that can be broken out of
         Label label = new Label(OPERATOR_LABEL, newBlock);
         label.addComment("Operator Name: " + operator.getName());
         methods[i].getBody().add(label);

         
         // The labelled block is pushed last so that it is the innermost target for the subclass's
         // code.
         methods[i].pushBlock(newBlock);
      }
   }
   
   /**
    * Generates code to call in a catch block that will correctly report an error.
    * @param catchContext the generation context for the catch block
    * @param exceptionDecl Specific, known exception type to use in generating the 
    * reportError() call.
    */
   public static void prepareAndSendError(ItemGenerationContext itemGenCtxt, Box box,
         int portNumber, GenerationContext catchContext, VarDecl exceptionDecl, 
         Schema causeTupleSchema, CMethodArguments callingMethodArguments) {
      // Set up the cause tuple's string in the catch block
      Expr stringType = CG.enumRef(
              CompilerProperties.getInstance().APPGEN.ERROR_SCHEMA_VERSION == 1
            ? TupleStringGen.Format.LEGACY_ERROR : TupleStringGen.Format.JSON);
      // The tuple string uses the legacy format when the error schema version is 1 and JSON
      // otherwise. It is built from the arguments of the method that failed.
      CMethodDecl tupleStringMethod = 
         TupleStringGen.getTupleStringMethod(itemGenCtxt.getAppgen(), causeTupleSchema);
      VarDecl tupleString = new VarDecl(String.class, "tupleString",
            tupleStringMethod.callPassThrough(catchContext, 
                  new This(itemGenCtxt.getAppgen().getClassDecl().getType()), 
                  callingMethodArguments, CG.literal(causeTupleSchema), stringType));
      catchContext.add(tupleString);
      // The tuple string is attached to the exception before it is routed, so the report carries
      // the offending tuple.
      catchContext.add(exceptionDecl.call("setTupleString", tupleString));
      generateErrorCall(catchContext, box, portNumber, exceptionDecl,
                        catchContext.getModule());
   }

   /**
    * Generates code to call in a catch block that will correctly report an error.
    * @param block the statement block to add the generated code to
    * @param e Specific, known exception type to use in generating the 
    * reportError() call. 
    */
   protected static void generateErrorCall(IStmtContainer block, Box operator, int portNumber, VarDecl e,
                                           Expr obj) {
      block.add(e.call("setInputPort", CG.literal(portNumber)));
      // The operator path is the given object's path with the operator name appended as a child.
      block.add(e.call("setOperatorPath", 
                       new MethodCall(obj, "getPath").call("child", CG.literal(operator.getName()))));

      // With an error port, the exception goes to that error stream's method. Otherwise it is
      // passed to reportError on the given object.
      if (operator.hasErrorPort()) {
         StreamGen gen = (StreamGen) AppGenUtil.getGen(operator.getErrorStream());
         block.add(gen.getErrorStreamMethod().call(null, e));
      } else {
         block.add(new MethodCall(obj, "reportError", e));
      }
   }

   protected static void generateErrorCall(IStmtContainer block, Box operator, int portNumber, VarDecl e) {
      generateErrorCall(block, operator, portNumber, e, null);
   }
   
   /**
    * Generates any code that should be in the snapshot method.
    * @param snapshotMethod the snapshot method
    */
   void generateSnapshotMethod(MethodDecl snapshotMethod) {
      FieldDecl opSnapshotName = new FieldDecl(String.class, 
            AppGenUtil.mangleUnique("opSnapshotName"), 
            Modifier.PUBLIC | Modifier.FINAL, new This().call("getSBMonitorPath", CG.literal(getOperatorName())));
      itemGenCtxt.getContainingModule().add(opSnapshotName);
      
      Expr sizeExpr = setupSizeExpr();
      if ((sizeExpr != null) && 
          getTypecheckInfo().getDataStorageMethod().isTransactionalMemory()) {
         
         // For transactional memory, compute the size inside a transaction and
         // read it back through a one-element array
         VarDecl intArr = new VarDecl(Type.forClass(int.class).array(), 
               "sizeArr_" + AppGenUtil.mangle(getOperatorName()), new NewArray(int.class, CG.literal(1)));
         // The anonymous transaction class can only capture a final local and cannot assign to it,
         // so the size is passed back through element 0 of this final array.
         intArr.setFinal();
         snapshotMethod.add(intArr);
         Try tryBlock = new Try();
         snapshotMethod.add(tryBlock);
   
         // The transaction is named after the snapshot name with "_snapShotSize" appended, and it
         // runs at the caller's transaction isolation level.
         AnonymousClassInstance clz = new AnonymousClassInstance(AbstractTransaction.class, 
               Op.ADD(opSnapshotName, CG.literal("_snapShotSize")),
               new MethodCall("getTransactionIsolationLevel"));
         MethodDecl excImpl = MethodDecl.override(AbstractTransaction.class, "executeTaskImpl");
         clz.add(excImpl);
         excImpl.add(intArr.arrayElement(CG.literal(0)).assign(sizeExpr));
         tryBlock.getBlock().add(clz.call("executeTask"));
         VarDecl t = new VarDecl(Throwable.class, "t");
         tryBlock.addCatch(t).add(new New(TupleException.class, CG.literal("error retrieving size"), t));
         // From here on the size is read back from element 0 of the array instead of evaluating
         // the original expression again.
         sizeExpr = intArr.arrayElement(CG.literal(0));
      }
      
      // This array is refilled on every snapshot with the current profile ids, one per input
      // method, in input order.
      FieldDecl timeIDDecl = new FieldDecl(int[].class, AppGenUtil.mangle("profileState_" + getOperatorName()), Modifier.PUBLIC, 
            new NewArray(int.class, CG.literal(timeIDs.length)));
      itemGenCtxt.getContainingModule().add(timeIDDecl);
      for (int i = 0; i < timeIDs.length; i++) {
         snapshotMethod.add(timeIDDecl.ref(new This(itemGenCtxt.getContainingModule().getType())).arrayElement(CG.literal(i)).assign(
               timeIDs[i].ref(itemGenCtxt.getProfileStateHolderFieldRef())));
      }
      
      // The snapshot method's first argument is the snapshot being filled.
      VarDecl snapshot = snapshotMethod.getArgs()[0];
      // A size of -1 is reported when setupSizeExpr returns null.
      snapshotMethod.add(
            snapshot.call("addOperatorStat", 
                  opSnapshotName.ref(new This(itemGenCtxt.getContainingModule().getType())),
                  inCounts.ref(new This(itemGenCtxt.getContainingModule().getType())),
                  outCounts.ref(new This(itemGenCtxt.getContainingModule().getType())),
                  new This().field("profileState"),
                  timeIDDecl.ref(new This(itemGenCtxt.getContainingModule().getType())),
                  sizeExpr != null ? sizeExpr : CG.literal(-1)));
   }

   protected void setExplanation(String explanation) {
      this.explanation = explanation;
   }
   
   protected void generateInitMetaDataMethod(FieldRef metaDataRef, MethodDecl initMetaDataMethod) {
      initMetaDataMethod.add(metaDataRef.call("addOperator", CG.literal(getOperator().getName()), CG.literal(getOperator().getType()), 
                                              explanation == null ? CG.literal("") : CG.literal(explanation)));
   }

   protected final ClassDecl getStateClassDecl() {
      return stateClassDecl;
   }

   protected final Expr getStateClassRef() {
      return stateClassRef;
   }

   protected final ItemGenerationContext getItemGenerationContext() {
      return itemGenCtxt;
   }
   
   /**
    * Adds to the class an int array field counting the tuples on each port of the given kind.
    */
   private static FieldDecl makeTupleCounts(Operator operator, ClassDecl clazz, int count, String kind) {
      // The array has one slot per port, indexed by port number. The field name is op_stats_ plus
      // the mangled operator name plus "_in" or "_out".
      FieldDecl tupleCountsDecl = new FieldDecl(int[].class, "op_stats_" + 
            AppGenUtil.mangle(operator.getName()) + "_" + kind, Modifier.PUBLIC, new NewArray(int.class, CG.literal(count)));
      clazz.add(tupleCountsDecl);
      return tupleCountsDecl;
   }
   
   /**
    * @param dataClass the data Class that this pool will pool
    * @param name the name of the pool that will go into the names of the classes created
    * @return an ObjectPool for efficiently reusing DataClassWrapper objects
    */
   protected final ObjectPoolGenerator addPool(DataClassWrapperGen dataClass, String name, 
         boolean cacheOn, Pool.Concurrent concurrent) {
      return addPool(dataClass.getType(), dataClass.isManaged(), name, cacheOn, concurrent);
   }
   
   /**
    * @param dataClass the data Class that this pool will pool
    * @param name the name of the pool that will go into the names of the classes created
    * @return an ObjectPool for efficiently reusing DataClass objects
    */
   protected final ObjectPoolGenerator addPool(DataClassGen dataClass, String name, 
         boolean cacheOn, Pool.Concurrent concurrent) {
      return addPool(dataClass.getType(), dataClass.isManaged(), name, cacheOn, concurrent);
   }
   
   
   /**
    * @param pooledType the type that this pool will pool
    * @param isManaged whether the class should be managed memory
    * @param name the name of the pool that will go into the names of the classes created
    * @param cacheOn this parameter controls whether cache mode is used in the recommended pool.
    * @param concurrent this parameter controls the concurrency of a pool
    * @return an ObjectPool for efficiently reusing objects of the pooled type
    */
   protected final ObjectPoolGenerator addPool(Type pooledType, boolean isManaged, String name, 
                                       boolean cacheOn, Pool.Concurrent concurrent) {
      // Pool class names come from createName, so the name must be unique within this operator.
      // This pool gets no state reference; use addPoolWithExternalState when creating or
      // destroying the objects needs the operator's state.
      return new ObjectPoolGenerator(itemGenCtxt, itemGenCtxt.getContainingModule(), null, pooledType, isManaged, createName(name), 
            cacheOn, concurrent);
   }

   /**
    * Adds a pool where creation and destruction of the object requires access to
    * the parent class's state.  That access is given through an externally defined
    * state reference, rather than through {@link #getStateClassRef()}.
    * @param pooledType The type of data class being pooled.
    * @param isManaged Whether the class should be managed memory.
    * @param name The name information for the pool, used to identify the generated methods.
    * Must be unique for a given operator.
    * @param concurrent Specifies whether concurrent access to the pool is
    * supported - and if so, whether a lock-free mode might be used.
    * @return the new pool.
    */
   protected final ObjectPoolGenerator addPoolWithExternalState(Type pooledType, boolean isManaged, String name, 
                                                                boolean cacheOn, Pool.Concurrent concurrent) {
      // Passes the operator's state reference so the pool's create and destroy code can reach that
      // state.
      return new ObjectPoolGenerator(itemGenCtxt, itemGenCtxt.getContainingModule(), stateClassRef, 
                                     pooledType, isManaged, createName(name), cacheOn, concurrent);
   }

   /**
    * Implement this method to provide a non-null expression that will be called to determine the size 
    * of this operator.  It may optionally return null.
    * @return the expression that will be called to determine the size of this operator
    */
   protected Expr setupSizeExpr() {
      // Returning null here makes the snapshot report a size of -1.
      return null;
   }

   protected TypecheckInfo getTypecheckInfo() {
      return operator.getTypecheckInfo();
   }

   protected ExprContext newExprContext() {
      return new ExprContext(typecheckEnv);
   }

   /* (non-Javadoc)
    * @see com.melnodor.sb.util.LocatedItem#getLocation()
    */
   @Override
   public Location getLocation() {
      return Location.NOWHERE;
   }

   protected void generateIsGTECheck(GenerationContext genCtxt,
                                     CValue bigValue, CValue smallValue,
                                     String msg) {
      // Set up a separate expression context for the values being compared
      ExprContext ctxt = new ExprContext(new TypecheckEnv());

      // The names bigValue and smallValue live in their own TypecheckEnv, so they cannot clash
      // with the operator's variables.
      ctxt.addVariable("bigValue", bigValue);
      ctxt.addVariable("smallValue", smallValue);
      // The check fails only when bigValue is strictly less than smallValue, so equal values pass.
      Expr isLT = CValue.eval(genCtxt, "bigValue < smallValue", ctxt).asPrimitiveBool();
      genCtxt = genCtxt.startIf(isLT);
      genCtxt.add(new Throw(EvalException.class, CG.literal(msg)));
      // endIf closes the generated if, so code the caller adds next lands after the check and not
      // inside it.
      genCtxt = genCtxt.endIf();
   }

   protected void generateIsPositiveCheck(GenerationContext genCtxt,
                                          CValue value,
                                          String msg) {
      // Set up a separate expression context for the value being checked
      ExprContext ctxt = new ExprContext(new TypecheckEnv());

      ctxt.addVariable("intervalValue", value);
      Expr isNotPositive = null;
      // Timestamp values are compared with seconds(0) instead of the integer 0. In both branches,
      // zero counts as not positive and throws.
      if (value.getType() == CType.TIMESTAMP) {
         isNotPositive = CValue.eval(genCtxt, "intervalValue <= seconds(0)",  ctxt).asPrimitiveBool();
      } else {
         isNotPositive = CValue.eval(genCtxt, "intervalValue <= 0",  ctxt).asPrimitiveBool();
      }
      genCtxt = genCtxt.startIf(isNotPositive);
      genCtxt.add(new Throw(EvalException.class, CG.literal(msg)));
      genCtxt = genCtxt.endIf();
   }

   protected void generateNotNullCheck(GenerationContext genCtxt,
                                       CValue value,
                                       String msg) {
      // The generated code throws EvalException with msg whenever the value is null.
      genCtxt = genCtxt.startIf(value.nullExpr());
      genCtxt.add(new Throw(EvalException.class, CG.literal(msg)));
      genCtxt = genCtxt.endIf();
   }
}
