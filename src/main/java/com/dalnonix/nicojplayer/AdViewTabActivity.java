/*
 * Gives tab screens the same show-or-hide of the ad place on resume as AdViewActivity. It keeps
 * its own key and delegates to AdViewActivity's static helper, because a TabActivity cannot extend
 * that class.
 */
package com.dalnonix.nicojplayer;

import android.app.TabActivity;

/**
 * AdViewActivity for a tab screen: R.id.ad_view, a plain placeholder, is shown on each resume
 * unless the time stored under the key given to setPrefAdDiableTimeKey is still ahead.
 */
public abstract class AdViewTabActivity extends TabActivity {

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
		AdViewActivity.showAdView(this, mPrefAdDisableTimeKey);
	}
}
