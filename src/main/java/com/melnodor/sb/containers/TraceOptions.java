/*
 * Holds the serializable settings for tracing a container's tuples: a global on/off status, an
 * optional pattern that selects streams by path, and the file options. The pattern is compiled
 * once in the constructor, and an empty or null pattern becomes null. The fields are final and
 * public, so an instance never changes after it is built. shouldGenerate is separate from any
 * instance: it reads a compiler property that decides whether tracing code exists at all.
 */
package com.melnodor.sb.containers;

import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Util;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * How the tuples of a container are traced at run time: whether tracing is on, which streams
 * (those whose path the pattern finds), and into which files (one per parallel module, named
 * from the base) or the log.
 */
public class TraceOptions implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Whether tracing is on. */
    public enum Status {
        TRUE, FALSE
    }

    /**
     * Derived from the constructor's boolean: true gives TRUE, and false gives FALSE.
     */
    public final Status traceOn;
    /** the streams traced: those whose path it finds; null for all */
    public final Pattern streamPattern;
    /** the base of the trace file names; empty for the log */
    public final String filenameBase;
    /** whether trace files are overwritten (else appended to) */
    public final boolean overwriteFiles;
    /** whether trace files are compressed */
    public final boolean compress;
    /** whether trace files are written through a buffer (else flushed at each line) */
    public final boolean buffered;

    /**
     * @param traceOn whether all streams are traced, to the log
     */
    public TraceOptions(boolean traceOn) {
        // With no pattern and no file base, every stream is traced to the log, and none of the
        // file options apply.
        this(traceOn, null, null, false, false, false);
    }

    /**
     * @param traceOn whether tracing is on
     * @param streamPattern regular expression of the traced stream paths, null or empty for all
     * @param filenameBase base of the trace file names, null or empty for the log
     * @param overwriteFiles whether trace files are overwritten
     * @param compress whether trace files are compressed
     * @param buffered whether trace files are buffered
     */
    public TraceOptions(boolean traceOn, String streamPattern, String filenameBase, boolean overwriteFiles,
                        boolean compress, boolean buffered) {
        this.traceOn = traceOn ? Status.TRUE : Status.FALSE;
        // Both null and empty map to null, which means every stream. Any other text is compiled
        // here, so a malformed expression fails at construction with Pattern's syntax exception.
        this.streamPattern = Util.isEmpty(streamPattern) ? null : Pattern.compile(streamPattern);
        // Kept as given: a null base stays null rather than becoming empty, so readers should
        // treat null and empty alike.
        this.filenameBase = filenameBase;
        this.overwriteFiles = overwriteFiles;
        this.compress = compress;
        this.buffered = buffered;
    }

    /**
     * @return whether tracing code is generated into applications
     */
    public static boolean shouldGenerate() {
        // This is a global compiler setting, not part of any instance. An instance with traceOn
        // TRUE has no effect unless this property is also set.
        return CompilerProperties.getInstance().APPGEN.TRACE_TUPLES;
    }

    @Override
    public String toString() {
        return "TraceOptions[traceOn=" + traceOn + ", streamPattern=" + streamPattern + ", filenameBase="
            + filenameBase + ", overwriteFiles=" + overwriteFiles + ", compress=" + compress + ", buffered="
            + buffered + "]";
    }
}
