package com.melnodor.sb.runtime.stats;

/**
 * TODO
 */
public class MovingAverage  {
}
