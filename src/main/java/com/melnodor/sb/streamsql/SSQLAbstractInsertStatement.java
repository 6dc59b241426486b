package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * INSERT or REPLACE INTO table [(columns)] SELECT ...: writes a row made of the select's targets
 * (in the order of the columns if given, else by name) for each tuple of the select's stream.
 */
public abstract class SSQLAbstractInsertStatement extends SSQLTableModifyStatement {

    protected final List<String> columns;
    protected final SSQLAbstractSelect input;
    protected final List<TargetedExpr> values;

    protected SSQLAbstractInsertStatement(AST location, SSQLTable table, List<String> columns,
            SSQLAbstractSelect input, List<TargetedExpr> target, ExprContext returningCtxt) throws SSQLException {
        super(table, input.getStream(), returningCtxt);
        setLocation(location);
        this.columns = columns == null ? Collections.<String>emptyList() : new ArrayList<String>(columns);
        this.input = input;
        this.values = target;
        Schema row = table.getSchema();
        if (!this.columns.isEmpty() && this.columns.size() != target.size()) {
            throw new SSQLException(Msg.format("{0} columns are named, but the select gives {1} values",
                    this.columns.size(), target.size()), LocUtil.fromAST(location));
        }
        for (int i = 0; i < target.size(); ++i) {
            String name = this.columns.isEmpty() ? target.get(i).getNameString() : this.columns.get(i);
            if (row != null && !row.hasField(name)) {
                throw new SSQLException(Msg.format("Table {0} has no field {1}", table.getName(), name),
                        target.get(i));
            }
        }
    }
}
