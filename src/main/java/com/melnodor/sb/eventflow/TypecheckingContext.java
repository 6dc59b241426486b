/*
 * Holds one operator's typecheck state and passes questions on. Counts, names, types and port
 * schemas come from the runtime operator, schema and expression environments come from the
 * application, and data references come from the operator's IR. Expression contexts are built
 * fresh on each call, from the application's context plus the fields of one input port. Ports are
 * numbered from 0 here, while the names given to them in expressions count from 1.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.ir.DataRefIr;
import com.melnodor.sb.ir.OperatorIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

/**
 * What the typecheck of one operator of an EventFlow application works with: the application, the
 * IR of the operator, the operator with its ports, and the errors of the operator.
 */
public class TypecheckingContext {
    /**
     * All four are set once by the constructor and never replaced; errors is where the operator's
     * typecheck errors are collected.
     */
    private final EventFlowApplication app;
    private final OperatorIr operatorIr;
    private final Operator operator;
    private final TypecheckErrors errors;

    public TypecheckingContext(EventFlowApplication app, OperatorIr operatorIr, Operator operator,
            TypecheckErrors errors) {
        this.app = app;
        this.operatorIr = operatorIr;
        this.operator = operator;
        this.errors = errors;
    }

    public EventFlowApplication getApp() {
        return app;
    }

    public OperatorIr getOperatorIr() {
        return operatorIr;
    }

    public Operator getOperator() {
        return operator;
    }

    public TypecheckErrors getErrors() {
        return errors;
    }

    /**
     * @return the name of the operator
     */
    public LocatedString getName() {
        return operator.getLocatedName();
    }

    /**
     * @return the type of the operator
     */
    public String getType() {
        return operator.getType();
    }

    public TypecheckEnv getTypecheckEnv() {
        return app.getTypecheckEnv();
    }

    /**
     * @return the provider of the named schemas of the application
     */
    public SchemaUtil.SchemaProvider getSchemaProvider() {
        return app.getSchemaProvider();
    }

    public int getInputCount() {
        return operator.getInputCount();
    }

    public int getOutputCount() {
        return operator.getOutputCount();
    }

    /**
     * @return the schema of the stream on the input port
     */
    public Schema getInputSchema(int port) {
        return operator.getInput(port).getSchema();
    }

    /**
     * @return the tuple item through which expressions read the input port
     */
    public TupleItem getInputTupleItem(int port) {
        // The operator's input port object itself is returned as the tuple item, so expressions
        // read the same port whose schema getInputSchema gives.
        return operator.getInput(port);
    }

    /**
     * @return a context for expressions of the operator, in which the constants of the
     *         application are known
     */
    public ExprContext newExprContext() {
        return app.newExprContext();
    }

    /**
     * @return a context in which the fields of the input port are known, qualified by the given
     *         name and by "inputN" (N the port number from 1)
     */
    public ExprContext newExprContextForInput(int port, String qualifier) {
        // Each call returns a new context, so fields added for one port never leak into contexts
        // built for other ports.
        ExprContext ctxt = newExprContext();
        addInput(ctxt, port, qualifier);
        return ctxt;
    }

    /**
     * @return a context for aggregate expressions in which the fields of the input port are known
     *         as by {@link #newExprContextForInput}
     */
    public AggregateContext newAggrExprContextForInput(int port, String qualifier) {
        AggregateContext ctxt = new AggregateContext(newExprContext(), false);
        addInput(ctxt, port, qualifier);
        return ctxt;
    }

    private void addInput(ExprContext ctxt, int port, String qualifier) {
        // The alias is "input" plus the port number from 1, so port 0 gets "input1". When the
        // caller's qualifier already is that alias, null is passed instead, so the same name is
        // not registered twice.
        String alias = "input" + (port + 1);
        ctxt.addFieldReferences(qualifier, alias.equals(qualifier) ? null : alias, getInputTupleItem(port));
    }

    /**
     * @return the item of the application the operator refers to as data of the given kind, such
     *         as "querytable" or "jdbctable"
     * @throws TypecheckException if the operator refers to no such item
     */
    public Object getRequiredData(String kind) throws TypecheckException {
        // Only the first data reference whose id equals kind is used; later references of the same
        // kind are never looked at.
        for (DataRefIr ref : operatorIr.dataRefs()) {
            if (kind.equals(ref.id().get())) {
                Item item = app.getItem(ref.getName());
                // A reference naming an item the application lacks is reported at the reference's
                // own location, while a missing reference is reported at the operator's IR.
                if (item == null) {
                    throw new TypecheckException(ref, Msg.format("Operator {0} refers to {1} {2}, which is not defined",
                            getName(), kind, ref.getName()));
                }
                return item;
            }
        }
        throw new TypecheckException(operatorIr, Msg.format("Operator {0} refers to no {1}", getName(), kind));
    }
}
