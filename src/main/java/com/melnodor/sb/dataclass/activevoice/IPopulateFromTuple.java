/*
 * Declares the step that fills a data class from a Tuple's fields, using the capture manager and
 * runtime environment.
 */
package com.melnodor.sb.dataclass.activevoice;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.RuntimeEnv;

public interface IPopulateFromTuple {
	void transform(IDataClassBase dcb, CaptureManager captureManager, Tuple t, RuntimeEnv runtimeEnv) throws TupleException;
}
