/*
 * Generates forwarding code for an operator that builds its output tuple from expressions over the
 * input tuple, through a static helper that other OpGenerators in the package can call with their
 * own ports and expressions.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.typecheck.MapTypecheckInfo;

public class MapGenerator extends OpGenerator
{

    @Override
    protected void generateForwards()
    {

        MapTypecheckInfo myinfo = (MapTypecheckInfo) getTypecheckInfo();
        GenerationContext genCtxt = newGenerationContext(INPUT(0));
        generateOutput(this, INPUT(0),OUTPUT(0),myinfo.getExprs(),genCtxt);

    }

    static void generateOutput(OpGenerator op, int inPort, int outPort, CExprList exprArgs, GenerationContext genCtxt)
    {
        CMethodArguments inputArgs = op.getInputArgs(inPort);
        // if we are forwarding all of the values in the tuple, do it without evaluating any expressions
        TargetListGenHelper helper = new TargetListGenHelper(genCtxt,inputArgs,exprArgs);

        // TargetListGenHelper decides whether the expressions only pass every input value through;
        // in that case no expression code is generated.
        if (helper.passAll())
        {
            // THE EASY CASE: JUST PASS THE FIELDS
            op.callOutputs(genCtxt,outPort,inputArgs);
        }
        else
        {
            // The computing statements are added first, and the output call runs in the helper's
            // calculation context, where the computed values are visible.
            genCtxt.add(helper.getStatementSequence());
            op.callOutputs(helper.getCalculationContext(), outPort, helper.getCalculatedValues());
        }
    }
}
