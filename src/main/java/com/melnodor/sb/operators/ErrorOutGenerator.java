/*
 * Generates the per-tuple code for this operator's single input. The mapped input values are
 * copied into a newly built EvalException, one value per field, and the exception is handed to
 * reportErrorToParent. generateForwards fixes which value feeds which setter, and addSetStmt emits
 * each null-guarded setter call in that same order.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CBlobType;
import com.melnodor.sb.expr.type.CStringType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.ErrorOutTypecheckInfo;
import com.melnodor.sb.util.Util;

public class ErrorOutGenerator extends OpGenerator
{
    @Override
    protected void generateForwards()
    {
        final int INPUT_PORT = INPUT(0);
        GenerationContext methodContext = newGenerationContext(INPUT_PORT);
        ErrorOutTypecheckInfo myinfo = (ErrorOutTypecheckInfo)getTypecheckInfo();

        // Evaluate each input argument through the mapper
        CValue[] methodArgs = myinfo.getMapper().generateCValuesFromInput(getInputArgs(INPUT_PORT).getCValues(), methodContext);

        // Fewer than eight mapped values aborts generation; values past the eighth are never read.
        if (methodArgs.length < 8)
            throw new RuntimeException("Expected methodArgs to contain 8 CValues");

        // Values are taken by position, so the mapper's output order decides which setter each one
        // reaches; for example, index 5 always goes to setType.
        CValue descriptionDecl = methodArgs[0];
        CValue origTupleDecl   = methodArgs[1];
        CValue opNameDecl      = methodArgs[2];
        CValue inputPortDecl   = methodArgs[3];
        CValue nodeNameDecl    = methodArgs[4];
        CValue errorTypeDecl   = methodArgs[5];
        CValue actionDecl      = methodArgs[6];
        CValue timeDecl        = methodArgs[7];

        // The exception is constructed from the description's string form before any setter runs,
        // so every setter call below has an object to act on.
        VarDecl evalExceptionDecl = new VarDecl(EvalException.class, null,
                                                new New(EvalException.class,
                                                        new Expr[] { descriptionDecl.stringExpr(methodContext) }));
        methodContext.add(evalExceptionDecl);

        addSetStmt(descriptionDecl, evalExceptionDecl, "setDescription", methodContext);
        addSetStmt(origTupleDecl, evalExceptionDecl, "setTupleString", methodContext);
        addSetStmt(opNameDecl, evalExceptionDecl, "setOperatorPath", methodContext);
        addSetStmt(inputPortDecl, evalExceptionDecl, "setInputPort", methodContext);
        addSetStmt(nodeNameDecl, evalExceptionDecl, "setNodeName", methodContext);
        addSetStmt(errorTypeDecl, evalExceptionDecl, "setType", methodContext);
        addSetStmt(actionDecl, evalExceptionDecl, "setAction", methodContext);
        addSetStmt(timeDecl, evalExceptionDecl, "setTime", methodContext);

        // Emitted last so the reported exception carries every field whose value was non-null.
        methodContext.add(new MethodCall("reportErrorToParent", evalExceptionDecl));
    }

    /**
     * Emits a guard of the form if (!null) exception.setter(value). Strings pass their string
     * expression, blobs are converted with Util.bytesToString, and any other type passes its
     * external Java expression. A null value skips the setter entirely.
     */
    private void addSetStmt(
        CValue varDecl, VarDecl evalExceptionDecl, String setterMethod, GenerationContext genCtxt)
    {
        If ifStmt = new If();
        GenerationContext block = genCtxt.push(ifStmt.addCondition(Op.NOT(varDecl.nullExpr())));
        if (varDecl.getType() instanceof CStringType)
            block.add(new MethodCall(evalExceptionDecl, setterMethod, varDecl.stringExpr(block)));
        else if (varDecl.getType() instanceof CBlobType)
            block.add(new MethodCall(evalExceptionDecl, setterMethod,
                                     new StaticMethodCall(Util.class, "bytesToString",
                                                          varDecl.toExternalExpression(genCtxt))));
        else
            block.add(new MethodCall(evalExceptionDecl, setterMethod,
                                     varDecl.toExternalExpression(genCtxt)));

        // The If is appended only after its body is filled, so it lands after every statement
        // already in genCtxt.
        genCtxt.add(ifStmt);
    }
}
