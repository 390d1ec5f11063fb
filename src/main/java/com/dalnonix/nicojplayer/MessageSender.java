/*
 * Queues outgoing comments and sends them one at a time on the worker thread in run. sendNico
 * escapes the text, refuses a body equal to the last one sent successfully, appends the request to
 * mChatRequestList and wakes run under mSync. run polls the queue, keeps sends at least
 * SEND_INTERVAL_TIME_MS apart, and passes each request to its own live loader's sendComment with
 * an empty post key. It then tells the listener through dispatchOnOccurredError and
 * dispatchOnFinished. A cookie store set before run starts is installed into the HTTP client.
 */
package com.dalnonix.nicojplayer;

import android.os.SystemClock;

import com.dalnonix.nicojplayer.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MessageSender extends XmlLoader implements MessageSenderInterface {
	private static final int SEND_INTERVAL_TIME_MS = 1000;	//コメント送信間隔(ミリ秒)
	
	private DefaultHttpClient mHttpClient;
	private String mUrl;
	private AtomicReference<InputStream> mInDownload = new AtomicReference<InputStream>();
	private String mSendBody = "";	//前回の送信データ
	private CookieStore mCookieStore = null;
	private ChatRequest mChatRequest;
	private boolean mShutdown = false;
	private Object mWaitObj = new Object();
	private LinkedList<ChatRequest> mChatRequestList = new LinkedList<ChatRequest>();	//送信待ちのコメント
	private long mLastSendTime;
	private ChatResult mChatResult = new ChatResult();
	private MessageSenderInterface.EventListener mEventListener = null;		// イベントリスナ
	
	@Override
	public void run() {
		// The client's own cookies are cleared, then replaced by the stored cookie store when one
		// was set.
		mHttpClient = Util.createHttpClient();
		mHttpClient.getCookieStore().clear();
		if (mCookieStore != null) {
			mHttpClient.setCookieStore(mCookieStore);
		}
		try{
			while(true) {
				ChatRequest chatRequest;
				// The lock is held only while polling, so sendNico can queue new comments while a
				// send is in progress.
				synchronized (mSync) {
					if(mIsFinish) {
						break;
					}
					chatRequest = mChatRequestList.poll();
					// Interrupts are ignored. After every wake mIsFinish is checked, and the
					// thread returns without sending.
					while(chatRequest == null) {
						try {
							mSync.wait();
						} catch (InterruptedException e) {
						}
						if(mIsFinish) {
							return;
						}
						chatRequest = mChatRequestList.poll();
					}
				}
				// Example: last send at 10000 ms and now 10400 ms gives an interval of 400, so the
				// thread sleeps 600 ms.
				long interval = SystemClock.elapsedRealtime() - mLastSendTime;
				if(interval < SEND_INTERVAL_TIME_MS) {	//SEND_INTERVAL_TIME_MSミリ秒以内は処理しない
					SystemClock.sleep(SEND_INTERVAL_TIME_MS - interval);
					if(mIsFinish) {
						return;
					}
				}
				InputStream in = null;
				boolean consumeContent = false;
				HttpEntity entity = null;
				if(mIsFinish) {
					return;
				}
				try {
					if(!chatRequest.liveMessageLoader.sendComment(chatRequest.body, chatRequest.mail, "")) {
						dispatchOnOccurredError("comment server send error");
					} else {
						// Only a successful body is remembered, so a failed comment can be sent
						// again.
						mSendBody = chatRequest.body;
					}
					// Set before dispatchOnFinished, which reads it. onFinished fires even after a
					// send error was reported.
					mChatRequest = chatRequest;
					dispatchOnFinished();
				} catch (Exception e) {
					e.printStackTrace();
					String errorMessage = e.toString();
					dispatchOnOccurredError(errorMessage);
				} finally {
					if(consumeContent) {
						try {
							entity.consumeContent();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if(in != null) {
						InputStream inDownload = mInDownload.getAndSet(null);
						if(inDownload != null) {
							try {
								in.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					// Stamped after every attempt, including failures, so the next interval counts
					// from the end of this one.
					mLastSendTime = SystemClock.elapsedRealtime();
				}
			}
		} finally {
			// Runs on break and on every return inside the loop, shutting down the client.
			mHttpClient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * The parse result is kept in mChatResult, not returned, so this always reports success.
	 */
	@Override
	protected boolean createDataFromXml(String xml) {
		parse(xml);
		return true;
	}

	@Override
	protected void dispatchOnFinished() {
		if(mEventListener != null) {
			// vpos here is -1, as set by clear(), because sendNico never assigns it.
			ChatRequest chatRequest = mChatRequest;
			mEventListener.onFinished(chatRequest.mail, chatRequest.body, chatRequest.vpos);
		}
	}

	@Override
	protected void dispatchOnOccurredError(String errorMessage) {
		if(mEventListener != null) {
			mEventListener.onOccurredError(errorMessage);
		}
	}		
	
	@Override
	protected boolean readAndCreateData(InputStream in) throws IOException {
		String xml = readEntityAndDecode(in);
		return createDataFromXml(xml);
	}

	/**
	 * If shutdown throws, it is retried on a new thread. This thread waits up to ten 100 ms waits,
	 * about one second, for mShutdown to be set.
	 */
	@Override
	protected void shutdownNetwork() {
		if(mHttpClient != null) {
			try {
				mHttpClient.getConnectionManager().shutdown();
				mHttpClient = null;
			} catch(Exception e) {
				synchronized (mWaitObj) {
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								mHttpClient.getConnectionManager().shutdown();
							} finally {
								mHttpClient = null;
								mShutdown = true;
								synchronized (mWaitObj) {
									mWaitObj.notifyAll();
								}					
							}
						}
					});
					thread.start();
					int cnt = 0;
					while(cnt < 10 && !mShutdown) {
						try {
							mWaitObj.wait(100);
							++cnt;
						} catch (InterruptedException e1) {
							e1.printStackTrace();
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * One queued comment together with the loader that will send it.
	 */
	private static class ChatRequest {
		String mail;
		String body;
		int vpos;
		LiveMessageLoaderInterface liveMessageLoader;
		
		/**
		 * vpos -1 means no position was given.
		 */
		public void clear() {
			vpos = -1;
			mail = "";
			body = "";
			liveMessageLoader = null;
		}
	}

	/**
	 * Filled by parse with the outcome of a post-key reply.
	 */
	private static class ChatResult {
		String errorMessage;
		boolean ok;
	}			

	@Override
	public boolean sendNico(String mail, String body, LiveMessageLoaderInterface liveMessageLoader) {
		
		ChatRequest chatRequest = new ChatRequest();
		chatRequest.clear();
		chatRequest.mail = mail;
		chatRequest.liveMessageLoader = liveMessageLoader;
		{
			StringBuilder chatBody = new StringBuilder(body.length());
			// Escape &, < and > so the text fits inside a chat element, e.g. "a<b" becomes
			// "a&lt;b".
			for(int i = 0;i < body.length();++i) {	//コメントにタグが含まれている場合対応
				char c = body.charAt(i);
				if(c == '&') {
					chatBody.append("&amp;");
				} else if(c == '<') {
					chatBody.append("&lt;");
				} else if(c == '>') {
					chatBody.append("&gt;");	
				}else {
					chatBody.append(c);
				}
			}
			chatRequest.body = chatBody.toString();
		}
		// Both sides are escaped bodies. A duplicate returns false without queueing.
		if(chatRequest.body.equals(mSendBody)) {	//前回送ったコメントと一緒だったら送らない
			return false;
		} else {
			synchronized (mSync) {
				mChatRequestList.add(chatRequest);
				mSync.notifyAll();
			}
			return true;
		}
	}
	
	private HttpGet createRequest(String xml) {
		HttpGet httpRequest = new HttpGet("https://watch.live.nicovideo.jp/api/getpostkey?" + xml);
		httpRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.88 Safari/537.36");
		return httpRequest;
	}
	
	private HttpGet createRequest(ChatRequest chatRequest) {
		String xml = createXmlForRequest(chatRequest);
		return createRequest(xml);
	}
	
	/**
	 * Builds "thread=<id>&block_no=<n>". If the loader throws, the partial string built so far is
	 * returned.
	 */
	private String createXmlForRequest(ChatRequest chatRequest) {
		StringBuilder sBuilder = new StringBuilder(512);
		try {
			sBuilder.append("thread=").append(chatRequest.liveMessageLoader.getThreadId())
					.append("&block_no=").append(chatRequest.liveMessageLoader.getBlockNo());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sBuilder.toString();
	}
	
	/**
	 * Example: "a=1&postkey=k1&b=2" yields key "k1", which is sent through mChatRequest's loader.
	 * Without a key, "error_desc=full" yields the error message "full".
	 */
	private void parse(String body) {
		mChatResult.ok = false;
		if(body != null) {
			Pattern p = Pattern.compile("postkey=.*?($|&)");	//postkeyが末尾の場合もあるので$も加える
			Matcher m = p.matcher(body);
			if(!m.find()){
				p = Pattern.compile("error_desc=.*?($|&)");
				m = p.matcher(body);
				if(m.find()) {
					mChatResult.errorMessage = m.group();
					mChatResult.errorMessage = mChatResult.errorMessage.replace("error_desc=", "");
					mChatResult.errorMessage = mChatResult.errorMessage.replace("&", "");
				}
			} else {
				String postKey = m.group();
				postKey = postKey.replace("postkey=", "");
				postKey = postKey.replace("&", "");
				if(!mChatRequest.liveMessageLoader.sendComment(mChatRequest.body, mChatRequest.mail, postKey)) {
					mChatResult.errorMessage = "comment server send error";
				} else {
					mChatResult.ok = true;
				}
			}
		}
	}
	
	@Override
	public void setUrl(String url) {
		mUrl = url;
	}
	
	@Override
	public String getUrl() {
		return mUrl;
	}
	
	@Override
	public void setEventListener(MessageSenderInterface.EventListener listener) {
		mEventListener = listener;
	}
	
	@Override
	public void setCookie(CookieStore cookie) {
		setCookieStore(cookie);
	}

	@Override
	public CookieStore getCookie() {
		return mCookieStore;
	}

	/**
	 * Overrides the base storage so the cookie store lives in mCookieStore, where run installs it
	 * into the client.
	 */
	@Override
	protected void setCookieStore(CookieStore cookie) {
		mCookieStore = cookie;
	}

	@Override
	protected CookieStore getCookieStore() {
		return mCookieStore;
	}	
}
