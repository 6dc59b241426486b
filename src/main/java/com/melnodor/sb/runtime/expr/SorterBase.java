package com.melnodor.sb.runtime.expr;

/**
 * TODO
 */
public abstract class SorterBase  {
}
