package com.melnodor.sb.runtime;

/**
 * TODO
 */
public class MultiOperatorResourceResolver implements OperatorResourceResolver {
}
