/*
 * Generates the code for an operator that admits tuples one at a time per key. The generated input
 * handler builds a key from the tuple and looks up a per-key LinkedList in a lock hash supplied by
 * a LockSetGen. If no list exists, it stores an empty one, which marks the key as locked, and
 * forwards the tuple to output 0. If a list exists, it copies the tuple into a generated wrapper
 * that implements ILockCallback, appends the wrapper to the list and increments a shared size
 * counter. A wrapper's callback() replays its stored values to output 0 through a forwarding
 * method generated on the outer class.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.AppGenerator;
import com.melnodor.sb.appgen.LockSetGen;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.cmethoddecl.MethodFactory;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.LockTypecheckInfo;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedList;

public class LockGenerator extends OpGenerator
{
    private FieldDecl queueHash;
    /**
     * Taken from the lock set's LockSetGen rather than declared here; in the generated code a key
     * maps to a non-null list exactly while it is locked.
     */
    private FieldDecl lockHash;
    private DataClassGen keyClass;
    private DataClassWrapperGen tupleCallbackClass;
    /**
     * Field of the wrapper that holds the outer generated instance, so the wrapper's callback()
     * can invoke the outer forwarding method on it; the locked branch sets it before the wrapper
     * is queued.
     */
    private FieldDecl tupleCallbackThisField;

    /**
     * Each generated tuple wrapper implements this, so a queue can hold tuples of any schema and
     * replay them through callback().
     */
    public interface ILockCallback
    {
        public void callback() throws EvalException;
    }

    /**
     * Creates the inner tuple class.
     */
    private void createTupleCallbackClass()
    {

        ClassDecl outerClass = this.getClassDecl();


        // DEFINE THE FORWARDING METHOD FOR THE FIELDS
        CMethodDecl outerCallback = MethodFactory.newDecl(void.class,
                                                          this.createName("callback"),
                                                          Modifier.PUBLIC|Modifier.FINAL,
                                                          this.getInputSchema(INPUT(0)),
                                                          this.getClassDecl());
        GenerationContext outerContext = outerCallback.getBody();

        outerCallback.addThrows(EvalException.class);

        AppGenUtil.debugMessage(outerContext,"Callback. Sending a tuple along.");
        // The outer method's parameters are the input tuple's fields, so they go to output 0
        // unchanged, the same forwarding the unlocked path does inline.
        this.callOutputs(outerContext,OUTPUT(0),outerCallback.getInputArgs());

        outerClass.add(outerCallback);

        Schema inputSchema = this.getInputSchema(INPUT(0));
        // DEFINE THE TUPLE CLASS
        this.tupleCallbackClass = DataClassWrapperGen.createDataClassWrapper(outerClass, CUtil.toCTypes(inputSchema));

        ClassDecl clazz = this.tupleCallbackClass.getClassDecl();
        // Implementing ILockCallback lets the queue treat each wrapper as a replayable callback.
        clazz.addImplements(ILockCallback.class);


        // ADD THE OUTER CLASS FIELD
        this.tupleCallbackThisField = this.tupleCallbackClass.newUnmanagedField(outerClass.getType(),null);

        this.tupleCallbackClass.populate();

        // DEFINE THE FORWARDING METHOD FOR THE TUPLE CLASS
        MethodDecl callback = new MethodDecl("callback",Modifier.PUBLIC,void.class,new VarDecl[] {});
        callback.addThrows(EvalException.class);

        // Reads each stored field of the wrapper, in schema order, to become the arguments of the
        // outer callback.
        CValue[] values = this.tupleCallbackClass.getValues(new This());

        // The wrapper's callback() calls the outer method on the instance held in
        // tupleCallbackThisField, so that field must be set before the wrapper is queued.
        callback.add(outerCallback.callCopyArgs(new GenerationContext(callback,clazz),
                                                this.tupleCallbackThisField.ref(new This()),
                                                values));

        this.tupleCallbackClass.getClassDecl().add(callback);


    }

    @Override
    protected void generateForwards()
    {
        LockTypecheckInfo myinfo = (LockTypecheckInfo) getTypecheckInfo();
        this.queueHash = new FieldDecl(HashMap.class,createName("QueueHash"),Modifier.FINAL,new New(HashMap.class));
        ClassDecl outerClass = this.getClassDecl();
        outerClass.add(this.queueHash);

        int INPUT_PORT = INPUT(0);
        GenerationContext methodContext = newGenerationContext(INPUT_PORT);

        int OUTPUT_PORT = OUTPUT(0);

        // The lock set's generator supplies the shared lock hash, the key data class and the size
        // counter; if the property does not hold a LockSetGen, this cast fails.
        LockSetGen gen = (LockSetGen) myinfo.lockSet.getProperty(AppGenerator.GEN_KEY);
        this.lockHash = gen.hashDecl;
        this.keyClass = gen.keyClass;
        // COMPUTE THE KEY
        VarDecl key = keyClass.newVarDecl("key");
        methodContext.add(key);
        // Fills the key's fields from the typechecked key expressions, evaluated against the
        // current input tuple.
        keyClass.callSetFields(methodContext, key, myinfo.keyExprs);

        AppGenUtil.debugMessage(methodContext,Op.ADD(CG.literal("Key value is:"),key));

        // GET THE QUEUE
        VarDecl lockList = new VarDecl(LinkedList.class,"lockList",this.lockHash.call("get",key).cast(LinkedList.class));
        methodContext.add(lockList);

        If ifLocked = new If();
        methodContext.add(ifLocked);
        // A missing list means no earlier tuple with this key holds the lock.
        Expr isUnlocked = new Op.Equal(lockList,CG.Null);

        Block unlockedBlock = ifLocked.addCondition(isUnlocked);
        GenerationContext unlockedContext = methodContext.push(unlockedBlock);



        // IF NOT LOCKED
        AppGenUtil.debugMessage(unlockedContext,"Not locked. Locking and sending the tuple along.");

        // An empty list, not null, marks the key as locked with nothing waiting, so the next tuple
        // with the same key takes the else branch and is queued.
        unlockedContext.add(lockList.assign(new New(LinkedList.class)));
        unlockedContext.add(this.lockHash.call("put",key,lockList));
        // The first tuple for a free key passes straight through to output 0.
        this.callOutputs(unlockedContext, OUTPUT_PORT, this.getInputArgs(INPUT_PORT));

        // ELSE IF LOCKED
        GenerationContext lockedBlock = newGenerationContext(ifLocked.getElseBlock());

        // Builds the wrapper class and the outer forwarding method that its callback() relies on.
        this.createTupleCallbackClass();
        AppGenUtil.debugMessage(lockedBlock,"Locked. Adding the tuple to the queue.");

        VarDecl tupleHolder = this.tupleCallbackClass.VarDecl("tupleHolder",this.tupleCallbackClass.New());
        lockedBlock.add(tupleHolder);

        lockedBlock.add(this.tupleCallbackThisField.assign(tupleHolder.ref(),new This()));
        // Copies the current input values into the wrapper so they can be replayed later through
        // callback().
        this.tupleCallbackClass.callSetFields(lockedBlock, tupleHolder, new CExprList(this.getInputArgs(INPUT_PORT).getCValues()));

        //            ADD THE TUPLE TO THE QUEUE

        lockedBlock.add(lockList.call("add",tupleHolder));

        //            INCREMENT THE SIZE
        lockedBlock.add(new Op.PreIncr(gen.sizeField));

    }

    @Override
    protected Expr setupSizeExpr()
    {

        LockTypecheckInfo myinfo = (LockTypecheckInfo) getTypecheckInfo();
        LockSetGen gen = (LockSetGen) myinfo.lockSet.getProperty(AppGenerator.GEN_KEY);
        // With ALLOW_REFACTORING set, no size expression is returned; otherwise the lock set's
        // counter serves as the size, the counter the locked branch increments for each queued
        // tuple.
        return (CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING) ? null : gen.sizeField;
    }

}
