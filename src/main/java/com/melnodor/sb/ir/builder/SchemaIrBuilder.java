/*
 * Builds SchemaIr trees fluently. The constructors either create a new schema or adopt an existing
 * one, and the add methods append simple, capture, tuple, list and function fields, plus parent
 * schema references. Most add methods return the builder. The overloads that take a schema name
 * and a Location return the new field instead, so the caller can set it up further. addSubField
 * walks a path and creates nested tuple schemas as needed. buildFrom prints Java source that would
 * rebuild a given schema through these same methods.
 */
package com.melnodor.sb.ir.builder;

import com.melnodor.sb.DataType;
import com.melnodor.sb.ir.ParentSchemaIr;
import com.melnodor.sb.ir.ReturnTypeIr;
import com.melnodor.sb.ir.SchemaFieldIr;
import com.melnodor.sb.ir.SchemaFieldTypeIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Path;

import java.util.Iterator;

public class SchemaIrBuilder {
    /**
     * These constants supply the field name and capture name used by the no-argument
     * addCaptureField.
     */
    public static final String PASSTHROUGH = "passthrough";
    public static final String OPAQUE = "opaque";

    private final SchemaIr schema;

    public SchemaIrBuilder(LocatedItem location) {
        this.schema = new SchemaIr(location);
    }

    /**
     * The name is wrapped together with the given location.
     */
    public SchemaIrBuilder(LocatedItem location, String name) {
        this.schema = new SchemaIr(LocatedString.wrap(name, location));
    }

    public SchemaIrBuilder() {
        this(Location.NOWHERE);
    }

    /**
     * A null name falls back to an unnamed schema located at NOWHERE.
     */
    public SchemaIrBuilder(String name) {
        if (name == null) {
            schema = new SchemaIr(Location.NOWHERE);
        } else {
            schema = new SchemaIr(name);
        }
    }

    /**
     * This adopts the existing schema, so later add calls mutate it in place. addSubField relies
     * on this to extend nested schemas.
     */
    public SchemaIrBuilder(SchemaIr schemaIr) {
        schema = schemaIr;
    }

    // Prints builder code that recreates the given schema
    public static void buildFrom(SchemaIr schema) {
        StringBuilder sb = new StringBuilder();
        // Output starts at two spaces of indentation, and each nested schema adds two more.
        buildFrom("  ", schema, sb);
        System.out.println(sb);
        System.out.println("---------");
    }

    private static void buildFrom(String pad, SchemaIr schema, StringBuilder sb) {
        // An unnamed schema is emitted as a call to the no-argument constructor.
        sb.append(pad).append("new SchemaIrBuilder(" + (schema.getName() == null ? "" : "\"" + schema.getName() + "\"") + ")");
        sb.append("\n");
        String fieldpad = pad + "  ";
        schema.fields().forEach((field) -> {
            if (field.getDataType() == DataType.TUPLE) {
                sb.append(fieldpad).append(".addTupleField(\"" + field.getName() + "\",\n");
                // A tuple field is expected to carry its own private schema; this is only checked
                // when assertions are enabled. That schema is printed recursively as the second
                // argument.
                SchemaIr privateSchema = field.fieldType().tupleSchemaRef().getPrivate();
                assert privateSchema != null : field.getName();
                buildFrom(fieldpad + "  ", privateSchema, sb);
                sb.append(fieldpad + ")\n");
            } else if (field.getDataType() == DataType.LIST) {
                sb.append(fieldpad).append(".addListField(\"" + field.getName() + "\", ");
                // If the list element has no private schema, it is treated as a simple type and
                // printed as a DataType constant. Otherwise the element's tuple schema is printed
                // recursively.
                SchemaIr privateSchema = field.fieldType().elementType().get().tupleSchemaRef().getPrivate();
                if (privateSchema == null) {
                    // The constant name is formed by uppercasing the element type's toString.
                    sb.append("DataType." + field.fieldType().elementType().get().getDataType().toString().toUpperCase());
                    sb.append(")\n");
                } else {
                    assert privateSchema != null : field.getName();
                    sb.append("\n");
                    buildFrom(fieldpad + "  ", privateSchema, sb);
                    sb.append(fieldpad + ")\n");
                }
            } else {
                // Every other kind, including capture and function fields, is printed as a plain
                // addField call with its DataType.
                sb.append(fieldpad)
                  .append(".addField(\"" + field.getName() + "\", ")
                  .append("DataType." + field.getDataType().toString().toUpperCase())
                  .append(")\n");
            }
        });
    }

    public SchemaIrBuilder withName(String name) {
        schema.name().set(name);
        return this;
    }

    public SchemaIr getSchema() {
        return schema;
    }

    public SchemaIrBuilder addField(String name, DataType type) {
        // Fields are appended in call order, with no duplicate-name check.
        schema.fields().add(new SchemaFieldIr(name, type));
        return this;
    }

    public SchemaIrBuilder addCaptureField(String name, String captureName) {
        // The capture name is wrapped with location NOWHERE.
        schema.fields().add(new SchemaFieldIr(name, SchemaFieldTypeIr.forCapture(LocatedString.wrap(captureName, Location.NOWHERE))));
        return this;
    }

    public SchemaIrBuilder addCaptureField() {
        return addCaptureField(PASSTHROUGH, OPAQUE);
    }

    public SchemaIrBuilder addTupleField(String name, SchemaIr tupleSchema) {
        createAndAddTupleField(name, tupleSchema);
        return this;
    }

    /**
     * The tuple's schema is referenced only by name and location here. The new field is returned
     * instead of the builder.
     */
    public SchemaFieldIr addTupleField(String name, String schemaName, Location location) {
        SchemaFieldIr ret = new SchemaFieldIr(name, SchemaFieldTypeIr.forTuple(schemaName, location));
        schema.fields().add(ret);
        return ret;
    }

    /**
     * This returns the new field so that addSubField can descend into the field's schema.
     */
    private SchemaFieldIr createAndAddTupleField(String name, SchemaIr tupleSchema) {
        SchemaFieldIr ret = new SchemaFieldIr(name, SchemaFieldTypeIr.forTuple(tupleSchema));
        schema.fields().add(ret);
        return ret;
    }

    public SchemaIrBuilder addTupleField(String name, SchemaIrBuilder builder) {
        return addTupleField(name, builder.getSchema());
    }

    public SchemaIrBuilder addListField(String name, SchemaFieldTypeIr listType) {
        schema.fields().add(new SchemaFieldIr(name, SchemaFieldTypeIr.forList(listType)));
        return this;
    }

    public SchemaIrBuilder addListField(String name, SchemaIr listTupleSchema) {
        SchemaFieldTypeIr forList = SchemaFieldTypeIr.forList(listTupleSchema);
        schema.fields().add(new SchemaFieldIr(name, forList));
        return this;
    }

    public SchemaIrBuilder addListField(String name, SchemaIrBuilder listTupleSchemaBuilder) {
        return addListField(name, listTupleSchemaBuilder.getSchema());
    }

    public SchemaIrBuilder addListField(String name, DataType simpleListType) {
        // The element type is created with this builder's schema as its first argument.
        schema.fields().add(new SchemaFieldIr(name, SchemaFieldTypeIr.forList(new SchemaFieldTypeIr(schema, simpleListType))));
        return this;
    }

    /**
     * This is the list counterpart of the name-based addTupleField, and it also returns the new
     * field.
     */
    public SchemaFieldIr addListField(String name, String schemaName, Location location) {
        SchemaFieldIr ret = new SchemaFieldIr(name, SchemaFieldTypeIr.forList(schemaName, location));
        schema.fields().add(ret);
        return ret;
    }

    public SchemaIrBuilder addFunctionField(String name, SchemaIr argumentSchema, ReturnTypeIr returnType) {
        schema.fields().add(new SchemaFieldIr(name, SchemaFieldTypeIr.forFunction(argumentSchema, returnType)));
        return this;
    }

    public SchemaIrBuilder addSubField(String path, DataType type) {
        return addSubField(new Path(path), type);
    }

    // Creates intermediate tuple fields as needed, then adds the leaf field
    public SchemaIrBuilder addSubField(Path path, DataType type) {
        // builder moves down one nested schema per path component, but the method returns the
        // top-level builder.
        SchemaIrBuilder builder = this;
        Iterator<String> iterator = path.getComponents().iterator();
        while (iterator.hasNext()) {
            String component = iterator.next();
            // Every component except the last names a tuple field. For example, components a, b, c
            // on an empty schema create tuple a holding tuple b, then add c of the given type
            // inside b. A later call with a, b, d reuses a and b and adds d next to c.
            if (iterator.hasNext()) {
                SchemaFieldIr subField = builder.getSchema().fields().getByName(component);
                if (subField == null) {
                    // The new nested schema is constructed with the current schema as its
                    // argument.
                    subField = builder.createAndAddTupleField(component, new SchemaIr(builder.getSchema()));
                }
                // The builder wraps the field's private schema, so the fields added next go into
                // that nested schema.
                builder = new SchemaIrBuilder(subField.fieldType().tupleSchemaRef().getPrivate());
            } else {
                // The leaf is added with no duplicate check. An empty path adds nothing.
                builder.addField(component, type);
            }
        }
        return this;
    }

    public SchemaIrBuilder addParentSchema(SchemaIr schemaIr) {
        // The parent schema is passed to the ParentSchemaIr constructor and also set through
        // setSchemaIr.
        ParentSchemaIr parentSchema = new ParentSchemaIr(schemaIr);
        parentSchema.setSchemaIr(schemaIr);

        schema.parentSchemas().add(parentSchema);
        return this;
    }

    public SchemaIrBuilder addParentSchema(String name, Location location) {
        // This parent is recorded only by its name and location.
        ParentSchemaIr parentSchema = new ParentSchemaIr(location);
        parentSchema.setRefName(name);

        schema.parentSchemas().add(parentSchema);
        return this;
    }

    public SchemaFieldIr lastFieldAdded() {
        // This returns the most recently appended field. Calling it before any field exists asks
        // for index -1.
        return getSchema().fields().get(getSchema().fields().size() - 1);
    }
}
