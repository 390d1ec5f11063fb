/*
 * Stand-in: a small replacement for the outside login library nicolib (not served by any
 * registry), written from its callers in this app. Only the members the app uses.
 */
package nicolib.util;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * Holds the cookie store that the login fills.
 */
public class Http {

	private static CookieStore sCookieStore = new BasicCookieStore();

	/**
	 * The value of the user_session cookie in the current store, or null when there is none.
	 */
	public static String getUserSession() {
		for (Cookie cookie : sCookieStore.getCookies()) {
			if ("user_session".equals(cookie.getName())) {
				return cookie.getValue();
			}
		}
		return null;
	}

	public static void setCookieStore(CookieStore store) {
		sCookieStore = store;
	}

	public static CookieStore getCookieStore() {
		return sCookieStore;
	}
}
