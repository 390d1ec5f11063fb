/*
 * Base for loaders that run a load either on a new thread named after the concrete class or, when
 * a handler was given and is still alive, as a post to that handler. Stopping is cooperative: a
 * volatile finish flag, set under mSync with notifyAll, ends the stream-reading loop and wakes
 * retry waits. finish joins the thread for up to three seconds, then asks the subclass to shut its
 * network down and joins without limit. Subclasses supply parsing, error and finish dispatch,
 * network shutdown and cookie storage.
 */
package com.dalnonix.nicojplayer;

import android.os.Handler;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.apache.http.client.CookieStore;

/**
 * XMLを読込むアブストラクトクラス
 *
 */
public abstract class XmlLoader implements Runnable, XmlLoaderInterface {

	protected static final int NETWORK_IO_RETRY_COUNT = 3; //ネットワークI/O例外時のリトライ回数
	private static final int WAIT_FOR_NETWORK_ERROR = 3000; // ネットワークエラー時に停止する時間
	/**
	 * Not read or written in this class; protected for subclasses alongside
	 * NETWORK_IO_RETRY_COUNT.
	 */
	protected int mNetworkIORetryCount;  // ネットワークI/O例外時のリトライ回数
	private static final long WAIT_FINISH_WITHOUT_SHUTDOWN_MS = 3000L; // 終了時に待機する時間
	private Thread mThread = null;
	/**
	 * Held weakly so the loader does not keep the handler alive; once it is collected, startLoad
	 * falls back to a new thread.
	 */
	private WeakReference<Handler> mRefHandler;
	protected boolean mIsStarted = false;
	/**
	 * Volatile because the worker polls it in the read loop while other threads set it.
	 */
	protected volatile boolean mIsFinish = false;
	protected final Object mSync = new Object();

	/**
	 * コンストラクタ
	 */
	protected XmlLoader() {
		mRefHandler = null;
	}

	/**
	 * コンストラクタ
	 */
	protected XmlLoader(Handler handler) {
		mRefHandler = new WeakReference<Handler>(handler);
	}

	/**
	 * 読込を開始する
	 */
	public void startLoad() {
		// Blocks a second start; only finish resets mIsStarted, so a loader can be started again
		// after finishing.
		if (!mIsStarted) {
			mIsStarted = true;
			mIsFinish = false;
			Handler handler = (mRefHandler == null ? null : mRefHandler.get());
			if (handler == null) {
				final String className = this.getClass().getSimpleName();
				// getSimpleName is empty for anonymous subclasses, in which case the thread keeps
				// a default name.
				if (TextUtils.isEmpty(className)) {
					mThread = new Thread(this);
				} else {
					mThread = new Thread(this, className);
				}
				mThread.start();
			} else {
				// Runs on the handler's thread; mThread stays null then, so finish joins nothing.
				handler.post(this);
			}
		}
	}

	/**
	 * スレッドの状態を取得する
	 */
	public boolean isStarted() {
		return mIsStarted;
	}

	/**
	 * スレッドの処理を中断する
	 */
	public void finish() {
		setFinish();
		Thread thread = mThread;
		if (thread != null) {

			// 一定時間スレッドの終了を待機する
			try {
				// Gives run up to 3000 ms to notice the flag and return by itself.
				thread.join(WAIT_FINISH_WITHOUT_SHUTDOWN_MS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (thread.isAlive()) {

				// ネットワークの通信を終了させる
				shutdownNetwork();

				// スレッドの終了をまつ
				while (true) {
					try {
						thread.join();
						break;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			mThread = null;
		}
		mIsStarted = false;
	}

	/**
	 * スレッドの処理を非同期で中断する
	 */
	public void finishAsync(ExecutorService executor, final CallbackMessage<Void, Void> callback) {
		// Already finishing: the callback fires at once on the caller's thread without waiting for
		// the worker.
		if (mIsFinish) {
			if (callback != null) {
				callback.sendMessageSuccess(null);
			}
		} else {
			// Set before handing off so the worker starts winding down at once, while the blocking
			// join runs on the executor instead of the caller.
			setFinish();
			executor.execute(new Runnable() {
				@Override
				public void run() {
					finish();
					if (callback != null) {
						callback.sendMessageSuccess(null);
					}
				}
			});
		}
	}

	/**
	 * スレッドの処理を非同期で中断する
	 */
	public void finishAsync(ExecutorService executor, final CountDownLatch latch) {
		if (mIsFinish) {
			latch.countDown();
		} else {
			setFinish();
			executor.execute(new Runnable() {
				@Override
				public void run() {
					finish();
					latch.countDown();
				}
			});
		}
	}

	/**
	 *  ストリームを文字列として読み込む
	 * @throws IOException
	 */
	protected String readEntityAndDecode(InputStream in) throws IOException {
		return readEntityAndDecodeDefault(in);
	}

	/**
	 *  ストリームをUTF-8の文字列として読み込む
	 * @throws IOException
	 */
	private String readEntityAndDecodeDefault(InputStream in) throws IOException {
		InputStreamReader reader = null;
		try {
			reader = new InputStreamReader(in, "UTF-8");
			StringBuilder sb = new StringBuilder();
			int len;
			char[] buf = new char[4096];
			// The flag is checked between 4096-char reads, so finishing returns the text read so
			// far rather than throwing.
			while (!mIsFinish && ((len = reader.read(buf, 0, buf.length)) >= 0)) {
				sb.append(buf, 0, len);
			}
			return sb.toString();
		} catch (OutOfMemoryError e) {
			throw new IOException(e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 終了を設定する
	 */
	private void setFinish() {
		synchronized (mSync) {
			mIsFinish = true;
			// Wakes any thread parked in waitForNetworkError so it sees the flag without waiting
			// out the delay.
			mSync.notifyAll();
		}
	}

	/**
	 * ネットワークエラー発生時に呼ばれる
	 * 規定時間終了を待機する
	 */
	protected void waitForNetworkError() {
		synchronized (mSync) {
			// Checked inside the lock, so a finish set just before is not missed; otherwise waits
			// up to 3000 ms or until notified, and an interrupt just ends the wait early.
			if (!mIsFinish) {
				try {
					mSync.wait(WAIT_FOR_NETWORK_ERROR);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/*
	 * 	アブストラクトメソッド
	 */
	/**
	 * XMLからデータを作成する
	 */
	protected abstract boolean createDataFromXml(String xml);

	/**
	 * エラーを送信する
	 */
	protected abstract void dispatchOnOccurredError(String message);

	/**
	 * 取得したxmlの解析処理
	 */
	protected abstract boolean readAndCreateData(InputStream in) throws IOException;

	/**
	 * ネットワークを終了させる
	 */
	protected abstract void shutdownNetwork();

	protected abstract CookieStore getCookieStore();

	protected abstract void setCookieStore(CookieStore cookieStore);

	protected abstract void dispatchOnFinished();
}
