package com.melnodor.sb.runtime;

/**
 * TODO
 */
public abstract class ManagedObjectPool implements Pool {
}
