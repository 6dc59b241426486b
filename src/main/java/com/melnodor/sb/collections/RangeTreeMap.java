/*
 * Stores values in a TreeMap keyed by Slot holders, which compare their held keys with the given
 * comparator. Lookups wrap the key in a fresh Slot. Entries handed out by getEntry or by the entry
 * iterator hold the tree's own Slot, so setKey swaps the key inside the tree without removing and
 * reinserting it. The swap relies on the new key comparing equal to the old one; otherwise the
 * tree's order no longer matches its keys.
 */
package com.melnodor.sb.collections;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A sorted map, ordered by a comparator, whose entries can be re-keyed in place
 * (see {@link MutableEntryMap}), even while iterating.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class RangeTreeMap extends AbstractMap implements MutableEntryMap, Serializable {

    private static final long serialVersionUID = 1L;

    /** Holds a key, so that the key can be replaced without touching the tree. */
    private static final class Slot implements Serializable {
        private static final long serialVersionUID = 1L;
        Object key;

        Slot(Object key) {
            this.key = key;
        }
    }

    private final Comparator comparator;
    private final TreeMap<Slot, Object> tree;

    public RangeTreeMap(final Comparator comparator) {
        this.comparator = comparator;
        this.tree = new TreeMap<Slot, Object>(new SlotComparator(comparator));
    }

    private static final class SlotComparator implements Comparator<Slot>, Serializable {
        private static final long serialVersionUID = 1L;
        private final Comparator c;

        SlotComparator(Comparator c) {
            this.c = c;
        }

        @Override
        public int compare(Slot a, Slot b) {
            return c.compare(a.key, b.key);
        }
    }

    public Comparator comparator() {
        return comparator;
    }

    @Override
    public int size() {
        return tree.size();
    }

    @Override
    public boolean isEmpty() {
        return tree.isEmpty();
    }

    @Override
    public Object get(Object key) {
        // The temporary Slot only carries the key for comparison. SlotComparator matches it
        // against the stored Slots.
        return tree.get(new Slot(key));
    }

    @Override
    public boolean containsKey(Object key) {
        return tree.containsKey(new Slot(key));
    }

    /** Stores the value; an existing equal key is kept (use {@link Entry#setKey} to replace it). */
    @Override
    public Object put(Object key, Object value) {
        return tree.put(new Slot(key), value);
    }

    @Override
    public Object remove(Object key) {
        return tree.remove(new Slot(key));
    }

    @Override
    public void clear() {
        tree.clear();
    }

    @Override
    public MutableEntryMap.Entry getEntry(Object key) {
        // floorEntry gives the greatest key not above the given one. The compare check then makes
        // it an exact match and returns null when no key compares equal.
        Map.Entry<Slot, Object> e = tree.floorEntry(new Slot(key));
        if (e == null || comparator.compare(e.getKey().key, key) != 0)
            return null;
        // No live tree entry is kept here, so the view reads and writes its value through tree
        // lookups by the stored Slot.
        return new EntryView(e.getKey(), null);
    }

    private final class EntryView implements MutableEntryMap.Entry {
        private final Slot slot;
        /** The tree's own entry, when iterating (its value is current and settable). */
        private final Map.Entry<Slot, Object> live;

        EntryView(Slot slot, Map.Entry<Slot, Object> live) {
            this.slot = slot;
            this.live = live;
        }

        @Override
        public Object getKey() {
            return slot.key;
        }

        @Override
        public Object getValue() {
            // Without a live entry, the value is looked up again on each call, so it reflects
            // later puts and is null once the entry is removed.
            return live != null ? live.getValue() : tree.get(slot);
        }

        @Override
        public Object setValue(Object value) {
            // Putting with the tree's own Slot finds the stored entry and replaces its value,
            // keeping the Slot.
            return live != null ? live.setValue(value) : tree.put(slot, value);
        }

        @Override
        public void setKey(Object key) {
            // This check runs only when assertions are enabled.
            assert comparator.compare(slot.key, key) == 0 : "key of another range";
            slot.key = key;
        }
    }

    @Override
    public Set entrySet() {
        return new AbstractSet() {
            @Override
            public int size() {
                return tree.size();
            }

            @Override
            public Iterator iterator() {
                final Iterator<Map.Entry<Slot, Object>> it = tree.entrySet().iterator();
                return new Iterator() {
                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public Object next() {
                        Map.Entry<Slot, Object> e = it.next();
                        // Each step wraps the tree's own entry, so setValue during iteration goes
                        // straight to it and setKey changes the Slot inside the tree.
                        return new EntryView(e.getKey(), e);
                    }

                    @Override
                    public void remove() {
                        // Removal goes through the tree's iterator, which is how an entry can be
                        // deleted in the middle of an iteration.
                        it.remove();
                    }
                };
            }
        };
    }
}
