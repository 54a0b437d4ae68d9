/*
 * Static helpers for the app's network, login and device tasks. getRemoteFile is the one network
 * path: registerDevice, the login form and logout all send form POSTs through it and get the
 * answer on a background thread. The login flow hides the guarded page, shows the shared login
 * view, and wires its buttons through prepareRunnableAuth. Its reply is handled on the main
 * thread, and an accepted reply stores the login time, enables logout and shows the page again.
 */
package ixdevel.tiotom;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import ixdevel.tiotom.AppsBuilderApplication.ABResult;
import ixdevel.tiotom.AppsBuilderApplication.DownloadData;
import ixdevel.tiotom.AppsBuilderApplication.OnABAuthListener;
import ixdevel.tiotom.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import ixdevel.tiotom.AppsBuilderApplication.OnSuccessListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Utilities {

	public static class FileRequestQueue {
	}

	/**
	 * Downloads the url on a new thread: a GET, or a form POST when data is not null. The listener,
	 * if any, gets the body on that thread, or a null result when the download failed.
	 */
	public static void getRemoteFile(Context context, final String url, final HashMap<String, String> data, final OnAsyncDownloadCompleteListener listener, boolean cache) {
		// Each call gets a new thread, and the listener runs on it. Any caller that touches views
		// must move back to the main thread, as checkForAppAuth does.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// If the request throws, _result is left as the new DownloadData has it and the
				// listener is still called, so every listener has to cope with a missing result.
				DownloadData download = new DownloadData();
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					if (data != null) {
						StringBuilder form = new StringBuilder();
						for (Map.Entry<String, String> entry : data.entrySet()) {
							// Keys and values are URL-encoded as UTF-8 and the pairs are joined
							// with &. For example, username ann and password a b give
							// username=ann&password=a+b, in HashMap order.
							form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
						}
						// setDoOutput makes HttpURLConnection send a POST. An empty map still
						// posts, with an empty body, as logout does.
						connection.setDoOutput(true);
						connection.getOutputStream().write(form.toString().getBytes("UTF-8"));
					}
					// getInputStream sends the request and throws IOException for a status of 400
					// or more, so an error reply also ends as a missing result.
					download._result = new String(connection.getInputStream().readAllBytes(), "UTF-8");
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (listener != null) {
					listener.onAsyncDownloadComplete(download);
				}
			}
		}).start();
	}

	/**
	 * Sends the stored id (empty the first time) and stores the one the server answers with.
	 */
	public static void registerDevice(final Activity activity) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(activity));
		String sUrl = ((AppsBuilderApplication) activity.getApplication()).getServer() + activity.getString(R.string.device_register);
		getRemoteFile(activity, sUrl, data, new OnAsyncDownloadCompleteListener() {

			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				try {
					// A reply that is missing, is not JSON or has no appsbuilderid is only
					// printed, and the stored id stays as it was.
					AppsBuilderApplication.setAppsBuilderId(activity, new JSONObject(response._result).getString("appsbuilderid"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, false);
	}

	/**
	 * The default app config shipped in assets, or "" when it can't be read.
	 */
	public static String getCacheJsonFile(Context context) {
		try {
			// The asset is read again on every call.
			return new String(context.getAssets().open("app.json").readAllBytes(), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static JSONObject getMailingListEnabled(Activity activity) {
		// optJSONObject gives null when the config has no mailing_list object.
		return AppsBuilderApplication.getJsonApp(activity).optJSONObject("mailing_list");
	}

	public static boolean isNetworkAvailable(Activity activity) {
		NetworkInfo info = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// With no active network the manager returns null, which counts as unavailable.
		return info != null && info.isConnected();
	}

	public static void hideSoftwareKeyboard(Activity activity) {
		InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	/**
	 * The login view is inflated into the activity's content on first use and reused after.
	 */
	public static View inflateLoginView(Activity activity) {
		// The lookup covers the whole activity, so a login view that is already inflated is reused
		// with whatever was typed into it before.
		View view = activity.findViewById(R.id.login);
		if (view == null) {
			ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			view = activity.getLayoutInflater().inflate(R.layout.login, content).findViewById(R.id.login);
		}
		return view;
	}

	public static void prepareDialogStyle(Activity activity, View view) {
		view.setVisibility(View.VISIBLE);
		view.bringToFront();
	}

	/**
	 * Confirm runs yes; cancel hides the view and runs no. The home page offers no cancel.
	 */
	public static void prepareRunnableAuth(Activity activity, final View view, final Runnable yes, final Runnable no, boolean isHome) {
		view.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Confirm does not hide the form. Only an accepted login hides it, so a wrong
				// password leaves the form up for another try.
				yes.run();
			}
		});

		View cancel = view.findViewById(R.id.cancel);
		// Each call sets the button visibility and both listeners again, so a reused login view
		// follows the latest isHome and callbacks.
		cancel.setVisibility(isHome ? View.GONE : View.VISIBLE);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				view.setVisibility(View.GONE);
				no.run();
			}
		});
	}

	/**
	 * Without a stored login the page is hidden behind the login form until the server accepts
	 * the user name and password.
	 */
	public static void checkForAppAuth(final Activity activity, final View page, final OnABAuthListener listener, final boolean isHome) {
		final AppsBuilderApplication mApp = (AppsBuilderApplication) activity.getApplication();
		// -1 means there is no stored login. Any other value skips the form and reports success at
		// once, within this call.
		if (mApp.getTimeoutAuthentication(activity) != -1) {
			listener.onAuthListener(ABResult.SUCCESS);
			return;
		}

		// The guarded page is hidden before the form appears and comes back only after a login is
		// accepted.
		page.setVisibility(View.GONE);
		final View view = inflateLoginView(activity);
		final View credentials = view.findViewById(R.id.credentials);
		prepareDialogStyle(activity, view);
		((TextView) view.findViewById(R.id.message)).setText("Please log in.");
		// The shared login view also has an email field, hidden here so only user name and
		// password are shown.
		view.findViewById(R.id.email).setVisibility(View.GONE);
		credentials.setVisibility(View.VISIBLE);

		prepareRunnableAuth(activity, view, new Runnable() {

			@Override
			public void run() {
				hideSoftwareKeyboard(activity);
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("username", ((EditText) view.findViewById(R.id.username)).getText().toString());
				data.put("password", ((EditText) view.findViewById(R.id.password)).getText().toString());
				getRemoteFile(activity, mApp.getServer() + activity.getString(R.string.auth_login), data, new OnAsyncDownloadCompleteListener() {

					@Override
					public void onAsyncDownloadComplete(final DownloadData response) {
						// The reply arrives on the download thread, so its handling goes through
						// prepareRunnableMainThread, because views may only be changed on the main
						// thread.
						AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {

							@Override
							public void run() {
								boolean accepted = false;
								try {
									// Accepted only when the body parses and its success field is
									// true. A missing body, bad JSON, or success that is false or
									// absent (optBoolean gives false) keeps the form and shows the
									// error.
									accepted = response._result != null && new JSONObject(response._result).optBoolean("success");
								} catch (JSONException e) {
									e.printStackTrace();
								}

								if (accepted) {
									// The login is stored and logout enabled before the listener
									// runs, so the later steps of the chain already see a
									// logged-in user.
									mApp.setTimeoutAuthentication(activity);
									mApp.setButtonLogout(activity, true, isHome);
									credentials.setVisibility(View.GONE);
									view.setVisibility(View.GONE);
									page.setVisibility(View.VISIBLE);
									listener.onAuthListener(ABResult.SUCCESS);
								} else {
									mApp.getAbMessageBar(activity, true).show("Wrong user name or password.", "OK", -1, null);
								}
							}
						});
					}
				}, false);
			}
		}, new Runnable() {

			@Override
			public void run() {
				// Cancel has already hidden the form in prepareRunnableAuth. The page stays
				// hidden, and the caller learns the login failed.
				listener.onAuthListener(ABResult.FAILED);
			}
		}, isHome);
	}

	/**
	 * Forgets the login here, then tells the server.
	 */
	public static void logout(Activity activity, OnAsyncDownloadCompleteListener listener) {
		AppsBuilderApplication mApp = (AppsBuilderApplication) activity.getApplication();
		// commit writes at once, so getTimeoutAuthentication returns -1 right after this, before
		// the server has answered.
		activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove("auth_timeout").commit();
		mApp.setButtonLogout(activity, false, false);
		// The empty map makes this a POST with no fields. The listener gets the server's answer on
		// the download thread.
		getRemoteFile(activity, mApp.getServer() + activity.getString(R.string.auth_logout), new HashMap<String, String>(), listener, false);
	}

	public static void verifyBluetooth(Activity activity, OnSuccessListener listener) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A device with no Bluetooth adapter and a disabled adapter both report false, within this
		// call.
		listener.callback(adapter != null && adapter.isEnabled());
	}
}
