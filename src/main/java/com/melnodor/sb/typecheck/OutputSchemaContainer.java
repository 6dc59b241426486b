/*
 * Holds an operator's output schemas in a private list. setOutputSchemas replaces the whole list,
 * and the getters read it by port index, as a count, as a fresh array or as text.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The output schemas of an operator, one per output port, in port order.
 */
public class OutputSchemaContainer {
    /**
     * The list belongs to this object. setOutputSchemas adds the caller's elements to it, so later
     * changes to the caller's list do not reach this one.
     */
    private final List<Schema> outputSchemas = new ArrayList<Schema>();

    /**
     * Replaces the schemas with the given ones.
     */
    public void setOutputSchemas(List<Schema> schemas) {
        outputSchemas.clear();
        outputSchemas.addAll(schemas);
    }

    public int getOutputCount() {
        return outputSchemas.size();
    }

    public Schema getOutputSchema(int port) {
        // A port outside 0 to getOutputCount() - 1 throws IndexOutOfBoundsException.
        return outputSchemas.get(port);
    }

    public Schema[] getOutputSchemas() {
        // A new array is made on each call, so callers may change it without touching the stored
        // list.
        return outputSchemas.toArray(new Schema[outputSchemas.size()]);
    }

    @Override
    public String toString() {
        return String.valueOf(Collections.unmodifiableList(outputSchemas));
    }
}
