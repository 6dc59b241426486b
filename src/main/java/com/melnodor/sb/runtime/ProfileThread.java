/*
 * Runs as a daemon thread that wakes about ten times per statistics interval and asks every
 * registered container profile to take a sample, until done is called. The container array is
 * replaced wholesale through a volatile field, so each pass iterates one complete array. The
 * interval is reread on every pass, so changes to it take effect without a restart.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.util.Msg;

/**
 * Samples, while statistics are enabled, where the modules of each container spend their time,
 * a number of times each period (the environment's statistics interval).
 */
public class ProfileThread extends Thread {
    /** samples taken per statistics period */
    private static final int SAMPLES_PER_PERIOD = 10;

    private final RuntimeEnv env;
    private volatile MainModule.ContainerProfileStats[] profileInfo = new MainModule.ContainerProfileStats[0];
    private volatile boolean done = false;

    public ProfileThread(RuntimeEnv env) {
        super("ProfileThread");
        this.env = env;
        setDaemon(true);
    }

    /** Sets the containers to profile. */
    public void setProfileInfo(MainModule.ContainerProfileStats[] profileInfo) {
        // The array is copied, so later changes to the caller's array don't reach the loop.
        this.profileInfo = profileInfo.clone();
    }

    /** Ends the thread. */
    public void done() {
        // done is set before the interrupt, so the woken thread sees it and leaves instead of
        // looping again.
        done = true;
        interrupt();
    }

    @Override
    public void run() {
        while (!done) {
            long period = Math.max(1, env.getStatsInterval());
            try {
                // Sleeps in milliseconds, at least 1: an interval of 1000 gives 100, and one of 5
                // gives 0, which becomes 1.
                Thread.sleep(Math.max(1L, period / SAMPLES_PER_PERIOD));
            } catch (InterruptedException e) {
                if (done) {
                    break;
                }
                continue;
            }
            for (MainModule.ContainerProfileStats ps : profileInfo) {
                try {
                    ps.sample();
                } catch (RuntimeException e) {
                    // A failing container is logged and skipped, so the other containers are still
                    // sampled.
                    Msg.debug(e);
                }
            }
        }
    }
}
