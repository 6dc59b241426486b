package com.melnodor.sb.runtime;

/**
 * TODO
 */
public class DelegateClassLoader extends ClassLoader {
}
