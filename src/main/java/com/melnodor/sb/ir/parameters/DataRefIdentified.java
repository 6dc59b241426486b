package com.melnodor.sb.ir.parameters;

/**
 * Something an operator can refer to as data, identified by the kind of data.
 */
public interface DataRefIdentified {
    /**
     * @return the kind of data, such as "querytable"
     */
    String getDataRefId();
}
