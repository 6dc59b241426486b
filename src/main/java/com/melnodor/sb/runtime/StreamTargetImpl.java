/*
 * Gives stream targets a fixed path and a readable name built from it; a subclass named Handler
 * prints as Handler followed by its path in brackets. Subclasses supply enqueue and newDataClass.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.util.Path;

/**
 * Base of the stream targets that are known by a path: the generated stream handlers, container
 * connections and adapters.
 */
public abstract class StreamTargetImpl implements StreamTarget {
    private final Path path;

    protected StreamTargetImpl(Path path) {
        this.path = path;
    }

    @Override
    public Path getPath() {
        return path;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + path + "]";
    }
}
