// Stand-in for the host platform's com.kabira.platform.LockMode (not served by any registry).
package com.kabira.platform;

/**
 * Lock a query takes on the objects it returns. In this one-process stand-in no lock is taken:
 * the callers' own locks order the threads.
 */
public enum LockMode {
    READLOCK,
    WRITELOCK
}
