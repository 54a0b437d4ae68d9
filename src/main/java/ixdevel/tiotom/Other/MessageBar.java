/*
 * Message bar with one action button, inflated once per activity into its content view and found
 * again through its view's tag. getInstance returns the existing bar or creates one, init sets
 * whether it hides by itself, and show fills in the text and action and makes the bar visible.
 * When auto-hide is on, show also schedules mHide after four seconds. Each show first cancels any
 * pending hide, so a new message always gets the full delay.
 */
package ixdevel.tiotom.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ixdevel.tiotom.R;

/**
 * A bar at the bottom of the activity's content with a message and one action. One bar per
 * activity: it is kept as the tag of its view.
 */
public class MessageBar {

	/**
	 * Milliseconds before an auto-hiding bar disappears. The test idles the looper five seconds to
	 * get past it.
	 */
	private static final int AUTO_HIDE_DELAY = 4000;

	private View mBar;
	private boolean mAutoHide;

	/**
	 * One Runnable serves both the button and the delayed post, so removeCallbacks can find and
	 * cancel the pending post by identity.
	 */
	private final Runnable mHide = new Runnable() {

		@Override
		public void run() {
			mBar.setVisibility(View.GONE);
		}
	};

	public interface OnMessageClickListener {
		public void onMessageClick();
	}

	public static MessageBar getInstance(Activity activity) {
		View bar = activity.findViewById(R.id.mbContainer);
		if (bar == null) {
			ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			// inflate with a root attaches the layout to content and returns content itself, hence
			// the findViewById on its result.
			bar = activity.getLayoutInflater().inflate(R.layout.messagebar, content).findViewById(R.id.mbContainer);
			MessageBar mMessageBar = new MessageBar();
			mMessageBar.mBar = bar;
			bar.setTag(mMessageBar);
		}
		return (MessageBar) bar.getTag();
	}

	/**
	 * Only stores the auto-hide flag. A bar that never went through init keeps mAutoHide false and
	 * stays up until its action is clicked.
	 */
	public void init(Activity activity, boolean enableAutoHide) {
		this.mAutoHide = enableAutoHide;
	}

	/**
	 * An icon of -1 shows none. The action hides the bar, then calls the listener if there is one.
	 */
	public void show(String message, String action, int icon, final OnMessageClickListener listener) {
		TextView mButton = (TextView) mBar.findViewById(R.id.mbButton);
		((TextView) mBar.findViewById(R.id.mbMessage)).setText(message);
		mButton.setText(action);
		// A resource id of 0 means no drawable, so an icon of -1 becomes 0.
		mButton.setCompoundDrawablesWithIntrinsicBounds(icon == -1 ? 0 : icon, 0, 0, 0);
		mButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mHide.run();
				if (listener != null) {
					listener.onMessageClick();
				}
			}
		});

		// Cancels a hide still pending from an earlier show, so it can't cut this message short.
		mBar.removeCallbacks(mHide);
		mBar.setVisibility(View.VISIBLE);
		mBar.bringToFront();
		if (mAutoHide) {
			mBar.postDelayed(mHide, AUTO_HIDE_DELAY);
		}
	}
}
