/*
 * Checks a map with one input and one output. It parses the target list against its goal schema,
 * binds each target expression over the input fields, builds and validates the output schema from
 * the bound expressions, and wraps them in the map info. TargetList.parse records its own errors,
 * so a null list simply returns null. Binding errors arrive as a TypecheckException and are
 * recorded here.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.ir.parameters.MapParamsIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.typecheck.MapTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Typechecks a map operator: its target list, bound against the fields of its one input (also
 * known as "input"), gives its one output.
 */
@TypeChecker(MapParamsIr.TYPE)
public class MapTypechecker extends OpTypechecker {

    @Override
    protected TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        if (!requireInputs(1) | !requireOutputs(1)) {
            return null;
        }
        MapParamsIr params = (MapParamsIr) ctxt.getOperatorIr().getOpParams();
        ExprContext exprCtxt = ctxt.newExprContextForInput(INPUT(0), "input");
        // The goal schema is looked up through the context's schema provider.
        Schema goalSchema = params.getTargetList().goalSchema().getSchema(ctxt.getSchemaProvider());
        TargetList targetList = TargetList.parse(params.getTargetList(), goalSchema, getErrors());
        if (targetList == null) {
            return null;
        }
        try {
            List<TargetedSimpleExpr> outputs = targetList.bindSimpleExprs(exprCtxt);
            // The bound list is copied into a list of the wider element type that this method
            // accepts.
            Schema outputSchema = TypecheckInfo.createValidatedSchema(targetList,
                    new ArrayList<TargetedExpr>(outputs), false);
            return new MapTypecheckInfo(outputSchema, new CExprList(outputs), StorageMethod.HEAP);
        } catch (TypecheckException e) {
            getErrors().error(e);
            return null;
        }
    }
}
