package com.melnodor.sb.containers;

/**
 * TODO
 */
public class FileContainerDescriptor extends BaseContainerDescriptor {
}
