package com.melnodor.sb.qt.memory.shadowing.gen;

import clojure.lang.UnsafeClojureUtil;

import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.qt.memory.gen.MemoryIndexGen;
import com.melnodor.sb.qt.memory.gen.MemoryQueryTableGen;
import com.melnodor.sb.qt.memory.shadowing.runtime.ShadowingHashMultiSetIndex;
import com.melnodor.sb.qt.memory.shadowing.runtime.ShadowingHashSetIndex;
import com.melnodor.sb.qt.memory.shadowing.runtime.ShadowingRangeTreeMultiSetIndex;
import com.melnodor.sb.qt.memory.shadowing.runtime.ShadowingRangeTreeSetIndex;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.TableIndex;

/** Code generator class that picks the shadowing runtime index classes for QueryTable indexes */
class ShadowingIndexGen extends MemoryIndexGen {
	
	static {
		// UnsafeClojureUtil.forceLoad runs once, when the class is initialized, before any
		// generator instance exists.
		UnsafeClojureUtil.forceLoad();
	}

	public ShadowingIndexGen(MemoryQueryTableGen memoryQueryTable, TableIndex index, ClassDecl tableClass) {
		super(memoryQueryTable, index, tableClass);
	}

    /** Maps a given TableIndex type to the runtime index class, choosing
     * a set or multi-set variant depending on whether keys must be unique.
     */
	@SuppressWarnings("incomplete-switch")
	@Override
	protected Class getIndexClass(IndexType type, boolean requireUniqueKeys) {
		// Only HASH and BTREE have shadowing index classes. Other types fall through to the
		// exception.
		switch (type) {
		case HASH:
			// A unique key gives the set variant, and a non-unique key gives the multi-set
			// variant.
			return requireUniqueKeys ? ShadowingHashSetIndex.class : ShadowingHashMultiSetIndex.class;
			
		case BTREE:
			return requireUniqueKeys ? ShadowingRangeTreeSetIndex.class : ShadowingRangeTreeMultiSetIndex.class;
		}
		throw new IllegalArgumentException("TableIndex type " + type + " is invalid.");
	}
}
