package com.melnodor.sb.codegen;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a code-generating class (and its nested classes) or a public method whose stack frames
 * are passed over when the location comment of a generated statement is sought. It is read by
 * reflection, so it is retained at run time.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface SkipForCodeGenComments {
}
