package com.melnodor.sb.runtime;

/**
 * TODO
 */
public class ClassLoaderModuleResolver implements ModuleResolver {
}
