/*
 * Builds a VJOIN into a JoinTypecheckInfo. The BETWEEN bounds are spliced as text into an
 * expression over variables for the right field and the two left fields, with the WHERE predicate
 * ANDed on as a fourth variable. That expression is parsed in a child context of ctxt. The SIZE
 * token's type decides whether both windows count tuples or span values. Both windows share the
 * same size text: the left window is keyed on lfield1 and the right on rfield.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.typecheck.JoinTypecheckInfo;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;

/**
 * VJOIN left, right ON rfield BETWEEN lfield1 low AND lfield2 high SELECT targets [WHERE predicate]
 * [SIZE n]: a join whose predicate is that the right tuple's rfield lies between the left tuple's
 * lfield1 less low and its lfield2 plus high (and the WHERE predicate holds). As a bsort's slack, an
 * integral size is a number of tuples on each side, a floating point one a range of values (the
 * left ordered on lfield1, the right on rfield).
 */
public class SSQLVjoinExpression extends SSQLTjoinExpression {

    /** The token type of a floating point literal. */
    private static final int DOUBLE = 4;

    public SSQLVjoinExpression(ExprContext ctxt, SSQLStream left, SSQLStream right, AST rightField, AST leftField1, AST leftField2, AST lowMark, AST highMark, CExpr predicate, AST size, TargetList target, TupleHandle rightStandIn) throws StreamBaseException {
        super(left, right, rightStandIn);
        // A VJOIN without SIZE is rejected, with the error located at lfield1.
        if (size == null) {
            throw new SSQLException("A VJOIN needs a SIZE: a number of tuples, or a range of values for a floating point size",
                    leftField1);
        }
        LocatedString l = LocatedString.wrap(left.getName()), r = LocatedString.wrap(right.getName());
        CExpr rightValue = ctxt.getVariable(r, LocUtil.wrap(rightField));
        CExpr leftValue1 = ctxt.getVariable(l, LocUtil.wrap(leftField1));
        // The vjoin_ names are added to a child context, so they are seen only by this one parse.
        ExprContext range = new ExprContext(ctxt);
        range.addVariable("vjoin_right", rightValue);
        range.addVariable("vjoin_left1", leftValue1);
        range.addVariable("vjoin_left2", ctxt.getVariable(l, LocUtil.wrap(leftField2)));
        // The bound tokens are spliced in as written. BETWEEN l.a 5 AND l.b 10 on r.t gives
        // "vjoin_right >= vjoin_left1 - 5 && vjoin_right <= vjoin_left2 + 10".
        String between = "vjoin_right >= vjoin_left1 - " + lowMark.getText() + " && vjoin_right <= vjoin_left2 + "
                + highMark.getText();
        if (predicate != null) {
            // The predicate is added as an already-bound expression and ANDed on, so it is not
            // parsed again as text.
            range.addVariable("vjoin_where", predicate);
            between += " && vjoin_where";
        }
        // A floating point SIZE makes the windows span values; any other token type makes them
        // count tuples.
        JoinTypecheckInfo.JoinByType joinBy = size.getType() == DOUBLE ? JoinTypecheckInfo.JoinByType.VALUES
                : JoinTypecheckInfo.JoinByType.TUPLES;
        LocatedString sizeText = LocUtil.wrap(size);
        // The range expression is parsed at the location of rfield, so errors in it are reported
        // there.
        join = new JoinTypecheckInfo(bindTargets(target, ctxt, targets), joinBy,
                new JoinTypecheckInfo.Window(joinBy, sizeText, leftValue1, null),
                new JoinTypecheckInfo.Window(joinBy, sizeText, rightValue, null),
                range.parse(LocatedString.wrap(between, LocUtil.fromAST(rightField))), new CExprList(targets), this);
    }
}
