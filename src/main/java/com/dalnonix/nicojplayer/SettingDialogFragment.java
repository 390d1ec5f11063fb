/*
 * Builds an AlertDialog around an inflated edit layout in onCreateDialog, prefilled with the text
 * given to setText1. It reports the user's choice as a Message to the handler given to setHandler.
 * The setters must be called before show, because the values live only in fields and are read when
 * the dialog is built. The tag decides the layout, the title and the buttons.
 */
package com.dalnonix.nicojplayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

/**
 * NG entry dialog. The tag given to show picks it: "3" enters an NG word and "1" an NG ID, whose
 * OK sends message 13; "4" edits an NG word, whose change sends 14 and delete 15. Each message
 * carries the arg1 given to setArg1, and 13 and 14 the entered text as obj.
 */
public class SettingDialogFragment extends DialogFragment {

	private Handler mHandler;

	private int mArg1;

	private String mText1;

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public void setArg1(int arg1) {
		mArg1 = arg1;
	}

	public void setText1(String text1) {
		mText1 = text1;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Any tag other than "1", including "3" and "4", uses the word layout and title.
		boolean ngId = "1".equals(getTag());
		View view = getActivity().getLayoutInflater().inflate(ngId ? R.layout.ng_id_dialog : R.layout.ng_word_dialog, null);
		final EditText editText = (EditText) view.findViewById(ngId ? R.id.text_ng_id : R.id.text_ng_word);
		editText.setText(mText1);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(ngId ? R.string.pref_title_ng_id : R.string.pref_title_ng_word);
		builder.setView(view);
		// Only tag "4" gets change and delete buttons; every other tag gets a single OK.
		if ("4".equals(getTag())) {
			builder.setPositiveButton(R.string.button_change, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendMessage(14, editText.getText().toString());
				}
			});
			builder.setNeutralButton(R.string.button_delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Delete carries no text: obj stays null, and only arg1 tells the receiver
					// which entry is meant.
					mHandler.sendMessage(mHandler.obtainMessage(15, mArg1, 0));
				}
			});
		} else {
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendMessage(13, editText.getText().toString());
				}
			});
		}
		// Cancel sends nothing, and the dialog simply closes.
		builder.setNegativeButton(android.R.string.cancel, null);
		return builder.create();
	}

	private void sendMessage(int what, String text) {
		// arg2 is always 0. setHandler must have been called first, or mHandler is null here.
		mHandler.sendMessage(mHandler.obtainMessage(what, mArg1, 0, text));
	}
}
