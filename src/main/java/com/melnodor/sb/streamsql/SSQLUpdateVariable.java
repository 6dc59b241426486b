/*
 * Binds an UPDATE of a dynamic variable. setSetter looks up the module dynamic variable by name
 * and chooses the expression's output field that supplies the value. It checks that field's data
 * type against the variable's, then sends the expression into a fresh anonymous stream that
 * becomes the variable's setter. modifyApp calls setSetter after the base class's modifyApp.
 * setSetter is static and takes the location used for its errors as an argument.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

/**
 * UPDATE variable FROM (expression): each tuple of the expression sets the dynamic variable to
 * its field of the variable's name (or to its only field).
 */
public class SSQLUpdateVariable extends SSQLStatement {

    private final String name;
    private final SSQLExpression expr;

    public SSQLUpdateVariable(String name, SSQLExpression expr) {
        this.name = name;
        this.expr = expr;
    }

    @Override
    public void modifyApp(SSQLApplication app) throws StreamBaseException {
        super.modifyApp(app);
        setSetter(app, name, expr, this);
    }

    /**
     * Makes the tuples of the expression set the variable.
     */
    static void setSetter(SSQLApplication app, String name, SSQLExpression expr, LocatedItem where)
            throws StreamBaseException {
        App.ModuleDynamicVariable var = null;
        // The loop does not stop at a match, so if several variables share the name, the last one
        // wins.
        for (App.ModuleDynamicVariable v : app.getModuleDynamicVariables()) {
            if (v.getName().equals(name)) {
                var = v;
            }
        }
        if (var == null) {
            throw new SSQLException(Msg.format("Unknown dynamic variable {0}", name), where);
        }
        // A variable accepts only one setter, so a second UPDATE of it is an error.
        if (var.getSetterStream() != null) {
            throw new SSQLException(Msg.format("Dynamic variable {0} is updated already", name), where);
        }
        Schema schema = expr.getOutputSchema();
        int index = schema.getFieldIndex(name);
        // A field named like the variable is preferred. If there is none, a sole field is taken
        // whatever its name: for variable x, output (v) uses v, while output (v, w) is an error.
        if (index < 0 && schema.getFieldCount() == 1) {
            index = 0;
        }
        if (index < 0) {
            throw new SSQLException(Msg.format("The update of dynamic variable {0} gives no field {0}", name), where);
        }
        Schema.Field field = schema.getField(index);
        // Only the data types are compared, not the complete types.
        if (field.getDataType() != var.getReference().getType().getDataType()) {
            throw new SSQLException(Msg.format("Dynamic variable {0} is of type {1}, but the update gives {2}", name,
                    var.getReference().getType(), field.getDataType()), where);
        }
        // The new stream gets the expression's whole output schema; the setter reads just the
        // chosen field from it.
        Stream s = app.createAnonymousStream("update_" + name, where);
        s.setSchema(schema);
        expr.modifyApp(app, s);
        var.setSetter(s, new TupleFieldRef(s.getTupleHandle(), field));
    }

    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        // The expression's operators report errors to the same stream as the statement.
        super.setErrorStream(s, l);
        expr.setErrorStream(s, l);
    }
}
