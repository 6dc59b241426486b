/*
 * Builds the JSON object for a function value. Name and definition are always written; the
 * captured environment tuple and its schema are added only when an environment is given.
 */
package com.melnodor.sb.util.internal;

import com.alibaba.fastjson.JSONObject;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.internal.SchemaJSONUtil;

import java.util.EnumSet;

/**
 * JSON forms of values that have no schema of their own.
 */
public final class SerializationUtil {

    private SerializationUtil() {
    }

    /**
     * The JSON object of a function value, in the form that
     * {@link TupleJSONUtil#readFunctionFromJSON} reads (and {@link TupleJSONUtil#functionToJSON}
     * writes): its name, its text ("definition") and, when it has one, its environment (captured
     * variables) as "environment" with its schema as "environmentSchema".
     */
    public static JSONObject makeFunctionJSONObject(String name, Tuple environment, String stringRep,
                                                    EnumSet<TupleJSONUtil.Options> options) {
        // The true argument requests an ordered object, so keys appear in insertion order: name,
        // definition, environment, environmentSchema.
        JSONObject ret = new JSONObject(true);
        ret.put("name", name);
        ret.put("definition", stringRep);
        if (environment != null) {
            // The options pass straight through to the tuple conversion. The schema is written
            // beside the values so the environment's field types are recorded too.
            ret.put("environment", TupleJSONUtil.toJSON(environment, options, null));
            ret.put("environmentSchema", SchemaJSONUtil.toJSON(environment.getSchema()));
        }
        return ret;
    }
}
