package com.melnodor.sb.runtime;

/**
 * TODO
 */
public class EmptyModuleResolver implements ModuleResolver {
}
