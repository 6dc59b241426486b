package com.melnodor.sb.qt.gen;

import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.ImportQueryTable;
import com.melnodor.sb.runtime.TableSourceDefinition;
import com.melnodor.sb.util.LocatedString;

/**
 * This converts ImportQueryTables (imported from a module's parent) into a table in the current generated module.
 * The source table path it supplies refers to the correspondingly named table in the parent module
 * (the source given in ImportQueryTable.getTableSource()).
 */
public class InputTableGen extends ImportQueryTableGen {

    public InputTableGen(ItemGenerationContext itemGenCtxt, ImportQueryTable table, App app) {
        super(itemGenCtxt, table, app);
    }

    @Override
    Expr getSourceTablePath() {
        // The source table is looked up in the parent module
        TableSourceDefinition source = getImportQueryTable().getTableSource();
        // Only the first component of the source path is used as the parent table's name.
        LocatedString name = LocatedString.wrap(source.getPath().getFirstComponent());

        // Apply the overriding rules.
        // Note that this is the name of the parent table that we apply the overriding rule on,
        // NOT the table's qualified name.
        String outerName = getApp().getModuleParseContext().getTableOverride(name).getName();
        
        // Looked up through getParent(), so the overridden name is resolved in the parent module,
        // not in this one.
        return new MethodCall("getParent").call("getPathUnchecked", CG.literal(outerName));
    }

}
