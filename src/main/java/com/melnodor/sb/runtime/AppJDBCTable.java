/*
 * Records a JDBC data source name alongside an application item name. When visited, it dispatches
 * to the visitor's JDBC callback and passes itself along with the caller's context.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.util.LocatedString;

/**
 * A JDBC table of an application: a name under which JDBC operators reach a data source.
 */
public class AppJDBCTable extends PortableItem {
    /**
     * Set once in the constructor and returned unchanged by getJDBCConnectionName.
     */
    private final String jdbcConnectionName;

    /**
     * @param app the application
     * @param name the name of the table
     * @param jdbcConnectionName the name of the data source
     */
    public AppJDBCTable(App app, LocatedString name, String jdbcConnectionName) {
        super(app, name, null);
        this.jdbcConnectionName = jdbcConnectionName;
    }

    /**
     * @return the name of the JDBC data source
     */
    public String getJDBCConnectionName() {
        return jdbcConnectionName;
    }

    @Override
    public String describeType() {
        return "JDBC table";
    }

    @Override
    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext) throws E {
        // Double dispatch: the visitor's JDBC callback receives this table with the context
        // untouched.
        visitor.visitJDBC(this, visitContext);
    }
}
