package com.melnodor.sb.runtime;

/**
 * TODO
 */
public abstract class HeapObjectPool implements Pool {
}
