package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.SkipForCodeGenComments;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

/**
 * A statically-typed representation of a variable that can be assigned-to in a
 * code generation structure.
 */
@SkipForCodeGenComments
public abstract class CLValue extends CValue {
    /** A CLValue that does nothing. */
    public static final CLValue EMPTY_CLVALUE = new CLValue(Location.NOWHERE, CType.NULL) {

        // Rendered as "null()" so the placeholder shows up recognisably in expression text.
        @Override
        protected String getStringRepImpl() {
            return "null()";
        }

        @Override
        public Expr componentRef(int i) {
            // Only component 0 is expected; with assertions off, every index still yields the null
            // literal.
            assert i == 0 : "expect 0 field";
            return CG.Null;
        }

        @Override
        public CLValue createSubDecl(IStmtContainer block, CType subFieldType, int componentRefOffset, boolean includeAssert) {
            // Sub-fields of the empty value are the empty value itself, so writes through them are
            // dropped too.
            return this;
        }

        @Override
        protected Stmt assignImpl(int index, Expr value) {
            // Emits nothing, but the public assign still increments modificationCount before
            // reaching here.
            return CG.EMPTY_STATEMENT;
        }

        // Nothing to check, so no code is emitted.
        @Override
        public void assertNotNull(IStmtContainer block, int componentRefOffset) {
        }

    };

    /** A counter for the number of assignments done to this variable. */
    private int modificationCount = 0;

    /** Default message for a NullPointerException thrown on an attempt to assign to a field with a null parent. */
    protected static final Expr DEFAULT_MSG = CG.literal("NullPointer exception: setting sub-field(s) of null object.");

    /**
     * Constructs a new CLValue with the given <code>Location</code> and
     * <code>CType</code>.
     *
     * @param loc location in the StreamBase application
     * @param type value's StreamBase expression type
     */
    protected CLValue(Location loc, CType type) {
        super(loc, type);
    }

    /**
     * Returns true if this <code>CLValue</code> requires full initialization
     * before use.
     *
     * @return true if this <code>CLValue</code> requires initialization before
     * use.
     */
    public boolean requiresFullInitialization() {
        return false;
    }

    /**
     * Assigns the code for an assignment of the subfield indicated by
     * <code>componentRefOffset</code> into this object's backing store to the
     * given expression (which should have the correct Java type).
     *
     * @param componentRefOffset subfield offset
     * @param expr initialization expression
     *
     * @return {@link Stmt} assignment statement
     */
    protected abstract Stmt assignImpl(int componentRefOffset, Expr expr);

    /**
     * Assigns the code for an assignment of the subfield indicated by
     * <code>componentRefOffset</code> into this object's backing store to the
     * given expression (which should have the correct Java type).
     *
     * @param componentRefOffset subfield offset
     * @param expr initialization expression
     *
     * @return {@link Stmt} assignment statement
     */
    final public Stmt assign(int componentRefOffset, Expr expr) {
        // Counted before delegating, so every assignment counts even when assignImpl emits
        // nothing.
        modificationCount++;
        return assignImpl(componentRefOffset, expr);
    }

    /**
     * Returns a new <code>CLValue</code> suitable for storing subfield values of
     * type <code>subFieldType</code> in the subfield referenced by
     * <code>componentRefOffset</code>.
     *
     * @param block current code generation block
     * @param subFieldType sub-field type
     * @param componentRefOffset subfield offset
     * @param includeAssert include-assert flag
     *
     * @return new {@link CLValue}
     */
    public abstract CLValue createSubDecl(IStmtContainer block, CType subFieldType, int componentRefOffset, boolean includeAssert);

    /**
     * Emits a check for null in the given subfield.
     *
     * @param block current code generation block
     * @param componentRefOffset index of ComponentRef to check
     */
    public abstract void assertNotNull(IStmtContainer block, int componentRefOffset);

    /**
     * Assigns the given expression in the given block into the <code>index</code> component.
     *
     * @param block {@link IStmtContainer} to contain statement
     * @param index component reference index
     * @param expr {@link Expr} to assign
     */
    public final void assign(IStmtContainer block, int index, Expr expr) {
        // Goes through the counting assign, so statements added this way are counted as well.
        block.add(assign(index, expr));
    }

    /**
     * Adds code to <code>block</code> that assigns <code>expr</code> of type
     * <code>exprType</code> into this variable.
     *
     * @param block mutation block for code
     * @param exprType CType of the original expr
     * @param expr external representation of data to store in this variable
     *
     * @return this
     */
    public final CLValue assignFrom(GenerationContext block, CType exprType, Expr expr) {
        // The value arrives in its external form and must be converted to the internal form before
        // the type-specific assign. For example, a raw tuple field value becomes the
        // representation this variable stores.
        CValue internalExpr = exprType.fromExternalExpression(block, expr);
        // The variable's own type, not exprType, decides how the components are written.
        getType().assign(block, this, internalExpr);
        return this;
    }

    /**
     * Adds code to <code>block</code> that assigns <code>expr</code> of type
     * <code>expr.getType()</code> into this variable.
     *
     * @param block mutation block for code
     * @param expr value with same type as this variable
     *
     * @return this
     */
    public final CLValue assignFrom(IStmtContainer block, CValue expr) {
        // No conversion happens here, so expr must already be an internal value of this variable's
        // type.
        getType().assign(block, this, expr);
        return this;
    }

    /**
     * Adds code to <code>block</code> that initializes this variable to null.
     *
     * @param block {@link IStmtContainer} to house the expression
     */
    public void setNull(IStmtContainer block) {
        // Counted here because the write is emitted by the type rather than through assign.
        modificationCount++;
        getType().setNull(block, this);
    }

    /**
     * Adds code to <code>block</code> that initializes this variable to not null.
     *
     * @param block {@link IStmtContainer} to house the expression
     */
    public void setNotNull(IStmtContainer block) {
        // Counted for the same reason as setNull.
        modificationCount++;
        getType().setNotNull(block, this);
    }

    /**
     * Adds code that will get data from the tuple specified by <code>tuple</code>
     * for the specified <code>field</code> into this variable.
     *
     * @param outerBlock {@link GenerationContext} to house the tuple
     * @param tuple tuple expression to extract data
     * @param field field to select data within the tuple
     * @param promoteExceptionsTo Exception type to which any thrown exceptions
     * should be promoted.
     */
    public void getDataFromTuple(GenerationContext outerBlock, Expr tuple, Expr field, Class<? extends Throwable> promoteExceptionsTo) {
        getType().getDataFromTuple(outerBlock, tuple, field, this, promoteExceptionsTo);
    }

    /**
     * Adds code that will get data from the tuple specified by <code>tuple</code>
     * for the specified <code>field</code> into this variable.
     *
     * @param outerBlock {@link GenerationContext} to house the tuple
     * @param decls accumulator for variable declarations needed by this code
     * @param tuple tuple expression to extract data
     * @param field field to select data within the tuple
     * @param promoteExceptionsTo Exception type to which any thrown exceptions
     * should be promoted.
     * @param notNullCond {@link Expr} expressing a not-null condition
     */
    public void getDataFromTupleFlat(GenerationContext outerBlock, IStmtContainer decls, Expr tuple, Expr field, Class<? extends Throwable> promoteExceptionsTo, Expr notNullCond) {
        getType().getDataFromTupleFlat(outerBlock, decls, tuple, field, this, promoteExceptionsTo, notNullCond);
    }

    /**
     * Returns a counter for the number of assignments done to this <code>CLValue</code>
     *
     * @return number of modifications
     */
    @Override
    public int getModificationCount() {
        // Covers assign(int, Expr), setNull and setNotNull on this object. The assignFrom methods
        // add to it only through the calls the type makes back into this object.
        return modificationCount;
    }

}
