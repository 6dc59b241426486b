// Stand-in for the host platform's com.kabira.platform.KeyFieldValueList (not served by any registry).
package com.kabira.platform;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values of key fields by field name, for an equality query or for the fields of a created object.
 */
public class KeyFieldValueList {
    final Map<String, Object> values = new LinkedHashMap<>();

    public void add(String fieldName, Object value) {
        values.put(fieldName, value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
