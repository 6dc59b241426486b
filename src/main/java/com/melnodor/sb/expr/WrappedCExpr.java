/*
 * Forwards every overridden behaviour of a CExpr to its single child, so a subclass can put a node
 * around an aggregate expression without changing its type, state, value, precedence or generated
 * code. The constructor takes the child's type as the wrapper's type and registers the child as
 * its only child. Each override then calls getOnlyChild(). Simplification and unwrapping return
 * the child's result rather than a wrapper, so after either step the wrapper is gone from the
 * tree.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.qt.gen.StateRetriever;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LocatedItem;

/**
 * Expression that wraps a single child and delegates its behaviour to it.
 */
@NeedsSubTupleTransform(true)
public abstract class WrappedCExpr extends CExpr {
  /**
   * The wrapper's type is the child's type at construction time.
   */
  public WrappedCExpr(LocatedItem loc, AggregateExpr child) {
    super(loc, child.getType(), child);
  }

  @Override
  public int getStateIndex() {
    return getOnlyChild().getStateIndex();
  }

  @Override
  protected CValue calculateImpl(GenerationContext genCtxt) {
    return getOnlyChild().calculate(genCtxt, false);
  }

  @Override
  public TupleFieldRef getInnerFieldReference() {
    return getOnlyChild().getInnerFieldReference();
  }

  @Override
  public AggregateExpr createSubTupleExpr(Schema.Field field) {
    return getOnlyChild().createSubTupleExpr(field);
  }

  @Override
  public double getPrecedence() {
    return getOnlyChild().getPrecedence();
  }

  @Override
  public AggregateExpr getUnwrappedVersion() {
    return getOnlyChild().getUnwrappedVersion();
  }

  @Override
  public boolean isPurelyFunctional() {
    return getOnlyChild().isPurelyFunctional();
  }

  @Override
  public AggregateExpr simplifyImpl() throws ExprException {
    return getOnlyChild().simplify();
  }

  @Override
  protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException,
      EvalException {
    return getOnlyChild().getCurrentValue(env);
  }

  @Override
  public boolean allowLiteralsFolding() {
    return getOnlyChild().allowLiteralsFolding();
  }
  
  @Override
  public boolean usesUnmanagedState() {
    return getOnlyChild().usesUnmanagedState();
  }
  
  /**
   * State copying, uncopying and merging all act on the child's state, matching getStateIndex, so
   * the wrapper holds no state of its own.
   */
  @Override
  public void copyState(GenerationContext genCtxt, Expr obj, StateRetriever retriever) {
    getOnlyChild().copyState(genCtxt, obj, retriever);
  }

  @Override
  public void unCopyState(GenerationContext genCtxt, Expr obj, StateRetriever retriever) {
    getOnlyChild().unCopyState(genCtxt, obj, retriever);
  }
  
  @Override
  public void mergeUnmagedState(GenerationContext genCtxt, Expr state2) {
    getOnlyChild().mergeUnmagedState(genCtxt, state2);
  }
}
