/*
 * Resolves and evaluates a field access on a tuple-valued expression. validateAndCreate is the
 * checked entry point: it reuses a tuple literal's own field expression, and it rejects non-tuples
 * and unknown fields before the constructor runs, because the constructor's type lookup casts and
 * indexes without checks. The value is produced in two ways. calculateImpl emits generated code
 * into a GenerationContext, and calculateCurrentValue reads the field from the live Tuple. Both
 * give null for a null tuple.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.List;

/**
 * "tuple.field": a field of a tuple-valued expression; null when the tuple is null.
 */
public class BoundMemberReference extends CExpr {

    private final LocatedString member;

    public BoundMemberReference(Location loc, AggregateExpr tuple, LocatedString member) {
        super(loc, fieldType(tuple, member), tuple);
        this.member = member;
    }

    private static CType fieldType(AggregateExpr tuple, LocatedString member) {
        // The type is cast and the index used without checks, so a non-tuple type or an unknown
        // field (negative index) fails here; callers must validate first, as validateAndCreate
        // does.
        Schema s = ((CTupleType) tuple.getType()).getSchema();
        return CUtil.toCType(s.getFields()[s.getFieldIndex(member.getString())]);
    }

    /**
     * The field member of the tuple expression: the field's own expression for a tuple literal,
     * else a member reference.
     */
    public static CExpr validateAndCreate(AggregateExpr tuple, LocatedString member) throws ExprException {
        // The expression is unwrapped so that a tuple literal behind a wrapper is still
        // recognised; the literal's field is reused only when that field is a CExpr.
        AggregateExpr t = tuple.getUnwrappedVersion();
        if (t instanceof CTupleExpr && ((CTupleExpr) t).hasVariable(member.getString())
                && ((CTupleExpr) t).findVariable(member.getString()) instanceof CExpr) {
            return (CExpr) ((CTupleExpr) t).findVariable(member.getString());
        }
        // This check comes before the schema lookup because the lookup casts the type to
        // CTupleType.
        if (!(tuple.getType() instanceof CTupleType)) {
            throw new ExprException(member, Msg.format("\"{0}\" is not a tuple, it has no field {1}",
                    tuple.getStringRep(), member.getString()));
        }
        Schema s = ((CTupleType) tuple.getType()).getSchema();
        if (s.getFieldIndex(member.getString()) < 0) {
            throw new ExprException(member, Msg.format("The tuple \"{0}\" has no field {1}", tuple.getStringRep(),
                    member.getString()));
        }
        // The location spans both the tuple expression and the member name.
        return new BoundMemberReference(Location.superSet(tuple, member), tuple, member);
    }

    public LocatedString getMember() {
        return member;
    }

    @Override
    public LocatedString getName() {
        return member;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        CValue tuple = getOnlyChild().calculate(genCtxt);
        CTupleType type = (CTupleType) tuple.getType();
        Schema.Field f = type.getSchema().getField(type.getSchema().getFieldIndex(member.getString()));
        // The result variable is declared first, then an if on the tuple's null state is emitted:
        // the null branch marks the result null, and the else branch stores the field's sub-value,
        // coerced to this expression's type.
        CVarDecl ret = new CVarDecl(getLocation(), getType());
        ret.add(genCtxt);
        GenerationContext isNull = genCtxt.startIf(tuple.nullExpr());
        ret.setNull(isNull);
        GenerationContext notNull = isNull.addElse();
        ret.assignFrom(notNull, getType().coerceFrom(type.createSubValue(tuple, f)));
        notNull.endIf();
        return ret;
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
        Object t = getOnlyChild().getCurrentValue(env);
        if (t == null) {
            return null;
        }
        try {
            // The runtime tuple is read by field name; a TupleException from that lookup is
            // rethrown as an EvalException.
            return getType().fromMethodCallObject(((com.melnodor.sb.Tuple) t).getField(member.getString()));
        } catch (com.melnodor.sb.TupleException e) {
            throw new EvalException(e);
        }
    }

    @Override
    public boolean isPurelyFunctional() {
        return getOnlyChild().isPurelyFunctional();
    }

    @Override
    public double getPrecedence() {
        return 110.0;
    }

    @Override
    protected String getStringRepImpl() {
        AggregateExpr t = getOnlyChild();
        // A tuple expression with lower precedence than 110 is wrapped in parentheses before the
        // dot, so the printed form keeps the original grouping.
        String base = t.getPrecedence() < getPrecedence() ? "(" + t.getStringRep() + ")" : t.getStringRep();
        return base + "." + ExprUtil.handleExoticIdentifier(member.getString());
    }

    @Override
    public boolean exprEquals(TypedExpr o) {
        // Member names are compared as strings, so their locations do not affect equality.
        return super.exprEquals(o) && ((BoundMemberReference) o).member.getString().equals(member.getString());
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // The copy goes through validateAndCreate, so a new child that is a tuple literal, or that
        // lacks the field, is handled exactly as it is on creation.
        return validateAndCreate(children.get(0), member);
    }
}
