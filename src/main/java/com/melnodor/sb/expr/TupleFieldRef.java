package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.AppUtil;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
   This expression class refers to a field contained in a tuple.
   <p>
   The reference is recorded as a field name and a tuple handle,
   which supports copy, substitute and rewrite operations.
*/
public class TupleFieldRef extends CExpr {

    /**
       Construct a new field reference for a specified tuple handle
       and field.

       @param handle the handle of the tuple in which the field occurs
       @param fieldName the field
    */
    public TupleFieldRef(TupleHandle handle, Schema.Field fieldName)
    {
        // Uses Location.NOWHERE; the type and name both come from the schema field.
        this(Location.NOWHERE, handle, fieldName);
    }

    /**
       Construct a new field reference for a specified type, tuple handle
       and field name.

       @param type the type of the field
       @param handle the handle of the tuple in which the field occurs
       @param fieldName the name of the field
    */
    public TupleFieldRef(CType type, TupleHandle handle, String fieldName)
    {
        this(Location.NOWHERE, type, handle, fieldName);
    }

    /**
       Construct a new field reference for a specified location, tuple handle
       and field.

       @param loc the location of the reference
       @param handle the handle of the tuple in which the field occurs
       @param fieldName the field
    */
    public TupleFieldRef(Location loc, TupleHandle handle, Schema.Field fieldName)
    {
        // The type is derived from the schema field, so it always matches the field's declared
        // type.
        this(loc, CUtil.toCType(fieldName), handle, fieldName.getName());
    }

    /**
     * A field reference is its own sole functional input; a new mutable set is returned on every
     * call.
     */
    @Override
    public Set<TupleFieldRef> getFunctionalInputs()
    {
        Set<TupleFieldRef> ret = new HashSet<TupleFieldRef>();
        ret.add(this);
        return ret;
    }

    /**
     * The value depends only on the referenced tuple field.
     */
    @Override
    public boolean isPurelyFunctional()
    {
        return true;
    }
    
    @Override
    public boolean isStaticallyEvaluatable()
    {
        // We're using a field of an unknown tuple here, so no, 
        // can't statically evaluate this expression.
        return false;
    }

    /**
       Construct a field reference from an explicit location, type,
       tuple handle and field name.
    */
    public TupleFieldRef(Location loc, CType type, TupleHandle handle, String fieldName)
    {
        super(loc, type);
        this.handle = handle;
        this.fieldName = fieldName;
    }

    /**
       Construct a tuple field reference around a
       <code>tupleInfo.fieldName</code> pair.  If the required field is not
       actually a part of the tuple, then a TupleException is thrown.
    */
    public TupleFieldRef(TupleItem tupleInfo, String fieldName) throws TupleException
    {
        // Schema.getField throws TupleException when the field is absent, so the reference is
        // never built for a missing field.
        this(tupleInfo.getTupleHandle(), tupleInfo.getSchema().getField(fieldName));
    }

    /**
       Returns the name of the field referenced by this expression.
    */
    public String getFieldName()
    {
        return fieldName;
    }

    @Override
    public LocatedString getName()
    {
        return LocatedString.wrap(fieldName, getLocation());
    }

    /**
       Returns the handle of the tuple containing the referenced field.
    */
    public TupleHandle getTupleHandle()
    {
        return handle;
    }


    /**
       Produces the value of the referenced field, coerced to the type
       of this expression.
       @param genCtxt the generation context used to dereference the field
       @return the reference to the calculated value in the code
    */
    @Override
    protected CValue calculateImpl(final GenerationContext genCtxt)
    {
        // The dereferenced value may carry a type other than this expression's type; it must be
        // coercible to it.
        final CValue val = genCtxt.dereferenceField(handle, getFieldName(), getType());
        if(!Coercer.canCoerce(val.getType(), getType())) {
            throw new IllegalStateException(Msg.format("Dereferenced field \"{0}\" of type {1} but got type {2}",
                                                       getFieldName(), getType(), val.getType()));
        }
        // Every returned value has this expression's type, whatever type the field actually had.
        return getType().coerceFrom(val);
    }

    @Override
    protected String getStringRepImpl(){
        return ExprUtil.handleExoticIdentifier(getFieldName());
    }

    /**
     * Handles are compared with TupleHandle.equals, which is identity because TupleHandle does not
     * override it. Two references to the same field name on different handles are never equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (o instanceof TupleFieldRef) {
            final TupleFieldRef r = (TupleFieldRef)o;
            return this.handle.equals(r.handle) &&
                this.getFieldName().equals(r.getFieldName());
        } else
            return false;
    }

    /**
     * Caching is consistent because handle and fieldName are final.
     */
    @Override
    public int hashCode() {
        if(computed)
            return hashVal;
        computed = true;
        return hashVal = this.handle.hashCode() ^
            this.getFieldName().hashCode();
    }

    public boolean exprEquals(TypedExpr o) {
        return this.equals(o);
    }
    
    private int hashVal = 0;
    private boolean computed = false;
    
    public int exprHashCode() {
        return this.hashCode();
    }


    @Override
    public TupleFieldRef getInnerFieldReference()
    {
        return this;
    }


    @Override
    public AggregateExpr substitute(TupleHandle handle,
                                 Map<String, AggregateExpr> substitutes) throws ExprException
    {
        // Only a reference on this exact handle instance whose name has a substitute is replaced.
        if (this.getTupleHandle() == handle &&  substitutes.containsKey(Loc.unwrap(this.getName())))
        {
            final AggregateExpr ret = substitutes.get(Loc.unwrap(this.getName()));
            // The substitute instance held in the map is modified in place and returned, not
            // copied. Wrapping its string form keeps the grouping this reference needed in printed
            // output.
            if (this.needsParens())
            {
                ret.setStringRep("(" + ret.getStringRep() + ")");
                ret.setNeedsParens(true);
            }
            return ret;
        }

        return super.substitute(handle, substitutes);
    }

    /**
     * A field reference has no children, so only an empty list is valid and the same instance is
     * returned.
     */
    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException
    {
        assert (children.isEmpty());
        return this;
    }

    public AggregateExpr rewrite(TupleHandle origTupleHandle, TupleHandle newTupleHandle, Map<String,String> fieldNameMap) {
        TupleFieldRef ref = this;
        // References on other handles come back unchanged.
        if(this.getTupleHandle() == origTupleHandle) {
            // An empty map keeps the field name and only moves the reference to the new handle.
            if (Util.isEmpty(fieldNameMap)) {
                ref = new TupleFieldRef(ref.getType(), newTupleHandle, ref.getFieldName());
            } else {
                String mappedFieldName = Util.get(fieldNameMap, ref.getFieldName());
                // A non-empty map with no entry for this field leaves the reference unchanged,
                // still on the original handle.
                if (mappedFieldName != null) {
                    ref = new TupleFieldRef(ref.getType(), newTupleHandle, mappedFieldName);
                }
            }
            // This is logged even when the reference was not replaced.
            Msg.debug2("New handle for {0}, old one was {1}",
                       ref.getTupleHandle(), origTupleHandle);
        }
        return ref;
    }
    
    @Override
    public AggregateExpr rewrite(TupleHandle origTupleHandle, AggregateExpr newExpr) {
        // The reference becomes a member access on the new expression, keeping this field name and
        // location.
        if(this.getTupleHandle() == origTupleHandle) {
            final AggregateExpr substExpr = new BoundMemberReference(
                    getLocation(), newExpr, 
                    LocatedString.wrap(getFieldName(), getLocation()));
            Msg.debug2("New expr {0}, old one was {1}",
                       substExpr, origTupleHandle);
            return substExpr;
        } else {
            return this;
        }
    }
    
    @Override
	public AggregateExpr rewrite(Stream str, Map<TupleHandle, String> ths) throws TypecheckException {
        TupleFieldRef ref = this;

        // If we are in the correct context
        final String streamName = ths.get(this.getTupleHandle());
        if (streamName != null) 
        {
        	// On the stream, the field is looked up under a name mangled from the stream name and
        	// the field name.
        	final String mangledFieldName = AppUtil.mangleFieldName(streamName, this.getFieldName());

        	if (!str.getSchema().hasField(mangledFieldName))
        		throw new TypecheckException(this, Msg.format("Stream {0} is not accessible", streamName, getFieldName()));
        	
        	Schema.Field field;
			try {
				field = str.getSchema().getField(mangledFieldName);
			} catch (TupleException e) {
				throw new TypecheckException(e);
			}

            // The rebuilt reference takes its handle from the stream and its type from the
            // stream's field.
            ref = new TupleFieldRef(str.getTupleHandle(), field);
        } else {
        	Msg.debug("Did not rewrite TupleFieldRef " + this);
        	Msg.debug2("because the streamName was null");
        }
        return ref;
    }
    
	@Override
	public AggregateExpr bindSingle(ExprContext ctxt) throws ExprException {

	    // The first candidate tuple expression that has the variable wins, so the order of the
	    // list decides ambiguous names.
	    List<CTupleExpr> options = ctxt.getTupleExprs(handle);
	    for (CTupleExpr tuple: options) {
	        if (tuple.hasVariable(fieldName))
	            return BoundMemberReference.validateAndCreate(tuple, LocatedString.wrap(fieldName, getLocation()));
	    }
	    // No candidate had the variable, or the handle had no tuple expressions at all.
	    throw new ExprException(getLocation(), MessageFormat.format("Unable to find variable {0}", fieldName));
	}

    private final TupleHandle handle;
    private final String fieldName;
    
}
