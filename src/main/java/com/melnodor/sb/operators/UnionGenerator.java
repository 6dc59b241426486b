/*
 * Generates code for a union operator that forwards every tuple from each input port to output 0.
 * preGenerateSetup first decides whether a loop buffer is needed: either a compiler property
 * protects all unions, or a graph walk finds a path from this operator back to itself. For each
 * input, generateForwards either reuses the input data-class arguments when the schemas match, or
 * copies the mapped values into a new shared output data-class instance. When a loop buffer
 * exists, tuples may be saved into it before the output call. The lazily created loop name ties
 * the buffer built in generateForwards to the size expression from setupSizeExpr.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.mapper.FieldMapStrategy;
import com.melnodor.sb.runtime.Box;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.InputPort;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.OutputPort;
import com.melnodor.sb.runtime.Pool;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.UnionTypecheckInfo;

import java.util.HashSet;
import java.util.Set;

public class UnionGenerator extends OpGenerator {
    /**
     * Set in preGenerateSetup and read by generateForwards and setupSizeExpr, so setup must run
     * before either.
     */
    private boolean isPartOfLoop;
    /**
     * Stays null until getLoopName first runs.
     */
    private String loopName;

    /** Callback that sends tuples from the loop buffer to the output. */
    private final class UnionLoopBufferCallbackGen implements LoopBufferGen.LoopBufferCallbackGen {
        @Override
        public void generateCallback(GenerationContext block, DataClassCache.DataClassMethodArguments args) {
            // Buffered tuples leave through output 0, the same call that directly forwarded tuples
            // use.
            callOutputs(block, OUTPUT(0), args);
        }
    }

    @Override
    protected void preGenerateSetup(ItemGenerationContext itemGenCtxt,
                                    Operator operator,
                                    CMethodDecl[] methods) {
        super.preGenerateSetup(itemGenCtxt, operator, methods);
        /*
         * Protect every union when configured to; otherwise only unions that are
         * recursively connected to themselves.
         */
        isPartOfLoop = CompilerProperties.getInstance().APPGEN.UNION_PROTECT_ALL_LOOPS || isPartOfLoop();
    }

    /**
     * Is this operator recursively connected to itself?
     * @return true if a path leads from this operator back to itself.
     */
    private boolean isPartOfLoop() {
        // Worklist walk over output streams and their target boxes. Boxes in visited are not
        // re-queued, so cycles that do not pass through this operator still end. For A -> B -> A
        // starting at A, B is queued, then B's target is A itself, so the walk returns true.
        Set<Box> unvisited = new HashSet<Box>();
        Set<Box> visited = new HashSet<Box>();
        unvisited.add(getOperator());
        while (!unvisited.isEmpty()) {
            // Takes whichever element the HashSet yields first; the order does not change which
            // boxes are reachable.
            Box box = unvisited.iterator().next();
            unvisited.remove(box);
            visited.add(box);
            for (OutputPort out : box.getOutputs()) {
                Stream stream = out.getStream();
                for (InputPort in : stream.getTargets()) {
                    Box nextBox = in.getBox();
                    if (nextBox == getOperator()) {
                        return true;
                    }
                    else if (!visited.contains(nextBox)) {
                        unvisited.add(nextBox);
                    }
                }
            }
        }
        // Every box reachable from this operator was checked and none of them feeds back into it.
        return false;
    }

    /**
     * Stays null unless isPartOfLoop is true, which makes the save step in generateForwards a
     * no-op.
     */
    private LoopBufferGen loopBuffer = null;

    @Override
    protected void generateForwards() {
        UnionTypecheckInfo myinfo = (UnionTypecheckInfo) getTypecheckInfo();

        if (isPartOfLoop) {
            // Uses getLoopName so setupSizeExpr refers to the same buffer; the pool is
            // non-concurrent and the storage method comes from the typecheck info.
            loopBuffer =
                new LoopBufferGen(
                    getItemGenerationContext(),
                    getLoopName(),
                    myinfo.getOutputSchema(0),
                    new UnionLoopBufferCallbackGen(),
                    Pool.Concurrent.OFF, 
                    myinfo.getDataStorageMethod()
                );
            // Emits a startup debug message with the number of tuples already in the buffer.
            debug(getItemGenerationContext().getStartMethod(), "Starting with {0} tuples in loop list", loopBuffer.size());
        }
        
        
        // Just call callOutputs() a bunch of times.
        for (int i = 0; i < getInputCount(); i++) {
            final int INPUT_PORT = INPUT(i);
            GenerationContext genCtxt = newGenerationContext(INPUT_PORT);
            CMethodArguments inputMethodArgs = getInputArgs(INPUT_PORT);
            final FieldMapStrategy mapper = myinfo.getMapper(INPUT_PORT);

            // Reuse requires two things: the mapper reports that the input matches the output
            // schema, and the typechecked output schema equals the schema actually on output
            // stream 0.
            final boolean inputSameAsOutput =
                mapper.sameAsOutputSchema() &&
                myinfo.getOutputSchema(0).equals(getOperator().getOutputStreams().get(0).getSchema());
            final DataClassCache.DataClassMethodArguments outputArgs;
            // The input arguments must also already be data-class arguments; otherwise they are
            // copied even when the schemas match.
            if (inputSameAsOutput && inputMethodArgs instanceof DataClassCache.DataClassMethodArguments) {
                outputArgs = (DataClassCache.DataClassMethodArguments) inputMethodArgs;
            } else {
                // Copy path: map the input values, declare a fresh instance of the shared output
                // data class, set its fields, and wrap it as method arguments.
                final CValue[] outputValues = mapper.generateCValuesFromInput(inputMethodArgs.getCValues(), genCtxt);
                final DataClassGen outputDC = DataClassCache.createSharedDataClass(myinfo.getOutputSchema(0));
                final VarDecl dcInst = outputDC.newVarDecl(null);
                genCtxt.add(dcInst);
                outputDC.callSetFields(genCtxt, dcInst, new CExprList(outputValues));
                outputArgs = outputDC.asMethodArgument(dcInst);
            }
            if (loopBuffer != null) {
                // The output call is emitted into the context this returns, so the buffer controls
                // where the downstream call happens.
                genCtxt = loopBuffer.generateSaveArgsIfRecursing(genCtxt, outputArgs);
            }
            callOutputs(genCtxt, OUTPUT(0), outputArgs);
        }
    }

    /**
     * createName runs once, so every caller gets the same name.
     */
    private String getLoopName() {
        if (loopName == null) {
            loopName = createName("Loop");
        }
        return loopName;
    }
    
    @Override
    protected Expr setupSizeExpr() {
        // Size is read from the loop buffer held in the state class; with no buffer there is no
        // size expression.
        if (isPartOfLoop) {
            return LoopBufferGen.size(getStateClassRef(), getLoopName());
        } else {
            return null;
        }
    }
}
