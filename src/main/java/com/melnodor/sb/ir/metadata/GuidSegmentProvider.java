package com.melnodor.sb.ir.metadata;

/**
 * An IR object that contributes a segment to the identifier of the objects below it.
 */
public interface GuidSegmentProvider {
    /**
     * @return this object's segment, or null if it adds none
     */
    String getGuidSegment();
}
