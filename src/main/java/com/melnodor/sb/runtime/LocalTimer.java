package com.melnodor.sb.runtime;

/**
 * TODO
 */
public class LocalTimer implements InternalTimer {
}
