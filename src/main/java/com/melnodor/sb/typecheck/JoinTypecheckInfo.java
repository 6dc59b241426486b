package com.melnodor.sb.typecheck;


/**
 * The typecheck of a join operator.
 */
public abstract class JoinTypecheckInfo extends TypecheckInfo {

    /**
     * What the window of a join is measured in.
     */
    public enum JoinByType {
        /** the values of a field */
        VALUES,
        /** the number of tuples */
        TUPLES
    }
}
