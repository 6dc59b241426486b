package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.StreamPredicate;
import com.melnodor.sb.util.Location;

/**
 * SSQLExpressions are not complete statements on their own; they are turned
 * into statements by pairing them with a stream creation
 */
public abstract class SSQLExpression extends SSQLElement {

    /**
     * Return the output schema
     * 
     * @return The output schema
     */
    public abstract Schema getOutputSchema();

    /**
     * Updated {@code app} with the operators/streams required to implement this
     * expression. The tuples matching the expression will be written to
     * {@code output}
     * 
     * @param app
     *            The app to update
     * @param output
     *            The output stream
     * @throws StreamBaseException
     *             An error occurred
     */
    public abstract void modifyApp(SSQLApplication app, Stream output)
            throws StreamBaseException;

    /**
     * Returns this so that it can be chained.
     */
    public SSQLExpression setLocationFrom(AST n) {
        setLocation(n);
        return this;
    }

    /**
     * Map this expression to the correct statement node. E.g. an SSQLSelect
     * will be mapped to an SSQLCreateStream, for example.
     * 
     * @param app
     *            The app that owns the resulting statement
     * @param streamName
     *            The name of the stream; may be nil
     * @param isOutput
     *            True iff this is the output of the application
     * @param predicate
     *            Predicate to put on the output stream
     * @return An SSQLStatement used to add the output of this expression to the
     *         application
     * @throws SSQLException
     *             An error occurred
     */
    public final SSQLStatement createStatement(App app, AST streamName,
            boolean isOutput, StreamPredicate predicate, com.melnodor.sb.runtime.Module.Scope scope,
            SSQLParameterList params)
            throws SSQLException {
        // We create an stream-create paired with myself
        SSQLStatement ret = new SSQLCreateStream(streamName, getOutputSchema(),
                null, // No typespec string since it's just a select
                isOutput, predicate, scope, params) {
            // The stream statement is applied first; the expression then writes its tuples into
            // this statement's stream.
            @Override
            public void modifyApp(SSQLApplication app) throws StreamBaseException {
                super.modifyApp(app);
                SSQLExpression.this.modifyApp(app, this.getStream());
            }
            // The error stream goes both to the created stream and to the wrapped expression.
            @Override
            public void setErrorStream(Stream s, Location l) throws SSQLException {
                super.setErrorStream(s, l);
                SSQLExpression.this.setErrorStream(s, l);
            }
        };
        // The returned statement is the pairing of this expression with a new stream.
        return ret;
    }

}
