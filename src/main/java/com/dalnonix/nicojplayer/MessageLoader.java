/*
 * Loads a comment XML document over HTTP or from a local file and turns each accepted chat element
 * into a MessageChat kept in mChats. The HttpXmlLoader hooks overridden here supply the request,
 * the local file stream and the parsing step: readAndCreateData decodes the text and passes it
 * through createDataFromXml to parse. The base, start, end and chat start times must be set before
 * parsing, because parse checks every chat date and vpos against them. Accepted chats then pass
 * through the NG id, NG word, NG command and length filters, and mLastRes counts the chats that
 * are kept. Results go to the listener through dispatchOnFinished and dispatchOnOccurredError.
 */
package com.dalnonix.nicojplayer;

import android.text.TextUtils;
import android.util.Xml;

import com.dalnonix.nicojplayer.util.FileUtil;
import com.dalnonix.nicojplayer.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MessageLoader extends HttpXmlLoader implements MessageLoaderInterface {
	private static final int TYPE_VPOS = 0;		//通常のタイプ
	private static final int TYPE_DATE = 1;		//バックワードのタイプ

	/**
	 * Set when parse meets a chat dated at or before mStartTime. It is cleared only when parse
	 * creates a fresh list.
	 */
	private boolean mComplete = false;
	private boolean mDisableCommand = false;
	private Vector<MessageChat> mChats;
	private String mUrl;
	private int mLastRes;
	/**
	 * Subtracted from mStartTime to shift vpos values in TYPE_VPOS mode. Time differences are
	 * multiplied by 100 to match vpos units.
	 */
	private long mBaseTime = 0;
	/**
	 * mStartTime and mEndTime are exclusive bounds: only chats with mStartTime < date < mEndTime
	 * are kept.
	 */
	private long mStartTime = 0;
	private long mEndTime = 0;
	/**
	 * Lowered by parse to one less than the earliest accepted date. isComplete also treats it
	 * reaching mEndTime as done.
	 */
	private long mChatStartTime = 0;
	private NgIdRegistry mNgIdRegistry;
	private NgWordRegistry mNgWordRegistry;
	private NgCommandRegistry mNgCommandRegistry;
	/**
	 * Texts this long or longer are dropped unless mNgWordLengthAA lets multi-line ones through.
	 */
	private int mNgWordLength = 30;
	private boolean mNgWordLengthAA = true;	// 文字数制限を改行文字を含める場合はtrue（アスキーアート対策）
	private boolean mLawnMowersEnable = false;		// コメント芝生化を有効にするか
	private String mLawnMowersString = null;		// 芝生にする芝生文字
	private int mType = TYPE_VPOS;				// 0 = vpos, 1 = date
	private MessageLoaderInterface.EventListener mEventListener = null;

	@Override
	public void setChats(Vector<MessageChat> mts) {
		mChats = mts;
	}
	
	@Override
	public Vector<MessageChat> getChats() {
		return mChats;
	}
	
	@Override
	public int getChatsSize() {
		return mChats == null ? 0 : mChats.size();
	}

	/**
	 * Empties the vector before dropping it, so a vector handed in through setChats is emptied for
	 * its owner too. The next parse then starts a new list and resets mLastRes and mComplete.
	 */
	@Override
	public void clearChats() {
		if(mChats != null) {
			mChats.clear();
			mChats = null;
		}
	}

	@Override
	public void setUrl(String url) {
		mUrl = url;
	}
	/**
	 * With the defaults both times are 0, so a loader whose times were never set reports complete.
	 */
	public boolean isComplete() {
		return mComplete || mChatStartTime == mEndTime;
	}
	
	@Override
	public int getLastRes() {
		return mLastRes;
	}
	
	@Override
	public void setLastRes(int lastRes) {
		mLastRes = lastRes;
	}
	
	@Override
	public NgIdRegistry getNgIdRegistry() {
		return mNgIdRegistry;
	}

	@Override
	public void setNgIdRegistry(NgIdRegistry reg) {
		mNgIdRegistry = reg;
	}

	@Override
	public NgWordRegistry getNgWordRegistry() {
		return mNgWordRegistry;
	}

	@Override
	public void setNgWordRegistry(NgWordRegistry reg) {
		mNgWordRegistry = reg;
	}

	@Override
	public NgCommandRegistry getNgCommandRegistry() {
		return mNgCommandRegistry;
	}

	@Override
	public void setNgCommandRegistry(NgCommandRegistry reg) {
		mNgCommandRegistry = reg;
	}

	@Override
	public void setDisableCommand(boolean disableCommand) {
		mDisableCommand = disableCommand;
	}

	@Override
	public void setNgWordLength(int length) {
		mNgWordLength = length;
	}

	@Override
	public void setNgWordLengthAA(boolean ngWordLengthAA) {
		mNgWordLengthAA = ngWordLengthAA;
	}

	@Override
	public void setLawnMowersEnable(boolean enable) {
		mLawnMowersEnable = enable;
	}

	@Override
	public void setLawnMowersString(String str) {
		mLawnMowersString = str;
	}

	public void setBaseTime(long time) {
		mBaseTime = time;
	}
	
	public void setStartTime(long time) {
		mStartTime = time;
	}
	
	public void setEndTime(long time) {
		mEndTime = time;
	}
	
	public void setChatStartTime(long time) {
		mChatStartTime = time;
	}
	
	public long getChatStartTime() {
		return mChatStartTime;
	}
	
	/**
	 * Chats are appended across calls. The list, mLastRes and mComplete are reset only when mChats
	 * is null, e.g. after clearChats(). A parse error is logged and returns false, and chats added
	 * before it stay.
	 */
	private boolean parse(String xml) {
		if(mChats == null) {
			mChats = new Vector<MessageChat>(0);
			mLastRes = 0;
			mComplete = false;
		}
		if(!TextUtils.isEmpty(xml)) {
			// Drops a leading byte-order mark before the text reaches the pull parser.
			if(xml.charAt(0) == '\uFEFF') {
				xml = xml.substring(1);
			}
			XmlPullParser parser = Xml.newPullParser();
			try {
				StringReader sReader = new StringReader(xml);
				parser.setInput(sReader);
				int eventType;
				String tag_name = null;
				MessageChat chat = null;
				Random rnd = null;
				// Stops early once mIsFinish is set. Chats read so far stay, and the method still
				// returns true.
				while((eventType = parser.next()) != XmlPullParser.END_DOCUMENT && !mIsFinish ) {
					switch (eventType) {
						case XmlPullParser.START_TAG:
							tag_name = parser.getName();
							if("chat".equals(tag_name)) {
								// Every chat tag needs a numeric date attribute. A missing or bad
								// one throws and ends the whole parse as a failure.
								long date = Long.parseLong(parser.getAttributeValue(null, "date"));
								// Example: with start 1000 and end 2000, a chat dated 1500 is
								// accepted. A chat dated 1000 is rejected and sets mComplete, and
								// one dated 2000 is rejected without it.
								if(mStartTime < date && mEndTime > date) {
									// Example: accepting date 1500 while mChatStartTime is 1800
									// lowers it to 1499. Later dates leave it alone.
									if(mChatStartTime > date) {
										mChatStartTime = date - 1;
									}
									int vpos = 0;
									if(mType == TYPE_VPOS) {
										// Example: vpos 50000 with start 1000 and base 900 gives
										// 50000 - 100 * 100 = 40000. Results below zero are
										// clamped to 0.
										vpos = (int) (Long.parseLong(parser.getAttributeValue(null, "vpos")) - ((mStartTime - mBaseTime) * 100));
										if(vpos < 0) {
											vpos = 0;
										}
									} else if(mType == TYPE_DATE) {
										if(rnd == null) {
											rnd = new Random();
										}
										// Places the chat by its date offset plus a random 0 to
										// 99. For example, date 1500 with start 1000 gives a value
										// from 50000 to 50099.
										vpos = (int) ((date - mStartTime) * 100) + rnd.nextInt(100);
										if(vpos < 0) {
											vpos = 0;
										}
									}
									String user_id = parser.getAttributeValue(null, "user_id");
									String mail = "";
									// With commands disabled, mail stays empty, so isNgCommand
									// cannot match and no command reaches the chat.
									if(!mDisableCommand) {
										mail = parser.getAttributeValue(null, "mail");
									}
									int divide = 0;
									int score = 0;
									// divide, no and score are always 0 here. Subclasses can
									// override createMessageChat to build a different chat type.
									chat = createMessageChat(divide, mail, vpos, 0, date, user_id, score);
								} else {
									// Only a chat at or before the start marks completion. A chat
									// at or after mEndTime is just skipped.
									if(mStartTime >= date) {
										mComplete = true;
									}
								}
							}
							break;
						case XmlPullParser.END_TAG:
							tag_name = parser.getName();
							if("chat".equals(tag_name)) {
								// chat is null when the element fell outside the time window, so
								// its end tag adds nothing.
								if(chat != null) {
									if(!TextUtils.isEmpty(chat.getText())) {
										String userId = chat.getUserId();
										// Filters run in this order: NG id, then NG word, then NG
										// command, then length. An NG word also adds the user id
										// to the id registry, if auto-add is on and the id is not
										// yet listed, and saves it.
										if(!isNgId(userId)) {
											if (isNgWord(chat.getText())) {
												if (mNgIdRegistry != null && mNgIdRegistry.getAutoAdd() && !mNgIdRegistry.checkDuplicateData(userId)) {
													mNgIdRegistry.addData(userId);
													mNgIdRegistry.save();
												}
											} else if (!isNgCommand(chat.getMail())) {
												if(chat.getText().length() < mNgWordLength) {
													mChats.add(chat);
													++mLastRes;
												} else {
													// Example: with limit 30, a 40-character single-line
													// text is dropped, and a 40-character text with a
													// line break is kept only when this flag is true.
													if(mNgWordLengthAA) {
														// 文字数に改行文字を含める場合のみ
														Pattern p = Pattern.compile("\n");
														Matcher m = p.matcher(chat.getText());
														if(m.find()) {
															mChats.add(chat);
															++mLastRes;
														}
													}
												}
											}
										}
									}
									chat = null;
								}
							}
							// Cleared so that text between elements is not attached to a chat.
							tag_name = null;
							break;
						case XmlPullParser.TEXT:
							String str = parser.getText();
							// Text is stored only for an accepted chat. It is unescaped first,
							// then optionally replaced through Util.lawnMowers.
							if(tag_name != null && "chat".equals(tag_name) && chat != null) {
								str = Util.convertHtmlEscapedCharacter(str);
								if(mLawnMowersEnable) {
									str = Util.lawnMowers(str, mLawnMowersString);
								}
								chat.setText(str);
							}
							break;
					}
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} catch(Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
	
	/**
	 * An empty id is never matched. Otherwise the id must equal a registry entry exactly.
	 */
	private boolean isNgId(String userId) {
		boolean ret = false;
		if(!TextUtils.isEmpty(userId)) {
			if(mNgIdRegistry != null) {
				List<String> list = mNgIdRegistry.getList();
				Iterator<String> iterator = list.iterator();
				while (iterator.hasNext()) {
					String ngUserId = iterator.next();
					if (userId.equals(ngUserId)) {
						ret = true;
						break;
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Case-sensitive substring test: any registry word contained in the text matches.
	 */
	private boolean isNgWord(String text) {
		boolean ret = false;
		if(!TextUtils.isEmpty(text)) {
			if(mNgWordRegistry != null) {
				List<String> list = mNgWordRegistry.getList();
				Iterator<String> iterator = list.iterator();
				while (iterator.hasNext()) {
					String ngWord = iterator.next();
					if (text.contains(ngWord)) {
						ret = true;
						break;
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Only the mail text is lowercased before the substring test. Registry entries are compared as
	 * stored.
	 */
	private boolean isNgCommand(String text) {
		boolean ret = false;
		if(!TextUtils.isEmpty(text)) {
			if(mNgCommandRegistry != null) {
				List<String> list = mNgCommandRegistry.getList();
				Iterator<String> iterator = list.iterator();
				while (iterator.hasNext()) {
					String ngCommand = iterator.next();
					if (text.toLowerCase().contains(ngCommand)) {
						ret = true;
						break;
					}
				}
			}
		}
		return ret;
	}
	
	@Override
	protected HttpUriRequest createRequest() {
		HttpUriRequest httpRequest = null;
		// Only URLs that start with http get a GET request. Any other value yields null.
		if(mUrl.startsWith("http") || mUrl.startsWith("https")) {
			httpRequest = new HttpGet(mUrl);
			httpRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.88 Safari/537.36");
			httpRequest.addHeader("Accept-Language", "ja-JP");
			httpRequest.addHeader("Connection", "keep-alive");
		}
		return httpRequest;
	}
	
	@Override
	protected InputStream readLocalXml() throws FileNotFoundException {
		if (mUrl.startsWith("file://")){
			mUrl = mUrl.replace("file://", "");
			try
		{
			mUrl = URLDecoder.decode(mUrl, "UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		}
		return new FileInputStream(mUrl);
	}
	
	/**
	 * The written file is scheduled for deletion when the JVM exits. Write failures are only
	 * logged.
	 */
	@Override
	protected void writeLocalXml(String file, String xml) {
		try {
			FileUtil.writeFile(file, xml);
			File f = new File(file);
			f.deleteOnExit();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected boolean createDataFromXml(String xml) {
		// A parse failure is reported as a failed load.
		return parse(xml);
	}

	@Override
	protected void dispatchOnFinished() {
		if(mEventListener != null) {
			mEventListener.onFinished(this);
		}
	}
	@Override
	protected void dispatchOnOccurredError(String errorMessage) {
		if(mEventListener != null) {
			mEventListener.onOccurredError(this, errorMessage);
		}
	}	
	@Override
	protected boolean readAndCreateData(InputStream in) throws IOException {
		String xml = readEntityAndDecode(in);
		return createDataFromXml(xml);
	}

	@Override
	protected String getXmlParseErrorString() {
		return "Comment XML parse failed";
	}

	/**
	 * Factory hook used by parse for every accepted chat.
	 */
	protected MessageChat createMessageChat(int divide, String mail, int vpos, int no, long date, String user_id, int score) {
		return new MessageChat(divide, mail, vpos, no, date, user_id, score);
	}
	
	@Override
	public void setEventListener(MessageLoaderInterface.EventListener listener) {
		mEventListener = listener;
	}
	
	public static class NgUserInfo {
		public String userId;
		public int count;
	}

	/**
	 * Delegates to the base class cookie store.
	 */
	@Override
	public void setCookie(CookieStore cookie) {
		setCookieStore(cookie);
	}

	@Override
	public CookieStore getCookie() {
		return getCookieStore();
	}
}
