/*
 * Lets callers configure a live comment loader's filters and listener, drain its parsed chats,
 * post comments, and read the thread id and chat numbering.
 */
package com.dalnonix.nicojplayer;

public interface LiveMessageLoaderInterface extends XmlLoaderInterface {

	public abstract MessageChat poll();
	public abstract void setEventListener(EventListener eventListener);
	public abstract String getThreadId();
	public abstract int getBlockNo();
	public abstract int getLastNo();
	/**
	 * Returns whether the comment was written; LiveMessageLoader returns false when it has no open
	 * connection.
	 */
	public abstract boolean sendComment(String chatData, String commandData, String threadKey);

	void setNgIdRegistry(NgIdRegistry ngIdRegistry);
	NgIdRegistry getNgIdRegistry();
	void setNgWordRegistry(NgWordRegistry ngWordRegistry);
	NgWordRegistry getNgWordRegistry();
	void setDisableCommand(boolean disableCommand);
	void setNgCommandRegistry(NgCommandRegistry ngCommandRegistry);
	NgCommandRegistry getNgCommandRegistry();
	void setNgWordLength(int length);
	void setNgWordLengthAA(boolean ngWordLengthAA);
	void setLawnMowersEnable(boolean enable);
	void setLawnMowersString(String lawnMowersString);
	
	/**
	 * In LiveMessageLoader these are called on the loading thread: onConnected after each
	 * successful connection, onAddedMessage for each queued chat, and at most one of onFinished or
	 * onOccurredError when loading ends.
	 */
	public interface EventListener {
		void onFinished(LiveMessageLoaderInterface loader);
		void onOccurredError(LiveMessageLoaderInterface loader, String errorMessage);
		void onAddedMessage(LiveMessageLoaderInterface loader);
		void onConnected(LiveMessageLoaderInterface loader);
	}
}
