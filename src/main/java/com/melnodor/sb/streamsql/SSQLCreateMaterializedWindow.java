package com.melnodor.sb.streamsql;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;

/**
 * CREATE [OUTPUT] MATERIALIZED WINDOW name AS stream [window]: a table holding the tuples of the
 * stream still in the window. Keeping the table needs write queries that have no typecheck in
 * this build, so adding it to an application fails with an error at the statement.
 */
public class SSQLCreateMaterializedWindow extends SSQLStatement {

    private final SSQLMaterializedWindowDefinition def;
    private boolean isOutput;

    public SSQLCreateMaterializedWindow(SSQLApplication app, SSQLMaterializedWindowDefinition def)
            throws SSQLException {
        this.def = def;
        if (def.getSource().getWindows().size() > 1) {
            throw new SSQLException(Msg.format("Materialized window {0} can have only one window", def.getName()),
                    def.getSource().stream);
        }
    }

    public String getName() {
        return def.getName();
    }

    /**
     * Shares the window with the modules around this one.
     */
    public void makeOutputTable() {
        isOutput = true;
    }

    @Override
    public void modifyApp(SSQLApplication app) throws StreamBaseException {
        super.modifyApp(app);
        throw noOperator("materialized window");
    }
}
