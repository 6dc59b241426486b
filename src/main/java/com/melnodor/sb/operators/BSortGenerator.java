package com.melnodor.sb.operators;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.codegen.ObjectPoolGenerator;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.control.Break;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.expr.ClassLiteralRef;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CWhile;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.FixedSizeHeap;
import com.melnodor.sb.runtime.Pool;
import com.melnodor.sb.runtime.VariableSizedHeap;
import com.melnodor.sb.runtime.dtm.DtmFixedSizeHeap;
import com.melnodor.sb.runtime.dtm.DtmMap;
import com.melnodor.sb.runtime.dtm.DtmVariableSizedHeap;
import com.melnodor.sb.typecheck.BSortTypecheckInfo;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class BSortGenerator extends OpGenerator {
    private static final boolean NO_FREES = false;
    private static final int INITIAL_VAR_HEAP_SIZE = 100;

    /**
     * Holds the group-by'd fields.
     */
    private DataClassGen groupByKeyClass;
    /**
     * The heaps for top(x) values. If we are not doing a group-by, we only
     * have the one group of tuples, which we are sorting. When we are grouping,
     * for each unique key, we have a different group of tuples.
     */
    private FieldDecl groupBy;
    /**
     * The heap used for internal storing of the BSort tuples and sorting them.
     */
    private VarDecl heap;

    /**
     * We create an ad-hoc internal tuple holderclass to wrap the input tuple
     * inside a sort key and input tuple order value.
     */
    private TupleHolderClass tupleHolderClass;
    /**
     * A pool of tuple-holders
     */
    private ObjectPoolGenerator tupleHolderPool;

    private FieldDecl sizeField;

    private class TupleHolderClass {
        private final DataClassGen dc;
        private final int sortFieldCount;

        public TupleHolderClass(ClassDecl outerClass, String className, List<CFieldDecl> sortFields, List<CFieldDecl> dataFields, boolean useTransactions) {
            dc = DataClassCache.createSharedDataClass(CUtil.toCTypes((List) Util.concat(sortFields, dataFields)), useTransactions);
            sortFieldCount = sortFields.size();
        }
        public CValue getSortValue(Expr instance, int sortIndex) {
            return dc.getValue(instance, sortIndex);
        }
        public CValue[] getDataValues(Expr instance) {
            return dc.getValues(instance, sortFieldCount, dc.getValueCount() - sortFieldCount);
        }
        public DataClassGen getDataClass() {
            return dc;
        }
    }

    protected void generateForwards() {
        // some local refs that are used over-and-over
        BSortTypecheckInfo ti = (BSortTypecheckInfo) getTypecheckInfo();
        boolean isManaged = ti.getDataStorageMethod().isTransactionalMemory();
        Schema outputSchema = getInputSchema(0);

        // this is a group-by'd operator, create the data class for the group-by key
        if (ti.doGroupBy()) {
            groupByKeyClass =
                    DataClassCache.createSharedDataClass(CUtil.toCTypes(ti.getGroupBy()), isManaged);
        } 

        CFieldDecl mergeField = new CFieldDecl(getLocation(), ti.getOrderOn().getType(), 0);
        CFieldDecl counterCField = new CFieldDecl(getLocation(), CType.INT, 0);
        List<CFieldDecl> sortFields = Arrays.asList(mergeField, counterCField);
        tupleHolderClass = new TupleHolderClass(getClassDecl(), createName("TupleHolder"), sortFields, CUtil.toFieldDecls(0, outputSchema.getFields()), isManaged);
        tupleHolderPool = addPool(tupleHolderClass.getDataClass(), getOperatorName()+"_Pool", CompilerProperties.getInstance().CACHE.BSORT_POOL_ROWS, Pool.Concurrent.OFF);

        FieldDecl heapField = new FieldDecl(getHeapClass(ti, isManaged), createName("heap"), Modifier.PRIVATE, CG.Null);
        getClassDecl().add(heapField);
        heap = heapField;

        if (ti.doGroupBy()) {
            groupBy = new FieldDecl(getMapClass(isManaged), createName("groupBy"), Modifier.FINAL);
            getClassDecl().add(groupBy);
            getClassDecl().getCtorMethodDecl().add(groupBy.assign(getMapInitializer(groupBy, isManaged)));
        } 

        GenerationContext inputContext = newGenerationContext(INPUT(0));
        CValue sortValue = ti.getOrderOn().calculate(newGenerationContext(INPUT(0)));
        debug(inputContext, "sortvalue={0}", sortValue);

        {
            If ifNull = new If();
            inputContext.add(ifNull);
            Block isNull = ifNull.addCondition(sortValue.nullExpr());
            debug(isNull, "discarding null order by value");
            isNull.add(BREAK);
        }        

        Expr tupleHolder;
        if (ti.doGroupBy()) {
            VarDecl groupByKey = groupByKeyClass.newVarDecl("groupByKey");
            Class<?> heapKlass = getHeapClass(ti, isManaged);

            inputContext.add(groupByKey);
            groupByKeyClass.callSetFields(newGenerationContext(INPUT(0)), groupByKey.ref(), ti.getGroupBy());
            inputContext.add(heap.assign(groupBy.ref().call("get", groupByKey.ref()).cast(heapKlass)));

            If ifstmt = new If();
            inputContext.add(ifstmt);

            Block notSeenBlock = ifstmt.addCondition(new Op.Equal(heap.ref(), CG.Null));
            notSeenBlock.add(heap.assign(getHeapInitializer(ti, heap, isManaged)));
            notSeenBlock.add(groupBy.ref().call("put", groupByKey.ref(), heap.ref()));

            inputContext.add(groupByKey.ref().call("delete"));
        } else {
            // No group-by'd, so there is only one heap for the operator
            getClassDecl().getCtorMethodDecl().add(heap.assign(getHeapInitializer(ti, heap, isManaged)));
        }

        FieldDecl counterField = new FieldDecl(int.class, createName("counter"), 0, CG.literal(0));
        getClassDecl().add(counterField);
        inputContext.add(new Op.PreIncr(counterField.ref()));

        DataClassGen dc = tupleHolderClass.getDataClass();
        tupleHolder = tupleHolderPool.alloc(inputContext, false);

        CExprList exprs = new CExprList();
        exprs.add(sortValue);
        exprs.add(CValue.simple(CType.INT, counterField.ref()));
        CMethodArguments inputArgs =  getInputArgs(0);
        Util.addAll(exprs, inputArgs.getCValues());
        tupleHolderClass.dc.callSetFields(inputContext, tupleHolder, exprs);
        debug(inputContext, "tupleHolder={0}", tupleHolder);
 
      inputContext.add(new Op.PreIncr(sizeField));

      if (!ti.isByValue()) {
        VarDecl output = dc.cast(inputContext, heap.call("push", tupleHolder));
        debug(inputContext, "output={0}", output);
        If ifOutput = new If();
        inputContext.add(ifOutput);
        Block outputBlock = ifOutput.addCondition(new Op.NotEqual(output, CG.Null));
        GenerationContext outputContext = inputContext.push(outputBlock);
        outputContext.add(new Op.PreDecr(sizeField));
        callOutputs(outputContext, OUTPUT(0), tupleHolderClass.getDataValues(output));
        tupleHolderPool.free(outputBlock, output);
    }  else if (ti.isByValue()) {
        inputContext.add(heap.call("push", tupleHolder));
        VarDecl top = dc.cast(inputContext, heap.call("getTop"));
        VarDecl bottom = dc.cast(inputContext, heap.call("getBottom"));


           ExprContext ctxt = newExprContext();
              ctxt.addVariable("interval", ti.getRange().value()); // read-from
           ctxt.addVariable("top"     , tupleHolderClass.getSortValue(top,    0)); // write-to
              ctxt.addVariable("bottom"  , tupleHolderClass.getSortValue(bottom, 0)); // read-from

           CWhile w = new CWhile("bottom - interval >= top", ctxt);
           inputContext.add(w);

           VarDecl output = dc.cast(w, heap.call("pop"));
           debug(w, "output={0}", output);

           {
               If ifPoppedNull = new If();
               w.add(ifPoppedNull);
               IStmtContainer nullBlock = ifPoppedNull.addCondition(new Op.Equal(output, CG.Null));
               nullBlock.add(new Break());
           }
           
           {
               If ifOutput = new If();
            w.add(ifOutput);
               Block outputBlock = ifOutput.addCondition(
                new Op.NotEqual(output, CG.Null) );
            
               outputBlock.add(new Op.PreDecr(sizeField));
               callOutputs(
                  inputContext.push(outputBlock), OUTPUT(0), tupleHolderClass.getDataValues(output));

               tupleHolderPool.free(outputBlock, output);
           }

           w.add(top.assign(heap.call("getTop").cast(dc.getType())));

           {
                 If ifTopNull = new If();
            w.add(ifTopNull);
               IStmtContainer topNullBlock = 
                ifTopNull.addCondition(new Op.Equal(top, CG.Null));
                topNullBlock.add(new Break());
           }
           
           debug(w, "current top={0}", top);
      }
   }

    /**
     * Gets the class for use as a Heap data class
     * 
     * @param isManaged
     *            if true then we are using a transaction manager
     */
    private Class<?> getHeapClass(BSortTypecheckInfo ti, boolean isManaged) {
        Class<?> heapClass = null;
        if (isManaged) {
            heapClass = ti.isByValue() ? DtmVariableSizedHeap.class : DtmFixedSizeHeap.class;
        } else {
            heapClass = ti.isByValue() ?  VariableSizedHeap.class : FixedSizeHeap.class;
        }
        return heapClass;
    }

    /**
     * Gets the class for used to hold all the heaps from the grouping-by.
     * @param isManaged
     *            if true then we are using a transaction manager
     */
    private Class<?> getMapClass(boolean isManaged) {
        return isManaged ? DtmMap.class : HashMap.class;
    }

    /**
     * Creates the code to get or create an appropriate heap class (Heap or
     * DtmHeap, plus FixedSize or VarSized) for our use.
     * 
     * @return the code to create the heap reference. Care must be taken to
     *         ensure that this is called during operator initialization.
     */
    private Expr getHeapInitializer(BSortTypecheckInfo ti, VarDecl field, boolean isManaged) {
        Class<?> heapClass = getHeapClass(ti, isManaged);
        Expr initializer;

        final int initialSize;
        if (ti.isByValue()) {
            // we always generate VariableSizedHeap objects, so in theory
            // any value
            // will do. However, as
            // it could remove items from the heap rather than storing them
            // into tuples, it is probably less effective to resize the heap
            // too many times.
            initialSize = INITIAL_VAR_HEAP_SIZE;
        } else {
            assert ti.getRange() instanceof Interval.IntInterval : ti.getRange();
            initialSize = ((Interval.IntInterval) ti.getRange()).getIntValue();
        }

        // the code to get or create a heap of the correct type
        // eg. getOrCreate(getPathString() + "." + name, getPartitionString(), heapCapacity)
        if (isManaged) {
            Expr path = Op.SUM(new MethodCall("getPathString"), CG.literal("."), CG.literal(field.getNameIfDefined()));
            if (ti.doGroupBy()) {
                // each group's heap has a path of its own: the number of groups before it
                path = Op.SUM(path, CG.literal("."), groupBy.ref().call("size"));
            }
            Expr[] actualParameters = {path, new MethodCall("getPartitionString"), CG.literal(initialSize)};
            initializer = new StaticMethodCall(heapClass, "getOrCreate", actualParameters);
        } else {
            Expr[] actualParameters = {CG.literal(initialSize)};
            initializer = new New(heapClass, actualParameters);
        }

        if (isManaged && !NO_FREES) {
            StaticMethodCall operation = new StaticMethodCall(field.getType(), "delete", field.ref());
            this.getItemGenerationContext().getShutdownBlock().add(operation);
       }

        return initializer;
    }

    private Expr getMapInitializer(VarDecl field, boolean isManaged) {
        Class<?> mapClass = getMapClass(isManaged);
        Expr initializer;

        if (isManaged) {
            Expr path = Op.SUM(new MethodCall("getPathString"), CG.literal("."), CG.literal(field.getNameIfDefined()));
            Expr[] actualParameters = {new ClassLiteralRef(heap.getType()), path, new MethodCall("getPartitionString")};
            initializer = new StaticMethodCall(mapClass, "getOrCreate", actualParameters);
        } else {
            initializer = new New(mapClass);
        }
        if (isManaged && !NO_FREES) {
            StaticMethodCall operation = new StaticMethodCall(field.getType(), "delete", field.ref());
            this.getItemGenerationContext().getShutdownBlock().add(operation);
       }

        return initializer;
    }


    protected Expr setupSizeExpr() {
        sizeField = new FieldDecl(int.class, createName("size"), 0);
        getClassDecl().add(sizeField);
        return sizeField.ref(new This(getClassDecl().getType()));
    }
}
