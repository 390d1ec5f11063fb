/*
 * Shows a list dialog that offers NG word and, when the comment has a user ID, also NG ID. Picking
 * one opens SettingDialogFragment prefilled with the comment text or the ID. The fragment's OK
 * comes back through mHandler into handleMessage, which broadcasts the entry within the app's
 * package. Every path ends in finish: cancelling the list, a full registry, the fragment
 * detaching, or the broadcast. The registry sizes arrive as extras, so the limit check uses the
 * counts taken when the service started this screen.
 */
package com.dalnonix.nicojplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * NG dialog for a comment tapped in the overlay's list. The service cannot show dialogs, so it
 * starts this screen with the comment and the registry sizes. The chosen entry goes back to the
 * service as a broadcast, and the screen closes.
 */
public class CallDialogActivity extends FragmentActivity implements Handler.Callback {

	/**
	 * Created with the field so it can be handed to the fragment. It delivers on the main looper
	 * and is released in onDestroy, so messages that arrive late never reach a finished screen.
	 */
	private HandlerWrapper mHandler = new HandlerWrapper(this);

	private String mWord;
	private String mId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		mWord = intent.getStringExtra("word");
		mId = intent.getStringExtra("id");
		// Missing counts read as 0.
		final int wordRegistryNum = intent.getIntExtra("word_registry_num", 0);
		final int idRegistryNum = intent.getIntExtra("id_registry_num", 0);

		// Closing SettingDialogFragment, by OK or by cancel, closes this screen too.
		getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentDetached(FragmentManager fm, Fragment f) {
				finish();
			}
		}, false);

		// NG ID is offered only for comments that carry a user ID.
		String[] menus;
		if (TextUtils.isEmpty(mId)) {
			menus = new String[] { getString(R.string.context_menu_ng_word) };
		} else {
			menus = new String[] { getString(R.string.context_menu_ng_word), getString(R.string.context_menu_ng_id) };
		}

		new AlertDialog.Builder(this)
			.setItems(menus, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int max = getResources().getInteger(R.integer.pref_max_ng);
					SettingDialogFragment settingDialogFragment = new SettingDialogFragment();
					settingDialogFragment.setHandler(mHandler);
					if (which == 0) {
						// A registry that has already reached pref_max_ng gets no dialog, only a
						// toast, and the screen closes. For example, 100 entries against a max of
						// 100 is refused.
						if (wordRegistryNum >= max) {
							Toast.makeText(getApplicationContext(), R.string.message_max_data, Toast.LENGTH_LONG).show();
							finish();
							return;
						}
						settingDialogFragment.setText1(mWord);
						settingDialogFragment.setArg1(R.string.context_menu_ng_word);
						// Tag "3" makes SettingDialogFragment use the word layout and a single OK.
						// arg1 comes back in message 13 and picks the broadcast action.
						settingDialogFragment.show(getSupportFragmentManager(), String.valueOf(3));
					} else {
						if (idRegistryNum >= max) {
							Toast.makeText(getApplicationContext(), R.string.message_max_data, Toast.LENGTH_LONG).show();
							finish();
							return;
						}
						settingDialogFragment.setText1(mId);
						settingDialogFragment.setArg1(R.string.context_menu_ng_id);
						// Tag "1" picks the ID layout and title; arg1 sends the answer to the NG
						// ID branch of handleMessage.
						settingDialogFragment.show(getSupportFragmentManager(), String.valueOf(1));
					}
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			})
			.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.release();
	}

	/**
	 * Message 13 is SettingDialogFragment's OK: obj is the entered text, arg1 tells word from ID.
	 * The service's receiver turns the broadcast back into its own message 13.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 13) {
			Intent intent;
			if (msg.arg1 == R.string.context_menu_ng_word) {
				intent = new Intent("com.dalnonix.nicojplayer.PLAYER_ADD_NG_WORD_ACTION");
				intent.putExtra("word", msg.obj.toString());
			} else {
				intent = new Intent("com.dalnonix.nicojplayer.PLAYER_ADD_NG_ID_ACTION");
				intent.putExtra("id", msg.obj.toString());
			}
			// Limiting the broadcast to this package means only the app's own receivers get the
			// entry.
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
			finish();
		}
		// Every message is reported as handled; messages other than 13 are simply ignored.
		return true;
	}
}
