/*
 * Generic builder contract that produces a finished value.
 */
package com.melnodor.sb.codegen.cg;

public interface IBuilder<T> {

	public T build();

}
