/*
 * Models one stream of an application while it is compiled: who writes it (at most one source
 * output port), who reads it (a list of distinct input ports), its schema, and flags that say
 * whether it is an input, output, error or compiler-made stream. Input and output status come only
 * from the explicit flags, and the client-facing checks (enqueueable, dequeueable, boundary) are
 * built on them. Expressions see the stream through a tuple handle made lazily from its name. An
 * optional predicate and an optional container connection are parsed in the owning application's
 * expression context, and the predicate is linked back to the stream when it is set.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A stream of an application: carries tuples of one schema from at most one source (an output
 * port, or the outside world for an input stream) to any number of input ports.
 */
public class Stream extends PortableItem implements TupleItem {

    /**
     * Null until setSchema or setErrorStream fills it; getSchema and sameFieldsAs treat null as
     * not known yet.
     */
    private Schema schema;
    private OutputPort source;
    /**
     * addTarget keeps this list free of duplicates, so its size counts distinct reading ports.
     */
    private final List<InputPort> targets = new ArrayList<InputPort>();
    /**
     * Only its emptiness is read, by hasDynamicVariableConsumers; the same consumer added twice is
     * stored twice.
     */
    private final List<Object> dynamicVariableConsumers = new ArrayList<Object>();
    private boolean explicitInputStream = false;
    private boolean explicitOutputStream = false;
    /**
     * Starts true, so code that builds a stream from user input must clear it, as
     * SystemApp.addStream does.
     */
    private boolean internallyGenerated = true;
    private boolean errorStream = false;
    private Module.Scope scope;
    private StreamPredicate streamPredicate;
    private Connection connection;
    /**
     * Created on the first getTupleHandle call and never replaced afterwards.
     */
    private TupleHandle tupleHandle;

    /**
     * The container connection of a boundary stream: an expression giving the stream it
     * connects to and an optional where expression, both of type string.
     */
    public static final class Connection {
        private final CExpr expression;
        private final CExpr whereExpression;

        public Connection(CExpr expression, CExpr whereExpression) {
            this.expression = expression;
            this.whereExpression = whereExpression;
        }

        public CExpr getExpression() {
            return expression;
        }

        /**
         * @return the where expression, or null
         */
        public CExpr getWhereExpression() {
            return whereExpression;
        }
    }

    public Stream(App app, LocatedString name) {
        super(app, name, null);
    }

    public Stream(App app, LocatedString name, String description) {
        super(app, name, description);
    }

    /**
     * @return the message for a connection expression on a stream that is neither an input nor an
     *         output stream
     */
    public static String invalidConnectionExpressionMessage(String streamName, String connection) {
        return Msg.format("Stream {0} has the connection {1} but is neither an input nor an output stream",
                streamName, connection);
    }

    @Override
    public String describeType() {
        // A stream with both flags set, such as the system streams, is described as an input
        // stream because the input check comes first.
        return isInputStream() ? "input stream" : isOutputStream() ? "output stream" : "stream";
    }

    @Override
    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext) throws E {
        visitor.visitStream(this, visitContext);
    }

    /**
     * @return the schema, or null while it is not known yet
     */
    @Override
    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema schema) throws TypecheckException {
        this.schema = schema;
        // The handle stays: references made earlier keep working on the new schema.
    }

    /**
     * @return true if both streams have schemas with the same fields
     */
    public boolean sameFieldsAs(Stream other) {
        // When either schema is unknown, the result is true only if both are: null against null
        // gives true, and null against a schema gives false.
        if (schema == null || other.getSchema() == null) {
            return schema == other.getSchema();
        }
        return schema.sameFieldsAs(other.getSchema());
    }

    /**
     * @return the handle under which expressions refer to the tuple on this stream
     */
    @Override
    public TupleHandle getTupleHandle() {
        if (tupleHandle == null) {
            // The handle takes the stream's name as it is at the first request.
            tupleHandle = new TupleHandle(getName());
        }
        return tupleHandle;
    }

    /**
     * @return the output port that writes this stream, or null
     */
    public OutputPort getSource() {
        return source;
    }

    /**
     * Records the port as the source without any check; {@link Box#addStream} checks that a
     * stream gets at most one source operator.
     */
    void attachSource(OutputPort port) {
        source = port;
    }

    /**
     * @return the input ports that read this stream, in the order they were added
     */
    public List<InputPort> getTargets() {
        return Collections.unmodifiableList(targets);
    }

    public void addTarget(InputPort port) {
        // A port added twice is kept once, in the place of its first addition, so repeats do not
        // make hasMultipleTargets true.
        if (!targets.contains(port)) {
            targets.add(port);
        }
    }

    /**
     * Forgets the port as the source or a target of this stream.
     */
    void detach(Port port) {
        // The port is cleared from both roles, since a detached port may be either the source or a
        // target.
        if (source == port) {
            source = null;
        }
        // Removing a port that is not in the list leaves the targets unchanged.
        targets.remove(port);
    }

    public boolean hasMultipleTargets() {
        return targets.size() > 1;
    }

    /**
     * Records that a dynamic variable is set from the tuples of this stream.
     */
    public void addDynamicVariableConsumer(Object consumer) {
        dynamicVariableConsumers.add(consumer);
    }

    public boolean hasDynamicVariableConsumers() {
        return !dynamicVariableConsumers.isEmpty();
    }

    public boolean isExplicitInputStream() {
        return explicitInputStream;
    }

    public void setExplicitInputStream(boolean explicitInputStream) {
        this.explicitInputStream = explicitInputStream;
    }

    public boolean isExplicitOutputStream() {
        return explicitOutputStream;
    }

    public void setExplicitOutputStream(boolean explicitOutputStream) {
        this.explicitOutputStream = explicitOutputStream;
    }

    /**
     * @return true if tuples enter the application through this stream
     */
    public boolean isInputStream() {
        // Follows only the explicit flag, so setExplicitInputStream is the one way a stream
        // becomes an input stream.
        return explicitInputStream;
    }

    /**
     * @return true if tuples leave the application through this stream
     */
    public boolean isOutputStream() {
        return explicitOutputStream;
    }

    /**
     * @return true for input and output streams
     */
    public boolean isBoundaryStream() {
        return isInputStream() || isOutputStream();
    }

    /**
     * @return true if a client may enqueue tuples onto this stream
     */
    public boolean isEnqueueable() {
        return isInputStream();
    }

    /**
     * @return true if a client may dequeue tuples from this stream: output streams, and any other
     *         stream when the application enables dequeueing from intermediate streams
     */
    public boolean isDequeueable() {
        // Output streams are always dequeueable, whatever the parse context says.
        if (isOutputStream()) {
            return true;
        }
        // Example: an intermediate stream whose parse context enables intermediate dequeue gives
        // true. With no parse context, or with the setting disabled, it gives false, and an input
        // stream that is not also an output stream gives false here.
        AppParseContext ctxt = getOwnerApp().getAppParseContext();
        return ctxt != null && ctxt.isIntermediateStreamDequeueEnabled() && !isInputStream();
    }

    /**
     * @return true if the compiler made up this stream, rather than the user
     */
    public boolean isInternallyGenerated() {
        return internallyGenerated;
    }

    public void setInternallyGenerated(boolean internallyGenerated) {
        this.internallyGenerated = internallyGenerated;
    }

    public boolean isErrorStream() {
        return errorStream;
    }

    /** Marks the stream as an error stream; one without a schema gets the error tuple's schema. */
    public void setErrorStream(boolean errorStream) {
        this.errorStream = errorStream;
        // Only a stream with no schema yet gets the error schema, so a schema set earlier is kept;
        // clearing the flag leaves the schema in place.
        if (errorStream && schema == null) {
            schema = errorSchema();
        }
    }

    /**
     * @return the schema of the error tuples that an error stream carries, in the order the
     *         generated error stream method fills them (the original tuple is a blob in version 1)
     */
    private static Schema errorSchema() {
        // The version is read from the compiler properties on each call, so the second field is a
        // blob under version 1 and a string under any other version.
        boolean v1 = CompilerProperties.getInstance().APPGEN.ERROR_SCHEMA_VERSION == 1;
        String[] names = { "description", "originalTuple", "operatorName", "inputPort", "nodeName", "type",
                "action", "time" };
        DataType[] types = { DataType.STRING, v1 ? DataType.BLOB : DataType.STRING, DataType.STRING, DataType.INT,
                DataType.STRING, DataType.STRING, DataType.STRING, DataType.TIMESTAMP };
        // Field i pairs names[i] with types[i], so both arrays must keep the same length and stay
        // in step; the loop runs over all eight names.
        Schema.Field[] fields = new Schema.Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Schema.Field(names[i], CompleteDataType.forSimpleType(types[i]));
        }
        return new Schema(null, fields);
    }

    /**
     * @return true if tuples enqueued onto this stream must have exactly its fields: no stream of
     *         this build asks for it
     */
    public boolean isStrictSchema() {
        return false;
    }

    /**
     * @return the scope given to this stream, or null for the default of its module
     */
    public Module.Scope getScope() {
        return scope;
    }

    public void setScope(Module.Scope scope) {
        this.scope = scope;
    }

    public StreamPredicate getStreamPredicate() {
        return streamPredicate;
    }

    public void setStreamPredicate(StreamPredicate streamPredicate) {
        this.streamPredicate = streamPredicate;
        // A null predicate is stored without a back link; a non-null one learns its stream here,
        // which StreamPredicate.parse needs before it can bind field names.
        if (streamPredicate != null) {
            streamPredicate.setStream(this);
        }
    }

    /**
     * @return the container connection of this stream, or null
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * Parses and sets the container connection of this stream.
     *
     * @param connection expression of type string naming the stream to connect to
     * @param where optional expression of type string filtering the connection; may be null
     * @throws StreamBaseException if an expression does not parse or is not a string
     */
    public void setConnection(LocatedString connection, LocatedString where) throws StreamBaseException {
        // When Util.isEmpty holds for the connection, any earlier connection is dropped and where
        // is not looked at.
        if (Util.isEmpty(connection)) {
            this.connection = null;
            return;
        }
        // StreamSQL marks an input stream only after its parameters are set: a connection on a
        // stream that is neither input nor output is rejected when the container starts it
        ExprContext ctxt = getOwnerApp().newExprContext();
        CExpr connExpr = parseStringExpr(ctxt, connection);
        // The where expression is parsed only when given. The field is replaced only after both
        // expressions parse, so a failure leaves the earlier connection in place.
        CExpr whereExpr = Util.isEmpty(where) ? null : parseStringExpr(ctxt, where);
        this.connection = new Connection(connExpr, whereExpr);
    }

    private static CExpr parseStringExpr(ExprContext ctxt, LocatedString text) throws StreamBaseException {
        CExpr expr = ctxt.parse(text);
        // Rejects any non-string type, such as an int expression; the exception carries the
        // located text so the error points at the source.
        if (!expr.getType().isString()) {
            throw new StreamBaseException(text, Msg.format("The expression {0} must be of type string, not {1}",
                    text, expr.getType()));
        }
        return expr;
    }
}
