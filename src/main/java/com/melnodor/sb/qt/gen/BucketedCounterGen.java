/*
 * Counter generator whose value is kept in one bucket of a runtime bucketed counter rather than in
 * a field of its own. Reads, increments and assignments are emitted as getValue, incrValue and
 * setValue calls on that counter, each given the bucket selector expression. reset assigns the
 * initial value passed to the constructor.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;

public class BucketedCounterGen extends CounterGen
{
   /**
    * Expression that picks the bucket; it is passed with every emitted call.
    */
   private final Expr whichBucket;
   private final Expr runtimeBucketedCounter;

   public BucketedCounterGen( ClassDecl containingClass,
                              String name,
                              long initialValue, Expr runtimeBucketedCounter,
                              Expr whichBucket)
   {
      super(containingClass, name, initialValue);
      this.runtimeBucketedCounter = runtimeBucketedCounter;
      this.whichBucket = whichBucket;
   }

   @Override
   public Expr expr()
   {
      return runtimeBucketedCounter.call("getValue", whichBucket);
   }

   @Override
   public void increment(IStmtContainer block)
   {
      block.add(runtimeBucketedCounter.call("incrValue", whichBucket));
   }

   @Override
   public void assign( IStmtContainer block, Expr newValue )
   {
      block.add(runtimeBucketedCounter.call("setValue", whichBucket, newValue));
   }

   public void reset(IStmtContainer block)
   {
      // reset goes through assign, so it writes the initial value into the same bucket.
      assign( block, CG.literal(getInitialValue()));
   }

    @Override
    protected Expr thisExpr()
    {
        throw new RuntimeException("Unimplemented");
    }
}
