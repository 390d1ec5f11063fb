/*
 * Reads and changes the login state held statically by nicolib's Http class. A session counts as
 * present while Http.getUserSession() is not null, so every instance sees the same login.
 */
package com.dalnonix.nicojplayer;

import org.apache.http.client.CookieStore;

import nicolib.util.Http;

/**
 * The login session, kept in nicolib's cookie store.
 */
public class NicoLoginContext {

	/**
	 * The cookie store while logged in, otherwise null.
	 */
	public CookieStore getCookie() {
		if (Http.getUserSession() != null) {
			return Http.getCookieStore();
		}
		return null;
	}

	/**
	 * "user_session=VALUE" while logged in, otherwise "".
	 */
	public String getCookieStrings() {
		String userSession = Http.getUserSession();
		if (userSession != null) {
			return "user_session=" + userSession;
		}
		return "";
	}

	/**
	 * Null logs out by emptying the store; any other store replaces it.
	 */
	public void setCookie(CookieStore cookie) {
		if (cookie == null) {
			Http.getCookieStore().clear();
		} else {
			Http.setCookieStore(cookie);
		}
	}
}
