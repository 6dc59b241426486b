/*
 * Carries a filter operator's typecheck result to the code generator: one schema per output port,
 * and the predicates in the same port order. createGenerator returns a FilterGenerator, which
 * reads the predicates through getExprs. All fields are set once, in the constructor.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.operators.FilterGenerator;

/**
 * What the typecheck of a filter operator found: one boolean predicate per output port; a tuple
 * goes to the port of the first predicate that is true.
 */
public class FilterTypecheckInfo extends TypecheckInfo {
    private final CExprList exprs;
    private final StorageMethod storageMethod;

    /**
     * @param outputSchemas the schema of each output port
     * @param exprs the predicate of each output port, in port order
     * @param storageMethod where the operator keeps its data
     */
    public FilterTypecheckInfo(Schema[] outputSchemas, CExprList exprs, StorageMethod storageMethod) {
        // Nothing here checks that the number of schemas equals the number of predicates, so
        // callers must keep the two in step, port by port.
        super(outputSchemas);
        this.exprs = exprs;
        // A null storage method becomes HEAP.
        this.storageMethod = storageMethod == null ? StorageMethod.HEAP : storageMethod;
    }

    /**
     * @return the predicates, in port order
     */
    public CExprList getExprs() {
        return exprs;
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return storageMethod;
    }

    @Override
    public OpGenerator createGenerator() {
        return new FilterGenerator();
    }
}
