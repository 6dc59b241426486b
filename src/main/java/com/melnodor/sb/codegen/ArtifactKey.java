/*
 * Immutable composite key for maps and sets that compares its parts deeply and caches the hash.
 */
package com.melnodor.sb.codegen;

import java.util.Arrays;

/**
 * A key made of several parts, equal to another key when all parts are equal in order. Array parts
 * are compared by content.
 */
public final class ArtifactKey {
    private final Object[] parts;
    private final int hash;

    public ArtifactKey(Object... parts) {
        // The varargs array is cloned shallowly, so replacing a slot in the caller's array later
        // leaves the key alone; array parts themselves must not be changed afterwards, since the
        // hash is computed once here.
        this.parts = parts.clone();
        this.hash = Arrays.deepHashCode(this.parts);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ArtifactKey)) return false;
        ArtifactKey other = (ArtifactKey) o;
        // Comparing the cached hashes first rejects most unequal keys without the deep walk.
        return hash == other.hash && Arrays.deepEquals(parts, other.parts);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        return Arrays.deepToString(parts);
    }
}
