package com.melnodor.sb.qt.memory.mutable.gen;

import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.qt.memory.gen.MemoryIndexGen;
import com.melnodor.sb.qt.memory.gen.MemoryQueryTableGen;
import com.melnodor.sb.qt.memory.mutable.runtime.HasherMultiSetIndex;
import com.melnodor.sb.qt.memory.mutable.runtime.HasherSetIndex;
import com.melnodor.sb.qt.memory.mutable.runtime.RangeTreeMultiSetIndex;
import com.melnodor.sb.qt.memory.mutable.runtime.RangeTreeSetIndex;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.TableIndex;

/** Code generator class that picks the mutable runtime index classes for QueryTable indexes */
class MutableIndexGen extends MemoryIndexGen {
	public MutableIndexGen(MemoryQueryTableGen memoryQueryTable,
			TableIndex index, ClassDecl tableClass) {
		super(memoryQueryTable, index, tableClass);
	}
	
    /** Maps a given TableIndex type to the runtime index class, choosing
     * a set or multi-set variant depending on whether keys must be unique.
     */
	@SuppressWarnings("incomplete-switch")
	@Override
	protected Class getIndexClass(IndexType type, boolean requireUniqueKeys) {
		// Only HASH and BTREE are mapped. Any other IndexType leaves the switch and reaches the
		// exception below, which is why the incomplete-switch warning is suppressed.
		switch (type) {
		case HASH:
			// Unique keys select the set variant and duplicate keys select the multi-set variant.
			// BTREE follows the same rule.
			return requireUniqueKeys ? HasherSetIndex.class : HasherMultiSetIndex.class;
			
		case BTREE:
			return requireUniqueKeys ? RangeTreeSetIndex.class : RangeTreeMultiSetIndex.class;
		}
		throw new IllegalArgumentException("TableIndex type " + type + " is invalid.");
	}
}
