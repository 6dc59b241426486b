// Stand-in for the host platform's com.kabira.platform.ManagedObject (not served by any registry).
package com.kabira.platform;

import com.google.common.collect.MapMaker;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of the objects kept in the platform's shared memory, and the store of them. In this
 * stand-in the store is this process's heap: an object is live from its creation through a key
 * query or {@link NativeRuntime#completeSMObject} until {@link #delete}; live objects are kept by
 * reference, so a managed object lives until it is deleted. A reference is a string
 * "type:number"; {@link #getObjectReference} gives its UTF-8 bytes.
 */
public class ManagedObject {
    private static final Object LOCK = new Object();
    /** Live objects by reference, in creation order (the number after the reference's last ':'). */
    private static final Map<String, Object> LIVE = new java.util.TreeMap<>(
            java.util.Comparator.comparingLong((String ref) -> Long.parseLong(ref.substring(ref.lastIndexOf(':') + 1))));
    /** References of objects that were given one, by identity. */
    private static final Map<Object, String> REFS = new MapMaker().weakKeys().makeMap();
    private static final Set<Object> DELETED =
            Collections.newSetFromMap(new MapMaker().weakKeys().<Object, Boolean>makeMap());
    private static final AtomicLong NEXT = new AtomicLong();

    /**
     * Constructing an object makes nothing live here, unlike the platform, where creating a
     * managed object puts it in shared memory at once.
     */
    protected ManagedObject() {
    }

    /** Makes the object live in the store; a second call does nothing. A rollback undoes it. */
    static void register(Object obj) {
        synchronized (LOCK) {
            String ref = reference(obj);
            if (LIVE.put(ref, obj) == null) {
                Transaction.logUndo(() -> {
                    synchronized (LOCK) {
                        LIVE.remove(ref);
                    }
                });
            }
        }
    }

    static String reference(Object obj) {
        synchronized (LOCK) {
            String ref = REFS.get(obj);
            if (ref == null) {
                ref = typeName(obj) + ":" + NEXT.incrementAndGet();
                REFS.put(obj, ref);
            }
            return ref;
        }
    }

    static String typeName(Object obj) {
        return obj instanceof NativeRuntime.DynamicObject ? ((NativeRuntime.DynamicObject) obj).type.getName()
                : obj.getClass().getName();
    }

    /** Live objects in creation order whose type name is typeName, or that are instances of klass. */
    static <T> List<T> live(Class<T> klass, String typeName) {
        List<T> ret = new ArrayList<>();
        synchronized (LOCK) {
            for (Object o : LIVE.values()) {
                if (klass != null ? klass.isInstance(o) : typeName.equals(typeName(o))) {
                    @SuppressWarnings("unchecked")
                    T t = (T) o;
                    ret.add(t);
                }
            }
        }
        return ret;
    }

    static Object resolve(byte[] objRef) {
        String ref = new String(objRef, StandardCharsets.UTF_8);
        synchronized (LOCK) {
            Object o = LIVE.get(ref);
            if (o == null) {
                throw new IllegalArgumentException("no live object " + ref);
            }
            return o;
        }
    }

    /**
     * Value of a field of a managed object: a slot of a dynamic type, or else the Java field of
     * that name in the class or a superclass.
     */
    static Object fieldValue(Object obj, String fieldName) {
        if (obj instanceof NativeRuntime.DynamicObject) {
            NativeRuntime.DynamicObject d = (NativeRuntime.DynamicObject) obj;
            return d.slots[d.type.slotOf(fieldName)];
        }
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f.get(obj);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no field " + fieldName + " in " + obj.getClass().getName());
    }

    /**
     * @return the reference of the object, unique among all objects ever stored here
     */
    public static String objectToReference(Object obj) {
        return reference(obj);
    }

    /**
     * @return the live object of that reference, or null if there is none
     */
    public static <T> T referenceToObject(Class<T> klass, String reference) {
        synchronized (LOCK) {
            return klass.cast(LIVE.get(reference));
        }
    }

    public static byte[] getObjectReference(Object obj) {
        return reference(obj).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Deletes the object: a {@link DeleteTrigger} is told first, then the object leaves the store
     * and counts as empty. A rollback makes it live again.
     */
    public static void delete(Object obj) {
        if (isEmpty(obj)) {
            throw new IllegalStateException("object already deleted: " + reference(obj));
        }
        if (obj instanceof DeleteTrigger) {
            ((DeleteTrigger) obj).uponDelete();
        }
        synchronized (LOCK) {
            String ref = reference(obj);
            LIVE.remove(ref);
            DELETED.add(obj);
            Transaction.logUndo(() -> {
                synchronized (LOCK) {
                    DELETED.remove(obj);
                    LIVE.put(ref, obj);
                }
            });
        }
    }

    /**
     * @return true once the object has been deleted
     */
    public static boolean isEmpty(Object obj) {
        synchronized (LOCK) {
            return DELETED.contains(obj);
        }
    }

    /**
     * @return the live objects that are instances of klass, in creation order
     */
    public static <T> Iterable<T> extent(Class<T> klass) {
        return live(klass, null);
    }
}
