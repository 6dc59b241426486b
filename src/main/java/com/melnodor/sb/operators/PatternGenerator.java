/*
 * Builds a PatternMatcher holder from the typechecked template, the input count and the within
 * bound. It then generates the emit method, and the timer when the pattern runs on a timer. Each
 * input method copies its tuple, gives it to the matcher with its position and emits the matches
 * returned, then re-arms the timer if there is one.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.NewArray;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.operators.runtime.PatternMatcher;
import com.melnodor.sb.typecheck.PatternTypecheckInfo;

/**
 * Generates a pattern operator: each input tuple goes, at its position (its value of the field the
 * bound is on, or the time it came), to a {@link PatternMatcher}, and the matches it gives back are
 * emitted where the predicate holds; on arrival or on a timestamp field, a timer gives the matcher
 * the time when no tuple comes.
 */
public class PatternGenerator extends HeldTuplesGenerator {

    @Override
    protected void generateForwards() {
        PatternTypecheckInfo ti = (PatternTypecheckInfo) getTypecheckInfo();
        int[] template = ti.getTemplate();
        Expr[] code = new Expr[template.length];
        for (int i = 0; i < code.length; i++) {
            code[i] = CG.literal(template[i]);
        }
        Expr held = addHeld(PatternMatcher.class, new New(PatternMatcher.class, new NewArray(int[].class, code),
                CG.literal(getInputCount()), CG.literal(ti.getWithin())));
        generateEmit(ti.getTargets(), ti.getWhere());
        if (ti.isOnTimer()) {
            generateTimer();
        }
        for (int port = 0; port < getInputCount(); port++) {
            GenerationContext genCtxt = newGenerationContext(INPUT(port));
            VarDecl tuple = copyInput(genCtxt, port);
            // A negative time field index means the position is the current time, boxed as a Long;
            // otherwise it is the tuple's field value as an Object.
            Expr time = ti.getTimeField(port) < 0 ? new StaticMethodCall(Long.class, "valueOf", nowMsecs(genCtxt))
                    : fieldObject(genCtxt, port, ti.getTimeField(port));
            genCtxt.add(emit(held.call("add", CG.literal(port), tuple, time)));
            // The timer is set again after every input, since the matcher's next deadline may
            // change with each tuple.
            if (ti.isOnTimer()) {
                genCtxt.add(armTimer());
            }
        }
    }
}
