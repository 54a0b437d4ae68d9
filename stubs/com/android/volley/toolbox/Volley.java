/*
 * Replaces the served Volley's toolbox.Volley with the one overload the app calls, which the
 * served library lacks: a started queue with a disk cache in a folder under the cache dir.
 */
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

import java.io.File;

public class Volley {

	public static RequestQueue newRequestQueue(Context context, String cachePath) {
		RequestQueue queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), cachePath)), new BasicNetwork(new HurlStack()));
		queue.start();
		return queue;
	}
}
