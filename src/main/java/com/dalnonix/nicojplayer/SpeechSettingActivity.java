/*
 * Lets the user pick a speech rate and pitch for Android text-to-speech, try them out aloud, and
 * save them to default shared preferences under "speech_rate" and "speech_pitch". Saved values
 * load into two seek bars, which hold each value minus one, and both buttons read the bars back by
 * adding one. On create it shows a cancelable wait dialog and starts an engine that stays silent.
 * The engine's init callback dismisses the dialog and sets Japanese, rate and pitch; on any
 * failure it shuts the engine down and shows a toast.
 */
package com.dalnonix.nicojplayer;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Toast;

import java.util.Locale;

/**
 * 読み上げ設定画面
 *
 */
public class SpeechSettingActivity extends FragmentActivity {

	// 再生速度
	private int mSpeechRate = 15;
	private SeekBar mSeekbarSpeechRate;

	// ピッチ
	private int mSpeechPitch = 10;
	private SeekBar mSeekbarSpeechPitch;

	// テキスト読み上げ
	private TextToSpeech mTts;

	private ProgressDialog mWaitDialog = null;

	/*
	 ***
	 ***　ライフサイクルメソッド
	 ***
	 */
	/**
	 * アクティビティ初期化
	 */
	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_speech_setting);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		//アクションバーを出すようにする
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mSpeechRate = settings.getInt("speech_rate", 15);
		mSpeechPitch = settings.getInt("speech_pitch", 10);

		// 再生速度
		mSeekbarSpeechRate = (SeekBar) findViewById(R.id.seekbar_rate);
		// Max 39 with progress = rate - 1 gives rates 1 to 40, which the engine gets as 0.1 to
		// 4.0; the default 15 shows as progress 14 and plays at 1.5.
		mSeekbarSpeechRate.setMax(39);
		mSeekbarSpeechRate.setProgress(mSpeechRate - 1);

		// ピッチ
		mSeekbarSpeechPitch = (SeekBar) findViewById(R.id.seekbar_pitch);
		// Max 19 gives pitches 1 to 20, so 0.1 to 2.0; the default 10 is progress 9 and plays at
		// 1.0.
		mSeekbarSpeechPitch.setMax(19);
		mSeekbarSpeechPitch.setProgress(mSpeechPitch - 1);

		// テスト読み上げボタン
		Button buttonTest = (Button) findViewById(R.id.button_test);
		if (buttonTest != null) {
			buttonTest.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {

					mSpeechRate = mSeekbarSpeechRate.getProgress() + 1;
					mSpeechPitch = mSeekbarSpeechPitch.getProgress() + 1;

					// mTts is null after a failed init, because the failure path shuts it down and
					// clears it, so a new engine is built and speaks once its init succeeds.
					if (mTts == null) {
						StartTextToSpeech(true);
					} else {
						// Applied on every press, so bar moves since the last test take effect
						// without rebuilding the engine.
						mTts.setSpeechRate(mSpeechRate / 10.0f);
						mTts.setPitch(mSpeechPitch / 10.0f);

						//テスト読み上げ
						mTts.speak(getString(R.string.speech_test), TextToSpeech.QUEUE_FLUSH, null);
					}
				}
			});
		}

		// 設定を変更するボタン
		Button buttonSetting = (Button) findViewById(R.id.button_setting);
		if (buttonSetting != null) {
			buttonSetting.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {

					mSpeechRate = mSeekbarSpeechRate.getProgress() + 1;
					mSpeechPitch = mSeekbarSpeechPitch.getProgress() + 1;

					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("speech_rate", mSpeechRate);
					editor.putInt("speech_pitch", mSpeechPitch);
					// commit writes synchronously, so the values are stored before the toast
					// confirms them.
					editor.commit();

					// 設定完了メッセージ
					Toast.makeText(getApplicationContext(),
							R.string.message_setting_complete, Toast.LENGTH_LONG).show();
				}
			});
		}

		//読み込み中ダイアログ表示
		setWait(getString(R.string.message_download_movie_list));

		// テキストの読み上げ再生開始
		StartTextToSpeech(false);
	}

	/**
	 * アクティビティ終了時
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A wait dialog still showing goes with the screen, since no init callback dismisses it now.
		if (mWaitDialog != null) {
			mWaitDialog.dismiss();
			mWaitDialog = null;
		}
		StopTextToSpeech();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// ホームボタンを押したときの処理
			finish(); //Activityを終了
		}
		// Returns true for every item, so none falls through to the superclass.
		return true;
	}

	/**
	 * テキストの読み上げ再生開始
	 */
	private void StartTextToSpeech(final boolean speech) {

		// Called from onCreate and from the test button only while mTts is null; the speech flag
		// decides whether the test sentence plays once the engine is ready.
		mTts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(final int status) {
				try {
					// The dialog is cleared on every init outcome before anything else runs.
					if (mWaitDialog != null) {
						try {
							mWaitDialog.dismiss();
						} finally {
							mWaitDialog = null;
						}
					}

					// Success needs a SUCCESS status and Japanese at least LANG_AVAILABLE. Only
					// that path returns early, so any other status, a missing language or an
					// exception thrown here falls through to shutdown and the failure toast.
					if (status == TextToSpeech.SUCCESS) {
						Locale locale = Locale.JAPANESE;
						if (mTts.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE) {
							mTts.setLanguage(locale);
							// Uses whatever the fields hold at init time: saved values on the
							// first start, bar values when started from the test button.
							mTts.setSpeechRate(mSpeechRate / 10.0f);
							mTts.setPitch(mSpeechPitch / 10.0f);

							//テスト読み上げ
							if (speech) {
								mTts.speak(getString(R.string.speech_test), TextToSpeech.QUEUE_FLUSH, null);
							}
							return;
						}
					}
				} catch (Exception e) {
				}

				// 再生失敗時
				StopTextToSpeech();
				Toast.makeText(getApplicationContext(), R.string.message_fail_speech, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * テキストの読み上げ再生終了
	 */
	private void StopTextToSpeech() {
		// Clearing mTts in finally leaves it absent even if shutdown throws, which lets the test
		// button build a fresh engine.
		if (mTts != null) {
			try {
				mTts.shutdown();
			} finally {
				mTts = null;
			}
		}
	}

	/**
	 * 待機ダイアログ表示
	 */
	private void setWait(String message) {
		// Only one dialog at a time; a second call while one is showing keeps the first message.
		if (mWaitDialog == null) {
			mWaitDialog = new ProgressDialog(this);
			mWaitDialog.setMessage(message);
			mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mWaitDialog.setCancelable(true);
			mWaitDialog.setCanceledOnTouchOutside(false);
			// Cancelling with back (outside touches are ignored) clears the field and finishes the
			// activity, so onDestroy then finds no dialog and shuts the engine down.
			mWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					try {
						mWaitDialog.dismiss();
					} finally {
						mWaitDialog = null;
					}
					//アクティビティ終了
					finish();
				}
			});
			mWaitDialog.show();
		}
	}
}
