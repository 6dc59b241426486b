/*
 * Represents one schema field in the IR: a name held by NamedIrObj, plus a description, a field
 * type kept in a SchemaFieldTypeIr, and a partitioning flag. Constructors build it empty, from an
 * existing Schema.Field, or from a name with a DataType or field type. createSchemaField turns it
 * back into a Schema.Field and gathers type errors along the way. getFullName prefixes the field's
 * name with the names of the fields that enclose it inside a given schema.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.google.common.collect.Iterators;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.ir.visitor.LookupVisitorIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

@ElementDescriptor(name = "field")
public class SchemaFieldIr extends NamedIrObj {

    private static final Desc<String> NAME =
        new Desc<String>("name").xmlAttr().required("Name.Required.Error");

    private static final Desc<String> DESCRIPTION =
            new Desc<String>("description", "").xmlAttr();

    /**
     * The flag defaults to false and is marked noSerializeDefault, so every constructor below
     * leaves it false unless it is set later.
     */
    private static final Desc<Boolean> PARTITIONING_FIELD =
            new Desc<Boolean>("partitioning-field", false).xmlAttr().noSerializeDefault();

    private final AttrString description;
    private final SchemaFieldTypeIr fieldType;
    private final AttrBool partitioningField;


    public SchemaFieldIr(final LocatedItem location) {
        super(location, NAME);

        description = new AttrString(DESCRIPTION, location);
        fieldType = new SchemaFieldTypeIr(location);
        partitioningField = new AttrBool(PARTITIONING_FIELD, location);
    }


    /**
     * Copies the name, description and complete data type from the given field; the resolver goes
     * to the field type so that it can resolve any schema that the type refers to.
     */
    public SchemaFieldIr(final LocatedItem location,
                         final Schema.Field field,
                         final SchemaIrProvider resolver) {
        this(location);

        name().set(field.getName());
        description().set(field.getDescription());
        fieldType.set(field.getCompleteDataType(), resolver);
    }

    public SchemaFieldIr(final String name, final DataType dataType) {
        this(Location.NOWHERE);

        name().set(name);
        dataType().set(dataType);
    }


    public SchemaFieldIr(final String name, final SchemaFieldTypeIr fieldType) {
        this(Location.NOWHERE);

        name().set(name);
        fieldType().set(fieldType);
    }


    @Override
    public List<? extends IrObj> getChildren() {
        // Children come in a fixed order: those of the superclass (which include the name) first,
        // then the description, field type and partitioning flag.
        return childrenWithSuper(super.getChildren(), description, fieldType, partitioningField);
    }


    @Override
    public <T extends Exception> void visit(final IrVisitor<T> visitor) throws T {
        visitor.acceptSchemaField(this);
    }

    /**
     * The lookup searches the schema for this exact object and records the objects it passes
     * through in the stack. Only the SchemaFieldIr entries on that path contribute names. If the
     * field is not found, the result is just its own name.
     */
    public String getFullName(SchemaIr schema, final SchemaIrProvider provider) {
        Deque<IrObj> stack = new ArrayDeque<IrObj>();
        List<String> names = new ArrayList<String>();
        if (LookupVisitorIr.lookup(schema, null, provider, LookupVisitorIr.createEquals(this), stack) != null) {
            // Reading the deque in descending order yields the path entries in the reverse of
            // their order at the deque's head; only entries that are fields are kept.
            Iterator<SchemaFieldIr> iter = Iterators.filter(stack.descendingIterator(), SchemaFieldIr.class);
            while (iter.hasNext()) {
                names.add(iter.next().getName());
            }
        }
        names.add(getName());
        return Util.dotSeparate(names.toArray());
    }

    public String getDescription() {
        return description.get();
    }


    public AttrString description() {
        return description;
    }


    public SchemaFieldTypeIr fieldType() {
        return fieldType;
    }

    public DataType getDataType() {
        return dataType().get();
    }

    public AttrEnum<DataType> dataType() {
        return fieldType.dataType();
    }

    public AttrBool getPartitioningField() {
        return partitioningField;
    }


    public String stringRep() {
        return name().get() + " " + fieldType.stringRep();
    }



    /**
     * Collects every error in one pass, then throwFirstError turns the first recorded error into
     * the thrown exception.
     */
    public Schema.Field createSchemaField(SchemaUtil.SchemaProvider schemaProvider) throws TypecheckException {
        TypecheckErrors errors = new TypecheckErrors();
        Schema.Field ret = createSchemaField(schemaProvider, errors);
        errors.throwFirstError();
        return ret;
    }


    public Schema.Field createSchemaField(SchemaUtil.SchemaProvider schemaProvider,
                                   final TypecheckErrors errors) {

        // A missing name is recorded as an error, but the method carries on with an empty name so
        // that type errors are still gathered in the same pass.
        if (name().isEmpty()) {
            errors.error(name(), "No field name");
        }
        String name = name().get();
        if (name == null) {
            name = "";
        }

        CompleteDataType completeFieldType =
            fieldType().createCompleteDataType(schemaProvider, errors);

        // A null type means the type could not be built and its errors are already in the errors
        // collection. The description is copied into the result, but the partitioning flag is not.
        if (completeFieldType != null) {
            final Schema.Field field = new Schema.Field(name, completeFieldType);
            field.setDescription(description.get());
            return field;
        }
        else {
            return null;
        }
    }


    @Override
    public String toString() {
        return name().get() + " " + fieldType;
    }


    public String toHumanString(final SchemaIrProvider provider) {
        return name().get() + " " + fieldType().toHumanString(provider);
    }


    public boolean isEquivalentWith(SchemaFieldIr other,
                                    SchemaIrProvider provider) {
        // Ignores description and partitioning field
        return name().equals(other.name()) &&
            fieldType().isEquivalent(other.fieldType(), provider);
    }

}
