/*
 * Contract for generated elements that can carry annotations.
 */
package com.melnodor.sb.codegen.cg;

import java.lang.annotation.Annotation;
import java.util.List;

public interface IAnnotateable {

	public void addAnnotation(Class<? extends Annotation> a);

	public List<Type> getAnnotations();

}
