/*
 * Stand-in for Play Services' location client, which no registry serves and which talks to a
 * device service: a client made for a Context that connects at once.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationClient {

	private boolean mConnected;

	public LocationClient(Context context) {
	}

	public void connect() {
		this.mConnected = true;
	}

	public boolean isConnected() {
		return this.mConnected;
	}
}
