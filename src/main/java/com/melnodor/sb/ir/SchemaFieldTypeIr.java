/*
 * Describes one field type and converts it both ways. set fills it from a CompleteDataType, while
 * createCompleteDataType builds one back, resolving schema references through a provider and
 * recording problems in TypecheckErrors. All six parts exist from construction on, but getChildren
 * exposes only the parts the current data type uses, so the others stay in memory without being
 * walked. The static factories set the data type first and then the matching part. rep,
 * isEquivalent and createCompleteDataType recurse into element and return types.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The type of a schema field. The data type is the "type" attribute; what else is held depends on
 * it: a schema for a tuple (named in "value" or nested), an element type for a list, an argument
 * schema (named in "argument-schema" or nested) and a return type for a function, a capture name
 * for a capture. Only the parts that the data type uses are children, so only they are read and
 * written.
 */
public class SchemaFieldTypeIr extends BaseIr {
    private static final EnumDesc<DataType> TYPE = EnumDesc.create("type", DataType.class).xmlAttr();
    /**
     * The tuple schema's name goes in the "value" attribute.
     */
    private static final Desc<String> TUPLE_SCHEMA = new Desc<String>("value").identifier().xmlAttr();
    private static final Desc<String> ARGUMENT_SCHEMA = new Desc<String>("argument-schema").identifier().xmlAttr();
    private static final Desc<String> CAPTURE_NAME = new Desc<String>("capture-name").identifier().xmlAttr();

    private final AttrEnum<DataType> dataType;
    private final SchemaReferenceIr tupleSchemaRef;
    private final ObjPtrIr<SchemaListElementTypeIr> elementType;
    private final SchemaReferenceIr argumentSchemaRef;
    private final ObjPtrIr<ReturnTypeIr> returnType;
    private final AttrString captureName;

    /**
     * Creates every part whatever the type will be, so a later type change only changes which
     * parts getChildren reports.
     */
    public SchemaFieldTypeIr(LocatedItem location) {
        super(location);
        dataType = new AttrEnum<DataType>(TYPE, location);
        tupleSchemaRef = new SchemaReferenceIr(TUPLE_SCHEMA, location);
        elementType = ObjPtrIr.create(location, SchemaListElementTypeIr.class);
        argumentSchemaRef = new SchemaReferenceIr(ARGUMENT_SCHEMA, location);
        returnType = ObjPtrIr.create(location, ReturnTypeIr.class);
        captureName = new AttrString(CAPTURE_NAME, location);
    }

    public SchemaFieldTypeIr(LocatedItem location, DataType type) {
        this(location);
        dataType.set(type);
    }

    public static SchemaFieldTypeIr forCapture(LocatedString captureName) {
        // The capture name also serves as the location of the type.
        SchemaFieldTypeIr ret = new SchemaFieldTypeIr(captureName, DataType.CAPTURE);
        ret.captureName.set((Loc<String>) captureName);
        return ret;
    }

    /** A tuple whose schema is referred to by name. */
    public static SchemaFieldTypeIr forTuple(String schemaName, Location location) {
        SchemaFieldTypeIr ret = new SchemaFieldTypeIr(location, DataType.TUPLE);
        ret.tupleSchemaRef.setRefName(LocatedString.wrap(schemaName, location));
        return ret;
    }

    /** A tuple of the given schema: by name if it has one, else private. */
    public static SchemaFieldTypeIr forTuple(SchemaIr schema) {
        // The schema also serves as the location; setSchemaIr decides between referring by name
        // and holding a private schema.
        SchemaFieldTypeIr ret = new SchemaFieldTypeIr(schema, DataType.TUPLE);
        ret.tupleSchemaRef.setSchemaIr(schema);
        return ret;
    }

    public static SchemaFieldTypeIr forList(SchemaFieldTypeIr element) {
        SchemaFieldTypeIr ret = new SchemaFieldTypeIr(element, DataType.LIST);
        // The element is passed to the element-type constructor as its location as well.
        ret.elementType.set(new SchemaListElementTypeIr(element, element));
        return ret;
    }

    public static SchemaFieldTypeIr forList(SchemaIr tupleSchema) {
        // Shorthand: for a schema named S this gives list(tuple(S)).
        return forList(forTuple(tupleSchema));
    }

    public static SchemaFieldTypeIr forList(String schemaName, Location location) {
        return forList(forTuple(schemaName, location));
    }

    public static SchemaFieldTypeIr forFunction(SchemaIr argumentSchema, ReturnTypeIr returnType) {
        SchemaFieldTypeIr ret = new SchemaFieldTypeIr(argumentSchema, DataType.FUNCTION);
        ret.argumentSchemaRef.setSchemaIr(argumentSchema);
        // The return type object is stored as given, not copied here.
        ret.returnType.set(returnType);
        return ret;
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptElement(this);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        // A TUPLE type yields [dataType, tupleSchemaRef]. A simple type such as int, or one with
        // no data type, yields only [dataType], so a leftover schema reference on it is neither
        // read nor written.
        DataType dt = dataType.get();
        if (dt == DataType.TUPLE) {
            return children(dataType, tupleSchemaRef);
        } else if (dt == DataType.LIST) {
            return children(dataType, elementType);
        } else if (dt == DataType.FUNCTION) {
            return children(dataType, argumentSchemaRef, returnType);
        } else if (dt == DataType.CAPTURE) {
            return children(dataType, captureName);
        }
        return children(dataType);
    }

    @Override
    protected void setImpl(IrObj other, LocatedItem location, DeepOrShallowCopy deepOrShallow)
            throws CloneNotSupportedException {
        // Copies all six parts whatever the data type, so inactive parts carry over too; the cast
        // assumes other is a SchemaFieldTypeIr.
        SchemaFieldTypeIr o = (SchemaFieldTypeIr) other;
        ((IrObj) dataType).setImpl(o.dataType, location, deepOrShallow);
        tupleSchemaRef.setImpl(o.tupleSchemaRef, location, deepOrShallow);
        elementType.setImpl(o.elementType, location, deepOrShallow);
        argumentSchemaRef.setImpl(o.argumentSchemaRef, location, deepOrShallow);
        returnType.setImpl(o.returnType, location, deepOrShallow);
        ((IrObj) captureName).setImpl(o.captureName, location, deepOrShallow);
    }

    /**
     * Makes this type describe the given one. A tuple schema known by name to the resolver is
     * referred to by name; other schemas become private.
     */
    public void set(CompleteDataType type, SchemaIrProvider resolver) {
        // Clearing first stops parts of the previous type from surviving: turning a tuple into a
        // list leaves no schema reference behind.
        clearParts();
        DataType dt = type.getDataType();
        dataType.set(dt);
        switch (dt) {
        case TUPLE:
            setSchemaRef(tupleSchemaRef, type.getSchema(), resolver);
            break;
        case LIST:
            // The element type is filled while detached, with the same resolver applied
            // recursively, and is only then attached.
            SchemaListElementTypeIr elt = new SchemaListElementTypeIr(getLocation());
            elt.set(type.getElementType(), resolver);
            elementType.set(elt);
            break;
        case FUNCTION:
            setSchemaRef(argumentSchemaRef, type.getArgumentSchema(), resolver);
            ReturnTypeIr ret = new ReturnTypeIr(getLocation());
            ret.set(type.getReturnType(), resolver);
            returnType.set(ret);
            break;
        case CAPTURE:
            // Assumes a CAPTURE data type arrives as a CaptureType; any other class fails the
            // cast.
            captureName.set(((CompleteDataType.CaptureType) type).getCaptureName());
            break;
        default:
            break;
        }
    }

    private void clearParts() {
        // Resets every part regardless of the current data type, since inactive parts may still
        // hold values from earlier. A bound schema reference is unbound before it is cleared.
        if (tupleSchemaRef.isBound()) {
            tupleSchemaRef.unbind();
        }
        tupleSchemaRef.clear();
        if (argumentSchemaRef.isBound()) {
            argumentSchemaRef.unbind();
        }
        argumentSchemaRef.clear();
        elementType.clear();
        returnType.clear();
        captureName.set((Loc<String>) null);
    }

    private void setSchemaRef(SchemaReferenceIr ref, Schema schema, SchemaIrProvider resolver) {
        // A null schema leaves the reference empty, as clearParts left it.
        if (schema == null) {
            return;
        }
        String name = schema.getName();
        // Refers by name only if the name is non-empty and the resolver knows it. A schema "Quote"
        // with a null resolver, or with one lacking "Quote", becomes a private copy instead.
        if (name != null && !name.isEmpty() && resolver != null && resolver.getSchemaIr(name) != null) {
            ref.setRefName(LocatedString.wrap(name, this));
        } else {
            // The private copy is located at this type and takes the schema's name, description
            // and fields.
            SchemaIr priv = new SchemaIr(this, schema);
            ref.setPrivate(priv);
        }
    }

    public AttrEnum<DataType> dataType() {
        return dataType;
    }

    public DataType getDataType() {
        return dataType.get();
    }

    public SchemaReferenceIr tupleSchemaRef() {
        return tupleSchemaRef;
    }

    public ObjPtrIr<SchemaListElementTypeIr> elementType() {
        return elementType;
    }

    public SchemaReferenceIr argumentSchemaRef() {
        return argumentSchemaRef;
    }

    public ObjPtrIr<ReturnTypeIr> returnType() {
        return returnType;
    }

    public AttrString captureName() {
        return captureName;
    }

    /**
     * @throws TypecheckException the first problem found
     */
    public CompleteDataType createCompleteDataType(SchemaUtil.SchemaProvider provider) throws TypecheckException {
        TypecheckErrors errors = new TypecheckErrors();
        CompleteDataType ret = createCompleteDataType(provider, errors);
        // Every problem is collected first and only the first one is thrown; if there are none,
        // the built type is returned.
        errors.throwFirstError();
        return ret;
    }

    /**
     * @return the type, or null if it cannot be built; the reason is added to errors
     */
    public CompleteDataType createCompleteDataType(SchemaUtil.SchemaProvider provider, TypecheckErrors errors) {
        DataType dt = dataType.get();
        // A missing data type is an error; it is never treated as a simple type.
        if (dt == null) {
            errors.error(this, Msg.format("No type given"));
            return null;
        }
        switch (dt) {
        case TUPLE: {
            Schema s = tupleSchemaRef.resolveSchema(provider, errors);
            // Only an empty reference is reported here; a non-empty one that fails to resolve adds
            // no error at this point.
            if (s == null && tupleSchemaRef.isEmpty()) {
                errors.error(this, Msg.format("No schema given for tuple type"));
            }
            return s == null ? null : CompleteDataType.forTuple(s);
        }
        case LIST: {
            SchemaListElementTypeIr elt = elementType.get();
            if (elt == null) {
                errors.error(this, Msg.format("No element type given for list type"));
                return null;
            }
            // A null element result makes the whole list type null.
            CompleteDataType e = elt.createCompleteDataType(provider, errors);
            return e == null ? null : CompleteDataType.forList(e);
        }
        case FUNCTION: {
            // The argument schema is resolved before the return type is checked, so its errors are
            // recorded even when the return type is missing.
            Schema arg = argumentSchemaRef.resolveSchema(provider, errors);
            ReturnTypeIr rt = returnType.get();
            if (rt == null) {
                errors.error(this, Msg.format("No return type given for function type"));
                return null;
            }
            CompleteDataType r = rt.createCompleteDataType(provider, errors);
            // An empty argument reference means no arguments, so the function takes EMPTY_SCHEMA.
            // A reference that names something but fails to resolve keeps arg null, and the result
            // is null.
            if (arg == null && argumentSchemaRef.isEmpty()) {
                arg = Schema.EMPTY_SCHEMA;
            }
            return arg == null || r == null ? null : CompleteDataType.forFunction(arg, r);
        }
        case CAPTURE:
            if (captureName.isEmpty()) {
                errors.error(this, Msg.format("No name given for capture type"));
                return null;
            }
            return CompleteDataType.forCapture(captureName.get());
        default:
            // Every other data type is simple and needs no parts.
            return CompleteDataType.forSimpleType(dt);
        }
    }

    /**
     * @return a short form such as "int", "tuple(S)", "list(int)"
     */
    public String stringRep() {
        return rep(null);
    }

    /**
     * @return the human-readable type, spelling out the fields of private schemas
     */
    public String toHumanString(SchemaIrProvider provider) {
        // A null provider is replaced by NO_SCHEMAS, so the human form always spells out the
        // fields of private schemas. stringRep passes null instead and gets SchemaIr.toString.
        return rep(provider == null ? NO_SCHEMAS : provider);
    }

    /**
     * Knows no schema; its only job is to tell rep to produce the human form.
     */
    private static final SchemaIrProvider NO_SCHEMAS = new SchemaIrProvider() {
        @Override
        public SchemaIr getSchemaIr(CharSequence schemaName) {
            return null;
        }
    };

    String rep(SchemaIrProvider human) {
        DataType dt = dataType.get();
        if (dt == null) {
            return "<none>";
        }
        switch (dt) {
        case TUPLE:
            return "tuple(" + schemaRep(tupleSchemaRef, human) + ")";
        case LIST:
            return "list(" + (elementType.get() == null ? "<none>" : elementType.get().rep(human)) + ")";
        case FUNCTION:
            return "function(" + schemaRep(argumentSchemaRef, human) + ") -> "
                + (returnType.get() == null ? "<none>" : returnType.get().rep(human));
        case CAPTURE:
            return "capture(" + captureName.get() + ")";
        default:
            return dt.getName();
        }
    }

    private static String schemaRep(SchemaReferenceIr ref, SchemaIrProvider human) {
        if (ref.isNamed()) {
            // A named reference always shows its name, even in the human form.
            return ref.getRefName();
        }
        SchemaIr s = ref.getReferenced(null);
        if (s == null) {
            // An unnamed reference that does not resolve renders as nothing, giving for example
            // "tuple()".
            return "";
        }
        if (human == null) {
            return s.toString();
        }
        // The human form joins each field's human string with commas and leaves out the schema's
        // name.
        List<String> parts = new ArrayList<String>();
        for (SchemaFieldIr f : s.fields()) {
            parts.add(f.toHumanString(human));
        }
        return String.join(", ", parts);
    }

    /**
     * Same data type and equivalent parts; schemas named on one side are looked up with the
     * provider.
     */
    public boolean isEquivalent(SchemaFieldTypeIr other, SchemaIrProvider provider) {
        // Data types must match before any parts are compared; two types with no data type are
        // equivalent.
        if (other == null || dataType.get() != other.dataType.get()) {
            return false;
        }
        DataType dt = dataType.get();
        if (dt == null) {
            return true;
        }
        switch (dt) {
        case TUPLE:
            return sameSchema(tupleSchemaRef, other.tupleSchemaRef, provider);
        case LIST:
            SchemaListElementTypeIr a = elementType.get();
            SchemaListElementTypeIr b = other.elementType.get();
            // Two missing element types count as equivalent; if only this side's element type is
            // missing, the result is false.
            return a == null ? b == null : a.isEquivalent(b, provider);
        case FUNCTION:
            ReturnTypeIr ra = returnType.get();
            ReturnTypeIr rb = other.returnType.get();
            return sameSchema(argumentSchemaRef, other.argumentSchemaRef, provider)
                && (ra == null ? rb == null : ra.isEquivalent(rb, provider));
        case CAPTURE:
            // Capture names are compared by value, with null equal to null.
            return Objects.equals(captureName.get(), other.captureName.get());
        default:
            // Simple types are equivalent once their data types match.
            return true;
        }
    }

    private static boolean sameSchema(SchemaReferenceIr a, SchemaReferenceIr b, SchemaIrProvider provider) {
        // Equal names settle the question without any lookup.
        if (a.isNamed() && b.isNamed() && a.getRefName().equals(b.getRefName())) {
            return true;
        }
        SchemaIr sa = a.getReferenced(provider);
        SchemaIr sb = b.getReferenced(provider);
        if (sa == null || sb == null) {
            // If either side fails to resolve, the two match only when both fail and both
            // references are empty, or both are non-empty.
            return sa == sb && a.isEmpty() == b.isEmpty();
        }
        // Otherwise they match if they are the same object or if their schemas are equivalent
        // field by field.
        return sa == sb || sa.isEquivalentWith(sb, provider);
    }

    @Override
    public String toString() {
        return stringRep();
    }
}
