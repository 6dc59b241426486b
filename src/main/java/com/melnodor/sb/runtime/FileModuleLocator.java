package com.melnodor.sb.runtime;

/**
 * TODO
 */
public class FileModuleLocator implements ModuleAndOperatorResourceResolver {
}
