/*
 * Describes a builder that yields a top-level class declaration, a hash string and a generator of
 * type T, and accepts a Future as its build promise.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.codegen.cg.structure.TopClassDecl;

import java.util.concurrent.Future;

public interface ArtifactBuilder<T>
{
	public TopClassDecl buildArtifact();

	public String getHash();

	public T getGenerator();
	
	public void setBuildPromise(Future<?> promise);

}
