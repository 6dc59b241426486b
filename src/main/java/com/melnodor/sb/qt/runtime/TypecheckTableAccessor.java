/*
 * Holds the typecheck environment and the application-level table description that a Java operator
 * works with before any runtime table exists. Unlike TableAccessorImpl it carries no runtime
 * environment, and toString names the table by its name rather than by a path.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.operator.TableAccessor;
import com.melnodor.sb.runtime.AppQueryTable;

/**
 * The access to a table handed to a Java operator while the application is typechecked: it
 * describes the table, there are no rows yet.
 */
public class TypecheckTableAccessor implements TableAccessor {
    private final TypecheckEnv env;
    private final AppQueryTable table;

    public TypecheckTableAccessor(TypecheckEnv env, AppQueryTable table) {
        this.env = env;
        this.table = table;
    }

    public AppQueryTable getTable() {
        return table;
    }

    public TypecheckEnv getTypecheckEnv() {
        return env;
    }

    @Override
    public String toString() {
        return "TableAccessor(" + table.getName() + ")";
    }
}
