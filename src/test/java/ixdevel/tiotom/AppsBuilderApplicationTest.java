/*
 * Robolectric tests of the startup chain and the application's helpers, run against a local
 * backend server. The server is started for each test on the port of the baseurl resource and
 * stopped after. setUp resets the application's static fields through reflection, so each test
 * starts out of demo mode, with app id 0, no cached config and no location client. Listeners push
 * their results into mResults, and because downloads answer on other threads, tests poll with
 * waitFor, which also moves the main looper on.
 */
package ixdevel.tiotom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.facebook.Session;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import backend.BackendServer;
import ixdevel.tiotom.AppsBuilderApplication.ABResult;
import ixdevel.tiotom.AppsBuilderApplication.DownloadData;
import ixdevel.tiotom.Other.MessageBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppsBuilderApplicationTest {

	/**
	 * A fresh folder for each test, handed to the backend as its data root. write puts files there
	 * and the mailing-list test reads from it.
	 */
	@Rule
	public TemporaryFolder mData = new TemporaryFolder();

	private HttpServer mServer;
	private AppsBuilderApplication mApp;
	private Activity mActivity;
	/**
	 * A blocking queue, so listener results pushed from download threads can be read safely on the
	 * test thread.
	 */
	private final LinkedBlockingQueue<Object> mResults = new LinkedBlockingQueue<Object>();

	/**
	 * mJob and mAuth push into the same queue, so a test reads job and auth results in the order
	 * they arrived.
	 */
	private final AppsBuilderApplication.OnJobCompleteListener mJob = new AppsBuilderApplication.OnJobCompleteListener() {

		@Override
		public void callback(ABResult result) {
			mResults.add(result);
		}
	};

	private final AppsBuilderApplication.OnABAuthListener mAuth = new AppsBuilderApplication.OnABAuthListener() {

		@Override
		public void onAuthListener(ABResult result) {
			mResults.add(result);
		}
	};

	@Before
	public void setUp() throws Exception {
		mApp = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
		// The port comes from the baseurl resource, so the app's own requests reach this server
		// without any change to the app.
		mServer = BackendServer.start(new URL(mApp.getString(R.string.baseurl)).getPort(), mData.getRoot());
		// the app's static state outlives a test
		setStatic("jsonApp", null);
		setStatic("demo", false);
		setStatic("APP_ID", 0);
		// The location client is a public static, so it is cleared directly.
		AppsBuilderApplication.mLocationClient = null;
		// A plain Activity serves tests that call the application without the startup chain.
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		// stop(0) closes the server without waiting for open exchanges.
		mServer.stop(0);
	}

	/**
	 * The README's start: launches the app against the backend stand-in and prints the screen.
	 */
	@Test
	public void startRunsTheStartupChain() throws Exception {
		// The wait below looks for this page's markup as WebView data on screen.
		write("promo_1.html", "<b>Welcome</b>");
		mActivity = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		waitFor(shows("<b>Welcome</b>"));
		System.out.println("Screen after start:\n" + screen(content()));

		// After startup the app id is 1 and the config has been stored in preferences.
		assertEquals(1, AppsBuilderApplication.getAppId());
		assertTrue(new JSONObject(prefs().getString("json", "")).has("categories"));
		assertTrue(AppsBuilderApplication.mLocationClient.isConnected());
		// Device registration answers in the background, so the test waits for a stored id.
		waitFor(new Callable<Boolean>() {

			@Override
			public Boolean call() {
				return !AppsBuilderApplication.getAppsBuilderId(mApp).isEmpty();
			}
		});
		String id = AppsBuilderApplication.getAppsBuilderId(mApp);

		// After the bar's button is clicked, no visible view shows the promo text any more.
		click(R.id.mbButton);
		assertFalse(screen(content()).contains("Welcome"));

		// A second launch shows the promo again and keeps the id registered on the first launch.
		mActivity = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		waitFor(shows("<b>Welcome</b>"));
		assertEquals(id, AppsBuilderApplication.getAppsBuilderId(mApp));
	}

	@Test
	public void pushShowsItsMessageWithoutSetup() {
		Intent intent = new Intent(mApp, AppsBuilderMain.class).putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "Hello push");
		mActivity = Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
		// A push launch shows its text within onCreate and never loads the config, so the app id
		// stays 0.
		assertTrue(screen(content()).contains("Hello push"));
		assertEquals(0, AppsBuilderApplication.getAppId());
	}

	@Test
	public void appConfigComesFromPreferencesElseAssets() throws Exception {
		// in demo (app id 0) the config from assets is not persisted
		assertEquals("Home", AppsBuilderApplication.getJsonApp(mApp).getJSONArray("categories").getJSONObject(0).getString("title"));
		assertFalse(prefs().contains("json"));
		assertFalse(AppsBuilderApplication.hasBeacons(mActivity));

		// Once the cached static is cleared, the stored config wins over assets, and its beacons
		// array makes hasBeacons true.
		prefs().edit().putString("json", "{\"categories\": [], \"beacons\": [{\"id\": 1}]}").commit();
		setStatic("jsonApp", null);
		assertTrue(AppsBuilderApplication.hasBeacons(mActivity));
		// A null config fails the integrity check.
		assertEquals(ABResult.FAILED, mApp.checkForIntegrity(mActivity, null));

		// Launching with this stored config ends at the invalid-config message.
		mActivity = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		assertTrue(screen(content()).contains("The app configuration is not valid."));

		// an unparsable stored config is reported, not saved
		prefs().edit().putString("json", "{").commit();
		setStatic("jsonApp", null);
		mActivity = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		assertTrue(screen(content()).contains("The app configuration is not valid."));
	}

	@Test
	public void categoryTreeFollowsTheIndexPath() throws Exception {
		// A path lists child indexes starting from the top categories. [0, 0] is the first child
		// of the first category, so content added there is read back at [0, 0, 0].
		AppsBuilderApplication.setJsonApp(mApp, new JSONObject("{\"categories\": [{\"child\": [{\"title\": \"a\"}]}]}"));
		mApp.addContentToTree(mActivity, path(0, 0), new JSONArray("[{\"title\": \"b\"}]"));
		assertEquals("b", AppsBuilderApplication.getABCategory(mActivity, path(0, 0, 0)).getString("title"));
		// An index past the end gives null, and a null path gives the whole config object.
		assertNull(AppsBuilderApplication.getABCategory(mActivity, path(0, 5)));
		assertSame(AppsBuilderApplication.getJsonApp(mApp), AppsBuilderApplication.getABCategory(mActivity, null));
	}

	@Test
	public void serverIsBaseurlInReleaseAndSetInDemo() throws Exception {
		String baseurl = mApp.getString(R.string.baseurl);
		// Outside demo mode setServer changes nothing, and the server stays the baseurl resource.
		mApp.setServer(mActivity, "http://example.org/");
		assertEquals(baseurl, mApp.getServer());

		// In demo mode setServer takes the given address, and an empty string falls back to
		// baseurl.
		setStatic("demo", true);
		mApp.setServer(mActivity, "http://example.org/");
		assertEquals("http://example.org/", mApp.getServer());
		mApp.setServer(mActivity, "");
		assertEquals(baseurl, mApp.getServer());
	}

	@Test
	public void feedIsReadOnce() throws Exception {
		// setNextFeed returns a preference key. The first getFeed removes that key from
		// preferences, and later reads still return the same object.
		String key = mApp.setNextFeed(mActivity, new JSONObject("{\"a\": 1}"));
		JSONObject feed = mApp.getFeed(mActivity, key);
		assertEquals(1, feed.getInt("a"));
		// The key is gone from preferences after the first read.
		assertFalse(prefs().contains(key));
		assertSame(feed, mApp.getFeed(mActivity, key));
	}

	@Test
	public void storedSettings() throws Exception {
		// isFirstStart is true only on its first call.
		assertTrue(mApp.isFirstStart(mApp));
		assertFalse(mApp.isFirstStart(mApp));

		mApp.setButtonLogout(mApp, true, true);
		AppsBuilderApplication.setJsonApp(mApp, new JSONObject("{\"pageoption\": {\"auth\": {}}}"));
		// checkForAuth keeps the logout button only while the config's pageoption has auth.
		mApp.checkForAuth(mActivity);
		assertTrue(mApp.getButtonLogoutEnabled(mApp));
		AppsBuilderApplication.setJsonApp(mApp, new JSONObject("{\"pageoption\": {}}"));
		mApp.checkForAuth(mActivity);
		assertFalse(mApp.getButtonLogoutEnabled(mApp));

		// enabledUserProfile is false until a profile is stored.
		assertFalse(mApp.enabledUserProfile(mApp));
		mApp.setUserProfile(mApp, "{\"id\": 1}");
		assertTrue(mApp.enabledUserProfile(mApp));

		// getMediaPlayer hands back the same player each time.
		assertSame(mApp.getMediaPlayer(), mApp.getMediaPlayer());
	}

	@Test
	public void imageLoaderLoadsAndCaches() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4x4 ARGB_8888 PNG, 64 bytes once decoded.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		final byte[] image = png.toByteArray();
		// Port 0 lets the system pick a free loopback port, and the handler answers every path
		// with the same PNG.
		HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		images.createContext("/", new HttpHandler() {

			@Override
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(200, image.length);
				exchange.getResponseBody().write(image);
				exchange.close();
			}
		});
		images.start();
		String url = "http://localhost:" + images.getAddress().getPort() + "/a.png";

		ImageLoader loader = AppsBuilderApplication.getImageLoader(mActivity);
		// Volley can call onResponse first with a null bitmap while loading, so only real bitmaps
		// are queued. Errors are queued too, so next returns instead of timing out.
		loader.get(url, new ImageLoader.ImageListener() {

			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				if (response.getBitmap() != null) {
					mResults.add(response.getBitmap());
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				mResults.add(error);
			}
		});
		assertTrue(next() instanceof Bitmap);
		// After one load the image is cached, with 0 and 0 meaning no maximum size.
		assertTrue(loader.isCached(url, 0, 0));
		images.stop(0);
	}

	@Test
	public void messageBarActionHidesAndCallsBack() {
		MessageBar bar = mApp.getAbMessageBar(mActivity, true);
		bar.show("Saved", "UNDO", -1, new MessageBar.OnMessageClickListener() {

			@Override
			public void onMessageClick() {
				mResults.add("clicked");
			}
		});
		// screen ends each text with a newline, so message and action read as Saved\nUNDO.
		assertTrue(screen(content()).contains("Saved\nUNDO"));
		click(R.id.mbButton);
		// The click runs its listener at once, so poll is enough.
		assertEquals("clicked", mResults.poll());
		assertFalse(screen(content()).contains("Saved"));

		bar.show("Again", "OK", -1, null);
		// Five seconds of looper time pass the 4000 ms auto-hide delay.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertFalse(screen(content()).contains("Again"));
	}

	@Test
	public void locationClientIsMadeAndConnectedOnDemand() {
		// The client is made and connected on first request, then stored in the static field and
		// returned again.
		assertTrue(AppsBuilderApplication.getGoogleServicesLocationClient(mApp).isConnected());
		assertSame(AppsBuilderApplication.mLocationClient, AppsBuilderApplication.getGoogleServicesLocationClient(mApp));
	}

	@Test
	public void pageLoginAcceptsKnownUsersAndLogsOut() throws Exception {
		// One known user, ann with password secret, for the login this test performs.
		write("users.properties", "ann=secret");
		final JSONObject config = new JSONObject("{\"categories\": [{}], \"pageoption\": {\"auth\": {}}}");
		AppsBuilderApplication.setJsonApp(mApp, config);
		mActivity = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		// The blank page from AppsBuilderMain is the first child of content, ahead of the views
		// inflated later.
		final View page = content().getChildAt(0);
		assertEquals(View.GONE, page.getVisibility());
		assertTrue(screen(content()).contains("Please log in."));

		type(R.id.username, "ann");
		// A wrong password gets the error bar, and the form stays up.
		type(R.id.password, "wrong");
		click(R.id.confirm);
		waitFor(shows("Wrong user name or password."));
		assertTrue(screen(content()).contains("Please log in."));

		// The user name typed earlier is still in the reused form, so only the password changes.
		type(R.id.password, "secret");
		click(R.id.confirm);
		waitFor(new Callable<Boolean>() {

			@Override
			public Boolean call() {
				return page.getVisibility() == View.VISIBLE;
			}
		});
		assertFalse(screen(content()).contains("Please log in."));
		// The login on the home page enables logout and marks it as home.
		assertTrue(mApp.getButtonLogoutEnabled(mApp) && mApp.isButtonMenuLogoutHome(mApp));

		mApp.logout(mActivity, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {

			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				mResults.add(response._result);
			}
		});
		// The stored login is cleared at once, before the server has answered.
		assertEquals(-1, mApp.getTimeoutAuthentication(mApp));
		assertFalse(mApp.getButtonLogoutEnabled(mApp));
		// The backend's answer to logout.
		assertEquals("{\"success\":true}", next());

		// away from home the form can be cancelled
		mResults.clear();
		// With isHome false the form offers cancel, which reports FAILED within the click.
		mApp.checkAuthApp(mActivity, page, config, mAuth, false);
		click(R.id.cancel);
		assertEquals(ABResult.FAILED, mResults.poll());
	}

	@Test
	public void mailingListRegistersValidEmailsAndAsksOnce() throws Exception {
		// The config enables the mailing list with its question and thank-you texts.
		AppsBuilderApplication.setJsonApp(mApp, new JSONObject("{\"categories\": [{}], \"mailing_list\": {\"enable\": true, \"message\": \"Join us?\", \"message_thx\": \"Thanks!\"}}"));
		mActivity = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		assertTrue(screen(content()).contains("Join us?"));

		// An address that doesn't look like an email gets an error, and no request is sent.
		type(R.id.email, "not an email");
		click(R.id.confirm);
		assertTrue(screen(content()).contains("Please insert a valid email."));

		// A valid email shows the thanks, and the backend appends the address to mailing_list.txt
		// in the data folder.
		type(R.id.email, "ann@example.com");
		click(R.id.confirm);
		assertTrue(screen(content()).contains("Thanks!"));
		waitFor(new Callable<Boolean>() {

			@Override
			public Boolean call() throws IOException {
				File list = new File(mData.getRoot(), "mailing_list.txt");
				return list.exists() && new String(Files.readAllBytes(list.toPath()), "UTF-8").equals("ann@example.com\n");
			}
		});

		// declining also counts as an answer
		mApp.setMailingListRegistered(false);
		// After a decline, a later call asks nothing and reports success at once.
		mApp.mailingList(mActivity, mJob);
		click(R.id.cancel);
		assertEquals(ABResult.SUCCESS, mResults.poll());
		mApp.mailingList(mActivity, mJob);
		assertEquals(ABResult.SUCCESS, mResults.poll());
		assertFalse(screen(content()).contains("Join us?"));
	}

	@Test
	public void emptyPromoGoesOn() throws Exception {
		// With no promo file in the data folder, the promo step reports success without inflating
		// its container.
		mApp.promoPopup(mActivity, mJob);
		assertEquals(ABResult.SUCCESS, next());
		assertNull(mActivity.findViewById(R.id.promopopupContainer));
	}

	@Test
	public void facebookLoginStoresTheProfileAndLogsOut() throws Exception {
		// Login reports success at once, while the profile is filled in later in the background.
		mApp.facebookLoginClicked(mActivity, "1", null, mAuth);
		assertEquals(ABResult.SUCCESS, mResults.poll());
		assertTrue(mApp.getFacebookAuthenticate());
		// The profile arrives in the background, so the test waits for it.
		waitFor(new Callable<Boolean>() {

			@Override
			public Boolean call() {
				return mApp.enabledUserProfile(mApp);
			}
		});
		assertTrue(new JSONObject(mApp.getUserProfile(mApp)).getString("name").startsWith("Facebook user"));

		// onClickLogout ends the Facebook login and closes the active session.
		mApp.onClickLogout(mActivity);
		assertFalse(mApp.getFacebookAuthenticate());
		assertTrue(Session.getActiveSession().isClosed());
	}

	@Test
	public void beaconsSyncDisablesThoseNoLongerListed() throws Exception {
		// Two beacons are stored first.
		AppsBuilderApplication.setJsonApp(mApp, new JSONObject("{\"beacons\": [{\"id\": 1, \"enabled\": true, \"uuid\": \"u1\"}, {\"id\": 2, \"enabled\": true, \"uuid\": \"u2\"}]}"));
		mApp.beacons(mActivity, mJob);
		assertEquals(ABResult.SUCCESS, mResults.poll());
		// The second config drops id 2 and changes the uuid of id 1.
		AppsBuilderApplication.setJsonApp(mApp, new JSONObject("{\"beacons\": [{\"id\": 1, \"enabled\": true, \"uuid\": \"u3\"}]}"));
		mApp.beacons(mActivity, mJob);
		assertEquals(ABResult.SUCCESS, mResults.poll());

		DBBeaconsAdapter db = new DBBeaconsAdapter(mApp);
		db.open();
		Cursor c = db.getAllBeacons();
		String rows = "";
		while (c.moveToNext()) {
			rows += c.getInt(c.getColumnIndex("_id")) + ":" + c.getInt(c.getColumnIndex("enabled")) + ":" + c.getString(c.getColumnIndex("uuid")) + " ";
		}
		db.close();
		// Id 1 is rewritten in place and id 2 is kept but disabled, giving 1:1:u3 2:0:u2.
		assertEquals("1:1:u3 2:0:u2 ", rows);
	}

	private static void setStatic(String name, Object value) throws Exception {
		// Sets a private static field of the application by reflection, since these fields have no
		// setters.
		Field field = AppsBuilderApplication.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private static ArrayList<Integer> path(Integer... indices) {
		// The list is mutable, since the application takes an ArrayList path.
		return new ArrayList<Integer>(Arrays.asList(indices));
	}

	private SharedPreferences prefs() {
		return mApp.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	}

	private void write(String name, String text) throws IOException {
		Files.write(new File(mData.getRoot(), name).toPath(), text.getBytes("UTF-8"));
	}

	private ViewGroup content() {
		return (ViewGroup) mActivity.findViewById(android.R.id.content);
	}

	private void type(int id, String text) {
		((EditText) mActivity.findViewById(id)).setText(text);
	}

	private void click(int id) {
		mActivity.findViewById(id).performClick();
	}

	/**
	 * The texts and web pages that the view shows, one a line.
	 */
	private static String screen(View view) {
		// A view that is not visible adds nothing, its children included. Children are visited
		// depth first, WebViews add the last data loaded with a base URL, and any TextView, which
		// includes buttons and edit texts, adds its text.
		String text = "";
		if (view.getVisibility() != View.VISIBLE) {
			return text;
		} else if (view instanceof WebView) {
			text = shadowOf((WebView) view).getLastLoadDataWithBaseURL().data + "\n";
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text += screen(((ViewGroup) view).getChildAt(i));
			}
		} else if (view instanceof TextView) {
			text = ((TextView) view).getText() + "\n";
		}
		return text;
	}

	private Callable<Boolean> shows(final String text) {
		return new Callable<Boolean>() {

			@Override
			public Boolean call() {
				return screen(content()).contains(text);
			}
		};
	}

	/**
	 * Background replies come on other threads: idles the main looper, its clock moving on, until
	 * the condition holds, for five seconds at most.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// 250 rounds of 20 ms give about five seconds.
		for (int i = 0; i < 250 && !condition.call(); i++) {
			Thread.sleep(20);
			// Each round moves the looper clock 20 ms, so delayed posts such as the bar's
			// auto-hide can run too.
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
		// Checks once more after the loop, so a condition that never held fails the test.
		assertTrue(condition.call());
	}

	private Object next() throws Exception {
		waitFor(new Callable<Boolean>() {

			@Override
			public Boolean call() {
				return !mResults.isEmpty();
			}
		});
		// Takes the oldest result once one has arrived, or fails after five seconds.
		return mResults.poll();
	}
}
