/*
 * Abstract IR base for input and output stream boxes. It adds four attributes to the box: a schema
 * reference, connection and connection-where expressions, and a Module.Scope value. Each attribute
 * is built from a static descriptor. The attributes are reported as children after the
 * superclass's own. Concrete subclasses supply visit.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * Input stream or output stream
 */
public abstract class BaseInputOutputStreamIr extends BoxIr {

    /**
     * The schema attribute defaults to an empty string, must be an identifier, and is an XML
     * attribute.
     */
    private static final Desc<String> SCHEMA_NAME = new Desc<String>(
            "schema", "").identifier().xmlAttr();
    /**
     * Both connection descriptors are marked as expressions rather than plain text.
     */
    private static final Desc<String> CONNECTION = new Desc<String>(
            "connection")
            .expr();
    private static final Desc<String> CONNECTION_WHERE = new Desc<String>(
            "connectionWhere").expr();

    /**
     * Scope is limited to the Module.Scope constants and is written as an XML attribute.
     */
    private static final EnumDesc<com.melnodor.sb.runtime.Module.Scope> SCOPE = EnumDesc.create("scope",
            com.melnodor.sb.runtime.Module.Scope.class).xmlAttr();

    private final SchemaReferenceIr schemaRef;
    private final AttrString connection;
    private final AttrString connectionWhere;
    private final AttrEnum<com.melnodor.sb.runtime.Module.Scope> scope;

    public BaseInputOutputStreamIr(LocatedItem location) {
        super(location);
        schemaRef = new SchemaReferenceIr(SCHEMA_NAME, location);
        connection = new AttrString(CONNECTION, location);
        connectionWhere = new AttrString(CONNECTION_WHERE, location);
        scope = new AttrEnum<com.melnodor.sb.runtime.Module.Scope>(SCOPE, location);
    }

    @Override
    public abstract <T extends Exception> void visit(IrVisitor<T> visitor)
            throws T;

    @Override
    public List<? extends IrObj> getChildren() {
        // The superclass children come first, followed by schema, connection, connection-where and
        // scope, in that order.
        return childrenWithSuper(super.getChildren(), schemaRef, connection,
                connectionWhere, scope);
    }

    public SchemaReferenceIr schemaRef() {
        return schemaRef;
    }

    public AttrString connection() {
        return connection;
    }

    public AttrString connectionWhere() {
        return connectionWhere;
    }

    public AttrEnum<com.melnodor.sb.runtime.Module.Scope> scope() {
        return scope;
    }
}
