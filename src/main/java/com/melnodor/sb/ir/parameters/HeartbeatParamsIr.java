/*
 * Holds the Heartbeat parameters as six holders, listed as children in XML order. There are no
 * setters, so callers change values through the holders the accessors return. The storage-method
 * holder is also reached through IStorageMethodParamOwner.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrInt;
import com.melnodor.sb.ir.metadata.AttrStorageMethod;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * Parameters of the Heartbeat and Metronome operators: the interval, the timestamp field, and for
 * Heartbeat how late tuples may be and what happens to later ones.
 */
public class HeartbeatParamsIr extends BaseOpParamsIr implements IStorageMethodParamOwner {
    public static final String TYPE = "heartbeat";

    /**
     * Only interval is required; interval, slack and timestamp-field are kept as text, and none of
     * these descriptors is xmlAttr, so all are param children.
     */
    private static final Desc<String> INTERVAL = new Desc<String>("interval").required();
    private static final Desc<String> SLACK = new Desc<String>("slack");
    /**
     * Flagged as an identifier, with no default.
     */
    private static final Desc<String> TIMESTAMP_FIELD = new Desc<String>("timestamp-field").identifier();
    /**
     * Defaults to false and is written even when false, since it lacks noSerializeDefault.
     */
    private static final Desc<Boolean> DROP_DELAYED = new Desc<Boolean>("drop-delayed-events", false);
    /**
     * An Integer descriptor with a null default, unlike ACTIVE_NODES in JavaParamsIr, which
     * defaults to 0.
     */
    private static final Desc<Integer> MAX_TUPLES = new Desc<Integer>("max-tuples");

    private final AttrString interval;
    private final AttrString slack;
    private final AttrString timestampField;
    private final AttrBool dropDelayedEvents;
    private final AttrInt maxTuples;
    private final AttrStorageMethod storageMethod;

    public HeartbeatParamsIr(LocatedItem location) {
        super(location);
        interval = new AttrString(INTERVAL, location);
        slack = new AttrString(SLACK, location);
        timestampField = new AttrString(TIMESTAMP_FIELD, location);
        dropDelayedEvents = new AttrBool(DROP_DELAYED, location);
        maxTuples = new AttrInt(MAX_TUPLES, location);
        storageMethod = new AttrStorageMethod(location);
    }

    @Override
    protected List<? extends IrObj> getOperatorParams() {
        // The storage method comes last, after the descriptor-backed settings.
        return children(interval, slack, timestampField, dropDelayedEvents, maxTuples, storageMethod);
    }

    public AttrString interval() {
        return interval;
    }

    public AttrString slack() {
        return slack;
    }

    public AttrString timestampField() {
        return timestampField;
    }

    public AttrBool dropDelayedEvents() {
        return dropDelayedEvents;
    }

    public AttrInt maxTuples() {
        return maxTuples;
    }

    @Override
    public AttrStorageMethod getAttrStorageMethod() {
        return storageMethod;
    }
}
