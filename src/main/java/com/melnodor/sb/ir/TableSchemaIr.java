/*
 * Models a table schema as a named object. It owns a reference to its row schema, a primary index
 * and a list of secondary indexes. The reference is written as the "schema" identifier attribute.
 * All three parts are created with the table's location and handed out live through the accessors.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * A table schema: the schema of the rows, a primary index and secondary indexes.
 */
@ElementDescriptor(name = "table-schema")
public class TableSchemaIr extends NamedIrObj {
    /**
     * The row schema is named through this identifier XML attribute and looked up by that name.
     */
    private static final Desc<String> SCHEMA = new Desc<String>("schema").identifier().xmlAttr();
    private static final ListDesc<SecondaryIndexIr> INDEXES = ListDesc.create(SecondaryIndexIr.class);

    private final SchemaReferenceIr schemaRef;
    private final PrimaryIndexIr primaryIndex;
    private final ListIrObjs<SecondaryIndexIr> secondaryIndexes;

    public TableSchemaIr(LocatedItem location) {
        super(location);
        schemaRef = new SchemaReferenceIr(SCHEMA, location);
        primaryIndex = new PrimaryIndexIr(location);
        secondaryIndexes = new ListIrObjs<SecondaryIndexIr>(INDEXES, location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptElement(this);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        // Keeps the children of NamedIrObj first, then the schema reference, the primary index and
        // the secondary index list.
        return childrenWithSuper(super.getChildren(), schemaRef, primaryIndex, secondaryIndexes);
    }

    public SchemaReferenceIr schemaRef() {
        return schemaRef;
    }

    /**
     * Typed as IndexIr, so callers see only the general index type of the PrimaryIndexIr held
     * here.
     */
    public IndexIr primaryIndex() {
        return primaryIndex;
    }

    public ListIrObjs<SecondaryIndexIr> secondaryIndexes() {
        return secondaryIndexes;
    }
}
