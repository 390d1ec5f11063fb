/*
 * Runs two HTTP steps within one call to run, using the base loader's flow. The first parses the
 * getflv answer for the thread and the base time. If dispatchOnFinished has then switched mType,
 * the second asks getwaybackkey for that thread. mType is the shared state that picks the URI, the
 * parser and the error text, and it tells run whether to go on. Both requests send the
 * user_session cookie, and nothing is read from or written to a local file.
 */
package com.dalnonix.nicojplayer;

import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;

/**
 * Loads what the comment log download needs. getflv gives the message server, thread, user and
 * base time, then getwaybackkey gives the key for the thread's past comments. Both answers are
 * form-encoded lines. The listener hears onFinished only after both steps.
 */
public class NicoInfoLoader extends HttpXmlLoader {

	/**
	 * The step the next request belongs to; run resets it to getflv at the start of every load.
	 */
	private int mType = MessageLoaderInterface.COMMENT_TYPE_GET_FLV;
	private String mVideo;
	/**
	 * Start and end are kept in seconds: the calendar's milliseconds divided by 1000, with the
	 * remainder dropped. For example, 90,500 ms gives 90.
	 */
	private long mStartTime = 0;
	private long mEndTime = 0;
	/**
	 * Parsed from getflv's base_time. run does not reset it, so it keeps the value of the last
	 * successful getflv.
	 */
	private long mBaseTime = 0;
	private NicoJPlayer.ParseGetFLVJikkyo mGetFLV = new NicoJPlayer.ParseGetFLVJikkyo();
	private ParseGetWayBackKey mGetWayBackKey = new ParseGetWayBackKey();
	private EventListener mEventListener;

	public interface EventListener {
		void onFinished(NicoInfoLoader nicoInfoLoader);
		void onOccurredError(NicoInfoLoader nicoInfoLoader, String errorMessage);
	}

	private static class ParseGetWayBackKey extends NicoJPlayer.ParseGetAPIBase {
		@Override
		protected String createUri(String threadId) {
			return "http://jk.nicovideo.jp/api/v2/getwaybackkey?thread=" + threadId;
		}
	}

	public void setEventListener(EventListener eventListener) {
		mEventListener = eventListener;
	}

	public void setVideo(String video) {
		mVideo = video;
	}

	public void setStartTime(Calendar calendar) {
		mStartTime = calendar.getTimeInMillis() / 1000;
	}

	public void setEndTime(Calendar calendar) {
		mEndTime = calendar.getTimeInMillis() / 1000;
	}

	/**
	 * End of the range in seconds.
	 */
	public long getEndTime() {
		return mEndTime;
	}

	public String getMs() {
		return mGetFLV.get("ms");
	}

	public String getHttpPort() {
		return mGetFLV.get("http_port");
	}

	public String getThreadId() {
		return mGetFLV.get("thread_id");
	}

	public String getUserId() {
		return mGetFLV.get("user_id");
	}

	public long getBaseTime() {
		return mBaseTime;
	}

	public String getWayBackKey() {
		return mGetWayBackKey.get("waybackkey");
	}

	/**
	 * Runs getflv, and getwaybackkey once getflv has succeeded. Each load starts with empty
	 * answers, so nothing of an earlier load is left over.
	 */
	@Override
	public void run() {
		mGetFLV = new NicoJPlayer.ParseGetFLVJikkyo();
		mGetWayBackKey = new ParseGetWayBackKey();
		mType = MessageLoaderInterface.COMMENT_TYPE_GET_FLV;
		super.run();
		// dispatchOnFinished is the only place in this class that sets the getwaybackkey type, so
		// reaching it is what starts the second request.
		if (mType == MessageLoaderInterface.COMMENT_TYPE_GET_WAYBACKKEY) {
			super.run();
		}
	}

	@Override
	protected HttpUriRequest createRequest() {
		String uri;
		if (mType == MessageLoaderInterface.COMMENT_TYPE_GET_FLV) {
			uri = mGetFLV.createUri(mVideo);
		} else {
			// The thread comes from the getflv answer parsed in the first step.
			uri = mGetWayBackKey.createUri(getThreadId());
		}
		HttpUriRequest req = new HttpGet(uri);
		// Without a login the header is still sent, with an empty value.
		req.addHeader("Cookie", getCookieString());
		return req;
	}

	/**
	 * "user_session=VALUE" from the login cookies, or "" when not logged in.
	 */
	private String getCookieString() {
		CookieStore cookieStore = getCookieStore();
		if (cookieStore != null) {
			for (Cookie cookie : cookieStore.getCookies()) {
				if ("user_session".equals(cookie.getName())) {
					return "user_session=" + cookie.getValue();
				}
			}
		}
		return "";
	}

	@Override
	protected InputStream readLocalXml() throws FileNotFoundException {
		// These answers have no local copy: there is nothing to read here, and writeLocalXml below
		// stores nothing.
		return null;
	}

	@Override
	protected void writeLocalXml(String path, String body) {
	}

	@Override
	protected String getXmlParseErrorString() {
		// mType still names the step that failed, because only a success moves it forward.
		if (mType == MessageLoaderInterface.COMMENT_TYPE_GET_FLV) {
			return "getflv failed: " + mGetFLV.get("error");
		}
		return "getwaybackkey failed: " + mGetWayBackKey.get("error");
	}

	/**
	 * An error answer (e.g. error=invalid_session) lacks thread_id or waybackkey and fails the
	 * step.
	 */
	@Override
	protected boolean createDataFromXml(String body) {
		// The lines are joined with no separator, as ParseGetAPIBase reads them.
		body = body.replaceAll("[\r\n]", "");
		if (mType == MessageLoaderInterface.COMMENT_TYPE_GET_FLV) {
			mGetFLV.initialize(body);
			// The second step needs thread_id, so a missing one fails the first step.
			if (TextUtils.isEmpty(getThreadId())) {
				return false;
			}
			try {
				// A missing or non-numeric base_time also fails the step, since Long.parseLong
				// throws NumberFormatException for null as well.
				mBaseTime = Long.parseLong(mGetFLV.get("base_time"));
			} catch (NumberFormatException e) {
				return false;
			}
			return true;
		}
		mGetWayBackKey.initialize(body);
		return !TextUtils.isEmpty(getWayBackKey());
	}

	@Override
	protected boolean readAndCreateData(InputStream in) throws IOException {
		// The stream is decoded to text and then parsed the same way as a string body.
		return createDataFromXml(readEntityAndDecode(in));
	}

	/**
	 * getflv's success moves on to getwaybackkey (run() starts it). Only the second success
	 * reaches the listener.
	 */
	@Override
	protected void dispatchOnFinished() {
		if (mType == MessageLoaderInterface.COMMENT_TYPE_GET_FLV) {
			// For getflv the switch is all that happens; run sees the new type and sends the
			// second request.
			mType = MessageLoaderInterface.COMMENT_TYPE_GET_WAYBACKKEY;
		} else if (mEventListener != null) {
			mEventListener.onFinished(this);
		}
	}

	@Override
	protected void dispatchOnOccurredError(String errorMessage) {
		if (mEventListener != null) {
			mEventListener.onOccurredError(this, errorMessage);
		}
	}

	@Override
	public void setCookie(CookieStore cookie) {
		// This is the store that getCookieString searches for the session.
		setCookieStore(cookie);
	}

	@Override
	public CookieStore getCookie() {
		return getCookieStore();
	}
}
