/*
 * A view that draws nothing itself. Each onDraw hands its canvas to the Callback set by the owner,
 * which renders the comments.
 */
package com.dalnonix.nicojplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * The comment screen. Its owner draws the comments through Callback.drawMessageView.
 */
public class MessageView extends View {

	public interface Callback {
		void drawMessageView(MessageView view, Canvas canvas);
	}

	private Callback mCallback;

	public MessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Without a callback the view shows only what the base View draws.
		if (mCallback != null) {
			mCallback.drawMessageView(this, canvas);
		}
	}
}
