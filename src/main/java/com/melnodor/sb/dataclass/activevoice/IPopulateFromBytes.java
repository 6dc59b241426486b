/*
 * Declares the step that fills a data class from a byte array starting at position, returning an
 * int result.
 */
package com.melnodor.sb.dataclass.activevoice;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.ByteArrayUtils;

public interface IPopulateFromBytes {
    public int transform(IDataClassBase dcb, byte[] in, ByteArrayUtils bau, int position, RuntimeEnv runtimeEnv) throws StreamBaseException;
}
