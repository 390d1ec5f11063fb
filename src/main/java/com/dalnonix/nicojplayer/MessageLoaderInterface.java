/*
 * Declares the comment loader contract: access to the chat list and res counter, the NG registries
 * and filter settings, the source URL, and a listener for finish and error events.
 */
package com.dalnonix.nicojplayer;

import java.util.Vector;

public interface MessageLoaderInterface extends XmlLoaderInterface {
	public static final int COMMENT_TYPE_GET_FLV = 0;
	public static final int COMMENT_TYPE_GET_WAYBACKKEY = 1;
		
	public void setChats(Vector<MessageChat> mts);
	public Vector<MessageChat> getChats();
	public int getChatsSize();
	public void clearChats();
	public void setUrl(String url);
	public int getLastRes();
	public void setLastRes(int last_res);
	public NgIdRegistry getNgIdRegistry();
	public void setNgIdRegistry(NgIdRegistry ngIdReg);
	public NgWordRegistry getNgWordRegistry();
	public void setNgWordRegistry(NgWordRegistry ngWordReg);
	public NgCommandRegistry getNgCommandRegistry();
	public void setNgCommandRegistry(NgCommandRegistry ngCommandReg);
	public void setDisableCommand(boolean disableCommand);
	public void setNgWordLength(int length);
	public void setNgWordLengthAA(boolean ngWordLengthAA);
	public void setLawnMowersEnable(boolean enable);
	public void setLawnMowersString(String str);
	public void setEventListener(EventListener listener);
	
	/**
	 * Both callbacks receive the loader itself, so one listener can serve several loaders and tell
	 * them apart.
	 */
	public static interface EventListener {
		void onFinished(MessageLoaderInterface loader);
		void onOccurredError(MessageLoaderInterface loader, String errorMessage);
	}
}
