package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.stmt.StmtSequence;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.List;

/**
 * A {@link CValue} created from a {@link CTupleExpr}.
 */
@NeedsSubTupleTransform(true)
public class CTupleValue extends CValue {
    /**
     * The expressions that make up this tuple.
     */
    private final List<? extends AggregateExpr> exprList;

    /**
     * Used as a cache. Stores null for expressions that have not yet been accessed.
     */
    private final CValue[] values;

    /**
     * Points at this value's own sequence. Fields evaluated lazily later emit their code into that
     * sequence, at the construction point, not where they are read.
     */
    private final GenerationContext genCtxt;

    /**
     * Creates a new CTupleValue.
     *
     * @param loc source location
     * @param tupleExpr tuple expression this value is created from
     * @param genCtxt code generation context
     * @param eagerlyEval
     *            Should we evaluate the constituent expressions immediately or on-the-fly?
     */
    public CTupleValue(Location loc, CTupleExpr tupleExpr, GenerationContext genCtxt, boolean eagerlyEval) {
        super(loc, tupleExpr.getType());
        StmtSequence stmt = new StmtSequence();
        // Add our code to a new sequence sub-block in the passed in context
        genCtxt.add(stmt);
        this.genCtxt = genCtxt.push(stmt);

        exprList = tupleExpr.getSubExprs();
        values = new CValue[exprList.size()];
        // Star expressions are never evaluated eagerly.
        if (eagerlyEval && !tupleExpr.isStarExpr()) {
            // Evaluation errors here are only logged at debug level
            for (int i = 0; i < values.length; i++) {
                try {
                    // A failed eager evaluation leaves the slot null. getSubValue then retries on
                    // access, and the error surfaces there.
                    values[i] = exprList.get(i).calculate(this.genCtxt);
                } catch (StreamBaseRuntimeException ex) {
                    Msg.debug("Error while eagerly evaluating expr: " + exprList.get(i), new Object[] {ex});
                    // but continue on anyway
                }
            }
        }
    }

    /**
     * Values are used as given and there is no expression list, so every slot must be non-null.
     */
    public CTupleValue(Location loc, CTupleType t, CValue[] inputValues) {
        super(loc, t);
        this.values = inputValues;
        this.genCtxt = null;
        this.exprList = null;
    }

    @Override
    protected String getStringRepImpl() {
    	// A null exprList marks a value built from precomputed values.
    	if(exprList == null) {
    		// built from precomputed values
    		CExpr[] namedValues = new CExpr[values.length];
    		for(int i = 0; i < values.length; i++) {
    			namedValues[i] = values[i].createNamedExpr(
    					this.getType().createCompleteDataType().getSchema().getField(i).getName());

    		}
    		return createFunctionStringRep("tuple", namedValues);
    	} else {
	        AggregateExpr[] empty = new AggregateExpr[0];
	        return createFunctionStringRep("tuple", exprList.toArray(empty));
    	}
    }

    @Override
    public Expr componentRef(int i) {
        // Ref 0 is the tuple's own null flag, always false here. Any other ref maps to a field
        // offset plus a ref within that field's value.
        if (i == 0) {
            return CG.literal(false);
        } else {
            int offset = ((CTupleType) getType()).getFieldOffsetForRef(i);
            int remainder = ((CTupleType) getType()).getFieldRefForRef(i);
            return getSubValue(offset).componentRef(remainder);
        }
    }

    public CValue getSubValue(int index) {
        // Computed on first access and cached.
        if (this.values[index] == null) {
            this.values[index] = exprList.get(index).calculate(genCtxt);
        }
        return this.values[index];
    }

    @Override
    public AggregateExpr createSubTupleExpr(Schema.Field field) {
    	return getSubValue(field.getIndex());
    }

}
