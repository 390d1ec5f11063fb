/*
 * Stand-in: a small replacement for the outside login library nicolib (not served by any
 * registry), written from its callers in this app. Only the members the app uses.
 */
package nicolib.cookie;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nicolib.api.NicoApiException;
import nicolib.util.Http;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Logs in to the account service.
 */
public class UserSession {

	private static final String LOGIN_URL = "https://account.nicovideo.jp/api/v1/login?site=niconico";

	/**
	 * Posts mail_tel and password. True when the answer set a user_session cookie, which then
	 * stays in Http's cookie store.
	 */
	public static boolean login(String mail, String password) throws NicoApiException {
		DefaultHttpClient client = new DefaultHttpClient();
		client.setCookieStore(Http.getCookieStore());
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("mail_tel", mail));
			params.add(new BasicNameValuePair("password", password));
			HttpPost post = new HttpPost(LOGIN_URL);
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = client.execute(post);
			EntityUtils.toString(response.getEntity());
			for (Header header : response.getHeaders("Set-Cookie")) {
				if (header.getValue().startsWith("user_session=")) {
					return true;
				}
			}
			return false;
		} catch (IOException e) {
			throw new NicoApiException("login failed", e);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
