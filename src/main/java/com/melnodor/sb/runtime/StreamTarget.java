package com.melnodor.sb.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Path;

/**
 * Something that takes the tuples of a stream: a stream's generated handler, a queue into another
 * parallel region, a container connection.
 */
public interface StreamTarget {

    /**
     * Takes one tuple. The caller holds the lock of the target's parallel region unless the
     * target is a queue.
     * @throws EvalException if processing the tuple fails
     */
    void enqueue(DataClassBase dc) throws EvalException;

    /**
     * @return a new, empty tuple of the kind the target takes
     */
    DataClassBase newDataClass();

    /**
     * @return the path of the target (its stream or queue)
     */
    Path getPath();
}
