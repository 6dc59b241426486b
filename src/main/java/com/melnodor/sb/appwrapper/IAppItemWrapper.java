package com.melnodor.sb.appwrapper;

/**
 * An item of an application (schema, constant, stream, table) as seen by another application
 * that imports it.
 */
public interface IAppItemWrapper {

    /**
     * @return the file or module the item is imported from
     */
    String getImportedFrom();
}
