package com.melnodor.sb.runtime;

import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * A piece of work run on the sync thread of a parallel module, with the module's lock held.
 */
public interface ModuleRunnable {

    /**
     * @throws EvalException if the work fails; the failure is reported to the main module
     */
    void run() throws EvalException;
}
