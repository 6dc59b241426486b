package com.melnodor.sb.util;

/**
 * A test on objects.
 */
public interface Predicate<T> {

    boolean evaluate(T object);
}
