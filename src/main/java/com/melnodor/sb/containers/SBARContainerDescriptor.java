package com.melnodor.sb.containers;

/**
 * TODO
 */
public class SBARContainerDescriptor extends BaseContainerDescriptor {
}
