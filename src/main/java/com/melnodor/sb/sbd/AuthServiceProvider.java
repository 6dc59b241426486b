/*
 * The answer may differ between calls, so ask again rather than cache it.
 */
package com.melnodor.sb.sbd;

/**
 * Gives the authentication service in force, which may change while the server runs.
 */
public interface AuthServiceProvider {
    AuthService getAuthService();
}
