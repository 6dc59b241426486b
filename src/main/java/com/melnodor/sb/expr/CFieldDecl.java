/*
 * Spreads one typed value over several Java fields of a generated class and hands out assignable
 * views of those fields. The constructor splits the type's declared form into its Java components
 * and builds one FieldDecl per component. add or addTo must put these declarations into a
 * ClassDecl before generated code uses them. select pairs the declaration with an object
 * expression to give a CSelectedField: reads become FieldRefs and writes become assignments
 * through the matching FieldDecl. Sub-values of a selected field are views shifted by a component
 * offset.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.FieldRef;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.stmt.Assert;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.ModifierBuilder;
import java.lang.reflect.Modifier;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.function.Consumer;

/**
 * A field of a generated class holding a value of a {@link CType}: one Java field per component
 * of the type, named after the field and the component. {@link #select} gives the field of an
 * object as a value that can be read and assigned. Being typed, a list of fields gives the types of a
 * data class (as the sort key and data of a BSort's tuple holder).
 */
public class CFieldDecl implements TypedExpr {

    private final Location location;
    private final CType type;
    private final FieldDecl[] fields;

    public CFieldDecl(CType type, int modifiers) {
        this(Location.NOWHERE, type, null, modifiers, null);
    }

    public CFieldDecl(Location loc, CType type, int modifiers) {
        this(loc, type, null, modifiers, null);
    }

    public CFieldDecl(CType type, String name, int modifiers) {
        this(Location.NOWHERE, type, name, modifiers, null);
    }

    /** @param initialValue the value the fields start with (a value without statements) */
    public CFieldDecl(CType type, String name, int modifiers, CValue initialValue) {
        this(Location.NOWHERE, type, name, modifiers, initialValue);
    }

    private CFieldDecl(Location loc, CType type, String name, int modifiers, CValue initialValue) {
        this.location = loc;
        // The declared form of the type is what is stored and returned by getType, so the number
        // of fields follows that form and not necessarily the type passed in.
        this.type = type.getDeclType();
        // With no name, a unique base is generated; each component field appends "_" and the
        // component's class name, so base "key" with component class name "value" gives
        // "key_value".
        String base = name == null ? CG.unique("field") : name;
        this.fields = new FieldDecl[this.type.getClassCount()];
        for (int i = 0; i < fields.length; i++) {
            // Each field starts from the matching component of the initial value, so that value
            // must supply a component for every index of the declared type.
            Expr init = initialValue == null ? null : initialValue.componentRef(i);
            fields[i] = new FieldDecl(this.type.getClass(i), base + "_" + this.type.getClassName(i), modifiers, init);
        }
    }

    public CType getType() {
        return type;
    }

    public Location getLocation() {
        return location;
    }

    public boolean isExplicitlyNamed() {
        return false;
    }

    /** The Java fields, one per component. */
    public FieldDecl[] getFieldDecls() {
        // The array is a copy, so callers cannot replace entries, but the FieldDecl objects
        // themselves are shared.
        return fields.clone();
    }

    /** Declares the fields in the class. */
    public void add(ClassDecl clazz) {
        for (FieldDecl f : fields) {
            clazz.add(f);
        }
    }

    /**
     * Same as add, but returns this so that a field can be declared and kept in one expression.
     */
    public CFieldDecl addTo(ClassDecl clazz) {
        add(clazz);
        return this;
    }

    /** The field of the object. */
    public CSelectedField select(Expr object) {
        return new CSelectedField(this, object);
    }

    /** The field of this object. */
    public CSelectedField selectThis() {
        return select(new This());
    }

    /** Builds a field of a given type: the name and modifiers are set on the builder. */
    public static class Builder {
        private final CType type;
        /**
         * Starts from the set of modifiers Java allows on a field; withModifier callbacks adjust
         * it.
         */
        private final ModifierBuilder modifiers = new ModifierBuilder(Modifier.fieldModifiers());
        private String name;

        public Builder(CType type) {
            this.type = type;
        }

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withModifier(Consumer<ModifierBuilder> config) {
            config.accept(modifiers);
            return this;
        }

        public CFieldDecl build() {
            // A name that was never set is null, so the constructor generates a unique base name.
            return new CFieldDecl(type, name, modifiers.getModifier());
        }
    }

    /** The field of one object, as a value that can be assigned. */
    public static class CSelectedField extends CLValue {
        private final CFieldDecl field;
        private final Expr object;

        public CSelectedField(CFieldDecl field, Expr object) {
            super(field.location, field.type);
            this.field = field;
            this.object = object;
        }

        public CFieldDecl getField() {
            return field;
        }

        /**
         * @return the object whose field this selects
         */
        public Expr getTargetObject() {
            return object;
        }

        /** Whether both select the same field of the same object. */
        public boolean sameField(CSelectedField other) {
            // Comparison is by identity: the same declaration and the same object expression
            // instance, so two separately built but equal-looking object expressions do not match.
            return field == other.field && object == other.object;
        }

        /** Equal to the selection of the same field of the same object only. */
        @Override
        public boolean exprEquals(TypedExpr o) {
            return o != null && o.getClass() == getClass() && sameField((CSelectedField) o);
        }

        @Override
        public Expr componentRef(int i) {
            // a field reference on the object, as the readers of generated code look for (which
            // fields of a row a predicate reads); the object is refactored once
            return new FieldRef(object, field.fields[i].getName()) {
                @Override
                protected void refactorStatement(RefactorContext context, Type type, Expr reference,
                                                 boolean isStatic) {
                    if (!object.isRefactored()) {
                        object.doRefactorStatement(context, type, reference, isStatic);
                    }
                }
            };
        }

        @Override
        protected Stmt assignImpl(int i, Expr expr) {
            // A write of component i goes through that component's FieldDecl on the selected
            // object.
            return field.fields[i].assign(object, expr);
        }

        @Override
        public CLValue createSubDecl(IStmtContainer block, CType subType, final int offset, boolean includeAssert) {
            // With includeAssert, a not-null assertion is emitted into the block before the view
            // is returned.
            if (includeAssert) {
                assertNotNull(block, offset);
            }
            // Component i of the view maps to component offset + i of this field; for example,
            // offset 2 with a two-component subType reads and writes components 2 and 3.
            final CSelectedField outer = this;
            return new CLValue(getLocation(), subType) {
                @Override
                public Expr componentRef(int i) {
                    return outer.componentRef(offset + i);
                }

                @Override
                protected Stmt assignImpl(int i, Expr expr) {
                    return outer.assignImpl(offset + i, expr);
                }

                @Override
                public CLValue createSubDecl(IStmtContainer b, CType t, int o, boolean a) {
                    // A nested sub-value adds its offset to this one, so it always resolves
                    // against the outermost selected field.
                    return outer.createSubDecl(b, t, offset + o, a);
                }

                @Override
                public void assertNotNull(IStmtContainer b, int o) {
                    outer.assertNotNull(b, offset + o);
                }

                @Override
                protected String getStringRepImpl() {
                    return outer.getStringRep();
                }
            };
        }

        @Override
        public void assertNotNull(IStmtContainer block, int offset) {
            // A null block emits nothing; otherwise the assertion tests the null expression of the
            // whole field, whatever the offset.
            if (block != null) {
                block.add(new Assert(Op.NOT(nullExpr()), DEFAULT_MSG));
            }
        }

        @Override
        protected String getStringRepImpl() {
            // Prints the first Java field's name, or "field" when the type has no components.
            return field.fields.length == 0 ? "field" : field.fields[0].getName();
        }
    }
}
