/*
 * Read-only view of a constant imported from another application.
 */
package com.melnodor.sb.appwrapper;

/**
 * An imported constant: its name and the text of its expression.
 */
public interface IConstantWrapper extends IAppItemWrapper {

    String getName();

    String getExpression();
}
