/*
 * Accumulates java.lang.reflect.Modifier bits starting from zero, rejecting any flag outside the
 * mask given at construction with IllegalArgumentException. Flags are ORed in, so repeating a call
 * changes nothing, and nothing stops conflicting flags such as public and private together.
 */
package com.melnodor.sb.codegen.cg.structure;

import java.lang.reflect.Modifier;

public class ModifierBuilder {
	private final int acceptedModifiers;
	private int modifier;

	public ModifierBuilder(int acceptedModifiers) {
		this.acceptedModifiers = acceptedModifiers;
	}

	private ModifierBuilder add(int modifier) {
		// Checks whether any bit of the flag is inside the mask, e.g. a mask without STATIC makes
		// _static() throw.
		if ((acceptedModifiers & modifier) == 0) {
			throw new IllegalArgumentException("Cannot accept modifier: " + modifier);
		}
		this.modifier |= modifier;
		return this;
	}

	public ModifierBuilder _static() {
		return add(Modifier.STATIC);
	}

	public ModifierBuilder _public() {
		return add(Modifier.PUBLIC);
	}

	public ModifierBuilder _private() {
		return add(Modifier.PRIVATE);
	}

	public ModifierBuilder _protected() {
		return add(Modifier.PROTECTED);
	}

	public ModifierBuilder _final() {
		return add(Modifier.FINAL);
	}
	
	public int getModifier() {
		return modifier;
	}
}
