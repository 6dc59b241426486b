package com.melnodor.sb.runtime;

/**
 * TODO
 */
public abstract class Module implements java.io.Serializable {
}
