package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

/**
 * An interface representing indexes.
 */

public interface TableIndex extends LocatedItem {
    /**
     * Get the schema for the key in this index
     *
     * @return the key schema
     */
    public Schema getKeySchema();

    /**
     * schema with calculated expressions used for indexes
     *
     * @return schema
     */
    public Schema getGenKeySchema();

    /**
     * get index type
     *
     * @return index type
     */
    public IndexType getType();

    /**
     * Get the index number
     *
     * @return the index number
     */
    public int getNumber();

    /**
     * Returns true for the primary (generated) index.
     */
    public boolean isPrimary();

    /**
     * Get the order definition affiliated with this key
     */
    public OrderDefinition getOrder();

    /**
     * Transform an order for use with an instance expression into
     * another order suitable for this index
     */
    public OrderDefinition transformOrder(OrderDefinition order)
        throws ExprException;

    /**
     * Print a description of this index
     */
    public String toString();

    /**
     * Is this index visible in clients?
     */
    public boolean isVisible();

    /**
     * Get a duplicate of this index with a new index number.
     */
    public TableIndex withNumber(int number);

    /**
     * Does this index look like that index?
     */
    public boolean sameAs(TableIndex that);

    /**
     * Is this an index being used for metadata
     */
    public boolean isMetaDataIndex();

    /**
     * Create a named expression that references a key field
     */
    public TargetedSimpleExpr createNamedExpr(LocatedString targetField,
                                              LocatedString sourceField,
                                              ExprContext context)
        throws ExprException;

    /**
     * Select a field in the key for an aggregated expression.
     */
    public Schema.Field findMatchingIndexField(LocatedString fname)
        throws ExprException;

    /**
     * Select a field in the key for an aggregated expression.
     */
    public Schema.Field findMatchingIndexField(LocatedString fname,
                                        int position)
        throws ExprException;

    /**
     * Add any other fields used to compute field values of the key
     *
     * @param fields list of fields
     */
    public void addHiddenFields(List<Schema.Field> fields);

    /**
       Generate code to set the values of fields used
       in the key but not in the key itself.
    */
    public void genFillHiddenFields(MethodDecl methodDecl,
                                           DataClassGen dataClass,
                                           Schema schema,
                                           GenerationContext gc,
                                           TupleItem tupleItem);

    /**
     * Retrieve the field reference for an aggregate's inner expression
     * that has been placed in the key
     */
    public TupleFieldRef getInnerFieldReference(AggregateExpr aggregate,
                                                TupleHandle tupleHandle)
        throws ExprException;

    /**
       Get the name of the original input field from which
       the named field of the index key originates.
    */
    public String getOriginalField(int fieldNumber);

    /**
       Creates an array expression with values
       that point to the index key fields
    */
    public Expr createIndexFieldArray();
}
