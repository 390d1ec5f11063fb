/*
 * Fetches one of three pages chosen by tab, cuts out part of the page, and prepares the result for
 * display as mBody. HttpXmlLoader.run performs the fetch; readAndCreateData decodes the stream and
 * parse builds the body, which callers read through getBody after onFinished. The tab must be set
 * before run, since createRequest and readLocalXml both read mTabIndex.
 */
package com.dalnonix.nicojplayer;

import android.text.TextUtils;

import com.dalnonix.nicojplayer.util.Util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class JikkyoListLoader
extends HttpXmlLoader
implements JikkyoListLoaderInterface{

	/**
	 * Indexed by mTabIndex; an entry that does not start with http is read as a local file path.
	 */
	private String[] mUrl = new String[3];				// タブごとの読み込み先

	private int mTabIndex = 0;

	private String mBody;

	private JikkyoListLoaderInterface.EventListener mEventListener = null;




	public JikkyoListLoader() {

		mUrl[0] = "https://jk.nicovideo.jp";
		mUrl[1] = "https://sp.live.nicovideo.jp";
		mUrl[2] = "http://jk.nicovideo.jp";
	}

	@Override
	public void setTabId(String tabid) {

		// Only the first three of the five TAB_ID values are mapped; any other id keeps the
		// previous tab.
		if (TAB_ID[0].equals(tabid)) {

			mTabIndex = 0;

		} else if (TAB_ID[1].equals(tabid)) {

			mTabIndex = 1;

		} else if (TAB_ID[2].equals(tabid)) {

			mTabIndex = 2;

		}

	}





	@Override
	public String getBody() {

		return mBody;
	}






	private void parse(String xml) {

		try {

			// The raw page is stored first, so if no section is found or extraction throws, the
			// body falls back to the whole page.
			mBody = xml;

			String begin = "";
			String end = "";


			if (mTabIndex == 0) {		// jk.nicovideo.jp の tv セクション

				begin = "<section class=\"tv\">";
				end = "</section>";

			} else if (mTabIndex == 1){

				// <body の全部を読み取る

				begin = "<body";
				// The opening marker leaves out the closing bracket so a body tag that carries
				// attributes still matches.
				end = "</body>";

			}

			String readxml = Util.subString(xml, begin, end);

			readxml = readxml.trim();


			if ( TextUtils.isEmpty(readxml) == false ) {

				String header = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" /><meta name=\"viewport\" content=\"target-densitydpi=device-dpi, width=device-width, initial-scale=1.0, user-scalable=yes\"><link href=\"https://jk.nicovideo.jp/packs/css/application-523faaca.css\" rel=\"stylesheet\"><link href=\"https://nicolive.cdn.nimg.jp/relive/sp/index.b60a0a9f89.css\" rel=\"stylesheet\"></head><body style=\"padding: 10px; background-color: #000000;\">";
				String footer = "</body></html>";

				readxml = header + readxml + footer;

				mBody = readxml;
			}

		} catch (Exception e) {
			
			e.printStackTrace();

		} finally {

	        // jk.nicovideo.jp の相対パスを絶対パスに置換

			mBody = mBody.replace("href=\"/", "href=\"http://jk.nicovideo.jp/");
	        mBody = mBody.replace("src=\"/", "src=\"http://jk.nicovideo.jp/");

				// Percent is escaped first so later escapes are not escaped again: a#b% becomes
				// a#b%25, then a%23b%25. In the other order, %23 would become %2523.
				mBody = mBody.replace("%", "%25");
				mBody = mBody.replace("#", "%23");
				mBody = mBody.replace("\\", "%5c");
	            mBody = mBody.replace("?", "%3f");

		}



	}





	@Override
	protected HttpUriRequest createRequest() {

		HttpGet httpRequest = null;

		if ( mUrl[mTabIndex].startsWith("http") ||  mUrl[mTabIndex].startsWith("https") ) {

            httpRequest = new HttpGet(mUrl[mTabIndex]);

            // Tab 0 sends a desktop browser agent; the others send a mobile one.
            if(mTabIndex == 0) {
	            httpRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.88 Safari/537.36");

	        } else {
	        	httpRequest.setHeader("User-Agent", "Mozilla/5.0 (Linux; Android 4.1.1; Nexus 7 Build/JRO03S) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Safari/535.19");
			}

	        httpRequest.addHeader("Connection", "keep-alive");

		}

		// Null for a non-http URL, which makes HttpXmlLoader fall back to readLocalXml.
		return httpRequest;

	}








	@Override
	public InputStream readLocalXml() throws FileNotFoundException {

		if (mUrl[mTabIndex].startsWith("file://")) {

			mUrl[mTabIndex] = mUrl[mTabIndex].replace("file://","");
		}

		return new FileInputStream( mUrl[mTabIndex] );
	}






	@Override
	public void writeLocalXml(String path, String body) {
	}







	@Override
	protected boolean createDataFromXml(String xml) {

		parse(xml);

		// parse catches its own exceptions, so this always reports success and the parse-error
		// message never reaches the listener.
		return true;
	}








	@Override
	protected void dispatchOnFinished() {

		// Without a listener, results and errors are dropped.
		if ( mEventListener != null ) {

			mEventListener.onFinished( this );

		}

	}







	@Override
	protected void dispatchOnOccurredError(String error) {

		if ( mEventListener != null ) {

			mEventListener.onOccurredError(this, error);

		}

	}







	@Override
	protected boolean readAndCreateData(InputStream in) throws IOException {

		String xml = readEntityAndDecode(in);

		return createDataFromXml( xml );
	}






	@Override
	protected String getXmlParseErrorString() {

		return "Jikkyo List XML parse failed";

	}






	@Override
	public void setEventListener(JikkyoListLoaderInterface.EventListener listener) {

		mEventListener = listener;

	}






	@Override
	public void setCookie(CookieStore cookie) {

		setCookieStore(cookie);

	}





	@Override
	public CookieStore getCookie() {

		return getCookieStore();

	}

}
