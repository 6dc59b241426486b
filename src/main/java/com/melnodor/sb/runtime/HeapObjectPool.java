/*
 * Reuses objects through a free list: get takes the most recently returned object, or asks the
 * subclass for a new one, and add puts objects back at the front. Objects handed out by
 * getWithAutoDelete are also tracked by identity until they are returned, so delete can release
 * both the free objects and those never given back, passing each one to deleteItem. When the pool
 * is concurrent its free list is guarded by its own monitor; the tracking set is always guarded.
 */
package com.melnodor.sb.runtime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A pool of objects kept on the heap. Generated subclasses make the objects ({@link #newItem()}),
 * from the unique path ({@link #getUniqueItemPath()}) and the partition
 * ({@link #getPartitionString()}) the pool gives them.
 */
public abstract class HeapObjectPool implements Pool {
    private final String name;
    private final Module module;
    private final Concurrent concurrency;
    private final Class<?> itemClass;
    /**
     * Used as a stack, since both get and add work at the front: the object returned last is
     * reused first.
     */
    private final ArrayDeque<Object> free = new ArrayDeque<Object>();
    /** objects handed out by getWithAutoDelete and not given back */
    private final Set<Object> autoDelete = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    /**
     * Numbers the objects for their unique paths; it is atomic, so two objects made at the same
     * time never get the same number.
     */
    private final AtomicLong itemCount = new AtomicLong();

    /**
     * @param name the pool's name, unique in its module
     * @param module the module the pool belongs to
     * @param concurrency whether threads share the pool
     * @param itemClass the class of the pooled objects
     */
    protected HeapObjectPool(String name, Module module, Concurrent concurrency, Class<?> itemClass) {
        this.name = name;
        this.module = module;
        // A null concurrency counts as OFF, so get and add then touch the free list without
        // locking.
        this.concurrency = concurrency == null ? Concurrent.OFF : concurrency;
        this.itemClass = itemClass;
    }

    /**
     * @return a new object for the pool
     */
    public abstract Object newItem();

    /**
     * @return a path unique to the next object made (the module's path, the pool, a number)
     */
    protected String getUniqueItemPath() {
        String base = module == null ? name : module.getPathString() + "." + name;
        // A module whose path string is m and a pool named p give m.p.1 and then m.p.2; without a
        // module the paths are p.1, p.2 and so on.
        return base + "." + itemCount.incrementAndGet();
    }

    /**
     * @return the partition the objects are kept in; null on the heap
     */
    protected String getPartitionString() {
        return null;
    }

    public String getName() {
        return name;
    }

    public Module getModule() {
        return module;
    }

    public Class<?> getItemClass() {
        return itemClass;
    }

    private Object lock() {
        // Only whether this is null is tested: non-null means threads share the pool and the free
        // list must be locked.
        return concurrency == Concurrent.ON ? free : null;
    }

    @Override
    public Object get() {
        Object o;
        if (lock() != null) {
            synchronized (free) {
                o = free.pollFirst();
            }
        } else {
            o = free.pollFirst();
        }
        // An empty free list makes a new object, so get returns null only if newItem does.
        return o != null ? o : newItem();
    }

    @Override
    public Object getWithAutoDelete() {
        Object o = get();
        synchronized (autoDelete) {
            // Tracked by identity, so two equal but distinct objects are both kept.
            autoDelete.add(o);
        }
        return o;
    }

    @Override
    public void add(Object o) {
        if (o == null) {
            return;
        }
        synchronized (autoDelete) {
            // Returning an object stops tracking it; otherwise delete would find it both free and
            // tracked and pass it to deleteItem twice.
            autoDelete.remove(o);
        }
        if (lock() != null) {
            synchronized (free) {
                free.addFirst(o);
            }
        } else {
            free.addFirst(o);
        }
    }

    @Override
    public void addAll(Collection<?> objects) {
        if (objects == null) {
            return;
        }
        for (Object o : new ArrayList<Object>(objects)) {
            add(o);
        }
    }

    /**
     * @param holder an object whose contents must not be pooled objects still free
     * @return true (checked by assertions in generated code): no free object is held by it when it
     *     is a collection
     */
    public boolean isNoOverlap(Object holder) {
        if (!(holder instanceof Collection)) {
            return true;
        }
        // Takes an identity snapshot of the free list under its lock and then scans the holder
        // without the lock: a list that holds an object still in the free list gives false.
        Set<Object> f = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        synchronized (free) {
            f.addAll(free);
        }
        for (Object o : (Collection<?>) holder) {
            if (f.contains(o)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the number of free objects
     */
    public int getFreeCount() {
        synchronized (free) {
            return free.size();
        }
    }

    @Override
    public void delete() {
        List<Object> dropped;
        synchronized (free) {
            // Both sets are emptied under their own locks before any deleteItem call, so
            // deleteItem runs while holding neither monitor.
            dropped = new ArrayList<Object>(free);
            free.clear();
        }
        synchronized (autoDelete) {
            dropped.addAll(autoDelete);
            autoDelete.clear();
        }
        for (Object o : dropped) {
            deleteItem(o);
        }
    }

    /** Frees what an object holds outside the heap; nothing for heap objects. */
    protected void deleteItem(Object o) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + "]";
    }
}
