/*
 * Pairs each way of showing capture fields to a client with the two SchemaUtil coercion options
 * that convert to and from it. RAW has neither, since the internal form needs no conversion.
 */
package com.melnodor.sb;

import java.util.EnumSet;

/**
 * How the capture fields of a schema are shown to a client of a stream or table: FLATTEN puts the
 * captured fields in their place as ordinary fields, NEST shows each capture as a tuple field, RAW
 * keeps the internal form.
 */
public enum CaptureTransformStrategy {
    FLATTEN(SchemaUtil.CoercionOptions.CAPTURE_RAW_TO_FLAT, SchemaUtil.CoercionOptions.CAPTURE_FLAT_TO_RAW),
    NEST(SchemaUtil.CoercionOptions.CAPTURE_RAW_TO_NEST, SchemaUtil.CoercionOptions.CAPTURE_NEST_TO_RAW),
    RAW(null, null);

    private final SchemaUtil.CoercionOptions out;
    private final SchemaUtil.CoercionOptions in;

    private CaptureTransformStrategy(SchemaUtil.CoercionOptions out, SchemaUtil.CoercionOptions in) {
        this.out = out;
        this.in = in;
    }

    /**
     * @return the options mapping the internal form to the form shown (a new set each call)
     */
    public EnumSet<SchemaUtil.CoercionOptions> getOptionsGoingOut() {
        // RAW yields an empty set, and every call builds a fresh set, so a caller may add options
        // to it without affecting other callers.
        return out == null ? EnumSet.noneOf(SchemaUtil.CoercionOptions.class) : EnumSet.of(out);
    }

    /**
     * @return the options mapping the form shown to the internal form (a new set each call)
     */
    public EnumSet<SchemaUtil.CoercionOptions> getOptionsGoingIn() {
        return in == null ? EnumSet.noneOf(SchemaUtil.CoercionOptions.class) : EnumSet.of(in);
    }
}
