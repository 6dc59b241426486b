/*
 * Coerces one child expression to a target type. It keeps the coercion options and the captured
 * schema map so that nested and captured fields can be mapped. At code generation this goes
 * through the type's fieldMap. At runtime evaluation it goes through coerceDynamically instead.
 * Equality compares type, child, options and map, and the hash code is computed once and cached.
 */
package com.melnodor.sb.expr.mapper;

import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.CCoercedExpr;
import com.melnodor.sb.expr.type.CType;
import com.google.common.base.Objects;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.List;
import java.util.Set;

/**
 * A {@link CCoercedExpr} that is created by {@link FieldMapStrategy}.
 * 
 * @see FieldMapStrategy
 */
public class FieldMappedExpr extends CCoercedExpr {
    private final Set<SchemaUtil.CoercionOptions> options;
    private final CapturedSchemas schemaMap;

    public FieldMappedExpr(Location loc, CType type, CExpr child,
            Set<SchemaUtil.CoercionOptions> options, CapturedSchemas schemaMap) {
        super(loc, type, child);
        this.options = options;
        this.schemaMap = schemaMap;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        // The child is calculated first, then the target type maps that value using the options
        // and captured schemas.
        return getType().fieldMap(getOnlyChild().calculate(genCtxt), options, schemaMap, genCtxt);
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
            throws ExprException {
        // Only the first new child is used; the copy keeps this type, location, options and map.
        return new FieldMappedExpr(getLocation(), getType(), (CExpr) children.get(0), options,
                schemaMap);
    }

    @Override
    protected String getStringRepImpl() {
        // Uses the child's text unchanged, so the mapping leaves no trace in the string form.
        return getOnlyChild().getStringRep();
    }

    @Override
    public boolean exprEquals(TypedExpr o) {
        // Two mapped expressions are equal when type, child, options and capture schema map are equal.
        if (o instanceof FieldMappedExpr) {
            FieldMappedExpr e = (FieldMappedExpr) o;
            return Objects.equal(getType(), e.getType())
                    && Objects.equal(getOnlyChild(), e.getOnlyChild())
                    && Objects.equal(options, e.options)
                    && Objects.equal(schemaMap, e.schemaMap);
        }
        return false;
    }

    private int hashVal = 0;
    /**
     * Tracks caching separately from hashVal, so a hash that happens to be 0 is still reused.
     */
    private boolean computed = false;

    @Override
    public int exprHashCode() {
        if (computed) {
            return hashVal;
        }
        computed = true;
        // The superclass hash is computed on the first call and returned unchanged on later calls.
        return hashVal = super.exprHashCode();
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
        Object o = getOnlyChild().getCurrentValue(env);
        // A null child value is passed through without coercion.
        if(o == null) {
            return null;
        }
        CType childType = getOnlyChild().getType();
        // With assertions enabled, the child's data type must be one of the supported literal
        // types before dynamic coercion.
        assert(CValue.SUPPORTED_LITERALS.contains(childType.getDataType()));
        return getType().coerceDynamically(o, childType, getLocation());
    }
}
