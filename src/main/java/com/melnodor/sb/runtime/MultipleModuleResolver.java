package com.melnodor.sb.runtime;

/**
 * TODO
 */
public class MultipleModuleResolver implements ModuleResolver {
}
