/*
 * Holds comment drawing settings for the whole process in static fields. The defaults apply until
 * a setter overrides them. A single NicoLoginContext is shared by every caller. The statics are
 * plain fields without synchronization.
 */
package com.dalnonix.nicojplayer;

import android.app.Application;

/**
 * The application. Holds the comment font sizes and speed the players set from the preferences,
 * and the login context.
 */
public class ComApplication extends Application {

	/**
	 * These defaults match the settings screen's text defaults of 32, 24 and 16.
	 */
	private static int sFontSizeBig = 32;
	private static int sFontSizeMedium = 24;
	private static int sFontSizeSmall = 16;

	/** vpos units a naka comment takes to cross the screen. */
	private static int sCommentSpeed = 380;

	/**
	 * One instance for the process. It has no fields of its own and works on nicolib's static
	 * cookie store.
	 */
	private static final NicoLoginContext sNicoLoginContext = new NicoLoginContext();

	public static int getFontSizeBig() {
		return sFontSizeBig;
	}

	public static void setFontSizeBig(int size) {
		sFontSizeBig = size;
	}

	public static int getFontSizeMedium() {
		return sFontSizeMedium;
	}

	public static void setFontSizeMedium(int size) {
		sFontSizeMedium = size;
	}

	public static int getFontSizeSmall() {
		return sFontSizeSmall;
	}

	public static void setFontSizeSmall(int size) {
		sFontSizeSmall = size;
	}

	public static int getCommentSpeed() {
		return sCommentSpeed;
	}

	public static void setCommentSpeed(int speed) {
		sCommentSpeed = speed;
	}

	public static NicoLoginContext getNicoLoginContext() {
		return sNicoLoginContext;
	}
}
