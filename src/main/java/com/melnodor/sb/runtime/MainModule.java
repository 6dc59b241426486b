package com.melnodor.sb.runtime;

/**
 * TODO
 */
public abstract class MainModule extends ParallelModule {
}
