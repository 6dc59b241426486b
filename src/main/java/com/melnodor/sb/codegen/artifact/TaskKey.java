/*
 * Identifies a build task by its artifact type together with the arguments it was requested with,
 * and serves as the key of addTask's map. Equality and hash combine the ArtifactKey built from
 * those arguments with the type, so equal arguments under two different types remain distinct
 * keys.
 */
package com.melnodor.sb.codegen.artifact;

import com.melnodor.sb.codegen.ArtifactKey;

import java.util.Objects;

/** A key identifying an artifact build task, the type of the artifact, and a set of arguments */
class TaskKey {
    private final ArtifactKey key;
    private final ArtifactType type;

    private TaskKey(ArtifactKey key, ArtifactType type) {
        this.key = key;
        this.type = type;
    }

    public static TaskKey make(ArtifactType type, Object... keyParts) {
        return new TaskKey(new ArtifactKey(keyParts), type);
    }

    public ArtifactType getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TaskKey)) return false;
        TaskKey taskKey = (TaskKey) o;
        return Objects.equals(key, taskKey.key) &&
                type == taskKey.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, type);
    }
}
