/*
 * Names the error kinds a user may suppress, each with a lowercase key derived from its constant
 * name.
 */
package com.melnodor.sb.util;

/**
 * The kinds of error that a user may suppress (see {@link AuditError}).
 */
public enum ErrorKind {
    /** A directory path that is not valid. */
    INVALID_DIRECTORY_PATH,
    /** A file name that is not valid. */
    INVALID_FILE_NAME,
    /** A file name with a suffix that is not accepted. */
    INVALID_FILE_SUFFIX;

    /** The name of the kind in lower case with dashes, e.g. "invalid-file-name". */
    public String getKey() {
        // INVALID_DIRECTORY_PATH gives invalid-directory-path.
        return name().toLowerCase().replace('_', '-');
    }
}
