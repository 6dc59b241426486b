/*
 * Import-table generator for connection tables; the source table path is emitted as a path literal
 * built at generation time from the imported table's source path.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.ImportQueryTable;

public class ConnectionTableGen extends ImportQueryTableGen
{
	public ConnectionTableGen(ItemGenerationContext itemGenCtxt, ImportQueryTable table, App app)
	{
		super(itemGenCtxt, table, app);
		
	}
	@Override
	Expr getSourceTablePath() 
	{
		return CG.literalPath(getImportQueryTable().getTableSource().getPath());
	}
}
