/*
 * Holds a table's row schema and its ordered indexes, builds each index from key field names
 * through makeIndex, and writes the whole to XML and back. Position matters: the first index is
 * the primary key, and toXmlString writes indexes in list order so fromXmlString rebuilds them in
 * that order. fromXmlString sends every index back through makeIndex, so XML input gets the same
 * key checks as a declared table.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The schema of the rows of a table with its indexes; the first index is the primary key.
 */
public class TableSchema {
    private final Loc<Schema> schema;
    private final List<TableIndex> indexes;

    /**
     * @param schema the schema of the rows, where it was given
     * @param indexes the indexes, the primary key first
     */
    public TableSchema(Loc<Schema> schema, List<? extends TableIndex> indexes) {
        this.schema = schema;
        // The indexes are copied, so later changes to the caller's list do not reach this schema;
        // getIndexes hands out only a read-only view of the copy.
        this.indexes = new ArrayList<TableIndex>(indexes);
    }

    public Schema getSchema() {
        return schema.getValue();
    }

    public List<TableIndex> getIndexes() {
        return Collections.unmodifiableList(indexes);
    }

    /**
     * @return the primary key, or null if there are no indexes
     */
    public TableIndex getPrimaryKey() {
        return indexes.isEmpty() ? null : indexes.get(0);
    }

    /**
     * Makes an index of the table on the given fields of its rows.
     *
     * @param rowSchema the schema of the rows
     * @param fields the names of the key fields, in key order
     * @param type the kind of index
     * @param number the number of the index, 0 for the primary key
     * @param visible whether clients see the index
     * @param ctxt the context of the expressions of the application
     * @return the index
     * @throws TypecheckException if a key is not a field of the rows, or is given twice
     */
    public static TableIndex makeIndex(Schema rowSchema, List<LocatedString> fields, IndexType type, int number,
            boolean visible, ExprContext ctxt) throws TypecheckException {
        List<Schema.Field> keyFields = new ArrayList<Schema.Field>();
        List<String> seen = new ArrayList<String>();
        for (LocatedString f : fields) {
            // Names are trimmed before the lookup and the duplicate check, so " id" and "id" name
            // the same field and count as a repeat; error messages still show the name as written.
            String name = f.getString().trim();
            if (!rowSchema.hasField(name)) {
                throw new TypecheckException(f, Msg.format("The key {0} of index {1} is not a field of the table", f,
                        number));
            }
            if (seen.contains(name)) {
                throw new TypecheckException(f, Msg.format("Field {0} is given twice in index {1}", f, number));
            }
            seen.add(name);
            // Key fields keep the order given, not the row order: with rows (id, name) and keys
            // ["name", "id"] the key schema is (name, id).
            keyFields.add(rowSchema.getFields()[rowSchema.getFieldIndex(name)]);
        }
        // An empty field list passes the loop untouched, so this check is what rejects an index
        // without keys; there is no located field to point at, hence no location.
        if (keyFields.isEmpty()) {
            throw new TypecheckException(Location.NOWHERE, Msg.format("Index {0} has no key", number));
        }
        return new IndexImpl(number, new Schema(null, keyFields), type, visible,
                fields.isEmpty() ? null : fields.get(0));
    }

    /**
     * @return the table schema as XML, which {@link #fromXmlString} reads back
     */
    public String toXmlString() {
        Document doc = Xml.newDocument();
        Element root = Xml.addElement(doc, "table-schema");
        // The row schema is written ahead of the index elements, as the schema child that
        // fromXmlString reads first.
        XmlVisitorIr.Out.appendTo(root, new SchemaIr(Location.NOWHERE, getSchema()));
        for (TableIndex index : indexes) {
            Element ie = Xml.addElement(root, "index");
            ie.setAttribute("type", index.getType().name());
            ie.setAttribute("number", Integer.toString(index.getNumber()));
            ie.setAttribute("visible", Boolean.toString(index.isVisible()));
            // One field element per key field, by its original name and in key order, which
            // makeIndex needs to rebuild the same key schema.
            for (int i = 0; i < index.getKeySchema().getFieldCount(); ++i) {
                Xml.addElement(ie, "field").setAttribute("name", index.getOriginalField(i));
            }
        }
        return Xml.serialize(doc);
    }

    /**
     * Reads a table schema written by {@link #toXmlString}.
     * @throws StreamBaseException if the XML is not such a table schema
     */
    public static TableSchema fromXmlString(String xml) throws StreamBaseException {
        Element root = Xml.parseString(xml).getDocumentElement();
        Element schemaElt = Xml.elements(root, "schema").next();
        // The row schema must be rebuilt before any index, since makeIndex checks every key name
        // against it.
        Schema rowSchema = XmlVisitorIr.In.readFromElement(schemaElt, SchemaIr.class).createSchema(null);
        List<TableIndex> indexes = new ArrayList<TableIndex>();
        for (Element ie : Xml.elementsIter(root, "index")) {
            List<LocatedString> fields = new ArrayList<LocatedString>();
            for (Element fe : Xml.elementsIter(ie, "field")) {
                fields.add(LocatedString.wrap(fe.getAttribute("name")));
            }
            // The number comes from the attribute, not the element's position; an unknown type
            // name makes IndexType.valueOf throw IllegalArgumentException, a malformed number
            // makes parseInt throw NumberFormatException, and any visible value other than "true"
            // in any case reads as false.
            indexes.add(makeIndex(rowSchema, fields, IndexType.valueOf(ie.getAttribute("type")),
                    Integer.parseInt(ie.getAttribute("number")), Boolean.parseBoolean(ie.getAttribute("visible")),
                    null));
        }
        // Locations are not kept in the XML, so the rebuilt schema is placed nowhere.
        return new TableSchema(Loc.wrap(rowSchema, Location.NOWHERE), indexes);
    }

    @Override
    public String toString() {
        return "TableSchema[" + getSchema() + ", " + indexes + "]";
    }
}
