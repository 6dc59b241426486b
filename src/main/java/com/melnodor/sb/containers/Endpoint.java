package com.melnodor.sb.containers;

/**
 * TODO
 */
public abstract class Endpoint  {
}
