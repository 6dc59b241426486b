/*
 * Builds, for each field of an output schema, an expression that yields that field's value from an
 * array of input expressions. A table indexed by output field holds an input index, NO_MATCH or
 * EXTRA for each output field. The capture option fixed at construction picks how capture fields
 * are converted: flat input fields gathered into a capture, a capture expanded into flat fields, a
 * capture turned into a nested tuple, or a tuple turned back into a capture. Any field the chosen
 * path does not handle falls through to a plain coerced copy or a null value. The two
 * generateCValues methods calculate these expressions in a GenerationContext. Both return the
 * input unchanged when sameAsOutputSchema holds.
 */
package com.melnodor.sb.expr.mapper;

import com.melnodor.sb.CompleteDataType.CaptureType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.SchemaUtil.CoercionOptions;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.capture.CapturedFieldsExpr;
import com.melnodor.sb.expr.capture.ExpandedFieldExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.util.Location;

import java.util.List;
import java.util.Set;

/**
 * This class implements a given field mapping strategy.
 *
 */
public class FieldMapStrategy {
    /**
     * Marks an output field with no input source; the vanilla path gives it its type's null value.
     */
    static final int NO_MATCH = -1;
    /**
     * Marks an output capture field that the flat-to-raw path builds from several input fields; on
     * every other path it reaches the vanilla method and throws.
     */
    static final int EXTRA = -2;

    private final Schema inputSchema;
    /**
     * Indexed by output field index and must cover every output index; each entry is an input
     * index of 0 or more, NO_MATCH or EXTRA.
     */
    private final int outToInIndexMap[];
    private final Schema outputSchema;
    /**
     * Capture name to captured-field schema, read by the capture paths and handed to each
     * FieldMappedExpr.
     */
    private final CapturedSchemas capturedSchemaMap;
    private final Set<CoercionOptions> options;
    /**
     * Compared with FieldMapUtil.NOT_CAPTURING_PLACEHOLDER in sameAsOutputSchema, and switched on
     * for every output field.
     */
    private final CoercionOptions captureOption;

    public FieldMapStrategy(Schema input, Schema output, int order[], CapturedSchemas schemas, Set<CoercionOptions> options, CoercionOptions captureOption) {
        this.inputSchema = input;
        this.outToInIndexMap = order;
        this.outputSchema = output;
        this.capturedSchemaMap = schemas;
        this.options = options;
        this.captureOption = captureOption;
    }

    public Schema getInputSchema() {
        return inputSchema;
    }

    public Schema getOutputSchema() {
        return outputSchema;
    }

    /**
     * When the schemas match, the input array itself is returned; otherwise there is one
     * calculated value per output field, in output index order.
     */
    public CValue[] generateCValuesFromInput(CValue inputArgs[], GenerationContext genCtxt) {
        if(sameAsOutputSchema()) {
            return inputArgs;
        } else {
            CExprList uncalculated = generateCExprsFromInput(inputArgs);
            CValue ret[] = new CValue[uncalculated.size()];
            for(int i=0;i<uncalculated.size();i++) {
                // Expressions are calculated in output index order against one context, so code
                // for field i is generated before code for field i+1.
                ret[i] = uncalculated.get(i).calculate(genCtxt);
            }
            return ret;
        }
    }

    /**
     * Mirrors generateCValuesFromInput but returns a CExprList; on the mapped path outToInIndexMap
     * is passed along with the calculated values.
     */
    public CExprList generateCValuesFromInputRequiredOnly(CValue[] inputArgs,
            GenerationContext genCtxt) {
        if(sameAsOutputSchema()) {
            return new CExprList(inputArgs);
        } else {
            CExprList uncalculated = generateCExprsFromInput(inputArgs);
            CValue ret[] = new CValue[uncalculated.size()];
            for(int i=0;i<uncalculated.size();i++) {
                ret[i] = uncalculated.get(i).calculate(genCtxt);
            }
            
            return new CExprList(this.outToInIndexMap, ret);
        }

    }

    public CExprList generateCExprsFromInput(List<? extends CExpr> exprs) {
        return generateCExprsFromInput(exprs.toArray(new CExpr[exprs.size()]));
    }

    /**
     * Each slot is filled at the field's own index, so the result follows output indexes whatever
     * order getFields yields.
     */
    public CExprList generateCExprsFromInput(CExpr inputArgs[]) {
        CExpr args[] = new CExpr[outputSchema.getFieldCount()];
        for(Schema.Field f : outputSchema.getFields()) {
            args[f.getIndex()] = generateCExprFromInput(f, inputArgs);
        }
        return new CExprList(args);
    }

    private CExpr generateCExprFromInput(Schema.Field outputField, CExpr inputArgs[]) {
        // Example: with the table {2, NO_MATCH}, output field 0 reads inputArgs[2], and on the
        // vanilla path field 1 becomes a null value.
        int inputIndex = this.outToInIndexMap[outputField.getIndex()];
        // Any option other than these four, including the non-capturing placeholder, uses the
        // vanilla path.
        switch(captureOption) {
        case CAPTURE_FLAT_TO_RAW:
            return generateCExprFromInput_FlatToRaw(outputField,inputIndex,inputArgs);
        case CAPTURE_RAW_TO_FLAT:
            return generateCExprFromInput_RawToFlat(outputField,inputIndex,inputArgs);
        case CAPTURE_RAW_TO_NEST:
            return generateCExprFromInput_RawToNest(outputField,inputIndex,inputArgs);
        case CAPTURE_NEST_TO_RAW:
            return generateCExprFromInput_NestToRaw(outputField,inputIndex,inputArgs);
        default:
            return generateCExprFromInput_Vanilla(outputField,inputIndex,inputArgs);
        }
    }

    /**
     * The inputIndex >= 0 test comes first, so NO_MATCH and EXTRA never reach getField on the
     * input schema.
     */
    private CExpr generateCExprFromInput_RawToNest(Schema.Field outputField, int inputIndex, CExpr inputArgs[]) {
        // raw to nested mapping...
        if(inputIndex >= 0 && this.inputSchema.getField(inputIndex).getDataType() == DataType.CAPTURE) {
            // RawToNestMappingExpr asserts that this input has a capture type, which the CAPTURE
            // check above guarantees.
            return new RawToNestMappingExpr(outputField.getSchema(), inputArgs[inputIndex]);
        } else {
            return generateCExprFromInput_Vanilla(outputField,inputIndex,inputArgs);
        }

    }

    /**
     * Converts a matched input into a capture output field, but only when the capture name has a
     * schema in capturedSchemaMap; otherwise the field is copied as in the vanilla path.
     */
    private CExpr generateCExprFromInput_NestToRaw(Schema.Field outputField, int inputIndex,
            CExpr inputArgs[]) {
        // nested to raw mapping...
        if(inputIndex >= 0 && outputField.getDataType() == DataType.CAPTURE) {
            // The cast relies on the CAPTURE data type tested above.
            CaptureType type = (CaptureType)outputField.getCompleteDataType();
            if(!capturedSchemaMap.containsKey(type.getCaptureName())) {
                // TODO: Hmm, need an option to handle discarded captures? (throw, or allow somehow?)
                return generateCExprFromInput_Vanilla(outputField,inputIndex,inputArgs);
            }
            // NestToRawMappingExpr asserts that the input's type equals the tuple type of the
            // captured schema.
            return new NestToRawMappingExpr(type.getCaptureName(),
                                            capturedSchemaMap.get(type.getCaptureName()),
                                            inputArgs[inputIndex]);

        } else {
            return generateCExprFromInput_Vanilla(outputField,inputIndex,inputArgs);
        }
    }

    /**
     * Only EXTRA is gathered here; the output field must then be a capture whose name is present
     * in capturedSchemaMap, since the looked-up schema is used without a check.
     */
    private CExpr generateCExprFromInput_FlatToRaw(Schema.Field outputField, int inputIndex, CExpr inputArgs[]) {
        // captured field map..
        if(inputIndex == EXTRA) {
            CType outputFieldType = CUtil.toCType(outputField);
            String captureName = ((CaptureType)outputField.getCompleteDataType()).getCaptureName();
            Schema captureSchema = this.capturedSchemaMap.get(captureName);
            CExpr outputCapturedFields[] = new CExpr[captureSchema.getFieldCount()];
            for(int i=0;i<captureSchema.getFieldCount();i++) {
                Schema.Field f = captureSchema.getField(i);
                // Captured fields are matched by name; e.g. capture schema (a, b) over input
                // schema (x, a, b) yields inputArgs[1] and inputArgs[2].
                int indexOfCaptured = this.inputSchema.getFieldIndex(f.getName());
                // Note: we assume there's definitely a match here.
                outputCapturedFields[i] = inputArgs[indexOfCaptured];
            }
            // The location spans all input expressions, because the capture draws from many of
            // them.
            return new CapturedFieldsExpr(Location.superSet(inputArgs), outputFieldType, outputCapturedFields, captureSchema);
        } else {
            return generateCExprFromInput_Vanilla(outputField,inputIndex,inputArgs);
        }
    }

    /**
     * When the source is a capture field, the output field is pulled out of the captured record by
     * its own name.
     */
    private CExpr generateCExprFromInput_RawToFlat(Schema.Field outputField, int inputIndex, CExpr inputArgs[]) {

        // expand fields from captures.
        if(inputIndex >= 0 && this.inputSchema.getField(inputIndex).getDataType() == DataType.CAPTURE) {
            CExpr inputExpr = inputArgs[inputIndex];
            Schema.Field inputField = this.inputSchema.getField(inputIndex);
            CaptureType ext = (CaptureType) inputField.getCompleteDataType();
            try {
                // The checked TupleException from building the expression is rethrown unchecked,
                // so callers need not declare it.
                return new ExpandedFieldExpr(inputExpr, this.capturedSchemaMap.get(ext.getCaptureName()), outputField.getName());
            } catch (TupleException e) {
                throw new RuntimeException("Bad field name in expanded field expr", e);
            }
        } else {
            return generateCExprFromInput_Vanilla(outputField, inputIndex, inputArgs);
        }
    }

    /**
     * A matched index becomes a coercion to the output type, NO_MATCH becomes a null value, and
     * EXTRA or any other negative index throws.
     */
    private CExpr generateCExprFromInput_Vanilla(Schema.Field outputField, int inputIndex, CExpr inputArgs[]) {
        CType outputFieldType = CUtil.toCType(outputField);
        if(inputIndex >= 0) {
            CExpr inputExpr = inputArgs[inputIndex];
            return makeFieldMappedExpr(inputExpr.getLocation(),
                    outputFieldType, inputExpr, options, capturedSchemaMap);
        } else if (inputIndex == NO_MATCH) {
            return outputFieldType.createNullValue();
        } else {
            throw new RuntimeException("Unhandled input index, when generating cexprs: " + inputIndex);
        }
    }

    /** True if the output schema matches the input schema. */
    public boolean sameAsOutputSchema() {
        // When capturing and the output has a capture field, a copy is never enough, even if the
        // fields match, because captures need conversion.
        if(captureOption != FieldMapUtil.NOT_CAPTURING_PLACEHOLDER) {
            // We cannot short-circuit the field mapping if we're handling captures.
            if(SchemaUtil.hasCapture(outputSchema)) {
                return false;
            }
        }
        // Otherwise the input is reusable as-is exactly when both schemas have the same fields.
        return this.outputSchema.sameFieldsAs(this.inputSchema);
    }

    private static CExpr makeFieldMappedExpr(Location loc, CType type, CExpr child,
            Set<CoercionOptions> options, CapturedSchemas schemaMap) {
        return new FieldMappedExpr(loc, type, child, options, schemaMap);
    }
}
