package com.melnodor.sb.runtime;

/**
 * TODO
 */
public interface Pool  {
}
