package com.melnodor.sb.eventflow;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CTupleExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TupleItemFactory;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.ir.builder.TargetListIrBuilder;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.parameters.IterateParamsIr;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.ir.util.EventFlowXmlConstants;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.typecheck.IterateOpTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

@TypeChecker("iterate")
public class IterateOpTypechecker extends OpTypechecker {
    public static final String TYPE_NAME = "iterate";
    public static final String EACH_ITEM_NAME = "each";
    public static final String EACH_ITEM_INDEX_NAME = "index";
    public static final String EACH_ITEM_ELEMENT_NAME = "element";
    public static final String EACH_ITEM_LIST_NAME = "sourcelist";
    /**
     * Resolves to "each.element"; checkUpgrade uses it as the expression that an upgraded
     * iterate-name field reads.
     */
    public static final String EACH_ITEM_ELEMENT_COMPOSITE_NAME = EACH_ITEM_NAME + "." + EACH_ITEM_ELEMENT_NAME;

    /**
     * Creates an instance variable in the given ExprContext for the Iterator.  Returns the instance
     * variable's TupleHandle.
     *
     * @param tupleHandleDebug
     *            The name of the operator, used for debugging.
     * @param exprCtxt
     *            The ExprContext to inject the variable into.
     * @param listExpr
     *            The source list CExpr.
     * @param iterateExpr
     *            The EventFlow Version of the list expression.
     * @param instanceVariableName
     *            The name of the instance variable to create and inject, or null for none.
     * @return The TupleHandle of the new instance variable.
     * @throws TypecheckException
     */
    public static TupleHandle injectEachItemIntoExprContext(String tupleHandleDebug, ExprContext exprCtxt, CExpr listExpr, String iterateExpr, String instanceVariableName) throws TypecheckException{
        // The CListType cast below relies on this check having passed.
        if (!listExpr.getType().isList()) {
            throw new TypecheckException(listExpr.getLocation(), Messages.getString("App.Operator.Iterator.IterateExpressionList", iterateExpr));
        }

        CListType lType = (CListType) listExpr.getType();

        // If there is already a variable named "each", we can just build off that one.
        // This is to allow iterate operators of iterate operators.
        CExpr eachItemExpr = null;
        try {
            // A missing variable is not an error here; it just leaves eachItemExpr null so a fresh
            // "each" tuple is built.
            eachItemExpr = exprCtxt.getVariable(LocatedString.wrap(EACH_ITEM_NAME));
        } catch (ExprContext.MissingVariableException e) {
        }

        TupleHandle th;
        // Reusing the outer handle means the outer schema is kept. In this branch
        // instanceVariableName is not applied and no new fields are added for this listExpr.
        if (eachItemExpr != null) {
            // Wrapped in two CTupleExprs, get the inner one.
            CTupleExpr cte = (CTupleExpr)eachItemExpr.getChildrenArray()[0];
            // Referenced directly by a TupleFieldRef, get that.
            TupleFieldRef tfr = (TupleFieldRef)cte.getChildrenArray()[0];
            // Use the TupleHandle we already made for the old "each".
            th = tfr.getTupleHandle();
        } else { // No parent "each" found, we need to make things up from scratch here.
            Schema s;

            // A null, empty or "element" name yields three fields: sourcelist, element, index. Any
            // other name, e.g. "trade", adds a fourth field of the element type before index:
            // sourcelist, element, trade, index.
            if (instanceVariableName == null || instanceVariableName.equals("") || instanceVariableName.equals(EACH_ITEM_ELEMENT_NAME)) {
                // [off] Declare line formatting
                s = new Schema(null, new Schema.Field[]{
                    lType.toField(Util.forceValidIdentifier(EACH_ITEM_LIST_NAME)),
                    lType.getElementType().toField(Util.forceValidIdentifier(EACH_ITEM_ELEMENT_NAME)),
                    CType.INT.toField(Util.forceValidIdentifier(EACH_ITEM_INDEX_NAME))
                });
                // [on]
            } else {
                // [off] Declare line formatting
                s = new Schema(null, new Schema.Field[] {
                    lType.toField(Util.forceValidIdentifier(EACH_ITEM_LIST_NAME)),
                    lType.getElementType().toField(Util.forceValidIdentifier(EACH_ITEM_ELEMENT_NAME)),
                    lType.getElementType().toField(Util.forceValidIdentifier(instanceVariableName)),
                    CType.INT.toField(Util.forceValidIdentifier(EACH_ITEM_INDEX_NAME))
                });
                // [on]
            }

            TupleItem item = TupleItemFactory.create(s, tupleHandleDebug);

            // Registering under "each" lets later expressions write each.element or each.index,
            // and lets a nested iterate find it at the lookup above.
            exprCtxt.addFieldReferences(EACH_ITEM_NAME, item);
            th = item.getTupleHandle();
        }

        return th;
    }

    @Override
    public TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        requireInputs(1);
        requireOutputs(1);

        IterateParamsIr params = (IterateParamsIr) ctxt.getOperatorIr().getOpParams();

        ValidateRequiredVisitorIr.validate(getErrors(), params );

        // Represents the each item in sourcelist.
        TupleHandle item = null;
        // The source list CExpr.
        CExpr listExpr = null;
        // The boolean iterate condition IEExpr represented as an AggregateExpr.
        AggregateExpr parsedIterateCond = null;
        // True if the iterate condition was parsed as an aggregate.
        boolean isConditionAggregate = false;
        // The boolean iterate where IEExpr represented as a CExpr.
        CExpr parsedIterateWhere = null;
        // The optional TargetList object representing the operator's targetList.
        TargetList targetList = null;
        // The list of evaluated targetList simple exprs.
        CExprList targetListExprs = null;
        // The composite output schema if targetList is evaluated.
        Schema targetListSchema = null;

        // A catchall for internal parsing errors.
        try {

            // The ExprContext to compile expressions in.
            ExprContext exprCtxt = ctxt.newExprContextForInput(0, "input");

            // Keeps the first parse failure so that, if the aggregate retry also fails, the user
            // sees this error rather than the retry's.
            ExprException iterateCondParseException = null;

            // Set only when the aggregate retry fails too; that is what triggers rethrowing the
            // first exception.
            boolean didConditionParsingFailed = false;

            try {
                // Gets parsed for type inference in the injection process.
                listExpr = exprCtxt.parse(params.iterateExpr().getLocated());
                // Inject the item so that it can be used in the iterateCond expression.
                item = injectEachItemIntoExprContext(ctxt.getName().getValue(), exprCtxt, listExpr, params.iterateExpr().getLocated().toString(), null);
                // Try and parse the iterate condition, which might now compile if the list expression references something like input.
                parsedIterateCond = getTrueIfEmptyExpr(params.iterateCond().getLocated(), exprCtxt);
            } catch(ExprException e) {
                // It didn't compile, preserve the exception in case more fancy parsing due to aggregates fails.
                iterateCondParseException = e;
            } catch(TypecheckException e) {
                // A TypecheckException, such as a non-list iterate expression, is recorded but
                // does not start the aggregate retry, so item and parsedIterateCond stay null.
                getErrors().error(e);
            }

            // First parse attempt failed.
            if (iterateCondParseException != null) {
                // Try again with an aggregate context that allows the next layer of awesomeness.
                AggregateContext aggCtxt = ctxt.newAggrExprContextForInput(0, "input");
                // From here on, the where clause and the target list also parse in the aggregate
                // context.
                exprCtxt = aggCtxt;

                // Parse failed, dynamic variables (such as _now) should be marked constant.
                aggCtxt.markDynamicVariablesConstant();

                // As with dynamic variables, input field references are marked constant in this
                // retry context.
                aggCtxt.markFieldReferencesConstant(ctxt.getInputTupleItem(0));

                // This parse sits outside the inner try, so an ExprException here goes straight to
                // the outer catch and the rest of typechecking is skipped.
                listExpr = exprCtxt.parse(params.iterateExpr().getLocated());

                try {
                    // Inject the item so that it can be used in the iterateCond expression.
                    item = injectEachItemIntoExprContext(ctxt.getName().getValue(), exprCtxt, listExpr, params.iterateExpr().getLocated().toString(), null);
                    // The iterateExpr is now compiled, with the magic of aggregate contexts, let's try again with the condition.
                    parsedIterateCond = aggCtxt.parseAggregate(params.iterateCond().getLocated());
                    // It parsed, so no exception neccisary.
                    iterateCondParseException = null;
                    // It's an aggregate.
                    isConditionAggregate = true;
                } catch(ExprException e) {
                    // Doesn't compile even, return the ORIGINAL exception, otherwise we're very confusing.
                    didConditionParsingFailed = true;
                } catch(TypecheckException e) {
                    getErrors().error(e);
                }
            }

            if(didConditionParsingFailed){
                // The rethrown first exception lands in the outer catch and is recorded there. If
                // the retry instead ended with a TypecheckException, this is skipped and the null
                // condition is reported just below.
                throw iterateCondParseException;
            }

            // A null condition, from any failed parse above, counts as a non-boolean condition
            // here.
            boolean isIterateCondOK = errorIfTrue(parsedIterateCond == null ? true : !Coercer.canCoerce(parsedIterateCond.getType(), CType.BOOL), parsedIterateCond, Messages.getString("ExpressionMustBeBoolean"), params.iterateCond().getLocated());

            // Predicate for selecting items in the list.
            parsedIterateWhere = getTrueIfEmptyExpr(params.iterateWhere().getLocated(), exprCtxt);

            // An empty where clause has already become the literal true, so only a user-written
            // predicate can fail this.
            boolean isIterateWhereOK = errorIfTrue(!Coercer.canCoerce(parsedIterateWhere.getType(), CType.BOOL), parsedIterateWhere, Messages.getString("ExpressionMustBeBoolean"), params.iterateWhere().getLocated());

            // A null listExpr passes this check; only a parsed non-list type is reported here.
            boolean isIterateExprOK = errorIfTrue(listExpr != null && !listExpr.getType().isList(), params.iterateExpr().getLocated(), Messages.getString("CannotCoerceType1ToType2"), params.iterateExpr().getLocated(), listExpr != null ? listExpr.getType() : "<no type>", "a list");

            // If the conditional isn't going to parse, there's probably a problem with the listExpr, which also means the interior item will be null.
            // So again disengage all the parsing.
            if(isIterateCondOK && isIterateExprOK && isIterateWhereOK) {
                // The requested schema of the operator, by way of previous upgrades.
                Schema goalSchema = params.getTargetList().goalSchema().getSchema(ctxt.getSchemaProvider());

                // Generator for the targetList field Exprs.
                TargetListIr targetListIr = params.getTargetList();

                // Update the XML to what the new parameters would be before parsing.
                checkUpgrade(params, ctxt.getInputSchema(0), getErrors());

                // Do the parse into a list of simple TargetedExprs.
                targetList = TargetList.parse(targetListIr, goalSchema, getErrors());

                // Parse the named columns into IEExprs and map them into a list of TargetedExprs.
                List<TargetedSimpleExpr> outputExprs = bindSimpleTargetList(targetList, exprCtxt, getErrors());

                // Null means no target list or failed binding. The expression list is then empty
                // and targetListSchema stays null.
                if (outputExprs != null) {
                    // Wrap the list.
                    targetListExprs = new CExprList(outputExprs);
                    // The final targetSchema.
                    try {
                        targetListSchema = ExprUtil.schemaFor(outputExprs, false);
                    } catch (ApplicationValidationException e) {
                        // A schema failure leaves targetListSchema null but keeps the bound
                        // expressions.
                        getErrors().error(e);
                    }
                } else {
                    // No target list, leave one empty.
                    targetListExprs = new CExprList();
                }
            }
        } catch (ExprException e) {
            // Any ExprException, including the rethrown first parse failure, ends up here. The
            // info below is still built from whatever was computed before it.
            getErrors().error(e);
        }

        // This is reached on every path, so any of these arguments may be null when errors were
        // recorded.
        return new IterateOpTypecheckInfo(targetListSchema, listExpr, parsedIterateCond, isConditionAggregate, parsedIterateWhere, item, targetList, targetListExprs, null, params.getAttrStorageMethod().get(), params.multiplicity().parallelRegionQueueStorageMethod().get());
    }

    /**
     * Returns the expression for the given parameter string.  If the string is empty, "true" is returned instead.
     * An assumption made here is that any string (referenced above) that is not empty will get parsed.
     *
     * @param paramStr
     *            The expression string.
     * @param exprCtxt
     *            The ExprContext to parse the expression in.
     * @return The resulting CExpr.
     * @throws ExprException
     */
    private CExpr getTrueIfEmptyExpr(LocatedString paramStr, ExprContext exprCtxt) throws ExprException {
        CExpr parsedPredExpr;
        // An absent or empty condition means "always true", which also keeps the boolean checks in
        // doTypecheck from failing on it.
        if (paramStr == null || Util.isEmpty(paramStr.getValue())) {
            parsedPredExpr = CValue.literal(true);
        } else {
            parsedPredExpr = exprCtxt.parse(paramStr);
        }
        return parsedPredExpr;
    }

    /**
     * If the Smart TargetList was successful parsed, bind each of the fields into their proper Exprs.
     *
     * @param tl
     *            The Smart TargetList object.
     * @param ctxt
     *            An ExprContext to use for the binding.
     * @param errors
     *            The errors to add binding failures to.
     * @return The bound expressions, or null if there is no TargetList or binding failed.
     */
    private static List<TargetedSimpleExpr> bindSimpleTargetList(TargetList tl, ExprContext ctxt, TypecheckErrors errors) {
        List<TargetedSimpleExpr> outputExprs = null;
        // A null target list returns null without recording an error.
        if (tl != null) {
            // Parse the named columns into IEExprs and map them into a list of TargetedExprs.
            try {
                outputExprs = tl.bindSimpleExprs(ctxt, null);
            } catch(TypecheckException e) {
                errors.error(e);
            }
        }
        return outputExprs;
    }

    /**
     * Run an upgrade of the TargetList parameters and throw the first fatal error,
     * if any, as a TypecheckException.
     * @param params The IterateParamsIr used by the Iterate operator.
     * @param inputSchema The input schema of the operator, used to create the
     * full input field list for the TargetList upgrade.
     * @throws TypecheckException If any error is found that would cause problems
     * upgrading the TargetList parameters.
     */
    public static void checkUpgrade(IterateParamsIr params, Schema inputSchema) throws TypecheckException {
        // A fresh errors collection ensures that only upgrade errors are thrown, and only the
        // first one.
        TypecheckErrors errors = new TypecheckErrors();
        checkUpgrade(params, inputSchema, errors);
        errors.throwFirstError();
    }

    /**
     * Error-adding modifying version of {@link #checkUpgrade(IterateParamsIr, Schema)}.
     */
    private static void checkUpgrade(IterateParamsIr params,
            Schema inputSchema, TypecheckErrors errors) {
        Map<String, LocatedString> legacyParams = params.getLegacyParams();

        // Upgrade runs only when a legacy iterate-name exists or the target list itself reports
        // that it needs an upgrade.
        if (legacyParams.containsKey("iterate-name") ||
                params.getTargetList().needsUpgrade()) {

            XmlVisitorIr.In in = new XmlVisitorIr.In(legacyParams, params);
            AttrString iterateName = new AttrString(new Desc<String>("iterate-name", null), params);
            try {
                // Reads the legacy iterate-name value into the attribute through the XML visitor;
                // a read failure is recorded and the upgrade continues.
                iterateName.visit(in);
            } catch (StreamBaseException e) {
                errors.error(e);
            }

            // The upgraded output also includes every input field, so an iterate-name equal to an
            // input field name would collide.
            errors.errorIfTrue((inputSchema != null && iterateName.get() != null && inputSchema.hasField(iterateName.get())), iterateName, Messages.getString("OutputSchemaInheritsField"), iterateName);

            TargetListIrBuilder builder = new TargetListIrBuilder(params.getTargetList());

            if (iterateName.get() != null) {
                // For iterate-name "trade" this adds an included field "trade" whose expression is
                // each.element.
                builder.withExpression(EventFlowXmlConstants.TargetListParams.Action.INCLUDE, iterateName.get(), EACH_ITEM_ELEMENT_COMPOSITE_NAME);
            }

            // Both modes add an "input" section selecting all input fields. Strict mode also lists
            // each field explicitly, e.g. field price as expression "input.price".
            if (CompilerProperties.getInstance().OPERATOR.ITERATE_OP_TARGETLIST_UPGRADE_STRICT) {
               builder.withNewFieldSection("input", EventFlowXmlConstants.TargetListParams.Selection.ALL);

                if (inputSchema != null) {
                    for (Schema.Field field : inputSchema) {
                        String fname = field.getShortName();
                        builder.withExpression(EventFlowXmlConstants.TargetListParams.Action.INCLUDE, fname, "input." + fname);
                    }
                }
            } else {
               builder.withNewFieldSection("input", EventFlowXmlConstants.TargetListParams.Selection.ALL);
            }
        }
    }

    @Override
    protected TypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {
        // The App argument is not used; this delegates with the inherited ctxt field.
        return doTypecheck(ctxt, monitor);
    }

}
