/*
 * Lets a screen receive messages while it lives and drop them after it ends. The callback is held
 * in a volatile field that release clears.
 */
package com.dalnonix.nicojplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A Handler on the main looper that hands each message to the given callback. After release()
 * the pending messages are dropped and nothing more reaches the callback.
 */
public class HandlerWrapper extends Handler {

	private volatile Handler.Callback mCallback;

	public HandlerWrapper(Handler.Callback callback) {
		super(Looper.getMainLooper());
		mCallback = callback;
	}

	@Override
	public void handleMessage(Message msg) {
		// The callback is read once into a local, so a release between the check and the call
		// cannot make the call hit null.
		Handler.Callback callback = mCallback;
		if (callback != null) {
			callback.handleMessage(msg);
		}
	}

	public void release() {
		mCallback = null;
		// A null token removes every pending message and posted runnable of this handler.
		removeCallbacksAndMessages(null);
	}
}
