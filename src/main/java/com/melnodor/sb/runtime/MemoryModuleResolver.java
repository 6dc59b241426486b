package com.melnodor.sb.runtime;

/**
 * TODO
 */
public class MemoryModuleResolver implements ModuleResolver {
}
