/*
 * A single NG ID list backed by ngid.txt. It also carries an auto add flag that starts off and
 * lives only in memory.
 */
package com.dalnonix.nicojplayer;

import android.content.Context;

/**
 * NG user IDs: comments of these users are not shown. One list for the app. With auto add on,
 * the loaders add the user of a comment that hits an NG word.
 */
public class NgIdRegistry extends NgRegistry {

	private static NgIdRegistry sInstance;

	/**
	 * This flag is not written to the file, so it returns to false whenever getInstance makes a
	 * new instance.
	 */
	private boolean mAutoAdd = false;

	public static synchronized NgIdRegistry getInstance(Context context) {
		Context application = context.getApplicationContext();
		if (sInstance == null || sInstance.mContext != application) {
			sInstance = new NgIdRegistry(application);
		}
		return sInstance;
	}

	private NgIdRegistry(Context context) {
		super(context, "ngid.txt");
	}

	public boolean getAutoAdd() {
		return mAutoAdd;
	}

	public void setAutoAdd(boolean autoAdd) {
		mAutoAdd = autoAdd;
	}
}
