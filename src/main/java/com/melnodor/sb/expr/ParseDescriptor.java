package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedItem;

/**
 * What a value being parsed is (for example "the size of dimension d"), for error messages: its
 * toString names it and its location is where it was given.
 */
public interface ParseDescriptor extends LocatedItem {
}
