/*
 * Keeps ordered name/value pairs in two parallel lists, with the i-th key and the i-th value at
 * the same index. put, clear and both set methods always change the two lists together, which
 * keeps their lengths equal. getKeys and getValues hand out the lists themselves, so callers who
 * edit them must change both alike. size and isEmpty read only the keys, and toParamMap passes the
 * pairs to the runtime.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.DeepOrShallowCopy;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.runtime.ParamMap;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An ordered list of name/value pairs, written as indexed parameters: the i-th pair as
 * <code>keyName.i</code> and <code>valueName.i</code>, counting from 1.
 */
public class NamedValueMapIr extends BaseIr {
    private final String mapName;
    private final String keyName;
    private final String valueName;
    /**
     * Indexed from 0 here, while the written parameters count from 1.
     */
    private final List<LocatedString> keys = new ArrayList<LocatedString>();
    private final List<LocatedString> values = new ArrayList<LocatedString>();

    /**
     * @param mapName name of the whole map, used in messages
     * @param keyName parameter name of the keys, without the index
     * @param valueName parameter name of the values, without the index
     */
    public NamedValueMapIr(String mapName, String keyName, String valueName, LocatedItem location) {
        super(location);
        this.mapName = mapName;
        this.keyName = keyName;
        this.valueName = valueName;
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptNamedValueMap(this);
    }

    public String getMapName() {
        return mapName;
    }

    public String getKeyName() {
        return keyName;
    }

    public String getValueName() {
        return valueName;
    }

    /**
     * @return the key for a value read without one, or null if such a value is incomplete, as it
     *         is here
     */
    public LocatedString defaultKey(LocatedString value) {
        // Subclasses override this to supply a name for a value that is read on its own.
        return null;
    }

    /**
     * @return the keys, in order; the list itself
     */
    public List<LocatedString> getKeys() {
        return keys;
    }

    /**
     * @return the values, in order; the list itself
     */
    public List<LocatedString> getValues() {
        return values;
    }

    /** Appends a pair. */
    public void put(LocatedString key, LocatedString value) {
        keys.add(key);
        values.add(value);
    }

    public void clear() {
        keys.clear();
        values.clear();
    }

    public boolean isEmpty() {
        return keys.isEmpty();
    }

    public int size() {
        return keys.size();
    }

    /** Replaces the pairs with those of other. */
    public void set(NamedValueMapIr other) {
        // Both lists are copied before clear, so set(this) keeps its pairs instead of emptying
        // them.
        List<LocatedString> k = new ArrayList<LocatedString>(other.keys);
        List<LocatedString> v = new ArrayList<LocatedString>(other.values);
        clear();
        keys.addAll(k);
        values.addAll(v);
    }

    /** Replaces the pairs with the given ones, located here. */
    public void set(List<Map.Entry<String, String>> keysAndValues) {
        // Existing pairs are dropped first; each string is wrapped with this map's location, since
        // the entries carry none.
        clear();
        for (Map.Entry<String, String> e : keysAndValues) {
            put(LocatedString.wrap(e.getKey(), this), LocatedString.wrap(e.getValue(), this));
        }
    }

    @Override
    protected void setImpl(IrObj other, LocatedItem location, DeepOrShallowCopy deepOrShallow) {
        set((NamedValueMapIr) other);
    }

    @Override
    protected IrObj newEmptyCopy(LocatedItem location) {
        // Subclasses with other behaviour override this so that their copies keep their type.
        return new NamedValueMapIr(mapName, keyName, valueName, location);
    }

    /**
     * @return the pairs as the runtime's parameter map, named by the values
     */
    public ParamMap toParamMap() {
        // Keys and values become arrays in the same order, so pair i sits at index i in both; the
        // last argument is passed as null.
        return new ParamMap(valueName, keys.toArray(new LocatedString[0]), values.toArray(new LocatedString[0]), null);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        // Walks by key index and reads the value at the same index; for example, pairs (a,1) and
        // (b,2) print as {a=1, b=2}, and an empty map prints as {}.
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(keys.get(i)).append('=').append(values.get(i));
        }
        return sb.append('}').toString();
    }
}
