package com.melnodor.sb.util;

import java.io.Serializable;

/**
 * A plain object that can be serialized, for use as a lock in serializable classes.
 */
public final class SerializableObject implements Serializable {
    private static final long serialVersionUID = 1L;
}
