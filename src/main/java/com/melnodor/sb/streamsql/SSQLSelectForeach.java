/*
 * Builds an iterate operator for SELECT ... FOREACH. The constructor finds the tuple handle of the
 * per-element variable that the walker placed in the expression context, then binds the targets.
 * modifyApp rewrites the list expression, the condition and the targets from the input stream's
 * handle onto the operator's input, then creates the operator over the input stream.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.eventflow.IterateOpTypechecker;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.IterateOpTypecheckInfo;
import com.melnodor.sb.util.LocatedString;

/**
 * SELECT targets FROM stream FOREACH list AS name [WHERE condition]: an iterate operator that
 * outputs a tuple for each element of the list (that meets the condition), the element known by
 * the given name.
 */
public class SSQLSelectForeach extends SSQLAbstractSelect {

    private final CExpr listExpr;
    private final CExpr where;
    private final TargetList target;
    private final TupleHandle each;
    private final String name;

    public SSQLSelectForeach(SSQLApplication app, SSQLStream stream, ExprContext ctxt, TargetList target,
            CExpr listExpr, String name, CExpr where) throws SSQLException {
        super(stream);
        this.listExpr = listExpr;
        this.where = where;
        this.target = target;
        this.name = name;
        try {
            // The walker put the element into the context already, as "each"; its handle is the one
            // the WHERE and the targets read.
            each = ((TupleFieldRef) ctxt.getVariable(LocatedString.wrap(IterateOpTypechecker.EACH_ITEM_NAME),
                    LocatedString.wrap(IterateOpTypechecker.EACH_ITEM_ELEMENT_NAME))).getTupleHandle();
            // The targets bind in the same context, so they can refer to the element as well as
            // the input fields.
            setTargets(target.bindSimpleExprs(ctxt), target);
        } catch (SSQLException e) {
            // Rethrown unchanged, so it is never wrapped again by the branch below.
            throw e;
        } catch (TypecheckException e) {
            throw new SSQLException(e, e.hasLocation() ? e : target); // at the expression in error
        }
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream output) throws StreamBaseException {
        // listExpr, where and the targets were all bound against this handle; each is rewritten
        // onto operator input 0.
        final TupleHandle from = stream.getTupleHandle();
        // As the EventFlow iterate typechecker does, every element is visited and, with no WHERE, sent.
        createOperator(app, "iterate", op -> new IterateOpTypecheckInfo(getOutputSchema(),
                rewrite(listExpr, from, inputHandle(op, 0)), CValue.literal(true), false,
                where == null ? CValue.literal(true) : rewrite(where, from, inputHandle(op, 0)),
                each, target, new CExprList(rewrite(simpleTargets(), from, inputHandle(op, 0))), name,
                StorageMethod.HEAP, StorageMethod.HEAP), stream.getStream(app), output);
    }
}
