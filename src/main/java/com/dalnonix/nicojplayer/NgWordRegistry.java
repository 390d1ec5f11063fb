/*
 * A single NG word list backed by ngword.txt. getInstance makes a new instance, and so rereads the
 * file, when the application context changes.
 */
package com.dalnonix.nicojplayer;

import android.content.Context;

/**
 * NG words: a comment containing one of them is not shown. One list for the app.
 */
public class NgWordRegistry extends NgRegistry {

	private static NgWordRegistry sInstance;

	public static synchronized NgWordRegistry getInstance(Context context) {
		Context application = context.getApplicationContext();
		if (sInstance == null || sInstance.mContext != application) {
			sInstance = new NgWordRegistry(application);
		}
		return sInstance;
	}

	private NgWordRegistry(Context context) {
		super(context, "ngword.txt");
	}
}
