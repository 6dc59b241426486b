/*
 * Gives a debugger the module's fully qualified table names and builds a new TableDebugProxy on
 * the same module for each named-table request.
 */
package com.melnodor.sb.runtime.eventflowdebug;

// Debugger runtime helper class.
public class TablesDebugProxy {
    private final com.melnodor.sb.runtime.Module fModule;

    public TablesDebugProxy(com.melnodor.sb.runtime.Module module) {
        fModule = module;
    }

    public String[] getTableNames() {
        return fModule.getFullyQualifiedTableNames();
    }

    public TableDebugProxy getTableProxy(String tableName) {
        return new TableDebugProxy(fModule, tableName);
    }
}
