/*
 * Stand-in for Facebook SDK 3's sign-in session, which no registry serves: only the members the
 * app calls. Opening a session signs in at once with a freshly made token; closing clears it.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.io.Serializable;
import java.util.UUID;

public class Session implements Serializable {

	// the Bundle key under which restoreSession finds a saved session
	private static final String SESSION_KEY = "com.facebook.Session";

	private static Session mActiveSession;

	private SessionState mState = SessionState.CREATED;
	private String mAccessToken;

	public interface StatusCallback {
		public void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {

		public Builder(Context context) {
		}

		/**
		 * The application id is ignored here, while the SDK's builder keeps it for the session it
		 * builds.
		 */
		public Builder setApplicationId(String applicationId) {
			return this;
		}

		public Session build() {
			return new Session();
		}
	}

	public static class OpenRequest {

		private StatusCallback mCallback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.mCallback = callback;
			return this;
		}
	}

	public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
		return (Session) bundle.getSerializable(SESSION_KEY);
	}

	public static void setActiveSession(Session session) {
		mActiveSession = session;
	}

	public static Session getActiveSession() {
		return mActiveSession;
	}

	/**
	 * allowLoginUI is ignored and a session always opens, unlike the SDK, which without login UI
	 * opens only from a cached token.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session();
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public void openForRead(OpenRequest request) {
		this.mState = SessionState.OPENED;
		this.mAccessToken = UUID.randomUUID().toString();
		if (request.mCallback != null) {
			request.mCallback.call(this, this.mState, null);
		}
	}

	public SessionState getState() {
		return this.mState;
	}

	public boolean isOpened() {
		return this.mState == SessionState.OPENED;
	}

	public boolean isClosed() {
		return this.mState == SessionState.CLOSED || this.mState == SessionState.CLOSED_LOGIN_FAILED;
	}

	public String getAccessToken() {
		return this.mAccessToken;
	}

	public void closeAndClearTokenInformation() {
		this.mAccessToken = null;
		this.mState = SessionState.CLOSED;
	}
}
