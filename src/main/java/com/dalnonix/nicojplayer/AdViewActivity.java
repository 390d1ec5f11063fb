/*
 * Shows or hides the R.id.ad_view placeholder each time the screen resumes. It compares the
 * current time with a millisecond time read from the default shared preferences. onResume and the
 * instance method only pass the stored key to the static helper, which AdViewTabActivity calls as
 * well.
 */
package com.dalnonix.nicojplayer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

/**
 * Base of a screen whose layout holds the ad place R.id.ad_view, a plain placeholder view: no ad
 * service is called. It is shown on each resume unless the time (milliseconds) stored under the
 * key given to setPrefAdDiableTimeKey is still ahead.
 */
public abstract class AdViewActivity extends Activity {

	private String mPrefAdDisableTimeKey;

	public void setPrefAdDiableTimeKey(String key) {
		mPrefAdDisableTimeKey = key;
	}

	@Override
	protected void onResume() {
		super.onResume();
		showAdView();
	}

	public void showAdView() {
		showAdView(this, mPrefAdDisableTimeKey);
	}

	/**
	 * Also serves AdViewTabActivity, whose base is TabActivity.
	 */
	static void showAdView(Activity activity, String prefAdDisableTimeKey) {
		// The default shared preferences of the application context are read on every call, so a
		// time stored elsewhere takes effect at the next resume.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		long disableTime = pref.getLong(prefAdDisableTimeKey, 0);
		View adView = activity.findViewById(R.id.ad_view);
		// A missing key reads as 0, which is always behind the current time, so the view is shown.
		if (System.currentTimeMillis() < disableTime) {
			adView.setVisibility(View.GONE);
		} else {
			adView.setVisibility(View.VISIBLE);
		}
	}
}
