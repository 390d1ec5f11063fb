/*
 * Writes a message loader's chats to an XML file on a background thread. startConvert stores the
 * loader and starts a thread that executes run, which builds a packet element holding one chat
 * element per chat. run reports through EventListener: not-found when there are no chats, an error
 * on an exception, and finished on success. finish sets mIsFinish, which run checks on entry and
 * before each chat, and then waits for the thread. A run stopped that way skips the finished
 * callback and deletes its file. The finishAsync variants call finish on an executor and signal
 * through a callback or a latch.
 */
package com.dalnonix.nicojplayer;

import android.text.TextUtils;

import com.dalnonix.nicojplayer.util.Util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

public class MessageConverter implements Runnable {
	/**
	 * The callbacks are invoked on the conversion thread, not the caller's.
	 */
	public interface EventListener {
		void onFinished(MessageConverter messageConverter);
		void onOccurredError(MessageConverter messageConverter, String message);
		void onOccurredError_not_found(MessageConverter messageConverter, String message);
	}


	/**
	 * The first join waits up to this long. If the thread is still alive, finish then waits
	 * without limit, retrying after each interrupt.
	 */
	private static final long WAIT_FINISH_WITHOUT_SHUTDOWN_MS = 3000L;
	private MessageLoaderInterface mMessageLoader;
	private EventListener mEventListener = null;
	private String mPath;
	private String mFileName;
	private Thread mThread = null;
	protected boolean mIsStarted = false;
	/**
	 * This field is volatile because finish writes it on another thread while run reads it inside
	 * its loop.
	 */
	protected volatile boolean mIsFinish = false;
	protected final Object mSync = new Object();


	public void setFileName(String name) {
		this.mFileName = name;
	}
	public String getFileName() {
		return this.mFileName;
	}

	public void setPath(String path) {
		this.mPath = path;
	}
	public String getPath() {
		return this.mPath;
	}
	/**
	 * 保存の開始
	 */
	public void startConvert(MessageLoader messageLoader) {
		// A second call while started is ignored. mIsStarted is cleared only by finish, which
		// allows a later restart.
		if(this.mIsStarted) {
			return;
		}
		this.mIsStarted = true;
		this.mIsFinish = false;
		this.mMessageLoader = messageLoader;
		final String class_name = this.getClass().getSimpleName();
		// getSimpleName is empty for anonymous classes, so in that case the thread is left
		// unnamed.
		if(TextUtils.isEmpty(class_name)) {
			this.mThread = new Thread(this);
		}
		else {
			this.mThread = new Thread(this, class_name);
		}
		this.mThread.start();
	}

	//************************************************************//
	//** Runnable 実装                                              **//
	//**                                                          **//
	//**                                                          **//
	//************************************************************//
	public void run() {

		// A finish before the thread runs makes it return without any callback.
		if(this.mIsFinish) {
			return;
		}

		final List<MessageChat> chats = this.mMessageLoader.getChats();
		if(chats == null || chats.isEmpty()) {
			this.dispatchOnOccurredError_not_found("not found comment data");
			return;
		}

		String file_path;
		// Without a name, the file is called njk_ plus a 14-digit local timestamp plus .xml.
		// mFileName is updated so that getFileName reports the generated name.
		if(TextUtils.isEmpty(this.mFileName)) {
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
			file_path = this.mPath + "/njk_" + format.format(new Date()) + ".xml";
			this.mFileName = (new File(file_path)).getName();
		}
		else {
			file_path = this.mPath + "/" + this.mFileName;
		}
		File file = new File(file_path);

		FileWriter writer = null;
		try {

			writer = new FileWriter(file);

			// --------------------------------------------------------//
			// ヘッダ部分                                              //
			// --------------------------------------------------------//
			writer.write("<packet>");


			// no counts the written chats from 1. It is not taken from the chat itself.
			int no = 1;
			// --------------------------------------------------------//
			// 本体部分                                                //
			// --------------------------------------------------------//
			for(MessageChat chat : chats) {
				if(this.mIsFinish) {
					break;
				}

				String mail = "";
				// The mail is built from position, size and colour, trimmed after each step so
				// there is no leading space when the position adds nothing. For example, naka, big
				// and 0xFFFF0000 give "big #ff0000".
				switch(chat.getPos()) {
				default:
					break;
				case MessageChat.POS_UE:
					mail += "ue";
					break;
				case MessageChat.POS_SHITA:
					mail += "shita";
					break;
				}
				switch(chat.getFontSizeType()) {
				default:
					break;
				case MessageChat.FONTSIZE_TYPE_BIG:
					mail += " big";
					mail = mail.trim();
					break;
				case MessageChat.FONTSIZE_TYPE_SMALL:
					mail += " small";
					mail = mail.trim();
					break;
				}
				if(chat.getColor() == MessageChat.COLOR_WHITE) {
					// 白は指定不要
				}
				else {
					// The format zero-pads to six hex digits after the alpha is masked off. For
					// example, 0xFF0000FF gives #0000ff.
					final String color = String.format("#%06x", chat.getColor() & 0x00ffffff);
					mail += " " + color;
					mail = mail.trim();
				}

				String line = "";
				line += "<chat ";
				line += "mail=\"" + mail + "\" ";
				line += "vpos=\"" + chat.getVpos() + "\" ";
				line += "date=\"" + chat.getDate() + "\" ";
				line += "no=\"" + no + "\" ";
				line += "user_id=\"" + chat.getUserId() + "\"";
				line += ">";

				// Only the text body goes through Util.encodeHtmlEscapedCharacter before it is
				// appended.
				line += Util.encodeHtmlEscapedCharacter(chat.getText());

				line += "</chat>";
				writer.write(line);

				no++;
			}
			writer.write("</packet>");

			// A loop broken by finish reaches here too, so success is reported only when no stop
			// was requested.
			if (!this.mIsFinish) {
				this.dispatchOnFinished();
			}
		}
		catch(Exception e) {
			// Any exception, including a write failure, is reported with its message. The partial
			// file is kept unless a stop was requested.
			e.printStackTrace();
			this.dispatchOnOccurredError(e.getMessage());
		}
		finally {
			if(writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// 保存途中でキャンセル・終了された場合にファイル削除をする
			if (this.mIsFinish) {
				file.delete();
			}
		}
	}


	//************************************************************//
	//** インターフェース                                                                                      **//
	//**                                                          **//
	//**                                                          **//
	//************************************************************//

	/**
	 * 開始済みか
	 *
	 * @return true:開始済み, false:未開始または終了済み
	 */
	public boolean isStarted() {
		return this.mIsStarted;
	}

	/**
	 * 終了処理
	 */
	public void finish() {
		// Asks a running conversion to stop, so its partial file is deleted.
		this.mIsFinish = true;
		// Blocks the caller until the conversion thread ends, so a partial file has been deleted
		// by the time finish returns.
		if(this.mThread != null) {
			final Thread t = this.mThread;
			try {
				t.join(WAIT_FINISH_WITHOUT_SHUTDOWN_MS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if(t.isAlive()) {
				boolean retry = true;
				while(retry) {
					try {
						t.join();
						retry = false;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			this.mThread = null;
		}
		// Clearing this flag lets startConvert run again.
		this.mIsStarted = false;
	}

	/**
	 * 完了後の通知が必要な場合のための非同期用の終了処理
	 * @param callback
	 */
	public void finishAsync(ExecutorService executor, final CallbackMessage<Void, Void> callback) {
		// When a stop was already requested, the callback fires at once on the calling thread,
		// with no wait for the thread.
		if (mIsFinish) {
			// 終了リクエスト済みの場合はすぐに処理を終わらせる
			if (callback != null) {
				callback.sendMessageSuccess(null);
			}
			return;
		}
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

	/**
	 * 非同期用の終了処理
	 */
	public void finishAsync(ExecutorService executor, final CountDownLatch latch) {
		// As above, the latch is counted down on the calling thread when a stop was already
		// requested.
		if (mIsFinish) {
			// 終了リクエスト済みの場合はすぐに処理を終わらせる
			latch.countDown();
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				finish();
				latch.countDown();
			}
		});
	}


	//************************************************************//
	//** イベント                                                                                            **//
	//**                                                          **//
	//**                                                          **//
	//************************************************************//
	/**
	 * 保存完了
	 */
	protected void dispatchOnFinished() {
		// Copying the listener to a local stops a concurrent setEventListener(null) from slipping
		// in between the check and the call.
		EventListener l = this.mEventListener;
		if(l != null) {
			l.onFinished(this);
		}
	}


	/**
	 * 保存中のエラー通知
	 *
	 * @param message メッセージ
	 */
	protected void dispatchOnOccurredError(String message) {
		EventListener l = this.mEventListener;
		if(l != null) {
			l.onOccurredError(this, message);
		}
	}
	protected void dispatchOnOccurredError_not_found(String message) {
		EventListener l = this.mEventListener;
		if(l != null) {
			l.onOccurredError_not_found(this, message);
		}
	}


	/**
	 * イベントリスナーを登録
	 * @param listener 登録するイベントリスナー
	 */
	public void setEventListener(EventListener listener) {
		this.mEventListener = listener;
	}

	/**
	 * Clears the loader's chats, detaches its listener and drops the reference. Any exception is
	 * printed rather than rethrown.
	 */
	public void destroy() {
		try {
			if(this.mMessageLoader != null) {
				this.mMessageLoader.clearChats();
				this.mMessageLoader.setEventListener(null);
				this.mMessageLoader = null;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

}
