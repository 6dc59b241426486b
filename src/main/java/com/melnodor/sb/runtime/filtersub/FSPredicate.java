package com.melnodor.sb.runtime.filtersub;

/**
 * TODO
 */
public class FSPredicate  {
}
