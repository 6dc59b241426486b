// Stand-in for the host platform's com.kabira.platform.KeyQuery (not served by any registry).
package com.kabira.platform;

import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.typedescriptor.TypeDescriptor;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A query over one key of a managed type: an equality query ({@link KeyFieldValueList}) or a
 * range query ({@link KeyFieldValueRangeList}), answered by a plain search of the live objects.
 * Byte arrays compare by content (unsigned), other values by their natural order.
 */
public class KeyQuery<T> {
    private static final Object CREATE_LOCK = new Object();

    private final Class<T> klass;
    private final String typeName;
    private final String keyName;
    private final String[] keyFields;
    private final boolean unique;
    private final boolean ordered;
    /**
     * The scope is only printed by toString, and every query searches this process's live objects,
     * whereas on the platform QUERY_CLUSTER also reaches the other nodes of the cluster.
     */
    private QueryScope scope = QueryScope.QUERY_CLUSTER;
    private Map<String, Object> equal;
    private List<KeyFieldValueRangeList.Bound> bounds;

    KeyQuery(Class<T> klass, String typeName, String keyName, String[] keyFields, boolean unique, boolean ordered) {
        this.klass = klass;
        this.typeName = typeName;
        this.keyName = keyName;
        this.keyFields = keyFields;
        this.unique = unique;
        this.ordered = ordered;
    }

    public void setQueryScope(QueryScope scope) {
        this.scope = scope;
    }

    public void defineQuery(KeyFieldValueList values) {
        for (String f : values.values.keySet()) {
            checkKeyField(f);
        }
        equal = new HashMap<>(values.values);
        bounds = null;
    }

    public void defineQuery(KeyFieldValueRangeList values) {
        for (KeyFieldValueRangeList.Bound b : values.bounds) {
            checkKeyField(b.field);
        }
        bounds = new ArrayList<>(values.bounds);
        equal = null;
    }

    /**
     * @return the one matching object, or null; more than one match is an error
     */
    public T getSingleResult(LockMode lockMode) {
        List<T> found = matches();
        if (found.size() > 1) {
            throw new IllegalStateException(this + " matches " + found.size() + " objects");
        }
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * @return the matching object, made if there is none from the query's values and the
     *         additional field values (may be null)
     */
    public T getOrCreateSingleResult(LockMode lockMode, KeyFieldValueList additionalFields) {
        if (equal == null) {
            throw new IllegalStateException(this + ": no equality query defined");
        }
        synchronized (CREATE_LOCK) {
            T found = getSingleResult(lockMode);
            if (found != null) {
                return found;
            }
            Map<String, Object> values = new HashMap<>(equal);
            if (additionalFields != null) {
                values.putAll(additionalFields.values);
            }
            T created = create(values);
            ManagedObject.register(created);
            return created;
        }
    }

    /**
     * @return the matching objects in creation order
     */
    public Iterable<T> getResults(LockMode lockMode) {
        return matches();
    }

    /**
     * @return the matching objects in key order
     */
    public Iterable<T> getResults(KeyOrderedBy orderedBy, LockMode lockMode) {
        List<T> found = matches();
        Comparator<T> c = keyOrder();
        found.sort(orderedBy == KeyOrderedBy.ASCENDING ? c : c.reversed());
        return found;
    }

    /**
     * @return the object with the smallest key, or null when there are none
     */
    public T getMinimumResult(LockMode lockMode) {
        List<T> all = ManagedObject.live(klass, typeName);
        return all.isEmpty() ? null : Collections.min(all, keyOrder());
    }

    /**
     * @return the object with the largest key, or null when there are none
     */
    public T getMaximumResult(LockMode lockMode) {
        List<T> all = ManagedObject.live(klass, typeName);
        return all.isEmpty() ? null : Collections.max(all, keyOrder());
    }

    private List<T> matches() {
        if (equal == null && bounds == null) {
            throw new IllegalStateException(this + ": no query defined");
        }
        List<T> ret = new ArrayList<>();
        for (T obj : ManagedObject.live(klass, typeName)) {
            if (matches(obj)) {
                ret.add(obj);
            }
        }
        return ret;
    }

    private boolean matches(Object obj) {
        if (equal != null) {
            for (Map.Entry<String, Object> e : equal.entrySet()) {
                if (compare(ManagedObject.fieldValue(obj, e.getKey()), e.getValue()) != 0) {
                    return false;
                }
            }
            return true;
        }
        for (KeyFieldValueRangeList.Bound b : bounds) {
            if (!b.op.accepts(compare(ManagedObject.fieldValue(obj, b.field), b.value))) {
                return false;
            }
        }
        return true;
    }

    private Comparator<T> keyOrder() {
        return (a, b) -> {
            for (String f : keyFields) {
                int c = compare(ManagedObject.fieldValue(a, f), ManagedObject.fieldValue(b, f));
                if (c != 0) {
                    return c;
                }
            }
            return 0;
        };
    }

    /** Nulls first; byte arrays unsigned by content; numbers by value; else natural order. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.compareUnsigned((byte[]) a, (byte[]) b);
        }
        if (a instanceof Number && b instanceof Number && a.getClass() != b.getClass()) {
            return a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float
                    ? Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue())
                    : Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return ((Comparable) a).compareTo(b);
    }

    private void checkKeyField(String field) {
        if (!Arrays.asList(keyFields).contains(field)) {
            throw new IllegalArgumentException(field + " is not a field of key " + keyName + " of " + typeName);
        }
    }

    /**
     * Makes an object: a type defined at run time gets its slots set by field name; a class is
     * built with its constructor whose parameters are all {@link KeyField}s.
     */
    private T create(Map<String, Object> values) {
        if (klass == null) {
            NativeRuntime.DynamicObject obj = new NativeRuntime.DynamicObject(TypeDescriptor.getType(typeName));
            for (Map.Entry<String, Object> e : values.entrySet()) {
                obj.slots[obj.type.slotOf(e.getKey())] = e.getValue();
            }
            @SuppressWarnings("unchecked")
            T t = (T) obj;
            return t;
        }
        for (Constructor<?> ctor : klass.getDeclaredConstructors()) {
            Annotation[][] params = ctor.getParameterAnnotations();
            if (params.length == 0) {
                continue;
            }
            Object[] args = new Object[params.length];
            boolean all = true;
            for (int i = 0; i < params.length && all; i++) {
                KeyField kf = null;
                for (Annotation a : params[i]) {
                    if (a instanceof KeyField) {
                        kf = (KeyField) a;
                    }
                }
                all = kf != null;
                if (all) {
                    Object v = values.get(kf.fieldName());
                    args[i] = v == null ? defaultValue(ctor.getParameterTypes()[i]) : v;
                }
            }
            if (all) {
                try {
                    ctor.setAccessible(true);
                    return klass.cast(ctor.newInstance(args));
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException("could not create " + klass.getName(), e.getCause());
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new IllegalStateException("could not create " + klass.getName(), e);
                }
            }
        }
        throw new IllegalStateException(klass.getName() + " has no constructor of key fields");
    }

    private static Object defaultValue(Class<?> type) {
        if (!type.isPrimitive()) {
            return null;
        }
        if (type == boolean.class) {
            return Boolean.FALSE;
        }
        if (type == char.class) {
            return Character.valueOf('\0');
        }
        return java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0);
    }

    @Override
    public String toString() {
        return "KeyQuery " + typeName + "." + keyName + " " + scope + " "
                + (equal != null ? equal : bounds);
    }
}
