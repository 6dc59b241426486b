/*
 * Each constant carries two flags, whether the table is a shared output and whether clients may
 * see it; fromSharedExposed maps a pair of flags to the constant that carries them, so it is the
 * inverse of isSharedOutput and isExposed.
 */
package com.melnodor.sb.runtime;

/**
 * Who may see a query table: only its module (private), other modules through module references
 * (shared), and also clients of the running application (exposed).
 */
public enum TableVisibility {
    /** seen only by its own module */
    PRIVATE(false, false),
    /** a private table clients may see */
    PRIVATE_EXPOSED(false, true),
    /** an output table other modules may use */
    SHARED(true, false),
    /** an output table other modules and clients may use */
    SHARED_EXPOSED(true, true);

    private final boolean sharedOutput;
    private final boolean exposed;

    TableVisibility(boolean sharedOutput, boolean exposed) {
        this.sharedOutput = sharedOutput;
        this.exposed = exposed;
    }

    /**
     * @param shared true for an output table
     * @param exposed true for a table clients may see
     */
    public static TableVisibility fromSharedExposed(boolean shared, boolean exposed) {
        // Every flag pair maps to exactly one constant: shared false with exposed true gives
        // PRIVATE_EXPOSED.
        if (shared) {
            return exposed ? SHARED_EXPOSED : SHARED;
        }
        return exposed ? PRIVATE_EXPOSED : PRIVATE;
    }

    public boolean isSharedOutput() {
        return sharedOutput;
    }

    public boolean isExposed() {
        return exposed;
    }
}
