/*
 * Declares the step that writes a data class to a byte output for a tuple id, returning an int.
 */
package com.melnodor.sb.dataclass.activevoice;

import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.ByteOrderedDataOutput;

public interface ISerializeToBytes {
	public int transform(IDataClassBase dcb, ByteOrderedDataOutput outputStream, int tupleId) throws EvalException;
}
