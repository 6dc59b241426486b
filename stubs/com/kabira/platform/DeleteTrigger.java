// Stand-in for the host platform's com.kabira.platform.DeleteTrigger (not served by any registry).
package com.kabira.platform;

/**
 * A managed object told when it is deleted.
 */
public interface DeleteTrigger {
    void uponDelete();
}
