/*
 * Base class for every generated expression, carrying an optional result type in which null means
 * unknown. Because it extends Stmt, any expression can stand as a statement, where it becomes a
 * Janino expression statement around createRValue. Subclasses supply createRValue and override
 * createLValue only when they can be assigned to. The convenience methods build operator, cast,
 * field and call nodes with this expression as an operand.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.util.Msg;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * Represents an expression or statement.
 */
public abstract class Expr
    extends Stmt {

    /**
     * A shared zero-length array for use wherever an empty argument list is needed.
     */
    public final static Expr [] EMPTY_EXPR_ARRAY =
            new Expr [0];

    private final Type type;

    protected Expr() {
        this((Type) null);
    }

    protected Expr(final Class<?> clazz) {
        this(Type.forClass(clazz));
    }

    protected Expr(final Type type) {
        this.type = type;
    }

    public static Type [] getTypes(final Expr [] exprs) {
        int exprsLen;
        // An empty input returns the shared Type.NO_TYPES rather than a new array; otherwise the
        // entries mirror getType() and may be null.
        if ((exprsLen=exprs.length)==0) {
            return Type.NO_TYPES;
        }
        final Type [] types=new Type[exprsLen];
        for (int i=0; i<exprsLen; i++ ) {
            types[i]=exprs[i].getType();
        }
        return types;
    }

    static Expr [] prepend(final Expr new_first, final Expr [] args) {
        // For example prepend(x, [a, b]) returns [x, a, b], and args itself is left unchanged.
        final Expr [] result=new Expr[args.length+1];
        result[0]=new_first;
        System.arraycopy(args,0,result,1,args.length);
        return result;
    }

    @Override
    public String toString() {
        return "CG.Expr " + (this.type == null ? "<unknown-type>" : this.type);
    }

    /*
     * ************************************************************************
     * CREATION ************************************************************
     */

    public MethodCall call(final String method, final Expr... exprs) {
        return new MethodCall(this, method, exprs);
    }

    public Type getType() {
        return this.type;
    }

    public abstract Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException;

    /**
     * Defaults to the rvalue; subclasses can override this to emit an array initializer instead.
     */
    public Java.ArrayInitializerOrRvalue createArrayInitializerOrRvalue(final OptimizationContext opCtxt)
            throws CompileException {
        return this.createRValue(opCtxt);
    }

    public Java.Lvalue createLValue(final OptimizationContext opCtxt) throws CompileException {
        // This is the default for expressions that cannot be assigned; FieldRef overrides it.
        throw new RuntimeException(Msg.format("Illegal LValue: {0}", new Object[] { this.getClass() }));
    }

    /* default statement implementation - make it an expression statement */
    @Override
    public Java.BlockStatement createBlockStatement(final OptimizationContext opCtxt)
            throws CompileException {
        return new Java.ExpressionStatement(this.createRValue(opCtxt));
    }

    /*
     * ************************************************************************************
     * Conveniences
     */

    public Op.ArrayRef arrayElement(final Expr index) {
        return new Op.ArrayRef(this, index);
    }

    public FieldRef field(final String field) {
        return new FieldRef(this, field);
    }

    public CFieldDecl.CSelectedField field(final CFieldDecl fieldDecl) {
        return fieldDecl.select(this);
    }

    Expr greaterThan(final Expr other) {
        return new Op.GT(this, other);
    }

    Expr greaterThanOrEqual(final Expr other) {
        return new Op.GTE(this, other);
    }

    Expr lessThan(final Expr other) {
        return new Op.LT(this, other);
    }

    Expr lessThanOrEqual(final Expr other) {
        return new Op.LTE(this, other);
    }

    Expr preIncr() {
        return new Op.PreIncr(this);
    }

    Expr preDecr() {
        return new Op.PreDecr(this);
    }

    protected Expr negate() {
        return new Op.Not(this);
    }

    protected Expr toType(final Type type) {
        return new Cast(type, this);
    }

    public Expr cast(final Type type) {
        // Types are compared by reference and the cast is skipped when they match, while
        // cast(Class) below always wraps the expression in a new Cast.
        return this.getType() == type ? this
                : new Cast(type, this);
    }

    public Expr cast(final Class<?> clazz) {
        return new Cast(clazz, this);
    }

    public Expr removeParenthesis() {
        return this;
    }

    public Expr isNotNull() {
        // Both null tests compare against the shared CG.Null; isNull goes through isEqualTo, so a
        // subclass that overrides isEqualTo also changes isNull.
        return new Op.NotEqual(this, CG.Null);
    }

    public Expr isNull() {
        return this.isEqualTo(CG.Null);
    }

    protected Expr isEqualTo(final Expr right) {
        return new Op.Equal(this, right);
    }

    /*
     * ********************************************************************************************
     */

    /**
     * Creates an Expr that wraps this Expr into the Object equivalent of it's
     * current type. For example, if this Expr is of Type float, this method
     * will return a call to new Float(currentExpr);
     */
    public Expr toObject() {
        // A null or non-primitive type is returned as is; a primitive is wrapped by New with the
        // matching object type and this as the sole constructor argument.
        return this.getType() != null && this.getType().isPrimitive()
                ? new New(this.getType().getObjectType(), this)
                : this;
    }
}
