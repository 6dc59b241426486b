/*
 * Generates an equality cursor on one table index, created by the table itself. Setup emits code
 * that declares a fresh row of the table's row class as the key, fills it through the key
 * populator and passes it to the cursor's setup method.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

public class FactoriedEqualsCursorGen extends FactoriedCursorGen {

    private RowPopulator keyPop;
    /**
     * Cached result of uniqueString, null until its first call.
     */
    private String hash;

    public FactoriedEqualsCursorGen(
            TableConsumerGen table, int index, RowPopulator keyPop, QueryTypecheckInfo.QueryScope queryScope) {
        super(table, index, queryScope);
        this.keyPop = keyPop;
        hash = null;
    }

    @Override
    public Expr newInstanceImpl(TableConsumerGen table, IStmtContainer block, int index,
            QueryTypecheckInfo.QueryScope queryScope) {
        return table.createEqualityCursor(index, queryScope);
    }

    @Override
    public void callSetupMethod(GenerationContext genCtxt, Expr cursor) {
        // The key is declared before populate runs so that the populator can emit assignments into
        // its fields.
        VarDecl key = getReturnType().VarDecl(CG.unique("key"), getReturnType().New());
        genCtxt.add(key);
        keyPop.populate(genCtxt, key);
        genCtxt.add(cursor.call("setup", key));
    }
    
    @Override
    public String uniqueString() {
        // Built lazily, so the same key populator hash, index and table always give the same
        // string.
        if (hash==null)
            hash="KEYPOPULATOR: " + keyPop.stringHash()+", INDEX: "+index+", TABLE: "+table.toString();
        return hash;
    }
}
