/*
 * Turns a StreamSQL table declaration into an application query table. modifyApp picks one of four
 * source kinds: a table without a definition is a submodule import, and otherwise the input
 * marking, then a "connection" parameter, then a concrete table, are checked in that order.
 * Visibility is derived from the output flag and the scope, so makeOutputTable and setScope must
 * be called before modifyApp. The table is added to the application and then marked replicated if
 * the "replicated" parameter is true.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.ConcreteQueryTable;
import com.melnodor.sb.runtime.ImportQueryTable;
import com.melnodor.sb.runtime.TableSourceDefinition;
import com.melnodor.sb.runtime.TableSourceType;
import com.melnodor.sb.runtime.TableVisibility;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

/**
 * SSQLCreateTable is the definition of a table in StreamSQL.
 * The table definition includes the RowSchema object,
 * which contains the information about the keys.
 */

public class SSQLCreateTable extends SSQLStatement
{
    private final LocatedString name;
    private final SSQLTableDefinition tableDef;
    /**
     * Set by makeOutputTable; it feeds the shared part of the visibility.
     */
    private boolean isOutput;
    /**
     * Set by setScope; only PUBLIC counts as exposed, and a null scope counts as not exposed.
     */
    private com.melnodor.sb.runtime.Module.Scope scope;

    /**
     * Create a new SSQLCreateTable
     *
     * @param name    the name of the table
     * @param tableDef the table definition
     */
    public SSQLCreateTable(LocatedString name, SSQLTableDefinition tableDef)
    {
        this.name = name;
        this.tableDef = tableDef;
    }
    
    public LocatedString getName()
    {
        return name;
    }


    public void modifyApp(SSQLApplication app) throws StreamBaseException
    {
        super.modifyApp(app);

        SSQLParameterList params = tableDef.getParams();
        SSQLParameterPair connectionParam = null;
        if (params != null) {
            connectionParam = params.get("connection");
        }
        // Visibility depends on whether the table is shared (output) and exposed (public scope).
        TableVisibility visibility = 
            TableVisibility.fromSharedExposed(isOutput, scope == com.melnodor.sb.runtime.Module.Scope.PUBLIC);

        AppQueryTable qt;

        TableSourceType sourceType;
        // The order decides overlaps: an input table that also has a connection parameter becomes
        // INPUT and the connection is ignored, while an undefined table with a connection is an
        // error.
        if (!tableDef.isDefined()) {
            sourceType = TableSourceType.SUBMODULE;
            if (connectionParam != null) {
                throw new SSQLException(Msg.format( "Externally connected table {0} requires a schema", name), getLocation());
            }
        } else if (tableDef.isInput()) {
            sourceType = TableSourceType.INPUT;
        } else if (connectionParam != null) {
            sourceType = TableSourceType.CONNECTION;
        } else {
            sourceType = TableSourceType.CONCRETE;
        }
        
        TypecheckErrors errors = app.getErrors();

        switch (sourceType) {

        case SUBMODULE:
            assert ! tableDef.isDefined() && connectionParam == null;
            // An undefined table is created as an unbound import, always with heap storage.
            qt = ImportQueryTable.createUnboundImportTable(name, app, StorageMethod.HEAP, visibility, errors);
            break;

        case INPUT:
            // Only a main, non-interface module gets a concrete input table that keeps its
            // declared storage and keys; any other module gets an input table built from the table
            // schema with heap storage.
            if (!app.isInterface() && app.isMainModule()) {
                // In a main, non-interface module the input table is a concrete table marked as input
                qt = new ConcreteQueryTable(app, name, "querytable", tableDef.getRowSchema(),
                                            tableDef.getStorageMethod(), tableDef.getKeys(), visibility, null);
                ((ConcreteQueryTable) qt).setInput(true);
                ((ConcreteQueryTable) qt).setTableSchemaName(tableDef.getTableSchemaName());
            }
            else {
                qt = app.makeInputTable(name, tableDef.getTableSchema(), 
                                        StorageMethod.HEAP, visibility, getLocation(), errors, null);
            }
            break;

        case CONCRETE:
            qt = new ConcreteQueryTable(app, name, "querytable", tableDef.getRowSchema(),
                                        tableDef.getStorageMethod(), tableDef.getKeys(), visibility, null);
            ((ConcreteQueryTable) qt).setTableSchemaName(tableDef.getTableSchemaName());
            break;
            
        case CONNECTION:
            // The connection parameter's value is taken as a path naming the table's external
            // source.
            TableSourceDefinition source = new TableSourceDefinition(sourceType,
                    new Path(connectionParam.getValue().getString() ));
            // Keys and row schema come from the definition, but storage is always heap for
            // connected tables.
            qt = ImportQueryTable.createHygenicInputTable(name, app, tableDef.getRowSchema(),
                    tableDef.getKeys(), StorageMethod.HEAP, visibility, source, errors, null);

            break;

        default:
            throw new IllegalStateException("Unexpected table sharing type " + visibility);
        }

        // The table is added before the replication check, so markReplicated acts on the
        // registered object.
        app.addData(qt);

        if (scope == com.melnodor.sb.runtime.Module.Scope.PUBLIC) {
        }

        if (params != null) { 
            SSQLParameterPair replParam = params.get("replicated");
            if (replParam != null) {
                // The parameter's text is read through Util.isTrue; when the parameter is absent,
                // the table is left unreplicated.
                if (Util.isTrue(replParam.getValue().toString())) {
                    qt.markReplicated();
                }
            }
        }
    }

    /**
     * Mark this table as an input table
     * @throws SSQLException 
     */
    public void makeInputTable() throws SSQLException
    {
        // Delegates to the table definition, which may refuse with SSQLException.
        tableDef.setInput();
    }

    /**
     * Mark this table as an output table
     */
    public void makeOutputTable()
    {
        // Must run before modifyApp, because visibility is computed there.
        isOutput = true;
    }

    public void setScope(com.melnodor.sb.runtime.Module.Scope scope)
    {
        // Must run before modifyApp; PUBLIC makes the table exposed in its visibility.
        this.scope = scope;
    }
}
