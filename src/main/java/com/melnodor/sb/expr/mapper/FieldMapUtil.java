/*
 * Builds a FieldMapStrategy whose order array gives, for each output field, the input field index
 * that feeds it, or NO_MATCH, or EXTRA. Output fields are matched by name, and each pair of types
 * is checked. Tuple fields are checked by recursing into their schemas with the same options. The
 * capture option transforms fields in one of two ways. Raw to flat draws an output field from the
 * input capture field that holds it. Flat to raw builds an output capture field from the input
 * fields its captured schema names. Union builds the mappings from several inputs into one shared
 * schema.
 */
package com.melnodor.sb.expr.mapper;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil.CoercionOptions;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Matches the fields of one schema to those of another by name, for copying tuples of the one
 * into the other: the types must coerce; with SUPERSET the input may have fields the output
 * lacks (they are dropped), with SUBSET the output may have fields the input lacks (they are
 * null). A capture option says how capture fields are transformed.
 */
public final class FieldMapUtil {

    /** The capture option of a mapping that transforms no captures (any non-capture option). */
    public static final CoercionOptions NOT_CAPTURING_PLACEHOLDER = CoercionOptions.SUPERSET;

    private FieldMapUtil() {
    }

    /**
     * The mapping from in to out.
     * @param inName what in is, for messages
     * @param outName what out is, for messages
     * @throws TypecheckException when the fields do not match under the options
     */
    public static FieldMapStrategy map(LocatedItem loc, Schema in, String inName, Schema out, String outName,
            Set<CoercionOptions> options, CapturedSchemas captured) throws TypecheckException {
        return mapFields(loc, in, inName, out, outName, options, captured, null);
    }

    /**
     * As the other map, but only the output fields named in requiredFields (null: all) are
     * matched; the others get no value.
     */
    public static FieldMapStrategy map(LocatedItem loc, Schema in, String inName, Schema out, String outName,
            Set<CoercionOptions> options, CapturedSchemas captured, Set<String> requiredFields)
            throws TypecheckException, TupleException {
        // Each required name is checked against the output before any matching starts, so an
        // unknown name fails with a TupleException rather than a TypecheckException.
        if (requiredFields != null) {
            for (String name : requiredFields) {
                if (!out.hasField(name)) {
                    throw new TupleException(Msg.format("The required field {0} is not a field of the {1}", name, outName));
                }
            }
        }
        return mapFields(loc, in, inName, out, outName, options, captured, requiredFields);
    }

    private static FieldMapStrategy mapFields(LocatedItem loc, Schema in, String inName, Schema out, String outName,
            Set<CoercionOptions> options, CapturedSchemas captured, Set<String> requiredFields) throws TypecheckException {
        // A null option set behaves like an empty one, which means an exact match with no capture
        // transformation.
        Set<CoercionOptions> opts = options == null ? EnumSet.noneOf(CoercionOptions.class) : options;
        CoercionOptions captureOption = NOT_CAPTURING_PLACEHOLDER;
        // The capture option is the last option in iteration order other than SUBSET, SUPERSET and
        // IGNORE_METADATA_FIELDS_FOR_CAPTURE. It stays SUPERSET when there is no such option.
        for (CoercionOptions o : opts) {
            if (o != CoercionOptions.SUBSET && o != CoercionOptions.SUPERSET
                    && o != CoercionOptions.IGNORE_METADATA_FIELDS_FOR_CAPTURE) {
                captureOption = o;
            }
        }
        // order has one slot per output field. With input (a, b, c), output (b, a) and SUPERSET,
        // the result is [1, 0] and c is dropped.
        int[] order = new int[out.getFieldCount()];
        // input fields that go into a capture field of the output (flat to raw)
        Set<String> intoCaptures = new HashSet<String>();
        for (int i = 0; i < order.length; i++) {
            Schema.Field f = out.getField(i);
            // A field outside requiredFields gets NO_MATCH even when the input has a field of that
            // name.
            if (requiredFields != null && !requiredFields.contains(f.getName())) {
                order[i] = FieldMapStrategy.NO_MATCH;
                continue;
            }
            int j = in.getFieldIndex(f.getName());
            if (j < 0 && captureOption == CoercionOptions.CAPTURE_RAW_TO_FLAT) {
                // a field of the flat form comes out of the capture field of the raw one that holds it
                j = captureHolding(in, f.getName(), captured);
                // With raw to flat, an output field found in some capture's schema maps to the
                // index of that capture field, and its type is not checked here.
                if (j >= 0) {
                    order[i] = j;
                    continue;
                }
            }
            if (j < 0 && captureOption == CoercionOptions.CAPTURE_FLAT_TO_RAW && f.getDataType() == DataType.CAPTURE) {
                // a capture field of the raw form is made of the flat fields its captured schema names
                Schema capturedSchema = boundSchema(f, captured);
                if (capturedSchema != null) {
                    for (Schema.Field cf : capturedSchema.getFields()) {
                        // Every field named by the captured schema must exist in the input. Those
                        // fields are recorded so that the leftover-input check below accepts them.
                        if (in.getFieldIndex(cf.getName()) < 0) {
                            throw new TypecheckException(loc, Msg.format("Field {0} captured by field {1} of the {2} is not in the {3}",
                                    cf.getName(), f.getName(), outName, inName));
                        }
                        intoCaptures.add(cf.getName());
                    }
                    // The capture field is marked EXTRA rather than given an input index, because
                    // no single input field feeds it.
                    order[i] = FieldMapStrategy.EXTRA;
                    continue;
                }
            }
            if (j < 0) {
                // Without SUBSET a missing output field is an error. With output (a, d), input (a)
                // and SUBSET, the result is [0, NO_MATCH].
                if (!opts.contains(CoercionOptions.SUBSET)) {
                    throw new TypecheckException(loc, Msg.format("Field {0} of the {1} is not in the {2}",
                            f.getName(), outName, inName));
                }
                order[i] = FieldMapStrategy.NO_MATCH;
                continue;
            }
            checkTypes(loc, in.getField(j), inName, f, outName, opts, captured);
            order[i] = j;
        }
        // This check runs only without SUPERSET and without requiredFields. An input field with no
        // output field of its name is accepted only if it is a capture expanded raw to flat or was
        // consumed into a flat-to-raw capture. Anything else fails.
        if (!opts.contains(CoercionOptions.SUPERSET) && requiredFields == null) {
            for (Schema.Field f : in.getFields()) {
                boolean expanded = captureOption == CoercionOptions.CAPTURE_RAW_TO_FLAT && f.getDataType() == DataType.CAPTURE;
                if (out.getFieldIndex(f.getName()) < 0 && !expanded && !intoCaptures.contains(f.getName())) {
                    throw new TypecheckException(loc, Msg.format("Field {0} of the {1} is not in the {2}",
                            f.getName(), inName, outName));
                }
            }
        }
        return new FieldMapStrategy(in, out, order, captured, opts, captureOption);
    }

    /**
     * @return the index of the capture field of the schema whose captured schema has the field, -1 if none
     */
    private static int captureHolding(Schema schema, String fieldName, CapturedSchemas captured) {
        for (Schema.Field f : schema.getFields()) {
            Schema capturedSchema = f.getDataType() == DataType.CAPTURE ? boundSchema(f, captured) : null;
            if (capturedSchema != null && capturedSchema.hasField(fieldName)) {
                return f.getIndex();
            }
        }
        return -1;
    }

    /**
     * @return the schema bound to the capture of the capture field, null if none
     */
    private static Schema boundSchema(Schema.Field captureField, CapturedSchemas captured) {
        return captured == null ? null
                : captured.get(((CompleteDataType.CaptureType) captureField.getCompleteDataType()).getCaptureName());
    }

    private static void checkTypes(LocatedItem loc, Schema.Field from, String inName, Schema.Field to, String outName,
            Set<CoercionOptions> opts, CapturedSchemas captured) throws TypecheckException {
        DataType fd = from.getDataType();
        DataType td = to.getDataType();
        // A capture on either side is accepted when both sides are captures, or when the options
        // allow capture transformation. Otherwise the pair goes on to the tuple and coercion
        // checks.
        if (fd == DataType.CAPTURE || td == DataType.CAPTURE) {
            if (fd == td || CoercionOptions.canTransformCaptures(opts)) {
                return;
            }
        }
        if (fd == DataType.TUPLE && td == DataType.TUPLE) {
            // Nested names are joined with dots, so an error inside field p of input "in" names
            // "in.p". This recursive call takes no requiredFields.
            map(loc, from.getSchema(), inName + "." + from.getName(), to.getSchema(), outName + "." + to.getName(),
                    opts, captured);
            return;
        }
        CType ft = CUtil.toCType(from);
        CType tt = CUtil.toCType(to);
        // A coercion rating of Long.MAX_VALUE means the input type cannot be coerced to the output
        // type.
        if (ft.rateCoercion(tt) == Long.MAX_VALUE) {
            throw new TypecheckException(loc, Msg.format("Field {0} has type {1} in the {2} and type {3} in the {4}",
                    from.getName(), ft.toStringExternal(), inName, tt.toStringExternal(), outName));
        }
    }

    /** Mappings into the union of the two schemas (the fields of a, then those only b has). */
    public static Union looseUnion(LocatedItem loc, Schema a, Schema b) {
        return new Union(loc, union(a, b), false);
    }

    /** Mappings that must match the second schema exactly. */
    public static Union strictUnion(LocatedItem loc, Schema a, Schema b) {
        return new Union(loc, b, true);
    }

    private static Schema union(Schema a, Schema b) {
        // The union keeps a's name and field order, then adds b's fields that a lacks. For a(x, y)
        // and b(y, z) the union is (x, y, z), and y takes a's definition.
        List<Schema.Field> fields = new ArrayList<Schema.Field>(a.fields());
        for (Schema.Field f : b.getFields()) {
            if (a.getFieldIndex(f.getName()) < 0) {
                fields.add(f);
            }
        }
        return new Schema(a.getName(), fields);
    }

    /** Makes mappings into a schema shared by several inputs. */
    public static final class Union {
        private final LocatedItem loc;
        private final Schema schema;
        private final boolean strict;

        private Union(LocatedItem loc, Schema schema, boolean strict) {
            this.loc = loc;
            this.schema = schema;
            this.strict = strict;
        }

        /** The mapping of input number index, named name, into the union. */
        public FieldMapStrategy build(Schema input, String name, int index) throws TypecheckException {
            // A strict union maps with no options, so an input must match the union schema
            // exactly. A loose union adds SUBSET, so union fields the input lacks get no value.
            // Neither form allows extra input fields.
            return map(loc, input, name, schema, "union of schemas",
                    strict ? EnumSet.noneOf(CoercionOptions.class) : EnumSet.of(CoercionOptions.SUBSET), null);
        }

        /** The mapping from the generated schema to the declared one. */
        public FieldMapStrategy build(Schema generated, Schema declared) throws TypecheckException {
            return map(loc, generated, "generated schema", declared, "declared schema",
                    strict ? EnumSet.noneOf(CoercionOptions.class) : EnumSet.of(CoercionOptions.SUBSET), null);
        }
    }
}
