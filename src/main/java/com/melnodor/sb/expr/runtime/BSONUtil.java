/*
 * Encodes, decodes and edits BSON value blobs. Every blob is built by item, which encodes a
 * one-element document, and is read back through decode, name and value. The public functions
 * decode their argument, work on the plain value and encode it again, so each call returns a new
 * blob. makeBSONCompatible turns the language's tuples, lists, timestamps, blobs and functions
 * into objects the BSON encoder accepts, and the JSON functions go through the BSON document
 * library.
 */
package com.melnodor.sb.expr.runtime;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.functions.activevoice.FunctionBase;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;

import org.bson.BSONObject;
import org.bson.BasicBSONDecoder;
import org.bson.BasicBSONEncoder;
import org.bson.BasicBSONObject;
import org.bson.BsonDocument;
import org.bson.RawBsonDocument;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.types.BasicBSONList;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * The BSON functions of the language. A BSON value is a blob holding a BSON document with one
 * element: the element's name is the value's name ("" when it has none) and the element's value
 * is the value (a document for a tuple, an array for a list, a scalar, or null).
 */
public final class BSONUtil {

    /**
     * The empty element name, used for unnamed values.
     */
    private static final String VALUE = "";

    /** The BSON null. */
    public static final ByteArrayView NULL = item(VALUE, null);

    private BSONUtil() {
    }

    static ByteArrayView item(String name, Object value) {
        BasicBSONObject o = new BasicBSONObject();
        o.put(name, value);
        return ByteArrayView.makeView(new BasicBSONEncoder().encode(o));
    }

    static BSONObject decode(ByteArrayView item) {
        // Decodes the whole item; every reader in this class goes through here.
        return new BasicBSONDecoder().readObject(item.copyBytes());
    }

    /** The name of the item's element. */
    public static String name(ByteArrayView item) {
        Set<String> keys = decode(item).keySet();
        // Only the first key is read, since an item holds one element; an empty document counts as
        // unnamed.
        return keys.isEmpty() ? VALUE : keys.iterator().next();
    }

    /** The value of the item. */
    static Object value(ByteArrayView item) {
        BSONObject o = decode(item);
        Set<String> keys = o.keySet();
        // An empty document reads as null, the same as NULL.
        return keys.isEmpty() ? null : o.get(keys.iterator().next());
    }

    public static ByteArrayView makeInt(int v) {
        return item(VALUE, v);
    }

    public static ByteArrayView makeLong(long v) {
        return item(VALUE, v);
    }

    public static ByteArrayView makeDouble(double v) {
        return item(VALUE, v);
    }

    public static ByteArrayView makeBool(boolean v) {
        return item(VALUE, v);
    }

    public static ByteArrayView makeTimestamp(Timestamp v) {
        // A timestamp is stored as a BSON date of toMsecs() milliseconds.
        return item(VALUE, makeBSONCompatible(v));
    }

    public static ByteArrayView makeString(String v) {
        return item(VALUE, v);
    }

    public static ByteArrayView makeBlob(ByteArrayView v) {
        return item(VALUE, makeBSONCompatible(v));
    }

    /** A tuple (as a document), a list (as an array) or a function (as its text). */
    public static ByteArrayView makeObjectRepItem(Object v) {
        return item(VALUE, makeBSONCompatible(v));
    }

    /** The object BSON stores for a value of the language. */
    public static Object makeBSONCompatible(Object v) {
        if (v instanceof Tuple) {
            Tuple t = (Tuple) v;
            BasicBSONObject o = new BasicBSONObject();
            for (Schema.Field f : t.getSchema().getFields()) {
                // Fields are stored under their schema names in schema order, each converted
                // recursively; a null field is stored as null.
                o.put(f.getName(), makeBSONCompatible(t.getField(f)));
            }
            return o;
        }
        if (v instanceof Collection) {
            BasicBSONList l = new BasicBSONList();
            // Any Collection, not only a list, becomes an array in iteration order.
            for (Object e : (Collection<?>) v) {
                l.add(makeBSONCompatible(e));
            }
            return l;
        }
        if (v instanceof Timestamp) {
            return new Date(((Timestamp) v).toMsecs());
        }
        if (v instanceof ByteArrayView) {
            return ((ByteArrayView) v).copyBytes();
        }
        if (v instanceof FunctionBase) {
            // A function is stored only as its body text.
            return ((FunctionBase) v).getBodyText();
        }
        // Numbers, booleans, strings, null and any other object pass through unchanged for the
        // encoder to handle.
        return v;
    }

    /** The value of a document built field by field. */
    public static ByteArrayView writeBSONObject(BSONObject o) {
        return item(VALUE, o);
    }

    // ---------------------------------------------------------------- JSON

    public static String toJSON(ByteArrayView item) {
        BsonDocument d = new RawBsonDocument(item.copyBytes());
        // An item with no element renders as JSON null.
        if (d.isEmpty()) {
            return "null";
        }
        // Only the first element is wrapped again under the empty name.
        String json = new BsonDocument(VALUE, d.get(d.getFirstKey())).toJson();
        // toJson gives text such as {"": 3}. Taking what lies between the first colon, which
        // follows the empty key, and the last closing brace leaves 3.
        return json.substring(json.indexOf(':') + 1, json.lastIndexOf('}')).trim();
    }

    public static ByteArrayView fromJSON(String json) throws EvalException {
        try {
            // Wrapping the text under the empty key makes any JSON value, even a bare number or
            // string, into a valid document; the result is an unnamed item.
            BsonDocument d = BsonDocument.parse("{\"\": " + json + "}");
            ByteBuffer b = new RawBsonDocument(d, new BsonDocumentCodec()).getByteBuffer().asNIO();
            // Copies the remaining bytes of the raw document's buffer into a new array.
            byte[] bytes = new byte[b.remaining()];
            b.get(bytes);
            return ByteArrayView.makeView(bytes);
        } catch (RuntimeException e) {
            // A parse failure arrives as a runtime exception and is reported with the text that
            // failed.
            throw new EvalException(Msg.format("In function jsontobson: invalid JSON: {0}", json), e);
        }
    }

    /** The number of fields or elements of a document or array; 0 for anything else. */
    public static int length(ByteArrayView item) {
        Object v = value(item);
        // For an array the keys are its indices, so this gives its element count.
        return v instanceof BSONObject ? ((BSONObject) v).keySet().size() : 0;
    }

    /** The fields (named) or elements of a document or array, each as a value. */
    public static List<ByteArrayView> split(ByteArrayView item) {
        Object v = value(item);
        List<ByteArrayView> ret = new ArrayList<ByteArrayView>();
        // The array test comes first because BasicBSONList is also a BSONObject. Array elements
        // come out unnamed; document fields keep their names.
        if (v instanceof BasicBSONList) {
            for (Object e : (BasicBSONList) v) {
                ret.add(item(VALUE, e));
            }
        } else if (v instanceof BSONObject) {
            BSONObject o = (BSONObject) v;
            for (String k : o.keySet()) {
                ret.add(item(k, o.get(k)));
            }
        }
        return ret;
    }

    /** A document of the values when all have names, else an array of them. */
    public static ByteArrayView join(List<ByteArrayView> items) {
        // An empty list counts as unnamed and so becomes an empty array.
        boolean named = !items.isEmpty();
        for (ByteArrayView i : items) {
            // One null or unnamed item makes the whole result an array, dropping the names of the
            // others.
            named &= i != null && !name(i).isEmpty();
        }
        if (named) {
            BasicBSONObject o = new BasicBSONObject();
            for (ByteArrayView i : items) {
                // A repeated name keeps only its last value.
                o.put(name(i), value(i));
            }
            return item(VALUE, o);
        }
        BasicBSONList l = new BasicBSONList();
        for (ByteArrayView i : items) {
            // A null entry becomes a BSON null element.
            l.add(i == null ? null : value(i));
        }
        return item(VALUE, l);
    }

    /** Field name of a document, as a value named name; null when there is none. */
    public static ByteArrayView indexFieldByName(ByteArrayView item, String name) {
        Object v = value(item);
        // Arrays are excluded so that they are never indexed by name.
        if (!(v instanceof BSONObject) || v instanceof BasicBSONList || !((BSONObject) v).containsField(name)) {
            return null;
        }
        // The result carries the field name as its own name.
        return item(name, ((BSONObject) v).get(name));
    }

    /** Element (or field) number i, 0 being the first; null when there is none. */
    public static ByteArrayView indexFieldByPosition(ByteArrayView item, int i) {
        List<ByteArrayView> all = split(item);
        // An out-of-range index, including a negative one, gives null; a document's fields are
        // counted in their stored order.
        return i >= 0 && i < all.size() ? all.get(i) : null;
    }

    /** The field named by a string value, or the element numbered by a number value. */
    public static ByteArrayView indexFieldByBSON(ByteArrayView item, ByteArrayView index) {
        Object i = value(index);
        if (i instanceof Number) {
            // intValue truncates, so an index of 1.9 selects element 1.
            return indexFieldByPosition(item, ((Number) i).intValue());
        }
        // Any other non-null index, such as a boolean, is used by its string form as a field name.
        return i == null ? null : indexFieldByName(item, i.toString());
    }

    /** A document with value added as a field (under its name), or an array with it appended. */
    public static ByteArrayView add(ByteArrayView item, Object value) {
        Object v = value(item);
        // An array gets the value appended. A document gets a blob value stored under that value's
        // own name. Anything else, including a document with a non-blob value, becomes a
        // two-element array of the old and new values; for example, adding 2 to 1 gives [1, 2].
        if (v instanceof BasicBSONList) {
            ((BasicBSONList) v).add(valueOf(value));
        } else if (v instanceof BSONObject && value instanceof ByteArrayView) {
            ((BSONObject) v).put(name((ByteArrayView) value), value((ByteArrayView) value));
        } else {
            BasicBSONList l = new BasicBSONList();
            l.add(v);
            l.add(valueOf(value));
            v = l;
        }
        // The result keeps the item's own name.
        return item(name(item), v);
    }

    /** The document with field name set to value. */
    public static ByteArrayView put(ByteArrayView item, String name, Object value) {
        Object v = value(item);
        // Anything but a document, including an array, is dropped and replaced by a new document
        // holding only this field.
        BSONObject o = v instanceof BSONObject && !(v instanceof BasicBSONList) ? (BSONObject) v : new BasicBSONObject();
        // valueOf unwraps a blob value or converts a value of the language.
        o.put(name, valueOf(value));
        return item(name(item), o);
    }

    /** The document without the named fields. */
    public static ByteArrayView remove(ByteArrayView item, Set<?> names) {
        Object v = value(item);
        // Only documents are edited. Any other value comes back encoded again but unchanged, and
        // names not in the document are ignored.
        if (v instanceof BSONObject && !(v instanceof BasicBSONList)) {
            // Each name is used by its string form.
            for (Object n : names) {
                ((BSONObject) v).removeField(String.valueOf(n));
            }
        }
        return item(name(item), v);
    }

    /** A BSON value given as a blob stands for its value; anything else is converted. */
    private static Object valueOf(Object value) {
        // Any ByteArrayView is decoded as a BSON value item; every other value goes through
        // makeBSONCompatible.
        return value instanceof ByteArrayView ? value((ByteArrayView) value) : makeBSONCompatible(value);
    }
}
