/*
 * Holds a schema declaration and builds the runtime Schema from it. createSchema walks the parent
 * references in order, copying their fields, then appends the schema's own fields, using one set
 * of names to decide which field wins a clash. A schema flagged as lookup skips all of that and is
 * fetched from the provider by its name. The throwing variants collect every problem in
 * TypecheckErrors and throw only the first. Equivalence compares own fields by position and
 * compares parents only by name.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A schema: an optional name, the schemas it extends and its fields. A schema without a name is
 * private to the object that holds it.
 */
@ElementDescriptor(name = "schema")
public class SchemaIr extends NamedIrObj {
    private static final Desc<String> NAME = new Desc<String>("name").identifier().xmlAttr();
    /**
     * Empty by default and not serialized while it keeps that default.
     */
    private static final Desc<String> DESCRIPTION = new Desc<String>("description", "").xmlAttr().noSerializeDefault();
    private static final ListDesc<SchemaFieldIr> FIELDS = ListDesc.create(SchemaFieldIr.class);
    /**
     * Has no xmlAttr and is not among the children, so the flag exists only in memory.
     */
    private static final Desc<Boolean> LOOKUP = new Desc<Boolean>("lookup", false);

    private final AttrString description;
    private final ParentSchemasIr parentSchemas;
    private final NamedListIr<SchemaFieldIr> fields;
    /** Set on a schema that stands only for its name, to be looked up; not written to XML. */
    private final AttrBool lookup;

    public SchemaIr(LocatedItem location) {
        super(location, NAME);
        description = new AttrString(DESCRIPTION, location);
        parentSchemas = new ParentSchemasIr(location);
        fields = new NamedListIr<SchemaFieldIr>(FIELDS, location);
        lookup = new AttrBool(LOOKUP, location);
    }

    /** An empty schema with the given name, located where the name is. */
    public SchemaIr(LocatedString name) {
        // The cast selects the LocatedItem constructor; without it the call would name this same
        // constructor, which Java rejects.
        this((LocatedItem) name);
        name().set(name);
    }

    /** An empty schema with the given name. */
    public SchemaIr(String name) {
        this(Location.NOWHERE);
        name().set(name);
    }

    /** The IR of the given schema: its name, description and fields. */
    public SchemaIr(LocatedItem location, Schema schema) {
        this(location);
        // Takes only the name, description and fields; the result has no parent references.
        name().set(schema.getName());
        String desc = schema.getDescription();
        // A null description leaves the empty default in place.
        if (desc != null) {
            description.set(desc);
        }
        for (Schema.Field field : schema.getFields()) {
            fields.add(new SchemaFieldIr(location, field, null));
        }
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptSchema(this);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        // The lookup flag is not listed here, which keeps it out of what is read and written.
        return childrenWithSuper(super.getChildren(), description, parentSchemas, fields);
    }

    public AttrString description() {
        return description;
    }

    public ParentSchemasIr parentSchemas() {
        return parentSchemas;
    }

    public NamedListIr<SchemaFieldIr> fields() {
        return fields;
    }

    /**
     * @return whether this schema only names a schema to be looked up
     */
    public AttrBool lookup() {
        return lookup;
    }

    /**
     * @return the names of the schemas this one extends
     */
    public List<String> getParentSchemaNames() {
        return parentSchemas.getNames();
    }

    /**
     * @return true if this schema has no name
     */
    public boolean isPrivateSchema() {
        // A schema whose name is empty counts as private.
        return name().isEmpty();
    }

    /**
     * Builds the schema: the fields of the parents first, then its own.
     *
     * @throws TypecheckException the first problem found
     */
    public Schema createSchema(SchemaUtil.SchemaProvider provider) throws TypecheckException {
        TypecheckErrors errors = new TypecheckErrors();
        Schema ret = createSchema(provider, errors);
        errors.throwFirstError();
        return ret;
    }

    /** As {@link #createSchema(SchemaUtil.SchemaProvider)}, the schema taking the given name (if not null). */
    public Schema createSchema(SchemaUtil.SchemaProvider provider, LocatedString name) throws TypecheckException {
        Schema ret = createSchema(provider);
        // A non-null name produces a renamed Schema built from the result; a null name returns the
        // result unchanged.
        return name == null ? ret : new Schema(name.getString(), ret);
    }

    /**
     * Builds the schema, adding problems to errors. Fields whose type cannot be built are left out.
     */
    public Schema createSchema(SchemaUtil.SchemaProvider provider, TypecheckErrors errors) {
        // A lookup schema ignores its own parents and fields and is only as good as the provider's
        // schema of that name; with a null provider it is reported as unknown.
        if (Boolean.TRUE.equals(lookup.get()) && getName() != null) {
            // a reference by name to a schema declared elsewhere
            Schema named = provider == null ? null : provider.getNamedSchema(getName());
            if (named == null) {
                errors.error(this, Msg.format("Unknown schema {0}", getName()));
            }
            return named;
        }
        List<Schema.Field> all = new ArrayList<Schema.Field>();
        // Names seen so far; this set decides which field wins a clash.
        Set<String> names = new LinkedHashSet<String>();
        for (ParentSchemaIr parent : parentSchemas) {
            Schema ps = parent.resolveSchema(provider, errors);
            if (ps != null) {
                for (Schema.Field f : ps.getFields()) {
                    // Parents are read in order and the first field with a given name wins; a
                    // later parent's field with the same name is dropped without an error.
                    if (names.add(f.getName())) {
                        all.add(new Schema.Field(f));
                    }
                }
            }
        }
        for (SchemaFieldIr fieldIr : fields) {
            Schema.Field f = fieldIr.createSchemaField(provider, errors);
            // A field whose type cannot be built is left out, and the rest are still added.
            if (f == null) {
                continue;
            }
            // An own field whose name a parent or an earlier own field already used is reported
            // and dropped. For example, parent P(a, b) and own fields b, c give a, b from P, c,
            // plus one error on the own b.
            if (!names.add(f.getName())) {
                errors.error(fieldIr, Msg.format("Duplicate field name {0}", f.getName()));
                continue;
            }
            all.add(f);
        }
        String desc = description.get();
        // An empty description becomes null in the built schema.
        return new Schema(getName(), desc == null || desc.isEmpty() ? null : desc, all.toArray(new Schema.Field[0]));
    }

    /**
     * Same fields in the same order with equivalent types; names of the schemas are ignored.
     */
    public boolean isEquivalentWith(SchemaIr other, SchemaIrProvider provider) {
        // Fields are compared by position, so reordered fields are not equivalent; schema names
        // and descriptions are not compared.
        if (other == null || fields.size() != other.fields.size()) {
            return false;
        }
        for (int i = 0; i < fields.size(); i++) {
            if (!fields.get(i).isEquivalentWith(other.fields.get(i), provider)) {
                return false;
            }
        }
        // Parents are compared only by their names, in order.
        return getParentSchemaNames().equals(other.getParentSchemaNames());
    }

    @Override
    public String toString() {
        // Gives "Name (f1, f2)" for a named schema and "(f1, f2)" for a private one, each field
        // written by its own toString.
        StringBuilder sb = new StringBuilder();
        if (getName() != null) {
            sb.append(getName()).append(' ');
        }
        sb.append('(');
        for (int i = 0; i < fields.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(fields.get(i));
        }
        return sb.append(')').toString();
    }
}
