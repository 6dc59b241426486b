package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.expr.op.InstanceNamedCFunction;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Produces a literal expression for Tuples of a given type and list of expressions.
 */
@NeedsSubTupleTransform(true)
public class CTupleExpr extends InstanceNamedCFunction {
    /**
     * The schema this creator expects
     */
    private final Schema schema;

    /** A {@link LocatedString} name to use for <code>this</code>. */
    private final LocatedString name;

    /**
     * Is true if this CTupleExpr should eagerly evaluate its sub-expressions.
     */
    final boolean eagerlyEval;

    /**
     * Creates a new <code>CTupleExpr</code> with a <code>null</code> name and
     * given by the <code>Location</code>, the schema, and the expression
     * list to make up the tuple.
     *
     * @param loc source location in StreamBase application
     * @param s schema of result tuple
     * @param exprs expressions for each field
     */
    public CTupleExpr(Location loc, Schema s, List<? extends AggregateExpr> exprs) {
    	// No name and no eager evaluation.
    	this(loc, null, s, exprs, false);
    }

    /**
     * Constructs a new <code>CTupleExpr</code> with the given
     * <code>Location</code>, <code>LocatedString</code>, <code>Schema</code>,
     * and the expressions in the list.
     *
     * @param loc Location in StreamBase application
     * @param n name of tuple
     * @param s schema of result tuple
     * @param exprs expressions for each field
     */
    public CTupleExpr(Location loc, LocatedString n, Schema s, List<? extends AggregateExpr> exprs) {
        this(loc, n, s, exprs, false);
    }

    /**
     * Constructs a new <code>CTupleExpr</code> with the given
     * <code>Location</code>, <code>LocatedString</code>, <code>Schema</code>,
     * and the array of expressions.
     *
     * @param loc Location in StreamBase application
     * @param n name of tuple
     * @param s schema of result tuple
     * @param exprs expressions for each field
     */
    public CTupleExpr(Location loc, LocatedString n, Schema s, AggregateExpr[] exprs) {
        // Every constructor uses the function name "tuple" and derives the tuple type from the
        // schema.
        super("tuple", loc, CTupleType.forSchema(s), exprs);
        // One expression per schema field
        assert s.getFieldCount() == exprs.length;
        this.schema = s;
        this.name = n;
        this.eagerlyEval = false;
    }

    /**
     * Constructs a new <code>CTupleExpr</code> with the given
     * <code>Location</code>, <code>LocatedString</code>, <code>Schema</code>,
     * and the list of expressions.
     *
     * @param loc Location in StreamBase application
     * @param name name of tuple
     * @param s schema of result tuple
     * @param exprs expressions for each field
     * @param eagerlyEval boolean indicating whether eager evaluation is desired
     */
    public CTupleExpr(Location loc, LocatedString name, Schema s, List<? extends AggregateExpr> exprs, boolean eagerlyEval) {
        super("tuple", loc, CTupleType.forSchema(s),
                exprs.toArray(new AggregateExpr[exprs.size()]));
        // One expression per schema field
        assert s.getFieldCount() == exprs.size();
        this.schema = s;
        this.name = name;
        this.eagerlyEval = eagerlyEval;
    }

    /**
     * Constructs a new <code>CTupleExpr</code> with the given details, but with
     * eager evaluation explicitly specified.
     */
    public CTupleExpr(Location loc, Schema schema2, List<? extends AggregateExpr> exprs, boolean eagerlyEval) {
        this(loc, null, schema2, exprs, eagerlyEval);
    }

    @Override
    protected String getStringRepImpl() {
        // A named tuple renders as its name, and a zero-field tuple as "emptytuple()". Any other
        // tuple uses the function form listing its fields.
        if(!Util.isEmpty(name)) {
            return name.getString();
        }
        if(schema.getFieldCount() == 0) {
            return "emptytuple()";
        }
        return super.getStringRepImpl();
    }

    @Override
    public TupleFieldRef getInnerFieldReference() {
        // Returns a reference only when exactly one field reference occurs among the
        // subexpressions; zero or several give null.
        List<TupleFieldRef> allFieldReferences = subExprsOfType(TupleFieldRef.class);
        if(allFieldReferences.size() == 1) {
            return allFieldReferences.get(0);
        } else {
            return null;
        }
    }

    @Override
    public LocatedString getName() {
        return this.name;
    }

    @Override
    protected CTupleValue calculateImpl(GenerationContext genCtxt) {
        // Field evaluation is handed to CTupleValue; eagerlyEval decides whether fields are
        // computed up front or on first access.
        return new CTupleValue(getLocation(), this, genCtxt, eagerlyEval);
    }

    /**
     * @param name field name
     *
     * @return true if this tuple has a field with the given name
     */
    public boolean hasVariable(CharSequence name) {
        return schema.hasField(name);
    }

    /**
     * If the passed in variable name matches the schema of this CTupleExpr,
     * then this method returns the sub-expr for corresponding field.  If no
     * match is found, an assertion error is thrown. The calling code is
     * supposed to prevent this by checking for a match using hasVariable first.
     */
    public AggregateExpr findVariable(String name) {
        // Precondition: the name must be a schema field, so check with hasVariable first.
        assert schema.hasField(name);
        int i = schema.getFieldIndex(name);
        return getChild(i);
    }

    @Override
    public AggregateExpr createSubTupleExpr(Schema.Field field) {
        // Looked up by the field's index, after the type check in findVariable(Schema.Field).
        return findVariable(field);
    }

    /**
     * @param i field index
     *
     * @return the sub expression at the given index.
     */
    public AggregateExpr findVariable(int i) {
        return getChild(i);
    }

    /**
     * @param field schema field
     *
     * @return the sub expression for the given Field (after verifying
     * that it matches the schema of this expression).
     */
    public AggregateExpr findVariable(Schema.Field field) {
        // Make sure field matches schema for this tupleexpr
        assert schema.getField(field.getIndex()).getCompleteDataType().equals(field.getCompleteDataType());
        // Only the data type is compared; the field name is not checked, and the index is used
        // directly.
        return getChild(field.getIndex());
    }

    /**
     * @return a list of the sub-expressions comprising this tuple expression.
     */
    public List<? extends AggregateExpr> getSubExprs() {
        return getChildren();
    }

    public List<String> getVariableNames() {
        // Names come in schema order, so position i corresponds to child i.
        return Arrays.asList(this.schema.getFieldNames());
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv rtenv)
            throws ExprException, EvalException {
        // Construct a Tuple from the schema and move the fields over
        Tuple res = schema.createTuple();
        // A zero-field tuple evaluates to the empty tuple.
        if(getChildCount() == 0) {
            return res;
        }
        int i = 0;
        for (AggregateExpr child: getChildren()) {
            try {
                // Children are stored in order, so child i goes to schema field i.
                res.setField(i, child.getCurrentValue(rtenv));
                i++;
            } catch (TupleException e) {
                // Tuple errors are reported as evaluation errors.
                throw new EvalException(e);
            }
        }
        assert res.getSchema().getFieldCount() == getChildCount();

        return res;
    }

    public Schema getSchema() {
        return schema;
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(
            List<AggregateExpr> children) throws ExprException {
        // Keeps the name, schema and eagerness. The new children must still match the schema's
        // field count.
        return new CTupleExpr(getLocation(), this.name, this.schema, children, this.eagerlyEval);
    }

    /**
     * Builds a tuple with one typed null value per schema field and evaluates it right away,
     * without eager evaluation.
     */
    public static CValue tupleOfNulls(Location loc, Schema s, GenerationContext genCtxt) {
        List<CExpr> exprs = new ArrayList<CExpr>();
        for(Schema.Field f : s.fields()) {
            CType type = CUtil.toCType(f);
            exprs.add(type.createNullValue());
        }
        CTupleExpr expr = new CTupleExpr(loc, s, exprs);

        return expr.calculate(genCtxt);
    }
}
