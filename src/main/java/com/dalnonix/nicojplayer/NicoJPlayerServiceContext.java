/*
 * Keeps one instance per process, holding the application context, so the bindings it makes
 * outlive any calling screen. startService first starts the service. It then binds with flag 0,
 * passes the same intent once connected, and unbinds at once.
 */
package com.dalnonix.nicojplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Starts the overlay service and hands it the programme to play. The service has no
 * onStartCommand, so the intent reaches its setView through a short binding: bind, setView,
 * unbind. The binding does not create the service, so its own stopSelf still ends it.
 */
public class NicoJPlayerServiceContext {

	private static NicoJPlayerServiceContext sInstance;

	/**
	 * Always the application context, because getInstance is the only caller of the constructor
	 * and passes getApplicationContext().
	 */
	private Context mContext;

	private NicoJPlayerServiceContext(Context context) {
		mContext = context;
	}

	public static synchronized NicoJPlayerServiceContext getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new NicoJPlayerServiceContext(context.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * While the overlay runs, a new intent is handed to the running service, which plays that
	 * programme instead.
	 */
	public void startService(final Intent intent) {
		mContext.startService(intent);
		mContext.bindService(intent, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				((NicoJPlayerService.OverlayServiceBinder) service).getService().setView(intent);
				// Unbinding inside the callback leaves only the started state, so the service
				// keeps running until it stops itself.
				mContext.unbindService(this);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, 0);
	}
}
