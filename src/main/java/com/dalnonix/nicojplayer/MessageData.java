/*
 * Keeps a screen's comment state in separate lists: the full loaded set, a wait list sorted by
 * vpos, three running lists by display position, and a shown list. resetChats copies the loaded
 * set into the wait list. The getters return the live lists, so callers move chats between them in
 * place.
 */
package com.dalnonix.nicojplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The comments of one screen: the loaded chats, the chats waiting for their time, the running
 * naka, ue and shita chats being drawn, and the shown chats not yet listed. MessageChatController
 * does the locking.
 */
public class MessageData {

	/**
	 * Null until chats are loaded, and isMessageOk tests exactly this null, so an empty collection
	 * still counts as loaded.
	 */
	private List<MessageChat> mChats = null;
	private List<MessageChat> mChatsWait = new ArrayList<MessageChat>();
	private List<MessageChat> mChatsRunningNaka = new ArrayList<MessageChat>();
	private List<MessageChat> mChatsRunningUe = new ArrayList<MessageChat>();
	private List<MessageChat> mChatsRunningShita = new ArrayList<MessageChat>();
	private List<MessageChat> mChatsDisp = new ArrayList<MessageChat>();

	/**
	 * True once chats have been loaded.
	 */
	public boolean isMessageOk() {
		return mChats != null;
	}

	public void setChats(Collection<MessageChat> chats) {
		// Copies the collection, so later changes by the caller do not reach the loaded set.
		mChats = (chats == null) ? null : new ArrayList<MessageChat>(chats);
	}

	/**
	 * Loads chats and starts over: all of them wait again in vpos order, nothing is running or
	 * shown. Null leaves no chats and an empty wait list.
	 */
	public void resetChats(Collection<MessageChat> chats) {
		setChats(chats);
		clear();
		if (mChats != null) {
			mChatsWait.addAll(mChats);
			// Only the wait list is sorted; mChats keeps the order it was given in.
			Collections.sort(mChatsWait, MessageChat.getVposComparator());
		}
	}

	/**
	 * Empties the wait, running and shown lists; the loaded chats stay.
	 */
	public void clear() {
		mChatsWait.clear();
		mChatsRunningNaka.clear();
		mChatsRunningUe.clear();
		mChatsRunningShita.clear();
		mChatsDisp.clear();
	}

	/**
	 * Empties every list and forgets the loaded chats.
	 */
	public void allClear() {
		clear();
		mChats = null;
	}

	public List<MessageChat> getChatsWait() {
		return mChatsWait;
	}

	public List<MessageChat> getChatsRunningNaka() {
		return mChatsRunningNaka;
	}

	public List<MessageChat> getChatsRunningUe() {
		return mChatsRunningUe;
	}

	public List<MessageChat> getChatsRunningShita() {
		return mChatsRunningShita;
	}

	public List<MessageChat> getChatsDisp() {
		return mChatsDisp;
	}

	/**
	 * Replaces the list object itself, so a list obtained earlier from getChatsDisp no longer sees
	 * changes.
	 */
	public void setChatsDisp(List<MessageChat> chats) {
		mChatsDisp = chats;
	}
}
