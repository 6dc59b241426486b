package com.melnodor.sb.runtime;

/**
 * TODO
 */
public interface ModuleAndOperatorResourceResolver extends ModuleResolver, OperatorResourceResolver {
}
