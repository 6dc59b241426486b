/*
 * Checks query operators against the query table the operator depends on, taking one of two routes
 * by operation: writes go through typecheckWrite, while every other operation uses the main path.
 * The main path builds an expression context where "input" is the input tuple and "current" is a
 * table row. It turns the where mode into one boolean condition, binds the output target list when
 * there is an output port, works out the read order, and binds the no-match values for the
 * explicit mode. TargetList.parse errors are recorded through getErrors and tested with isEmpty,
 * while TypecheckExceptions are recorded in the catch; both give null.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.NamedSimpleExprBinding;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.ir.parameters.QueryOperatorParamsIr;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.NoMatchMode;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.OrderByDirection;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryOperation;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.WhereMode;
import com.melnodor.sb.typecheck.TableWriteTypecheckInfo;
import com.melnodor.sb.typecheck.TableQueryTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Typechecks a query operator that reads or deletes rows of its query table: for each tuple of
 * its one input, the rows meeting the where clause (all rows, the given key field values, or an
 * expression over "input" and "current") are read, in the order-by direction of the key of the
 * index read (the secondary index of the key fields given, else the primary one) if one is set, and
 * the target list over "input" and "current" gives its one output. With the no-match mode null, an
 * input matching no row is output with null table fields; with the mode explicit, with the table
 * fields the no-match target list (over "input") gives, the others null. A truncate deletes every
 * row, its output port optional.
 */
@TypeChecker(QueryOperatorParamsIr.TYPE)
public class QueryTypechecker extends OpTypechecker {

    /**
     * The name under which a table row is visible in expressions.
     */
    private static final String CURRENT = "current";

    @Override
    protected TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        QueryOperatorParamsIr params = (QueryOperatorParamsIr) ctxt.getOperatorIr().getOpParams();
        QueryOperation operation = params.operation().get();
        // Writes have their own port rules and parameters, so they branch off here.
        if (operation == QueryOperation.WRITE) {
            return typecheckWrite(ctxt, params);
        }
        boolean truncate = operation == QueryOperation.TRUNCATE;
        NoMatchMode noMatch = Loc.unwrap(params.getFallbackMode()); // unset: no output on no match
        // A truncate accepts zero or one output port, reusing the output count message with 1 as
        // the limit; other operations need exactly one. The | records input and output errors
        // together.
        if (!requireInputs(1) | !(truncate ? errorIfTrue(ctxt.getOutputCount() > 1, this,
                Messages.getString("App.Operator.OutputPortCount"), ctxt.getName(), ctxt.getType(), 1,
                ctxt.getOutputCount()) : requireOutputs(1))) {
            return null;
        }
        try {
            AppQueryTable qt = (AppQueryTable) ctxt.getRequiredData("querytable");
            ExprContext exprCtxt = ctxt.newExprContextForInput(INPUT(0), "input");
            // Table rows become visible as "current", beside the input fields.
            exprCtxt.addFieldReferences(CURRENT, qt);
            // a truncate deletes every row
            CExpr where = truncate ? null : parseWhere(params, exprCtxt);
            Schema outputSchema = null;
            List<TargetedExpr> targets = null;
            // Only a truncate can reach this point with no output port, and then the schema and
            // targets stay null.
            if (ctxt.getOutputCount() == 1) {
                Schema goalSchema = params.getTargetList().goalSchema().getSchema(ctxt.getSchemaProvider());
                TargetList targetList = TargetList.parse(params.getTargetList(), goalSchema, getErrors());
                // isEmpty covers every error recorded for the operator so far, not only the errors
                // from this parse.
                if (targetList == null || !getErrors().isEmpty()) {
                    return null;
                }
                targets = new ArrayList<TargetedExpr>(targetList.bindSimpleExprs(exprCtxt));
                outputSchema = TypecheckInfo.createValidatedSchema(targetList, targets, false);
            }
            // Arguments in order: no order for a truncate; a flag that is true for every operation
            // other than READ; and output on no match only for the NULL and EXPLICIT modes, so an
            // unset mode gives no output.
            TableQueryTypecheckInfo info = new TableQueryTypecheckInfo(outputSchema, qt, where,
                    truncate ? null : orderOf(qt, params), operation != QueryOperation.READ,
                    noMatch == NoMatchMode.NULL || noMatch == NoMatchMode.EXPLICIT, targets, false, null);
            if (noMatch == NoMatchMode.EXPLICIT) {
                // the no-match list gives the table fields' values (over "input"); the others are null
                TargetList noMatchList = TargetList.parse(params.getFallbackTargetList(), qt.getSchema(), getErrors());
                if (noMatchList == null || !getErrors().isEmpty()) {
                    return null;
                }
                // A fresh context holds only "input", so the no-match values cannot refer to
                // current. They were parsed against the table schema and are bound here as named
                // expressions over the table.
                info.setNoMatchValues(new NamedSimpleExprBinding(qt,
                        noMatchList.bindSimpleExprs(ctxt.newExprContextForInput(INPUT(0), "input"))));
            }
            return info;
        } catch (TypecheckException e) {
            getErrors().error(e);
            return null;
        }
    }

    /**
     * @return the key fields of the index read in the order-by direction; null for none
     */
    private static OrderDefinition orderOf(AppQueryTable qt, QueryOperatorParamsIr params) {
        // An unset direction, like NONE, means no order.
        OrderByDirection dir = Loc.unwrap(params.getOrderByDirection());
        if (dir == null || dir == OrderByDirection.NONE) {
            return null;
        }
        // Index 0 is used as the primary index and is the default.
        TableIndex index = qt.getIndex(0);
        // For a secondary index lookup, the index used is the one whose key field names equal the
        // field spec names in the same order: specs a, b match an index keyed (a, b) but not one
        // keyed (b, a). If no index matches, the primary one stays.
        if (params.where().get() == WhereMode.SECONDARY_INDEX) {
            List<String> fields = new ArrayList<String>();
            for (QueryOperatorParamsIr.Field f : params.getFieldSpec()) {
                fields.add(f.fieldName().get());
            }
            for (TableIndex i : qt.getIndexes()) {
                if (Arrays.asList(i.getKeySchema().getFieldNames()).equals(fields)) {
                    index = i;
                    break;
                }
            }
        }
        String[] keys = index.getKeySchema().getFieldNames();
        OrderDefinition.OrderElement[] elements = new OrderDefinition.OrderElement[keys.length];
        for (int i = 0; i < keys.length; i++) {
            // Every key field gets the same direction: DESCENDING over keys a, b makes both
            // descending, and any other direction gives ascending.
            elements[i] = new OrderDefinition.OrderElement(keys[i],
                    dir == OrderByDirection.DESCENDING ? Direction.DESCENDING : Direction.ASCENDING);
        }
        return new OrderDefinition(elements);
    }

    /**
     * A write: for each input tuple, the row of the primary key (given by the field specs, else by
     * the insert values) is inserted from the insert target list or updated by the update target
     * list (over "input" and "current", the row found), as the write type and the fail action say;
     * an output port gets the target list over "input", "current" or "new" (the row written) and
     * "old" (the row before).
     */
    private TypecheckInfo typecheckWrite(TypecheckingContext ctxt, QueryOperatorParamsIr params) {
        // A write, like a truncate, accepts zero or one output port.
        if (!requireInputs(1) | !errorIfTrue(ctxt.getOutputCount() > 1, this,
                Messages.getString("App.Operator.OutputPortCount"), ctxt.getName(), ctxt.getType(), 1,
                ctxt.getOutputCount())) {
            return null;
        }
        try {
            AppQueryTable qt = (AppQueryTable) ctxt.getRequiredData("querytable");
            ExprContext exprCtxt = ctxt.newExprContextForInput(INPUT(0), "input");
            exprCtxt.addFieldReferences(CURRENT, qt);
            List<TargetedSimpleExpr> key = null;
            // A key is built only for a primary index lookup that has field specs; each spec's
            // value is parsed over input and current and named after its field. Otherwise key
            // stays null.
            if (params.where().get() == WhereMode.PRIMARY_INDEX && !params.getFieldSpec().isEmpty()) {
                key = new ArrayList<TargetedSimpleExpr>();
                for (QueryOperatorParamsIr.Field f : params.getFieldSpec()) {
                    key.add(exprCtxt.parse(f.fieldValue().getLocated()).createNamedSimpleExpr(f.fieldName().get()));
                }
            }
            // Both lists are bound in the same context. A list that fails to parse yields an empty
            // list with its errors already recorded, so the check below stops before those lists
            // are used.
            List<TargetedSimpleExpr> insert = bindWriteValues(ctxt, params.getInsertTargetList(), exprCtxt);
            List<TargetedSimpleExpr> update = bindWriteValues(ctxt, params.getUpdateTargetList(), exprCtxt);
            if (!getErrors().isEmpty()) {
                return null;
            }
            if (key != null) {
                // a key field the insert values do not give takes the field spec's value
                List<String> given = new ArrayList<String>();
                // For example, insert values for a with key specs for a and b: a keeps its insert
                // value, and b's spec expression is appended.
                for (TargetedSimpleExpr e : insert) {
                    given.add(e.getNameString());
                }
                for (TargetedSimpleExpr e : key) {
                    if (!given.contains(e.getNameString())) {
                        insert.add(e);
                    }
                }
            }
            Schema outputSchema = null;
            List<TargetedExpr> targets = null;
            if (ctxt.getOutputCount() == 1) {
                // The output context adds "new" over the same table item as current, and "old"
                // over the table's tuple item for the row before, so output expressions can use
                // both the written row and the earlier row.
                ExprContext outCtxt = ctxt.newExprContextForInput(INPUT(0), "input");
                outCtxt.addFieldReferences(CURRENT, qt);
                outCtxt.addFieldReferences("new", qt);
                outCtxt.addFieldReferences("old", qt.getOldTupleItem());
                Schema goalSchema = params.getTargetList().goalSchema().getSchema(ctxt.getSchemaProvider());
                TargetList targetList = TargetList.parse(params.getTargetList(), goalSchema, getErrors());
                if (targetList == null || !getErrors().isEmpty()) {
                    return null;
                }
                targets = new ArrayList<TargetedExpr>(targetList.bindSimpleExprs(outCtxt));
                outputSchema = TypecheckInfo.createValidatedSchema(targetList, targets, false);
            }
            // The info gets the write type, the fail action, the merged insert list, the update
            // list, the key (null when none was built) and the output targets.
            return new TableWriteTypecheckInfo(outputSchema, qt, Loc.unwrap(params.getWriteType()),
                    Loc.unwrap(params.getWriteFailAction()), insert, update, key, null, targets, params);
        } catch (TypecheckException e) {
            getErrors().error(e);
            return null;
        }
    }

    /**
     * Parses the target list against its goal schema and binds it over the given context. It
     * always returns a new list that can be changed, which typecheckWrite relies on when it
     * appends key fields to the insert list.
     */
    private List<TargetedSimpleExpr> bindWriteValues(TypecheckingContext ctxt, TargetListIr ir, ExprContext exprCtxt)
            throws TypecheckException {
        Schema goalSchema = ir.goalSchema().getSchema(ctxt.getSchemaProvider());
        TargetList targetList = TargetList.parse(ir, goalSchema, getErrors());
        return targetList == null ? new ArrayList<TargetedSimpleExpr>()
                : new ArrayList<TargetedSimpleExpr>(targetList.bindSimpleExprs(exprCtxt));
    }

    /**
     * @return the condition rows must meet, or null for all rows: the where expression, or for a
     *         key lookup the conjunction of "current.field == (value)" over the field specs
     */
    private CExpr parseWhere(QueryOperatorParamsIr params, ExprContext exprCtxt) throws TypecheckException {
        // ALL_ROWS gives no condition and EXPRESSION parses the operator's expression; every other
        // mode is a key lookup built from the field specs.
        switch (params.where().get()) {
        case ALL_ROWS:
            return null;
        case EXPRESSION:
            return parseCondition(exprCtxt, params.whereExpression().getLocated());
        default:
            // Specs id = input.x and n = input.y + 1 give "current.id == (input.x) && current.n ==
            // (input.y + 1)". The parentheses keep each value whole, whatever operators it
            // contains.
            StringBuilder sb = new StringBuilder();
            List<LocatedString> parts = new ArrayList<LocatedString>();
            for (QueryOperatorParamsIr.Field f : params.getFieldSpec()) {
                if (sb.length() > 0) {
                    sb.append(" && ");
                }
                sb.append(CURRENT).append('.').append(f.fieldName().get()).append(" == (")
                        .append(f.fieldValue().get()).append(')');
                parts.add(f.fieldValue().getLocated());
            }
            // With no field specs there is nothing to match on, which is treated as an error
            // rather than as all rows.
            if (sb.length() == 0) {
                throw new TypecheckException(params, Messages.getString("App.Operator.Query.NoKeyFields"));
            }
            // The built text is located at the span covering all the value locations, so parse
            // errors point at the operator's values.
            return parseCondition(exprCtxt, LocatedString.wrap(sb.toString(), Location.superSet(parts)));
        }
    }

    /**
     * Unlike the filter check, this throws, at the text's location, when the type cannot be
     * coerced to boolean, instead of recording the error and going on.
     */
    private CExpr parseCondition(ExprContext exprCtxt, LocatedString text) throws TypecheckException {
        CExpr ret = exprCtxt.parse(text);
        if (!Coercer.canCoerce(ret.getType(), CType.BOOL)) {
            throw new TypecheckException(text, Messages.getString("ExpressionMustBeBoolean", text));
        }
        return ret;
    }
}
