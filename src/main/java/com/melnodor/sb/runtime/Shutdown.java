/*
 * Runs registered work once at JVM exit, through a single shutdown hook thread installed on the
 * first add. The hooks run newest first. A failing hook is logged at debug level, and the
 * remaining hooks still run.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.List;

/**
 * Work to do when the process ends: hooks run in one JVM shutdown thread, in the reverse order of
 * their adding (the last set up is the first torn down). A hook that fails is logged; the others
 * still run.
 */
public final class Shutdown {
    private static final List<Runnable> HOOKS = new ArrayList<Runnable>();
    /**
     * Read and written only while holding the lock on HOOKS.
     */
    private static boolean installed = false;

    private Shutdown() {
    }

    /** Adds work to run at shutdown (a Thread is run, not started). */
    public static void addShutdownHook(Runnable hook) {
        synchronized (HOOKS) {
            HOOKS.add(hook);
            if (!installed) {
                installed = true;
                // The JVM hook is registered only once, however many hooks are added.
                Runtime.getRuntime().addShutdownHook(new Thread("Shutdown hooks") {
                    @Override
                    public void run() {
                        runHooks();
                    }
                });
            }
        }
    }

    private static void runHooks() {
        List<Runnable> hooks;
        synchronized (HOOKS) {
            // Copied and cleared under the lock, then run outside it. A hook added while the hooks
            // are running goes into the emptied list and is never run.
            hooks = new ArrayList<Runnable>(HOOKS);
            HOOKS.clear();
        }
        // Runs backwards, so the hook added last runs first.
        for (int i = hooks.size() - 1; i >= 0; i--) {
            try {
                hooks.get(i).run();
            } catch (Throwable t) {
                Msg.debug("shutdown hook failed: {0}", t);
            }
        }
    }
}
