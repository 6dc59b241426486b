/*
 * Generates a range cursor on one table index with a scan direction fixed at creation. Setup emits
 * two fresh rows of the table's row class, fills them from the lower and upper populators, and
 * passes each key to the cursor's setup method with its length as an int literal. uniqueString
 * caches a string built from every one of these inputs.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

public class FactoriedRangeCursorGen extends FactoriedCursorGen {

    private final RowPopulator lower;
    private final int lowerLength;
    private final RowPopulator upper;
    private final int upperLength;
    private final Direction dir;
    private String hash;

    public FactoriedRangeCursorGen(TableConsumerGen table, int indexNumber,
            RowPopulator lower, int lowerLength, RowPopulator upper, int upperLength,
            Direction direction, QueryTypecheckInfo.QueryScope queryScope) {
        super(table, indexNumber, queryScope);
        this.lower = lower;
        this.lowerLength = lowerLength;
        this.upper = upper;
        this.upperLength = upperLength;
        this.dir = direction;
        hash = null;
    }

    @Override
    public Expr newInstanceImpl(TableConsumerGen table, IStmtContainer block, int index,
            QueryTypecheckInfo.QueryScope queryScope) {
        // The direction goes to the table when the cursor is created, not to setup.
        return table.createRangeCursor(index, dir, queryScope);
    }


    @Override
    public void callSetupMethod(GenerationContext genCtxt, Expr cursor) {
        // The lower key is fully populated before the upper key is declared, so its assignments
        // come first in the emitted code.
        VarDecl lowerKey = getReturnType().VarDecl(CG.unique("lowerKey"), getReturnType().New());
        genCtxt.add(lowerKey);
        lower.populate(genCtxt, lowerKey);
        VarDecl upperKey = getReturnType().VarDecl(CG.unique("upperKey"), getReturnType().New());
        genCtxt.add(upperKey);
        upper.populate(genCtxt, upperKey);

        genCtxt.add(cursor.call("setup", lowerKey, CG.literal(lowerLength),
                upperKey, CG.literal(upperLength)));
    }
    
    @Override
    public String uniqueString() {
        // Direction is part of the string, so the same bounds scanned in opposite directions give
        // different strings.
        if (hash==null)
            hash="LOWER: "+lower.stringHash()+", LOWERLENGTH: "+lowerLength+", UPPER: "+upper.stringHash()+
            ", UPPERLENGTH: "+upperLength+", DIRECTION: "+dir+", INDEX: "+index+", TABLE: "+table.toString();
        return hash;
    }
}
