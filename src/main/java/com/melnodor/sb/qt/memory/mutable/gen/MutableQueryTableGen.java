/*
 * Code generator for mutable in-memory tables. It gives MutableRuntimeTable to the base generator
 * as the runtime table class and hands each table index to MutableIndexGen. MutableIndexGen maps
 * HASH and BTREE to hasher or range-tree classes, using the set variant when keys must be unique
 * and the multi-set variant otherwise.
 */
package com.melnodor.sb.qt.memory.mutable.gen;

import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.qt.memory.gen.MemoryIndexGen;
import com.melnodor.sb.qt.memory.gen.MemoryQueryTableGen;
import com.melnodor.sb.qt.memory.mutable.runtime.MutableRuntimeTable;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.runtime.TableIndex;

public class MutableQueryTableGen extends MemoryQueryTableGen {

	public MutableQueryTableGen(ItemGenerationContext itemGenCtxt,
			Relation appTable) {
		super(itemGenCtxt, appTable, MutableRuntimeTable.class);
	}

	@Override
	protected MemoryIndexGen indexGenImpl(MemoryQueryTableGen memoryQueryTable, TableIndex currIndex, InnerClassDecl tableClass) {
		// Each call builds a new MutableIndexGen bound to the given table generator, index and
		// table class.
		return new MutableIndexGen(memoryQueryTable, currIndex, tableClass);
	}
}
