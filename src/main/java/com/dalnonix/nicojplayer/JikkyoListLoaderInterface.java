/*
 * Declares the list loader's contract: selecting a tab, reading the prepared body and a listener
 * told of completion or failure, plus the tab ids callers pass to setTabId.
 */
package com.dalnonix.nicojplayer;

public interface JikkyoListLoaderInterface extends XmlLoaderInterface {

	public static interface EventListener {

		public void onFinished(JikkyoListLoaderInterface loader);
		public void onOccurredError(JikkyoListLoaderInterface loader, String error);

	}

	public static final int SITE_ID_DALNONIX = 0;
	public static final int SITE_ID_NOSUB = 1;
	public static final int SITE_ID_SAYMOVE = 2;
	public static final int SITE_ID_MOMOIRO = 3;
	public static final int SITE_ID_B9DM = 4;
	public static final int SITE_ID_ANITUBE = 5;
	public static final int SITE_ID_KISSANIME = 6;
	public static final int SITE_ID_FC2 = 7;
	public static final int SITE_ID_NICO = 8;

	/**
	 * Five ids are listed, but JikkyoListLoader maps only the first three to pages.
	 */
	public static final String[] TAB_ID = { "tab1", "tab2", "tab3", "tab4", "tab5" };

	public void setTabId(String tabid);
	public String getBody();

	public void setEventListener(EventListener listener);
}
