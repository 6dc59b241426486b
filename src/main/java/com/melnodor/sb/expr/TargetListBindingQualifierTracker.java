/*
 * Builds the output tuple of a target list by applying INCLUDE, SET, REPLACE, REMOVE and DECLARE
 * statements to an ordered map of named fields. A qualified target descends into child trackers,
 * which are created on demand for tuple-valued fields. A field's existing tuple value is first
 * split into one member reference per field. Star expressions expand into one entry per source
 * field. When all statements are in, buildOutputExprs flattens the map, and every nested tracker
 * below it, into named targeted expressions, optionally matching them to a goal schema. Errors are
 * collected rather than thrown, so one bad statement does not stop the rest.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Action;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Binds the statements of a target list, in order, into the fields of the output tuple: which
 * fields there are, in which order, and the expression of each. "a.b" targets build the nested
 * tuple a through a tracker of its own. DECLAREd names are variables the later statements can
 * read, not output fields.
 */
public class TargetListBindingQualifierTracker {

    /** What merging a sub-state does with a field both states have. */
    public enum SubstateConflict {
        /** report an error */
        ERROR,
        /** keep the sub-state's expression */
        REPLACE
    }

    /** An output field: an expression, or a nested tuple being built. */
    private static final class Entry {
        final LocatedString name;
        /**
         * At most one of expr and nested is used at a time. nested() clears expr when it creates
         * the child tracker, put() clears nested when it stores an expression, and value() checks
         * nested first.
         */
        AggregateExpr expr;
        TargetListBindingQualifierTracker nested;

        Entry(LocatedString name, AggregateExpr expr) {
            this.name = name;
            this.expr = expr;
        }
    }

    private final Location location;
    private final ExprContext ctxt;
    private final LocatedString name;
    private final TargetListBindingQualifierTracker parent;
    private final TypecheckErrors errors;
    /**
     * Insertion order is the output order when there is no goal schema. Storing a new value under
     * an existing key keeps that key's position.
     */
    private final Map<String, Entry> fields = new LinkedHashMap<String, Entry>();
    private boolean outputTuple;

    /**
     * @param ctxt where the expressions are bound
     * @param name the field of the parent this tracker builds (null at the top)
     * @param parent the tracker of the enclosing tuple (null at the top)
     * @param errors where errors go
     */
    public TargetListBindingQualifierTracker(Location location, ExprContext ctxt, LocatedString name,
            TargetListBindingQualifierTracker parent, TypecheckErrors errors) {
        this.location = location;
        // declarations go to a context of this target list only (of the same kind: aggregate or not)
        this.ctxt = parent == null ? ctxt.createChidContext(ctxt.isPreCtxt(), true, true) : ctxt;
        this.name = name;
        this.parent = parent;
        this.errors = errors;
    }

    /** Marks this tracker as the one of the output tuple itself. */
    public void createOutputTuple() {
        outputTuple = true;
    }

    /** Applies the statements in order; a statement in error is reported and skipped. */
    public void registerActions(List<TargetList.ExprAction> actions, LocatedString qualifier, TypecheckErrors errs) {
        for (TargetList.ExprAction a : actions) {
            try {
                apply(a.getAction(), a.getTarget(), a.getExpr());
            } catch (TypecheckException e) {
                (errs != null ? errs : errors).error(e);
            }
        }
    }

    private void apply(Action action, AsTarget target, SBExpr expr) throws TypecheckException {
        // Each qualifier step moves down one nested tracker and applies the rest of the target
        // there, so one statement touches only one level at a time.
        if (target instanceof QualifiedAsTarget) {
            QualifiedAsTarget q = (QualifiedAsTarget) target;
            nested(q.getQualifier()).apply(action, q.getRest(), expr);
            return;
        }
        // REMOVE is handled before any binding, so its expression is never bound.
        if (action == Action.REMOVE) {
            remove(target);
            return;
        }
        // A star on either side expands into many fields. Each field then goes through put with
        // the same action, so INCLUDE reports a clash for every expanded name that already exists.
        if (expr != null && (expr.isStarExpr() || target instanceof StarTarget)) {
            for (Entry e : expandStar(expr, target)) {
                put(action, e.name, e.expr);
            }
            return;
        }
        // Stripping an AS wrapper stores the bare expression, so the output name comes only from
        // the field map and is applied once in target().
        AggregateExpr bound = unwrap(expr.bindSingle(ctxt));
        // Without a named target, the field takes the expression's own name; "x + 1" with no AS
        // gets whatever name binding gave it.
        LocatedString fieldName = target instanceof NamedAsTarget ? ((NamedAsTarget) target).getName()
                : LocatedString.wrap(bound.getNameString(), target);
        if (action == Action.DECLARE) {
            if (!(bound instanceof CExpr)) {
                throw new ExprException(bound, Msg.format("\"{0}\" cannot be declared: it is an aggregate", bound.getStringRep()));
            }
            // Declared names go into the shared context as variables and never into fields. Only
            // non-aggregate expressions are accepted.
            ctxt.addVariable(fieldName.getString(), (CExpr) bound);
            return;
        }
        put(action, fieldName, bound);
    }

    private static AggregateExpr unwrap(AggregateExpr e) {
        return e instanceof TargetedExpr ? ((TargetedExpr) e).getExpr() : e;
    }

    private void put(Action action, LocatedString fieldName, AggregateExpr expr) throws ExprException {
        String n = fieldName.getString();
        Entry old = fields.get(n);
        // INCLUDE demands a new name, REPLACE demands an existing one, and SET accepts either.
        // With a field "a" present, INCLUDE a fails, REPLACE a and SET a overwrite it, and REPLACE
        // z fails.
        switch (action) {
        case INCLUDE:
            if (old != null) {
                throw new ExprException(fieldName, Msg.format("Field \"{0}\" is already in the output", n));
            }
            fields.put(n, new Entry(fieldName, expr));
            break;
        case REPLACE:
            if (old == null) {
                throw new ExprException(fieldName, Msg.format("There is no field \"{0}\" to replace", n));
            }
            old.expr = expr;
            // Overwriting a field that had become a nested tuple discards the nested tracker, so
            // the new expression wins over earlier "a.b" statements.
            old.nested = null;
            break;
        case SET:
        default:
            if (old == null) {
                fields.put(n, new Entry(fieldName, expr));
            } else {
                old.expr = expr;
                old.nested = null;
            }
            break;
        }
    }

    private void remove(AsTarget target) throws ExprException {
        // A star target clears every field, including nested tuples, without error even when the
        // map is already empty.
        if (target instanceof StarTarget) {
            fields.clear();
            return;
        }
        LocatedString n = ((NamedAsTarget) target).getName();
        if (fields.remove(n.getString()) == null) {
            throw new ExprException(n, Msg.format("There is no field \"{0}\" to remove", n.getString()));
        }
    }

    /** The tracker of the nested tuple field, made from the field's present value if there is one. */
    private TargetListBindingQualifierTracker nested(LocatedString field) throws ExprException {
        // A missing field gets a placeholder entry at the end of the map, so "a.b" with no prior
        // "a" creates tuple field "a" in that position.
        Entry e = fields.get(field.getString());
        if (e == null) {
            e = new Entry(field, null);
            fields.put(field.getString(), e);
        }
        if (e.nested == null) {
            TargetListBindingQualifierTracker t = new TargetListBindingQualifierTracker(location, ctxt, field, this, errors);
            // An existing tuple value is split into member references, so changing one subfield
            // keeps the others. If "a" has fields x and y, SET a.x leaves the child holding x, now
            // replaced, and y as a.y.
            if (e.expr != null) {
                if (!(e.expr.getType() instanceof CTupleType)) {
                    throw new ExprException(field, Msg.format("Field \"{0}\" is not a tuple", field.getString()));
                }
                for (Schema.Field f : ((CTupleType) e.expr.getType()).getSchema().getFields()) {
                    LocatedString fn = LocatedString.wrap(f.getName(), field);
                    t.fields.put(f.getName(), new Entry(fn, BoundMemberReference.validateAndCreate(e.expr, fn)));
                }
            }
            e.nested = t;
            // From here on the field's value is rebuilt from the child tracker by value().
            e.expr = null;
        }
        return e.nested;
    }

    /** The fields a "*" or "q.*" expression stands for, named as the target says. */
    private List<Entry> expandStar(SBExpr expr, AsTarget target) throws ExprException {
        // An AS around a star takes the star's qualifier. An AS around anything else, used with a
        // star target, treats the inner expression itself as the tuple to expand.
        SBExpr qualifier = null;
        if (expr instanceof UnboundAs) {
            SBExpr inner = ((UnboundAs) expr).getExpr();
            qualifier = inner instanceof UnboundStar ? ((UnboundAs) expr).getStarQualifier() : inner;
        } else if (expr instanceof UnboundStar) {
            qualifier = ((UnboundStar) expr).getStarQualifier();
        }
        List<Entry> ret = new ArrayList<Entry>();
        // A bare star, or a star whose qualifier is a top-level input name, expands from the
        // context's tuple variables. Any other qualifier is bound as an expression below.
        if (qualifier == null || (qualifier instanceof UnboundFieldReference
                && ctxt.getTopLevelNames().contains(((UnboundFieldReference) qualifier).getFieldName().getString()))) {
            List<String> quals = new ArrayList<String>();
            if (qualifier == null) {
                quals.addAll(ctxt.getTopLevelNames());
                // a bare * is the fields of the inputs, not the metadata of a table or function
                quals.remove("metadata");
            } else {
                quals.add(((UnboundFieldReference) qualifier).getFieldName().getString());
            }
            for (String q : quals) {
                for (String f : ctxt.getTupleVariables(q)) {
                    CExpr v = ctxt.getVariable(LocatedString.wrap(q, expr), LocatedString.wrap(f, expr));
                    // The same name with an equal expression from another input is added once. The
                    // same name with a different expression is kept twice, and put then decides
                    // whether that is an error.
                    if (!containsSame(ret, f, v)) {
                        ret.add(new Entry(starName(target, f, expr), v));
                    }
                }
            }
            return ret;
        }
        AggregateExpr tuple = unwrap(qualifier.bindSingle(ctxt));
        // Only a tuple-typed qualifier can be expanded; its schema order fixes the order of the
        // new fields.
        if (!(tuple.getType() instanceof CTupleType)) {
            throw new ExprException(expr, Msg.format("\"{0}\" is not a tuple", qualifier.getStringRep()));
        }
        for (Schema.Field f : ((CTupleType) tuple.getType()).getSchema().getFields()) {
            ret.add(new Entry(starName(target, f.getName(), expr),
                    BoundMemberReference.validateAndCreate(tuple, LocatedString.wrap(f.getName(), expr))));
        }
        return ret;
    }

    private static boolean containsSame(List<Entry> entries, String field, AggregateExpr v) {
        for (Entry e : entries) {
            // Equality uses exprEquals, so two separately bound references to the same variable
            // count as the same field.
            if (e.name.getString().equals(field) && e.expr.exprEquals(v)) {
                return true;
            }
        }
        return false;
    }

    private static LocatedString starName(AsTarget target, String field, SBExpr where) {
        String n = target instanceof StarTarget ? ((StarTarget) target).apply(field) : field;
        return LocatedString.wrap(n, where);
    }

    /** Adds the fields of the sub-state after the fields of this one. */
    public void collectSubState(TargetListBindingQualifierTracker sub, SubstateConflict conflict) {
        for (Map.Entry<String, Entry> e : sub.fields.entrySet()) {
            // Under ERROR, the existing field is kept and the duplicate is reported. Under
            // REPLACE, the sub-state's entry replaces it in place.
            if (fields.containsKey(e.getKey()) && conflict == SubstateConflict.ERROR) {
                errors.error(e.getValue().name, Msg.format("Field \"{0}\" is produced twice", e.getKey()));
                continue;
            }
            fields.put(e.getKey(), e.getValue());
        }
    }

    /**
     * The output fields as targeted expressions: in the order of the goal schema (coerced to its
     * types) when there is one, else in the order they were added.
     */
    public List<TargetedExpr> buildOutputExprs(Location loc, Schema goalSchema, TargetList.BindContext bindContext) {
        List<TargetedExpr> ret = new ArrayList<TargetedExpr>();
        // Without a goal schema, fields come out as they are, in map order.
        if (goalSchema == null) {
            for (Entry e : fields.values()) {
                TargetedExpr t = target(e.name, value(e, bindContext), bindContext);
                if (t != null) {
                    ret.add(t);
                }
            }
            return ret;
        }
        for (String n : fields.keySet()) {
            // Fields missing from the goal schema are reported and left out of the output. Nothing
            // else is affected.
            if (goalSchema.getFieldIndex(n) < 0) {
                errors.error(fields.get(n).name, Msg.format("Field \"{0}\" is not in the output schema {1}", n,
                        goalSchema.toHumanString()));
            }
        }
        for (Schema.Field f : goalSchema.getFields()) {
            Entry e = fields.get(f.getName());
            CType type = CUtil.toCType(f);
            LocatedString n = LocatedString.wrap(f.getName(), e == null ? loc : e.name);
            // A goal field no statement produced gets a null of the goal type. For a goal (a int,
            // b string) with only b set, a becomes a null int.
            AggregateExpr v = e == null ? type.createNullValue() : value(e, bindContext);
            if (v == null) {
                continue;
            }
            // A field whose type cannot be coerced is reported and dropped, and the remaining
            // fields are still built.
            if (!Coercer.canCoerce(v.getType(), type)) {
                errors.error(n, Msg.format("Field \"{0}\" of the output schema has type {1}; the expression \"{2}\" has type {3}",
                        f.getName(), type, v.getStringRep(), v.getType()));
                continue;
            }
            TargetedExpr t = target(n, Coercer.coerce(v, type), bindContext);
            if (t != null) {
                ret.add(t);
            }
        }
        return ret;
    }

    private AggregateExpr value(Entry e, TargetList.BindContext bindContext) {
        if (e.nested == null) {
            return e.expr;
        }
        // Pushing the field name around the nested build means the records made for subfields are
        // made under this field's qualifier. The pop must follow the push.
        if (bindContext != null) {
            bindContext.pushQualifier(e.name);
        }
        // The nested tuple is built without a goal schema; its fields keep the child tracker's
        // order.
        List<TargetedExpr> parts = e.nested.buildOutputExprs(location, null, bindContext);
        if (bindContext != null) {
            bindContext.popQualifier();
        }
        List<Schema.Field> sf = new ArrayList<Schema.Field>();
        List<AggregateExpr> exprs = new ArrayList<AggregateExpr>();
        for (TargetedExpr p : parts) {
            // The tuple's schema is derived from the built parts, so fields dropped for errors are
            // absent from both the schema and the values.
            sf.add(new Schema.Field(p.getNameString(), p.getType().createCompleteDataType()));
            exprs.add(p.getExpr());
        }
        return new CTupleExpr(e.name.getLocation(), e.name, new Schema(null, sf), exprs);
    }

    private TargetedExpr target(LocatedString n, AggregateExpr v, TargetList.BindContext bindContext) {
        // A null value comes from an earlier failure and produces no output. Callers skip the
        // null.
        if (v == null) {
            return null;
        }
        try {
            if (bindContext != null) {
                bindContext.record(n, v);
            }
            // Any target the expression already had is replaced by the field's name. A failure
            // here is reported, and the field is omitted.
            return v.unconditionallyCreateTargetedExpr(new NamedAsTarget(n));
        } catch (ExprException ex) {
            errors.error(ex);
            return null;
        }
    }

    @Override
    public String toString() {
        // Labels the tracker as output, section (the top without a name) or its field name,
        // followed by its field names in order.
        return (outputTuple ? "output" : name == null ? "section" : name.getString()) + fields.keySet();
    }
}
