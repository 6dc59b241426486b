package com.melnodor.sb.runtime;

/**
 * TODO
 */
public class SystemModule extends MainModule {
}
