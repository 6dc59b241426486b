package com.melnodor.sb.runtime;

/**
 * Where the rows of a query table come from.
 */
public enum TableSourceType {
    /** the table is declared and held by its module */
    CONCRETE,
    /** the table is reached through a connection to another container */
    CONNECTION,
    /** the table is an input table, bound by the module reference */
    INPUT,
    /** the table is an output table of a module referenced by this one */
    SUBMODULE
}
