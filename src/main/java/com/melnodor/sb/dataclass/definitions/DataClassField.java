/*
 * One node of the tree DataClassDefinition builds: it holds the schema field, a sequential index,
 * its depth and its position among tuple siblings, plus either ordered children for a tuple or one
 * element node for a list. New nodes come from child and element, which route through the owning
 * definition so indexes and nesting maxima stay consistent. Later, initialializeFieldDecl binds
 * generated FieldDecls: scalars get a value field, and some types also get a null-check field, as
 * decided by the two type sets.
 */
package com.melnodor.sb.dataclass.definitions;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DataClassField {
    /**
     * Index that marks the root; child and element nodes get indexes from 0 up.
     */
    static final int TOP_LEVEL_INDEX = -1;

    /**
     * For these fields we will have nullCheckField.
     */
    private static final Set<DataType> REQUIRE_NULL_FIELD_TYPES =
            new HashSet<>(
                    Arrays.asList(DataType.TUPLE, DataType.LIST, DataType.INT, DataType.LONG,
                            DataType.DOUBLE,
                            DataType.TIMESTAMP));

    /**
     * Scalar types whose value lives in a value FieldDecl; TUPLE and LIST are not in it.
     */
    private static final Set<DataType> VALUE_FIELD_TYPES =
            new HashSet<>(
                    Arrays.asList(DataType.CAPTURE,DataType.INT, DataType.LONG, DataType.STRING,
                            DataType.DOUBLE,
                            DataType.BOOL,
                            DataType.TIMESTAMP,
                            DataType.BLOB,
                            DataType.FUNCTION));

    private final DataClassDefinition dataClassDefinition;
    private final String name;

    private final Schema.Field schemaField;
    /**
     * Creation-order index from DataClassDefinition, or -1 for the root; DummyDataClassBase
     * accessors take it as their field argument.
     */
    private final int index;

    private final DataClassField parent;
    /**
     * -1 for the root, so root children sit at depth 0 and each level down adds 1.
     */
    private final int depth;
    /**
     * Position among the parent tuple's children, or -1 for a list element and for the root.
     */
    private final int fieldTuplePosition;

    private final List<DataClassField> children = new ArrayList<>();
    /**
     * Single element node, set once by element() and only on LIST nodes.
     */
    private DataClassField element;

    /**
     * Both stay null until initialializeFieldDecl binds them.
     */
    private FieldDecl nullCheckField;
    private FieldDecl valueField;

    DataClassField(DataClassDefinition dataClassDefinition, DataClassField parent,
            Schema.Field schemaField, final int index, int fieldTuplePosition) {
        this.dataClassDefinition = dataClassDefinition;
        this.parent = parent;
        // Root children keep the schema name, list elements reuse the list's name, and children of
        // a nested tuple append their position, so the children of tuple p are p_0, p_1 and so on.
        String name = "";
        if (parent != null) {
            if (parent.isTopLevel()) {
                name = schemaField.getName();
            } else if (fieldTuplePosition == -1) {
                name = parent.getName();
            } else {
                name = parent.getName() + "_" + fieldTuplePosition;
            }
        }
        this.name = name;
        this.depth = parent == null ? -1 : parent.depth + 1;
        this.fieldTuplePosition = fieldTuplePosition;
        this.schemaField = schemaField;
        this.index = index;
    }

    /**
     * Also true for the root, whose position is -1 too.
     */
    public boolean isListElement() {
        return this.fieldTuplePosition == -1;
    }

    public int getDepth() {
        return depth;
    }

    public int getFieldTuplePosition() {
        // Meaningful only for tuple children; the assertion rejects list elements and the root.
        assert this.fieldTuplePosition >= 0 : this;
        return fieldTuplePosition;
    }

    public boolean isValueField() {
        return VALUE_FIELD_TYPES.contains(getType());
    }

    private boolean hasNullCheckField() {
        return REQUIRE_NULL_FIELD_TYPES.contains(getType());
    }

    public FieldDecl getNullCheckField() {
        assert hasNullCheckField() : this;
        return nullCheckField;
    }

    public void setNullCheckField(FieldDecl nullCheckField) {
        assert hasNullCheckField() : this;
        this.nullCheckField = nullCheckField;
    }

    public FieldDecl getValueField() {
        assert isValueField() : this;
        return valueField;
    }

    public void setValueField(FieldDecl valueField) {
        assert isValueField() : this;
        this.valueField = valueField;
    }

    public DataClassField child(Schema.Field schemaField) {
        assert getType() == DataType.TUPLE : getType();
        // Creating through the definition updates the index counter and nesting maxima before the
        // node is appended.
        DataClassField field = dataClassDefinition.newField(this, schemaField);
        children.add(field);
        return field;
    }

    public DataClassField element(Schema.Field schemaField) {
        assert getType() == DataType.LIST : getType();
        // A list has exactly one element node; a second call trips this assertion.
        assert element == null : this;
        element = dataClassDefinition.newField(this, schemaField);
        return element;
    }

    public DataType getType() {
        // The root has no schema field, so its type is fixed here.
        if (isTopLevel()) {
            return DataType.TUPLE;
        }
        return schemaField.getDataType();
    }

    public boolean isTopLevel() {
        return index == TOP_LEVEL_INDEX;
    }

    public String getName() {
        return name;
    }

    public DataClassField getParent() {
        return parent;
    }

    public int getIndex() {
        return index;
    }

    public List<DataClassField> getChildren() {
        assert getType() == DataType.TUPLE : getType();
        return children;
    }

    public DataClassField getElement() {
        assert getType() == DataType.LIST : getType();
        return element;
    }

    @Override
    public String toString() {
        return "DataClassField{" + "name='" + name + '\'' + ", schemaField=" + schemaField
                + ", index=" + index + ", depth=" + depth + '}';
    }

    /**
     * Takes FieldDecls from the context depth-first: a scalar takes its value field and then, for
     * null-checked types, a null-check field, so an INT uses two entries and a STRING one.
     */
    void initialializeFieldDecl(FieldContext fieldContext) {
        if (isValueField()) {
            FieldDecl valueField = fieldContext.getNextField(name);
            setValueField(valueField);

            if (hasNullCheckField()) {
                setNullCheckField(fieldContext.getNextField(name));
            }
        } else {
            assert getType() == DataType.TUPLE || getType() == DataType.LIST;

            if (getType() == DataType.LIST) {
                // A list calls peekNextField rather than getNextField for its null-check field,
                // then lets its element node continue the walk.
                setNullCheckField(fieldContext.peekNextField(name));

                // initialize element.
                getElement().initialializeFieldDecl(fieldContext);
            } else {
                assert getType() == DataType.TUPLE;

                // The root gets no null-check field; a nested tuple takes one before its children
                // take theirs.
                if (!isTopLevel()) {
                    setNullCheckField(fieldContext.getNextField(name));
                }

                getChildren().forEach(child -> child.initialializeFieldDecl(fieldContext));
            }
        }
    }

    /**
     * Null-check and value fields appear only after initializeFields has bound them.
     */
    void toHumanString(StringBuilder sb) {
        sb.append(getName()).append(" ").append(getType())
                .append(" (index=").append(getIndex()).append(")");
        if (nullCheckField != null) {
            sb.append(" (null check: ").append(nullCheckField).append(")");
        }
        if (valueField != null) {
            sb.append(" (value field: ").append(valueField).append(")");
        }
        sb.append("\n");
    }
}
