/*
 * Contract for a comment sender: set a URL, queue a comment for a live loader, check whether it
 * has started, and receive finish or error callbacks.
 */
package com.dalnonix.nicojplayer;

public interface MessageSenderInterface extends XmlLoaderInterface {
	public void setUrl(String url);
	public String getUrl();
	public boolean sendNico(String mail, String body, LiveMessageLoaderInterface liveMessageLoader);
	public boolean isStarted();
	public void setEventListener(EventListener listener);
	
	public static interface EventListener {
		void onFinished(String mail, String body, int vpos);
		void onOccurredError(String errorMessage);
	}
}
