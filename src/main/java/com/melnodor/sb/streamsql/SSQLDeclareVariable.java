/*
 * Holds a DECLARE statement's field, default and optional update expression. Adding the statement
 * only wires the update expression to the variable through SSQLUpdateVariable, and the error
 * stream passes on to that expression.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Location;

/**
 * DECLARE variable type DEFAULT value [UPDATE FROM (expression)]: a dynamic variable of the module.
 * The walker declares it in the application as it reads the statement; the update, if any, is
 * connected when the statement is added.
 */
public class SSQLDeclareVariable extends SSQLStatement {

    private final Schema.Field field;
    private final CExpr defaultValue;
    private final SSQLExpression update;

    public SSQLDeclareVariable(Schema.Field field, CExpr defaultValue, SSQLExpression update, Location location) {
        this.field = field;
        this.defaultValue = defaultValue;
        this.update = update;
        setLocation(location);
    }

    @Override
    public void modifyApp(SSQLApplication app) throws StreamBaseException {
        super.modifyApp(app);
        // With no UPDATE FROM, adding the statement does nothing beyond the base class.
        if (update != null) {
            SSQLUpdateVariable.setSetter(app, field.getName(), update, this);
        }
    }

    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        super.setErrorStream(s, l);
        // The update expression creates its own operators, so it needs the statement's error
        // stream too.
        if (update != null) {
            update.setErrorStream(s, l);
        }
    }
}
