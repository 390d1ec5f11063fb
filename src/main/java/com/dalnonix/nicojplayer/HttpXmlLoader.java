/*
 * Loads a document over HTTP, or from a local file when no request is built, and passes the stream
 * to the parsing hooks from XmlLoader. It reports the outcome through dispatchOnFinished or
 * dispatchOnOccurredError. run builds a client whose interceptors ask for gzip and unwrap gzip
 * replies, then calls loadMain until it stops asking for a retry. Each loadMain attempt shuts its
 * client down in its finally block, so run must supply a new client before the next attempt.
 * Cookies carry over between attempts and runs through mCookieStore, which is applied to each new
 * client and replaced after a successful parse.
 */
package com.dalnonix.nicojplayer;

import android.os.Handler;

import com.dalnonix.nicojplayer.util.FileUtil;
import com.dalnonix.nicojplayer.util.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public abstract class HttpXmlLoader extends XmlLoader {

	/**
	 * Holds the stream being parsed; the cleanup in loadMain uses getAndSet(null) to take it out
	 * as it closes it, so it is closed once.
	 */
	private AtomicReference<InputStream> mInDownload = new AtomicReference<InputStream>();

	private DefaultHttpClient mHttpClient;

	/**
	 * Cookies applied to each new client; refreshed from the client only after an HTTP response
	 * parses, so failed or local loads leave it unchanged.
	 */
	private CookieStore mCookieStore = null;





	protected HttpXmlLoader() {

		super();

	}






	protected HttpXmlLoader(Handler mainHandler) {

		super(mainHandler);

	}






	@Override
	public void run() {

		DefaultHttpClient httpClient = createHttpClient();

		mHttpClient = httpClient;

		// Starts the new client with an empty cookie jar; a saved store, if there is one, then
		// replaces it outright.
		httpClient.getCookieStore().clear();

		if(mCookieStore != null) {

			httpClient.setCookieStore( mCookieStore );

		}

		mNetworkIORetryCount = NETWORK_IO_RETRY_COUNT;		// 通信エラーのリトライ3回リセット

		// loadMain returns true only to ask for a retry. Its finally shuts down and nulls
		// mHttpClient, so every retry needs a new client, given the saved cookie store too.
		// mIsFinish is checked on both sides so a finish during the attempt stops the loop.
		while(!mIsFinish && loadMain() && !mIsFinish ) {
			mHttpClient = createHttpClient();

			if(mCookieStore != null) {

				mHttpClient.setCookieStore( mCookieStore );

			}
		}

	}








	private boolean loadMain() {

		boolean res = false;

		DefaultHttpClient httpClient = mHttpClient;

		InputStream inDown = null;

		HttpEntity entityInput = null;



		try {

			HttpUriRequest httpRequest = createRequest();

			if (httpRequest != null) {

				HttpResponse httpResponse = HttpManager.executeWrapper(httpClient, httpRequest);

				StatusLine status = httpResponse.getStatusLine();

				// Reached only after a response arrives, so the budget counts consecutive network
				// failures: fail, succeed, fail leaves it one below the start, not two.
				mNetworkIORetryCount = NETWORK_IO_RETRY_COUNT;		// 通信エラーのリトライ3回リセット
				
				
				// HTTPステータスコードをチェック
				int	httpStatus = status.getStatusCode();
				if ( httpStatus == 200) {

					// ステータスOK

					entityInput = httpResponse.getEntity();

					inDown = entityInput.getContent();

					mInDownload.set(inDown);

					boolean xmlparserResult = readAndCreateData(inDown);
					if ( xmlparserResult ) {

						// パース 成功

						mCookieStore = httpClient.getCookieStore();

						dispatchOnFinished();

					} else {

						// パース 失敗

						dispatchOnOccurredError( getXmlParseErrorString() );
					}

				} else {

					// ステータス NG

					String errorStr = "HTTP Status Code: " + httpStatus;

					dispatchOnOccurredError( errorStr );
				}

			} else {

				// ローカルファイルからロードするパターン

				inDown = readLocalXml();

				if (inDown != null) {

					mInDownload.set(inDown);

					boolean xmlparserResult = readAndCreateData(inDown);
					if ( xmlparserResult ) {

						// パース 成功

						dispatchOnFinished();

					} else {

						// パース 失敗

						dispatchOnOccurredError( getXmlParseErrorString() );
					}

				} else {

					String errorStr = "Read File Error!";

					dispatchOnOccurredError( errorStr );

					res = false;
				}
			}

		} catch (FileNotFoundException e) {

			// This catch and the next must come before IOException, their superclass, or the
			// compiler rejects them as unreachable; both report the error without retrying.
			String erroMessageText = e.toString();

			dispatchOnOccurredError( erroMessageText );

			res = false;

		} catch(UnsupportedEncodingException e) {

			String erroMessageText = e.toString();

			dispatchOnOccurredError( erroMessageText );

			res = false;

		}catch(ClientProtocolException e) {

			String erroMessageText = e.toString();

			// Counts down across attempts: starting from N, failures take it to N-1 down to 0 and
			// retry after waitForNetworkError. The failure that takes it to -1 is reported, so at
			// most N retries follow the first failure.
			mNetworkIORetryCount--;

			if ( mNetworkIORetryCount >= 0 ) {

				// リトライ

				waitForNetworkError();

				// Returning true still runs the finally block, which shuts the client down; run
				// then builds a fresh one.
				res = true;

				return res;

			} else {

				dispatchOnOccurredError( erroMessageText );

			}

			res = false;

		}catch(IOException e) {

			String erroMessageText = e.toString();

			mNetworkIORetryCount--;

			if ( mNetworkIORetryCount >= 0 ) {

				// リトライ

				waitForNetworkError();

				res = true;

				return res;

			} else {

				dispatchOnOccurredError( erroMessageText );

			}

			res = false;

		} catch(IllegalStateException e) {

			String erroMessageText = e.toString();

			// IllegalStateException is not an IOException, yet it gets the same retry handling as
			// the network errors above.
			mNetworkIORetryCount--;

			if ( mNetworkIORetryCount >= 0 ) {

				// リトライ

				waitForNetworkError();

				res = true;

				return res;

			} else {

				dispatchOnOccurredError( erroMessageText );

			}

			res = false;

		} finally {

			if ( entityInput != null ) {
				try {
					// Reading off the rest of the entity releases the connection before the
					// connection manager shuts down.
					entityInput.consumeContent(); // to close connection
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			shutdownNetwork();

			if ( inDown != null ) {

				// Closes only if the reference still held a stream, so a stream already taken out
				// of mInDownload is not closed twice.
				if ( mInDownload.getAndSet(null) != null ) {

					FileUtil.closeIgnoreException(inDown);
				}
			}

		}

		return res;
	}




	private boolean mShutdown = false;
	private Object mWaitObj = new Object();
	@Override
	protected void shutdownNetwork() {
		if ( mHttpClient != null ) {
			try {

				mHttpClient.getConnectionManager().shutdown();
				mHttpClient = null;

			} catch (Exception e) {
				// 例外発生時は別スレッドで停止し、最大10回待つ

				synchronized (mWaitObj) {

					// The helper shuts down this client only, and clears the field only while it
					// still holds this client, so a client that a retry assigned meanwhile stays.
					final DefaultHttpClient httpClient = mHttpClient;
					mShutdown = false;

					new Thread(new Runnable() {

						@Override
						public void run() {

							try {
								httpClient.getConnectionManager().shutdown();
							} finally {
								if ( mHttpClient == httpClient ) {
									mHttpClient = null;
								}
								mShutdown = true;
								
								synchronized (mWaitObj) {
									mWaitObj.notifyAll();
								}
							}
						}


					}).start();

					// Waits at most ten rounds of 100 ms, about one second. wait releases mWaitObj
					// so the helper can enter its synchronized block and notify; if the helper is
					// still running, this returns anyway.
					for(int i=0; i<10 && mShutdown == false;i++) {

						try {

							mWaitObj.wait(100);

						} catch (InterruptedException e1) {
							e1.printStackTrace();
							break;
						}
					}
				}
			}
		}
	}




	private static class GzipDecompressingEntity extends HttpEntityWrapper {

		public GzipDecompressingEntity(final HttpEntity entity) {
			super(entity);
		}

		public long getContentLength() {
			// The decompressed size is unknown in advance, so the wrapper reports -1 instead of
			// the compressed length.
			return -1;
		}

		public InputStream getContent() throws IOException {

			// the wrapped entity's getContent() decides about repeatability
			InputStream wrappedin = wrappedEntity.getContent();

			return new GZIPInputStream(wrappedin);
		}

	}





	private DefaultHttpClient createHttpClient() {

		DefaultHttpClient httpClient = Util.createHttpClient();

		httpClient.addRequestInterceptor(new HttpRequestInterceptor() {

			public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {

				if (!request.containsHeader("Accept-Encoding")) {

					request.addHeader("Accept-Encoding", "gzip");
				}
			}

		});

		httpClient.addResponseInterceptor(new HttpResponseInterceptor() {

			public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {

				HttpEntity entity = response.getEntity();
				if (entity == null) {
					return;
				}

				Header ceheader = entity.getContentEncoding();
				if (ceheader != null) {

					HeaderElement[] codecs = ceheader.getElements();

					for (HeaderElement codec : codecs) {

						if ("gzip".equalsIgnoreCase(codec.getName())) {

					         response.setEntity(new GzipDecompressingEntity(response.getEntity()));

						}
					}
				}
			}

		});

		return httpClient;

	}







	@Override
	protected CookieStore getCookieStore() {

		return mCookieStore;

	}






	@Override
	protected void setCookieStore(CookieStore cookieStore) {

		mCookieStore = cookieStore;

	}








	/**
	 * Returning null makes loadMain read readLocalXml instead of the network; a null stream from
	 * readLocalXml is then reported as a read error.
	 */
	protected abstract HttpUriRequest createRequest();
	protected abstract String getXmlParseErrorString();
	protected abstract InputStream readLocalXml() throws FileNotFoundException;
	protected abstract void writeLocalXml(String path, String body);
}
