package com.melnodor.sb.runtime;

/**
 * TODO
 */
public class SyncThreadManager  {
}
