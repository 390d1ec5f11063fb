/*
 * Contract for loaders: start, stop at once or on an executor signalling a latch or callback, and
 * get or set the cookie store.
 */
package com.dalnonix.nicojplayer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.apache.http.client.CookieStore;

public interface XmlLoaderInterface {
	void finishAsync(final ExecutorService executor, final CountDownLatch latch);
	void finishAsync(final ExecutorService executor, final CallbackMessage<Void, Void> callback);
	void finish();
	void startLoad();
	void setCookie(CookieStore cookie);
	CookieStore getCookie();
}
