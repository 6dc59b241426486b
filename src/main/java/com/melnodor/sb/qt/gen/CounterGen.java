package com.melnodor.sb.qt.gen;

import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.type.CType;

import java.lang.reflect.Modifier;

/**
 * Generates methods for updating and accessing counter fields for
 * various query table cursors.
 */
public abstract class CounterGen
{

    /**
     * One long field per counter. mangleUnique keeps two counters with the same name in one class
     * from colliding.
     */
    private final FieldDecl counter;
    private final long initialValue;

    protected CounterGen(ClassDecl containingClass, String name, long initialValue)
    {
        this.initialValue = initialValue;

        this.counter = new FieldDecl(long.class, AppGenUtil.mangleUnique(name), Modifier.PROTECTED);
        containingClass.add(this.counter);
    }

    /**
     * The copy shares the same field declaration, so both instances generate code for one counter,
     * reached through their own thisExpr().
     */
    protected CounterGen(CounterGen other)
    {
        this.initialValue = other.initialValue;
        this.counter = other.counter;
    }
    
    long getInitialValue() {
		return initialValue;
	}

    /**
     * Returns an expression which refers to the containing object of
     * this counter.  Depending on the context, this may be accessed
     * from an inner class or directly so we leave that up to the
     * sub-classes to determine.
     */
    protected abstract Expr thisExpr();

    /**
     * Returns an expression containing a reference to this counter,
     * presuming that it is being accessed from the correct scope
     * level.
     */
    public Expr expr()
    {
        // The reference goes through thisExpr(), so it is valid only where that expression
        // resolves to the owning instance.
        return this.counter.ref(thisExpr());
    }

   /**
     * Adds the given statement to the given block to increment this
     * counter.
     */
    public void increment(IStmtContainer block)
    {
        // A pre-increment expression is emitted as a standalone statement, and its value is
        // discarded.
        block.add(new Op.PreIncr(expr()));
    }
    
    /**
     * Adds the given statement to the given block to assign this counter
     * to a new value
     */
    public void assign(IStmtContainer block, Expr newValue)
    {
        block.add(this.counter.assign(thisExpr(), newValue));
    }

    /**
     * Returns a CExpr containing a reference to this counter,
     * presuming that it is being accessed from the correct scope
     * level.
     */
    public CExpr cExpr()
    {
        return CValue.simple(CType.LONG, expr());
    }

    /**
     * Resets this counter to its initial value.
     */
    public void reset(IStmtContainer block, CursorContext ctxt)
    {
        // A plain `this` in the cursor context may not be the counter's owner, such as inside an
        // inner class, so thisExpr() is used instead. Any other object reference is used as given.
        Expr refExpr = ctxt.getObjectRef() instanceof This ? thisExpr() : ctxt.getObjectRef();
        // initialValue is a long fixed at construction, and every reset emits that same literal.
        block.add(this.counter.assign(refExpr, CG.literal(initialValue)));
    }
}
