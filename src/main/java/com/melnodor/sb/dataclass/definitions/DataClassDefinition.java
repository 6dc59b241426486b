/*
 * Builds a tree of DataClassField nodes from a Schema: a root tuple node, one child per schema
 * field, and for each list a single element node, recursing into tuple and list element types.
 * Every node is created through newField, which hands out sequential indexes in creation order. It
 * also records the deepest nesting of lists and of tuples seen, which DefinitionIterator and
 * DummyDataClassBase later use to size their index and hash arrays. After construction,
 * initializeFields binds generated FieldDecls to the nodes by walking the same tree.
 */
package com.melnodor.sb.dataclass.definitions;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;

import java.util.stream.Stream;

/**
 * Contains definition of Data class.
 */
public class DataClassDefinition {

    /**
     * One indent unit per depth level in toHumanString.
     */
    private static final String PAD = "  ";

    /**
     * Root node with no parent, no schema field and index -1; DataClassField reports it as a TUPLE
     * because of that index.
     */
    private final DataClassField topLevel;

    /**
     * Next index newField hands out; indexes start at 0 and follow creation order, which is
     * depth-first in schema order.
     */
    private int fieldIndex = 0;

    /**
     * Largest count of LIST nodes on any path from a node up to the root, 0 when the schema has no
     * list; DefinitionIterator sizes its list index stack with it.
     */
    private int maxArrayDimension = 0;
    /**
     * Largest count of TUPLE nodes on such a path, the root included, so it starts at 1.
     */
    private int maxNestedTuple = 1;

    public DataClassDefinition(Schema schema) {
        this.topLevel = new DataClassField(this, null, null, -1, -1);
        addToField(topLevel, schema);
    }

    private void addToField(DataClassField field, Schema schema) {
        assert field.getType() == DataType.TUPLE;

        Stream.of(schema.getFields()).forEach(schemaField -> addToField(field, schemaField));
    }

    /**
     * Adds the node or nodes for one schema field under field; CAPTURE only trips an assertion
     * and, with assertions off, adds nothing.
     */
    private void addToField(DataClassField field, Schema.Field schemaField) {
        switch (schemaField.getDataType()) {
            case CAPTURE:
                assert false : "Not yet supported: " + schemaField.getDataType();
                break;
            case LONG:
            case STRING:
            case INT:
            case DOUBLE:
            case BLOB:
            case TIMESTAMP:
            case BOOL:
            case FUNCTION:
                // Scalars become leaves of the enclosing tuple.
                field.child(schemaField);
                break;
            case LIST:
                final Schema listSchema = schemaField.getElementType().getSchema();
                // A null element schema means the list elements are not tuples; they may be
                // scalars or further lists.
                if (listSchema == null) {
                    // list of non tuples.
                    DataClassField listField = null;
                    // A LIST field arrives only from the recursion below, where field is already
                    // the element node standing for the inner list, so it gets an element rather
                    // than a child.
                    if (field.getType() == DataType.TUPLE) {
                        listField = field.child(schemaField);
                    } else { // from recursion.
                        assert field.getType() == DataType.LIST : field.getType();
                        listField = field;
                    }

                    // what would be the element field.
                    final Schema.Field elementField = new Schema.Field(schemaField.getName(),
                            schemaField.getCompleteDataType().getElementType());
                    final DataClassField elementListField = listField.element(elementField);
                    // Only composite elements need further nodes; scalar elements stay leaves.
                    if (elementField.getDataType() == DataType.LIST
                            || elementField.getDataType() == DataType.TUPLE) {
                        addToField(elementListField, elementField);
                    }
                } else {
                    assert listSchema != null;
                    // list level field associated with this schema field
                    final DataClassField listField = field.child(schemaField);

                    // field having type tuple is the element of above field.
                    final Schema.Field elementField
                            = new Schema.Field(schemaField.getName(), CompleteDataType.forTuple(listSchema));
                    // For a list of tuples the element node is a TUPLE built from the element
                    // schema, and that schema's fields become its children.
                    final DataClassField elementTupleField = listField.element(elementField);
                    // now elementTupleField have type tuple, process its children.
                    addToField(elementTupleField, listSchema);
                }
                break;
            case TUPLE:
                DataClassField tupleField = field.child(schemaField);
                addToField(tupleField, schemaField.getSchema());
                break;
            default:
                throw new IllegalStateException(
                        "Unsupported data type: " + schemaField.getDataType());
        }
    }

    /**
     * Called by DataClassField.child and element. The tuple position is the parent's child count
     * read before child() appends the new node, so the first child gets 0 and list elements get
     * -1.
     */
    DataClassField newField(DataClassField parent, Schema.Field field) {
        final int index = fieldIndex;
        fieldIndex++;
        final int fieldTuplePosition =
                parent.getType() == DataType.TUPLE ? parent.getChildren().size() : -1;
        final DataClassField newField =
                new DataClassField(this, parent, field, index, fieldTuplePosition);

        if (newField.getType() == DataType.LIST) {
            // getMaxOf counts the new node and every ancestor of the same type; a LIST that is the
            // element of a LIST child of the root gives 2.
            final int max = getMaxOf(newField);
            if (max > maxArrayDimension) {
                maxArrayDimension = max;
            }
        } else if (newField.getType() == DataType.TUPLE) {
            final int max = getMaxOf(newField);
            if (max > maxNestedTuple) {
                maxNestedTuple = max;
            }
        }
        return newField;
    }

    private int getMaxOf(DataClassField newField) {
        DataClassField currentField = newField;
        int max = 1;
        while (currentField.getParent() != null) {
            currentField = currentField.getParent();
            if (currentField.getType() == newField.getType()) {
                max++;
            }
        }
        return max;
    }

    public DataClassField getTopLevel() {
        return topLevel;
    }

    public String toHumanString() {
        StringBuilder sb = new StringBuilder();
        sb.append("(max array dimension = ").append(maxArrayDimension).append(")\n");
        // The default iterator treats each list as having one element, so each node is printed
        // once, indented by its depth, with root children at depth 0.
        DefinitionIterator iterator = new DefinitionIterator(this);
        while (iterator.hasNext()) {
            DataClassField field = iterator.getField();
            for (int i = 0; i < field.getDepth(); i++) {
                sb.append(PAD);
            }
            field.toHumanString(sb);
        }
        return sb.toString();
    }

    public int getMaxArrayDimension() {
        return maxArrayDimension;
    }

    public int getMaxNestedTuple() {
        return maxNestedTuple;
    }

    /**
     * Nodes request FieldDecls from the context in the depth-first order of
     * DataClassField.initialializeFieldDecl, so the array is expected to be laid out in that
     * order.
     */
    public void initializeFields(FieldDecl[] fields) {
        topLevel.initialializeFieldDecl(new FieldContext(fields));
    }
}
