package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;

/**
 * Something that takes the tuples arriving on its numbered input ports, as an operator's
 * caretaker does for its operator.
 */
public interface CallQueueTarget {

    /** Processes a tuple arriving on an input port. */
    void processTuple(int inputPortNum, Tuple tuple) throws StreamBaseException;

    /** Processes a tuple, given as a data class, arriving on an input port. */
    void processDataClass(int inputPortNum, DataClassBase dc) throws StreamBaseException;
}
