/*
 * Produces code that binds one data type's value to a PreparedStatement parameter and reads it
 * back from a ResultSet column. To bind, createSetCall coerces the expression to the type's C type
 * and evaluates it into the generation context. It then passes the external form through getExpr
 * and wraps it in a call to the setter named after the type. Reading declares a variable, assigns
 * the column value, then tests wasNull. Subclasses change the behaviour by overriding getExpr,
 * getSetter and generateAssignmentFromResultSet.
 */
package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.DataType;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.operator.TypecheckException;

class JdbcFieldFunctor implements DataType.Registry.Functor {

    /**
     * Marker passed in place of a real SQL type code; getSqlType throws when it sees it.
     */
    protected final static int UNSUPPORTED_TYPE = 1111;
    private DataType type;
    private final int sqlType;
    private final String emptyStringVal;

    protected JdbcFieldFunctor(final DataType type, final int sqlType, final String emptyStringVal) {
        this.type = type;
        this.sqlType = sqlType;
        this.emptyStringVal = emptyStringVal;
    }

    public final MethodCall createSetCall(GenerationContext genCtxt, Expr prepareStmt,
            Expr columnIndex, CExpr cExpr) {

        // Evaluated first, so any code needed to compute the value is emitted into genCtxt before
        // the setter call is built.
        CValue cValue = getValue(genCtxt, cExpr);

        return new MethodCall(prepareStmt, getSetter(), columnIndex, getExpr(cValue
                .toExternalExpression(genCtxt)));
    }

    protected CValue generateAssignmentFromResultSet(GenerationContext block, int columnType,
            CType ctype, Expr expr, Expr columnIndex, Expr resultSetVar) {
        CVarDecl colVal = new CVarDecl(ctype);
        colVal.add(block);

        colVal.assignFrom(block, CValue.simple(ctype, expr));
        // An SQL NULL in the column makes the value null
        If nullIf = new If();
        Block nullIfBlock = nullIf.addCondition(resultSetVar.call("wasNull"));
        colVal.setNull(nullIfBlock);
        block.add(nullIf);
        return colVal;
    }

    public int getSqlType() {

        if (sqlType == UNSUPPORTED_TYPE) {
            throw new RuntimeException("Unsupported type for SQL expression: " + type.getName());

        }
        return sqlType;
    }

    protected Expr getExpr(Expr expr) {
        return expr;
    }

    protected CValue getValue(GenerationContext genCtxt, CExpr cExpr) {
        return Coercer.coerce(cExpr, CUtil.toCType(type)).calculate(genCtxt);
    }

    /**
     * Upper-cases only the first letter of the type's SSQL name, so a name such as "int" gives
     * "Int", "setInt" and "getInt"; an empty name would throw.
     */
    protected String getSqlStringType() {
        String sqlType = getType().getSSQLName();
        return Character.toUpperCase(sqlType.charAt(0)) + sqlType.substring(1);
    }

    protected String getSetter() {
        return "set" + getSqlStringType();
    }

    public String getGetter() {
        return "get" + getSqlStringType();
    }

    protected DataType getType() {
        return type;
    }

    public String getEmptyStringVal() throws TypecheckException {
        return emptyStringVal;
    }
}
