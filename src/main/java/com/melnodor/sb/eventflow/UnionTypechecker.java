/*
 * Checks the port counts, resolves an optional named schema and derives the output schema by one
 * of three rules. It then builds one field mapper per input, from that input's schema onto the
 * output schema. The mappers, the output schema and the module's storage method make up the
 * typecheck info, and any error along the way makes the result null. strictOutput and looseOutput
 * report every conflict they find before giving up, so one run lists all of them.
 */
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
 * of the same name must have the same type), and an input lacking a field gives it null. A union
 * naming a schema outputs that schema: a strict one needs inputs with its fields, another maps
 * each input's fields onto it by name.
 */
@TypeChecker(UnionParamsIr.TYPE)
public class UnionTypechecker extends OpTypechecker {

    @Override
    protected TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        UnionParamsIr params = (UnionParamsIr) ctxt.getOperatorIr().getOpParams();
        int inputs = ctxt.getInputCount();
        // Both checks run because of |, so a bad input count and a bad output count are reported
        // together.
        if (!errorIfTrue(inputs < 1, this, Messages.getString("App.Operator.InputPortCount"), ctxt.getName(),
                ctxt.getType(), "1 or more", inputs) | !requireOutputs(1)) {
            return null;
        }
        Schema[] inputSchemas = getInputSchemas();
        // A strict value that is null counts the same as false: the union is not strict.
        boolean strict = Boolean.TRUE.equals(params.strict().get());
        Schema named = params.schemaRef().resolveSchema(ctxt.getSchemaProvider(), getErrors());
        // A null schema with a non-empty reference means the reference failed to resolve; a null
        // schema with an empty reference just means no schema was named.
        if (named == null && !params.schemaRef().isEmpty()) {
            return null;
        }
        Schema outputSchema = strict ? strictOutput(inputSchemas, named)
                : named != null ? new Schema(null, named.getFields()) : looseOutput(inputSchemas);
        if (outputSchema == null) {
            return null;
        }
        FieldMapStrategy[] mappers = new FieldMapStrategy[inputs];
        // Strict mappings are built with no coercion options and loose ones with SUBSET alone,
        // since in the loose case an input need not have every output field.
        EnumSet<SchemaUtil.CoercionOptions> options = strict ? EnumSet.noneOf(SchemaUtil.CoercionOptions.class)
                : EnumSet.of(SchemaUtil.CoercionOptions.SUBSET);
        try {
            for (int i = 0; i < inputs; ++i) {
                // Inputs are named input1, input2 and so on in the mappers, counting from 1. The
                // first TypecheckException is recorded and stops the loop, so later inputs are not
                // mapped.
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

    /**
     * @param named the schema the inputs must have, or null for that of the first input
     */
    private Schema strictOutput(Schema[] inputSchemas, Schema named) {
        // Without a named schema the first input is the goal and the loop starts at index 1,
        // skipping a comparison of the input with itself; with a named schema every input is
        // compared. The &= keeps the loop going after a mismatch, so each bad input is reported.
        Schema goal = named != null ? named : inputSchemas[0];
        boolean ok = true;
        for (int i = named != null ? 0 : 1; i < inputSchemas.length; ++i) {
            ok &= errorIfTrue(!inputSchemas[i].sameFieldsAs(goal), this,
                    com.melnodor.sb.typecheck.Messages.getString("Union.SchemaMismatch"), i + 1, ctxt.getName(),
                    inputSchemas[i].toHumanString(), goal.toHumanString());
        }
        return ok ? new Schema(null, goal.getFields()) : null;
    }

    private Schema looseOutput(Schema[] inputSchemas) {
        // A LinkedHashMap keeps fields in first-seen order and keeps the first input's Field
        // object: inputs (a int, b string) and (b string, c double) give a, b, c.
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
