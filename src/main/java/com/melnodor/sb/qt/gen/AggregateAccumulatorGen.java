/*
 * Generates an inner subclass of AggregateAccumulator that folds input rows into aggregate state
 * and turns each state into a result tuple. The constructor names the class from an MD5 of a text
 * rendering of the aggregates, the grouping expressions and the source relation, so the same query
 * text always gives the same class name. generate then runs the steps in a fixed order, state data
 * class, bucket storage with getBuckets and clear, incr, and finally calculate, and each step uses
 * fields the earlier ones set (stateClass, groupByOffset, keyClass, bucket, resultClass). Without
 * grouping one state object is held in a field; with grouping a HashMap maps key objects to state
 * objects.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.AggregateFunctionBase;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.qt.dtm.runtime.DtmUtils;
import com.melnodor.sb.qt.runtime.AggregateAccumulator;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.collections.iterators.SingletonIterator;

public class AggregateAccumulatorGen
{
    private final InnerClassDecl     clazz;
    private final TableConsumerGen tc;
    private final AggregateExpr[]   exprs;
    private final CExpr[]          groupBy;
    private final Schema           resultSchema;
    private DataClassWrapperGen     stateClass;
    /**
     * For each grouping expression, the state-class slot that stores its value, or -1 when the
     * expression is not a plain tuple field reference; set only when grouping exists.
     */
    private int[]                   groupByOffset;
    private DataClassGen            resultClass;
    /**
     * Either the HashMap of buckets (with grouping) or the single state object (without).
     */
    private FieldDecl               bucket;
    /**
     * Stays null when there is no grouping.
     */
    private DataClassGen            keyClass;
    private final CMethodArguments   args;
    private final TupleItem         argsTupleItem;
    private final boolean           isDtm;

    /**
     * Used as the inner class name.
     */
    private final String            queryRepMD5;

    public AggregateAccumulatorGen(ClassDecl outer,
                                   final TableConsumerGen tc,
                                   final AggregateExpr[] exprs,
                                   final CExpr[] groupBy,
                                   Schema resultSchema,
                                   CMethodArguments args,
                                   TupleItem argsTupleItem,
                                   boolean isDtm)
    {
        // Each aggregate and each grouping expression is written followed by ", ", then the
        // relation's name and its schema in readable form.
        StringBuilder sb = new StringBuilder();
        for( AggregateExpr expr : exprs )
        {
            sb.append(expr.getStringRep()).append(", ");
        }
        if( groupBy != null ) {
            sb.append(" GROUP BY ");
            for ( CExpr g : groupBy )
            {
                sb.append(g.getStringRep()).append(", ");
            }
        }
        sb.append(" FROM ");
        sb.append(tc.getRelation().getName());
        sb.append(tc.getRelation().getSchema().toHumanString());

        String queryRep = sb.toString();

        // The hash keeps the name a valid identifier whatever the query text contains, and the
        // full text is kept as the class comment.
        queryRepMD5 = "InnerAccumulator_" + CGUtil.getMD5(queryRep);

        this.clazz = new InnerClassDecl(outer,
                                        queryRepMD5,
                                        Modifier.PUBLIC,
                                        AggregateAccumulator.class);

        clazz.addComment(queryRep);

        this.tc = tc;
        this.exprs = exprs;
        this.groupBy = groupBy;
        this.args = args;
        this.argsTupleItem = argsTupleItem;
        this.resultSchema = resultSchema;
        this.isDtm = isDtm;
    }

    public void generate()
    {
        // The inner class is added to its outer class before any members are generated.
        clazz.getOuter().add(clazz);

        generateDataClass();
        generateStateManagement();
        generateIncr();
        generateCalculate();
    }

    private void generateDataClass()
    {
        stateClass = DataClassWrapperGen.createDataClassWrapper(clazz.getOuter(), null);

        // The aggregate functions add their own state fields first; the grouping slots below come
        // after them and populate runs only once all fields are added.
        AggregateFunctionBase.setupInnerDataClass(Arrays.asList(exprs), stateClass);

        if (hasGroupBy()) {
            groupByOffset = new int[groupBy.length];
            for( int i = 0; i < groupBy.length; i++ )
            {
                AggregateExpr unwrapped = groupBy[i].getUnwrappedVersion();
                if( unwrapped instanceof TupleFieldRef ) {
                    // Only plain tuple field references get a slot, since defineGroupBy can
                    // restore only those into the calculate context.
                    groupByOffset[i] = stateClass.addManagedField(groupBy[i].getType());
                }
                else {
                    groupByOffset[i] = -1;
                }
            }
        }

        stateClass.populate();

        // The result class comes from the shared cache for the result schema, so equal schemas
        // share one data class.
        resultClass = DataClassCache.createSharedDataClass(resultSchema);
    }

    private boolean hasGroupBy()
    {
        // Every step uses this to choose between the single-bucket layout and the map of buckets.
        return !Util.isEmpty(groupBy);
    }

    private void generateStateManagement()
    {
        if (hasGroupBy()) {
            // The key class has one field per grouping expression, typed as that expression.
            keyClass = DataClassCache.createSharedDataClass(CUtil.toCTypes(groupBy));

            bucket = new FieldDecl(HashMap.class,
                                null,
                                Modifier.PUBLIC,
                                new New(HashMap.class));
            clazz.add(bucket);
            {
                final MethodDecl getBucket =
                    MethodDecl.override(AggregateAccumulator.class, "getBuckets");
                clazz.add(getBucket);
                // getBuckets iterates over the state objects held in the map.
                getBucket.add(new Return(bucket.call("values").call("iterator")));
            }

            {
                final MethodDecl clear = MethodDecl.override(AggregateAccumulator.class, "clear");
                clazz.add(clear);
                clear.add(bucket.call("clear"));
            }
        } else {
            bucket = new FieldDecl(stateClass.getType(),
                                   null,
                                   Modifier.PUBLIC,
                                   stateClass.New());
            keyClass = null;

            clazz.add(bucket);
            {
                final MethodDecl getBucket =
                        MethodDecl.override(AggregateAccumulator.class,
                                            "getBuckets");
                clazz.add(getBucket);
                // The single state object is returned through a one-element iterator.
                getBucket.add(new Return(new New(SingletonIterator.class,
                                                 new Expr[] { bucket })));
            }

            {
                final MethodDecl clear = MethodDecl.override(AggregateAccumulator.class,
                                                             "clear");
                clazz.add(clear);
                // Without grouping, clear keeps the same state object and resets it by re-running
                // each aggregate's init with the window on that object.
                GenerationContext genCtxt = new GenerationContext(clear, clazz);
                genCtxt = genCtxt.pushWindow(bucket);
                for (AggregateExpr expr : exprs)
                    expr.init(genCtxt);
            }
        }
    }

    /**
     * Emits the code that picks the state object a row is folded into. With grouping it fills a
     * reusable key from the row, looks up its state and, on a miss, creates and initializes a
     * state, copies the stored grouping values into it, puts it in the map and allocates a fresh
     * key.
     */
    private GenerationContext setupWindow(GenerationContext genCtxt)
    {
        if (!hasGroupBy()) {
            return genCtxt.pushWindow(bucket);
        } else {
            // One key field on the generated class is reused for every lookup until it is stored
            // in the map.
            FieldDecl bucketKey = new FieldDecl(keyClass.getType(),
                                             null,
                                             Modifier.PUBLIC,
                                             keyClass.New());
            clazz.add(bucketKey);
            CValue[] groupByVals = new CValue[groupBy.length];
            for( int i = 0; i < groupBy.length; i++ )
            {
                CValue val = groupBy[i].calculate(genCtxt);
                keyClass.assignValue(genCtxt, i, bucketKey, val);
                groupByVals[i] = val;
            }
            // changed is called on the key only after all its fields are assigned and before the
            // lookup.
            genCtxt.add(bucketKey.call("changed"));

            final VarDecl gbb = stateClass.VarDecl(null,
                                           bucket.call("get", bucketKey).cast(stateClass.getType()))
                                  .addTo(genCtxt);
            // The window is pushed before the null test so that both the init code below and the
            // incr code the caller adds work on this state object.
            genCtxt = genCtxt.pushWindow(gbb);
            genCtxt = genCtxt.startIf(gbb.isNull());
            {
                genCtxt.add(gbb.assign(stateClass.New()));

                for (AggregateExpr expr : exprs)
                    expr.init(genCtxt);

                for( int i = 0; i < groupBy.length; i++ )
                {
                    // Grouping values that have no slot (offset -1) are not stored in the state.
                    if( groupByOffset[i] != -1 ) {
                        stateClass.assignValue(genCtxt,
                                               groupByOffset[i],
                                               gbb,
                                               groupByVals[i]);
                    }
                }

                // After the put the map holds this key object.
                genCtxt.add(bucket.call("put", bucketKey, gbb));
                // A new key replaces the field so that filling the next row's key does not change
                // a key already held by the map.
                genCtxt.add(bucketKey.assign(keyClass.New()));
            }
            // The returned context still has the state object as its window, so incr runs for both
            // new and existing buckets.
            genCtxt = genCtxt.endIf();
            return genCtxt;
        }
    }

    private void generateIncr()
    {
        final MethodDecl incr = MethodDecl.override(AggregateAccumulator.class, "incr");
        clazz.add(incr);

        // incr's first argument is cast to the consumer's row type and held in a local variable.
        final VarDecl row = tc.getRowType().VarDecl(null, incr.getArg(0).cast(tc.getRowType()))
                                           .addTo(incr);

        GenerationContext genCtxt = new GenerationContext(incr, clazz);

        // Arguments and the row's field values must be defined before setupWindow, because
        // grouping expressions are evaluated from them.
        defineArgs(genCtxt);
        tc.defineFieldValues(tc.getPlannableTable(), row, genCtxt);

        genCtxt = setupWindow(genCtxt);

        // The parking-spot flag is set only around the incr calls and put back to its old value
        // afterwards.
        final boolean oldVal = genCtxt.isParkingSpot();
        genCtxt.setIsParkingSpot(true);

        for( AggregateExpr expr : exprs )
        {
            expr.incr(genCtxt);
        }

        genCtxt.setIsParkingSpot(oldVal);

        // For DTM tables incr also defines a field listing the fields involved, and getFields is
        // overridden to return it.
        if (isDtm) {
            final FieldDecl requiredFields = DtmUtils.defineInvolvedFields(argsTupleItem.getSchema(),
                                                                           row,
                                                                           genCtxt,
                                                                           clazz,
                                                                           exprs);

            MethodDecl getFields = MethodDecl.override(AggregateAccumulator.class, "getFields");
            clazz.add(getFields);
            getFields.add(new Return(requiredFields));
        }
    }

    private void generateCalculate()
    {
        MethodDecl calculate = MethodDecl.override(AggregateAccumulator.class, "calculate");
        clazz.add(calculate);

        // calculate's argument is cast to the state class; it is one of the objects getBuckets
        // yields.
        final VarDecl bucket = stateClass.VarDecl("bucket",
                                           calculate.getArg(0).cast(stateClass.getType()))
                                  .addTo(calculate);

        GenerationContext genCtxt = new GenerationContext(calculate, clazz);
        defineArgs(genCtxt);
        // Grouping values are read back from their state slots so expressions that name the
        // grouping fields resolve in this context.
        defineGroupBy(genCtxt, bucket);

        genCtxt = genCtxt.pushWindow(bucket);

        final VarDecl ret = resultClass.varDecl("ret", resultClass.New()).addTo(genCtxt);

        // The position of each aggregate picks the result-class field it is written to, so exprs
        // and the result schema must list their fields in the same order.
        int index = 0;
        for( final AggregateExpr expr : exprs )
        {
            CValue result = expr.calculate(genCtxt);

            resultClass.assignValue(genCtxt, index, ret, result);

            index++;
        }

        genCtxt.add(new Return(ret));
    }

    private void defineArgs(GenerationContext genCtxt)
    {
        // Arguments are read back from the outer-class instance, where
        // AggregateCursorGen.wrapCursor stashes them in the generated code.
        Expr containing = new This(clazz.getOuter().getType());
        CMethodArguments realArgs = args.unstashArguments(containing, genCtxt);
        CValue[] v = realArgs.getCValues();

        int i = 0;
        // Values are taken in the order of the argument schema's fields, so v needs at least one
        // value per field.
        for (Schema.Field f : argsTupleItem.getSchema()) {
            genCtxt.defineField(argsTupleItem.getTupleHandle(),
                                f.getName(),
                                v[i]);
            i++;
        }
    }

    private void defineGroupBy(GenerationContext genCtxt, Expr bucket)
    {
        if( hasGroupBy() ) {
            for( int i = 0; i < groupBy.length; i++ )
            {
                AggregateExpr unwrapped = groupBy[i].getUnwrappedVersion();
                // This is the same test as in generateDataClass, so groupByOffset[i] is never -1
                // here.
                if( unwrapped instanceof TupleFieldRef ) {
                    TupleFieldRef tfr = (TupleFieldRef) unwrapped;
                    final CValue val = stateClass.getValue(bucket, groupByOffset[i]);
                    genCtxt.defineField(tfr.getTupleHandle(), tfr.getName(), val);
                }
            }
        }
    }

    public Type getType()
    {
        return clazz.getType();
    }
}
