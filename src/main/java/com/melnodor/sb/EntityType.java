package com.melnodor.sb;

/**
 * The kinds of entity of a running application that can be listed by name; a kind is passed as
 * its name, so {@link #valueOf(String)} reads it back.
 */
public enum EntityType {
    /** tables that hold their own rows (not placeholders or proxies) */
    TABLE_CONCRETE
}
