/*
 * Declares the step that builds a Tuple from a data class with the help of a capture manager.
 */
package com.melnodor.sb.dataclass.activevoice;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.runtime.CaptureManager;

public interface ISerializeToTuple {
	public Tuple transform(IDataClassBase dcb, CaptureManager captureManager) throws TupleException;
}
