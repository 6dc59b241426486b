package com.melnodor.sb.internal;

import java.util.List;

/**
 * An enum whose constants are also known by other names (in application files); the first of
 * them is the name a constant is written under.
 */
public interface AltNamedEnum {
    /**
     * @return the other names of this constant, preferred first; possibly empty
     */
    List<String> altNames();
}
