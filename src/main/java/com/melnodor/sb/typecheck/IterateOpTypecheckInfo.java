/*
 * Holds what an iterate operator was typechecked into: the list expression, the per-element
 * condition (possibly an aggregate) and where predicate, the handle of the per-element tuple, the
 * target list and the output expressions. The output schema is set only when one is given, so a
 * failed typecheck still yields an object the caller can inspect. As an OperatorWithQueue it
 * reports a queue storage method separately from its data storage method, and both default to
 * HEAP. createGenerator returns an IterateOpGenerator, which reads the rest through the public
 * fields and getters.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.operators.IterateOpGenerator;

/**
 * What the typecheck of an iterate operator found: the list iterated over, the condition and where
 * predicate of each element, and the output expressions.
 */
public class IterateOpTypecheckInfo extends TypecheckInfo implements OperatorWithQueue {
    /** The list iterated over. */
    public final CExpr listExpr;
    /** The predicate an element must meet to be sent. */
    public final CExpr where;
    private final AggregateExpr condition;
    /**
     * Tells the generator whether condition must be treated as an aggregate. The flag comes from
     * the caller and is not derived from condition itself.
     */
    private final boolean conditionAggregate;
    private final TupleHandle eachItemTupleHandle;
    private final TargetList targetList;
    private final CExprList exprs;
    private final String outputName;
    private final StorageMethod storageMethod;
    private final StorageMethod queueStorageMethod;

    /**
     * @param outputSchema the schema of the output, or null if the typecheck failed
     * @param listExpr the list iterated over
     * @param condition the condition of the iteration
     * @param conditionAggregate true if the condition is an aggregate
     * @param where the predicate an element must meet to be sent
     * @param eachItemTupleHandle the handle of the "each" tuple holding the current element
     * @param targetList the target list
     * @param exprs the output expressions
     * @param outputName the extra field holding the element, or null
     * @param storageMethod where the operator keeps its data
     * @param queueStorageMethod where the operator keeps its queue
     */
    public IterateOpTypecheckInfo(Schema outputSchema, CExpr listExpr, AggregateExpr condition,
            boolean conditionAggregate, CExpr where, TupleHandle eachItemTupleHandle, TargetList targetList,
            CExprList exprs, String outputName, StorageMethod storageMethod, StorageMethod queueStorageMethod) {
        // Skips setOutputSchema for a null schema, so a failed typecheck can still build this
        // object. The implicit no-argument superclass constructor runs in either case.
        if (outputSchema != null) {
            setOutputSchema(outputSchema);
        }
        this.listExpr = listExpr;
        this.condition = condition;
        this.conditionAggregate = conditionAggregate;
        this.where = where;
        this.eachItemTupleHandle = eachItemTupleHandle;
        this.targetList = targetList;
        this.exprs = exprs;
        this.outputName = outputName;
        this.storageMethod = storageMethod == null ? StorageMethod.HEAP : storageMethod;
        // Defaulted independently of the data storage method, so the data can live in one kind of
        // memory and the queue in another.
        this.queueStorageMethod = queueStorageMethod == null ? StorageMethod.HEAP : queueStorageMethod;
    }

    public AggregateExpr getCondition() {
        return condition;
    }

    public boolean isConditionAggregate() {
        return conditionAggregate;
    }

    public TupleHandle getEachItemTupleHandle() {
        return eachItemTupleHandle;
    }

    public TargetList getTargetList() {
        return targetList;
    }

    public CExprList getExprs() {
        return exprs;
    }

    /**
     * @return the extra field of the "each" tuple holding the element, or null
     */
    public String getOutputName() {
        return outputName;
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return storageMethod;
    }

    @Override
    public StorageMethod getQueueStorageMethod() {
        return queueStorageMethod;
    }

    @Override
    public OpGenerator createGenerator() {
        return new IterateOpGenerator();
    }
}
