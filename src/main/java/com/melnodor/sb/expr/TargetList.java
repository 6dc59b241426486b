package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SemanticValidationException;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.TargetListBuilder.Proxy;
import com.melnodor.sb.expr.TargetListBuilder.QualifierModifier;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.targetlist.TargetFieldChangeIr;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.ir.targetlist.TargetListSectionIr;
import com.melnodor.sb.ir.util.EventFlowXmlConstants;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Action;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Selection;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * This class represents the full set of target fields a user wishes to place
 * in an output tuple.  Could be considered the <b>schema-with-expressions</b>
 * for output tuples.
 * <p>
 * Includes a set of sections that include fields from named qualifiers (
 * <i>qfyr.*</i> and <i>qfyr.field</i>), one section per qualifier, plus a
 * list of additional expressions.  The additional expressions can be
 * manipulated through {@link #includeField(AsTarget, SBExpr)},
 * {@link #setField(AsTarget, SBExpr)}, {@link #replaceField(AsTarget, SBExpr)},
 * {@link #declareField(AsTarget, SBExpr)} or {@link #removeField(AsTarget)}
 * (in the order they were added).
 */
public class TargetList
    implements LocatedItem, EventFlowXmlConstants
{

    /**
     * One statement of the target list. target and action are required, and expr is null for
     * REMOVE.
     */
    public static class ExprAction implements LocatedItem {
        private final SBExpr expr;
        private final Action action;
        private final AsTarget target;
        private ExprAction(SBExpr expr, AsTarget target, Action action)
        {
            assert target != null && action != null;
            this.expr = expr;
            this.action = action;
            this.target = target;
        }
        public SBExpr getExpr() {
            return expr;
        }
        public Action getAction() {
            return action;
        }
        public AsTarget getTarget() {
            return target;
        }
        public Location getLocation() {
            return Location.superSet(expr, target);
        }
        @Override
        public String toString() {
            return Msg.format("{0} ''{1}'' with expr ''{2}''", action, target, expr == null ? null : expr.getStringRep());
        }
    }

    /**
     * Keyed by qualifier name. LinkedHashMap keeps insertion order, so sections bind and are
     * listed in the order their qualifiers were added.
     */
    private final LinkedHashMap<LocatedString, List<ExprAction>> sections =
        new LinkedHashMap<LocatedString, List<ExprAction>>();
    private final List<ExprAction> additionalExprs = new ArrayList<ExprAction>();
    private final Schema goalSchema;

    private final Location location;

    /**
     * Used to name unnamed includes. It is never reset, so names stay unique within one target
     * list.
     */
    private int unnamedCount = 0;

    /**
     * Create a new TargetList at a given location with no goal schema.
     *
     * @param loc  Location for this target list.
     */
    public TargetList(LocatedItem loc) {
        this(loc, null);
    }

    /**
     * Create a new TargetList at a given location with a goal schema.
     *
     * @param loc  Location for this target list.
     * @param schemaTarget  Optional Schema to target. <code>null</code> means
     *                      no target schema is specified.
     */
    public TargetList(LocatedItem loc, Schema schemaTarget)  {
        location = loc.getLocation();
        this.goalSchema = schemaTarget;
    }

    /**
     * Return the star qualifiers of the actions in this target list.
     *
     * @return the top level qualifiers of the bindings in this target list
     */
    public List<LocatedString> getTopLevelQualifiers() {
        List<ExprAction> allActions = getActions();
        List<LocatedString> ret = new ArrayList<LocatedString>();
        for (ExprAction action : allActions) {
            // A null REMOVE expression fails instanceof, so such actions are skipped here.
            if( action.getExpr() instanceof UnboundAs ) {
                UnboundAs unboundStarRule = (UnboundAs) action.getExpr();
                if( unboundStarRule.hasStarQualifier() ) {
                    String qualifierName =  unboundStarRule.getStarQualifier().getStringRep();
                    ret.add( LocatedString.wrap(qualifierName, unboundStarRule) );
                }
            }
        }
        return ret;
    }

    /** Get a printable model of this with all statements in their current state. */
    @Override
    public String toString() {
        // Print the actions in order
        StringBuilder sb = new StringBuilder();
        for (LocatedString qual : sections.keySet()) {
            sb.append(qual).append(" -> [").append(sections.get(qual)).append("]\n");
        }
        sb.append(additionalExprs);
        return sb.toString();
    }

    /**
     * Test if this target list has no sections and no additional expressions.
     *
     * @return true if this is empty, false otherwise.
     */
    public boolean isEmpty() {
        return sections.isEmpty() && additionalExprs.isEmpty();
    }

    /**
     * REMOVE carries no expression; ExprAction.expr stays null.
     */
    public void removeField(AsTarget target) throws ExprException {
        additionalExprs.add(new ExprAction(null, target, Action.REMOVE));
    }

    public void replaceField(AsTarget target, SBExpr expr) throws ExprException {
        additionalExprs.add(new ExprAction(expr.createTargetedExpr(target), target, Action.REPLACE));
    }

    public void includeField(AsTarget target, SBExpr expr) throws ExprException {
        if (target == null) {
            // Example: the first unnamed include becomes "expr_0" and the next "expr_1". Both are
            // located at their expression.
            target = new NamedAsTarget(LocatedString.wrap("expr_" + unnamedCount++, expr.getLocation()));
        }
        additionalExprs.add(new ExprAction(expr.createTargetedExpr(target), target, Action.INCLUDE));
    }

    public void setField(AsTarget target, SBExpr expr) throws ExprException {
        additionalExprs.add(new ExprAction(expr.createTargetedExpr(target), target, Action.SET));
    }

    public void declareField(AsTarget target, SBExpr expr) throws ExprException {
        // The expression is stored as given, without createTargetedExpr, unlike the other field
        // methods.
        additionalExprs.add(new ExprAction(expr, target, Action.DECLARE));
    }

    /**
     * This is the live list, so changes made through it change this target list.
     */
    public List<ExprAction> getAdditionalExprs() {
        return additionalExprs;
    }

    /**
     * Bind all expressions in this model into TargetedSimpleExpr's
     * against the goal Schema, using the ExprContext as the source.
     * Throws an exception on the first error found.
     *
     * @param ctxt  Source context.
     * @return The list of targeted expressions for this model.
     *
     * @throws TypecheckException   The first error found while binding.
     */
    public List<TargetedSimpleExpr> bindSimpleExprs(ExprContext ctxt)
        throws TypecheckException
    {
        return bindSimpleExprs(ctxt, null);
    }

    /**
     * Bind all expressions in this model into TargetedSimpleExpr's
     * against the goal Schema, using the ExprContext as the source.
     * Throws an exception on the first error found.
     *
     * @param ctxt  Source context.
     * @param bindCtxt  Optional context passed on to the binding of the
     *                  output expressions.
     * @return The list of targeted expressions for this model.
     *
     * @throws TypecheckException   The first error found while binding.
     */
    public List<TargetedSimpleExpr> bindSimpleExprs(ExprContext ctxt, BindContext bindCtxt)
        throws TypecheckException
    {
        // Binding runs over everything and collects errors first. Only then is throwFirstError
        // called.
        TypecheckErrors errors = new TypecheckErrors();
        List<TargetedSimpleExpr> ret = bindSimpleExprs(ctxt, bindCtxt, errors);
        errors.throwFirstError();
        return ret;

    }

    /**
     * Bind all expressions in this model into TargetedSimpleExpr's
     * against the goal Schema, using the ExprContext as the source.
     * Aggregate expressions are reported as errors.
     *
     * @param ctxt  Source context.
     * @param bindCtxt  Optional context passed on to the binding of the
     *                  output expressions.
     * @param errors  Place to dump all errors and continue.
     * @return The list of targeted simple expressions from this model.  This
     *   list will not be complete if there are any errors, so checking the
     *   errors parameter for <code>hasErrors()</code> is recommended even
     *   if the list is not empty.
     */
    public List<TargetedSimpleExpr> bindSimpleExprs(ExprContext ctxt, BindContext bindCtxt,
                                                    TypecheckErrors errors)
    {
        List<TargetedSimpleExpr> ret = new ArrayList<TargetedSimpleExpr>();
        List<TargetedExpr> aggExprs = bindExprs(ctxt, bindCtxt, errors);
        for (TargetedExpr agg : aggExprs) {
            if (!agg.isSimpleExpr()) {
                agg.isSimpleExpr();
                // Aggregates are reported and left out of ret, so ret can be shorter than the
                // bound list.
                errors.error(new SemanticValidationException(agg.getLocation(),
                           MessageFormat.format("Expected a simple expression; \"{0}\" is an aggregate expression",
                                                agg.getStringRep())));
            }
            else {
                ret.add( (TargetedSimpleExpr)agg );
            }
        }
        return ret;
    }

    /**
     * Bind all expressions in this model against the goal Schema and check
     * that each of them is a valid aggregate expression.
     *
     * @param ctxt  Source aggregate context.
     * @param bindCtxt  Optional context passed on to the binding of the
     *                  output expressions.
     * @return The list of targeted aggregates for this model.
     *
     * @throws TypecheckException   There was a problem binding the underlying
     *                              expressions, or one is not a valid aggregate.
     */
    public List<TargetedExpr> bindAggregateExprs(AggregateContext ctxt, BindContext bindCtxt)
        throws TypecheckException
    {
        List<TargetedExpr> targetExprs = bindExprs(ctxt, bindCtxt);
        for (TargetedExpr e : targetExprs) {
            // Stops at the first non-aggregate; later expressions are not checked.
            if (! ctxt.isAggregateExpr(e)) {
                throw new ExprException(e, "Not a valid aggregate expression");
            }
        }
        return targetExprs;
    }

    /**
     * Build the TargetListBindingQualifierTracker that would result from binding
     * this target list to the given context.  This will throw an exception for
     * the first conflict that we find.
     */
    public TargetListBindingQualifierTracker buildStateTracker(ExprContext ctxt)
        throws TypecheckException
    {
        TypecheckErrors errors = new TypecheckErrors();
        TargetListBindingQualifierTracker ret = buildStateTracker(ctxt, errors);
        errors.throwFirstError();
        return ret;
    }

    /**
     * Build the TargetListBindingQualifierTracker that would result from binding
     * this target list to the given context.  Conflicts are added to errors.
     */
    public TargetListBindingQualifierTracker buildStateTracker(ExprContext ctxt, TypecheckErrors errors)
    {
        TargetListBindingQualifierTracker state =
            new TargetListBindingQualifierTracker(getLocation(), ctxt, null, null, errors);
        // The output tuple is created before any section is merged into it.
        state.createOutputTuple();
        for (Map.Entry<LocatedString, List<ExprAction>> section : sections.entrySet()) {
            TargetListBindingQualifierTracker subState = new TargetListBindingQualifierTracker(getLocation(), ctxt, null, null, errors);
            subState.registerActions(section.getValue(), section.getKey(), errors);
            // Each section is bound in its own sub-tracker, so sections do not see each other. Any
            // field that two sections both produce is reported when the sub-tracker is merged
            // here, using SubstateConflict.ERROR.
            state.collectSubState(subState, TargetListBindingQualifierTracker.SubstateConflict.ERROR);
        }
        // Additional expressions are registered last, on the merged state. They apply after every
        // section, in the order they were added.
        state.registerActions(additionalExprs, null, errors);
        return state;
    }


    /**
     * Build the targeted expressions against a context and the goal Schema.
     * Throws an exception on the first error found.
     */
    public List<TargetedExpr> bindExprs(ExprContext ctxt, BindContext bindContext)
        throws TypecheckException
    {
        TypecheckErrors errors = new TypecheckErrors();
        List<TargetedExpr> ret = bindExprs(ctxt, bindContext, errors);
        errors.throwFirstError();
        return ret;
    }
    /**
     * Build the targeted expressions against a context and the goal Schema.
     * Errors are added to errors.
     */
    public List<TargetedExpr> bindExprs(ExprContext ctxt, BindContext bindContext,
                                        TypecheckErrors errors)
    {
        TargetListBindingQualifierTracker state = buildStateTracker(ctxt, errors);
        // The goal schema may be null when no output schema was given.
        return state.buildOutputExprs(getLocation(), getGoalSchema(), bindContext);
    }

    @Override
    public Location getLocation() {
        return location;
    }


    /** A class used to build a consistent in memory copy of a TargetList */
    public class BuilderProxy implements Proxy<TypecheckException> {

        public void addExtraExpression(Action action, LocatedString name,
                                       LocatedString expression)
            throws TypecheckException
        {
            AsTarget target = ExprUtil.parseAsTarget(name);
            addAction(additionalExprs, action, target, expression);
        }

        public void addQualifier(LocatedString qualifierName,
                LocatedString prefix, LocatedString suffix,
                Selection selection,
                List<QualifierModifier> rows)
            throws TypecheckException
        {
            List<ExprAction> exprs = new ArrayList<ExprAction>();
            switch (selection) {
            case ALL:
                SBExpr expr = new UnboundStar(new UnboundFieldReference(qualifierName),
                                                       qualifierName.getLocation());
                AsTarget target = new StarTarget(qualifierName, prefix, suffix);
                // An ALL section starts with a star include, so the row modifiers below apply
                // after it. A NONE section holds only its rows.
                exprs.add(new ExprAction(expr.createTargetedExpr(target), target, Action.INCLUDE));
                break;
            case NONE:
                // Nothing to do here
                break;
            default:
                // Unknown selections are a programming error. A RuntimeException is not caught by
                // the TypecheckException handlers in parse.
                throw new RuntimeException( Msg.format("Unknown selection type \"{0}\"",
                                                       selection) );
            }
            for (QualifierModifier m : rows) {
                AsTarget raw = ExprUtil.parseAsTarget( m.getField() );
                AsTarget field = raw.adjustWithPrefixAndSuffix(prefix, suffix);
                LocatedString expr = m.getExpression();
                // Only INCLUDE gets a default. Example: qualifier "in" with row field "x" and no
                // expression becomes "in.x". The target still gets the prefix and suffix while the
                // default uses the raw field name. SET, REPLACE or DECLARE with no expression is
                // rejected in addAction.
                if( m.getAction() == Action.INCLUDE && Util.isEmpty(expr) ) {
                    // Default to a reference to the qualifier's field
                    expr = LocatedString.concat(qualifierName, ".", m.getField());
                }
                addAction(exprs, m.getAction(), field, expr);
            }
            // put replaces any earlier section for the same qualifier but keeps that section's
            // original position in the map. If any row throws above, no section is stored for this
            // qualifier and the actions built so far are dropped.
            sections.put(qualifierName, exprs);
        }


        private void addAction(List<ExprAction> result,
                               Action action,
                               AsTarget field,
                               LocatedString unparsed)
            throws TypecheckException
        {
            SBExpr expr;
            // REMOVE ignores any expression text it is given.
            if(action == Action.REMOVE) {
                //Can have no expression
                expr = null;
            } else {
                //All Other actions must have an expression
                if (Util.isEmpty(unparsed)) {
                    // The error is located at the empty expression so it points where text is
                    // missing.
                    throw new ExprException(unparsed, MessageFormat.format("No expression specified for field \"{0}\"", field.toHumanString()));
                }

                // Parsed unbound, then targeted at the adjusted field.
                expr = ExprUtil.parseUnbound(unparsed)
                    .createTargetedExpr(field);
            }
            switch (action) {
                case REMOVE:
                    result.add(new ExprAction(null, field, Action.REMOVE));
                    break;


                case REPLACE:
                    result.add(new ExprAction(expr, field, Action.REPLACE));
                    break;

                case INCLUDE:
                    result.add(new ExprAction(expr, field, Action.INCLUDE));
                    break;

                case SET:
                    result.add(new ExprAction(expr, field, Action.SET));
                    break;

                case DECLARE:
                    // DECLARE accepts only a NamedAsTarget; wildcard and sub-field targets are
                    // rejected.
                    if (field instanceof NamedAsTarget) {
                        result.add(new ExprAction(expr, field, Action.DECLARE));
                    } else {
                        throw new ExprException(field,
                                                MessageFormat.format("Declare statements can only declare top-level variables not wildcards or sub-fields: {0}",
                                                                     field.toHumanString()));
                    }
                    break;

                //Compile Warnings mean we have missed a case here
                default:
                    throw new RuntimeException("Unsupported action: " + action);
            }
        }
    }

    /** A function object used to rewrite expressions prior to parsing */
    public interface TargetListFieldRewriter {
        LocatedString rewrite(LocatedString name,
                              LocatedString expression);
    }

    /** Returns a new list of this target list's actions: the sections' actions first, then the additional ones */
    public List<ExprAction> getActions() {
        // Order: sections in insertion order, then additional expressions in the order they were
        // added.
        List<ExprAction> ret = new ArrayList<ExprAction>();
        for (List<ExprAction> actions : sections.values()) {
            ret.addAll(actions);
        }
        ret.addAll(additionalExprs);
        return ret;
    }

    /**
     * @return the schema of the output tuple that this TargetList will
     * be compiled to, or null if no output is explicitly declared.
     */
    public Schema getGoalSchema() {
        return goalSchema;
    }

    /**
     * Build a TargetList from its IR form.
     *
     * @param errors  Place to dump all errors and continue.
     * @return the parsed target list.
     */
    public static TargetList parse(final TargetListIr irTargetList,
                                   final Schema goalSchema,
                                   final TypecheckErrors errors)
    {
        return parse(irTargetList, goalSchema, errors, null);
    }

    /**
     * Build a TargetList from its IR form, optionally rewriting the
     * expressions before they are parsed.
     *
     * @param errors  Place to dump all errors and continue.
     * @return the parsed target list.
     */
    public static TargetList parse(final TargetListIr irTargetList,
                                   final Schema goalSchema,
                                   final TypecheckErrors errors,
                                   final TargetListFieldRewriter rewriter)
    {
        final TargetList targetList = new TargetList(irTargetList, goalSchema);

        class XformBuilder extends TargetListBuilder<TypecheckException> {
            @Override
            public List<TypecheckException> buildTargetList(Proxy<TypecheckException> result) {

                // This list shadows the outer errors parameter. It is returned and appended to the
                // caller's errors in parse.
                List<TypecheckException> errors = new ArrayList<TypecheckException>();

                // Each section has its own try, so one bad section is reported without stopping
                // the rest.
                for (TargetListSectionIr section : irTargetList.getFieldSections()) {
                    try {
                        List<TargetFieldChangeIr> fieldChangeList = section.fieldChanges();
                        List<QualifierModifier> modifiers = new ArrayList<QualifierModifier>(fieldChangeList.size());
                        for ( TargetFieldChangeIr delta : fieldChangeList ) {
                            modifiers.add(new QualifierModifier(delta.action().get(),
                                                                delta.fieldName().getLocated(),
                                                                delta.expression().getLocated()));
                        }
                        result.addQualifier(section.name().getLocated(),
                                            section.fieldPrefix().getLocated(),
                                            section.fieldSuffix().getLocated(),
                                            section.selection().getLocated().getValue(),
                                            modifiers);
                    }
                    catch (TypecheckException e) {
                        errors.add(e);
                    }
                }

                Set<LocatedString> declaredFields = new HashSet<LocatedString>();
                Set<String> unHandledFields = new HashSet<String>();
                // With no goal schema this set stays empty, and the rewriter pass below adds
                // nothing.
                if (goalSchema != null) {
                    for (String st : goalSchema.getFieldNames()) {
                        unHandledFields.add(st);
                    }
                }

                for ( TargetFieldChangeIr addExpr : irTargetList.getAdditionalExpressions() ) {
                    AttrString fieldName = addExpr.fieldName();

                    // we don't care if fields are overwritten as they are allowed to do that
                    // but we do care if multiple fields are declared or included as that seems
                    // like user error
                    switch (addExpr.action().get()) {
                        case INCLUDE:
                        case DECLARE:
                            // allow *'s to map to multiple fields
                            if (declaredFields.contains(fieldName.getLocated()) &&
                                !"*".equals(addExpr.fieldName().get().trim())) {
                                errors.add(new TypecheckException(fieldName.getLocated(), "Field named " + fieldName
                                                                                          + " already declared or included."));
                                break;
                            }
                            else {
                                // First sighting is recorded; control then falls through to the
                                // empty default.
                                declaredFields.add(fieldName.getLocated());
                                // fall through
                            }
                        default: // ignore for other actions
                    }

                    try {
                        LocatedString fName = fieldName.getLocated();

                        LocatedString fExpr = addExpr.expression().getLocated();
                        result.addExtraExpression(addExpr.action().get(),
                                                  fName,
                                                  rewriter == null ? fExpr : rewriter.rewrite(fName, fExpr));

                            // A field counts as handled only after addExtraExpression succeeds,
                            // and REMOVE actions count too. A field whose expression failed stays
                            // unhandled, so the rewriter is asked for it again below with a null
                            // expression.
                            unHandledFields.remove(fName.getString());
                    }
                    catch (TypecheckException e) {
                        errors.add(e);
                    }
                }

                // Let the rewriter supply expressions for goal schema fields not set above
                if (rewriter != null) {
                    // One try covers the whole loop, so the first failing rewrite stops the
                    // remaining unhandled fields. HashSet iteration gives these fields no fixed
                    // order.
                    try {
                        for (String st : unHandledFields) {
                            LocatedString fName = LocatedString.wrap(st, irTargetList.getLocation());
                            // A null expression tells the rewriter the user gave none. A null
                            // result leaves the field unset; any other result is added as a SET.
                            LocatedString rewritten = rewriter.rewrite(fName, null);
                            if (rewritten != null) {
                                result.addExtraExpression(Action.SET,
                                                          LocatedString.wrap(st),
                                                          rewritten);
                            }
                        }
                    }
                    catch (TypecheckException e) {
                        errors.add(e);
                    }
                }

                return errors;
            }
        };

        XformBuilder builder = new XformBuilder();
        // BuilderProxy is an inner class, so it writes into this targetList's sections and
        // additional expressions.
        errors.addAll(builder.buildTargetList( targetList.new BuilderProxy() ));

        return targetList;
    }

    /** Get a proxy which creates IR objects in the given TargetListIr */
    public static Proxy<RuntimeException> getIrBuildProxy(final TargetListIr irTargetList) {
        // This proxy stores names and expressions as raw IR without parsing them, so it reports no
        // typecheck errors.
        return new Proxy<RuntimeException>() {
            public void addExtraExpression(Action action,
                                           LocatedString name,
                                           LocatedString expression)
                throws RuntimeException
            {
                irTargetList.getAdditionalExpressions().add(new TargetFieldChangeIr( action,
                                                                                     name,
                                                                                     expression
                                                                                     ));
            }


            public void addQualifier(LocatedString itemName, LocatedString prefix,
                                     LocatedString suffix, Selection selection,
                                     List<QualifierModifier> rows)
                throws RuntimeException
            {
                TargetListSectionIr section =
                    irTargetList.createFieldSection(itemName, Loc.wrap(selection, itemName));

                // These casts require prefix and suffix to be Loc instances at runtime; any other
                // LocatedString throws ClassCastException.
                section.fieldPrefix().set((Loc)prefix);
                section.fieldSuffix().set((Loc)suffix);
                // null rows gives a section with no field changes.
                if (rows != null) {
                    for (QualifierModifier row : rows) {
                        Action action = row.getAction();
                        section.addFieldChange(new TargetFieldChangeIr( action,
                                                                        row.getField(),
                                                                        row.getExpression() ));
                    }
                }
            }
        };
    }

    /**
     * Context container with uses to extract useful values out of the
     * binding process.
     */
    public static class BindContext {
        /**
         * Qualifier names of the enclosing levels. Every pushQualifier must be matched by a
         * popQualifier.
         */
        Stack<String> fieldStack = new Stack<String>();
        Map<String, LocatedItem> fieldMap = new LinkedHashMap<String, LocatedItem>();

        public void pushQualifier(LocatedString field) {
            // Only the name is kept; its location is dropped.
            fieldStack.push(LocatedString.unwrap(field));
        }

        public void popQualifier() {
            fieldStack.pop();
        }

        public void record(LocatedString field, AggregateExpr expr) {
            // The key joins the current qualifier stack with the field. Recording the same key
            // again replaces the location but keeps the first position.
            fieldMap.put(Util.dotSeparate(getNamePrefix(), field), expr.getLocation());

        }

        private String getNamePrefix() {
            return Util.dotSeparate(fieldStack.toArray());
        }


        public Map<String, LocatedItem> getFieldMap() {
            return fieldMap;
        }
    }


}
