/*
 * Application subclass that holds the app's process-wide configuration and the startup work built
 * on it. init reads the launching intent and string resources to choose push, demo or release
 * mode. Most shared state sits in static fields that are created lazily and reused by every
 * activity: the JSON config, app id, demo flag, image queue and loader, and location client.
 * Persistent settings all go into one SharedPreferences file. The startup chores (mailing list,
 * promo popup, beacons) report back through OnJobCompleteListener, and Facebook session changes
 * arrive at call(), which hands them to facebookView.
 */
package ixdevel.tiotom;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;

import ixdevel.tiotom.Other.MessageBar;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Session.StatusCallback so that every Facebook session opened with this object as
 * callback reports its state changes to call().
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback {

	private static final String TAG = "AppsBuilderApplication";

	public static final String AB_SERVICES = "ixdevel.tiotom.intent.action.services";
	public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
	public static final String AB_BROADCAST = "ixdevel.tiotom.intent.action.broadcast";
	/**
	 * Name of the single private SharedPreferences file that every preference getter and setter in
	 * this class reads and writes.
	 */
	public static final String AB_SHARED_PREFERENCES = "ixdevel.tiotom.AB_SHARED_PREFERENCES";
	public static final String AB_NOTIFICATION_PUSH_INTENT = "ixdevel.tiotom.PUSH_INTENT";
	public static final String AB_BEACONS_SERVICES = "ixdevel.tiotom.intent.action.beacons_services";
	public static final int AB_NOTIFICATION_AUDIO = 0;
	public static final int AB_NOTIFICATION_PUSH = 1;

	/**
	 * 4 * 1024 * 1024 = 4,194,304, passed as the capacity of the BitmapLruImageCache that
	 * getImageLoader creates.
	 */
	private static final int MEMORY_CACHE = 4 * 1024 * 1024;

	public static final int MENU_LOGOUT = 16777201;
	public static final int MENU_PROFILE = 16777202;

	/**
	 * Set to true by facebookLoginClicked once it asks for a session to open; facebookView reads
	 * it when the session is closed.
	 */
	public boolean facebookSessionStarted = false;

	/**
	 * authCallback and activity are stored by facebookLoginClicked so the asynchronous
	 * call()/facebookView path can reach them, so that method must run before any session callback
	 * fires.
	 */
	private OnABAuthListener authCallback;
	private Activity activity;
	private static WebView advWebView;
	/**
	 * Image cache, loader and queue are static and created on first request, so every activity
	 * shares one instance for the life of the process.
	 */
	private static ImageLoader.ImageCache mImageCache;
	private static ImageLoader mImageLoader;
	private static RequestQueue requestImgQueue;
	/**
	 * In-memory copy of the app configuration; getJsonApp fills it from preferences or the cached
	 * file when it is null, and setJsonApp replaces it.
	 */
	private static JSONObject jsonApp;
	private static boolean demo;
	private String server;
	private boolean isLayoutTab;
	private boolean isLayoutFixedMenu;
	private boolean isLayoutTabSlide;
	/**
	 * Stays 0 until setAppId runs, which init does only in release mode; getJsonApp writes the
	 * config back to preferences only when this is nonzero.
	 */
	private static int APP_ID;
	private boolean gpsEnabled;
	private boolean noLandscape;
	/**
	 * Last feed parsed by getFeed; if a parse fails, the earlier value stays and is returned
	 * again.
	 */
	private JSONObject feeds;
	public static LocationClient mLocationClient;
	private MediaPlayer player;

	/**
	 * Result holder passed to OnAsyncDownloadCompleteListener; callers here read _result as the
	 * downloaded response text.
	 */
	static final class DownloadData {
		public Bundle _args;
		public String _result;
	};

	public enum ABMode {
		DEMO, RELEASE, PUSH
	}

	public enum ABResult {
		SUCCESS, FAILED
	}
	

	public interface OnABAuthListener {
		public void onAuthListener(ABResult result);
	}

	/**
	 * Interface for asynchronous job call
	 */
	public interface OnJobCompleteListener {
		public void callback(ABResult result);
	}

	/**
	 * A push-notification intent short-circuits startup: the callback gets PUSH and none of the
	 * layout flags, server, GPS, device registration or app id below are set. Otherwise the flags
	 * are reset, services start, and the callback gets DEMO or RELEASE.
	 */
	public void init(Activity activity, AppsBuilderMain.OnABModeListener callback) {
		Intent intent = activity.getIntent();

		if (intent.getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT) != null) {
			callback.callback(ABMode.PUSH);
		} else {
			setAppLayoutTab(false);

			setAppLayoutFixedMenu(false);

			setAppLayoutTabSlide(false);

			setNoLandscape(false);

			// Demo mode holds only when the resource text is exactly "1"; any other value, such as
			// "true", means release.
			setAppDemo(getString(R.string.demo).equals("1"));

			// Passing null makes setServer fall back to the baseurl resource and save that in
			// preferences.
			setServer(activity, null);

			setGpsEnabled(getString(R.string.gps).equals("1"));

			AppsBuilderExtra mExtra = new AppsBuilderExtra();

			mExtra.initUserLocationRetrieve(activity, this);

			// start services
			Utilities.registerDevice(activity);
			// Runs on every non-push start, so the Bluetooth notification preference is switched
			// back on even if it was turned off earlier.
			this.enableBluetoothNotification(getApplicationContext(), true);
			// Check if app is demo mode
			if (isDemoApp()) {
				callback.callback(ABMode.DEMO);
			} else {
				// Integer.parseInt throws NumberFormatException if the app_id resource is not a
				// plain integer; in demo mode this never runs and APP_ID stays 0.
				setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
				callback.callback(ABMode.RELEASE);
			}
		}
	}

	/**
	 * True only when the config has a "beacons" key holding an array with at least one entry; an
	 * empty array gives false.
	 */
	public static boolean hasBeacons(Activity activity) {
		boolean beacons = false;
		if (getJsonApp(activity).has("beacons")) {
			JSONArray jsonBeacons = getJsonApp(activity).optJSONArray("beacons");
			if (jsonBeacons.length() > 0)
				beacons = true;
		}
		return beacons;
	}

	public interface OnAsyncDownloadCompleteListener {
		public void onAsyncDownloadComplete(DownloadData downloadData);
	}

	public interface OnAsyncJSONDownloadCompleteListener {
		public void onAsyncDownloadComplete(JSONObject jsonData);
	}

	/**
	 * Re-initialises the activity's MessageBar with the given auto-hide choice on each call, so
	 * the last caller's setting applies.
	 */
	public MessageBar getAbMessageBar(Activity activity, boolean enableAutoHide) {
		MessageBar mMessageBar = MessageBar.getInstance(activity);
		mMessageBar.init(activity, enableAutoHide);
		return mMessageBar;
	}

	public interface OnAsyncDownloadQueueCompleteListener {
		public void onAsyncDownloadComplete(Utilities.FileRequestQueue preloadQueue);
	}

	public interface ABSwipeToRefreshListener {
		public void onRefresh();
	}

	/**
	 * When the static client is null, asks AppsBuilderExtra to set up location retrieval and then
	 * returns the field as it stands after that call.
	 */
	public static LocationClient getGoogleServicesLocationClient(Context context) {
		if (mLocationClient == null) {
			AppsBuilderExtra mExtra = new AppsBuilderExtra();
			mExtra.setUserLocationRetrieve(context);
		}
		return mLocationClient;
	}

	private void setAppDemo(final boolean demo) {
		AppsBuilderApplication.demo = demo;
	}

	public static boolean isDemoApp() {
		return AppsBuilderApplication.demo;
	}

	

	/**
	 * Created once with the first caller's activity; the second argument is the path_cache format
	 * with the app_id resource substituted, plus "/images".
	 */
	public static RequestQueue getRequestImgQueue(Activity activity) {
		if (requestImgQueue == null) {
			requestImgQueue = Volley.newRequestQueue(activity, String.format(activity.getString(R.string.path_cache), activity.getString(R.string.app_id)) + "/images");
		}
		return requestImgQueue;
	}

	public static void addImageRequest(Activity activity, ImageRequest imageRequest) {
		getRequestImgQueue(activity).add(imageRequest);
	}

	/**
	 * The cache and loader are built together on the first call and both reuse the shared image
	 * request queue.
	 */
	public static ImageLoader getImageLoader(Activity activity) {
		if (mImageLoader == null) {
			mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
			mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
		}
		return mImageLoader;
	}

	public boolean noLandscape() {
		return this.noLandscape;
	}

	public void setNoLandscape(boolean mNoLandscape) {
		this.noLandscape = mNoLandscape;
	}

	private void setGpsEnabled(Boolean mGpsEnabled) {
		this.gpsEnabled = mGpsEnabled;
	}

	public boolean getGpsEnabled() {
		return this.gpsEnabled;
	}

	/**
	 * The same editor is committed twice, so the first flag is written alone and then again
	 * together with the second.
	 */
	public void setButtonLogout(Context context, boolean enabled, boolean home) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("auth_buttonMenuLogout", enabled).commit();
		editor.putBoolean("auth_buttonMenuLogoutHome", home).commit();
	}

	public boolean getButtonLogoutEnabled(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogout", false);
	}

	public boolean isButtonMenuLogoutHome(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogoutHome", false);
	}

	public void enableBluetoothNotification(Context context, boolean enable) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("enabled_bluetooth_notification", enable).commit();
	}

	public boolean isEnabledBluetoothNotification(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("enabled_bluetooth_notification", false);
	}

	public boolean isAppLayoutTab() {
		return this.isLayoutTab;
	}

	public void setAppLayoutFixedMenu(Boolean isAppLayoutFixedMenu) {
		this.isLayoutFixedMenu = isAppLayoutFixedMenu;
	}

	public boolean isAppLayoutFixedMenu() {
		return this.isLayoutFixedMenu;
	}

	public void setAppLayoutTab(Boolean isAppLayoutTab) {
		this.isLayoutTab = isAppLayoutTab;
	}

	public boolean isAppLayoutTabSlide() {
		return this.isLayoutTabSlide;
	}

	public void setAppLayoutTabSlide(Boolean isAppLayoutTabSlide) {
		this.isLayoutTabSlide = isAppLayoutTabSlide;
	}

	/**
	 * Stores the current time in epoch milliseconds, not a duration; getTimeoutAuthentication
	 * returns -1 until this has run once.
	 */
	public void setTimeoutAuthentication(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("auth_timeout", new Date().getTime()).commit();
	}

	public long getTimeoutAuthentication(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getLong("auth_timeout", -1);
	}

	/**
	 * Only the first call after install (or after the preferences are cleared) returns true,
	 * because that call also writes false; every later call returns false.
	 */
	public boolean isFirstStart(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Boolean isFirstStart = settings.getBoolean("first_start", true);
		if (isFirstStart) {
			settings.edit().putBoolean("first_start", false).commit();
		}
		return isFirstStart;
	}

	public static void setAppsBuilderId(Context context, String appsbuilderid) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("appsbuilderid", appsbuilderid).commit();
	}

	public static String getAppsBuilderId(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getString("appsbuilderid", "");
	}

	/**
	 * The activity argument is ignored; only the static id changes.
	 */
	public void setAppId(Activity activity, int appid) {

			AppsBuilderApplication.APP_ID = appid;
	}

	/**
	 * A null or empty server means the baseurl resource. The chosen value is saved under "server"
	 * in the application's preferences.
	 */
	public void setServer(Activity activity, String server) {

			if (server != null && !TextUtils.isEmpty(server)) {
				this.server = server;
			} else {
				this.server = activity.getString(R.string.baseurl);
			}

			SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("server", this.server).commit();

	}

	/**
	 * In release mode this always returns the baseurl resource and overwrites any server set
	 * earlier. In demo mode it keeps the field, and when the field is still null (for example in a
	 * new process) it reads the saved "server", defaulting to baseurl.
	 */
	public String getServer() {
		if (!isDemoApp()) {
			// force location if application not in demo mode
			this.server = getString(R.string.baseurl);
		} else if (this.server == null) {
			SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			this.server = settings.getString("server", getString(R.string.baseurl));
		}
		return this.server;
	}

	public static int getAppId() {
		return AppsBuilderApplication.APP_ID;
	}

	/**
	 * Uses the current millisecond time as the key and returns it so getFeed can fetch the feed
	 * later; two calls in the same millisecond share a key, and the second overwrites the first.
	 */
	public String setNextFeed(Activity activity, JSONObject feeds) {
		String key = String.valueOf(System.currentTimeMillis());
		try {
			activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, feeds.toString()).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return key;
	}

	/**
	 * One-shot read: the key is removed right after reading. A missing key yields "", which fails
	 * to parse, so the previous feeds value (possibly null) is returned.
	 */
	public JSONObject getFeed(Activity activity, String key) {
		String sFeeds = activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(key, "");
		activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove(key).commit();
		try {
			this.feeds = new JSONObject(sFeeds);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this.feeds;
	}

	/**
	 * Updates the in-memory config and the saved "json" string together; infos must be non-null
	 * because toString is called on it.
	 */
	public static void setJsonApp(Context context, JSONObject infos) {
		jsonApp = infos;
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("json", infos.toString()).commit();
	}

	/**
	 * Lookup order is memory, then the "json" preference, then Utilities.getCacheJsonFile. If
	 * parsing fails, jsonApp stays null and the next call tries again.
	 */
	public static JSONObject getJsonApp(Context context) {
		if (jsonApp == null) {
			SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			String sInfos = settings.getString("json", "");

			// no shared preferences for jsonApp, use default json config file
			if (TextUtils.isEmpty(sInfos)) {
				sInfos = Utilities.getCacheJsonFile(context);
			}

			try {
				jsonApp = new JSONObject(sInfos);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Save JSON if it is on the fly
			if (jsonApp != null && AppsBuilderApplication.getAppId() != 0) {
				AppsBuilderApplication.setJsonApp(context, jsonApp);
			}
		}

		return jsonApp;
	}

	public void setFacebookPreferences(final boolean authentication) {
		SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("facebookAuth", authentication).commit();
	}

	public boolean getFacebookAuthenticate() {
		return getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("facebookAuth", false);
	}

	public void setMailingListRegistered(final boolean mailingList) {
		SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("mailing_list", mailingList).commit();
	}

	public boolean getMailingListRegistered() {
		return getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("mailing_list", false);
	}

	/**
	 * One MediaPlayer per application instance, created on first use and then reused.
	 */
	public MediaPlayer getMediaPlayer() {
		if (this.player == null) {
			player = new MediaPlayer();
		}
		return player;
	}

	/**
	 * SUCCESS needs a non-null json whose "categories" array has at least one element; for
	 * example, {"categories":[]} gives FAILED. The activity is not used.
	 */
	public ABResult checkForIntegrity(Activity activity, JSONObject json) {
		ABResult result;

		if (json != null && json.has("categories") && json.optJSONArray("categories").length() > 0) {
			result = ABResult.SUCCESS;
		} else {
			result = ABResult.FAILED;
		}

		return result;
	}

	public void logout(Activity activity, OnAsyncDownloadCompleteListener callback) {
		Utilities.logout(activity, callback);
	}

	/**
	 * Reads category.pageoption.auth, where "enable" defaults to true when auth exists. No
	 * pageoption, no auth object, or enable false reports SUCCESS at once on the calling thread.
	 * Otherwise Utilities.checkForAppAuth runs on the UI thread with the callback.
	 */
	public void checkAuthApp(final Activity activity, final View view, final JSONObject category, final OnABAuthListener callback, final boolean isHome) {
		JSONObject json = null;
		boolean enabled = false;

		try {
			if (category != null && category.has("pageoption")) {
				json = category.optJSONObject("pageoption").optJSONObject("auth");
			}

			if (json != null) {
				enabled = json.optBoolean("enable", true);
			}

		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		if (json == null || !enabled) {
			callback.onAuthListener(ABResult.SUCCESS);
		} else {
			prepareRunnableMainThread(activity, new Runnable() {

				@Override
				public void run() {
					Utilities.checkForAppAuth(activity, view, callback, isHome);
				}
			});
		}
	}

	/**
	 * A null parent drops the runnable without running it. runOnUiThread runs the code at once
	 * when already on the UI thread and posts it otherwise.
	 */
	public static void prepareRunnableMainThread(Activity parent, Runnable runnable) {
		if (parent != null)
			parent.runOnUiThread(runnable);
	}

	/**
	 * Logout flags are cleared only when pageoption exists and has no "auth"; without pageoption
	 * nothing changes, and a null config is caught below.
	 */
	public void checkForAuth(Activity activity) {
		JSONObject json = AppsBuilderApplication.getJsonApp(activity);
		try {
			JSONObject jsonAuth = json.optJSONObject("pageoption");
			if (jsonAuth != null && !jsonAuth.has("auth")) {
				setButtonLogout(activity, false, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The prompt shows only when the config's mailing list is enabled and no earlier answer is
	 * recorded; otherwise the job succeeds at once. Both a valid email and the decline action mark
	 * it registered, so it is offered only once.
	 */
	public void mailingList(final Activity activity, final OnJobCompleteListener callback) {
		JSONObject mailingList = Utilities.getMailingListEnabled(activity);
		if (mailingList != null && mailingList.optBoolean("enable", false) && (!getMailingListRegistered())) {
			final String mailingListMessageThanks = mailingList.optString("message_thx", "");
			final String mailingListMessage = mailingList.optString("message", "");

			// callback for email proposal response
			final Runnable yesClick = new Runnable() {

				@Override
				public void run() {
					Utilities.hideSoftwareKeyboard(activity);
					boolean cancel = false;
					EditText emailView = (EditText) activity.findViewById(R.id.email);
					String emailSet = emailView.getText().toString();

					// Apache Commons Validator checks the address; an empty field also counts as
					// invalid.
					org.apache.commons.validator.routines.EmailValidator ev = org.apache.commons.validator.routines.EmailValidator.getInstance();
					if (TextUtils.isEmpty(emailSet) || (!ev.isValid(emailSet))) {
						cancel = true;
					}

					MessageBar mMessageBar = getAbMessageBar(activity, false);

					// On invalid input only the message bar appears: nothing is recorded and the
					// job callback is not called, so the prompt waits for another answer.
					if (cancel) {
						mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {

							@Override
							public void onMessageClick() {
							}
						});

					} else {
						// Registration is recorded before the request is sent, and getRemoteFile
						// gets no callback, so a failed upload is not noticed.
						setMailingListRegistered(true);
						activity.findViewById(R.id.login).setVisibility(View.GONE);
						HashMap<String, String> data = new HashMap<String, String>();
						String sUrl = getServer() + activity.getString(R.string.mailing_list_register);
						data.put("email", emailSet);
						Utilities.getRemoteFile(activity, sUrl, data, null, false);
						// show new ok
						mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {

							@Override
							public void onMessageClick() {
								callback.callback(ABResult.SUCCESS);
							}
						});
					}
				}
			};

			// callback for email proposal response
			final Runnable noClick = new Runnable() {

				@Override
				public void run() {
					// Declining is recorded as registered too, which keeps the prompt from coming
					// back.
					setMailingListRegistered(true);
					callback.callback(ABResult.SUCCESS);
				}
			};

			prepareRunnableMainThread(activity, new Runnable() {
				@Override
				public void run() {
					// Reuses the login view as the email prompt and sets the message, hint and
					// input type before handing both actions to prepareRunnableAuth.
					View view = Utilities.inflateLoginView(activity);

					Utilities.prepareDialogStyle(activity, view);

					TextView messageView = (TextView) view.findViewById(R.id.message);
					EditText emailView = (EditText) view.findViewById(R.id.email);

					messageView.setText(mailingListMessage);
					emailView.setHint("email@");
					emailView.setText("");
					emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					emailView.setVisibility(View.VISIBLE);

					Utilities.prepareRunnableAuth(activity, view, yesClick, noClick, false);

				}
			});
		} else {
			callback.callback(ABResult.SUCCESS);
		}
	}

	/**
	 * Fetches the promo for this app id from the server. An empty "message" finishes at once;
	 * otherwise the HTML is shown in a popup and the listener fires only when OK is pressed.
	 */
	public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
		Utilities.hideSoftwareKeyboard(activity);

		AppsBuilderApplication mApp = (AppsBuilderApplication) activity.getApplication();
		String sUrl = mApp.getServer() + String.format(activity.getString(R.string.get_promo_popup), AppsBuilderApplication.getAppId());

		Utilities.getRemoteFile(activity, sUrl, null, new OnAsyncDownloadCompleteListener() {

			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				try {
					JSONObject jResponse = new JSONObject(response._result);
					final String content = jResponse.optString("message");
					if (TextUtils.isEmpty(content)) {
						listener.callback(ABResult.SUCCESS);
					} else {
						final ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);

						// Posting to the container moves the view work onto the UI thread,
						// whichever thread delivers the download callback.
						container.post(new Runnable() {

							@Override
							public void run() {
								// inflate with a root attaches the layout to the content view and
								// returns that root, so the popup container is found inside it.
								final View mContainer = activity.getLayoutInflater().inflate(R.layout.promopopup, container).findViewById(R.id.promopopupContainer);
								mContainer.setVisibility(View.VISIBLE);

								final WebView mWebView = (WebView) mContainer.findViewById(R.id.content);
								final TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);
								mButton.setText("OK");
								mButton.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										Log.i("XXX", "OK CALLBACK");
										// INVISIBLE hides the popup but leaves it in the view
										// hierarchy.
										mContainer.setVisibility(View.INVISIBLE);
										listener.callback(ABResult.SUCCESS);
									}
								});
								// The server is the base URL, so relative links and resources in
								// the promo HTML resolve against it.
								mWebView.loadDataWithBaseURL(mApp.getServer(), content, "text/html", "utf-8", null);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					listener.callback(ABResult.SUCCESS);
				}
			}
		}, false);
	}

	/**
	 * position is a path of indexes through nested "child" arrays. For [2,0] the walk goes to
	 * categories[2].child, then sets child[0].child to childCategories. Only the in-memory config
	 * changes; a null or empty path does nothing.
	 */
	public void addContentToTree(Activity activity, ArrayList<Integer> position, JSONArray childCategories) {
		int i;

		if (position != null && position.size() != 0) {
			try {

				JSONArray mCategories = getJsonApp(activity).getJSONArray("categories");

				for (i = 0; i < position.size() - 1; i++) {
					mCategories = mCategories.getJSONObject(position.get(i)).getJSONArray("child");
				}

				// put is the last step, so an index out of range throws before any change and the
				// tree stays as it was.
				mCategories.getJSONObject(position.get(i)).put("child", childCategories);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Walks the same index path as addContentToTree and returns that node. A null or empty path
	 * returns the whole config rather than a category; a bad index or a null config returns null.
	 */
	public static JSONObject getABCategory(Activity activity, ArrayList<Integer> position) {
		JSONObject json = getJsonApp(activity);
		int i;

		if (position != null && position.size() != 0) {
			try {
				try {
					JSONArray mCategories = json.getJSONArray("categories");

					for (i = 0; i < position.size() - 1; i++) {
						mCategories = mCategories.getJSONObject(position.get(i)).getJSONArray("child");
					}

					json = mCategories.getJSONObject(position.get(i));

				} catch (NullPointerException e) {
					e.printStackTrace();
					json = null;
				}

			} catch (JSONException e) {
				e.printStackTrace();
				json = null;
			}

		}
		return json;

	}

	/**
	 * session starts null, so the restore/build block always runs: restore from the saved bundle,
	 * otherwise build one for facebookAppId, then make it active. A cached token opens it right
	 * away; a created or closed session opens only when the network is up.
	 */
	public void facebookLoginClicked(Activity activity, String facebookAppId, Bundle savedInstanceState, OnABAuthListener callback) {
		Session session = null;

		this.activity = activity;
		this.authCallback = callback;

		if (session == null) {

			if (savedInstanceState != null) {
				session = Session.restoreSession(activity, null, this, savedInstanceState);
			}
			if (session == null) {
				session = new Session.Builder(activity).setApplicationId(facebookAppId).build();
			}
			Session.setActiveSession(session);
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(activity).setCallback(this));
			}
		}

		if (session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || session.getState().equals(SessionState.CLOSED)) {

			if (Utilities.isNetworkAvailable(activity)) {

				// A session that is neither open nor closed is opened in place; a closed one is
				// replaced through openActiveSession with the login UI allowed.
				if (!session.isOpened() && !session.isClosed()) {
					this.facebookSessionStarted = true;
					session.openForRead(new Session.OpenRequest(activity).setCallback(this));
				} else {
					Session.openActiveSession(activity, true, this);
					this.facebookSessionStarted = true;
				}
			} else {
				((AppsBuilderApplication) activity.getApplication()).getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null);
			}
		}
	};

	/**
	 * Every state change goes to facebookView; the exception argument is ignored.
	 */
	@Override
	public void call(Session session, SessionState state, Exception exception) {
		facebookView(session);
	};

	/**
	 * On an open session the preference is set and SUCCESS is reported at once, before the server
	 * registration finishes. States that are not open send nothing to the listener.
	 */
	private void facebookView(final Session session) {
		if (session.isOpened()) {
			AppsBuilderApplication.this.setFacebookPreferences(true);

			// register the access token on the server and store the returned user profile
			Runnable runnable = new Runnable() {
				@Override
				public void run() {

					// Uses the activity stored by facebookLoginClicked to reach the application
					// and build the registration URL with the app id.
					final AppsBuilderApplication mApp = (AppsBuilderApplication) activity.getApplication();
					HashMap<String, String> data = new HashMap<String, String>();
					String sUrl = mApp.getServer() + String.format(getString(R.string.facebook_register), AppsBuilderApplication.getAppId());

					data.put("token", session.getAccessToken());

					Utilities.getRemoteFile(getApplicationContext(), sUrl, data, new OnAsyncDownloadCompleteListener() {

						@Override
						public void onAsyncDownloadComplete(DownloadData response) {

							String sResponse = response._result;

							try {
								JSONObject jResponse = new JSONObject(sResponse);
								// A response without "user_profile" makes opt return null and
								// toString throw; the empty catch then leaves the stored profile
								// unchanged.
								mApp.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
							} catch (Exception e) {

							}
						}
					}, false);
				}
			};

			// A separate thread builds and sends the token registration so the session callback
			// returns without waiting for it.
			Thread registerThread = new Thread(runnable);
			registerThread.start();

			this.authCallback.onAuthListener(ABResult.SUCCESS);

		} else if (facebookSessionStarted && session.isClosed()) {

		}
	};

	/**
	 * Closes the active session and clears its token only when it is not already closed, then
	 * records that Facebook auth is off.
	 */
	public void onClickLogout(Activity activity) {
		AppsBuilderApplication mApp = (AppsBuilderApplication) activity.getApplication();

		Session session = Session.getActiveSession();
		if (!session.isClosed()) {
			session.closeAndClearTokenInformation();
			mApp.setFacebookPreferences(false);
		}
	}
	

	

	/**
	 * Syncs the beacon table with the config: all rows are disabled first, then each config entry
	 * updates its row if the id exists or is added if not. After Bluetooth is verified the job
	 * reports SUCCESS, whatever the boolean result.
	 */
	public void beacons(final Activity activity, final OnJobCompleteListener callback) {
		if (!hasBeacons(activity)) {
			callback.callback(ABResult.SUCCESS);
		} else {
			List<Integer> ids;
			JSONObject json = getJsonApp(getApplicationContext());
			JSONArray ibeacons = json.optJSONArray("beacons");
			if (ibeacons != null && ibeacons.length() > 0) {
				Log.i("XXX", "beacon");
				ids = new ArrayList<Integer>();
				DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
				dbHelper.open();
				dbHelper.disableAllBeacons();
				Cursor c = dbHelper.getAllBeacons();
				// Collects the existing row ids so each config entry can choose between update and
				// insert.
				while (c.moveToNext()) {
					ids.add(c.getInt(c.getColumnIndex("_id")));
				}
				c.close();
				for (int x = 0; x < ibeacons.length(); x++) {
					JSONObject ibeacon = ibeacons.optJSONObject(x);
					// The int from optInt is boxed to Integer, so contains compares by value; an
					// entry with no "id" uses 0.
					if (ids.contains(ibeacon.optInt("id")))
						dbHelper.updateBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
					else
						dbHelper.addBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
				}
				dbHelper.close();
				Utilities.verifyBluetooth(activity, new OnSuccessListener() {

					@Override
					public void callback(boolean response) {
						callback.callback(ABResult.SUCCESS);
					}
				});
			}
		}

	}
	
	public interface OnSuccessListener {
		public void callback(boolean response);
	}
	
	public void setUserProfile(Context mContext, String userProfile) {
		SharedPreferences settings = mContext.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("user_profile", userProfile).commit();
	}

	public String getUserProfile(Context mContext) {
		SharedPreferences settings = mContext.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getString("user_profile", "");
	}
	
	/**
	 * A profile counts only when its text is longer than 3 characters: the default "" and "{}"
	 * give false, and any string of four or more characters gives true.
	 */
	public boolean enabledUserProfile(Context mContext) {
		String profile = getUserProfile(mContext);
		return profile.length() > 3;
	}
}
