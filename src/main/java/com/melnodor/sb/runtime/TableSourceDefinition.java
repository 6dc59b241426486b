/*
 * Pairs the kind of source an imported table reads from with the path of the table there; both are
 * fixed at construction, and toString prints them as "type path".
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.util.Path;

/**
 * Where an imported table gets its rows: the kind of source and the path of the table there.
 */
public class TableSourceDefinition {
    private final TableSourceType type;
    private final Path path;

    public TableSourceDefinition(TableSourceType type, Path path) {
        this.type = type;
        this.path = path;
    }

    public TableSourceType getType() {
        return type;
    }

    /**
     * @return the path of the source table
     */
    public Path getPath() {
        return path;
    }

    @Override
    public String toString() {
        return type + " " + path;
    }
}
