package com.melnodor.sb.pattern;

import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Location;

/**
 * What parsing a pattern needs from the application around it.
 */
public interface TemplateParseContext {

    /**
     * The stream of the given name.
     *
     * @throws TypecheckException if there is none
     */
    Stream getStream(String name) throws TypecheckException;

    /** The location against which locations in the pattern are refined. */
    Location getOuterLocation();
}
