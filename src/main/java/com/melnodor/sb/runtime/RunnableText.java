package com.melnodor.sb.runtime;

/**
 * TODO
 */
public class RunnableText  {
}
