package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

/**
 * APPLY JDBC source "sql" [result schema] [SELECT targets] FROM stream INTO stream: runs the SQL
 * against the data source for each tuple of the stream. The JDBC operator needs an evaluator of
 * the data source, which this build can not make from StreamSQL, so adding it to an application
 * fails with an error at the statement.
 */
public class SSQLApplyJDBCStatement extends SSQLStatement {

    private final ModuleDispatchDescriptor mdd;
    private final String dataSource;
    private final String sql;
    private final SSQLStream input;
    private final String into;
    private final Schema resultSchema;
    private final TargetList targets;

    public SSQLApplyJDBCStatement(AST apply, ModuleDispatchDescriptor mdd, String dataSource, String sql,
            SSQLStream input, String into, Schema resultSchema, TargetList targets) throws SSQLException {
        this.mdd = mdd;
        this.dataSource = dataSource;
        this.sql = sql;
        this.input = input;
        this.into = into;
        this.resultSchema = resultSchema;
        this.targets = targets;
        setLocation(apply);
        if (Util.isEmpty(sql)) {
            throw new SSQLException("APPLY JDBC needs an SQL statement", apply);
        }
        if (Util.isEmpty(dataSource)) {
            throw new SSQLException("APPLY JDBC needs a data source", apply);
        }
    }

    @Override
    public void modifyApp(SSQLApplication app) throws StreamBaseException {
        super.modifyApp(app);
        if (app.getStream(into) != null && app.getStream(into).getSource() != null) {
            throw new SSQLException(Msg.format("Stream {0} is written already", into), this);
        }
        throw noOperator("jdbc");
    }
}
