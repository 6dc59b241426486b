/*
 * Code generator for shadowing in-memory tables. It gives ShadowingRuntimeTable to the base
 * generator as the runtime table class and delegates each index to ShadowingIndexGen.
 * ShadowingIndexGen maps HASH and BTREE to shadowing hash or range-tree classes, choosing set or
 * multi-set by key uniqueness.
 */
package com.melnodor.sb.qt.memory.shadowing.gen;

import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.qt.memory.gen.MemoryIndexGen;
import com.melnodor.sb.qt.memory.gen.MemoryQueryTableGen;
import com.melnodor.sb.qt.memory.shadowing.runtime.ShadowingRuntimeTable;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.runtime.TableIndex;

public class ShadowingQueryTableGen extends MemoryQueryTableGen {

	public ShadowingQueryTableGen(ItemGenerationContext itemGenCtxt,
			Relation appTable) {
		super(itemGenCtxt, appTable, ShadowingRuntimeTable.class);
	}

	@Override
	protected MemoryIndexGen indexGenImpl(MemoryQueryTableGen memoryQueryTable, TableIndex currIndex, InnerClassDecl tableClass) {
		// Each call builds a new ShadowingIndexGen for the given index and table class.
		return new ShadowingIndexGen(memoryQueryTable, currIndex, tableClass);
	}
}
