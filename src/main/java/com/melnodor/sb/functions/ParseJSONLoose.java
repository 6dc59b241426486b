/*
 * Implements parsejson_loose. It reuses all of ParseJSON's argument scoring and code generation
 * and differs only in the runtime parser. The two overridden hooks point the generated call at
 * setTupleFromJsonLoose, which uses TupleJSONUtil.setTupleFromJSONLoose in place of
 * setTupleFromJSON.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.RuntimeEnv;

/**
 * <pre>
 * Example:
 * 
 * SELECT
 *     numRows, startrow, flyer
 * FROM
 *     FILEIN,
 *     (SELECT 
 *         numRows, 
 *         parsejson_loose(tuple(numRows int, startRow int, flyer string),
 *                     input_line, 'yyyy-MM-dd') 
 *      FROM FILEIN) AS parsed data
 * </pre>
 * 
 */
public class ParseJSONLoose extends ParseJSON {
    public static final String NAME = "parsejson_loose";

    @Override
    protected String getFunctionName() {
        return NAME;
    }

    @Override
    protected String getSetTupleMethodName() {
        // This string must stay identical to the static method name below, because the generated
        // code calls the method by this name.
        return "setTupleFromJsonLoose";
    }

    @Override
    protected Class<? extends ParseJSON> getSetTupleMethodNameClass() {
        return ParseJSONLoose.class;
    }

    /**
     * Follows setTupleFromJson step for step. Without a capture manager it parses straight into
     * the given schema. Otherwise it parses into the NEST-transformed schema and converts back
     * through the inherited transformTuple.
     */
    public static com.melnodor.sb.Tuple setTupleFromJsonLoose(RuntimeEnv env, CaptureManager captureManager,
        Schema schema, String json, String timestampFormat) throws StreamBaseException {
        if (captureManager == null) {
            com.melnodor.sb.Tuple tuple = schema.createTuple();
            TupleJSONUtil.setTupleFromJSONLoose(tuple, json, timestampFormat);
            return tuple;
        }

        Schema transformedSchema =
            captureManager.getSchemaOfTop(CaptureTransformStrategy.NEST, null, schema);
        com.melnodor.sb.Tuple tuple = transformedSchema.createTuple();
        TupleJSONUtil.setTupleFromJSONLoose(tuple, json, timestampFormat);

        return transformTuple(env, captureManager, transformedSchema, schema, tuple);
    }

}
