/*
 * Defers building an item's generator until code first asks for it.
 */
package com.melnodor.sb.appgen;

/**
 * Creates the generator of an item when it is first asked for (see {@link AppGenUtil#getGen}).
 */
public interface IGenCreator {
    Object create();
}
