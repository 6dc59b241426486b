package com.melnodor.sb.runtime;

/**
 * TODO
 */
public class TempFileResourceResolver implements OperatorResourceResolver {
}
