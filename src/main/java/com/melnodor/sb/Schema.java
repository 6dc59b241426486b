/*
 * Describes the ordered, named and typed fields of a tuple, along with the layout sizes a
 * serialized tuple of that shape uses. Every constructor funnels into one private constructor,
 * which gives the schema its own copy of each field, stamped with that field's index. Name lookups
 * and the two MD5 digests (one over names and types, one over types only) are built lazily on
 * first use and cached. Equality, hashing and the digests all rest on the field list alone. The
 * XML and text renderings recurse through nested tuple, list and function types. A nested class
 * checks would-be field lists before a schema is built from them.
 */
package com.melnodor.sb;

import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.io.Serializable;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The ordered, named and typed fields of a tuple. A schema may carry a name and a description;
 * neither takes part in equality, which compares the fields (names and complete types) only.
 * Each schema holds its own copies of the fields given to it, so a Field knows its index.
 */
public class Schema implements Serializable, Iterable<Schema.Field> {

    private static final long serialVersionUID = 1L;

    /** The schema with no fields. */
    public static final Schema EMPTY_SCHEMA = new Schema(null, new Field[0]);

    private final String name;
    private final String description;
    /**
     * Never handed out directly: fields() wraps it read-only and getFields() returns a clone.
     */
    private final Field[] fields;
    private final ByteOrder byteOrder;
    /**
     * An empty list when no parents were given, otherwise an unmodifiable copy.
     */
    private final List<Schema> parentSchemas;
    /**
     * Transient, so it is null after deserialization and is rebuilt by the next getFieldIndex
     * call.
     */
    private transient Map<String, Integer> indexByName;
    /**
     * Both digests are transient caches, filled on first request and recomputed after
     * deserialization.
     */
    private transient byte[] hash;
    private transient byte[] hashIgnoringNames;

    public Schema(String name, Field... fields) {
        // Schemas built without an explicit byte order use big endian.
        this(name, null, fields, ByteOrder.BIG_ENDIAN);
    }

    public Schema(String name, String description, Field[] fields) {
        this(name, description, fields, ByteOrder.BIG_ENDIAN);
    }

    public Schema(String name, Collection<Field> fields) {
        this(name, null, fields.toArray(new Field[fields.size()]), ByteOrder.BIG_ENDIAN);
    }

    public Schema(String name, Collection<Field> fields, ByteOrder byteOrder) {
        this(name, null, fields.toArray(new Field[fields.size()]), byteOrder);
    }

    /** A copy of another schema, for a subclass that changes how tuples are made. */
    protected Schema(Schema other) {
        // Keeps the parent schemas, whereas the renaming copy below passes none through and so
        // ends up with an empty parent list.
        this(other.name, other.description, other.fields, other.byteOrder, other.parentSchemas);
    }

    /** A copy of another schema under a new name. */
    public Schema(String name, Schema other) {
        this(name, other.description, other.fields, other.byteOrder);
    }

    private Schema(String name, String description, Field[] fields, ByteOrder byteOrder) {
        this(name, description, fields, byteOrder, null);
    }

    /**
     * A schema that extends parent schemas: its fields are theirs followed by its own (the
     * caller gives all of them).
     */
    Schema(String name, String description, Field[] fields, List<Schema> parentSchemas) {
        this(name, description, fields, ByteOrder.BIG_ENDIAN, parentSchemas);
    }

    private Schema(String name, String description, Field[] fields, ByteOrder byteOrder, List<Schema> parentSchemas) {
        // The list is copied so that later changes to the caller's list do not reach this schema.
        this.parentSchemas = parentSchemas == null ? Collections.<Schema>emptyList()
                : Collections.unmodifiableList(new ArrayList<Schema>(parentSchemas));
        this.name = name;
        this.description = description;
        this.byteOrder = byteOrder;
        // Every field is copied with its own position even if it already belonged to another
        // schema, so getIndex on a field of this schema always matches its slot here.
        this.fields = new Field[fields.length];
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] == null) {
                // A null entry is rejected, and the message gives its position.
                throw new IllegalArgumentException("null field at index " + i);
            }
            this.fields[i] = new Field(fields[i], i);
        }
    }

    /**
     * Creates a field of a simple DataType, or of a list of strings for LIST (the only kind of
     * list a bare DataType can describe).
     */
    public static Field createField(DataType type, String name) {
        // A bare LIST carries no element type, so it becomes a list of strings.
        if (type == DataType.LIST) {
            return createListField(name, CompleteDataType.forString());
        }
        return new Field(name, CompleteDataType.forSimpleType(type));
    }

    /** Creates a field holding a list of the given element type. */
    public static Field createListField(String name, CompleteDataType elementType) {
        return new Field(name, CompleteDataType.forList(elementType));
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public ByteOrder getByteOrder() {
        return byteOrder;
    }

    /**
     * @return the schemas this one extends (see {@link SchemaUtil#createSchema(String, Schema, List, Location)})
     */
    public List<Schema> getParentSchemas() {
        return parentSchemas;
    }

    /**
     * @return the fields, in order, as an unmodifiable list
     */
    public List<Field> fields() {
        // A read-only view over the internal array, not a copy; callers cannot change the fields
        // through it.
        return Collections.unmodifiableList(Arrays.asList(fields));
    }

    public Iterator<Field> iterator() {
        // The iterator comes from an unmodifiable list, so its remove throws
        // UnsupportedOperationException.
        return fields().iterator();
    }

    /**
     * @return the names of the fields, in order
     */
    public String[] getFieldNames() {
        String[] ret = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            ret[i] = fields[i].getName();
        }
        return ret;
    }

    /**
     * @return the number of bytes before the null mask in a serialized tuple of this schema: the
     *         tuple id, an int
     */
    public int getHeaderSize() {
        return 4;
    }

    /**
     * @return the number of bytes of the null mask of a serialized tuple: one bit a field, the
     *         first field in the high bit of the first byte, padded to whole 4-byte words so that
     *         the fields start on a word boundary (the generated code pads variable-size values
     *         to absolute word boundaries and reads them back by their rounded length)
     */
    public int getNullMaskSize() {
        // One bit per field, rounded up to whole 32-bit words: 0 fields give 0 bytes, 1 to 32
        // fields give 4 bytes, and 33 fields give 8 bytes.
        return (fields.length + 31) / 32 * 4;
    }

    public int getFieldCount() {
        return fields.length;
    }

    /**
     * @return a copy of the fields, in order
     */
    public Field[] getFields() {
        // The clone is shallow, so the returned array holds this schema's own Field objects. A
        // description set on one of them through setDescription shows up here too.
        return fields.clone();
    }

    public Field getField(int index) {
        if (index < 0 || index >= fields.length) {
            // An index outside 0 to getFieldCount()-1 gets a message with the bad index and the
            // field count, rather than the array's own exception.
            throw new IndexOutOfBoundsException(Msg.format("field index {0} out of range: the schema has {1} fields", index, fields.length));
        }
        return fields[index];
    }

    /** @throws TupleException if the schema has no field of that name */
    public Field getField(String fieldName) throws TupleException {
        int i = getFieldIndex(fieldName);
        if (i < 0) {
            // The message shows the schema's fields in human form so that the missing name can be
            // compared against them.
            throw new TupleException(Msg.format("field \"{0}\" not found in schema {1}", fieldName, toHumanString()));
        }
        return fields[i];
    }

    /**
     * @return the index of the named field, or -1 if there is none
     */
    public int getFieldIndex(String fieldName) {
        // The field is read once into a local, so a map built by another call is either seen whole
        // or not at all.
        Map<String, Integer> m = indexByName;
        if (m == null) {
            m = new HashMap<String, Integer>();
            // Filling the map from last to first means that, if names repeat, the earliest index
            // wins. For fields a, b, a the map ends with a mapped to 0.
            for (int i = fields.length - 1; i >= 0; i--) {
                m.put(fields[i].getName(), i);
            }
            // Published only after the map is complete.
            indexByName = m;
        }
        Integer i = m.get(fieldName);
        // An unknown name gives -1, which hasField and getField(String) test for.
        return i == null ? -1 : i.intValue();
    }

    public boolean hasField(CharSequence fieldName) {
        // Any CharSequence is turned into a String first, since the map is keyed by String.
        return getFieldIndex(fieldName.toString()) >= 0;
    }

    /**
     * @return a read-only tuple of the serialized tuple (as {@link Tuple#serialize} writes it) at
     *         the offset in the buffer, read in the given byte order
     * @throws TupleException if the bytes are not a tuple of this schema
     */
    public Tuple createReadOnlyTuple(byte[] buffer, int offset, ByteOrder order) throws TupleException {
        return new ReadOnlyTupleRep(this, buffer, offset, order);
    }

    /**
     * @return a new tuple of this schema with every field null
     */
    public Tuple createTuple() {
        return new Tuple(this);
    }

    /**
     * Creates a tuple from text tokens, one a field in order (see {@link Tuple#setFromString}).
     *
     * @throws StreamBaseException if the number of tokens is not the number of fields or a token
     *         does not parse as its field's type
     */
    public Tuple createTuple(String[] tokens, int offset, int count, CSV.FormatInfo formatInfo) throws StreamBaseException {
        if (count != fields.length) {
            // The token count must equal the field count exactly. Tokens are read from offset to
            // offset+count-1, so the array must be at least that long.
            throw new TupleException(Msg.format("expected {0} fields but found {1}", fields.length, count));
        }
        Tuple t = createTuple();
        for (int i = 0; i < count; i++) {
            // Each token is parsed for its field in order, so token i fills field i.
            t.setFromString(fields[i], tokens[offset + i], formatInfo);
        }
        return t;
    }

    /**
     * @return the digest of the field types alone (see {@link #getHashIgnoringNames()})
     */
    public byte[] getFieldTypeHash() {
        return getHashIgnoringNames();
    }

    /**
     * @return the 16-byte MD5 digest of the field names and complete types
     */
    public byte[] getHash() {
        if (hash == null) {
            // Computed only once, then cached.
            hash = computeHash(false);
        }
        // A clone is returned so that callers cannot alter the cached digest.
        return hash.clone();
    }

    /**
     * @return the digest of the field types only, ignoring every field name
     */
    public byte[] getHashIgnoringNames() {
        if (hashIgnoringNames == null) {
            hashIgnoringNames = computeHash(true);
        }
        return hashIgnoringNames.clone();
    }

    /**
     * @return {@link #getHash()} as a hex string
     */
    public String getHashString() {
        return Util.toHexString(getHash());
    }

    private byte[] computeHash(boolean ignoreNames) {
        try {
            // MD5 and UTF-8 are required on every Java platform, so both checked exceptions are
            // rethrown unchecked.
            MessageDigest md = MessageDigest.getInstance("MD5");
            for (Field f : fields) {
                if (!ignoreNames) {
                    // The name is fed to the digest only for the named variant. The zero byte
                    // after it is written in both variants, so field boundaries stay marked.
                    md.update(f.getName().getBytes("UTF-8"));
                }
                md.update((byte) 0);
                hashType(md, f.getCompleteDataType(), ignoreNames);
            }
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void hashType(MessageDigest md, CompleteDataType cdt, boolean ignoreNames) throws java.io.UnsupportedEncodingException {
        // The type's name is followed by parentheses around any nested content, so a list of lists
        // and a plain list of the same element type give different byte sequences.
        md.update(cdt.getDataType().getName().getBytes("UTF-8"));
        md.update((byte) '(');
        switch (cdt.getDataType()) {
        case TUPLE:
            // A nested schema contributes its own cached digest, of the same variant, rather than
            // its fields one by one.
            md.update(ignoreNames ? cdt.getSchema().getHashIgnoringNames() : cdt.getSchema().getHash());
            break;
        case LIST:
            hashType(md, cdt.getElementType(), ignoreNames);
            break;
        case FUNCTION:
            // A function type contributes its argument schema's digest, then its return type, in
            // that order.
            md.update(ignoreNames ? cdt.getArgumentSchema().getHashIgnoringNames() : cdt.getArgumentSchema().getHash());
            hashType(md, cdt.getReturnType(), ignoreNames);
            break;
        case CAPTURE:
            // The capture name is included even when field names are ignored, so two capture types
            // with different names differ in both digests.
            md.update(((CompleteDataType.CaptureType) cdt).getCaptureName().getBytes("UTF-8"));
            break;
        default:
            break;
        }
        md.update((byte) ')');
    }

    /**
     * @return true if both schemas have the same field names and types, in the same order
     */
    public boolean sameFieldsAs(Schema other) {
        return equals(other);
    }

    /**
     * @return true if the schemas are equal and neither has a capture field, so no mapping is needed between them
     */
    public boolean equalsNoCapture(Schema other) {
        // Only this schema is checked for a capture field.
        return equals(other) && !SchemaUtil.hasCapture(this);
    }

    /**
     * @return true if every field of this schema is in the other, under its name with its type
     */
    public boolean isSubsetOf(Schema other) {
        for (Field f : fields) {
            // Order is ignored and extra fields in the other schema are allowed. A with (x int) is
            // a subset of B with (y string, x int), and an empty schema is a subset of any schema.
            int i = other.getFieldIndex(f.getName());
            // A field with the same name but a different complete type makes the result false.
            if (i < 0 || !other.fields[i].getCompleteDataType().equals(f.getCompleteDataType())) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the schema as XML:
     *         {@code <schema name=".." description=".."><field name=".." type="int"/>...</schema>};
     *         a tuple field holds a nested {@code <schema>}, a list field an
     *         {@code <element-type type=".."/>}, a function field {@code <argument-schema>} and
     *         {@code <return-type>}, a capture field has a {@code capture} attribute
     */
    public Element as_xml() {
        // Each call builds a new document, with the schema element as its root.
        Document doc = Xml.newDocument();
        Element e = schemaElement(doc, "schema", this);
        doc.appendChild(e);
        return e;
    }

    private static Element schemaElement(Document doc, String tag, Schema s) {
        Element e = doc.createElement(tag);
        // Name and description attributes are left out when null rather than written empty.
        if (s.name != null) {
            e.setAttribute("name", s.name);
        }
        if (s.description != null) {
            e.setAttribute("description", s.description);
        }
        for (Field f : s.fields) {
            Element fe = doc.createElement("field");
            fe.setAttribute("name", f.getName());
            if (f.getDescription() != null) {
                fe.setAttribute("description", f.getDescription());
            }
            typeAttributes(doc, fe, f.getCompleteDataType());
            e.appendChild(fe);
        }
        return e;
    }

    /**
     * Recurses through nested types: a tuple field gets a child schema element, a list field an
     * element-type child that is described by the same method, and a function field an argument
     * schema plus a return-type child.
     */
    private static void typeAttributes(Document doc, Element e, CompleteDataType t) {
        e.setAttribute("type", t.getDataType().getName());
        switch (t.getDataType()) {
        case TUPLE:
            e.appendChild(schemaElement(doc, "schema", t.getSchema()));
            break;
        case LIST: {
            Element el = doc.createElement("element-type");
            typeAttributes(doc, el, t.getElementType());
            e.appendChild(el);
            break;
        }
        case FUNCTION: {
            e.appendChild(schemaElement(doc, "argument-schema", t.getArgumentSchema()));
            Element r = doc.createElement("return-type");
            typeAttributes(doc, r, t.getReturnType());
            e.appendChild(r);
            break;
        }
        case CAPTURE:
            e.setAttribute("capture", ((CompleteDataType.CaptureType) t).getCaptureName());
            break;
        default:
            break;
        }
    }

    /**
     * @return true if both schemas have the same field types in the same order, whatever the names
     */
    public boolean sameFieldTypes(Schema other) {
        // Compares the cached name-free digests rather than walking both field lists.
        return Arrays.equals(getHashIgnoringNames(), other.getHashIgnoringNames());
    }

    /**
     * @return the fields as written in a schema: "a int, b string" (with "tuple(...)" around it if asked)
     */
    public String toHumanString(boolean withTuple) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            // Each field is written as its name, a space and its type in human form. Fields are
            // joined by a comma and a space.
            sb.append(fields[i].getName()).append(' ').append(fields[i].getCompleteDataType().toHumanString());
        }
        return withTuple ? "tuple(" + sb + ")" : sb.toString();
    }

    public String toHumanString() {
        // Wraps the field list in parentheses, so a schema with no fields gives "()".
        return "(" + toHumanString(false) + ")";
    }

    @Override
    public String toString() {
        // With no name, only the parenthesised field list is shown.
        return (name == null ? "" : name) + toHumanString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Schema)) {
            return false;
        }
        // Uses Field.equals on each pair in order, so schema name, description, byte order and
        // parents never affect equality.
        return Arrays.equals(fields, ((Schema) o).fields);
    }

    @Override
    public int hashCode() {
        // Agrees with equals, since Field.hashCode also uses only name and type.
        return Arrays.hashCode(fields);
    }

    /**
     * A named, typed field of a schema. Equality compares name and complete type; description,
     * location and index do not count.
     */
    public static class Field implements Serializable {
        /**
         * Compares name and complete type only, so the same field at different positions in
         * different schemas is equal.
         */
        private static final long serialVersionUID = 1L;

        private final String name;
        /**
         * Not final: setDescription can change it after the field has been placed in a schema.
         */
        private String description;
        private final CompleteDataType type;
        /**
         * Transient, so it is null after deserialization.
         */
        private final transient Location location;
        /**
         * -1 for a field made outside a schema. Only the schema constructor sets a real position.
         */
        private final int index;

        public Field(String name, CompleteDataType type) {
            this(name, null, type, null, -1);
        }

        public Field(String name, String description, CompleteDataType type) {
            this(name, description, type, null, -1);
        }

        public Field(String name, CompleteDataType type, Location location) {
            this(name, null, type, location, -1);
        }

        /** A copy of another field, not yet part of a schema. */
        public Field(Field other) {
            // The copy's index is reset to -1, even if the original belonged to a schema.
            this(other.name, other.description, other.type, other.location, -1);
        }

        Field(Field other, int index) {
            this(other.name, other.description, other.type, other.location, index);
        }

        private Field(String name, String description, CompleteDataType type, Location location, int index) {
            // A null type is rejected, but a null name is allowed, and equals and hashCode both
            // handle one.
            if (type == null) {
                throw new IllegalArgumentException("field " + name + " has no type");
            }
            this.name = name;
            this.description = description;
            this.type = type;
            this.location = location;
            this.index = index;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        /**
         * @return the field's name (a field name has no qualifying part)
         */
        public String getShortName() {
            return name;
        }

        public Location getLocation() {
            return location;
        }

        /**
         * @return the field's position in its schema, or -1 if it belongs to none
         */
        public int getIndex() {
            return index;
        }

        public DataType getDataType() {
            return type.getDataType();
        }

        public CompleteDataType getCompleteDataType() {
            return type;
        }

        /**
         * @return the schema of a tuple field
         */
        public Schema getSchema() {
            return type.getSchema();
        }

        /**
         * @return the element type of a list field
         */
        public CompleteDataType getElementType() {
            return type.getElementType();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Field)) {
                return false;
            }
            Field other = (Field) o;
            return CompleteDataType.eq(name, other.name) && type.equals(other.type);
        }

        @Override
        public int hashCode() {
            // A null name contributes 0. The name part is multiplied by 31 before the type's hash
            // is added.
            return (name == null ? 0 : name.hashCode()) * 31 + type.hashCode();
        }

        @Override
        public String toString() {
            return name + " " + type.toHumanString();
        }
    }

    /**
     * Checks a list of would-be fields: names must be present and unique, types
     * present, and the list non-empty unless allowed. The checks run in the constructor; the
     * subclass says how to read a name, location and type off an item.
     */
    public abstract static class ValidateFieldList<T> {

        /**
         * The abstract getters are called during this constructor, before any subclass fields are
         * set, so implementations must read everything they need from the item itself.
         */
        public ValidateFieldList(List<T> items, boolean allowEmpty) throws SchemaValidationException {
            // The empty check comes first, so an empty list that is not allowed fails before any
            // item is looked at.
            if (items.isEmpty() && !allowEmpty) {
                throw new SchemaValidationException(Msg.format("a schema must have at least one field"));
            }
            Set<String> seen = new HashSet<String>();
            for (T item : items) {
                String n = getFieldName(item);
                Location loc = getFieldLocation(item);
                // A null name and an empty name are both rejected, with the item's location.
                if (n == null || n.length() == 0) {
                    throw new SchemaValidationException(loc, Msg.format("a field has no name"));
                }
                // Set.add returns false for a name already seen, so the second occurrence is the
                // one reported, and the name is also passed to the exception.
                if (!seen.add(n)) {
                    throw new SchemaValidationException(loc, Msg.format("duplicate field name \"{0}\"", n), n);
                }
                // The type is checked only after the name checks pass, so an item with a duplicate
                // name and no type is reported as a duplicate.
                if (getFieldType(item) == null) {
                    throw new SchemaValidationException(loc, Msg.format("field \"{0}\" has no type", n));
                }
            }
        }

        public abstract String getFieldName(T field);

        public abstract Location getFieldLocation(T field);

        public abstract DataType getFieldType(T field);
    }
}
