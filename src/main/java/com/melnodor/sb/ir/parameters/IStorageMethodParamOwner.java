/*
 * Lets code reach the storage-method holder of any parameters class that implements it, whatever
 * the operator.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.metadata.AttrStorageMethod;

/**
 * Parameters that say where an operator keeps its state.
 */
public interface IStorageMethodParamOwner {
    AttrStorageMethod getAttrStorageMethod();
}
