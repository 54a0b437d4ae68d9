/*
 * Launcher activity that shows a blank page, lets the application initialize, and then either
 * shows a push message or runs the startup chain. The mode callback decides. A push launch only
 * shows the intent's notification text in the message bar, and any other mode calls start. start
 * checks the config, then runs authentication, mailing list, promo popup and beacons. Each step
 * begins from the previous step's callback, so no two steps overlap.
 */
package ixdevel.tiotom;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import ixdevel.tiotom.AppsBuilderApplication.ABMode;
import ixdevel.tiotom.AppsBuilderApplication.ABResult;

import org.json.JSONObject;

public class AppsBuilderMain extends Activity {

	private AppsBuilderApplication mApp;

	public interface OnABModeListener {
		public void callback(AppsBuilderApplication.ABMode mode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// the plain page that the app's authentication guards
		final View page = new FrameLayout(this);
		// The page is set as content first so it stays the first child of android.R.id.content.
		// The login view and message bar are inflated beside it later, and the login flow hides
		// and shows this same view.
		setContentView(page);

		mApp = (AppsBuilderApplication) getApplication();
		mApp.init(this, new OnABModeListener() {

			@Override
			public void callback(ABMode mode) {
				if (mode == ABMode.PUSH) {
					mApp.getAbMessageBar(AppsBuilderMain.this, false).show(getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT), "OK", -1, null);
				} else {
					start(page);
				}
			}
		});
	}

	/**
	 * Checks the app config, then runs authentication, mailing list, promo popup and beacons in
	 * turn.
	 */
	private void start(View page) {
		JSONObject config = AppsBuilderApplication.getJsonApp(this);
		// An invalid config stops here. Only the message bar appears, and none of the later steps
		// run.
		if (mApp.checkForIntegrity(this, config) == ABResult.FAILED) {
			mApp.getAbMessageBar(this, false).show("The app configuration is not valid.", "OK", -1, null);
			return;
		}

		mApp.checkForAuth(this);
		// The final true is the home flag used by the login form, as in Utilities.checkForAppAuth;
		// on the home page the form has no cancel button.
		mApp.checkAuthApp(this, page, config, new AppsBuilderApplication.OnABAuthListener() {

			@Override
			public void onAuthListener(ABResult result) {
				// Only a successful login goes on. After that, mailing list, promo and beacons
				// ignore the result they are given, so a failing step still starts the next one.
				if (result == ABResult.SUCCESS) {
					mApp.mailingList(AppsBuilderMain.this, new AppsBuilderApplication.OnJobCompleteListener() {

						@Override
						public void callback(ABResult result) {
							mApp.promoPopup(AppsBuilderMain.this, new AppsBuilderApplication.OnJobCompleteListener() {

								@Override
								public void callback(ABResult result) {
									mApp.beacons(AppsBuilderMain.this, new AppsBuilderApplication.OnJobCompleteListener() {

										@Override
										public void callback(ABResult result) {
										}
									});
								}
							});
						}
					});
				}
			}
		}, true);
	}
}
