/*
 * Schedules and draws scrolling chat comments over a video frame. Chats wait in a queue, either
 * placed in vpos order by addMessage or appended from a live source polled in drawMessageForLive.
 * Each draw call first drops running chats whose removal time has passed, then moves due chats
 * into the naka, shita or ue running lists, then draws those lists. One lock object guards the
 * shared MessageData between the draw path and the public mutators. The canvas is scaled so that a
 * 512 by 384 base area fills the view height and sits centred horizontally.
 */
package com.dalnonix.nicojplayer;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.dalnonix.nicojplayer.util.nicolive.NicoLiveHTML;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Vector;

public class MessageChatController {
	private Paint mPaintText = new Paint();
	private Random mRandom = new Random();
	private Matrix mMatrixMessage = new Matrix();
	private MessageData mMessageData = new MessageData();
	private final Object mSyncMessageData = new Object();
	/**
	 * Caps how many naka chats run at once. It is checked only when a due naka chat is promoted,
	 * so the user's own chats can push the count past it.
	 */
	private int mMaxDispCount = 10;

	// 画面の向き
	private int mOrientation = Configuration.ORIENTATION_PORTRAIT;
	// コメントのずらし量
	private int mCommentShift = 0;


	public void setAntiAlias(boolean messageAntialias) {
		this.mPaintText.setAntiAlias(messageAntialias);
	}

	/**
	 * フォントを設定
	 * @param tf
	 */
	public void setTypeface(Typeface tf) {
		this.mPaintText.setTypeface(tf);
		this.mPaintText.setFlags(Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);
	}

	/**
	 * With a null canvas no matrix is applied, but chats are still pruned, promoted and handed to
	 * their draw calls, so timing state keeps advancing.
	 */
	public void drawMessage(Canvas canvas, int vpos, final int width, final int height, boolean disable) {
		synchronized(this.mSyncMessageData) {

			if(canvas != null) {
				this.setMatrixToCanvas(canvas, width, height);
			}
			this.drawMessageCommon(canvas, vpos, disable, false);
		}
	}


	/**
	 * Pruning comes before promotion so that expired naka chats free their slots before the
	 * display cap is checked in the loop below.
	 */
	private void drawMessageCommon(final Canvas canvas, int vpos, boolean disable, boolean forLive) {

		final List<MessageChat> chats_wait = this.mMessageData.getChatsWait();

		if(chats_wait != null) {

			// 経過分を削除
			this.removeMessageChatByPassage(vpos);


			MessageChat mc;
			// An explicit iterator lets due chats be removed from the wait list while it is
			// scanned. Chats that are not yet due stay queued for a later frame.
			for(Iterator<MessageChat> it = chats_wait.iterator(); it.hasNext();) {

				mc = it.next();
				// Every chat stays queued until isDisplayedTiming says so. A due naka chat past the
				// display cap is dropped unless it is the user's own.
				if(mc.getPos() == MessageChat.POS_NAKA && mc.isDisplayedTiming(vpos)) {
					it.remove();
					// 最大表示数を超える分は自分のコメント以外捨てる
					if(mMessageData.getChatsRunningNaka().size() < mMaxDispCount || "my_self".equals(mc.getUserId())) {
						this.addMessageChatToData(mc, vpos);
					}
				}
				else {
					// Shita and ue chats have no display cap, so every due one is promoted.
					if(mc.isDisplayedTiming(vpos)) {
						it.remove();
						this.addMessageChatToData(mc, vpos);
					}
				}
			}

			// 描画
			this.drawMessageChatMain(vpos, ((disable == true) ? null : canvas));
		}
	}



	/**
	 * 生放送用の描画
	 *
	 * @param canvas
	 * @param vpos
	 * @param width
	 * @param height
	 * @param disable
	 * @param video_player
	 */
	public void drawMessageForLive(Canvas canvas, int vpos, final int width, final int height, boolean disable, final NicoLiveHTML video_player) {
		synchronized(this.mSyncMessageData) {
			// Passes the controller's own data and no fork, while holding the same lock the
			// mutators use.
			this.drawMessageForLive(canvas, this.mMessageData, null, vpos, width, height, disable, video_player);
		}
	}


	public void drawMessageForLive(
			final Canvas canvas,
			final MessageData messageData,
			final MessageData messageDataFork,
			final int vpos, final int width, final int height, final boolean disable, final NicoLiveHTML video_player) {
		// When video_player is null, nothing is drawn and neither pruning nor promotion runs for
		// this frame.
		if(video_player != null) {

			this.setMatrixToCanvas(canvas, width, height);

			List<MessageChat> chats_wait = messageData.getChatsWait();
			assert(chats_wait != null);
			// Drains the live source until poll returns null, so every chat that arrived since the
			// last frame is scheduled now. For example, at vpos 5000 with setCommentShift(2), a
			// portrait chat starts at 5000+100+200=5300 and a landscape chat at 5340.
			while(true) {
				MessageChat mc = video_player.poll();
				if(mc == null) {
					break;
				}
				else {
					// コメントの表示開始位置を設定
					if(this.mOrientation == Configuration.ORIENTATION_PORTRAIT)
						mc.setVpos(vpos + 100 + this.mCommentShift);
					else
						mc.setVpos(vpos + 140 + this.mCommentShift);

					chats_wait.add(mc);
				}
			}
			this.drawMessageCommon(canvas, vpos, disable, false);
		}
	}




	/**
	 * 経過分を削除
	 * @param vpos VPOS
	 */
	private void removeMessageChatByPassage(int vpos) {
		// Lists that are null are skipped. chats_disp is not touched here, so it keeps promoted
		// chats until it is reset.
		final List<MessageChat> chats_running_naka = this.mMessageData.getChatsRunningNaka();
		final List<MessageChat> chats_running_shita = this.mMessageData.getChatsRunningShita();
		final List<MessageChat> chats_running_ue = this.mMessageData.getChatsRunningUe();
		Iterator<MessageChat> it;
		MessageChat mc;
		if(chats_running_naka != null) {
			it = chats_running_naka.iterator();
			while(it.hasNext()) {
				mc = it.next();
				if(mc.isRemovedTiming(vpos)) {
					it.remove();
				}
			}
		}
		if(chats_running_shita != null) {
			it = chats_running_shita.iterator();
			while(it.hasNext()) {
				mc = it.next();
				if(mc.isRemovedTiming(vpos)) {
					it.remove();
				}
			}
		}
		if(chats_running_ue != null) {
			it = chats_running_ue.iterator();
			while(it.hasNext()) {
				mc = it.next();
				if(mc.isRemovedTiming(vpos)) {
					it.remove();
				}
			}

		}
	}
	/**
	 * メッセージを該当リストに入れる
	 * @param mc
	 * @param vpos vpos
	 */
	private void addMessageChatToData(MessageChat mc, int vpos) {

		final List<MessageChat> chats_running_naka = this.mMessageData.getChatsRunningNaka();
		final List<MessageChat> chats_running_shita = this.mMessageData.getChatsRunningShita();
		final List<MessageChat> chats_running_ue = this.mMessageData.getChatsRunningUe();
		final List<MessageChat> chats_disp = this.mMessageData.getChatsDisp();

		final Paint paint = this.mPaintText;
		// One shared Random feeds every row computation, so placement varies between runs.
		final Random r = this.mRandom;

		mc.prepareAdd(this, paint, vpos);

		// Each position picks its row against the chats already running in its own list, fixes y
		// with the paint, and then joins both that list and chats_disp in its own order.
		// prepareAdd has already run with this controller, the shared paint and vpos.
		int y;
		// Any other position is prepared but joins no list, so it is never drawn.
		if(mc.getPos() == MessageChat.POS_NAKA) {
			y = mc.computeNakaNextY(vpos, chats_running_naka, r);
			mc.setY(y, paint);
			mc.addNakaOrder(chats_running_naka);
			mc.addNakaOrder(chats_disp);

		}
		else if(mc.getPos() == MessageChat.POS_SHITA) {
			y = mc.computeShitaNextY(chats_running_shita, r);
			mc.setY(y, paint);
			mc.addShitaOrder(chats_running_shita);
			mc.addShitaOrder(chats_disp);
		}
		else if(mc.getPos() == MessageChat.POS_UE) {
			y = mc.computeUeNextY(chats_running_ue, r);
			mc.setY(y, paint);
			mc.addUeOrder(chats_running_ue);
			mc.addUeOrder(chats_disp);
		}
	}

	/**
	 * メインの描画
	 *
	 * @param vpos VPOS
	 * @param canvas キャンバス
	 */
	private void drawMessageChatMain(int vpos, Canvas canvas) {

		// 登録されたChatDataを描画
		final List<MessageChat> chats_running_naka = this.mMessageData.getChatsRunningNaka();
		final List<MessageChat> chats_running_shita = this.mMessageData.getChatsRunningShita();
		final List<MessageChat> chats_running_ue = this.mMessageData.getChatsRunningUe();
		final Paint paint = this.mPaintText;

		// Naka chats are drawn first, then shita, then ue, so later lists are painted over earlier
		// ones.
		for(MessageChat chat : chats_running_naka) {
			chat.draw(vpos, canvas, paint, this);
		}
		for(MessageChat chat : chats_running_shita) {
			chat.draw(vpos, canvas, paint, this);
		}
		for(MessageChat chat : chats_running_ue) {
			chat.draw(vpos, canvas, paint, this);
		}
	}

	/**
	 * マトリクスを設定
	 *
	 * @param canvas キャンバス
	 * @param width 横
	 * @param height 縦
	 */
	private void setMatrixToCanvas(Canvas canvas, int width, int height) {
		setPlayerMatrixToCanvas(canvas, width, height, this.mMatrixMessage);
	}

	/**
	 * マトリクスを設定(static)
	 *
	 * @param canvas キャンバス
	 * @param width 横
	 * @param height 縦
	 * @param matrixMessage マトリックス
	 */
	public static void setPlayerMatrixToCanvas(Canvas canvas, int width, int height, Matrix matrixMessage) {
		// reset discards the previous frame's transform before rebuilding it. For example, height
		// 768 gives a scale of 2. Width 1280 then gives (1280/2-512)/2=64 base units, and because
		// the translate is pre-applied it shifts the text 128 pixels on screen. concat combines
		// this with whatever matrix the canvas already has.
		matrixMessage.reset();
		// 表示領域の高さと基準の高さ(384)の比率
		float f = (float)height / 384.0f;
		matrixMessage.setScale(f, f);
		// 基準の幅(512)を横方向の中央に
		f = ((float)width / f - 512.0f) / 2.0f;
		matrixMessage.preTranslate(f, 0.0f);
		canvas.concat(matrixMessage);
	}

	public int getDefaultColor() {
		return MessageChat.COLOR_WHITE;
	}
	public int getDefaultFontSize() {
		return ComApplication.getFontSizeMedium();
	}
	public int getDefaultFontSizeType() {
		return MessageChat.FONTSIZE_TYPE_MEDIUM;
	}
	public int getDefaultLineHeight() {
		// The line height is the font size plus 20%, truncated. For example, size 24 gives
		// 24+4=28.
		return this.getDefaultFontSize() + (int)(this.getDefaultFontSize() * 0.2);
	}
	public int getDefaultPos() {
		return MessageChat.POS_NAKA;
	}


	/////////////////////////////////////////////////////////////////////////////////////////




	/**
	 * 投稿コメントを登録
	 * @param mail
	 * @param comment
	 * @param vpos
	 * @param usrid
	 */
	public void addMessage(final String mail, final String comment, final int vpos, final String usrid) {
		// The timestamp is in whole seconds. setMySendComment marks the chat as the user's own
		// post.
		final long date = System.currentTimeMillis() / 1000;
		final MessageChat mc = new MessageChat(0, mail, vpos, 0, date, usrid, 0);
		mc.setText(comment);
		mc.setMySendComment();
		final Comparator<MessageChat> comp = MessageChat.getVposComparator();
		synchronized(this.mSyncMessageData) {
			final List<MessageChat> chats_wait = this.mMessageData.getChatsWait();
			if(chats_wait != null) {
				// 適切な位置に入れる
				int len = chats_wait.size();
				// The new chat goes in before the first entry it does not sort after, keeping vpos
				// order, or at the end when there is none.
				int i;
				// A linear scan, so each insert costs time in proportion to the length of the wait
				// list.
				for(i = 0; i < len; i++) {
					if(comp.compare(mc, chats_wait.get(i)) <= 0) {
						chats_wait.add(i, mc);
						break;
					}
				}
				if(i == len) {
					chats_wait.add(mc);
				}
			}
		}
	}
	public void addMessage(Vector<MessageChat> activeMessages, final String mail, final String comment, final int vpos, final String usrid) {
		final long date = System.currentTimeMillis() / 1000;
		final MessageChat mc = new MessageChat(0, mail, vpos, 0, date, usrid, 0);
		mc.setText(comment);
		mc.setMySendComment();
		final Comparator<MessageChat> comp = MessageChat.getVposComparator();
		// Takes the controller's lock even though the target is the caller's Vector, so the insert
		// cannot interleave with a draw or mutator that holds the same lock.
		synchronized(this.mSyncMessageData) {
			// 適切な位置に入れる
			int len = activeMessages.size();
			int i;
			for(i = 0; i < len; i++) {
				if(comp.compare(mc, activeMessages.get(i)) <= 0) {
					activeMessages.add(i, mc);
					break;
				}
			}
			if(i == len) {
				activeMessages.add(mc);
			}
		}
	}

	public boolean isMessageDataOk() {
		return this.mMessageData.isMessageOk();
	}
	public void setMessageDataChats(Collection<MessageChat> chats) {
		synchronized(this.mSyncMessageData) {
			this.mMessageData.setChats(chats);
		}
	}
	/**
	 * Sorts the list from getChatsDisp in place, under the lock the draw thread adds to it with,
	 * and returns that same list.
	 */
	public List<MessageChat> getMessageDataChatsDisp() {
		List<MessageChat> chats = this.mMessageData.getChatsDisp();
		if(chats != null) {
			synchronized(this.mSyncMessageData) {
				Collections.sort(chats, MessageChat.getVposComparator());
			}
		}
		return chats;
	}


	/**
	 * A non-null list replaces the display list. A null argument empties the current list in place
	 * instead.
	 */
	public void resetMessageDataChatsDisp(List<MessageChat> chats) {
		final List<MessageChat> dispChats = this.mMessageData.getChatsDisp();
		if(chats != null) {
			this.mMessageData.setChatsDisp(chats);
		}
		else if(dispChats != null) {
			dispChats.clear();
		}
	}
	public void resetMessageDataChats(Collection<MessageChat> chats) {
		synchronized(this.mSyncMessageData) {
			this.mMessageData.resetChats(chats);
		}
	}
	public void clearMessageData() {
		synchronized(this.mSyncMessageData) {
			this.mMessageData.clear();
		}
	}

	/**
	 * 全てクリア
	 */
	public void allClearMessageData() {
		synchronized(this.mSyncMessageData) {
			this.mMessageData.allClear();
		}
	}


	/**
	 * 最大表示数を指定
	 * @param count 表示数
	 */
	public void setMaxDispCount(int count)
	{
		this.mMaxDispCount = count;
	}

	/**
	 * Orientationを設定
	 */
	public void setOrientation(int orientation)
	{
		this.mOrientation = orientation;
	}


	/**
	 * コメントTimingの設定
	 */
	public void setCommentShift(int commentShift) {
		// The shift is multiplied by 100 before use. For example, setCommentShift(3) adds 300 to
		// the start vpos of each polled live chat.
		this.mCommentShift = commentShift * 100;
	}

	/**
	 * Returns the vpos of the wait list's last element, or 0 when that list is null or empty.
	 */
	public long getLastVPos() {
		long vpos = 0;
		if(this.mMessageData.getChatsWait() != null && !this.mMessageData.getChatsWait().isEmpty()) {
			vpos = (this.mMessageData.getChatsWait()).get(
					this.mMessageData.getChatsWait().size() - 1).getVpos();
		}
		return vpos;
	}
}
