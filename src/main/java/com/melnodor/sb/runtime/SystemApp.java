/*
 * Defines the names and schemas of the system application's two streams and adds them to an
 * application as streams that are both input and output. Clients can therefore enqueue to them and
 * dequeue from them.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.ControlStream;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.LocatedString;

/**
 * The system application every server runs: its input streams carry the control events of the
 * containers and the subscriptions of clients.
 */
public final class SystemApp {
    /** The name of the system application. */
    public static final String NAME = "system";

    /** The stream of container control events, of schema {@link ControlStream#SCHEMA}. */
    public static final String CONTROL_STREAM = "control";

    /** The stream of subscribe and unsubscribe records, of schema {@link #SUBSCRIPTIONS_SCHEMA}. */
    public static final String SUBSCRIPTIONS_STREAM = "subscriptions";

    /**
     * Built once when the class loads and shared by every application that gets the subscriptions
     * stream.
     */
    public static final Schema SUBSCRIPTIONS_SCHEMA = new Schema("Subscriptions", new Schema.Field[] {
        new Schema.Field("connectionid", CompleteDataType.forString()),
        new Schema.Field("path", CompleteDataType.forString()),
        new Schema.Field("logicalPath", CompleteDataType.forString()),
        new Schema.Field("subscribe", CompleteDataType.forBoolean()),
        new Schema.Field("time", CompleteDataType.forTimestamp()),
    });

    private SystemApp() {
    }

    /**
     * A prebuilt system application is built with the default settings, so it can only stand in
     * for one generated in an environment that keeps them.
     */
    public static boolean canUsePrebuiltSystemAppFile(RuntimeEnv env) {
        // A null environment, or one that enables dequeue from intermediate streams, rules out the
        // prebuilt file.
        return env != null && !env.intermediateStreamDequeueEnabled();
    }

    /**
     * Adds the streams of the system application to the application: input streams that clients
     * may also dequeue.
     */
    public static void addSystemStreams(App app) throws StreamBaseException {
        addStream(app, CONTROL_STREAM, ControlStream.SCHEMA);
        addStream(app, SUBSCRIPTIONS_STREAM, SUBSCRIPTIONS_SCHEMA);
    }

    private static void addStream(App app, String name, Schema schema) throws StreamBaseException {
        // A stream that already has this name is left as it is, so calling addSystemStreams again
        // adds nothing and that stream keeps its own schema.
        if (app.getStream(name) != null) {
            return;
        }
        Stream s = new Stream(app, LocatedString.wrap(name));
        s.setSchema(schema);
        // With both flags set, Stream.isEnqueueable and Stream.isDequeueable are true for these
        // streams.
        s.setExplicitInputStream(true);
        s.setExplicitOutputStream(true);
        // Cleared because a new Stream starts out marked as compiler-made.
        s.setInternallyGenerated(false);
        app.addItem(s);
    }
}
