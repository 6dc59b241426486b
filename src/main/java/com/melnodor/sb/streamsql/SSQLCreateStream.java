/*
 * Turns a StreamSQL stream declaration into a runtime stream. modifyApp adds the stream, applies
 * the optional declared schema and predicate, location, output flag and scope, and then lets an
 * optional expression override the schema and wire itself to the stream. The predicate is parsed
 * only once a schema exists, and the optional "connection" and "connectionWhere" parameters are
 * applied last. setErrorStream forwards the error stream to the expression as well.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.StreamPredicate;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.Location;

/**
 * A SSQLCreateStream is a declaration of a stream that includes an expression
 * to generate the stream's output.
 */

public class SSQLCreateStream extends SSQLStatement
{
    private final AST name;
    /**
     * Null until modifyApp runs; it then holds the stream that modifyApp created.
     */
    private Stream stream;
    private final Schema schema;
    private final SSQLExpression expr;
    private final boolean isOutput;
    private final StreamPredicate streamPredicate;
    private final com.melnodor.sb.runtime.Module.Scope scope;
    private final SSQLParameterList paramList;

    public SSQLCreateStream(AST name,Schema schema,SSQLExpression expr,boolean isOutput,
                            StreamPredicate streamPredicate,
                            com.melnodor.sb.runtime.Module.Scope scope, SSQLParameterList paramList)
    {
        this.name = name;
        this.schema = schema;
        this.expr = expr;
        this.isOutput = isOutput;
        this.streamPredicate = streamPredicate;
        this.scope = scope;
        this.paramList = paramList;
        // Records the name's location, which modifyApp later copies onto the stream.
        setLocation(name);
    }


    protected Stream getStream()
    {
        return stream;
    }
    
    @Override
    public void modifyApp(SSQLApplication app) throws StreamBaseException
    {
        super.modifyApp(app);
        stream = app.addStream(LocUtil.wrap(name), (String) null);
        if (schema != null)
            stream.setSchema(schema);
        if (streamPredicate != null)
            stream.setStreamPredicate(streamPredicate);
        stream.setLocation(getLocation());

        stream.setExplicitOutputStream(isOutput);
        stream.setScope(scope);

        if (expr != null)
        {
            // When an expression is present, its output schema replaces any declared schema set
            // above.
            stream.setSchema(expr.getOutputSchema());
            // Called after the schema is set, so the expression works on a stream that already
            // carries it.
            expr.modifyApp(app,stream);
        }
                
        // Parsing the predicate needs the stream's schema, so it waits until the expression may
        // have supplied one; a predicate on a schemaless stream is left unparsed.
        if (stream.getSchema() != null && stream.getStreamPredicate() != null) {
            stream.getStreamPredicate().parse();
        }

        if (paramList != null) {
            SSQLParameterPair connParam = paramList.get("connection");
            SSQLParameterPair connWhereParam = paramList.get("connectionWhere");
            // "connectionWhere" is used only alongside "connection"; on its own it is ignored.
            if (connParam != null) {
                stream.setConnection(connParam.getValue(),
                                     connWhereParam == null ? null : connWhereParam.getValue());
            }
        }
    }

    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException
    {
        super.setErrorStream(s,l);
        // The expression also gets the error stream, so failures inside it are routed the same way
        // as the statement's.
        if (expr != null)
            expr.setErrorStream(s,l);
    }

}
