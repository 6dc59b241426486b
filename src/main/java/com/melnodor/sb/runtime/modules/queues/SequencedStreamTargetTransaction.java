package com.melnodor.sb.runtime.modules.queues;

/**
 * TODO
 */
public class SequencedStreamTargetTransaction  {
}
