/*
 * Declares a store of stream properties reached two ways, by path and by hash; add replaces and
 * returns any entry under the same path, and remove reports whether one existed.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Path;

/**
 * The stream properties a connection has seen, found by path or by hash.
 */
public interface StreamPropertiesCache {
    /**
     * @return the properties held before under the same path, or null
     */
    StreamProperties add(StreamProperties props);

    StreamProperties get(ByteString hash);

    StreamProperties get(Path path);

    /**
     * @return true if properties were held under the path
     */
    boolean remove(Path path);
}
