/*
 * A single NG command list backed by ngcommand.txt, loaded through NgRegistry when the instance is
 * made.
 */
package com.dalnonix.nicojplayer;

import android.content.Context;

/**
 * NG commands: a comment whose lower-cased mail contains one of them is not shown. One list for the app.
 */
public class NgCommandRegistry extends NgRegistry {

	private static NgCommandRegistry sInstance;

	public static synchronized NgCommandRegistry getInstance(Context context) {
		Context application = context.getApplicationContext();
		// A new instance is made when the application context differs from the one held, and
		// making it rereads the file.
		if (sInstance == null || sInstance.mContext != application) {
			sInstance = new NgCommandRegistry(application);
		}
		return sInstance;
	}

	private NgCommandRegistry(Context context) {
		super(context, "ngcommand.txt");
	}
}
