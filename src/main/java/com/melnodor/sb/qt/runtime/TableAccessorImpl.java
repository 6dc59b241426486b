/*
 * Pairs a runtime table with the runtime environment for a Java operator while the application
 * runs; it only holds the two references and names the table by its path in toString.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.operator.TableAccessor;
import com.melnodor.sb.runtime.RuntimeEnv;

/**
 * The access to a runtime table handed to a Java operator.
 */
public class TableAccessorImpl implements TableAccessor {
    private final RuntimeTable table;
    private final RuntimeEnv env;

    public TableAccessorImpl(RuntimeTable table, RuntimeEnv env) {
        this.table = table;
        this.env = env;
    }

    public RuntimeTable getRuntimeTable() {
        return table;
    }

    public RuntimeEnv getEnv() {
        return env;
    }

    @Override
    public String toString() {
        return "TableAccessor(" + table.getPath() + ")";
    }
}
