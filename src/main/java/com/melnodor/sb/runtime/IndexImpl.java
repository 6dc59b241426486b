package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.NewArray;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.NamedAsTarget;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.Arrays;
import java.util.List;

/**
 * An index of a query table whose key is made of fields of the rows, in order. Index 0 is the
 * primary index. As the key holds only fields of the row, there are no hidden fields to compute,
 * and the generated key schema is the key schema.
 */
public class IndexImpl implements TableIndex {
    private final int number;
    private final Schema keySchema;
    private final IndexType type;
    private final boolean visible;
    private final Location location;

    /**
     * @param number the number of the index, 0 for the primary index
     * @param keySchema the fields of the key, in key order
     * @param type the kind of index
     * @param visible whether clients see the index
     * @param loc where the index was given
     */
    public IndexImpl(int number, Schema keySchema, IndexType type, boolean visible, LocatedItem loc) {
        this.number = number;
        this.keySchema = keySchema;
        this.type = type;
        this.visible = visible;
        this.location = loc == null ? Location.NOWHERE : loc.getLocation();
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public Schema getKeySchema() {
        return keySchema;
    }

    @Override
    public Schema getGenKeySchema() {
        return keySchema;
    }

    @Override
    public IndexType getType() {
        return type;
    }

    @Override
    public int getNumber() {
        return number;
    }

    @Override
    public boolean isPrimary() {
        return number == 0;
    }

    /**
     * @return the key fields, ascending, in key order
     */
    @Override
    public OrderDefinition getOrder() {
        OrderDefinition.OrderElement[] elements = new OrderDefinition.OrderElement[keySchema.getFieldCount()];
        for (int i = 0; i < elements.length; ++i) {
            elements[i] = new OrderDefinition.OrderElement(keySchema.getField(i).getName(), Direction.ASCENDING);
        }
        return new OrderDefinition(elements);
    }

    /**
     * The key holds the fields themselves, so an order on them needs no change.
     */
    @Override
    public OrderDefinition transformOrder(OrderDefinition order) {
        return order;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public TableIndex withNumber(int newNumber) {
        return new IndexImpl(newNumber, keySchema, type, visible, location);
    }

    /**
     * @return true if both indexes are of the same kind, on fields of the same names and types in
     *         the same order
     */
    @Override
    public boolean sameAs(TableIndex that) {
        return that != null && type == that.getType() && keySchema.sameFieldsAs(that.getKeySchema());
    }

    @Override
    public boolean isMetaDataIndex() {
        return false;
    }

    /**
     * @return the key field of the source name, bound in the context and named as the target
     */
    @Override
    public TargetedSimpleExpr createNamedExpr(LocatedString targetField, LocatedString sourceField,
            ExprContext context) throws ExprException {
        findMatchingIndexField(sourceField);
        return new TargetedSimpleExpr(targetField, context.parse(sourceField), new NamedAsTarget(targetField));
    }

    @Override
    public Schema.Field findMatchingIndexField(LocatedString fname) throws ExprException {
        try {
            return keySchema.getField(fname.getString());
        } catch (TupleException e) {
            throw new ExprException(fname, Msg.format("Field {0} is not in index {1}", fname, number));
        }
    }

    @Override
    public Schema.Field findMatchingIndexField(LocatedString fname, int position) throws ExprException {
        Schema.Field f = findMatchingIndexField(fname);
        if (keySchema.getFieldIndex(f.getName()) != position) {
            throw new ExprException(fname, Msg.format("Field {0} is not at position {1} of index {2}", fname,
                    position, number));
        }
        return f;
    }

    /**
     * The key needs no fields besides those of the row.
     */
    @Override
    public void addHiddenFields(List<Schema.Field> fields) {
    }

    /**
     * The key needs no fields besides those of the row, so no code is generated.
     */
    @Override
    public void genFillHiddenFields(MethodDecl methodDecl, DataClassGen dataClass, Schema schema,
            GenerationContext gc, TupleItem tupleItem) {
    }

    /**
     * @return the reference to the key field that is the inner expression of the aggregate
     */
    @Override
    public TupleFieldRef getInnerFieldReference(AggregateExpr aggregate, TupleHandle tupleHandle)
            throws ExprException {
        String name = aggregate.getChild(0).toString();
        Schema.Field f = findMatchingIndexField(LocatedString.wrap(name, aggregate.getLocation()));
        return new TupleFieldRef(tupleHandle, f);
    }

    @Override
    public String getOriginalField(int fieldNumber) {
        return keySchema.getField(fieldNumber).getName();
    }

    /**
     * @return an expression making the list of the names of the key fields
     */
    @Override
    public Expr createIndexFieldArray() {
        Expr[] names = new Expr[keySchema.getFieldCount()];
        for (int i = 0; i < names.length; ++i) {
            names[i] = CG.literal(getOriginalField(i));
        }
        return new StaticMethodCall(Arrays.class, "asList", new NewArray(Type.forClass(String.class).array(), names));
    }

    @Override
    public String toString() {
        return (isPrimary() ? "primary " : "") + type + " index " + number + " on "
                + Arrays.toString(keySchema.getFieldNames());
    }
}
