package com.melnodor.sb.runtime;

/**
 * TODO
 */
public abstract class StreamTargetImpl implements StreamTarget {
}
