/*
 * Runtime-visible marker for types that carries one boolean flag.
 */
package com.melnodor.sb.expr;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(java.lang.annotation.ElementType.TYPE)
public @interface NeedsSubTupleTransform { boolean value(); }
