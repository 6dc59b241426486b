/*
 * Adds lookup by name to the event-firing list, using a linear scan that returns the first match;
 * removal by name still goes through removeItem, so listeners hear of it.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.util.LocatedItem;

/**
 * A list of named IR objects, looked up by name and sorted by name.
 *
 * @param <T> the type of the members
 */
public class NamedListIr<T extends NamedIrObj> extends ListIrObjs<T> {

    public NamedListIr(ListDesc<T> desc, LocatedItem location) {
        super(desc, location);
    }

    /**
     * @return the first member with the given name, or null
     */
    public T getByName(CharSequence name) {
        // A null name matches nothing, not even members without a name.
        if (name == null) {
            return null;
        }
        String key = name.toString();
        for (T item : this) {
            // Comparing from the key side means members whose name is null are skipped rather than
            // causing an exception.
            if (key.equals(item.getName())) {
                return item;
            }
        }
        return null;
    }

    /**
     * @return true if a member has the given name
     */
    public boolean contains(String name) {
        return getByName(name) != null;
    }

    /**
     * Removes the first member with the given name.
     * @return that member, or null
     */
    public T remove(String name) {
        T item = getByName(name);
        if (item != null) {
            // Removes the found object by identity, so another member that compares equal stays.
            removeItem(item);
        }
        return item;
    }
}
