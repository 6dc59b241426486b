/*
 * Gathers warnings, each with its kind, location and message, for reading back and clearing later.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Warning;

import java.util.List;

/**
 * Collects the warnings found while an application is parsed and typechecked.
 */
public interface WarningCollector {
    void addWarning(Warning.WarningKind kind, LocatedItem loc, String message);

    List<Warning> getWarnings();

    /**
     * @return true if the warnings were cleared
     */
    boolean clearWarnings();
}
