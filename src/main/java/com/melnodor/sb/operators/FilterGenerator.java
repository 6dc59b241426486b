/*
 * Generates filter routing for each input tuple. The predicates are tested in order, and the first
 * one that is non-null and true sends the tuple to the output port with the same index. A null or
 * false predicate falls through to the next; if none holds, no output is called.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.typecheck.FilterTypecheckInfo;

public class FilterGenerator extends OpGenerator
{
    @Override
    protected void generateForwards()
    {
        FilterTypecheckInfo info = (FilterTypecheckInfo)getTypecheckInfo();

        GenerationContext methodContext = newGenerationContext(INPUT(0));

        CExprList exprs = info.getExprs();
        int exprCount = exprs.size();

        Schema inputSchema = getInputSchema(0);

        for (int i = 0; i < exprCount; i++)
        {
            CValue value = exprs.get(i).calculate(methodContext);
            // A null predicate counts as false, because the null test is ANDed in ahead of the
            // value.
            Expr condition = Op.AND(Op.NOT(value.nullExpr()), value.toExternalExpression(methodContext));
            If ifStmt = new If();
            methodContext.add(ifStmt);
            GenerationContext trueCtxt = methodContext.push(ifStmt.addCondition(condition));
            
            Schema outputSchema = getOutputSchema(i);
            // Matching field layouts let the input arguments pass straight through; otherwise the
            // raw values are passed along with the input schema.
            if (inputSchema.sameFieldsAs(outputSchema)){
                callOutputs(trueCtxt, OUTPUT(i), getInputArgs(INPUT(0)));
            } else {
                CMethodArguments inputArgs = getInputArgs(INPUT(0));
                callOutputs(trueCtxt, OUTPUT(i), inputArgs.getCValues(), inputSchema);
            }
            // Ends this branch after one emit, so later predicates are not tested for the same
            // tuple.
            trueCtxt.add(BREAK);
        }
    }
}
