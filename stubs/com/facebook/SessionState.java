/*
 * Stand-in for the states of Facebook SDK 3's sign-in session, which no registry serves: the
 * states the app and the Session stand-in use.
 */
package com.facebook;

public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
