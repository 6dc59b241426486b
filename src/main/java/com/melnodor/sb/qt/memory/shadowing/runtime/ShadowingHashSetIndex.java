/*
 * Builds a HASH shadowing index whose empty store is IndexStore.hashed(hasher, true). The getByKey
 * and removeByKey that UniqueRuntimeIndex requires are inherited from ShadowingIndex, which reads
 * the writer's copy or the published version and changes only the writer's copy.
 */
package com.melnodor.sb.qt.memory.shadowing.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.collections.Hasher;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.memory.runtime.IndexStore;
import com.melnodor.sb.qt.memory.runtime.UniqueRuntimeIndex;
import com.melnodor.sb.runtime.IndexType;

import java.util.List;

/**
 * Hash index of a shadowing table holding at most one row per key (a primary index); the hasher covers the key fields.
 */
public class ShadowingHashSetIndex extends ShadowingIndex implements UniqueRuntimeIndex {

    public ShadowingHashSetIndex(ShadowingRuntimeTable table, Schema keySchema, int indexNum,
                           Hasher<DataClassBase> hasher, List<String> indexFields) {
        super(table, IndexType.HASH, keySchema, indexNum, indexFields, IndexStore.hashed(hasher, true));
    }
}
