package com.melnodor.sb.runtime;

/**
 * A resolver of both modules and operator resources (e.g. the contents of an application
 * archive, or the search directories of a configuration file).
 */
public interface ModuleAndOperatorResourceResolver extends ModuleResolver, OperatorResourceResolver {
}
