/*
 * Identifies an imported query table by its name and source, with value equality suitable for sets
 * and map keys.
 */
package com.melnodor.sb.appwrapper;

import java.util.Objects;

/**
 * An imported query table, by name.
 */
public class QueryTableWrapper implements IAppItemWrapper {
    private final String name;
    private final String importedFrom;

    public QueryTableWrapper(String name, String importedFrom) {
        this.name = name;
        this.importedFrom = importedFrom;
    }

    @Override
    public String getImportedFrom() {
        return importedFrom;
    }

    @Override
    public boolean equals(Object o) {
        // Both name and source must match, so one table name imported from two places counts as
        // two items; Objects.equals lets either field be null.
        return o instanceof QueryTableWrapper && Objects.equals(((QueryTableWrapper) o).name, name)
                && Objects.equals(((QueryTableWrapper) o).importedFrom, importedFrom);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, importedFrom);
    }

    @Override
    public String toString() {
        return name + " from " + importedFrom;
    }
}
