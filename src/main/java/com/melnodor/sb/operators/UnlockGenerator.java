/*
 * Generates code that releases a lock on the key computed from each incoming tuple. It takes the
 * lock set's generator state (key hash, key class and size field) from a property on the lock set.
 * In the generated code, each tuple's key is looked up. If the list stored for the key is empty,
 * the entry is removed. If the list has entries, the first queued callback is removed and invoked,
 * and the size is decremented. If no entry exists, a runtime warning is issued. The input tuple is
 * then forwarded unchanged to output 0.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.AppGenerator;
import com.melnodor.sb.appgen.LockSetGen;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MsgCall;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.typecheck.UnlockTypecheckInfo;

import java.lang.reflect.Modifier;
import java.util.LinkedList;

/** Releases a lock on a key. */
public class UnlockGenerator extends OpGenerator {
    /**
     * Assigned in generateForwards from the lock set's LockSetGen.
     */
    private FieldDecl lockHash;
    private DataClassGen keyClass;
    private String lockSetName;

    @Override
    protected void generateForwards() {
        UnlockTypecheckInfo myinfo = (UnlockTypecheckInfo) getTypecheckInfo();

        // Update the lockset
        final int INPUT_PORT = INPUT(0);
        final GenerationContext methodContext = newGenerationContext(INPUT_PORT);
        // The lock set must already carry a LockSetGen under GEN_KEY, or the cast fails.
        LockSetGen gen = (LockSetGen) myinfo.lockSet.getProperty(AppGenerator.GEN_KEY);
        lockHash = gen.hashDecl;
        keyClass = gen.keyClass;

        lockSetName = gen.lockset.getName();

        // The key lives in a private final field of the generated class, and its fields are set
        // for each tuple.
        final FieldDecl key = keyClass.newFieldDecl(createName("key"), Modifier.PRIVATE | Modifier.FINAL);
        getClassDecl().add(key);
        keyClass.callSetFields(methodContext, key, myinfo.keyExprs);
        AppGenUtil.debugMessage(methodContext, Op.ADD(CG.literal("Key value is:"), key));

        // If the key list is null, warn; otherwise, remove the first.
        VarDecl lockList = new VarDecl(LinkedList.class, "lockList", lockHash.call("get", key).cast(LinkedList.class));
        methodContext.add(lockList);
        If ifLocked = new If();
        methodContext.add(ifLocked);
        Expr isLocked = new Op.NotEqual(lockList, CG.Null);
        IStmtContainer lockedBlock = ifLocked.addCondition(isLocked);
            // If the list for that key is now empty, remove it from the map
            If ifEmpty = new If();
            lockedBlock.add(ifEmpty);
            IStmtContainer emptyBlock = ifEmpty.addCondition(lockList.call("isEmpty"));
            emptyBlock.add(lockHash.call("remove", key));
            IStmtContainer callbackBlock = ifEmpty.getElseBlock();
            // The callback is read, then removed from the list, then invoked, so it runs after the
            // list no longer holds it.
            VarDecl callback = new VarDecl(LockGenerator.ILockCallback.class, "callback", lockList.call("getFirst").cast(LockGenerator.ILockCallback.class));
            callbackBlock.add(callback);
            callbackBlock.add(lockList.call("removeFirst")); // Now we got the callback, let's remove it.
            AppGenUtil.debugMessage(callbackBlock, "Doing callback before sending the tuple along.");
            callbackBlock.add(callback.call("callback"));
            // Decrement the lock set size.
            callbackBlock.add(new Op.PreDecr(gen.sizeField));

            // Runs when no list exists for the key; the message joins the resource string with the
            // lock set name and formats in the key.
            final Expr message = ExprUtil.msgFormat(
                ifLocked.getElseBlock(),
                Messages.getString("UnlockGenerator.ExtraReleaseRTWarning") + lockSetName + ".", //$NON-NLS-1$ //$NON-NLS-2$
                key);
            ifLocked.getElseBlock().add(new MsgCall.MsgWarn(message));

        AppGenUtil.debugMessage(methodContext, "Sending the unlock tuple along.");
        // Forwarded on every path, including after a warning.
        callOutputs(methodContext, OUTPUT(0), getInputArgs(INPUT_PORT));
    }

    @Override
    protected Expr setupSizeExpr() {
        final UnlockTypecheckInfo myinfo = (UnlockTypecheckInfo) getTypecheckInfo();
        final LockSetGen gen = (LockSetGen) myinfo.lockSet.getProperty(AppGenerator.GEN_KEY);
        // When refactoring is allowed no size expression is given; otherwise the lock set's size
        // field is used.
        return CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING ? null : gen.sizeField;
    }
}
