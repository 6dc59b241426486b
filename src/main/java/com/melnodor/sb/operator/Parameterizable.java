package com.melnodor.sb.operator;

/**
 * Marks an operator whose parameters are the properties its bean info describes, set from the
 * parameter values of the application.
 */
public interface Parameterizable {
}
