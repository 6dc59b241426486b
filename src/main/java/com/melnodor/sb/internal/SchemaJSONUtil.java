/*
 * Converts between Schema and fastjson objects. toJSON and typeToJSON recurse through each other
 * for nested tuple, list and function types, and schemaFromJSON and typeFromJSON mirror that
 * recursion when reading, so every key written on one side must be read by the other.
 */
package com.melnodor.sb.internal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;

/**
 * Writes schemas as JSON objects and reads them back:
 * {@code {"name": n, "description": d, "fields": [{"name": f, "description": d, "type": T}, ...]}}
 * where a type T is {@code {"type": "int"}}, plus {@code "schema"} for a tuple, {@code "element"}
 * for a list, {@code "arguments"} and {@code "return"} for a function, {@code "capture"} for a
 * capture.
 */
public final class SchemaJSONUtil {

    private SchemaJSONUtil() {
    }

    public static JSONObject toJSON(Schema schema) {
        // The true argument makes the JSONObject keep insertion order, so name, description and
        // fields come out in that order.
        JSONObject o = new JSONObject(true);
        // A null name or description is left out rather than written as null; getString then reads
        // the missing key back as null.
        if (schema.getName() != null) {
            o.put("name", schema.getName());
        }
        if (schema.getDescription() != null) {
            o.put("description", schema.getDescription());
        }
        JSONArray fields = new JSONArray();
        for (Schema.Field f : schema.getFields()) {
            JSONObject fo = new JSONObject(true);
            fo.put("name", f.getName());
            if (f.getDescription() != null) {
                fo.put("description", f.getDescription());
            }
            fo.put("type", typeToJSON(f.getCompleteDataType()));
            fields.add(fo);
        }
        o.put("fields", fields);
        return o;
    }

    private static JSONObject typeToJSON(CompleteDataType t) {
        JSONObject o = new JSONObject(true);
        // The type key holds the DataType name, which typeFromJSON turns back into a DataType with
        // DataType.forName.
        o.put("type", t.getDataType().getName());
        switch (t.getDataType()) {
        case TUPLE:
            o.put("schema", toJSON(t.getSchema()));
            break;
        case LIST:
            o.put("element", typeToJSON(t.getElementType()));
            break;
        case FUNCTION:
            o.put("arguments", toJSON(t.getArgumentSchema()));
            o.put("return", typeToJSON(t.getReturnType()));
            break;
        case CAPTURE:
            o.put("capture", ((CompleteDataType.CaptureType) t).getCaptureName());
            break;
        // Simple types need only their name, so {"type": "int"} alone is a complete entry.
        default:
            break;
        }
        return o;
    }

    /** @throws StreamBaseException if the object is not a schema as {@link #toJSON} writes it */
    public static Schema schemaFromJSON(JSONObject o) throws StreamBaseException {
        // A missing nested object, such as a tuple type without a schema key, arrives here as null
        // and fails with this message.
        if (o == null) {
            throw new StreamBaseException("missing JSON schema");
        }
        JSONArray fields = o.getJSONArray("fields");
        if (fields == null) {
            throw new StreamBaseException(Msg.format("JSON schema without fields: {0}", o));
        }
        Schema.Field[] fs = new Schema.Field[fields.size()];
        for (int i = 0; i < fs.length; i++) {
            JSONObject fo = fields.getJSONObject(i);
            // The field name and description are null when absent, and a missing type object fails
            // in typeFromJSON.
            fs[i] = new Schema.Field(fo.getString("name"), fo.getString("description"), typeFromJSON(fo.getJSONObject("type")));
        }
        // Name and description are read from the same keys toJSON writes, and are null when
        // absent.
        return new Schema(o.getString("name"), o.getString("description"), fs);
    }

    private static CompleteDataType typeFromJSON(JSONObject o) throws StreamBaseException {
        // A null object and a name for which DataType.forName returns null both fail here with one
        // message.
        DataType dt = o == null ? null : DataType.forName(o.getString("type"));
        if (dt == null) {
            throw new StreamBaseException(Msg.format("invalid JSON type: {0}", o));
        }
        switch (dt) {
        case TUPLE:
            return CompleteDataType.forTuple(schemaFromJSON(o.getJSONObject("schema")));
        case LIST:
            return CompleteDataType.forList(typeFromJSON(o.getJSONObject("element")));
        case FUNCTION:
            // The argument schema is read through schemaFromJSON, so it must carry a fields array
            // like any other schema.
            return CompleteDataType.forFunction(schemaFromJSON(o.getJSONObject("arguments")), typeFromJSON(o.getJSONObject("return")));
        case CAPTURE:
            // A capture entry without a capture key passes null on to forCapture.
            return CompleteDataType.forCapture(o.getString("capture"));
        default:
            // Every other DataType is read as a simple type with no further keys.
            return CompleteDataType.forSimpleType(dt);
        }
    }
}
