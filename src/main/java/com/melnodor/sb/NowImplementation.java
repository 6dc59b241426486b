/*
 * Selects among three time sources for now(); the constants carry no data.
 */
package com.melnodor.sb;

/**
 * Where the now() function takes the current time from: the system clock on each call, a
 * background thread that caches the clock, or the module's time service.
 */
public enum NowImplementation {
    IMPL_SYSTEM,
    IMPL_THREAD,
    IMPL_TIME_SERVICE
}
