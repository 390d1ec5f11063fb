/*
 * Runs an overlay service that shows a live program's moving comments over other apps, together
 * with a comment list, a controller bar for posting and optional speech. onCreate builds four
 * overlay windows through WindowManager and wires their controls. A bound client then calls
 * setView, which takes the program id from the intent's URI and starts GetFLVTask to fetch program
 * data and open the comment connection in the background. When that succeeds, onPostExecute
 * applies NG settings, goes foreground and starts a repeating handler message that moves due
 * comments into the list. Most later work flows through handleMessage on mHandler, and onDestroy
 * removes the windows and releases the rest.
 */
package com.dalnonix.nicojplayer;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dalnonix.nicojplayer.util.CommentViewArrayAdapter;
import com.dalnonix.nicojplayer.util.CommentViewArrayItem;
import com.dalnonix.nicojplayer.util.Util;
import com.dalnonix.nicojplayer.util.nicolive.NicoLiveHTML;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nicolib.util.Http;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * Implements MessageView.Callback so the overlay's MessageView asks this service to paint
 * comments, and Handler.Callback so delayed and cross-thread events all land in handleMessage.
 */
public class NicoJPlayerService extends Service implements MessageView.Callback, Handler.Callback {

	/**
	 * Idle time before the controller bar hides itself; each delayedHide call restarts this 6000
	 * ms countdown.
	 */
	private static final int AUTO_HIDE_DELAY_MILLIS = 6000;
	
	/**
	 * Named ids 0 to 5 share handleMessage with the bare ids 13, 16, 17 and 35, so any new id must
	 * avoid all of them.
	 */
	private static final int MSG_ID_MESSAGE_DRAW_MESSAGE = 0;
    private static final int MSG_ID_MESSAGE_ADDED_MESSAGE = 1;
    private static final int MSG_ID_MESSAGE_OCCURRED_ERROR = 2;
    private static final int MSG_ID_MESSAGE_OCCURRED_FINISH = 3;
    private static final int MSG_ID_ACTION_AUTO_HIDE = 4;
    private static final int MSG_ID_ACTION_AUTO_SCROLL = 5;
    
	/**
	 * Layout of the comment drawing window; onCreate sizes it by orientation and message 35
	 * recomputes it after a rotation.
	 */
	private WindowManager.LayoutParams mParams;
	/**
	 * Layout of the comment list window, placed above the controller bar and recomputed with it on
	 * rotation.
	 */
	private WindowManager.LayoutParams mCommentParams;
	/**
	 * Layout of the controller bar along the bottom of the screen.
	 */
	private WindowManager.LayoutParams mPlayerParams;
	/**
	 * Layout of the small tab whose touch toggles the controller bar.
	 */
	private WindowManager.LayoutParams mOpenParams;
	
	/**
	 * Elapsed-realtime baseline set in setView; comment timing values are hundredths of a second
	 * counted from this moment.
	 */
	private long mStartTime;
	private View mView;
	private MessageView mMessageView;
	private View mCommentControllerView;
	private View mPlayerControllerView;
	private View mOpenControllerView;
	
	private TextToSpeech mTts;
	
	private GetFLVTask mGetFLVTask;
	/**
	 * Created by GetFLVTask on its background thread and null before that; the send button, NG
	 * handling and drawing all read it.
	 */
	NicoLiveHTML nicoLiveHTML;
	
	private MessageChatController mMessageChatController = new MessageChatController();
	private ListView mCommentListView;
	/**
	 * True while the list's last row is visible; the scroll listener keeps it current so new
	 * comments only jump the list to the bottom when the user has not scrolled up.
	 */
	private boolean mAutoScroll = true;
	/**
	 * Orientation the windows were last laid out for; message 35 compares it with the current
	 * configuration to detect a rotation.
	 */
	private int mOrientation;
	/**
	 * Portrait placement from the app_position preference: 1, 2 or 3, with any other value laid
	 * out like 2.
	 */
	private int mAppPosition = 2;
	
	private ImageButton mMinimize;
	private TextView mTextPlayerInfo;
	private EditText mTextSendCommand;
	private EditText mTextSendComment;
	private CheckBox mCheck184;
	private Button mButtonSend;
    private ToggleButton mButtonCommentList;
    private ImageButton mButtonApp;
    private ImageButton mButtonNicoJPlayer;
    private ImageButton mButtonSpeech;
    private ImageButton mButtonClose;
    /**
     * Speech switch; StartTextToSpeech creates the engine only while this is true, and a failed
     * engine start sets it back to false.
     */
    private boolean mSpeech = false;
    
	public final IBinder mBinder = new OverlayServiceBinder();
	
	/**
	 * Lets a bound client reach this service instance directly, for example to call setView.
	 */
	public class OverlayServiceBinder extends Binder {
		NicoJPlayerService getService() {
            return NicoJPlayerService.this;
        }
    }	
	
	/**
	 * Placeholder adapter; onCreate replaces it with a CommentViewArrayAdapter over mItems before
	 * attaching it to the list.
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
     * Rows shown in the comment list, oldest first and capped at 300 by setCommentList; the NG
     * handlers in handleMessage rewrite entries in place.
     */
    private List<CommentViewArrayItem> mItems = new ArrayList<CommentViewArrayItem>();
    
    /**
     * Receives every handler message; onDestroy releases it and sets it to null, which is why
     * several callers check for null first.
     */
    private HandlerWrapper mHandler = new HandlerWrapper(this);
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}	
	
	@SuppressLint("InflateParams")
	@Override
	public void onCreate() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater inflater = LayoutInflater.from(this);
		// Each view is inflated without a parent and added as its own window, so it has its own
		// LayoutParams and can be shown, hidden or moved alone.
		mView = inflater.inflate(R.layout.activity_comment_player, null);
		mCommentControllerView = inflater.inflate(R.layout.activity_comment_controller, null);
		// The comment list starts hidden and only appears while the list toggle is checked.
		mCommentControllerView.setVisibility(View.INVISIBLE);
		mPlayerControllerView = inflater.inflate(R.layout.activity_player_controller, null);
    	mOpenControllerView = inflater.inflate(R.layout.activity_open_controller, null);

    	mMessageChatController.resetMessageDataChats(null);
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	mMessageChatController.setAntiAlias(true);// TODO アンチエイリアスは固定
    	
    	// Sizes are stored as strings, so Integer.parseInt throws and onCreate fails if a value is
    	// not a whole number.
    	int comFontSizeBig = Integer.parseInt(sp.getString("comment_font_size_big", "32"));
    	int comFontSizeMedium = Integer.parseInt(sp.getString("comment_font_size_medium", "24"));
    	int comFontSizeSmall = Integer.parseInt(sp.getString("comment_font_size_small", "16"));
		ComApplication.setFontSizeBig(comFontSizeBig);
		ComApplication.setFontSizeMedium(comFontSizeMedium);
		ComApplication.setFontSizeSmall(comFontSizeSmall);

		int comSpeed = sp.getInt("comment_speed", 280);
		// The stored speed is offset by 100 before use, so the default 280 becomes 380.
		ComApplication.setCommentSpeed(comSpeed + 100);

		mMessageChatController.setCommentShift(Integer.parseInt(sp.getString("comment_shift", "0")));
		mMessageChatController.setMaxDispCount(Integer.parseInt(sp.getString("comment_max_disp_count", "30")));
		mAppPosition = Integer.parseInt(sp.getString("app_position", "2"));
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Two pixels are trimmed from each dimension; on a 1080 by 1920 screen width is 1078 and
		// height is 1918.
		int width = metrics.widthPixels - 2;
		int height = metrics.heightPixels - 2;

		// The list window leaves room for the bar: with scaledDensity 3 and height 1918, its
		// height is 1918 - 660 = 1258.
		mCommentParams = new WindowManager.LayoutParams(
			width,
			height - (int)(220 * metrics.scaledDensity),
	        android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_PHONE : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
	        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
	        PixelFormat.TRANSLUCENT);

		mCommentParams.x = 1;
		// With the same numbers y is -((1918 - 570) / 2) = -674, which moves the list window up
		// toward the top of the screen, away from the bar.
		mCommentParams.y = -((height - (int)(190 * metrics.scaledDensity)) / 2);
		mCommentParams.width = width - 30;
		mCommentParams.height = height - (int)(220 * metrics.scaledDensity);
		wm.addView(mCommentControllerView, mCommentParams);	
		
		Resources res = getResources();
		Configuration config = res.getConfiguration();
		mOrientation = config.orientation;
		// The drawing window never takes touches or focus, so taps pass through to the app
		// underneath.
		int flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		// Landscape gives the drawing window the whole trimmed screen.
		if(mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			mParams = new WindowManager.LayoutParams(
				width,
				height,
		        android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
		        flags,
		        PixelFormat.TRANSLUCENT);

			mParams.x = 1;
			mParams.y = 1;
			mParams.width = width;
			mParams.height = height;
		} else {
			// Portrait uses a 16:9 strip across the full width: 1078 * 9 / 16 = 606.375, cast to
			// 606.
			mParams = new WindowManager.LayoutParams(
				width,
				(int)((float)width * 9 / 16),
		        android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
			    flags,
			    PixelFormat.TRANSLUCENT);
			
			mParams.x = 1;
			// With width 1078, case 1 shifts the strip by -606, case 3 by +606, and 2 or any other
			// value keeps y at -1.
			switch (mAppPosition) {
			case 1:
				mParams.y = -(int)((float)width * 9 / 16);
				break;
			case 2:
				mParams.y = -1;
				break;
			case 3:
				mParams.y = (int)((float)width * 9 / 16);
				break;
			default:
				mParams.y = -1;
				break;
			}
			mParams.width = width;
			mParams.height = (int)((float)width * 9 / 16);
		}
		wm.addView(mView, mParams);	
		mMessageChatController.setOrientation(mOrientation);
		
		// The bar is 182 scaled pixels tall and sits that far above the bottom: 546 pixels at
		// scaledDensity 3, so y is 1918 - 546 = 1372.
		mPlayerParams = new WindowManager.LayoutParams(
			width,
			(int)(182 * metrics.scaledDensity),
	        android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_PHONE : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
	        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
	        PixelFormat.TRANSLUCENT);

		mPlayerParams.x = 1;
		mPlayerParams.y = height - (int)(182 * metrics.scaledDensity);
		mPlayerParams.width = width;
		mPlayerParams.height = (int)(182 * metrics.scaledDensity);
		wm.addView(mPlayerControllerView, mPlayerParams);
		
		// The tab is 90 by 15 scaled pixels, 270 by 45 at scaledDensity 3, and FLAG_NOT_FOCUSABLE
		// keeps it from taking keyboard focus.
		mOpenParams = new WindowManager.LayoutParams(
			(int)(90 * metrics.scaledDensity),
			(int)(15 * metrics.scaledDensity),
	        android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_PHONE : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
	        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
	        PixelFormat.TRANSLUCENT);
		mOpenParams.y = height;
		mOpenParams.width = (int)(90 * metrics.scaledDensity);
		mOpenParams.height = (int)(15 * metrics.scaledDensity);
		wm.addView(mOpenControllerView, mOpenParams);
		
		// Each press flips the bar: opening starts the auto-hide countdown, closing also unchecks
		// the list toggle so the list hides with it. Returning false leaves the touch unconsumed.
		mOpenControllerView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(mPlayerControllerView != null) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if(mPlayerControllerView.getVisibility() == View.VISIBLE) {
							mPlayerControllerView.setVisibility(View.INVISIBLE);
							mTextPlayerInfo.setVisibility(View.INVISIBLE);
							mButtonCommentList.setChecked(false);
						} else {
							mPlayerControllerView.setVisibility(View.VISIBLE);
							mTextPlayerInfo.setVisibility(View.VISIBLE);
							delayedHide(AUTO_HIDE_DELAY_MILLIS);	
						}
						break;

					default:
						break;
					}
				}
				return false;
			}
		});
	
		mButtonCommentList = (ToggleButton) mPlayerControllerView.findViewById(R.id.button_comment_list);
		mButtonCommentList.setChecked(false);
		// Checking shows the list, refreshes it and queues MSG_ID_ACTION_AUTO_SCROLL to jump to
		// the newest row; the pending auto-hide is removed so the bar stays up while the list is
		// open. Unchecking hides the list and restarts the countdown.
		mButtonCommentList.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					mCommentControllerView.setVisibility(View.VISIBLE);
		    		mAdapter.notifyDataSetChanged();
		    		Message message = mHandler.obtainMessage(MSG_ID_ACTION_AUTO_SCROLL);
		    		mHandler.sendMessage(message);
		    		
					mHandler.removeMessages(MSG_ID_ACTION_AUTO_HIDE);
				} else {
					mCommentControllerView.setVisibility(View.INVISIBLE);
					delayedHide(AUTO_HIDE_DELAY_MILLIS);	
				}
			}
		});	
		
		mButtonApp = (ImageButton) mPlayerControllerView.findViewById(R.id.button_app);
		if(mButtonApp != null) {
			mButtonApp.setOnClickListener(new OnClickListener() {
				@SuppressLint({ "NewApi", "InlinedApi" })
				@Override
				public void onClick(View v) {
					// The package name is read on every click, so a changed setting takes effect
					// without restarting the service.
					String pname = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("app_entry_pname", "");

					if (TextUtils.isEmpty(pname)) {
						Toast.makeText(getApplicationContext(), R.string.message_app_entry_not_set, Toast.LENGTH_LONG).show();
					} else {
						try {
					        // The settings action string is launched as an intent action instead
					        // of being looked up as a package.
					        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && "android.settings.DREAM_SETTINGS".equals(pname)) {
								Intent intentLaunch = new Intent();
								intentLaunch.setAction("android.settings.DREAM_SETTINGS");
								intentLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

								getApplicationContext().startActivity(intentLaunch);
							} else {
								PackageManager pm = getPackageManager();
								// getLaunchIntentForPackage returns null for a package without a
								// launcher entry; the exception that follows is caught below and
								// reported with the failure toast.
								Intent intentLaunch = pm.getLaunchIntentForPackage(pname);
								intentLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

								getApplicationContext().startActivity(intentLaunch);
							}
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(getApplicationContext(), R.string.message_fail_start_app, Toast.LENGTH_LONG).show();
						}
					}
					// Any button use restarts the auto-hide countdown, whether the launch worked
					// or not.
					delayedHide(AUTO_HIDE_DELAY_MILLIS);
				}
			});
		}
		
		String pname = sp.getString("app_entry_pname", "");

		// The button icon comes from the same preference at startup: a settings icon for the
		// settings action, otherwise the package's own icon; an unknown package leaves the
		// layout's icon.
		if (!TextUtils.isEmpty(pname)) {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && "android.settings.DREAM_SETTINGS".equals(pname)) {
				Resources resources = getResources();
				Drawable dr = resources.getDrawable(R.drawable.ic_settings);
				mButtonApp.setImageDrawable(dr);
			} else {
				PackageManager pm = getPackageManager();
				try {
					Drawable dr = pm.getApplicationIcon(pname);
					mButtonApp.setImageDrawable(dr);
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}	
		
		mButtonNicoJPlayer = (ImageButton) mPlayerControllerView.findViewById(R.id.button_nicojplayer);
		if(mButtonNicoJPlayer != null) {
			mButtonNicoJPlayer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intentLaunch = new Intent(getApplicationContext(), MainActivity.class);
					// CLEAR_TOP reuses an existing MainActivity instead of stacking another copy.
					intentLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

					getApplicationContext().startActivity(intentLaunch);
					delayedHide(AUTO_HIDE_DELAY_MILLIS);
				}
			});
		}		
		
		mButtonClose = (ImageButton) mPlayerControllerView.findViewById(R.id.button_close);
		if(mButtonClose != null) {
			mButtonClose.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
	    			// Hides the bar and list before stopping; removing the windows and the rest of
	    			// the cleanup happen in onDestroy.
	    			mPlayerControllerView.setVisibility(View.INVISIBLE);
	    			mTextPlayerInfo.setVisibility(View.INVISIBLE);
	    			mButtonCommentList.setChecked(false);
	    			stopService();
				}
			});
		}		
		
		mMinimize = (ImageButton) mPlayerControllerView.findViewById(R.id.button_minimize);
		if(mMinimize != null) {
			mMinimize.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
	    			mPlayerControllerView.setVisibility(View.INVISIBLE);
					mTextPlayerInfo.setVisibility(View.INVISIBLE);
	    			mButtonCommentList.setChecked(false);
				}
			});
		}		
		
		mButtonSpeech = (ImageButton) mPlayerControllerView.findViewById(R.id.button_speech);
		if(mButtonSpeech != null) {
			mButtonSpeech.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each click flips mSpeech and its icon, creating or shutting down the speech
					// engine to match.
					if(mSpeech) {
						mButtonSpeech.setImageDrawable(getResources().getDrawable(R.drawable.ic_jog_dial_sound_off));
						mSpeech = false;
						StopTextToSpeech();
					} else {
						mButtonSpeech.setImageDrawable(getResources().getDrawable(R.drawable.ic_jog_dial_sound_on));
						mSpeech = true;
						StartTextToSpeech();
					}
				}
			});
		}

		mTextSendComment = (EditText)mPlayerControllerView.findViewById(R.id.text_comment_send);
		// Tapping the comment field cancels the pending auto-hide so the bar does not vanish while
		// the user types.
		mTextSendComment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mHandler.removeMessages(MSG_ID_ACTION_AUTO_HIDE);
			}
		});
		
		mTextSendCommand = (EditText)mPlayerControllerView.findViewById(R.id.text_comand_send);
		// Same rule for the command field.
		mTextSendCommand.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mHandler.removeMessages(MSG_ID_ACTION_AUTO_HIDE);
			}
		});
		
		mCheck184 = (CheckBox)mPlayerControllerView.findViewById(R.id.checkbox_184);
		mCheck184.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				delayedHide(AUTO_HIDE_DELAY_MILLIS);
			}
		});		
		
		mButtonSend = (Button)mPlayerControllerView.findViewById(R.id.button_send);
		mButtonSend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		    	// Whitespace is trimmed first, so a comment of only spaces counts as empty and is
		    	// refused with a hint toast.
		    	String comment = mTextSendComment.getText().toString().trim();

		    	if (TextUtils.isEmpty(comment)) {
		    		Toast.makeText(getApplicationContext(), R.string.description_comment_send, Toast.LENGTH_LONG).show();
		    		return;
				}

	        	if(!TextUtils.isEmpty(comment)) {
					String strCommand = mTextSendCommand.getText().toString().trim();

					String color = "white";
					// Command tokens are split on single spaces and scanned left to right, with a
					// later token overriding an earlier one. A token starting with # passes its
					// remaining characters on as the color, so "#ff0000" gives "ff0000". Plain
					// colors match by substring but skip their premium names, so "truered" passes
					// the red branch and reaches truered; black must match exactly.
					String[] arrCommand = strCommand.split(" ");
					for (String s : arrCommand) {
						if (s.startsWith("#")) {
							if (s.length() >= 1) {
								try {
									color = s.substring(1);// TODO カラーチェック
								} catch (NumberFormatException e) {
								}
							}
						} else if(s.contains("white")) {
							color = "white";
						} else if(s.contains("red") && !s.contains("truered")) {
							color = "red";
						} else if(s.contains("pink")) {
							color = "pink";
						} else if(s.contains("orange") && !s.contains("passionorange")) {
							color = "orange";
						} else if(s.contains("yellow") && !s.contains("madyellow")) {
							color = "yellow";
						} else if(s.contains("green") && !s.contains("elementalgreen")) {
							color = "green";
						} else if(s.contains("cyan")) {
							color = "cyan";
						} else if(s.contains("blue") && !s.contains("marineblue")) {
							color = "blue";
						} else if(s.contains("purple")) {
							color = "purple";
						//プレミアムカラー
						} else if(s.equals("black")) {
							color = "black";
						} else if(s.contains("truered")) {
							color = "truered";
						} else if(s.contains("passionorange")) {
							color = "passionorange";
						} else if(s.contains("madyellow")) {
							color = "madyellow";
						} else if(s.contains("elementalgreen")) {
							color = "elementalgreen";
						} else if(s.contains("marineblue")) {
							color = "marineblue";
						} else if(s.contains("nobleviolet")) {
							color = "nobleviolet";
						}
					}

					//コメントサイズ指定
					String size = "medium";
                	// Size is searched in the whole command string. big wins over small and ue
                	// over shita. With neither present, the defaults medium and naka are used.
                	if(strCommand.contains("big")) {
                		size = "big";
                	} else if(strCommand.contains("small")) {
                		size = "small";
                	}
					
					//コメント位置指定
					String position = "naka";
                	// ue is matched as a whole token, since blue and truered contain it too.
                	if(Arrays.asList(arrCommand).contains("ue")) {
                		position = "ue";
                	} else if(strCommand.contains("shita")) {
                		position = "shita";
                	}
                	
					// 184コメント指定
					try {
						// Posting runs on the UI thread inside this click; on success message 16
						// clears the text box and restarts auto-hide, and any exception shows its
						// message in a toast.
						nicoLiveHTML.sendPOSTWebSocketComment(comment, color, size, position, mCheck184.isChecked());
						
						Handler handler = mHandler;
						if (handler != null) {
							handler.sendEmptyMessage(16);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), getString(R.string.message_comment_send_error) + "\n[" + e.getMessage() + "]", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), R.string.description_comment_send, Toast.LENGTH_LONG).show();
					return;
				}
			}
		});			

		mCommentListView = (ListView) mCommentControllerView.findViewById(R.id.comment_list_view);
		mCommentListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			// Auto-scroll is on only when the last row is visible: 50 rows with rows 40 to 49 on
			// screen gives 40 + 10 = 50, so it is on; an empty list leaves it off.
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (totalItemCount != 0 && totalItemCount == firstVisibleItem + visibleItemCount) {
					mAutoScroll = true;
				} else {
					mAutoScroll = false;
				}
			}
		});
		mCommentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// Only rows with NG type 0 open the dialog; rows already masked by a word (type 1)
				// or an id (type 2) ignore clicks. The dialog gets both registry sizes plus the
				// row's text and user id.
				if(mItems.get(position).getNgType() == 0) {
					mPlayerControllerView.setVisibility(View.INVISIBLE);
	    			mTextPlayerInfo.setVisibility(View.INVISIBLE);
	    			mButtonCommentList.setChecked(false);
					Intent intentLaunch = new Intent(getApplicationContext(), CallDialogActivity.class);
					intentLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					
					// NGワードレジストリ数
					intentLaunch.putExtra("word_registry_num", nicoLiveHTML.getNgWordRegistry().getSize());
					// NG ID レジストリ数
					intentLaunch.putExtra("id_registry_num", nicoLiveHTML.getNgIdRegistry().getSize());
					
					// NGデータ設定
					intentLaunch.putExtra("word", mItems.get(position).getText());
					intentLaunch.putExtra("id", mItems.get(position).getUserId());
					
					getApplicationContext().startActivity(intentLaunch);
				}
			}
		});
		
		// The list and its adapter share mItems, so any change to that list must be followed by
		// notifyDataSetChanged.
		mAdapter = new CommentViewArrayAdapter(this, R.layout.comment_view, mItems);
		mCommentListView.setAdapter(mAdapter);

		mTextPlayerInfo = (TextView) mView.findViewById(R.id.player_textview);
		mMessageView = (MessageView) mView.findViewById(R.id.message_view);
		mMessageView.setCallback(this);

		// Posting controls stay disabled until onPostExecute finds login cookies.
		setPlayerControllerEnabled(false);
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		try {
		    // startForeground and stopForeground are looked up by reflection; if either is missing
		    // both are cleared and setForeground is looked up instead, and the compat methods
		    // below choose their path from these fields.
		    mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
		    mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
		} catch (NoSuchMethodException e) {
		    // Running on an older platform.
			mStopForeground = mStartForeground = null;
            try {
                mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
            } catch (NoSuchMethodException e2) {
                e2.printStackTrace();
            }
		}
	}	
	
	/**
	 * Shuts down speech before stopSelf; the window and connection cleanup happens in onDestroy.
	 */
	private void stopService() {
		StopTextToSpeech();
		// サービス停止
		stopSelf();
	}
	
	private NotificationManager mNM;
	@SuppressWarnings("rawtypes")
    private static final Class[] mSetForegroundSignature = new Class[] {
        boolean.class};
    @SuppressWarnings("rawtypes")
    private static final Class[] mStartForegroundSignature = new Class[] {
        int.class, Notification.class};
    @SuppressWarnings("rawtypes")
    private static final Class[] mStopForegroundSignature = new Class[] {
        boolean.class};
    
    private Method mSetForeground;    
    private Method mStartForeground;
    private Method mStopForeground;

	/**
	 * Argument arrays are reused between calls, so the compat methods must not run on two threads
	 * at once.
	 */
	private Object[] mSetForegroundArgs = new Object[1];
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];
    
    /**
     * Calls a looked-up method on this service, printing and swallowing errors raised by the call
     * itself.
     */
    void invokeMethod(Method method, Object[] args) {
    	try {
    		method.invoke(this, args);
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
        
    }
    
    /**
     * Use the new startForeground API if available, otherwise
     * use the old one.
     */
    void startForegroundCompat(int id, Notification notification) {
        if (mStartForeground != null) {
            // Boxes the id and notification into the reused array for Method.invoke.
            mStartForegroundArgs[0] = Integer.valueOf(id);
            mStartForegroundArgs[1] = notification;

            invokeMethod(mStartForeground, mStartForegroundArgs);
        } else {
        	// The fallback path marks the service foreground with setForeground(true) and posts
        	// the notification itself through NotificationManager.
        	mSetForegroundArgs[0] = Boolean.TRUE;
	        invokeMethod(mSetForeground, mSetForegroundArgs);
	        mNM.notify(id, notification);
        }
    }
    
    /**
     * Use the new stopForeground API if available, otherwise
     * use the old one.
     */
    void stopForegroundCompat(int id) {
        if (mStopForeground != null) {
            // TRUE asks stopForeground to remove the notification as well.
            mStopForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mStopForeground, mStopForegroundArgs);
        } else {
            // The fallback path cancels the notification before setForeground(false), the reverse
            // of the start order.
            mNM.cancel(id);
            mSetForegroundArgs[0] = Boolean.FALSE;
            invokeMethod(mSetForeground, mSetForegroundArgs);
        }
    }	
	
	/**
	 * Handles the notification tap and the two NG broadcasts; setView registers it only after a
	 * program id is found.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.dalnonix.nicojplayer.PLAYER_NOTIFICATION_ACTION")) {
    			// A notification tap shows the bar and starts the auto-hide countdown.
    			mPlayerControllerView.setVisibility(View.VISIBLE);
				mTextPlayerInfo.setVisibility(View.VISIBLE);
    			delayedHide(AUTO_HIDE_DELAY_MILLIS);	
			} else if(action.equals("com.dalnonix.nicojplayer.PLAYER_ADD_NG_WORD_ACTION")) {
				// NGワード追加
				Message message = mHandler.obtainMessage(13, intent.getStringExtra("word"));
				message.arg1 = R.string.context_menu_ng_word;
				mHandler.sendMessage(message);
			} else if(action.equals("com.dalnonix.nicojplayer.PLAYER_ADD_NG_ID_ACTION")) {
				// NG ID追加
				Message message = mHandler.obtainMessage(13, intent.getStringExtra("id"));
				message.arg1 = R.string.context_menu_ng_id;
				mHandler.sendMessage(message);
			}
		}
	};
	
	@SuppressLint("InlinedApi")
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// arg1 carries a string resource id that chooses between the word and id registries.
		case 13:
			switch (msg.arg1) {
			case R.string.context_menu_ng_word:
				NgWordRegistry ngWordRegistry = nicoLiveHTML.getNgWordRegistry();
				// A duplicate entry only shows a toast; nothing is saved and no rows change.
				if (ngWordRegistry.checkDuplicateData(msg.obj.toString())) {
					Toast.makeText(this, R.string.message_duplicate_data, Toast.LENGTH_LONG).show();
					break;
				}
				// The entry is saved at once, so it survives the service stopping.
				ngWordRegistry.addData(msg.obj.toString());
				ngWordRegistry.save();
				// 現在のコメントも全てNG設定をし直す
				for (CommentViewArrayItem cvai : mItems) {
					if(cvai.getText().contains(msg.obj.toString())) {
						cvai.setNgType(1);
						cvai.setColor(Color.RED);
						cvai.setText(getString(R.string.ng_comment) + "（" + getString(R.string.pref_title_ng_word) + "）");
					}
				}
				mAdapter.notifyDataSetChanged();
				break;
			case R.string.context_menu_ng_id:
				NgIdRegistry ngIdRegistry = nicoLiveHTML.getNgIdRegistry();
				if (ngIdRegistry.checkDuplicateData(msg.obj.toString())) {
					Toast.makeText(this, R.string.message_duplicate_data, Toast.LENGTH_LONG).show();
					break;
				}
				ngIdRegistry.addData(msg.obj.toString());
				ngIdRegistry.save();
				// 現在のコメントも全てNG設定をし直す
				for (CommentViewArrayItem cvai : mItems) {
					// Matching uses contains on the user id, so a short id masks each row whose id
					// includes it, with NG type 2.
					if(cvai.getUserId().contains(msg.obj.toString())) {
						cvai.setNgType(2);
						cvai.setColor(Color.RED);
						cvai.setText(getString(R.string.ng_comment) + "（" + getString(R.string.pref_title_ng_id) + "）");
					}
				}
				mAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
			break;
		// Repaints the comment layer and reposts itself every 10 ms, so once started the loop runs
		// for as long as the handler keeps delivering.
		case MSG_ID_MESSAGE_DRAW_MESSAGE:
			mMessageView.invalidate();
			mHandler.sendEmptyMessageDelayed(MSG_ID_MESSAGE_DRAW_MESSAGE, 10);
			break;
		case MSG_ID_MESSAGE_ADDED_MESSAGE:
			// The loop is started only when no draw is already pending, so a burst of incoming
			// comments does not stack parallel loops.
			if (!mHandler.hasMessages(MSG_ID_MESSAGE_DRAW_MESSAGE)) {
				mHandler.sendEmptyMessageDelayed(MSG_ID_MESSAGE_DRAW_MESSAGE, 10);
			}
			break;
		case MSG_ID_MESSAGE_OCCURRED_ERROR:
			// コメントサーバー接続エラー発生
		    Toast.makeText(getApplicationContext(), getString(R.string.message_fail_comment_server_connect) + "\n[" + msg.obj + "]", Toast.LENGTH_LONG).show();
		    stopService();
		    break;
		case MSG_ID_MESSAGE_OCCURRED_FINISH:
			// コメントサーバー接続終了
		    Toast.makeText(getApplicationContext(), R.string.message_comment_server_disconnect, Toast.LENGTH_LONG).show();
		    stopService();
		    break;
		case MSG_ID_ACTION_AUTO_HIDE:
			// Hiding the bar also unchecks the list toggle, whose listener then hides the list and
			// schedules another hide.
			mPlayerControllerView.setVisibility(View.INVISIBLE);
			mTextPlayerInfo.setVisibility(View.INVISIBLE);
			mButtonCommentList.setChecked(false);
			break;		
		case MSG_ID_ACTION_AUTO_SCROLL:
        		// Selecting an index equal to the count scrolls to the last row.
        		mCommentListView.setSelection(mCommentListView.getCount());
				mAutoScroll = true;
			break;
		case 35:
			// Moves comments that are now due into the list before checking for a rotation.
			setCommentList();

	        Resources res = getResources();
	        Configuration config = res.getConfiguration();

	    	// Only when the current orientation differs from mOrientation are the drawing, list
	    	// and bar windows recomputed, using the same formulas as onCreate.
	    	if(mOrientation != config.orientation) {
	    		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    		DisplayMetrics metrics = getResources().getDisplayMetrics();
	    		int width = metrics.widthPixels - 2;
	    		int height = metrics.heightPixels - 2;
	    		mOrientation = config.orientation;
	    		if(mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
	        		mParams.x = 1;
	        		mParams.y = 1;
	        		mParams.width = width;
	        		mParams.height = height;
	    		} else {
	        		mParams.x = 1;
	    			switch (mAppPosition) {
	    			case 1:
	    				mParams.y = -(int)((float)width * 9 / 16);
	    				break;
	    			case 2:
	    				mParams.y = -1;
	    				break;
	    			case 3:
	    				mParams.y = (int)((float)width * 9 / 16);
	    				break;
	    			default:
	    				mParams.y = -1;
	    				break;
	    			}
	        		mParams.width = width;
	        		mParams.height = (int)((float)width * 9 / 16);
	    		}
	    		wm.updateViewLayout(mView, mParams);

        		mCommentParams.x = 1;
        		mCommentParams.y = -((height - (int)(190 * metrics.scaledDensity)) / 2);
        		mCommentParams.width = width - 30;
        		mCommentParams.height = height - (int)(220 * metrics.scaledDensity);
	    		wm.updateViewLayout(mCommentControllerView, mCommentParams);	
	    		
        		mPlayerParams.x = 1;
        		mPlayerParams.y = height - (int)(182 * metrics.scaledDensity);
        		mPlayerParams.width = width;
        		mPlayerParams.height = (int)(182 * metrics.scaledDensity);
	    		wm.updateViewLayout(mPlayerControllerView, mPlayerParams);	
	    		
				mMessageChatController.setOrientation(mOrientation);
	    	}
	    	
			// Reposts itself every 500 ms, so the list gains new comments twice a second for the
			// life of the handler.
			mHandler.sendEmptyMessageDelayed(35, 500);
			break;  
		case 16:
			// Sent after a successful post: clears the text, re-enables the controls and restarts
			// auto-hide.
			mTextSendComment.setText("");
			setPlayerControllerEnabled(true);
			delayedHide(AUTO_HIDE_DELAY_MILLIS);
			break;			
		case 17:
			// Error path for a post: shows the message from obj and re-enables the controls.
			Util.showErrorToast(this, getString(R.string.message_comment_send_error) + "\n[" + msg.obj + "]");
			setPlayerControllerEnabled(true);
			break;
		default:
			break;
		}
		return true;
	}

	@SuppressLint({ "InflateParams", "SdCardPath", "InlinedApi" })
	public void setView(Intent intent) {
		// A fresh task for each call, since an AsyncTask can be executed only once.
		mGetFLVTask = new GetFLVTask();

		Uri url = intent.getData();
		String path = url.getPath();

		// The first run of ch or lv followed by digits anywhere in the URI path is the program id;
		// "/watch/lv12345" gives "lv12345". With no match the service stops itself.
		Pattern p = Pattern.compile("(ch|lv)[0-9]+");
		Matcher m = p.matcher(path);

		if (!m.find()) {
			stopService();
		} else {
			String jikkyoNumber = m.group();
			
			mGetFLVTask.executeWrapper(jikkyoNumber);

			// Set here so comment timing counts from when the program was requested.
			mStartTime = SystemClock.elapsedRealtime();

			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction("com.dalnonix.nicojplayer.PLAYER_NOTIFICATION_ACTION");
			filter.addAction("com.dalnonix.nicojplayer.PLAYER_ADD_NG_WORD_ACTION");
			filter.addAction("com.dalnonix.nicojplayer.PLAYER_ADD_NG_ID_ACTION");
			// From Android 13 the receiver is registered with RECEIVER_NOT_EXPORTED, so it only
			// receives broadcasts from this app.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(mBroadcastReceiver, filter);
			}
		}
	}
	
    /**
     * Fetches the program and opens its comment connection off the UI thread, then finishes setup
     * on the UI thread in onPostExecute.
     */
    private class GetFLVTask extends AsyncTask<String, Void, Boolean> {
		public void executeWrapper(String jikkyoNumber) {
	        this.execute(jikkyoNumber);
	    }
		
		@Override
		protected Boolean doInBackground(String... params) {
			boolean success = false;
			try {
				String jikkyoNumber = params[0];
				nicoLiveHTML = new NicoLiveHTML();
    			// The listener may be called off the UI thread, so it only posts handler messages:
    			// an error becomes MSG_ID_MESSAGE_OCCURRED_ERROR and a new comment kicks off the
    			// draw loop.
    			nicoLiveHTML.setEventListener(new NicoLiveHTML.EventListener() {
					@Override
					public void onOccurredError(String errorMsg) {
						// コメントサーバー接続エラー発生
		        		if (mHandler != null) {
		                    Message message = mHandler.obtainMessage(MSG_ID_MESSAGE_OCCURRED_ERROR, "server error : " + errorMsg);
		                    mHandler.sendMessage(message);
		        		}
					}
					
					@Override
					public void onAddedMessage() {
						// メッセージが追加された
	        			if (mHandler != null) {
	        				mHandler.sendEmptyMessage(MSG_ID_MESSAGE_ADDED_MESSAGE);
	        			}
					}
				});
    			
				// A failure in fetching the page, parsing it to JSON, initialising or opening the
				// WebSocket makes the task return false after printing the error.
				Response response = nicoLiveHTML.getNicoLiveHTML(jikkyoNumber, Http.getUserSession());
				JSONObject programData = nicoLiveHTML.nicoLiveHTMLtoJSONObject(response.body().string());
				nicoLiveHTML.initNicoLiveData(programData);
				nicoLiveHTML.connectWebSocket(programData);
				success = true;
            } catch(Exception e) {
            	e.printStackTrace();
            }
			
			return success;
	    }		
		
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// A failed connection stops the service; nothing below runs.
				if (!result) {
					stopService();
				} else {
    				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                	// Registries come from getInstance and are then handed to nicoLiveHTML for
                	// filtering incoming comments.
                	NgIdRegistry ngIdRegistry = NgIdRegistry.getInstance(getApplicationContext());
                	NgWordRegistry ngWordRegistry = NgWordRegistry.getInstance(getApplicationContext());
                	NgCommandRegistry ngCommandRegistry = NgCommandRegistry.getInstance(getApplicationContext());

    				ngIdRegistry.setAutoAdd(sp.getBoolean("ng_id_auto_add", false));

    				boolean disableCommand = sp.getBoolean("disable_command", false);// コマンド無効
    				// Stored as a string, so a non-numeric value throws and sends control to the
    				// outer catch, which stops the service.
    				int ngWordLength = Integer.parseInt(sp.getString("ng_word_length", "30"));// NGワード長指定
    				
                	// AA最適化
                	boolean aaOptimisation = sp.getBoolean("aa_optimisation", false);
                	// The optional typeface is loaded only if the font file exists in app storage;
                	// any failure keeps the default typeface.
                	if(aaOptimisation) {
        	    		try {
        	    			String path = getFilesDir().getAbsolutePath() + "/mspgothic.ttf";
        	    			File file = new File(path);
        	    			if (file.exists()) {
        	    	    		Typeface typeface = Typeface.createFromFile(path);
        	    	    		if(typeface != null) {
	        	    				mMessageChatController.setTypeface(typeface);
        	    				}
        	    			}
        	    		} catch (Exception e) {
        	    			e.printStackTrace();
        	    		}
                	}
                	boolean ngWordLengthAA = sp.getBoolean("ng_word_length_aa", true);// NG長AA除外
                	// 草刈り機
                	boolean lawnMowersEnable = sp.getBoolean("enable_lawn_mowers", false);
                	String lawnMowersString = sp.getString("lawn_mowers_string", "w");
                	
    				nicoLiveHTML.setNgIdRegistry(ngIdRegistry);
                	nicoLiveHTML.setNgWordRegistry(ngWordRegistry);
                	nicoLiveHTML.setNgCommandRegistry(ngCommandRegistry);
                	nicoLiveHTML.setDisableCommand(disableCommand);
                	nicoLiveHTML.setNgWordLength(ngWordLength);
                	nicoLiveHTML.setNgWordLengthAA(ngWordLengthAA);
					nicoLiveHTML.setLawnMowersEnable(lawnMowersEnable);
					nicoLiveHTML.setLawnMowersString(lawnMowersString);
					
					String strTitle = nicoLiveHTML.getProgramTitle();
	    			if(strTitle != null) {
	    				mTextPlayerInfo.setText(strTitle);
	    			}
				
	                // The notification tap sends PLAYER_NOTIFICATION_ACTION, which the receiver
	                // turns into showing the controller bar.
	                Notification notification = new Notification(R.drawable.ic_launcher, getText(R.string.app_name), System.currentTimeMillis());
	                Intent notificationIntent = new Intent("com.dalnonix.nicojplayer.PLAYER_NOTIFICATION_ACTION");
	                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, notificationIntent, 0);
					// Up to Android M the notification is filled in by a reflective
					// setLatestEventInfo call; later versions build it with Notification.Builder.
					if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M) {
		                try {
		    	    		Method method = notification.getClass().getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
		    	    		method.invoke(notification, getApplicationContext(), getText(R.string.context_menu_play), strTitle, pendingIntent);
		                } catch(Exception e) {
		                	e.printStackTrace();
		                }
					} else {
						notification = new Notification.Builder(getApplicationContext()).setContentIntent(pendingIntent)
										.setSmallIcon(R.drawable.ic_launcher)
										.setContentTitle(getText(R.string.context_menu_play))
										.setContentText(strTitle).build();
					}
					// The id here must match the one onDestroy passes to stopForegroundCompat, or
					// the notification would not be cleared.
					startForegroundCompat(40368, notification);
	    			// 自動非表示
	    			delayedHide(AUTO_HIDE_DELAY_MILLIS);
	    			
	    			// Posting is enabled only when the login context holds cookies.
	    			if(!TextUtils.isEmpty(ComApplication.getNicoLoginContext().getCookieStrings())) {
	    				// コメントを投稿できる状態
	    				setPlayerControllerEnabled(true);
	    			}
	    			// Starts the repeating message 35 one second after setup.
	    			mHandler.sendEmptyMessageDelayed(35, 1000);
				}
			} catch(Exception e) {
				// Any setup failure stops the service; a failure while stopping is ignored.
				e.printStackTrace();
				try {
					stopService();		
				} catch(Exception ignored) {
				}
			}
		}	
    }

	/**
	 * Engine setup is asynchronous: the language, rate and pitch are only applied in onInit.
	 */
	private void StartTextToSpeech() {
		if (mSpeech) {
			mTts = new TextToSpeech(getApplicationContext(), new OnInitListener() {
				@SuppressLint("NewApi")
				@Override
				public void onInit(int status) {
					boolean bSuccess = false;
					if (status == TextToSpeech.SUCCESS) {
						try {
							Locale locale = Locale.JAPANESE;
							// Japanese must report at least LANG_AVAILABLE, otherwise the engine
							// is treated as failed.
							if (mTts.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE) {
								mTts.setLanguage(locale);
								SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

								// Stored rate and pitch are tenths, so the defaults 15 and 10
								// become 1.5 and 1.0.
								float speechRate = sp.getInt("speech_rate", 15) / 10.0F;
								mTts.setSpeechRate(speechRate);
								
								float speechPitch = sp.getInt("speech_pitch", 10) / 10.0F;
								mTts.setPitch(speechPitch);
								
								bSuccess = true;
							}
						} catch (Exception e) {
						}
					}

					// On failure the switch, engine and icon all return to the off state and a
					// toast explains why.
					if (!bSuccess) {
						mSpeech = false;
						StopTextToSpeech();
						mButtonSpeech.setImageDrawable(getResources().getDrawable(R.drawable.ic_jog_dial_sound_off));
						Toast.makeText(getApplicationContext(), R.string.message_fail_speech, Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}
	
	private void StopTextToSpeech() {
		if (mTts != null) {
			try {
				// The finally block clears mTts even if shutdown throws, so a later start always
				// creates a new engine.
				mTts.shutdown();
			} finally {
				mTts = null;
			}
		}
	}	
	
	/**
	 * Schedules a call to hide() in [delay] milliseconds, canceling any
	 * previously scheduled calls.
	 */
	private void delayedHide(int delayMillis) {
		// After onDestroy sets mHandler to null this becomes a no-op; removing first keeps only
		// one pending hide.
		if(mHandler != null) {
			mHandler.removeMessages(MSG_ID_ACTION_AUTO_HIDE);
			mHandler.sendEmptyMessageDelayed(MSG_ID_ACTION_AUTO_HIDE, delayMillis);
		}
	}
	
	/**
	 * Enables or disables all four posting controls together.
	 */
	private void setPlayerControllerEnabled(boolean enabled) {
		mTextSendComment.setEnabled(enabled);
		mTextSendCommand.setEnabled(enabled);
		mCheck184.setEnabled(enabled);
		mButtonSend.setEnabled(enabled);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Steps run in order inside one try, so an exception in one skips every later step; only
		// stopForegroundCompat in the finally block always runs.
		try {
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(mView);
			wm.removeView(mCommentControllerView);
			wm.removeView(mPlayerControllerView);
			wm.removeView(mOpenControllerView);
			
			// cancel(true) interrupts a background fetch that is still running.
			mGetFLVTask.cancel(true);
			if(nicoLiveHTML != null) {
				nicoLiveHTML.close();
				nicoLiveHTML = null;
			}
			if(mMessageChatController != null) {
				mMessageChatController.allClearMessageData();
				mMessageChatController = null;
			}
			if(mItems != null) {
				mItems.clear();
				mItems = null;
			}
			if(mMessageView != null) {
				mMessageView.setCallback(null);
				mMessageView = null;
			}

			// Releasing the handler stops the draw loop and message 35, which would otherwise keep
			// reposting themselves.
			mHandler.release();
			mHandler = null;
			
			unregisterReceiver(mBroadcastReceiver);

			StopTextToSpeech();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			stopForegroundCompat(40368);
		}
	}

	@Override
	public void drawMessageView(MessageView messageView, Canvas canvas) {
		// Elapsed milliseconds are divided by 10, so 12,340 ms after setView gives vpos 1234.
		int vpos = (int)(SystemClock.elapsedRealtime() - mStartTime) / 10;// /10がミソ

		// Drawing height leaves a strip 25 scaled pixels tall at the bottom, 75 pixels at
		// scaledDensity 3.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// コメントを描く
		mMessageChatController.drawMessageForLive(canvas, vpos, messageView.getWidth(), messageView.getHeight() - (int)(25 * metrics.scaledDensity), false, nicoLiveHTML);
	}
	
	private void setCommentList() {

		// Splits the display list into comments already due, which are appended to mItems and
		// maybe spoken, and comments not yet due, which are written back as the new display list
		// at the end.
		List<MessageChat> messageDataChatsDisp = mMessageChatController.getMessageDataChatsDisp();
		if(messageDataChatsDisp == null || messageDataChatsDisp.size() <= 0){
			return;
		}

		List<MessageChat> messageDataChatsDispNotDisppear = new ArrayList<MessageChat>();

		for(MessageChat md : messageDataChatsDisp){
			// コメント表示時間になったものを表示
			int vpos = (int)(SystemClock.elapsedRealtime() - mStartTime) / 10;
			// A comment not yet due is kept for a later pass instead of being listed.
			if(!md.isDisplayedTiming(vpos)){
				// 保持しておく
				messageDataChatsDispNotDisppear.add(md);
				continue;
			}
			
    		int ngType = 0;

			String text = md.getText();
			int color = md.getColor();
			// Black comments are listed in white.
			if(color == Color.BLACK) {
				color = Color.WHITE;
			}
			mItems.add(new CommentViewArrayItem(text, md.getDate(), color, 14, md.getPos(), md.getUserId(), ngType));
			// Adding the 301st row removes the oldest, keeping the list at 300.
			if(mItems.size() > 300) {
				mItems.remove(0);
			}
			
			// スピーチ
			if(mTts != null && mSpeech) {
				// QUEUE_ADD appends each comment, so speech follows arrival order.
				mTts.speak(Util.speechConvert(text), TextToSpeech.QUEUE_ADD, null);
			}
		}

		// The adapter is refreshed only while the list is visible; opening the list through the
		// toggle refreshes it then.
		if(mCommentControllerView.getVisibility() == View.VISIBLE) {
			mAdapter.notifyDataSetChanged();
			// AutoScroll
			if(mAutoScroll) {
				mCommentListView.setSelection(mCommentListView.getCount());// mCommentListView.getBottom() も可能
			}
		}
		
		// 表示しないチャットを保持しておく（コメントがある場合のみ）
		mMessageChatController.resetMessageDataChatsDisp(messageDataChatsDispNotDisppear);
	}
}
