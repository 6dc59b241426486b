package com.melnodor.sb.runtime;

/**
 * TODO
 */
public class NoSuchComponentException extends com.melnodor.sb.StreamBaseException {
}
