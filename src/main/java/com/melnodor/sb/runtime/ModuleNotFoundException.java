package com.melnodor.sb.runtime;

/**
 * TODO
 */
public class ModuleNotFoundException extends com.melnodor.sb.StreamBaseException {
}
