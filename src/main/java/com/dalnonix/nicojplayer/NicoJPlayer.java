/*
 * Shows a live program's comments full screen and in a scrolling list, and lets the user post
 * comments and block words or user ids. onCreate takes a ch or lv id from the launching URI and
 * starts GetFLVTask, which loads the program page through NicoLiveHTML and opens its websocket in
 * the background. The task's callbacks and the UI talk only through the handler's messages. Those
 * messages drive a 10 ms redraw loop of MessageView, a 500 ms loop that moves due comments into
 * the list and speech, the auto-hide timer and the error dialogs. The nested ParseGetAPIBase
 * classes fetch a key=value API response into a map.
 */
package com.dalnonix.nicojplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnonix.nicojplayer.util.CommentViewArrayAdapter;
import com.dalnonix.nicojplayer.util.CommentViewArrayItem;
import com.dalnonix.nicojplayer.util.Util;
import com.dalnonix.nicojplayer.util.nicolive.NicoLiveHTML;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nicolib.util.Http;

import okhttp3.Response;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Serves as its own Handler.Callback, so every message posted to mHandler, from any thread, is
 * handled here on the main thread.
 */
public class NicoJPlayer extends FragmentActivity implements MessageView.Callback, Handler.Callback {
	private static final int MSG_ID_MESSAGE_DRAW_MESSAGE = 0;

	private static final int MSG_ID_MESSAGE_ADDED_MESSAGE = 1;

	private static final int MSG_ID_MESSAGE_OCCURRED_ERROR = 2;

	private static final int MSG_ID_MESSAGE_OCCURRED_FINISH = 3;

	private static final int MSG_ID_ACTION_AUTO_SCROLL = 5;

	private MessageView mMessageView;

	/** context menu 選択時にど、のコメントにカーソルがあるかを保持する。*/
	private CommentViewArrayItem mCommentViewArrayItem;

	/**
	 * Holds the comments waiting to be drawn or listed. It is shared by drawMessageView and
	 * setCommentList, and nulled in onDestroy.
	 */
	private MessageChatController mMessageChatController = new MessageChatController();

	/**
	 * Set by GetFLVTask on its background thread and read on the main thread. It stays null until
	 * the task has created it, and is closed and nulled again on destroy.
	 */
	NicoLiveHTML nicoLiveHTML;

	private GetFLVTask mGetFLVTask;

	/** 経過時間計算の元になるスタート時間。 */
	private long mStartTime;

	private DisplayMetrics mMetrics = new DisplayMetrics();

	private CheckBox mCheck184;

	private Button mButtonSend;

	private EditText mTextSendCommand;

	private EditText mTextSendComment;
	
	private ListView mCommentListView;
	
	/**
	 * Placeholder only: onCreateView replaces it with a CommentViewArrayAdapter over mItems before
	 * the list gets an adapter.
	 */
	private BaseAdapter mAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mCommentListView.getChildAt(position);
		}

		@Override
		public long getItemId(int position) {
			return mCommentListView.getChildAt(position).getId();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public int getCount() {
			return mItems.size();
		}	
	};
	
	/**
	 * Backing list for the comment ListView, capped at 300 entries by setCommentList. NG
	 * registration rewrites entries in place.
	 */
	private List<CommentViewArrayItem> mItems = new ArrayList<CommentViewArrayItem>();
	private ImageButton mButtonScreenOrientation;
	private TextToSpeech mTts;
	private ImageButton mButtonSpeech;
	private View mControlsView;
	private View mDummyView;
	private TextView mTextPlayerInfo;
	/**
	 * Height of the send-controls spacer as set in the layout, kept so it can be restored after
	 * the spacer is collapsed to 0.
	 */
	private int mDummyViewHeight;
	private int mLastOrientation;
	private PowerManager.WakeLock mWakeLock;
	private boolean mWakeLockEnable = false;
	/**
	 * True while the list shows its last row. The scroll listener keeps it current, and only then
	 * do new comments jump the list to the end.
	 */
	private boolean mAutoScroll = true;
	private boolean mSpeech = false;

	private static final String WAKELOCK_TAG_SUFFIX = "WakeLock" ;
	
	private HandlerWrapper mHandler = new HandlerWrapper(this);

	@SuppressLint("InlinedApi")
	@Override
	public boolean handleMessage(Message msg) {
		// Some cases use bare numbers rather than constants: 4 hides the bars and buttons, 13
		// registers NG data, 16 and 17 report a comment send, and 35 refreshes the list.
		switch (msg.what) {
		case MSG_ID_MESSAGE_DRAW_MESSAGE:
			if (isFinishing() == false) {
				mMessageView.invalidate();
				// Each draw schedules the next one 10 ms later. The loop runs until the activity is
				// finishing.
				mHandler.sendEmptyMessageDelayed(MSG_ID_MESSAGE_DRAW_MESSAGE, 10);
			}
			break;
		case MSG_ID_MESSAGE_ADDED_MESSAGE:
			// Starts the draw loop only if no draw is already queued, so a burst of new comments
			// still leaves a single 10 ms loop running.
			if (!mHandler.hasMessages(MSG_ID_MESSAGE_DRAW_MESSAGE)) {
				mHandler.sendEmptyMessageDelayed(MSG_ID_MESSAGE_DRAW_MESSAGE, 10);
			}
			break;
		case MSG_ID_MESSAGE_OCCURRED_ERROR:
			// For both error and disconnect, the wake lock is released first. If the dialog cannot
			// be shown, a toast appears and the activity finishes.
			stopWakeLock();
			try {
				Util.showErrorDialog(NicoJPlayer.this, getString(R.string.message_fail_comment_server_connect) + "\n[" + msg.obj + "]", true);
			} catch (Exception e) {
				Toast.makeText(NicoJPlayer.this, getString(R.string.message_fail_comment_server_connect) + "\n[" + msg.obj + "]", Toast.LENGTH_LONG).show();
				finish();
			}
			break;
		case MSG_ID_MESSAGE_OCCURRED_FINISH:
			stopWakeLock();
			try {
				Util.showErrorDialog(NicoJPlayer.this, R.string.message_comment_server_disconnect, true);
			} catch (Exception e) {
				Toast.makeText(NicoJPlayer.this, R.string.message_comment_server_disconnect, Toast.LENGTH_LONG).show();
				finish();
			}
			break;
		// arg1 is matched against the same context-menu ids that onContextItemSelected hands to
		// the dialog with setArg1, and obj holds the word or user id to register. A duplicate only
		// shows a toast. Otherwise the entry is saved and matching rows already in the list are
		// masked.
		case 13:
			switch (msg.arg1) {
			case R.string.context_menu_ng_word:
				NgWordRegistry ngWordRegistry = nicoLiveHTML.getNgWordRegistry();
				if (ngWordRegistry.checkDuplicateData(msg.obj.toString())) {
					Toast.makeText(NicoJPlayer.this, R.string.message_duplicate_data, Toast.LENGTH_LONG).show();
				} else {
					ngWordRegistry.addData(msg.obj.toString());
					ngWordRegistry.save();
					for (CommentViewArrayItem item:mItems) {
						if (item.getText().contains(msg.obj.toString())) {
							item.setNgType(1);
							// Matching is by substring, so every listed comment containing the
							// new word is masked, not just the selected one.
							item.setColor(Color.RED);
							item.setText(getString(R.string.ng_comment) + "（" + getString(R.string.pref_title_ng_word) + "）");
						}
					}
					mAdapter.notifyDataSetChanged();
				}
				break;
			case R.string.context_menu_ng_id:
				NgIdRegistry ngIdRegistry = nicoLiveHTML.getNgIdRegistry();
				if (ngIdRegistry.checkDuplicateData(msg.obj.toString())) {
					Toast.makeText(NicoJPlayer.this, R.string.message_duplicate_data, Toast.LENGTH_LONG).show();
				} else {
					ngIdRegistry.addData(msg.obj.toString());
					ngIdRegistry.save();
					for (CommentViewArrayItem item:mItems) {
						// Ids also match by substring, so a user id that contains the registered
						// id is masked too.
						if (item.getUserId().contains(msg.obj.toString())) {
							item.setNgType(2);
							item.setColor(Color.RED);
							item.setText(getString(R.string.ng_comment) + "（" + getString(R.string.pref_title_ng_id) + "）");
						}
					}
					mAdapter.notifyDataSetChanged();
				}
				break;
			}
			break;
		case 35:
			// Refresh loop, first posted by onPostExecute after 1000 ms. From then on it reposts
			// itself every 500 ms.
			setCommentList();
			mHandler.sendEmptyMessageDelayed(35,500);
			break;
		case 16:
			// A successful send clears the input and re-enables every send control.
			mTextSendComment.setText("");
			mTextSendComment.setEnabled(true);
			mTextSendCommand.setEnabled(true);
			mCheck184.setEnabled(true);
			mButtonSend.setEnabled(true);
			break;
		case 17:
			Util.showErrorToast(NicoJPlayer.this, getString(R.string.message_comment_send_error) + "\n[" + msg.obj + "]");
			mTextSendComment.setEnabled(true);
			mTextSendCommand.setEnabled(true);
			mCheck184.setEnabled(true);
			mButtonSend.setEnabled(true);
			break;
		case 4:
	    	// Dim the system bars and hide the buttons
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        	mMessageView.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
	        }
			mButtonScreenOrientation.setVisibility(View.GONE);
			mButtonSpeech.setVisibility(View.GONE);
			break;
		case MSG_ID_ACTION_AUTO_SCROLL:
	    	// Selecting the position equal to the count moves the list to its last row.
	    	mCommentListView.setSelection(mCommentListView.getCount());
	    	mAutoScroll = true;
	    	break;
			
		}
		return true;
	}

	@SuppressLint("InlinedApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The chat controller must be reset before its settings are applied and before the view
		// starts drawing.
		mMessageChatController.resetMessageDataChats(null);
		mMessageChatController.setAntiAlias(true);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The font sizes are stored as strings and parsed here, so a value that is not a number
		// throws NumberFormatException out of onCreate.
		int fontSizeBig = Integer.parseInt(pref.getString("comment_font_size_big", "32"));
		int fontSizeMedium = Integer.parseInt(pref.getString("comment_font_size_medium", "24"));
		int fontSizeSmall = Integer.parseInt(pref.getString("comment_font_size_small", "16"));
		ComApplication.setFontSizeBig(fontSizeBig);
		ComApplication.setFontSizeMedium(fontSizeMedium);
		ComApplication.setFontSizeSmall(fontSizeSmall);

		int commentSpeed = pref.getInt("comment_speed", 280);
		// The speed setting is offset by 100 before it is stored, so the default 280 becomes 380.
		ComApplication.setCommentSpeed(100+commentSpeed);
		mMessageChatController.setCommentShift(Integer.parseInt(pref.getString("comment_shift", "0")));
		mMessageChatController.setMaxDispCount(Integer.parseInt(pref.getString("comment_max_disp_count", "30")));

		// Mode 1 asks for landscape and 2 for portrait. Any other value toggles the orientation,
		// as switchScreenOrientation shows.
		int screenOrientation = Integer.parseInt(pref.getString("player_screen_orientation", "1"));
		switchScreenOrientation(screenOrientation);
		
		Configuration config = getResources().getConfiguration();
		// Captured before onCreateView, which reads it to decide which views start visible.
		mLastOrientation = config.orientation;

		onCreateView();
		
		PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		// With reference counting off, one release frees the lock however many times it was
		// acquired. startWakeLock and stopWakeLock also check isHeld.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getSimpleName() + WAKELOCK_TAG_SUFFIX);
		mWakeLock.setReferenceCounted(false);
		
		Intent intent = getIntent();

		mGetFLVTask = new GetFLVTask();

		// intent data から、http://jk.nicovideo.jp/watch/ch2646436 の形に指定が来てる
		String path = intent.getData().getPath();
		
		Matcher m = Pattern.compile("(ch|lv)[0-9]+").matcher(path);
		if (m.find() == false) {
			finish();
		} else {
			String urlPath = m.group();
			mGetFLVTask.executeWrapper(urlPath);
	        // Show the system bars and hide them again after a delay.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	            mMessageView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);	        	
	        	mMessageView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {				
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						// Whenever the bars become visible again, the auto-hide timer is restarted
						// for 5 seconds.
						if((visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) == 0) {
							delayedHide(5000);
						}
					}
				});
	        }
			// Zero point of vpos. Both drawing and the list refresh measure elapsed time from here
			// in 10 ms units.
			mStartTime = SystemClock.elapsedRealtime();
		}
	}

	@SuppressLint("InlinedApi") private void onCreateView() {
        setContentView(R.layout.activity_player);

        mTextPlayerInfo = (TextView)findViewById(R.id.player_textview);
		// The program info line shows only in portrait at first. Its visibility later acts as the
		// state flag for the tap toggle.
		if (mLastOrientation != Configuration.ORIENTATION_PORTRAIT) {
			mTextPlayerInfo.setVisibility(View.GONE);			
		}

        mMessageView = (MessageView)findViewById(R.id.message_view);
		mMessageView.setCallback(this);
        mMessageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Taps cycle the overlay through states. With the info line hidden, it shows the
				// info and buttons, plus the list in portrait. With the info shown and no user
				// session, it hides everything, since posting is impossible. With the info shown
				// and a session, it shows the send controls, or hides all of it together with the
				// keyboard if they are already shown.
				ViewGroup.LayoutParams params = mDummyView.getLayoutParams();
				if (mTextPlayerInfo.getVisibility()==View.VISIBLE) {
					if (Http.getUserSession() == null)
					{
						mControlsView.setVisibility(View.GONE);
						mCommentListView.setVisibility(View.GONE);
						mTextPlayerInfo.setVisibility(View.GONE);
						mButtonScreenOrientation.setVisibility(View.GONE);
						mButtonSpeech.setVisibility(View.GONE);
						params.height = 0;
				        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				        	mMessageView.setSystemUiVisibility(View.STATUS_BAR_VISIBLE);
				        }					
					} else if (mControlsView.getVisibility() == View.VISIBLE) {
						mControlsView.setVisibility(View.GONE);
						mCommentListView.setVisibility(View.GONE);
						mTextPlayerInfo.setVisibility(View.GONE);
						mButtonScreenOrientation.setVisibility(View.GONE);
						mButtonSpeech.setVisibility(View.GONE);
						params.height = 0;
				        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				        	mMessageView.setSystemUiVisibility(View.STATUS_BAR_VISIBLE);
				        }

				        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				        inputMethodManager.hideSoftInputFromWindow(mTextSendComment.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				        inputMethodManager.hideSoftInputFromWindow(mTextSendCommand.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						
						
					} else {
						mControlsView.setVisibility(View.VISIBLE);
						mButtonScreenOrientation.setVisibility(View.VISIBLE);
						mButtonSpeech.setVisibility(View.VISIBLE);
						// Restoring the spacer's layout height makes room for the send controls.
						// The collapsing branches set it back to 0.
						params.height = mDummyViewHeight;
				        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				        	mMessageView.setSystemUiVisibility(View.STATUS_BAR_VISIBLE);
				        }
						delayedHide(5000);
				    	// 自動スクロール中なら末尾までスクロールする
						if (mAutoScroll) {
							// Refreshes the adapter before the scroll message, so the jump lands
							// on the newest row.
							mAdapter.notifyDataSetChanged();	
							Message msg = mHandler.obtainMessage(MSG_ID_ACTION_AUTO_SCROLL);
							mHandler.sendMessage(msg);
						}
					}
				} else {
					if (mLastOrientation == Configuration.ORIENTATION_PORTRAIT) {
						mCommentListView.setVisibility(View.VISIBLE);
						Message msg = mHandler.obtainMessage(MSG_ID_ACTION_AUTO_SCROLL);
						mHandler.sendMessage(msg);				
					} else {
						mCommentListView.setVisibility(View.GONE);
					}
					mTextPlayerInfo.setVisibility(View.VISIBLE);
					mButtonScreenOrientation.setVisibility(View.VISIBLE);
					mButtonSpeech.setVisibility(View.VISIBLE);
			        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			        	mMessageView.setSystemUiVisibility(View.STATUS_BAR_VISIBLE);
			        }
					delayedHide(5000);
				}
			}
		});
        
        // Runs before mCommentListView is looked up, which is why updateMessageViewSize checks it
        // for null.
        updateMessageViewSize(mLastOrientation);

    	mCommentListView = (ListView)findViewById(R.id.comment_list_view);
		if (mLastOrientation == Configuration.ORIENTATION_PORTRAIT) {
			mCommentListView.setVisibility(View.VISIBLE);
		}
	    mCommentListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
		    	
				// 最後まで読み込んでいれば、自動スクロールする
				if (totalItemCount != 0 && totalItemCount == firstVisibleItem + visibleItemCount) {
			    	mAutoScroll = true;
				} else {
					// 途中なら自動スクロールを停止する
					mAutoScroll = false;
				}   
			}
		});
	    mCommentListView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> lv, View item, int position, long id) {
				// NG などの非表示コメントではコンテキストメニューを出さない
				CommentViewArrayItem clickedItem = mItems.get(position);
				if (clickedItem.getNgType()==0) {
					item.showContextMenu();
				}
			}
		});
		mAdapter = new CommentViewArrayAdapter(this, R.layout.comment_view, mItems );
		mCommentListView.setAdapter(mAdapter);
		// long press したら、context menuを表示する
		registerForContextMenu(mCommentListView);      

			
		mButtonScreenOrientation = (ImageButton) findViewById(R.id.button_screen_orientation);
		if (mButtonScreenOrientation != null) {
			mButtonScreenOrientation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switchScreenOrientation(-1);
					delayedHide(5000);
				}
			});
		}
		
		mButtonSpeech = (ImageButton) findViewById(R.id.button_speech);
		if (mButtonSpeech != null) {
			mButtonSpeech.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mSpeech) {
						mButtonSpeech.setImageDrawable(getResources().getDrawable(R.drawable.ic_jog_dial_sound_off));
						mSpeech = false;
						StopTextToSpeech();
					} else {
						mButtonSpeech.setImageDrawable(getResources().getDrawable(R.drawable.ic_jog_dial_sound_on));
						mSpeech = true;
						StartTextToSpeech();
					}
					delayedHide(5000);
				}
			});
		}
		
		mControlsView = findViewById(R.id.fullscreen_content_controls);
		mControlsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
		mControlsView.setVisibility(View.GONE);
		
		mDummyView = findViewById(R.id.dummy_view);
		// The spacer starts collapsed. Its designed height is kept for when the send controls
		// open.
		ViewGroup.LayoutParams params = mDummyView.getLayoutParams();
		mDummyViewHeight = params.height;
		params.height = 0;
		
		mTextSendComment = (EditText)findViewById(R.id.text_comment_send);
		mTextSendCommand = (EditText)findViewById(R.id.text_comand_send);
		mCheck184 = (CheckBox)findViewById(R.id.checkbox_184);
		
		mButtonSend = (Button)findViewById(R.id.button_send);
		mButtonSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				String comment = mTextSendComment.getText().toString().trim();
				
				if (TextUtils.isEmpty(comment)) {
					Toast.makeText(getApplicationContext(), R.string.description_comment_send, Toast.LENGTH_LONG).show();
				} else if (TextUtils.isEmpty(comment)){
					Toast.makeText(getApplicationContext(), R.string.description_comment_send, Toast.LENGTH_LONG).show();					
				} else {
					
					// The command line is lowercased and split on spaces into the comment's color,
					// size and position.
					String command = mTextSendCommand.getText().toString().trim().toLowerCase();
					
					String color = "white";
					
					String[] mails = command.split(" ");
					
					// Tokens are read in order, so a later color token overrides an earlier one. A
					// token starting with '#' takes the rest of the token as the color.
					for(String s: mails){
						if (s.startsWith("#")){
							if (s.length() < 1) continue;
							
							try {
								color = s.substring(1);
							} catch (NumberFormatException e){

							}
						} else {
							// Within one token every check runs, so the longer names come last and
							// win. "marineblue" first matches "blue", then sets "marineblue".
							// "truered" likewise overrides "red".
							if (s.contains("white")){
								color = "white"; // no break
							}
							
							if (s.contains("red")){
								color = "red"; // no break
							}
							
							if (s.contains("pink")){
								color = "pink"; // no break
							}
							if (s.contains("orange")){
								color = "orange"; // no break
							}
							if (s.contains("yellow")){
								color = "yellow"; // no break
							}
							if (s.contains("green")){
								color = "green"; // no break
							}
							if (s.contains("cyan")){
								color = "cyan"; // no break
							}
							if (s.contains("blue")){
								color = "blue"; // no break
							}
							if (s.contains("purple")){
								color = "purple"; // no break
							}
							if (s.equals("black")){
								color = "black"; // no break
							}

							if (s.contains("truered")){
								color = "truered"; // no break
							}
							if (s.contains("passionorange")){
								color = "passionorange"; // no break
							}
							if (s.contains("madyellow")){
								color = "madyellow"; // no break
							}
							if (s.contains("elementalgreen")){
								color = "elementalgreen"; // no break
							}
							if (s.contains("marineblue")){
								color = "marineblue"; // no break
							}
							if (s.contains("nobleviolet")){
								color = "nobleviolet"; // no break
							}
						}
					}

					String size = "medium";
					
					// Size is matched anywhere in the whole command, and big wins over small if
					// both appear.
					if (command.contains("big")) {
						size = "big";
					} else if (command.contains("small")) {
						size = "small";					
					}

					String position = "naka";
					
					// ue is matched as a whole token, since blue and truered contain it too.
					if (Arrays.asList(mails).contains("ue")) {
						position = "ue";
					} else if (command.contains("shita")) {
						position = "shita";					
					}

					try {
						// Runs on the click thread. On success, message 16 clears the input. On an
						// exception only a toast is shown, and the text is kept.
						nicoLiveHTML.sendPOSTWebSocketComment(comment, color, size, position, mCheck184.isChecked());
						if (mHandler != null) {
							mHandler.sendEmptyMessage(16);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), "2131165482\n[" + e.getMessage() + "]", Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}
	
	private void StartTextToSpeech() {
		// Creates the engine only while speech is switched on. onResume calls this again, so
		// speech that was on comes back after a pause.
		if (mSpeech) {
			
			mTts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
				
				@Override
				public void onInit(int status) {

					if (TextToSpeech.SUCCESS == status) {
						try {
							Locale locale = Locale.JAPANESE;
							// Japanese must be at least available, or the branch falls through and
							// speech is switched off.
							if (mTts.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE) {
								mTts.setLanguage(locale);
								//対応言語があれば言語・地域を指定
								SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
								// The settings are stored in tenths: the default rate 15 gives
								// 1.5x and the pitch 10 gives 1.0.
								float speechRate = pref.getInt("speech_rate", 15)/10.0F;
								mTts.setSpeechRate(speechRate);
								float speechPitch = pref.getInt("speech_pitch", 10)/10.0F;
								mTts.setPitch(speechPitch);
								return;
							}
						} catch (Exception e) {							
						}
					}
					// 失敗時は、OFFにしてしまう
					mSpeech = false;
					StopTextToSpeech();
					mButtonSpeech.setImageDrawable(getResources().getDrawable(R.drawable.ic_jog_dial_sound_off));
					Toast.makeText(getApplicationContext(), R.string.message_fail_speech, Toast.LENGTH_LONG).show();
				}
			});
		}					
	}
	
	private void StopTextToSpeech() {
		if(mTts != null) {
		    try {
		        mTts.shutdown();
		    } finally {
		        // Cleared in finally, so even if shutdown throws, a later StartTextToSpeech builds
		        // a fresh engine.
		        mTts = null;
		    }
		}					
	}
	
	@Override
	protected void onResume() {
		// mWakeLockEnable is only set from preferences in onPostExecute, so before the program has
		// loaded no lock is taken here.
		if(mWakeLockEnable) {
			startWakeLock();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if ((mMessageView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE) == 0) {
				delayedHide(5000);
			}
		}
		StartTextToSpeech();
		super.onResume();
    }

	@Override
	protected void onPause() {
		stopWakeLock();
		// Releasing the lock and the speech engine on pause means neither keeps running in the
		// background.
		StopTextToSpeech();
		super.onPause();
    }

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Each field is nulled after cleanup. A null mHandler is the signal that stops
			// GetFLVTask callbacks and onPostExecute from touching the activity.
			if (mMessageChatController != null) {
				mMessageChatController.allClearMessageData();
				mMessageChatController = null;
			}
			if (mItems != null) {
				mItems.clear();
				mItems = null;
			}
			if (mMessageView != null) {
				mMessageView.setCallback(null);
				mMessageView = null;
			}
			if (nicoLiveHTML != null) {
				nicoLiveHTML.close();
				nicoLiveHTML = null;
			}
			mHandler.release();
			mHandler = null;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// 向きが変わったときだけメッセージビューのサイズを更新する
		if (mLastOrientation != newConfig.orientation)
		{
			updateMessageViewSize(newConfig.orientation);
			mLastOrientation = newConfig.orientation;
		}
	}
		
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
	    // 選択されたContextMenuItemの判別
	    switch (id) {
	    case R.string.context_menu_ng_word:
	    	// Registration is refused once the registry holds the integer resource pref_max_ng
	    	// entries. Otherwise a dialog is opened that reports back through mHandler as message
	    	// 13.
	    	if (nicoLiveHTML.getNgWordRegistry().getSize() >= getResources().getInteger(R.integer.pref_max_ng)) {
	    		Toast.makeText(getApplicationContext(), R.string.message_max_data, Toast.LENGTH_LONG).show();
	    	} else {
		    	SettingDialogFragment settingDialogFragment = new SettingDialogFragment();
		    	settingDialogFragment.setHandler(mHandler);
		    	// mCommentViewArrayItem was captured by onCreateContextMenu for the row that
		    	// opened this menu.
		    	settingDialogFragment.setText1(mCommentViewArrayItem.getText());
		    	settingDialogFragment.setArg1(id);
		    	settingDialogFragment.show(getSupportFragmentManager(), String.valueOf(3));
	    	}
	    	break;
	    case R.string.context_menu_ng_id:
	    	if (nicoLiveHTML.getNgIdRegistry().getSize() >= getResources().getInteger(R.integer.pref_max_ng)) {
	    		Toast.makeText(getApplicationContext(), R.string.message_max_data, Toast.LENGTH_LONG).show();
	    	} else {
		    	SettingDialogFragment settingDialogFragment = new SettingDialogFragment();
		    	settingDialogFragment.setHandler(mHandler);
		    	settingDialogFragment.setText1(mCommentViewArrayItem.getUserId());
		    	settingDialogFragment.setArg1(id);
		    	settingDialogFragment.show(getSupportFragmentManager(), String.valueOf(1));
	    	}
	    	break;
	    default:
	    	break;
	    }
	    return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
	    ListView listView = (ListView)v;
	    mCommentViewArrayItem = (CommentViewArrayItem)listView.getItemAtPosition(info.position);
	    // String resource ids serve as menu item ids, titles and, later, as the arg1 the dialog
	    // returns.
	    menu.add(Menu.NONE, R.string.context_menu_ng_word, Menu.NONE, getString(R.string.context_menu_ng_word));
	    // Blocking by id is offered only when the comment carries a user id.
	    if (!TextUtils.isEmpty(mCommentViewArrayItem.getUserId())) {
		    menu.add(Menu.NONE, R.string.context_menu_ng_id, Menu.NONE, getString(R.string.context_menu_ng_id));
	    }
	}

	private void delayedHide(int delayMillis) {
		// Removing any pending hide first restarts the countdown instead of stacking timers.
		mHandler.removeMessages(4);
		mHandler.sendEmptyMessageDelayed(4, delayMillis);
	}

	@SuppressLint("InlinedApi") private void switchScreenOrientation(int mode) {
		// Before Gingerbread the sensor-based orientations are not used. Otherwise each mode maps
		// the same way onto the sensor variants.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			switch (mode) {
			case 1:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case 2:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			default:
				if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				break;			
			}
		} else {
			switch (mode) {
			case 1:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				break;
			case 2:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				break;
			default:
				// The toggle checks only for portrait: from sensor portrait it goes to sensor
				// landscape, and from any other state, including unspecified, it goes to portrait.
				if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				}
				break;			
			}			
		}
	}
	
	private void updateMessageViewSize(int orientation) {

		// The controller is told the orientation before the view is resized, so it can lay out
		// comments for it.
		mMessageChatController.setOrientation(orientation);

		ViewGroup.LayoutParams params = mMessageView.getLayoutParams();

		if (orientation==Configuration.ORIENTATION_PORTRAIT) {
			
			// 4:3
			getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
			params.width = mMetrics.widthPixels;
			// Portrait uses a 4:3 box, with height computed as 3w/4 rounded up: w=1080 gives 810,
			// and w=481 gives 361.
			params.height = ((params.width * 3) + 3) / 4;
			
			// コメントリストのサイズ再調整
			if (mCommentListView != null) {
				// A visible info line means the overlay is open, so the list, which is portrait
				// only, is shown again after rotating back.
				if (mTextPlayerInfo.getVisibility()==View.VISIBLE)
					mCommentListView.setVisibility(View.VISIBLE);
				if (mCommentListView.getVisibility() == View.VISIBLE) {
					mAdapter.notifyDataSetChanged();	
					Message msg = mHandler.obtainMessage(MSG_ID_ACTION_AUTO_SCROLL);
					mHandler.sendMessage(msg);
				}
			}

			// タイトル関係
			if (mTextPlayerInfo != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Moves the info line down by half the player's height, 405 px for a 1080 px wide
				// screen.
				mTextPlayerInfo.setTranslationY(params.height / 2.0f);
			}
		} else {
			// landscape

			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;

			// タイトル関係
			if (mTextPlayerInfo != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mTextPlayerInfo.setTranslationY(params.height / 2.0f);
			}
		}
		mMessageView.requestLayout();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	@Override
	public void drawMessageView(MessageView view, Canvas canvas) {

		int viewWidth = view.getWidth();
		int viewHeight = view.getHeight();
		long currentTime = SystemClock.elapsedRealtime();
		// vpos counts hundredths of a second since mStartTime: 2.5 s elapsed gives 250.
		int vpos = (int)(currentTime - mStartTime) / 10;

		mMessageChatController.drawMessageForLive(canvas, vpos, viewWidth, viewHeight, false, nicoLiveHTML);
	}

	private class GetFLVTask extends AsyncTask<String, Void, Boolean> {

		public void executeWrapper(String urlPath) {
			super.execute(urlPath);
		}

		@Override
		protected Boolean doInBackground(String... args) {
			try {
				String urlPath = args[0];
				nicoLiveHTML = new NicoLiveHTML();
				nicoLiveHTML.setEventListener(new NicoLiveHTML.EventListener() {
					@Override
					public void onOccurredError(String message) {
						// These callbacks can arrive after onDestroy, so each checks mHandler and
						// only posts a message, leaving all UI work to the main thread.
						if (mHandler != null) {
							Message msg = mHandler.obtainMessage(MSG_ID_MESSAGE_OCCURRED_ERROR, "server error : " + message);
							mHandler.sendMessage(msg);
						}
					}
					@Override
					public void onAddedMessage() {
						if (mHandler != null) {
							mHandler.sendEmptyMessage(MSG_ID_MESSAGE_ADDED_MESSAGE);
						}
					}
				});
				Response response = nicoLiveHTML.getNicoLiveHTML(urlPath, Http.getUserSession());
				JSONObject json = nicoLiveHTML.nicoLiveHTMLtoJSONObject(response.body().string());
				nicoLiveHTML.initNicoLiveData(json);
				nicoLiveHTML.connectWebSocket(json);
				return true;
			}
			catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// After onDestroy the handler is null: what the task opened meanwhile is closed, and
			// nothing more is set up.
			if (mHandler == null) {
				if (nicoLiveHTML != null) {
					nicoLiveHTML.close();
					nicoLiveHTML = null;
				}
				return;
			}
			if (success == false) {
				Message msg = mHandler.obtainMessage(MSG_ID_MESSAGE_OCCURRED_ERROR, "server error");
				mHandler.sendMessage(msg);
			} else {
				try {
					// ng word 設定
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					NgIdRegistry ngIdRegistry = NgIdRegistry.getInstance(NicoJPlayer.this);
					NgWordRegistry ngWordRegistry = NgWordRegistry.getInstance(NicoJPlayer.this);
					NgCommandRegistry ngCommandRegistry = NgCommandRegistry.getInstance(NicoJPlayer.this);
					ngIdRegistry.setAutoAdd(pref.getBoolean("ng_id_auto_add", false));
					boolean disableCommand = pref.getBoolean("disable_command", false);
					// Parsed from a string setting: a non-numeric value throws and is shown
					// through the error message.
					int ngWordLength = Integer.parseInt(pref.getString("ng_word_length", "30"));

					boolean aaOptimisation = pref.getBoolean("aa_optimisation", false);
					// The typeface is used only if the font file has been placed in the app's
					// files directory. Without it, drawing keeps the default font.
					if (aaOptimisation) {
						try {
							String path = getFilesDir().getAbsolutePath() + "/mspgothic.ttf";
				    		File file = new File(path);
				    		if (file.exists()) {
				    			Typeface typeface = Typeface.createFromFile(path);
				    			if (typeface != null){
				    				mMessageChatController.setTypeface(typeface);
				    			}
				    		}	        			
		                } catch (Exception e) {
		                	e.printStackTrace();
		            	}
					}

					boolean ngWordLengthAA = pref.getBoolean("ng_word_length_aa", true);

					boolean lawnMowersEnable = pref.getBoolean("enable_lawn_mowers", false);
					String lawnMowersString = pref.getString("lawn_mowers_string", "w");

					mWakeLockEnable = pref.getBoolean("wake_lock_enable", true);

					int brightness = Integer.parseInt(pref.getString("player_brightness", "0"));
					// 0 leaves the system brightness alone, and a percentage otherwise sets the
					// window's brightness: 75 gives 0.75.
					if (brightness > 0) {
						try {
							WindowManager.LayoutParams lp = getWindow().getAttributes();
							lp.screenBrightness = (float)brightness/100;
							getWindow().setAttributes(lp);
						} catch (Exception e) {							
						}
					}

					nicoLiveHTML.setNgIdRegistry(ngIdRegistry);
					nicoLiveHTML.setNgWordRegistry(ngWordRegistry);

					nicoLiveHTML.setNgCommandRegistry(ngCommandRegistry);
					nicoLiveHTML.setDisableCommand(disableCommand);

					nicoLiveHTML.setNgWordLength(ngWordLength);
					nicoLiveHTML.setNgWordLengthAA(ngWordLengthAA);
					nicoLiveHTML.setLawnMowersEnable(lawnMowersEnable);
					nicoLiveHTML.setLawnMowersString(lawnMowersString);

					if (mWakeLockEnable) {
						startWakeLock();
					}

					String info = nicoLiveHTML.getProgramTitle();
					if (info!=null) {
						mTextPlayerInfo.setText(info);
					}
					// Starts the 500 ms list refresh loop one second after setup.
					mHandler.sendEmptyMessageDelayed(35, 1000);
				} catch (Exception e) {
					if (mHandler != null) {
						Message msg = mHandler.obtainMessage(MSG_ID_MESSAGE_OCCURRED_ERROR, e.getMessage());
						mHandler.sendMessage(msg);
					}
				}
			}
		}	
	}
	
	private void startWakeLock() {
		if(!mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}		
	}
	 
	public void stopWakeLock() {
	    if(mWakeLock.isHeld())
	    	mWakeLock.release();
	}

	private void setCommentList() {

		// Takes the comments the controller has queued for the list. Those not yet due are put
		// back at the end, and the rest move into mItems.
		List<MessageChat> chatsList = mMessageChatController.getMessageDataChatsDisp();
		if (chatsList != null && chatsList.size() > 0) {
			List<MessageChat> chatsWaitList = new ArrayList<MessageChat>();

    		for (MessageChat chat:chatsList) {
    			// Recomputed for every chat, so a comment that becomes due during the loop is
    			// still taken now.
    			int vpos = (int)(SystemClock.elapsedRealtime() - mStartTime) / 10;
    			if (chat.isDisplayedTiming(vpos) == false) {
    				chatsWaitList.add(chat);
    			} else {
	    			String comment = chat.getText();
	    			int ngType = 0;
	    			// 黒色のコメントは白で表示する
	    			int color = chat.getColor();
	    			// Black comments are listed as white, and a fixed size of 14 is passed to each
	    			// row.
	    			if (color == Color.BLACK) {
	    				color = Color.WHITE;
	    			}
    				mItems.add(new CommentViewArrayItem(comment, chat.getDate(), color, 14, chat.getPos(), chat.getUserId(), ngType));
					// Keeps at most 300 rows by dropping the oldest entry after each add.
					if (mItems.size() > 300) {
						mItems.remove(0);
					}
	    			if (mTts != null) {
		    			if (mSpeech) {
		    				// QUEUE_ADD lines each comment up behind those still being spoken.
		    				mTts.speak(Util.speechConvert(comment), TextToSpeech.QUEUE_ADD, null);
		    			}
	    			}
    			}
    		}
			// The adapter is refreshed only while the list is visible. Rows added meanwhile show
			// when the list reappears, because the tap and rotation paths call
			// notifyDataSetChanged.
			if (mCommentListView.getVisibility() == View.VISIBLE) {
				mAdapter.notifyDataSetChanged();	
				// 最後まで読み込んでいれば、自動スクロールする
		    	if (mAutoScroll) {
		    		mCommentListView.setSelection(mCommentListView.getCount());				
		    	}
			}
    		// Hands back only the not-yet-due comments, so each due comment is listed exactly
    		// once.
    		mMessageChatController.resetMessageDataChatsDisp(chatsWaitList);
		}
	}

	public static abstract class ParseGetAPIBase {
		protected HashMap<String, String> mData = new HashMap<String, String>();

		private HttpUriRequest mHttpRequest;

		/**
		 * Builds a GET for the subclass's URI with the cookie and, if given, a User-Agent. The
		 * request is kept so abort can cancel it. A non-200 reply leaves mData empty.
		 */
		protected void initialize(DefaultHttpClient httpClient, String hostname, String videoId, String cookie, String useragent) throws ClientProtocolException, IOException {
			final String uri = createUri(videoId);
			mHttpRequest = new HttpGet(uri);
			mHttpRequest.addHeader("Cookie", cookie);
			if (useragent != null) {
				mHttpRequest.setHeader("User-Agent", useragent);
			}

			String infoBody = getSingleLineDataFromAPIWithoutDecode(httpClient, hostname, mHttpRequest);
			if (infoBody != null) {
				initialize(infoBody);
			}
		}

		protected void initialize(String infoBody) {
			createHashMap(mData, infoBody);
		}

		protected abstract String createUri(String videoId);

		/**
		 * Splits "k=v&k=v" into the map, URL-decoding each side. For example "a=1&b=x%20y" gives
		 * a="1" and b="x y". If decoding fails, the raw text is kept, and a later duplicate key
		 * overwrites the earlier one.
		 */
		protected static HashMap<String, String> createHashMap(HashMap<String, String> hashmap, String body) {
			int bodyLength = body.length();

			int indexEnd, indexEqu;
			for (int i = 0; i < bodyLength; i = indexEnd + 1) {
				indexEqu = body.indexOf('=', i);
				// Parsing stops at the first position after which no '=' remains.
				if (indexEqu < 0) break;
				indexEnd = body.indexOf('&', indexEqu + 1);
				if (indexEnd < 0) {
					indexEnd = bodyLength;
				}
				String key = body.substring(i, indexEqu);
				try {
					key = URLDecoder.decode(key, "UTF-8");
				} catch(IllegalArgumentException ie){
					ie.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				String value = body.substring(indexEqu + 1, indexEnd);
				try {
					value = URLDecoder.decode(value, "UTF-8");
				} catch(IllegalArgumentException ie){
					ie.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}				

				hashmap.put(key, value);
			}

			return hashmap;
		}

		public String get(String key) {
			// Missing keys return an empty string rather than null.
			return mData.containsKey(key) ? mData.get(key) : "";
		}

		public void abort() {
			Util.abortHttpUriRequest(mHttpRequest);
		}    	

		public static String getSingleLineDataFromAPIWithoutDecode(DefaultHttpClient httpClient, String hostname, HttpUriRequest httpRequest) throws ClientProtocolException, IOException {
			String result = null;
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			StatusLine statusLine = httpResponse.getStatusLine();
			// Only a 200 reply is read. The body's lines are joined with no separator and left
			// undecoded, so createHashMap can still split on '&' before decoding.
			if (statusLine.getStatusCode() == 200) {
				HttpEntity httpEntity = httpResponse.getEntity();
				StringBuilder sb = new StringBuilder();

				LineNumberReader line = null;
				try {
					line = new LineNumberReader(new InputStreamReader(httpEntity.getContent()));
					String str;
					while ((str = line.readLine()) != null) {
						sb.append(str); // URIデコードすると& ; などをセパレータとして扱うHashMapで弾かれてしまう
					}
					result = sb.toString();                    
				} finally {                    
					if (line != null) line.close();
				}
			}

			return result;
		}
	}

	public static class ParseGetFLVJikkyo extends ParseGetAPIBase {

		public static final String HOSTNAME_JIKKYO = "jk.nicovideo.jp";
		@Override
		protected String createUri(String videoId) {
			// The video id goes into the v query parameter of the getflv API.
			return "http://jk.nicovideo.jp/api/v2/getflv" + "?v=" + videoId;
		}

		public void initialize(DefaultHttpClient httpClient, String videoId, String cookie, String useragent) throws ClientProtocolException, IOException {

			super.initialize(httpClient, HOSTNAME_JIKKYO, videoId, cookie, useragent);
		}
	}
}
