package com.melnodor.sb.appwrapper;

/**
 * An imported stream.
 */
public interface IStreamWrapper extends IAppItemWrapper {
}
