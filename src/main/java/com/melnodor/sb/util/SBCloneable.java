package com.melnodor.sb.util;

/**
 * Marks objects that {@link Util#clone(Object)} may copy deeply.
 */
public interface SBCloneable {
}
