package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.expr.mapper.FieldMapStrategy;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.ir.parameters.UnionParamsIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.typecheck.UnionTypecheckInfo;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Typechecks a union operator: the tuples of all its inputs go to its one output. A strict union
 * needs inputs with the same fields; otherwise the output has every field of any input (fields
 * of the same name must have the same type), and an input lacking a field gives it null.
 */
@TypeChecker(UnionParamsIr.TYPE)
public class UnionTypechecker extends OpTypechecker {

    @Override
    protected TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        UnionParamsIr params = (UnionParamsIr) ctxt.getOperatorIr().getOpParams();
        int inputs = ctxt.getInputCount();
        if (!errorIfTrue(inputs < 1, this, Messages.getString("App.Operator.InputPortCount"), ctxt.getName(),
                ctxt.getType(), "1 or more", inputs) | !requireOutputs(1)) {
            return null;
        }
        Schema[] inputSchemas = getInputSchemas();
        boolean strict = Boolean.TRUE.equals(params.strict().get());
        Schema outputSchema = strict ? strictOutput(inputSchemas) : looseOutput(inputSchemas);
        if (outputSchema == null) {
            return null;
        }
        FieldMapStrategy[] mappers = new FieldMapStrategy[inputs];
        EnumSet<SchemaUtil.CoercionOptions> options = strict ? EnumSet.noneOf(SchemaUtil.CoercionOptions.class)
                : EnumSet.of(SchemaUtil.CoercionOptions.SUBSET);
        try {
            for (int i = 0; i < inputs; ++i) {
                mappers[i] = FieldMapUtil.map(getLocation(), inputSchemas[i], "input" + (i + 1), outputSchema,
                        "output", options, null);
            }
        } catch (TypecheckException e) {
            getErrors().error(e);
            return null;
        }
        // A loop's buffer lives where the module keeps its data.
        return new UnionTypecheckInfo(outputSchema, mappers, ctxt.getApp().getModuleStorageMethod());
    }

    private Schema strictOutput(Schema[] inputSchemas) {
        boolean ok = true;
        for (int i = 1; i < inputSchemas.length; ++i) {
            ok &= errorIfTrue(!inputSchemas[i].sameFieldsAs(inputSchemas[0]), this,
                    com.melnodor.sb.typecheck.Messages.getString("Union.SchemaMismatch"), i + 1, ctxt.getName(),
                    inputSchemas[i].toHumanString(), inputSchemas[0].toHumanString());
        }
        return ok ? new Schema(null, inputSchemas[0].getFields()) : null;
    }

    private Schema looseOutput(Schema[] inputSchemas) {
        Map<String, Schema.Field> fields = new LinkedHashMap<String, Schema.Field>();
        boolean ok = true;
        for (int i = 0; i < inputSchemas.length; ++i) {
            for (Schema.Field f : inputSchemas[i].getFields()) {
                Schema.Field seen = fields.get(f.getName());
                if (seen == null) {
                    fields.put(f.getName(), f);
                } else {
                    ok &= errorIfTrue(!seen.getCompleteDataType().equals(f.getCompleteDataType()), this,
                            "Field {0} of input {1} of union {2} is of type {3}, but of type {4} in an earlier input",
                            f.getName(), i + 1, ctxt.getName(), f.getCompleteDataType(), seen.getCompleteDataType());
                }
            }
        }
        List<Schema.Field> list = new ArrayList<Schema.Field>(fields.values());
        return ok ? new Schema(null, list) : null;
    }
}
