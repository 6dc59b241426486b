/*
 * Generates query-table code for a submodule table, differing from its superclass only in how the
 * source table path is resolved.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.ImportQueryTable;
import com.melnodor.sb.runtime.TableSourceDefinition;

/**
 * QT generation code for a submodule table.
 */
public class SubmoduleTableGen extends ImportQueryTableGen {

    public SubmoduleTableGen(ItemGenerationContext itemGenCtxt, ImportQueryTable table, App app) {
        super(itemGenCtxt, table, app);
    }

    @Override
    Expr getSourceTablePath() {
        final TableSourceDefinition source = getImportQueryTable().getTableSource();
        // The path is resolved relative to the generated object's own path, by calling child with
        // the source definition's path as a literal.
        return new This().call("getPath").call("child", CG.literalPath(source.getPath()));
    }

}
