package com.melnodor.sb.runtime.dtm;

import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;

import java.util.HashMap;
import java.util.Map;

/**
 * A map in transactional memory, one per node, engine and path: a grouping operator keeps its
 * per-group state (of one value class) in it.
 */
@Managed
public class DtmMap extends TransactionalMemory {
    private final Map<Object, Object> map = new HashMap<Object, Object>();
    private Class<?> valueClass;

    protected DtmMap(@KeyField(fieldName="primaryNode") String primaryNode,
                     @KeyField(fieldName="engine") String engine,
                     @KeyField(fieldName="path") String path,
                     @KeyField(fieldName="partition") String partition) {
        super(primaryNode, engine, path, partition);
    }

    /**
     * @return the map at the path, holding values of the class, made if there is none yet
     */
    public static DtmMap getOrCreate(Class<?> valueClass, String path, String partition) {
        DtmMap m = getOrCreateMemory(DtmMap.class, path, partition);
        if (m.valueClass == null) {
            m.valueClass = valueClass;
        }
        return m;
    }

    /**
     * @return the value of the key, null if none
     */
    public Object get(Object key) {
        return map.get(key);
    }

    /**
     * @return the number of keys
     */
    public int size() {
        return map.size();
    }

    /**
     * @return the value the key had before, null if none
     */
    public Object put(Object key, Object value) {
        return map.put(key, valueClass.cast(value));
    }
}
