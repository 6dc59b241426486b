package com.melnodor.sb.runtime;

/**
 * TODO
 */
public class WallClockTimeService implements TimeServiceInternal {
}
