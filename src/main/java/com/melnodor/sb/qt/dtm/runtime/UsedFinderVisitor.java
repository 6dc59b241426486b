/*
 * Walks a bound expression tree and collects the names of the fields of one row variable that the
 * expressions read. At each member reference it evaluates the expression to a value and then
 * either asks that value for its external field declarations on the row, or turns it into a single
 * external expression and keeps the name when that expression reads a field of the row. Tuple
 * field references reached through visit go through a similar lookup, where tuple-typed values are
 * expanded and timestamp values are converted through their type. Names build up in a set that
 * getFields returns.
 */
package com.melnodor.sb.qt.dtm.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.FieldRef;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.BoundMemberReference;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.type.CTimestampType;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.visitor.BoundExprVisitor;

import java.util.HashSet;
import java.util.Set;

class UsedFinderVisitor implements BoundExprVisitor
{
    private final Schema         schema;
    private final Set<String>    fields;
    private final VarDecl        row;
    private final GenerationContext genCtxt;

    public UsedFinderVisitor(final Schema schema, final VarDecl row,
                             final GenerationContext genCtxt)
    {
        this.schema = schema;
        // The initial capacity comes from the schema's field count; the set still grows if more
        // names are added.
        this.fields = new HashSet<String>(schema.getFieldCount());
        this.row = row;
        this.genCtxt = genCtxt;
    }

    @Override
    public boolean visitEnter(SBExpr expr) throws ExprException
    {
        if (expr instanceof BoundMemberReference) {
            // Evaluating the reference in the generation context gives the value whose external
            // form tells which row fields it reads.
            final CValue val = ((AggregateExpr)expr).calculate(genCtxt);
            // Values that can list their external expressions give one field declaration per field
            // they read; other values are turned into one external expression.
            if (val.collectExternalExpressionsImplemented()) {
                final Expr[] subExprs = val.collectExternalExpressions(row);
                if (subExprs != null) {
                    for (Expr subExpr: subExprs) {
                        FieldDecl ext = (FieldDecl)subExpr;
                        fields.add(ext.getName());
                    }
                }
            } else {
                final Expr externalExpr = val.toExternalExpression(genCtxt);
                if (externalExpr instanceof FieldRef) {
                    final FieldRef ext = (FieldRef)externalExpr;
                    // The test is by identity, so only fields read from this exact row variable
                    // are kept and field references on any other object are ignored.
                    if (row == ext.getObject()) {
                        fields.add(ext.getName());
                    }
                }
            }
            // A handled member reference returns false; every other node returns true.
            return false;
        }
        return true;
    }

    @Override
    public boolean visitLeave(SBExpr expr) throws ExprException
    {
        return true;
    }

    @Override
    public void visit(SBExpr expr) throws ExprException
    {
        // Only tuple field references are looked at here; any other node passed to visit adds
        // nothing.
        if ( expr instanceof TupleFieldRef ) {
            doCollectNames((AggregateExpr) expr);
        }
    }

    public Set<String> getFields()
    {
        return fields;
    }

    @Override
    public String toString()
    {
        return "UsedFinderVisitor [schema=" + schema + ", fields=" + fields + ", row=" + row + ", genCtxt=" + genCtxt + "]";
    }

    private void doCollectNames(AggregateExpr expr)
    {
        final CValue val = expr.calculate(genCtxt);
        // A tuple-typed value may stand for several fields, so it is expanded into its field
        // declarations; when no row variable was given, nothing is added from this branch.
        if (val.getType() instanceof CTupleType) {
            final Expr[] subExprs = val.collectExternalExpressions(row);
            if (row != null && subExprs != null) {
                for (Expr subExpr: subExprs) {
                    FieldDecl ext = (FieldDecl)subExpr;
                    fields.add(ext.getName());
                }
            }
        } else {
            Expr externalExpr;
            // Timestamp expressions get their external form from the timestamp type's value method
            // instead of toExternalExpression.
            if (CType.TIMESTAMP.equals(expr.getType())) {
                externalExpr = ((CTimestampType)expr.getType()).value(val);
            } else
                externalExpr = val.toExternalExpression(genCtxt);
            FieldRef ext = (FieldRef)externalExpr;
            // The same identity rule applies: the name is kept only when the field reference reads
            // from the row variable itself.
            if (row == ext.getObject()) {
                fields.add(ext.getName());
            }
        }
    }
}
