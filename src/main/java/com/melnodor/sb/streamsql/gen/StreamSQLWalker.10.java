package com.melnodor.sb.streamsql.gen;

import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TreeParser;
import antlr.collections.AST;
import com.melnodor.sb.SchemaValidationException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.eventflow.IterateOpTypechecker;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Window;
import com.melnodor.sb.streamsql.SSQLAbstractSelect;
import com.melnodor.sb.streamsql.SSQLApplication;
import com.melnodor.sb.streamsql.SSQLBSortExpression;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.streamsql.SSQLExpression;
import com.melnodor.sb.streamsql.SSQLGatherExpression;
import com.melnodor.sb.streamsql.SSQLHeartbeatExpression;
import com.melnodor.sb.streamsql.SSQLSelectExpr;
import com.melnodor.sb.streamsql.SSQLSelectForeach;
import com.melnodor.sb.streamsql.SSQLSelectWithWindowExpr;
import com.melnodor.sb.streamsql.SSQLStream;
import com.melnodor.sb.streamsql.SSQLTableModifyStatement;
import com.melnodor.sb.streamsql.SSQLVjoinExpression;
import com.melnodor.sb.streamsql.SSQLWinSourceDecl;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Walks the StreamSQL syntax tree. Each rule takes the subtree to read in _t and leaves the node
 * after it in _retTree for the caller. When inputState.guessing is non-zero, semantic actions are
 * skipped, so results stay null and semantic errors are not raised.
 */
public class StreamSQLWalker extends TreeParser 
       implements StreamSQLWalkerTokenTypes {

    public final SSQLExpression table_modify_expression(AST _t, SSQLApplication app) throws RecognitionException,
                                    SSQLException, TypecheckException {
        SSQLExpression ret;

        AST table_modify_expression_AST_in = _t == ASTNULL ? null : _t;
        SSQLTableModifyStatement mod = null;
        ret = null;

        // Remember the subtree root so the walk can step to its next sibling however many children
        // were read.
        AST __t115 = _t;
        AST tmp22_AST_in = _t;
        match(_t, 130);
        _t = _t.getFirstChild();
        // The modification statement is walked before the target list because the list is bound
        // against the statement's expression context.
        mod = table_modify_statement(_t, app);
        _t = _retTree;
        TargetList target = target_list(_t);
        _t = _retTree;
        if (0 == inputState.guessing) {
            ExprContext ctxt = mod.getExprContext();
            List<TargetedExpr> newItems = target.bindExprs(ctxt, null);
            try {
                // Merges the bound target items with the inputs the modification keeps. A schema
                // clash shows up here as an SSQLException whose cause is a
                // SchemaValidationException.
                newItems = mod.preserveInputs(newItems);
            } catch (SSQLException x) {
                // a field clash between target list and modification body is reported by name
                Throwable cause = x.getCause();
                if (cause instanceof SchemaValidationException) {
                    SchemaValidationException sve = (SchemaValidationException) cause;
                    throw new SSQLException(Msg.format("Duplicate field name {0} is used in target list and body of table modification.", new Object[]{sve.getField()}), (Throwable) x);
                }
                // Any other failure is rethrown unchanged.
                throw x;
            }
            ret = mod.makeExpression(newItems);
        }
        // Restore the root and move past it, so the caller continues after the whole subtree.
        _t = __t115;
        _t = _t.getNextSibling();
        _retTree = _t;
        return ret;
    }

    public final SSQLExpression vjoin_expression(AST _t, SSQLApplication app) throws RecognitionException,
                                    SSQLException, TypecheckException {
        SSQLExpression ret;

        AST vjoin_expression_AST_in = _t == ASTNULL ? null : _t;
        AST vjoin = null;
        AST rightField = null;
        AST leftField1 = null;
        AST lowMark = null;
        AST leftField2 = null;
        AST highMark = null;
        AST sizeExpr = null;
        ret = null;
        // Both input streams register their fields in this one context, so the predicate can refer
        // to either side.
        ExprContext exprCtxt = app.newExprContext();
        SSQLStream leftStream = null;
        SSQLStream rightStream = null;
        CExpr pred = null;
        TupleHandle rightStandIn = null;
        AST __t147 = _t;
        vjoin = _t == ASTNULL ? null : _t;
        match(_t, 150);
        _t = _t.getFirstChild();
        {
            leftStream = source_stream_or_subquery(_t, app);
            _t = _retTree;
            rightStream = source_stream_or_subquery(_t, app);
            _t = _retTree;
            // Field references are registered only outside guessing, the only mode in which the
            // stream objects are built and used.
            if (0 == inputState.guessing) {
                exprCtxt.addFieldReferences(leftStream);
                // both inputs may share one tuple handle; the right side is then
                // bound through a separate stand-in handle
                if (leftStream.getTupleHandle().equals(rightStream.getTupleHandle())) {
                    rightStandIn = new TupleHandle("SSQLRightStandIn");
                    exprCtxt.addFieldReferences(rightStandIn,
                                                rightStream.getSchema(),
                                                rightStream.getName());
                } else {
                    exprCtxt.addFieldReferences(rightStream);
                }
            }
        }
        {
            // The fields and bounds come in a fixed order: right field, first left field, low
            // mark, second left field, high mark. The low and high marks are kept as AST nodes,
            // not evaluated here.
            rightField = _t;
            match(_t, 18);
            _t = _t.getNextSibling();
            leftField1 = _t;
            match(_t, 18);
            _t = _t.getNextSibling();
            {
                lowMark = _t == ASTNULL ? null : _t;
                number(_t);
                _t = _retTree;
            }
            leftField2 = _t;
            match(_t, 18);
            _t = _t.getNextSibling();
            {
                highMark = _t == ASTNULL ? null : _t;
                number(_t);
                _t = _retTree;
            }
        }
        TargetList target = target_list(_t);
        _t = _retTree;
        {
            // The walker maps an exhausted sibling list to ASTNULL so that getType() can be called
            // without a null check.
            if (_t == null) _t = ASTNULL;
            // The predicate is optional. Types 3, 4, 45 and 46 are the ones the size switch below
            // accepts, so they mean no predicate was given. pred then stays null.
            switch (_t.getType()) {
                case 28: {
                    AST tmp25_AST_in = _t;
                    match(_t, 28);
                    _t = _t.getNextSibling();
                    pred = simple_expr(_t, exprCtxt, null);
                    _t = _retTree;
                    break;
                }
                case 3:
                case 4:
                case 45:
                case 46:
                {
                    break;
                }
                default: {
                    throw new NoViableAltException(_t);
                }
            }
        }
        {
            if (_t == null) _t = ASTNULL;
            // With type 3, sizeExpr stays null. Otherwise the size is a number node.
            switch (_t.getType()) {
                case 3: {
                    break;
                }
                case 4:
                case 45:
                case 46:
                {
                    {
                        sizeExpr = _t == ASTNULL ? null : _t;
                        number(_t);
                        _t = _retTree;
                    }
                    break;
                }
                default: {
                    throw new NoViableAltException(_t);
                }
            }
        }
        if (0 == inputState.guessing) {
            try {
                ret = new SSQLVjoinExpression(exprCtxt, leftStream, rightStream, rightField, leftField1, leftField2, lowMark,
                                              highMark, pred, sizeExpr, target, rightStandIn).setLocationFrom(vjoin);
            } catch (SSQLException e) {
                // The SSQL error is rethrown with the vjoin node's location attached.
                ExprUtil.throwWithLocation(e, vjoin);
            } catch (StreamBaseException e) {
                // A StreamBaseException takes the vjoin location only if it has none of its own. A
                // location it already carries is kept.
                if (null == e.getLocation()) {
                    throw new SSQLException(e, vjoin);
                }
                throw new SSQLException(e);
            }
        }
        _t = __t147;
        _t = _t.getNextSibling();
        _retTree = _t;
        return ret;
    }

    public final SSQLExpression bsort_expression(AST _t,
                                                    SSQLApplication app
                                                    ) throws RecognitionException, SSQLException, TypecheckException {
        SSQLExpression ret;

        AST bsort_expression_AST_in = _t == ASTNULL ? null : _t;
        AST bsort = null;
        AST isize = null;
        AST lsize = null;
        AST dsize = null;
        ret = null;
        ExprContext exprCtxt = app.newExprContext();
        SSQLStream stream = null;
        boolean asc = true;
        ArrayList groups = new ArrayList();
        AST orderType = null;

        AST __t155 = _t;
        bsort = _t == ASTNULL ? null : _t;
        match(_t, 83);
        _t = _t.getFirstChild();
        {
            stream = stream_or_subquery_no_alias(_t, app, null);
            _t = _retTree;
            if (0 == inputState.guessing) {
                // The stream's fields must be registered before the comparator is walked, or the
                // comparator could not refer to them.
                exprCtxt.addFieldReferences(stream);
            }
            CExpr comparator = simple_expr(_t, exprCtxt, null);
            _t = _retTree;
            {
            if (_t == null) _t = ASTNULL;
            // Exactly one of types 4, 45 or 46 must follow the comparator. The matched node itself
            // is kept as orderType.
            switch (_t.getType()) {
                case 4:
                {
                    AST tmp27_AST_in = (AST) _t;
                    match(_t, 4);
                    _t = _t.getNextSibling();
                    if (inputState.guessing == 0) {
                        orderType = tmp27_AST_in;
                    }
                    break;
                }
                case 45:
                {
                    AST tmp28_AST_in = (AST) _t;
                    match(_t, 45);
                    _t = _t.getNextSibling();
                    if (inputState.guessing == 0) {
                        orderType = tmp28_AST_in;
                    }
                    break;
                }
                case 46:
                {
                    AST tmp29_AST_in = (AST) _t;
                    match(_t, 46);
                    _t = _t.getNextSibling();
                    if (inputState.guessing == 0) {
                        orderType = tmp29_AST_in;
                    }
                    break;
                }
                default:
                {
                    throw new NoViableAltException(_t);
                }
            }
            }
            {
            if (_t == null) _t = ASTNULL;
            // Ordering is ascending by default. Only type 140 makes it descending. Types 3 and 98
            // mean no direction was given.
            switch (_t.getType()) {
                case 3:
                case 98:
                {
                    break;
                }
                case 140:
                {
                    AST tmp30_AST_in = (AST) _t;
                    match(_t, 140);
                    _t = _t.getNextSibling();
                    if (inputState.guessing == 0) {
                        asc = false;
                    }
                    break;
                }
                default:
                {
                    throw new NoViableAltException(_t);
                }
            }
            }
            {
            if (_t == null) _t = ASTNULL;
            // Without a group-by list, groups stays an empty list rather than null.
            switch (_t.getType()) {
                case 3:
                {
                    break;
                }
                case 98:
                {
                    groups =groupby_expr_list(_t,exprCtxt);
                    _t = _retTree;
                    break;
                }
                default:
                {
                    throw new NoViableAltException(_t);
                }
            }
            }
            if (0 == inputState.guessing) {
                ret = new SSQLBSortExpression(stream, comparator, orderType, asc, groups);
                ret.setLocationFrom(bsort);
            }
        }
        _t = __t155;
        _t = _t.getNextSibling();
        _retTree = _t;
        return ret;
    }

    public final SSQLExpression gather_expression(AST _t,
                                                     SSQLApplication app
                                                     ) throws RecognitionException, SSQLException, TypecheckException {
        SSQLExpression ret;

        AST gather_expression_AST_in = _t == ASTNULL ? null : _t;
        AST gather = null;
        AST timeout = null;
        AST timeoutVar = null;
        AST var = null;
        // The location is taken from the incoming node before the walk moves on. It is used for
        // the empty target list that applies when none is given.
        Location gatherLoc = LocUtil.fromAST(null, gather_expression_AST_in);
        ret = null;
        ExprContext exprCtxt = app.newExprContext();
        SSQLStream stream = null;
        ArrayList streams = new ArrayList();
        TargetList target = new TargetList(gatherLoc);

        boolean bTimeout = false;

        AST __t158 = _t;
        gather = _t == ASTNULL ? null : _t;
        match(_t, 97);
        _t = _t.getFirstChild();
        {
            if (_t == null) _t = ASTNULL;
            switch (_t.getType()) {
                // The timeout subtree is optional. It holds a number, a type-116 node and a name
                // that is kept as timeoutVar. Without it, timeout and timeoutVar stay null.
                case 138:
                {
                    AST tmp31_AST_in = (AST) _t;
                    match(_t, 138);
                    _t = _t.getFirstChild();
                    {
                        timeout = _t == ASTNULL ? null : _t;
                        number(_t);
                        _t = _retTree;
                    }
                    AST tmp33_AST_in = (AST) _t;
                    match(_t, 116);
                    _t = _t.getNextSibling();
                    timeoutVar = _t;
                    match(_t, 18);
                    _t = _t.getNextSibling();
                    // Resume after the timeout subtree as a whole.
                    _t = tmp31_AST_in.getNextSibling();
                    if (0 == inputState.guessing) {
                        bTimeout = true;
                    }
                    break;
                }
                case 96:
                {
                    break;
                }
                default:
                {
                    throw new NoViableAltException(_t);
                }
            }
            }
            AST __t160 = _t;
            match(_t, 96);
            _t = _t.getFirstChild();
            int n = 0;

            {
                // Input streams are collected in order while the next child has type 165. Each
                // one's fields are added to the shared context, so the target list can refer to
                // any input.
                _loop162:
                do {
                    if (_t == null) _t = ASTNULL;
                    if ((_t.getType() == 165)) {
                        stream=source_stream_or_subquery(_t,app);
                        _t = _retTree;
                        if (0 == inputState.guessing) {
                            streams.add(stream);
                            exprCtxt.addFieldReferences(stream);
                        }
                        // n is counted in guessing mode too, so the empty-input check below
                        // applies in both modes.
                        n++;
                    } else {
                        break _loop162;
                    }

                } while (true);
            }
            // at least one input stream is required
            if (n < 1) {
                throw new NoViableAltException(_t);
            }
            _t = __t160;
            _t = _t.getNextSibling();

            {
                if (_t == null) _t = ASTNULL;
                // The target list is optional. Type 144 means it was left out, and the default
                // empty list is used.
                switch (_t.getType()) {
                    case 159:
                    {
                        target=target_list(_t);
                        _t = _retTree;
                        break;
                    }
                    case 144:
                    {
                        break;
                    }
                    default:
                    {
                        throw new NoViableAltException(_t);
                    }
                }
            }
            // The type-144 subtree is required and holds exactly one name, which is passed as var.
            AST __t163 = _t;
            match(_t, 144);
            _t = _t.getFirstChild();
            {
                var = _t;
                match(_t, 18);
                _t = _t.getNextSibling();
            }
            _t = __t163;
            _t = _t.getNextSibling();
            if (0 == inputState.guessing) {
                ret = new SSQLGatherExpression(exprCtxt, target, streams, var, timeout, timeoutVar);
                ret.setLocation(gather);
            }
        _t = __t158;
        _t = _t.getNextSibling();
        _retTree = _t;
        return ret;
    }

    public final SSQLExpression heartbeat_expression(AST _t,
                                                     SSQLApplication app
                                                     ) throws RecognitionException, SSQLException, TypecheckException {
        SSQLExpression ret;

        AST heartbeat_expression_AST_in = _t == ASTNULL ? null : _t;
        AST hb = null;
        AST tsField = null;
        ret = null;
        SBExpr slack = null;
        AST __t168 = _t;
        hb = _t == ASTNULL ? null : _t;
        match(_t, 100);
        _t = _t.getFirstChild();
        {
            // The input may be any stream expression. The node after it names the timestamp field.
            SSQLExpression input = stream_expression(_t, app);
            _t = _retTree;
            AST tmp36_AST_in = (AST) _t;
            match(_t, 116);
            _t = _t.getNextSibling();
            tsField = _t;
            match(_t, 18);
            _t = _t.getNextSibling();
            AST tmp37_AST_in = (AST) _t;
            match(_t, 93);
            _t = _t.getNextSibling();
            // The period and the optional slack are parsed without an expression context, so they
            // cannot refer to stream fields. slack stays null when absent.
            SBExpr period = expr(_t, null);
            _t = _retTree;
            {
            if (_t == null) _t = ASTNULL;
            switch (_t.getType()) {
                case 3:
                {
                    break;
                }
                case 135: {
                    AST tmp38_AST_in = (AST) _t;
                    match(_t, 135);
                    _t = _t.getNextSibling();
                    slack = expr(_t, null);
                    _t = _retTree;
                    break;
                }
                default: {
                    throw new NoViableAltException(_t);
                }
            }
            }
            if (0 == inputState.guessing) {
                ret = new SSQLHeartbeatExpression(app, input, tsField, period, slack);
                ret.setLocation(hb);
            }
        }
        _t = __t168;
        _t = _t.getNextSibling();
        _retTree = _t;
        return ret;
    }

    public final SSQLSelectWithWindowExpr select_with_window(AST _t,
                                                                   SSQLApplication app,
                                                                   AST selectAST,
                                                                   SSQLWinSourceDecl sourceDecl
                                                                  ) throws RecognitionException, SSQLException, TypecheckException {
        SSQLSelectWithWindowExpr ret;

        AST select_with_window_AST_in = _t == ASTNULL ? null : _t;
        AST bForeach = null;
        AST forVar = null;
        ret = null;
        SSQLStream stream = sourceDecl.stream;
        // Group-by, target and WHERE expressions are all bound in this aggregate context. HAVING
        // gets its own context.
        AggregateContext ctxt = new AggregateContext(app.newExprContext());
        Window window = null;

        // Without GROUP BY this is an immutable empty list.
        List groups = Collections.EMPTY_LIST;
        CExpr expr = null;
        TupleHandle having = new TupleHandle("SSQLHaving");
        ExprContext havingContext = app.newExprContext();
        CExpr havingExpr = null;
        CExpr tempExpr = null;

        if (0 == inputState.guessing) {
            // Stream fields must be present before any group-by expression is walked.
            ctxt.addFieldReferences(stream);
        }
        {
            if (_t == null) _t = ASTNULL;
            switch (_t.getType()) {
                case 98:
                {
                    groups=groupby_expr_list(_t,ctxt);
                    _t = _retTree;
                    break;
                }
                case 95:
                case 159:
                {
                    break;
                }
                default:
                {
                    throw new NoViableAltException(_t);
                }
            }
        }
        if (0 == inputState.guessing) {
            try {
                // The select is built before the target list because setupAggregateContext must
                // prepare ctxt before the target, WHERE and HAVING expressions are bound in it. In
                // guessing mode ret stays null, and every later use of ret is guarded.
                ret = new SSQLSelectWithWindowExpr(app, sourceDecl, stream, groups);
                ret.setLocationFrom(selectAST);
            } catch (SSQLException x) {
                ExprUtil.throwWithLocation(x, selectAST);
            }
            ret.setupAggregateContext(ctxt);
        }
        {
            if (_t == null) _t = ASTNULL;
            switch (_t.getType()) {
                case 95:
                {
                    AST tmp39_AST_in = (AST) _t;
                    match(_t, 95);
                    bForeach = tmp39_AST_in;
                    _t = _t.getFirstChild();
                    tempExpr = simple_expr(_t, ctxt, null);
                    _t = _retTree;
                    AST tmp40_AST_in = (AST) _t;
                    match(_t, 20);
                    _t = _t.getNextSibling();
                    forVar = _t;
                    match(_t, 18);
                    _t = _t.getNextSibling();
                    // FOREACH is parsed in full and then always rejected outside guessing, since
                    // bForeach is never null here.
                    if ((0 == inputState.guessing) && (bForeach != null)) {
                        throw new SSQLException(Msg.format("FOREACH only supported on non-windowed streams"), bForeach);
                    }
                    _t = tmp39_AST_in.getNextSibling();
                    break;
                }
                case 159:
                {
                    break;
                }
                default:
                {
                    throw new NoViableAltException(_t);
                }
            }
        }
        TargetList target = target_list(_t);
        _t = _retTree;
        if (0 == inputState.guessing) {
            ret.setTargetList(target, ctxt);
        }
        {
            if (_t == null) _t = ASTNULL;
            switch (_t.getType()) {
                case 3:
                case 99:
                {
                    break;
                }
                case 145: {
                    AST tmp41_AST_in = (AST) _t;
                    match(_t, 145);
                    _t = _t.getFirstChild();
                    expr = simple_expr(_t, ctxt, null);
                    // Continue after the WHERE subtree as a whole.
                    _t = tmp41_AST_in.getNextSibling();
                    if (0 == inputState.guessing) {
                        ret.setWhere(expr);
                    }
                    break;
                }
                default: {
                    throw new NoViableAltException(_t);
                }
            }
        }
        {
            if (_t == null) _t = ASTNULL;
            switch (_t.getType()) {
                case 3:
                {
                    break;
                }
                case 99:
                {
                    AST tmp42_AST_in = (AST) _t;
                    match(_t, 99);
                    _t = _t.getFirstChild();
                    if (0 == inputState.guessing) {
                        // The HAVING context must be set up before the HAVING expression is walked
                        // into it.
                        ret.setupHavingContext(havingContext);
                    }
                    havingExpr = simple_expr(_t, havingContext, null);
                    _t = tmp42_AST_in.getNextSibling();
                    if (0 == inputState.guessing) {
                        ret.setHaving(havingExpr);
                    }
                    break;
                }
                default: {
                    throw new NoViableAltException(_t);
                }
            }
        }
        // This rule reads a run of siblings, not a subtree of its own, so _t is returned as is,
        // with no root to restore.
        _retTree = _t;
        return ret;
    }

    public final SSQLAbstractSelect select_without_window(AST _t,
                                                              SSQLApplication app,
                                                              AST selectAST,
                                                              SSQLStream stream ) throws RecognitionException, SSQLException, TypecheckException {
        SSQLAbstractSelect ret;

        AST select_without_window_AST_in = _t == ASTNULL ? null : _t;
        AST bGroup = null;
        AST bForeach = null;
        AST forVar = null;
        AST bWhere = null;
        AST bHaving = null;
        ret = null;
        ExprContext exprCtxt = app.newExprContext();
        ArrayList groups = null;
        CExpr group = null;
        CExpr expr = null;
        TupleHandle having = null;

        if (0 == inputState.guessing) {
            exprCtxt.addFieldReferences(stream);
        }
        {
            if (_t == null) _t = ASTNULL;
            switch (_t.getType()) {
                case 98:
                {
                    bGroup = _t;
                    groups = groupby_expr_list(_t,exprCtxt);
                    _t = _retTree;
                    break;
                }
                case 95:
                case 159:
                {
                    break;
                }
                default:
                {
                    throw new NoViableAltException(_t);
                }
            }
        }
        // groups is non-null only when a group-by list was present. That list is parsed and then
        // rejected, because grouping needs a window.
        if ((0 == inputState.guessing) && (groups != null)) {
            throw new SSQLException(
                    Msg.format("GROUP BY only supported on windowed streams"),
                    bGroup);
        }
        {
            if (_t == null) _t = ASTNULL;
            switch (_t.getType()) {
                case 95:
                {
                    AST tmp44_AST_in = (AST) _t;
                    match(_t, 95);
                    bForeach = tmp44_AST_in;
                    _t = _t.getFirstChild();
                    group = simple_expr(_t, exprCtxt, null);
                    _t = _retTree;
                    AST tmp45_AST_in = (AST) _t;
                    match(_t, 20);
                    _t = _t.getNextSibling();
                    forVar = _t;
                    match(_t, 18);
                    _t = _t.getNextSibling();
                    if (0 == inputState.guessing) {
                        // The FOREACH item name is injected before the target list and WHERE are
                        // walked, so both can refer to it. The expression's toString() serves as
                        // its text.
                        IterateOpTypechecker.injectEachItemIntoExprContext("iterate", exprCtxt, group, group.toString(), forVar.getText());
                    }
                    _t = tmp44_AST_in.getNextSibling();
                    break;
                }
                case 159:
                {
                    break;
                }
                default:
                {
                    throw new NoViableAltException(_t);
                }
            }
        }
        TargetList target = target_list(_t);
        _t = _retTree;
        {
            if (_t == null) _t = ASTNULL;
            switch (_t.getType()) {
                // Types 3 and 99 mean no WHERE clause, and expr stays null.
                case 3:
                case 99:
                {
                    break;
                }
                case 145: {
                    AST tmp46_AST_in = (AST) _t;
                    match(_t, 145);
                    bWhere = tmp46_AST_in;
                    _t = _t.getFirstChild();
                    expr = simple_expr(_t, exprCtxt, null);
                    _t = tmp46_AST_in.getNextSibling();
                    break;
                }
                default: {
                    throw new NoViableAltException(_t);
                }
            }
        }
        {
            if (_t == null) _t = ASTNULL;
            switch (_t.getType()) {
                case 3:
                {
                    break;
                }
                case 99:
                {
                    AST tmp47_AST_in = (AST) _t;
                    match(_t, 99);
                    bHaving = tmp47_AST_in;
                    // HAVING is rejected before its children are read. When guessing, the subtree
                    // is just skipped.
                    if (0 == inputState.guessing) {
                        throw new SSQLException(Msg.format("HAVING only supported with aggregation"), bHaving);
                    }
                    _t = tmp47_AST_in.getNextSibling();
                    break;
                }
                default: {
                    throw new NoViableAltException(_t);
                }
            }
        }
        if (0 == inputState.guessing) {
            if (bForeach != null) {
                // The location comes from the WHERE node when there is a WHERE clause, and from
                // the whole select otherwise.
                ret = (SSQLAbstractSelect) (new SSQLSelectForeach(app, stream, exprCtxt, target, group, forVar.getText(), expr)).
                        setLocationFrom((expr == null) ? selectAST : bWhere);
            } else {
                ret = (SSQLAbstractSelect) (new SSQLSelectExpr(app, stream, exprCtxt, target, expr)).
                        setLocationFrom((expr == null) ? selectAST : bWhere);
            }
        }
        _retTree = _t;
        return ret;
    }

}
