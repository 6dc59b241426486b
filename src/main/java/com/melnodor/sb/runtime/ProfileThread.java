package com.melnodor.sb.runtime;

/**
 * TODO
 */
public class ProfileThread extends Thread {
}
