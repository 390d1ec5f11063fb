/*
 * Connects to a live comment server over a plain TCP socket, sends one thread request, and parses
 * the reply as a stream of XML chat elements. Chats that pass the NG id, word, command and length
 * filters are added to a concurrent queue that callers drain with poll(). run() calls loadMain()
 * again while it returns true, a network failure with retries left, and stops once mIsFinish is
 * set. The socket's output stream is shared through mOut, so sendComment can post on the same
 * connection. The ticket and last chat number read from the stream are kept for sendComment,
 * getBlockNo and getLastNo.
 */
package com.dalnonix.nicojplayer;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.dalnonix.nicojplayer.util.FileUtil;
import com.dalnonix.nicojplayer.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.CookieStore;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The parsing thread adds to mChats while other callers poll it, which is why the queue is a
 * ConcurrentLinkedQueue.
 */
public class LiveMessageLoader extends XmlLoader implements LiveMessageLoaderInterface {

	private String mUrl;  			// コメントサーバーアドレス
	private String mPort;			// コメントポート番号
	private String mThreadId;		// スレッドID
	private String mUserId;    // userId
	private String mIsPremium;  // premium
	/**
	 * In seconds: sendComment subtracts it from the current epoch seconds to get a comment's vpos.
	 */
	private long mBaseTime;		// base time
	
	private Socket mSocket = null;
	/**
	 * Set only after the thread request has been written and cleared in loadMain's finally, so
	 * sendComment writes only while a connection is open.
	 */
	private OutputStream mOut = null;
	private boolean mDisableCommand = false;
	/**
	 * Chats with at least this many characters are dropped, unless mNgWordLengthAA is set and the
	 * text spans several lines.
	 */
	private int mNgWordLength = 30;
	private boolean mNgWordLengthAA = true;
	private boolean mLawnMowersEnable = false;
	private String mLawnMowersString = null;
	/**
	 * While true, accepted chats are discarded rather than queued, so nothing is buffered for
	 * later.
	 */
	private boolean mPause = false;
	
	private ConcurrentLinkedQueue<MessageChat> mChats = new ConcurrentLinkedQueue<MessageChat>();
	private EventListener mEventListener = null;
	private NgIdRegistry mNgIdRegistry;
	private NgWordRegistry mNgWordRegistry;
	private NgCommandRegistry mNgCommandRegistry;
    /**
     * Read timeout of 600000 ms; a read blocked longer than this throws an IOException.
     */
    private static int DEFAULT_TIMEOUT_MS = 1000 * 60 * 10;

    /**
     * Taken from the thread element's ticket attribute and echoed in every sendComment; it stays
     * null until that element arrives.
     */
    private String mTicket;
    /**
     * Number of the last chat start tag parsed, counted even when that chat is later filtered out.
     */
    private int mNo;
	
	public LiveMessageLoader(String url, String port, String threadId, String cookie,
			String userId, String isPremium, long baseTime, Context context) {
		mUrl = url;
		mPort = port;
		mThreadId = threadId;
		mUserId = userId;
		mIsPremium = isPremium;
		mBaseTime = baseTime;
	}
	
	@Override
	public void run() {
        // Each run() starts with a full retry budget.
        mNetworkIORetryCount = NETWORK_IO_RETRY_COUNT;
        /* ネットワークエラー等で接続失敗した場合に再接続するのでループ */
        do {
            if (mIsFinish)
                return;
        } while (loadMain());
	}
	
	private boolean loadMain() {
		boolean retry = true;
        InputStream in = null;
        OutputStream out = null;
        try {
        	// A non-numeric port throws NumberFormatException, which ends loading with an error
        	// and no retry.
        	InetSocketAddress socketAddress = new InetSocketAddress(mUrl, Integer.parseInt(mPort));
			mSocket = new Socket();
			// The connection attempt gives up after 3 seconds and throws, which goes to the
			// IOException retry path.
			mSocket.connect(socketAddress, 3000);
			mSocket.setSoTimeout(DEFAULT_TIMEOUT_MS);	// 10 分
			in  = mSocket.getInputStream();
			out = mSocket.getOutputStream();
            if (!mSocket.isConnected()) {
            	mNetworkIORetryCount--;
                /* retry OK? */
                if (mNetworkIORetryCount >= 0) {
                    /* 次のループまでの間を取る */
                    waitForNetworkError();
                    	retry = true;
                    	return retry;
                } else {
                	retry = false;
                	return retry;
                }
            } else {
                // A successful connection restores the full budget, so a later drop gets every
                // retry again.
                mNetworkIORetryCount = NETWORK_IO_RETRY_COUNT;
            }
            dispatchOnConnected();
            
            // Each message on this socket ends with a NUL byte, the same framing sendComment uses.
            out.write(createXmlForRequest().getBytes("UTF-8"));
            out.write('\0');
            out.flush();
			// Published only after the request is flushed, so a comment can never be written ahead
			// of the thread request.
			mOut = out;
            
            // Blocks until the server ends the document, mIsFinish is set, or parsing fails.
            boolean isParseSuccessful = readAndCreateData(in);
            if (isParseSuccessful) {
                dispatchOnFinished();
            } else
            {
                dispatchOnOccurredError(getXmlParseErrorString());
            }
            // A stream that ended normally is not reconnected.
            retry = false;
		} catch (NumberFormatException e) {
			String errorMessage = e.toString();
			retry = false;
			dispatchOnOccurredError(errorMessage);
			return retry;
		} catch (UnknownHostException e) {
        	String errorMessage = e.toString();
        	mNetworkIORetryCount--;
        	
        	if (mNetworkIORetryCount >= 0) {
        		waitForNetworkError();
        		retry = true;
        		return retry;
        	}
        	retry = false;
            dispatchOnOccurredError(errorMessage);
        } catch (IOException e) {
        	String errorMessage = e.toString();
            mNetworkIORetryCount--;
            /* retry OK? */
            if (mNetworkIORetryCount >= 0) {
                /* 次のループまでの間を取る */
                waitForNetworkError();
                retry = true;
                return retry;
            }
            
            if (mSocket != null && mSocket.isOutputShutdown()) {
            	retry = false;
            	return retry;
            }
            retry = false;
            dispatchOnOccurredError(errorMessage);
        } finally {
            if (in != null) {
                FileUtil.closeIgnoreException(in);
            }
            if (out != null) {
            	FileUtil.closeIgnoreException(out);
            }
            if (mSocket != null) {
            	try {
					mSocket.shutdownInput();
				} catch (IOException e) {
					e.printStackTrace();
				}
            	try {
					mSocket.shutdownOutput();
				} catch (IOException e) {
					e.printStackTrace();
				}
            	try {
					mSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
            	// Clearing the field makes a later shutdownNetwork do nothing.
            	mSocket = null;
            }
            mOut = null;
        }
        
        return retry;
	}

	@Override
	protected boolean createDataFromXml(String xmlBody) {
		return true;
	}

	@Override
	protected void dispatchOnFinished() {
		if (mEventListener != null) {
            mEventListener.onFinished(this);
        }
	}

	@Override
	protected void dispatchOnOccurredError(String errorMessage) {
		if (mEventListener != null) {
            mEventListener.onOccurredError(this, errorMessage);
        }
	}
	
	private void dispatchOnConnected() {
		if (mEventListener != null) {
            mEventListener.onConnected(this);
        }
	}

	public void setPause(boolean isPause) {
		mPause = isPause;
	}
	
	@Override
	public boolean readAndCreateData(InputStream in) throws IOException {
		InputStreamReader input = null;
        XmlPullParser xml = Xml.newPullParser();
        try {
            input = new InputStreamReader(in, "UTF-8");
            String name = null;
            MessageChat currentChat = null;
            ConcurrentLinkedQueue<MessageChat> chats = mChats;
            xml.setInput(input);
            int eventType = xml.getEventType();
            // Checking mIsFinish on every event stops parsing at the next element once the loader
            // is finished.
            while (!mIsFinish && eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    name = xml.getName();
                    if ("chat".equals(name)) {
                    	String mail = "";
                    	// With commands disabled mail stays empty, so isNgCommand never matches
                    	// and the chat carries no command.
                    	if (!mDisableCommand) {
                    		mail = xml.getAttributeValue(null, "mail");
                    	}
                        // A missing or non-numeric vpos, no or date attribute throws, which the
                        // catch below turns into a parse failure.
                        currentChat = createMessageChat(
                        		mail,
                                Integer.parseInt(xml.getAttributeValue(null, "vpos")),
                                Integer.parseInt(xml.getAttributeValue(null, "no")),
                                Long.parseLong(xml.getAttributeValue(null, "date")),
                                xml.getAttributeValue(null, "user_id")
                                );
                        mNo = Integer.parseInt(xml.getAttributeValue(null, "no"));
                    } else if ("thread".equals(name)) {
                    	mTicket = xml.getAttributeValue(null, "ticket");
                    }
                    break;
                case XmlPullParser.END_TAG:
                    name = xml.getName();
                    if ("chat".equals(name) && currentChat != null) {
                        // userIdをNG登録しているか
                        if (currentChat.getText() != null && !isNgId(currentChat.getUserId())) {
                            if (isNgWord(currentChat.getText())) {
                            	if (mNgIdRegistry.getAutoAdd()) {
                            		// The duplicate check keeps one entry per id, and each new id
                            		// is saved at once.
                            		if (!mNgIdRegistry.checkDuplicateData(currentChat.getUserId())) {
                            			mNgIdRegistry.addData(currentChat.getUserId());
                            			mNgIdRegistry.save();
                            		}
                            	}
                    		} else {
                    			// NGコマンドか
                    			if (!isNgCommand(currentChat.getMail())) {
                    				// ＮＧワード文字数判定
		                        	if (currentChat.getText().length() < mNgWordLength) {
		                        		if (!mPause) {
		                        			chats.add(currentChat);
		                        			if (mEventListener != null) {
		                        				mEventListener.onAddedMessage(this);
		                        			}
		                        		}
		                        	} else if (mNgWordLengthAA) {
		                            	// ＡＡ判定
		                            	Pattern p = Pattern.compile("\n");
		                            	Matcher m = p.matcher(currentChat.getText());
		                        		if (m.find()) {
		                        			if (!mPause) {
		                        				chats.add(currentChat);
		                        				if (mEventListener != null) {
		                        					mEventListener.onAddedMessage(this);
		                        				}
		                        			}
		                        		}
		                        	}
                    			}
                    		}
                        }
                        currentChat = null;
                    }
                    name = null;
                    break;
                case XmlPullParser.TEXT:
                    String text = xml.getText();
                    // name is null after an end tag, so whitespace between elements is ignored.
                    if (name != null) {
                        if ("chat".equals(name)) {
                            assert currentChat != null;
                            // 草刈
                            if (mLawnMowersEnable) {
                            	// Applied before the empty check, so text that this call reduces
                            	// to nothing drops the chat.
                            	text = Util.lawnMowers(text, mLawnMowersString);
                            }
                            if (TextUtils.isEmpty(text)) {
                                // With currentChat null, the matching end tag skips the filters
                                // and nothing is queued.
                                currentChat = null;
                                break;
                            }
                            if (text.startsWith("/emotion ")) {
                                // replace removes every occurrence, not just the prefix: "/emotion
                                // hi" becomes "hi".
                                text = text.replace("/emotion ", "");
                            }
                            // For "/info 2 hello", group 1 is "/info 2 ", so the text becomes
                            // "hello" and the mail is replaced with "shita small".
                            Pattern p = Pattern.compile("^(/(info\\s\\d+|nicoad|spi|gift)\\s)");
                            Matcher m = p.matcher(text);
                            if (m.find()) {
                            	text = text.replace(m.group(1), "");
                            	currentChat.setMail("shita small");
                            }
                            currentChat.setText(text);
                        }
                    }
                    break;
                }
                eventType = xml.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (input != null) {
                FileUtil.closeIgnoreException(input);
            }
        }
        return true;
	}
	
	/**
	 * Exact match against the NG id list; an empty id, a missing registry or an exception in the
	 * registry counts as not NG.
	 */
	private boolean isNgId(String userId) {
		try {
			if (!TextUtils.isEmpty(userId) && mNgIdRegistry != null) {
				List<String> list = mNgIdRegistry.getList();
				for (String ngId : list) {
					if (userId.equals(ngId)) {
						return true;
					}
				}
			}
		}
		catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * Substring match: an NG word "ab" matches the text "xaby". An exception counts as no match.
	 */
	private boolean isNgWord(String text) {
		try {
			if (!TextUtils.isEmpty(text) && mNgWordRegistry != null) {
				List<String> list = mNgWordRegistry.getList();
				for (String ngWord : list) {
					if (text.contains(ngWord)) {
						return true;
					}
				}
			}
		}
		catch (Exception e) {
			return false;
		}
		return false;
	}
	
	private boolean isNgCommand(String mail) {
		if (!TextUtils.isEmpty(mail) && mNgCommandRegistry != null) {
			List<String> list = mNgCommandRegistry.getList();
			for (String ngCommand : list) {
				// Only the mail is lowercased, so an entry matches regardless of the mail's case
				// only when the entry itself is lowercase.
				if (mail.toLowerCase().contains(ngCommand)) {
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	protected void shutdownNetwork() {
		Socket socket = mSocket;
		if (socket != null) {
			try {
				socket.shutdownInput();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				socket.shutdownOutput();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private String createXmlForRequest() {
		StringBuilder body = new StringBuilder(256)
				.append("<thread")
				.append(" thread=\"").append(mThreadId).append('"')
				.append(" res_from=\"").append("-1").append('"')
				.append(" version=\"").append("20061206").append('"')
				.append("/>");
		return body.toString();
	}

	
	@Override
	public MessageChat poll() {
		return mChats.poll();
	}
	
	private MessageChat createMessageChat(String mail, int vpos, int no, long date, String userId) {
        return new MessageChat(0, mail, vpos, no, date, userId, 0);
    }

	@Override
	public void setEventListener(EventListener eventListener) {
		this.mEventListener = eventListener;
	}
	
	private String getXmlParseErrorString() {
        return "Comment XML parse failed";
    }
	
	@Override
	public NgIdRegistry getNgIdRegistry() {
		return mNgIdRegistry;
	}

	@Override
	public void setNgIdRegistry(NgIdRegistry ngIdRegistry) {
		this.mNgIdRegistry = ngIdRegistry;
	}

	@Override
	public NgWordRegistry getNgWordRegistry() {
		return mNgWordRegistry;
	}

	@Override
	public void setNgWordRegistry(NgWordRegistry ngWordRegistry) {
		this.mNgWordRegistry = ngWordRegistry;
	}
	
	@Override
	public NgCommandRegistry getNgCommandRegistry() {
		return mNgCommandRegistry;
	}

	@Override
	public void setNgCommandRegistry(NgCommandRegistry ngCommandRegistry) {
		this.mNgCommandRegistry = ngCommandRegistry;
	}

	@Override
	public void setDisableCommand(boolean disableCommand) {
		mDisableCommand = disableCommand;
	}
	
	@Override
	public void setNgWordLength(int length) {
		this.mNgWordLength = length;
	}

	@Override
	public void setNgWordLengthAA(boolean ngWordLengthAA) {
		this.mNgWordLengthAA = ngWordLengthAA;
	}

	@Override
	public void setLawnMowersEnable(boolean enable) {
		mLawnMowersEnable = enable;
	}

	@Override
	protected void setCookieStore(CookieStore cookie) {
		return;
	}

	@Override
	protected CookieStore getCookieStore() {
		return null;
	}

	@Override
	public void setLawnMowersString(String lawnMowersString) {
		mLawnMowersString = lawnMowersString;
	}

	@Override
	public void setCookie(CookieStore cookie) {
		setCookieStore(cookie);
	}

	@Override
	public CookieStore getCookie() {
		return getCookieStore();
	}

	@Override
	public String getThreadId() {
		return mThreadId;
	}

	@Override
	public int getBlockNo() {
		// Example: mNo 98 gives 99/100, which floors to 0; mNo 99 gives 1; mNo 199 gives 2.
		return (int)Math.floor((this.mNo + 1) / 100.0f);
	}

	@Override
	public int getLastNo() {
		return mNo;
	}

	@Override
	public boolean sendComment(String chatData, String commandData,
			String threadKey) {
		boolean isSuccess = false;
		// Read once, since the reading thread's finally block may clear mOut meanwhile.
		OutputStream out = mOut;
		if (out != null) {
			Calendar cal = Calendar.getInstance();
			// In hundredths of a second since mBaseTime: 1000 s now with a base of 940 gives 6000.
			String vpos = String.valueOf(((cal.getTimeInMillis() / 1000) - mBaseTime) * 100);
			String xml_string = "<chat thread=\"" + mThreadId +
					"\" user_id=\"" + mUserId +
					"\" ticket=\"" + mTicket +
					"\" vpos=\"" + vpos +
					"\" mail=\"" + escapeXml(commandData) +
					"\" premium=\"" + mIsPremium +
					"\">" + escapeXml(chatData) + "</chat>";
			try {
				out.write(xml_string.getBytes("UTF-8"));
				out.write('\0');
				out.flush();
				isSuccess = true;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return isSuccess;
	}
	
	private static String escapeXml(String value) {
		// Escapes characters such as <, > and & so that user text cannot break the chat element.
		return value == null ? null : TextUtils.htmlEncode(value);
	}
	
	/**
	 * Empties the queue and drops the reference; a second call does nothing.
	 */
	public void clearChats() {
		if (mChats != null) {
			mChats.clear();
			mChats = null;
		}
	}
}
