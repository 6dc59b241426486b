/*
 * Static helpers that inspect and rewrite schemas: hashing, finding capture fields at any depth,
 * renaming fields to their positions, building named schemas from parent schemas, and merging the
 * schemas of several inputs into one output schema. Merging runs through computeOutputSchema,
 * which first expands each input's capture fields with transformCaptures and transformType, using
 * the caller's CapturedSchemas bindings. It then either requires every input to have identical
 * fields or, under SUPERSET, takes the union of their fields. Fields whose types clash are
 * reconciled by superSetField and superType, which call computeOutputSchema again for nested
 * tuples. CoercionOptions sets steer every step, and no state is kept between calls.
 */
package com.melnodor.sb;

import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Operations on schemas: hashing, capture handling, combining the schemas of several inputs and
 * finding common types.
 */
public final class SchemaUtil {

    /** The schema with no fields. */
    public static final Schema EMPTY_SCHEMA = Schema.EMPTY_SCHEMA;

    /**
     * How the fields of one schema may be mapped onto another. SUPERSET: the output may have fields
     * the input lacks (they become null), and combined schemas take every field of every input.
     * SUBSET: the output may lack fields of the input (they are dropped). The CAPTURE_ options say
     * how capture fields are shown: RAW is the internal form with a capture field; FLAT puts the
     * captured fields in its place; NEST puts a tuple of them in its place.
     */
    public enum CoercionOptions {
        SUPERSET,
        SUBSET,
        CAPTURE_RAW_TO_FLAT,
        CAPTURE_FLAT_TO_RAW,
        CAPTURE_RAW_TO_NEST,
        CAPTURE_NEST_TO_RAW,
        /** with a capture option: the metadata fields of a table are matched by name, not captured */
        IGNORE_METADATA_FIELDS_FOR_CAPTURE;

        /**
         * @return true if the options transform capture fields one way or another
         */
        public static boolean canTransformCaptures(Set<CoercionOptions> options) {
            // getInverse returns the option itself for SUPERSET, SUBSET and
            // IGNORE_METADATA_FIELDS_FOR_CAPTURE, so only one of the four CAPTURE_ directions
            // makes this true; an empty set gives false.
            for (CoercionOptions o : options) {
                if (o.getInverse() != o) {
                    return true;
                }
            }
            return false;
        }

        /**
         * @return the options mapping the other way: SUPERSET and SUBSET swap, and so does each capture direction
         */
        public static EnumSet<CoercionOptions> invert(Set<CoercionOptions> options) {
            EnumSet<CoercionOptions> ret = EnumSet.noneOf(CoercionOptions.class);
            for (CoercionOptions o : options) {
                // SUPERSET and SUBSET are swapped here because getInverse maps them to themselves.
                // IGNORE_METADATA_FIELDS_FOR_CAPTURE passes through unchanged; for example,
                // {SUPERSET, CAPTURE_RAW_TO_FLAT} becomes {SUBSET, CAPTURE_FLAT_TO_RAW}.
                ret.add(o == SUPERSET ? SUBSET : o == SUBSET ? SUPERSET : o.getInverse());
            }
            return ret;
        }

        /**
         * Pairs each capture direction with its reverse, and returns every other option as itself,
         * which canTransformCaptures relies on.
         */
        private CoercionOptions getInverse() {
            switch (this) {
            case CAPTURE_RAW_TO_FLAT:
                return CAPTURE_FLAT_TO_RAW;
            case CAPTURE_FLAT_TO_RAW:
                return CAPTURE_RAW_TO_FLAT;
            case CAPTURE_RAW_TO_NEST:
                return CAPTURE_NEST_TO_RAW;
            case CAPTURE_NEST_TO_RAW:
                return CAPTURE_RAW_TO_NEST;
            default:
                return this;
            }
        }
    }

    /** Finds schemas by name or by hash. */
    public interface SchemaProvider {
        /**
         * @return the schema of that name, or null
         */
        Schema getNamedSchema(String name);

        /**
         * @return the schema whose {@link Schema#getHash()} is the given one, or null
         */
        Schema getSchemaByHash(byte[] hash) throws StreamBaseException;
    }

    /**
     * Only static members; never instantiated.
     */
    private SchemaUtil() {
    }

    /**
     * @return the schema's hash, of its field types only if names are ignored
     */
    public static byte[] buildHash(Schema schema, boolean ignoreNames) {
        // Both hashes come from Schema; with names ignored, two schemas with the same field types
        // in the same order hash alike.
        return ignoreNames ? schema.getHashIgnoringNames() : schema.getHash();
    }

    /**
     * True as soon as any top-level field's type holds a capture, checked at any depth through the
     * type overload.
     */
    public static boolean hasCapture(Schema schema) {
        for (Schema.Field f : schema.getFields()) {
            if (hasCapture(f.getCompleteDataType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if the type is or holds (in a tuple, list or function) a capture
     */
    public static boolean hasCapture(CompleteDataType type) {
        // Recurses through tuple fields, list elements, and both the argument schema and the
        // return type of functions; every other kind holds no capture.
        switch (type.getDataType()) {
        case CAPTURE:
            return true;
        case TUPLE:
            return hasCapture(type.getSchema());
        case LIST:
            return hasCapture(type.getElementType());
        case FUNCTION:
            return hasCapture(type.getArgumentSchema()) || hasCapture(type.getReturnType());
        default:
            return false;
        }
    }

    /**
     * @return the names of the captures in the schema, at any depth, in order of appearance
     */
    public static Set<String> findCaptures(Schema schema) {
        // The LinkedHashSet keeps the order in which each capture is first met and drops repeats,
        // so a capture used in two fields is listed once.
        Set<String> ret = new LinkedHashSet<String>();
        findCaptures(schema, ret);
        return ret;
    }

    private static void findCaptures(Schema schema, Set<String> into) {
        for (Schema.Field f : schema.getFields()) {
            findCaptures(f.getCompleteDataType(), into);
        }
    }

    private static void findCaptures(CompleteDataType type, Set<String> into) {
        switch (type.getDataType()) {
        case CAPTURE:
            // Only a CAPTURE type is cast to CaptureType, so the cast matches the data type just
            // checked.
            into.add(((CompleteDataType.CaptureType) type).getCaptureName());
            break;
        case TUPLE:
            findCaptures(type.getSchema(), into);
            break;
        case LIST:
            findCaptures(type.getElementType(), into);
            break;
        case FUNCTION:
            // The argument schema is walked before the return type, which fixes where their
            // captures fall in the order.
            findCaptures(type.getArgumentSchema(), into);
            findCaptures(type.getReturnType(), into);
            break;
        default:
            break;
        }
    }

    /**
     * Computes the schema that the given inputs produce: each input's capture fields are shown as
     * the options say (flattened into the captured fields, or nested as a tuple of them, looked up
     * in the bindings), then the inputs are combined: with SUPERSET into the fields of all of them
     * (in order of first appearance), else they must all have the same fields.
     *
     * @param description names the output in error messages
     * @throws SemanticValidationException if a capture is unbound, flattening makes two fields of
     *         one name, or the inputs cannot be combined
     */
    public static Schema computeOutputSchema(Location loc, Schema[] inputs, EnumSet<CoercionOptions> options,
            CapturedSchemas bindings, String description) throws SemanticValidationException {
        // With no inputs there is nothing to merge, so the empty schema is returned.
        if (inputs.length == 0) {
            return EMPTY_SCHEMA;
        }
        Schema[] shown = new Schema[inputs.length];
        for (int i = 0; i < inputs.length; i++) {
            // Captures are expanded before any comparison, so the inputs are compared and merged
            // in the form the options ask for.
            shown[i] = transformCaptures(loc, inputs[i], options, bindings, description);
        }
        // A single input is returned as expanded, keeping its own name, with no check against
        // anything.
        if (shown.length == 1) {
            return shown[0];
        }
        // Without SUPERSET, every input must have the same fields as the first, and the first is
        // returned; SUBSET on its own takes this path too.
        if (!options.contains(CoercionOptions.SUPERSET)) {
            for (int i = 1; i < shown.length; i++) {
                if (!shown[i].sameFieldsAs(shown[0])) {
                    throw new SemanticValidationException(loc, Msg.format("{0}: the input schemas {1} and {2} differ",
                            description, shown[0].toHumanString(), shown[i].toHumanString()));
                }
            }
            return shown[0];
        }
        // Under SUPERSET, the LinkedHashMap keeps each field name at its first position. For
        // example, inputs (a int, b string) and (b string, a long, c double) merge to (a long, b
        // string, c double).
        Map<String, Schema.Field> fields = new LinkedHashMap<String, Schema.Field>();
        for (Schema s : shown) {
            for (Schema.Field f : s.getFields()) {
                Schema.Field prev = fields.get(f.getName());
                if (prev == null) {
                    fields.put(f.getName(), f);
                } else if (!prev.getCompleteDataType().equals(f.getCompleteDataType())) {
                    Schema.Field sup = superSetField(prev, f, options, bindings);
                    if (sup == null) {
                        throw new SemanticValidationException(loc, Msg.format("{0}: field \"{1}\" is of type {2} in one input and {3} in another",
                                description, f.getName(), prev.getCompleteDataType().toHumanString(), f.getCompleteDataType().toHumanString()));
                    }
                    fields.put(f.getName(), sup);
                }
            }
        }
        // The merged schema carries no name, unlike the one-input and same-fields results, which
        // return an input schema as it is.
        return new Schema(null, new ArrayList<Schema.Field>(fields.values()));
    }

    private static Schema transformCaptures(Location loc, Schema schema, Set<CoercionOptions> options, CapturedSchemas bindings,
            String description) throws SemanticValidationException {
        // Only the RAW_TO_FLAT and RAW_TO_NEST directions change anything here; if both are given,
        // flattening wins.
        boolean flat = options.contains(CoercionOptions.CAPTURE_RAW_TO_FLAT);
        boolean nest = options.contains(CoercionOptions.CAPTURE_RAW_TO_NEST);
        // A schema with no capture at any depth is returned as the same object, so callers can see
        // that nothing changed.
        if ((!flat && !nest) || !hasCapture(schema)) {
            return schema;
        }
        List<Schema.Field> out = new ArrayList<Schema.Field>();
        Set<String> names = new LinkedHashSet<String>();
        for (Schema.Field f : schema.getFields()) {
            if (f.getDataType() == DataType.CAPTURE) {
                String captureName = ((CompleteDataType.CaptureType) f.getCompleteDataType()).getCaptureName();
                // A null bindings object is treated as having no bindings at all, so any capture
                // then fails.
                Schema captured = bindings == null ? null : bindings.get(captureName);
                if (captured == null) {
                    throw new SemanticValidationException(loc, Msg.format("{0}: no schema is bound to capture {1} of field \"{2}\"",
                            description, captureName, f.getName()));
                }
                // The bound schema is expanded first, so captures inside it are replaced by the
                // time its fields are flattened or nested.
                captured = transformCaptures(loc, captured, options, bindings, description);
                if (flat) {
                    for (Schema.Field cf : captured.getFields()) {
                        // Flattening puts copies of the captured fields in place of the capture
                        // field, and the capture field's own name disappears. A top-level field x
                        // beside a capture bound to (x long) therefore fails in add.
                        add(loc, out, names, new Schema.Field(cf), description);
                    }
                } else {
                    // Nesting keeps the capture field's name and description and gives it a tuple
                    // of the expanded captured schema.
                    add(loc, out, names, new Schema.Field(f.getName(), f.getDescription(), CompleteDataType.forTuple(captured)), description);
                }
            } else {
                CompleteDataType t = transformType(loc, f.getCompleteDataType(), options, bindings, description);
                // A field whose type did not change is copied as it is; otherwise it is rebuilt
                // with the same name and description and the new type.
                add(loc, out, names, t == f.getCompleteDataType() ? new Schema.Field(f) : new Schema.Field(f.getName(), f.getDescription(), t), description);
            }
        }
        // The result keeps the input schema's name and description, with the fields in their
        // expanded order.
        return new Schema(schema.getName(), schema.getDescription(), out.toArray(new Schema.Field[out.size()]));
    }

    private static CompleteDataType transformType(Location loc, CompleteDataType t, Set<CoercionOptions> options, CapturedSchemas bindings,
            String description) throws SemanticValidationException {
        // Types without captures are returned as the same object, which transformCaptures checks
        // by identity to decide whether a field changed.
        if (!hasCapture(t)) {
            return t;
        }
        switch (t.getDataType()) {
        case TUPLE:
            return CompleteDataType.forTuple(transformCaptures(loc, t.getSchema(), options, bindings, description));
        case LIST:
            // Lists are rebuilt around the transformed element type. A list whose element is a
            // bare capture reaches the default branch and stays raw.
            return CompleteDataType.forList(transformType(loc, t.getElementType(), options, bindings, description));
        default:
            // function signatures and bare captures keep their internal form
            return t;
        }
    }

    private static void add(Location loc, List<Schema.Field> out, Set<String> names, Schema.Field f, String description)
            throws SemanticValidationException {
        // Set.add returns false for a name already present, so each name may appear only once in
        // one expanded schema, counted across flattened and ordinary fields.
        if (!names.add(f.getName())) {
            throw new SemanticValidationException(loc, Msg.format("{0}: field \"{1}\" appears twice once the captures are expanded",
                    description, f.getName()));
        }
        out.add(f);
    }

    /**
     * @return the schema under the given name
     */
    public static Schema createSchema(String name, Schema schema) throws StreamBaseException {
        // Renaming is left to the Schema constructor; the fields are whatever that constructor
        // takes from the given schema.
        return new Schema(name, schema);
    }

    /**
     * @return a schema of the given name holding the fields of the parent schemas, in order, then
     *         the schema's own fields
     * @throws StreamBaseException if two of these fields have one name
     */
    public static Schema createSchema(String name, Schema schema, List<Schema> parents, Location loc) throws StreamBaseException {
        // Parents come first, in list order, and the schema's own fields last. A name seen in any
        // two of these schemas, including two parents, throws.
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        Set<String> names = new LinkedHashSet<String>();
        List<Schema> all = new ArrayList<Schema>(parents);
        all.add(schema);
        for (Schema s : all) {
            for (Schema.Field f : s.getFields()) {
                if (!names.add(f.getName())) {
                    throw new StreamBaseException(loc, Msg.format("schema {0}: field \"{1}\" is defined more than once", name, f.getName()));
                }
                // Each field is copied, so the new schema shares no Field objects with its
                // parents.
                fields.add(new Schema.Field(f));
            }
        }
        // The description comes from the own schema alone, and the parents list is handed on to
        // the new Schema.
        return new Schema(name, schema.getDescription(), fields.toArray(new Schema.Field[fields.size()]), parents);
    }

    /**
     * @return the schema with every field (also in nested tuples, lists and functions) renamed to
     *         its position, "f0", "f1", ..., so that schemas of the same field types become equal
     */
    public static Schema sanitizeFieldNames(Schema schema) {
        Schema.Field[] fs = schema.getFields();
        Schema.Field[] out = new Schema.Field[fs.length];
        for (int i = 0; i < fs.length; i++) {
            // Numbering restarts in every nested schema. For example, (x int, y tuple(z string))
            // becomes (f0 int, f1 tuple(f0 string)). The two-argument Field constructor is used,
            // so field descriptions are not carried over.
            out[i] = new Schema.Field("f" + i, sanitize(fs[i].getCompleteDataType()));
        }
        // The schema keeps its name and loses its description.
        return new Schema(schema.getName(), out);
    }

    private static CompleteDataType sanitize(CompleteDataType t) {
        switch (t.getDataType()) {
        case TUPLE:
            // Nested tuple schemas and function argument schemas are renamed through
            // sanitizeFieldNames, so every level is numbered from f0.
            return CompleteDataType.forTuple(sanitizeFieldNames(t.getSchema()));
        case LIST:
            return CompleteDataType.forList(sanitize(t.getElementType()));
        case FUNCTION:
            return CompleteDataType.forFunction(sanitizeFieldNames(t.getArgumentSchema()), sanitize(t.getReturnType()));
        default:
            return t;
        }
    }

    /**
     * @return a field (of the first field's name) whose type holds the values of both fields' types:
     *         the same type; the wider of int, long and double; a list of the common element type;
     *         with SUPERSET, a tuple of the fields of both tuples. Null if there is none.
     * @throws SemanticValidationException if two tuple fields of one name have no common type
     */
    public static Schema.Field superSetField(Schema.Field a, Schema.Field b, Set<CoercionOptions> options, CapturedSchemas bindings)
            throws SemanticValidationException {
        // The field takes the first field's name and description; the second field contributes
        // only its type.
        CompleteDataType t = superType(a.getCompleteDataType(), b.getCompleteDataType(), options, bindings);
        return t == null ? null : new Schema.Field(a.getName(), a.getDescription(), t);
    }

    private static CompleteDataType superType(CompleteDataType a, CompleteDataType b, Set<CoercionOptions> options, CapturedSchemas bindings)
            throws SemanticValidationException {
        // Equal types need no widening; this also ends the recursion for matching nested types.
        if (a.equals(b)) {
            return a;
        }
        DataType da = a.getDataType();
        DataType db = b.getDataType();
        if (isNumeric(da) && isNumeric(db)) {
            // Any two numeric types widen to whichever ranks higher, and that side's type object
            // is returned. For example, INT with DOUBLE gives the DOUBLE type, and LONG with LONG
            // never gets here because equal types return first.
            return rank(da) >= rank(db) ? a : b;
        }
        // Apart from numeric widening, the two types must be of the same kind; a string against an
        // int has no common type.
        if (da != db) {
            return null;
        }
        switch (da) {
        case LIST: {
            // Lists widen element-wise. For example, list(int) with list(long) gives list(long),
            // and a null for the elements makes the whole result null.
            CompleteDataType e = superType(a.getElementType(), b.getElementType(), options, bindings);
            return e == null ? null : CompleteDataType.forList(e);
        }
        case TUPLE: {
            if (!options.contains(CoercionOptions.SUPERSET)) {
                // Without SUPERSET, two tuples match only when their field types agree ignoring
                // names, and then the first tuple's type is kept.
                return a.getSchema().sameFieldTypes(b.getSchema()) ? a : null;
            }
            // The options are copied into an EnumSet because computeOutputSchema takes one. The
            // capture options apply again to the nested schemas.
            EnumSet<CoercionOptions> opts = EnumSet.noneOf(CoercionOptions.class);
            opts.addAll(options);
            // A clash inside the tuples is thrown from computeOutputSchema with no location and
            // the description "tuple", rather than being returned as null.
            return CompleteDataType.forTuple(computeOutputSchema(Location.NOWHERE, new Schema[] { a.getSchema(), b.getSchema() }, opts,
                    bindings, "tuple"));
        }
        default:
            // Same-kind types other than lists and tuples, such as two different functions or
            // captures, have no common type.
            return null;
        }
    }

    private static boolean isNumeric(DataType t) {
        return t == DataType.INT || t == DataType.LONG || t == DataType.DOUBLE;
    }

    private static int rank(DataType t) {
        // Only called once both types are known to be numeric, so 2 here always means DOUBLE.
        return t == DataType.INT ? 0 : t == DataType.LONG ? 1 : 2;
    }
}
