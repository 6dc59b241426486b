/*
 * Keeps the rows of one in-memory index in a map from key to a bucket list, together with a
 * running row count that every add and remove keeps in step, including removals made through the
 * store's iterators. Hashed stores wrap each row in a HashKey and keep it in a LinkedHashMap.
 * Ordered stores use the rows themselves as keys of a TreeMap ordered by the last comparator, and
 * range searches place Probe objects into that same ordering. Every lookup takes a row whose key
 * fields are set as the key.
 */
package com.melnodor.sb.qt.memory.runtime;

import com.melnodor.sb.collections.Hasher;
import com.melnodor.sb.qt.runtime.Direction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NoSuchElementException;
import java.util.TreeMap;

/**
 * The rows (of type R) of one in-memory index, grouped by key: either hashed (by a {@link Hasher} over the key
 * fields) or ordered (by comparators over the key fields). Rows with equal keys share a bucket; a
 * unique store keeps one row per key. The iterators returned support remove.
 */
@SuppressWarnings("unchecked")
public final class IndexStore<R> {

    private final Hasher<R> hasher;
    /** comparators[i] compares the first i key fields; null for a hashed store. */
    private final Comparator<R>[] comparators;
    private final boolean unique;
    /**
     * Maps each key to its bucket; a bucket holds the rows with equal keys in insertion order, and
     * at most one row when the store is unique.
     */
    private final Map<Object, ArrayList<R>> map;
    private int size;

    private IndexStore(Hasher<R> hasher, Comparator<R>[] comparators, boolean unique) {
        this.hasher = hasher;
        this.comparators = comparators;
        this.unique = unique;
        if (hasher != null) {
            this.map = new LinkedHashMap<Object, ArrayList<R>>();
        } else {
            // The last comparator covers every key field, so rows with equal full keys land in one
            // bucket, and ProbeComparator lets Probe bounds be compared against these row keys.
            this.map = new TreeMap<Object, ArrayList<R>>(new ProbeComparator<R>(comparators[comparators.length - 1]));
        }
    }

    public static <R> IndexStore<R> hashed(Hasher<R> hasher, boolean unique) {
        if (hasher == null) {
            throw new IllegalArgumentException("A hash index needs a hasher");
        }
        return new IndexStore<R>(hasher, null, unique);
    }

    public static <R> IndexStore<R> ordered(Comparator<R>[] comparators, boolean unique) {
        if (comparators == null || comparators.length == 0) {
            throw new IllegalArgumentException("An ordered index needs comparators");
        }
        return new IndexStore<R>(null, comparators, unique);
    }

    /**
     * @return a store with the same rows, which changes independently of this one
     */
    public IndexStore<R> copy() {
        IndexStore<R> ret = new IndexStore<R>(hasher, comparators, unique);
        for (Map.Entry<Object, ArrayList<R>> e : map.entrySet()) {
            // Each bucket list is copied, so adding or removing rows in one store leaves the other
            // store's buckets alone; the row objects and the map keys themselves stay shared.
            ret.map.put(e.getKey(), new ArrayList<R>(e.getValue()));
        }
        ret.size = size;
        return ret;
    }

    public boolean isOrdered() {
        return hasher == null;
    }

    public int size() {
        return size;
    }

    private Object keyOf(R row) {
        // Hashed stores need a wrapper so that the map uses the hasher's hash and equality;
        // ordered stores key by the row itself, which the TreeMap comparator compares.
        return hasher != null ? new HashKey<R>(row, hasher) : row;
    }

    /**
     * Adds row. In a unique store, a row with the same key is replaced.
     *
     * @return the row replaced, or null
     */
    public R add(R row) {
        Object key = keyOf(row);
        ArrayList<R> bucket = map.get(key);
        if (bucket == null) {
            bucket = new ArrayList<R>(1);
            map.put(key, bucket);
        } else if (unique && !bucket.isEmpty()) {
            // Replacing in place leaves size unchanged. For example, adding B over A with the same
            // key returns A, and size stays 1.
            return bucket.set(0, row);
        }
        // Non-unique stores append here, so rows with equal keys come back in the order they were
        // added.
        bucket.add(row);
        ++size;
        return null;
    }

    /**
     * Removes this very row (compared by identity).
     *
     * @return true if it was there
     */
    public boolean removeThis(R row) {
        Object key = keyOf(row);
        ArrayList<R> bucket = map.get(key);
        if (bucket == null) {
            return false;
        }
        for (int i = 0; i < bucket.size(); ++i) {
            // Compares by identity, not by key equality, so another row with the same key stays in
            // place.
            if (bucket.get(i) == row) {
                bucket.remove(i);
                --size;
                if (bucket.isEmpty()) {
                    // Empty buckets are dropped, so the map does not grow with keys that no longer
                    // have any rows.
                    map.remove(key);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * @return the first row with the key of key, or null
     */
    public R get(R key) {
        ArrayList<R> bucket = map.get(keyOf(key));
        // In a non-unique store this is the earliest-added row that is still present with that
        // key.
        return bucket == null || bucket.isEmpty() ? null : bucket.get(0);
    }

    /**
     * Removes the first row with the key of key.
     *
     * @return the row removed, or null
     */
    public R removeByKey(R key) {
        Object k = keyOf(key);
        ArrayList<R> bucket = map.get(k);
        if (bucket == null || bucket.isEmpty()) {
            return null;
        }
        R ret = bucket.remove(0);
        --size;
        if (bucket.isEmpty()) {
            map.remove(k);
        }
        return ret;
    }

    public void clear() {
        map.clear();
        size = 0;
    }

    /**
     * @return every row: in key order (reversed for DESCENDING) if ordered, else in insertion
     *         order of the keys
     */
    public Iterator<R> all(Direction dir) {
        Map<Object, ArrayList<R>> m = map;
        if (dir == Direction.DESCENDING) {
            if (!isOrdered()) {
                throw new UnsupportedOperationException("Order cursor only supported for btree indexes.");
            }
            // descendingMap is a reversed view of the same tree, so removals made through the
            // iterator still change this store.
            m = ((NavigableMap<Object, ArrayList<R>>) map).descendingMap();
        }
        return new BucketIterator(m.entrySet().iterator());
    }

    /**
     * @return the rows with the key of key
     */
    public Iterator<R> find(R key) {
        final Object k = keyOf(key);
        ArrayList<R> bucket = map.get(k);
        if (bucket == null) {
            return Collections.<R>emptyIterator();
        }
        // Collections.singletonMap is immutable, so its entry iterator cannot remove;
        // bucketEmptied is overridden to drop the emptied bucket from the store's map by key
        // instead.
        return new BucketIterator(Collections.singletonMap(k, bucket).entrySet().iterator()) {
            @Override
            protected void bucketEmptied() {
                map.remove(k);
            }
        };
    }

    /**
     * @return the rows whose first lowerPrefix key fields are at or above lower's and whose first
     *         upperPrefix key fields are at or below upper's, in key order (reversed for
     *         DESCENDING)
     */
    public Iterator<R> range(R lower, int lowerPrefix, R upper, int upperPrefix,
                                         Direction dir) {
        if (!isOrdered()) {
            throw new UnsupportedOperationException("Range cursor only supported for btree indexes.");
        }
        NavigableMap<Object, ArrayList<R>> tree = (NavigableMap<Object, ArrayList<R>>) map;
        if (dir == Direction.DESCENDING) {
            NavigableMap<Object, ArrayList<R>> head =
                    tree.headMap(new Probe<R>(upper, comparators[upperPrefix], 1), true).descendingMap();
            return new BucketIterator(head.entrySet().iterator()) {
                @Override
                protected boolean pastEnd(R row) {
                    return comparators[lowerPrefix].compare(row, lower) < 0;
                }
            };
        }
        NavigableMap<Object, ArrayList<R>> tail =
                tree.tailMap(new Probe<R>(lower, comparators[lowerPrefix], -1), true);
        return new BucketIterator(tail.entrySet().iterator()) {
            @Override
            protected boolean pastEnd(R row) {
                // Walking upward, iteration ends at the first bucket that lies above upper on its
                // first upperPrefix fields, since every later bucket is larger still.
                return comparators[upperPrefix].compare(row, upper) > 0;
            }
        };
    }

    /**
     * Walks the buckets of an entry iterator, row by row, until a bucket whose rows are past the
     * end of the range.
     */
    private class BucketIterator implements Iterator<R> {
        private final Iterator<Map.Entry<Object, ArrayList<R>>> buckets;
        private ArrayList<R> bucket;
        private int pos;
        /**
         * next sets this flag, and both remove and a hasNext that moves to another bucket clear
         * it. So remove must follow next before any hasNext that crosses into a new bucket.
         */
        private boolean canRemove;
        private boolean done;

        BucketIterator(Iterator<Map.Entry<Object, ArrayList<R>>> buckets) {
            this.buckets = buckets;
        }

        protected boolean pastEnd(R row) {
            return false;
        }

        protected void bucketEmptied() {
            // Drops the current map entry through the entry iterator, which removes it from the
            // store's map.
            buckets.remove();
        }

        @Override
        public boolean hasNext() {
            if (done) {
                return false;
            }
            while (bucket == null || pos >= bucket.size()) {
                if (!buckets.hasNext()) {
                    done = true;
                    return false;
                }
                ArrayList<R> b = buckets.next().getValue();
                // All rows in a bucket share one full key, so testing the first row decides for
                // the whole bucket; empty buckets are skipped.
                if (!b.isEmpty() && pastEnd(b.get(0))) {
                    done = true;
                    return false;
                }
                bucket = b;
                pos = 0;
                canRemove = false;
            }
            return true;
        }

        @Override
        public R next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            canRemove = true;
            return bucket.get(pos++);
        }

        @Override
        public void remove() {
            if (!canRemove) {
                throw new IllegalStateException();
            }
            canRemove = false;
            // Steps pos back so that the row sliding into the removed slot is returned next.
            bucket.remove(--pos);
            // size is the enclosing store's field, so removals made through iterators keep size()
            // exact.
            --size;
            if (bucket.isEmpty()) {
                bucketEmptied();
                // Setting the bucket to null forces hasNext to move on to the next bucket.
                bucket = null;
            }
        }
    }

    /**
     * A row compared by the key fields that the hasher covers.
     */
    private static final class HashKey<R> {
        private final R row;
        private final Hasher<R> hasher;
        /**
         * The hash is computed once per key, so hashCode does not run the hasher again.
         */
        private final int hash;

        HashKey(R row, Hasher<R> hasher) {
            this.row = row;
            this.hasher = hasher;
            this.hash = hasher.hash(row);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object o) {
            // Two keys are equal when the hasher judges their wrapped rows equal.
            return o instanceof HashKey && hasher.isEqual(row, ((HashKey<R>) o).row);
        }
    }

    /**
     * A search bound in an ordered store: compares by a key prefix only, and counts as just below
     * (tie -1) or just above (tie 1) the rows whose prefix equals its own.
     */
    private static final class Probe<R> {
        final R row;
        final Comparator<R> prefix;
        /**
         * A tie of -1 places the probe before every row with an equal prefix, and 1 places it
         * after. It is never 0, so a probe never matches a row exactly.
         */
        final int tie;

        Probe(R row, Comparator<R> prefix, int tie) {
            this.row = row;
            this.prefix = prefix;
            this.tie = tie;
        }
    }

    /**
     * Orders the keys of an ordered store (rows) by the full key, and {@link Probe}s by their
     * prefix.
     */
    private static final class ProbeComparator<R> implements Comparator<Object> {
        private final Comparator<R> full;

        ProbeComparator(Comparator<R> full) {
            this.full = full;
        }

        @Override
        public int compare(Object a, Object b) {
            if (a instanceof Probe) {
                if (b instanceof Probe) {
                    // Two probes are ordered by their ties alone, so a probe compared with itself
                    // gives 0.
                    return Integer.compare(((Probe<?>) a).tie, ((Probe<?>) b).tie);
                }
                Probe<R> p = (Probe<R>) a;
                int c = p.prefix.compare(p.row, (R) b);
                // A tie on the prefix is broken by the probe's tie, so a probe never equals a row.
                return c != 0 ? c : p.tie;
            }
            if (b instanceof Probe) {
                // Swaps the arguments so the probe comes first and negates the result; a row is
                // thus above a probe with tie -1 and below a probe with tie 1.
                return -compare(b, a);
            }
            return full.compare((R) a, (R) b);
        }
    }
}
