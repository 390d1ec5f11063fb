/*
 * Lets a logged-in user pick a channel and a time window of at most three hours, then requests the
 * comments for that window and saves them as an XML file. The work is chained through four loader
 * objects by their listeners: NicoChannelLoader fills the channel spinner, NicoInfoLoader fetches
 * thread data for the chosen channel, MessageLoader fetches chats in one or more passes, and
 * MessageConverter writes the file. Each listener only posts a numeric code to mHandler, which is
 * built with this activity as its callback, and handleMessage does the UI work and starts the next
 * stage. One ProgressDialog in mWaitDialog covers the whole chain and is closed by the code that
 * ends it.
 */
package com.dalnonix.nicojplayer;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dalnonix.nicojplayer.util.FileUtil;
import com.dalnonix.nicojplayer.util.Util;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GetLogActivity extends AdViewActivity implements Handler.Callback {

	/**
	 * 開始日時を保持するCalendar
	 */
	private Calendar mStartCalendar = Calendar.getInstance();

	/**
	 * 終了日時を保持するCalendar
	 */
	private Calendar mEndCalendar = Calendar.getInstance();

	/**
	 * Spinnerのチャンネル一覧
	 */
	private Spinner mChannelSpinner;

	/**
	 * 開始日選択ボタン
	 */
	private Button mStartDateButton;

	/**
	 * 開始時間選択ボタン
	 */
	private Button mStartTimeButton;

	/**
	 * 終了日選択ボタン
	 */
	private Button mEndDateButton;

	/**
	 * 終了時間選択ボタン
	 */
	private Button mEndTimeButton;

	/**
	 * 開始日選択ダイアログのリスナ
	 */
	private DatePickerDialog.OnDateSetListener mStartDateSetListener;

	/**
	 * 開始時間選択ダイアログのリスナ
	 */
	private TimePickerDialog.OnTimeSetListener mStartTimeSetListener;

	/**
	 * 終了日選択ダイアログのリスナ
	 */
	private DatePickerDialog.OnDateSetListener mEndDateSetListener;

	/**
	 * 終了時間選択ダイアログのリスナ
	 */
	private TimePickerDialog.OnTimeSetListener mEndTimeSetListener;

	/**
	 * スレッドのハンドラ
	 */
	private HandlerWrapper mHandler = new HandlerWrapper(this);

	/**
	 * 待ちダイアログ
	 */
	private ProgressDialog mWaitDialog = null;

	/**
	 * チャンネル情報取得クラス
	 */
	private NicoChannelLoader mNicoChannelLoader = new NicoChannelLoader();

	/**
	 * 動画情報取得クラス
	 */
	private NicoInfoLoader mNicoInfoLoader = new NicoInfoLoader();

	/**
	 * コメント取得クラス
	 */
	private MessageLoader mMessageLoader = new MessageLoader();

	/**
	 * コメント変換クラス
	 */
	private MessageConverter mMessageConverter = new MessageConverter();

	/**
	 * Runs the codes posted by the listeners set in onCreate: 0 and 1 come from MessageLoader, 20
	 * from NicoInfoLoader, 26 and 27 from NicoChannelLoader, and 43, 44 and 45 from
	 * MessageConverter. Every case except 0 closes the wait dialog and nulls mWaitDialog, so that
	 * the next setWait call builds a new one. Codes with no case do nothing but are still reported
	 * as handled by returning true.
	 */
	@Override
	public boolean handleMessage(Message msg) {

		switch( msg.what ) {
		case 0:

			// A finished pass that is not yet complete starts another one. The URL's when
			// parameter and the loader's end time both become getChatStartTime() as left by the
			// previous pass, and this repeats on each code 0 until isComplete() returns true.
			if( !mMessageLoader.isComplete() ) {
				//未読コメントをクリア
				mMessageLoader.finish();
				//メッセージサーバにコメントを取得しに行く
				mMessageLoader.setUrl( "http://" + mNicoInfoLoader.getMs() + ":" + mNicoInfoLoader.getHttpPort() +
						"/api/thread?thread=" + mNicoInfoLoader.getThreadId() + "&res_from=-1000&version=20061206&score=1&when=" +
						mMessageLoader.getChatStartTime() + "&user_id=" + mNicoInfoLoader.getUserId() + "&waybackkey=" +
						mNicoInfoLoader.getWayBackKey() );
				mMessageLoader.setEndTime( mMessageLoader.getChatStartTime() );
				mMessageLoader.startLoad();

				// The dialog stays open between passes; only its text changes, showing the running
				// chat count from getChatsSize().
				if( mWaitDialog != null ) {
					mWaitDialog.setMessage( getString( R.string.message_download_comment ) + "\n[" + mMessageLoader.getChatsSize() + "件]" );
				}

			} else {

				//メッセージの取得完了、コメントの変換準備
				//設定取得
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
				// The save folder comes from the filer_default_path preference, falling back to
				// FileUtil.getWorkDir when it is unset.
				String path = preferences.getString( "filer_default_path", FileUtil.getWorkDir( getApplicationContext() ) );
				// The name joins the spinner's channel name with both window ends in yyyyMMddHHmm
				// form. For example, channel ch and a window from 12:00 to 12:30 on one day give
				// ch_<day>1200-<day>1230.xml. Since the minute is the finest field, two saves of
				// the same channel and window get the same name.
				String fileName = mChannelSpinner.getSelectedItem().toString() + "_" +
						DateFormat.format( "yyyyMMddHHmm", mStartCalendar ) +
						"-" + DateFormat.format( "yyyyMMddHHmm", mEndCalendar ) + ".xml";

				mMessageConverter.finish();
				mMessageConverter.setFileName( fileName );
				mMessageConverter.setPath( path );
				// startConvert receives mMessageLoader itself, and the same loader's chat count is
				// shown below and in the code 43 toast.
				mMessageConverter.startConvert( mMessageLoader );

				if( mWaitDialog != null ) {
					mWaitDialog.setMessage( getString( R.string.message_comment_converting ) + "\n[" + mMessageLoader.getChatsSize() + "件]" );
				}
			}
			break;
		// Each failure case closes the dialog before showing its error, because the chain stops
		// there and no later code would close it.
		case 1:

			//コメントサーバへの接続に失敗してコメントが取得できなかった
			if( mWaitDialog != null ) {
				try {
					mWaitDialog.dismiss();
				} catch( Exception e ) {}
				finally {
					mWaitDialog = null;
				}
			}
			//復帰不可エラー
			Util.showErrorDialog( this, getString( R.string.message_fail_comment_server_connect ), false );
			break;
		case 44:

			//コメント変換に失敗した
			if( mWaitDialog != null ) {
				try {
					mWaitDialog.dismiss();
				} catch( Exception e ) {}
				finally {
					mWaitDialog = null;
				}
			}
			Util.showErrorDialog( this, R.string.message_fail_comment_convert, false );
			break;
		// Success: the toast shows the chat count and the full path, built from the converter's
		// path and file name as set in case 0.
		case 43:

			//コメント保存完了
			if( mWaitDialog != null ) {
				try {
					mWaitDialog.dismiss();
				} catch( Exception e ) {}
				finally {
					mWaitDialog = null;
				}
			}
			//件数と保存先をToastで表示
			Toast t = Toast.makeText( getApplicationContext(),
					getString( R.string.message_comment_save_complete ) +
					"\n[" + mMessageLoader.getChatsSize() + "件]" +
					"\n[" + mMessageConverter.getPath() + "/" + mMessageConverter.getFileName() + "]",
					Toast.LENGTH_LONG );
			t.show();
			break;
		case 45:

			//コメントデータが見つからなかった
			if( mWaitDialog != null ) {
				try {
					mWaitDialog.dismiss();
				} catch( Exception e ) {}
				finally {
					mWaitDialog = null;
				}
			}
			Util.showErrorDialog( this, getString( R.string.message_not_found_comment_data ), false );
			break;
		case 20:

			//動画情報の取得に失敗
			if( mWaitDialog != null ) {
				try {
					mWaitDialog.dismiss();
				} catch( Exception e ) {}
				finally {
					mWaitDialog = null;
				}
			}
			//復帰不可エラー
			Util.showErrorDialog( this, getString( R.string.message_fail_movie_info ), false );
			break;
		// The channel list is read only after the dialog is closed. An empty list is shown as an
		// error and leaves the spinner without an adapter.
		case 26:

			if( mWaitDialog != null ) {
				try {
					mWaitDialog.dismiss();
				} catch( Exception e ) {}
				finally {
					mWaitDialog = null;
				}
			}

			List<String> channelNames = mNicoChannelLoader.getChannelNames();
			if( channelNames.isEmpty() ) {
				Util.showErrorDialog( this, getString( R.string.message_fail_movie_list ), false );
			} else {
				//ArrayAdapterを作成
				ArrayAdapter<String> adapter = new ArrayAdapter<String>( this,  android.R.layout.simple_spinner_item, channelNames );
				//AdapterをSpinnerにセット
				mChannelSpinner.setAdapter( adapter );
			}
			break;
		case 27:

			if( mWaitDialog != null ) {
				try {
					mWaitDialog.dismiss();
				} catch( Exception e ) {}
				finally {
					mWaitDialog = null;
				}
			}
			//復帰不可エラー
			Util.showErrorDialog( this, getString( R.string.message_fail_movie_list ), false );
			break;
		}
		return true;
	}

	/**
	 * Builds the screen, wires the pickers, the buttons and the loader listeners, then starts the
	 * chain with the channel list load. Without a login cookie it only shows the not-logged-in
	 * error, and none of the views, listeners or loader settings below are set up.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState ) {

		super.onCreate( savedInstanceState );

		setContentView( R.layout.activity_get_log );

		//ログインしていない場合はエラー表示
		if( ComApplication.getNicoLoginContext().getCookie() == null ) {
			Util.showErrorDialog( this, getString( R.string.message_not_login ), true );
		} else {

			// getActionBar exists from Honeycomb on; the up arrow it enables is handled in
			// onOptionsItemSelected.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
				getActionBar().setDisplayHomeAsUpEnabled( true );
			}

			//日時の初期化
			//ミリ秒・秒・分をゼロにクリアして日本標準時にセット
			TimeZone tz = TimeZone.getTimeZone( "Asia/Tokyo" );
			// Both calendars start at the current hour in Tokyo time, with minutes, seconds and
			// milliseconds cleared. On first show start therefore equals end, and the get button
			// rejects them until one is changed. The zone is set before the fields are cleared so
			// that the hour boundary is the Tokyo one.
			mStartCalendar.setTimeZone( tz );
			mStartCalendar.set( Calendar.MILLISECOND, 0 );
			mStartCalendar.set( Calendar.SECOND, 0 );
			mStartCalendar.set( Calendar.MINUTE, 0 );
			mEndCalendar.setTimeZone( tz );
			mEndCalendar.set( Calendar.MILLISECOND, 0 );
			mEndCalendar.set( Calendar.SECOND, 0 );
			mEndCalendar.set( Calendar.MINUTE, 0 );

			//
			//開始日選択処理
			//
			//日付設定リスナの作成
			mStartDateSetListener = new DatePickerDialog.OnDateSetListener() {

				// DatePickerDialog months are zero-based like Calendar.MONTH, so they pass
				// straight through; hour and minute are kept.
				@Override
				public void onDateSet( DatePicker view, int year, int month, int day ) {

					//日付を指定した情報で設定
					mStartCalendar.set( year, month, day );
					//日付ボタンのテキストを更新
					mStartDateButton.setText( DateFormat.format( "yyyy/MM/dd", mStartCalendar ) );
				}
			};

			//
			//開始時間選択処理
			//
			//時刻設定リスナの作成
			mStartTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

				// Only minute and hour are set, and second and millisecond stay zero from
				// onCreate, so the window ends fall on whole minutes.
				@Override
				public void onTimeSet( TimePicker view, int hourOfDay, int minute ) {
					//指定した時刻をcalendarに設定
					mStartCalendar.set( Calendar.MINUTE, minute );
					mStartCalendar.set( Calendar.HOUR_OF_DAY, hourOfDay );
					//時刻表示ボタンのテキストを更新
					mStartTimeButton.setText( DateFormat.format( "HH:mm", mStartCalendar ) );
				}

			};

			//
			//終了日選択処理
			//
			//日付設定リスナの作成
			mEndDateSetListener = new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet( DatePicker view, int year, int month, int day ) {

					//日付を指定した情報で設定
					mEndCalendar.set( year, month, day );
					//日付ボタンのテキストを更新
					mEndDateButton.setText( DateFormat.format( "yyyy/MM/dd", mEndCalendar ) );
				}
			};

			//
			//終了時間選択処理
			//
			//時刻設定リスナの作成
			mEndTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

				// Mirrors the start time listener for mEndCalendar.
				@Override
				public void onTimeSet( TimePicker view, int hourOfDay, int minute ) {
					//指定した時刻をcalendarに設定
					mEndCalendar.set( Calendar.MINUTE, minute );
					mEndCalendar.set( Calendar.HOUR_OF_DAY, hourOfDay );
					//時刻表示ボタンのテキストを更新
					mEndTimeButton.setText( DateFormat.format( "HH:mm", mEndCalendar ) );
				}

			};

			//UIの部品を取得
			mChannelSpinner = (Spinner) findViewById( R.id.spinner_channel );
			mStartDateButton = (Button) findViewById( R.id.button_start_date );
			mStartDateButton.setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick( View v ) {

					// The picker opens at the calendar's current date, so it shows the last chosen
					// value.
					int year = mStartCalendar.get( Calendar.YEAR );
					int month = mStartCalendar.get( Calendar.MONTH );
					int day = mStartCalendar.get( Calendar.DAY_OF_MONTH );

					DatePickerDialog dialog = new DatePickerDialog( GetLogActivity.this, mStartDateSetListener, year, month, day );
					dialog.show();
				}
			} );

			mStartTimeButton = (Button) findViewById( R.id.button_start_time );
			mStartTimeButton.setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick( View v ) {

					int hour = mStartCalendar.get( Calendar.HOUR_OF_DAY );
					int minute = mStartCalendar.get( Calendar.MINUTE );

					// The last argument true gives a 24-hour picker, matching the HH:mm button
					// text.
					TimePickerDialog dialog =
							new TimePickerDialog( GetLogActivity.this, android.R.style.Theme_Black, mStartTimeSetListener, hour, minute, true );
					dialog.show();
				}
			} );

			mEndDateButton = (Button) findViewById( R.id.button_end_date );
			mEndDateButton.setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick( View v ) {

					int year = mEndCalendar.get( Calendar.YEAR );
					int month = mEndCalendar.get( Calendar.MONTH );
					int day = mEndCalendar.get( Calendar.DAY_OF_MONTH );

					DatePickerDialog dialog = new DatePickerDialog( GetLogActivity.this, mEndDateSetListener, year, month, day );
					dialog.show();
				}
			} );

			mEndTimeButton = (Button) findViewById( R.id.button_end_time );
			mEndTimeButton.setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick( View v ) {

					int hour = mEndCalendar.get( Calendar.HOUR_OF_DAY );
					int minute = mEndCalendar.get( Calendar.MINUTE );

					TimePickerDialog dialog =
							new TimePickerDialog( GetLogActivity.this, android.R.style.Theme_Black, mEndTimeSetListener, hour, minute, true );
					dialog.show();
				}
			} );

			Button updateEndDateTimeButton = (Button) findViewById( R.id.button_update_end_date_time );
			updateEndDateTimeButton.setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick( View v ) {

					// Sets the end to start plus 30 minutes (30*60*1000 = 1,800,000 ms). For
					// example, a start of 21:00 gives an end of 21:30. The date rolls over too, so
					// a start of 23:45 gives 00:15 of the next day.
					mEndCalendar.setTimeInMillis( mStartCalendar.getTimeInMillis() + ( 30 * 60 * 1000 ) );
					mEndDateButton.setText( DateFormat.format( "yyyy/MM/dd", mEndCalendar ) );
					mEndTimeButton.setText( DateFormat.format( "HH:mm", mEndCalendar ) );
				}
			} );

			Button plusEndDateTimeButton = (Button) findViewById( R.id.button_plus_end_date_time );
			plusEndDateTimeButton.setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick( View v ) {

					// Adds 30 minutes to the current end rather than to the start, so presses add
					// up. From an end equal to the start, six presses give start plus 3:00, the
					// largest span the get button accepts.
					mEndCalendar.setTimeInMillis( mEndCalendar.getTimeInMillis() + ( 30 * 60 * 1000 ) );
					mEndDateButton.setText( DateFormat.format( "yyyy/MM/dd", mEndCalendar ) );
					mEndTimeButton.setText( DateFormat.format( "HH:mm", mEndCalendar ) );
				}
			} );

			Button getButton = (Button) findViewById( R.id.button_get );
			getButton.setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick( View v ) {

					// All four checks below share one error message. Start must be before end, end
					// must be before now, the start year must be 2010 or later, and the span must
					// be at most 180 minutes (10,800,000 ms). For example, 12:00 to 15:00 passes
					// and 12:00 to 15:30 fails; compareTo compares instants, so the zone only
					// affects the year read.
					Calendar currentCalender = Calendar.getInstance();
					//現在時刻を格納
					currentCalender.setTimeZone( mStartCalendar.getTimeZone() );

					//日付指定
					if( mStartCalendar.compareTo( mEndCalendar ) >= 0 ) {
						Toast.makeText( GetLogActivity.this, R.string.message_input_date_time_error, Toast.LENGTH_LONG ).show();
					} else if( mEndCalendar.compareTo( currentCalender ) >= 0 ) {
						Toast.makeText( GetLogActivity.this, R.string.message_input_date_time_error, Toast.LENGTH_LONG ).show();
					} else if( mStartCalendar.get( Calendar.YEAR ) < 2010 ) {
						Toast.makeText( GetLogActivity.this, R.string.message_input_date_time_error, Toast.LENGTH_LONG ).show();
					} else if( ( mEndCalendar.getTimeInMillis() - mStartCalendar.getTimeInMillis() ) > ( 180 * 60 * 1000 ) ) {
						Toast.makeText( GetLogActivity.this, R.string.message_input_date_time_error, Toast.LENGTH_LONG ).show();
					} else {

						// The chosen name is looked up in mNicoChannelLoader to get the video for
						// the info loader. Case 0 reads the spinner again to build the file name,
						// so changing the selection during the load changes the name.
						String channelName = mChannelSpinner.getSelectedItem().toString();

						// Each press reuses the same loader objects, starting from finish() before
						// new settings are given.
						mNicoInfoLoader.finish();
						//ログイン情報を設定
						mNicoInfoLoader.setCookie( ComApplication.getNicoLoginContext().getCookie() );
						//選択しているチャンネルの動画IDを検索して設定
						mNicoInfoLoader.setVideo( mNicoChannelLoader.getChannelVideo( channelName ) );
						//コメント収集開始・終了時刻を設定
						mNicoInfoLoader.setStartTime( mStartCalendar );
						mNicoInfoLoader.setEndTime( mEndCalendar );
						//ロード開始
						mNicoInfoLoader.startLoad();

						//待ちダイアログ表示
						setWait( getString( R.string.message_download_comment ), false );
					}
				}
			} );

			//ボタン表示テキストをCalendarから設定
			mStartDateButton.setText( DateFormat.format( "yyyy/MM/dd", mStartCalendar ) );
			mStartTimeButton.setText( DateFormat.format( "HH:mm", mStartCalendar ) );

			mEndDateButton.setText( DateFormat.format( "yyyy/MM/dd", mEndCalendar ) );
			mEndTimeButton.setText( DateFormat.format( "HH:mm", mEndCalendar ) );

			//リスナにEventListenerを設定
			mNicoChannelLoader.setEventListener( new NicoChannelLoader.EventListener() {

				@Override
				public void onFinished( NicoChannelLoader nicoChannelLoader ) {
					// mHandler is null after onDestroy, so events arriving later are dropped here
					// instead of being posted.
					if( mHandler != null ) {
						mHandler.sendEmptyMessage( 26 );
					}
				}

				@Override
				public void onOccurredError( NicoChannelLoader nicoChannelLoader, String errorMessage ) {
					if( mHandler != null ) {
						mHandler.sendEmptyMessage( 27 );
					}
				}
			} );

			//リスナにEventListenerを設定
			mNicoInfoLoader.setEventListener( new NicoInfoLoader.EventListener() {

				@Override
				public void onFinished( NicoInfoLoader nicoInfoLoader ) {

					if( mHandler != null ) {
						// A missing thread id or waybackkey is reported as the same failure as a
						// load error (code 20), since both go into the thread URL.
						if( ( TextUtils.isEmpty( mNicoInfoLoader.getThreadId() ) ) ||
								( TextUtils.isEmpty( mNicoInfoLoader.getWayBackKey() ) ) ) {
							mHandler.sendEmptyMessage( 20 );
						} else {

							//設定取得
							SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
							// ng_word_length is stored as a string and parsed to an int, default
							// "30". All these settings are read again on each run, so changes take
							// effect on the next get.
							int ngWordLength = Integer.parseInt( preferences.getString( "ng_word_length", "30" ) );
							boolean ngWordLengthAA = preferences.getBoolean( "ng_word_length_aa", true );
							boolean disableCommand = preferences.getBoolean( "disable_command", false );
							boolean lawnMowersEnable = preferences.getBoolean( "enable_lawn_mowers", false );

							String lawnMowersString = preferences.getString( "lawn_mowers_string", "w" );

							//未読コメントをクリア
							mMessageLoader.finish();
							//一応読み込んだコメントをクリアしておく
							mMessageLoader.setChats( null );
							//ログイン情報を設定
							mMessageLoader.setCookie( ComApplication.getNicoLoginContext().getCookie() );
							//NGワード設定
							mMessageLoader.setNgWordLength( ngWordLength );
							mMessageLoader.setNgWordLengthAA( ngWordLengthAA );
							mMessageLoader.setLawnMowersEnable( lawnMowersEnable );
							mMessageLoader.setLawnMowersString( lawnMowersString );
							// Times go to MessageLoader in seconds, so a getTimeInMillis() of
							// 1,800,000 becomes 1,800. The chat start time begins at the window
							// end and is the value case 0 reads back for the next pass.
							mMessageLoader.setBaseTime( mNicoInfoLoader.getBaseTime() );
							mMessageLoader.setStartTime( mStartCalendar.getTimeInMillis() / 1000 );
							mMessageLoader.setEndTime( mEndCalendar.getTimeInMillis() / 1000 );
							mMessageLoader.setChatStartTime( mEndCalendar.getTimeInMillis() / 1000 );
							mMessageLoader.setNgWordRegistry( NgWordRegistry.getInstance( GetLogActivity.this ) );
							mMessageLoader.setNgIdRegistry( NgIdRegistry.getInstance( GetLogActivity.this ) );
							mMessageLoader.setNgCommandRegistry( NgCommandRegistry.getInstance( GetLogActivity.this ) );
							mMessageLoader.setDisableCommand( disableCommand );

							// The first request uses mNicoInfoLoader.getEndTime() as when; later
							// passes in case 0 build the same URL with getChatStartTime() instead.
							mMessageLoader.setUrl( "http://" + mNicoInfoLoader.getMs() + ":" + mNicoInfoLoader.getHttpPort() +
									"/api/thread?thread=" + mNicoInfoLoader.getThreadId() + "&res_from=-1000&version=20061206&score=1&when="
									+ mNicoInfoLoader.getEndTime() + "&user_id=" + mNicoInfoLoader.getUserId() + "&waybackkey=" + mNicoInfoLoader.getWayBackKey() );
							mMessageLoader.startLoad();
						}
					}
				}

				@Override
				public void onOccurredError( NicoInfoLoader nicoInfoLoader, String errorMessage ) {
					if( mHandler != null ) {
						mHandler.sendEmptyMessage( 20 );
					}
				}
			} );

			//コメント取得のリスナを設定
			mMessageLoader.setEventListener( new MessageLoaderInterface.EventListener() {

				// Case 0 restarts the loader after each finish, so code 0 can arrive several times
				// in one run.
				@Override
				public void onFinished( MessageLoaderInterface progress ) {
					if( mHandler != null ) {
						mHandler.sendEmptyMessage( 0 );
					}
				}

				@Override
				public void onOccurredError( MessageLoaderInterface progress, String errorMessage ) {
					if( mHandler != null ) {
						mHandler.sendEmptyMessage( 1 );
					}
				}
			} );

			//コメント変換のリスナを設定
			mMessageConverter.setEventListener( new MessageConverter.EventListener() {

				@Override
				public void onFinished( MessageConverter msgToXml ) {
					if( mHandler != null ) {
						mHandler.sendEmptyMessage( 43 );
					}
				}

				@Override
				public void onOccurredError( MessageConverter msgToXml, String errorMessage ) {
					if( mHandler != null ) {
						mHandler.sendEmptyMessage( 44 );
					}
				}

				// A third callback separates missing comment data (45) from other conversion
				// errors (44), so each gets its own message.
				@Override
				public void onOccurredError_not_found( MessageConverter msgToXml, String errorMessage ) {
					if( mHandler != null ) {
						mHandler.sendEmptyMessage( 45 );
					}
				}
			} );

			//チャンネル情報取得
			//ログイン情報を設定
			mNicoChannelLoader.setCookie( ComApplication.getNicoLoginContext().getCookie() );
			//ロード開始
			mNicoChannelLoader.startLoad();

			//待ちダイアログ表示
			setWait( getString( R.string.message_download_movie_list ), false );
		}
	}

	/**
	 * The null checks keep the teardown from acting on fields already nulled. Any exception is
	 * printed, and the steps after it are skipped.
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();

		// The wait dialog is closed and the loaders are stopped, the conversion first so that its
		// chats are not cleared under it. The listeners are cleared and the fields nulled so that
		// nothing calls back into this finished activity.
		try {

			if( mWaitDialog != null ) {
				mWaitDialog.dismiss();
				mWaitDialog = null;
			}
			mMessageConverter.finish();

			if( mMessageLoader != null ) {
				mMessageLoader.finish();
				mMessageLoader.clearChats();
				mMessageLoader.setEventListener( null );
				mMessageLoader = null;
			}

			if( mNicoChannelLoader != null ) {
				mNicoChannelLoader.finish();
				mNicoChannelLoader.setEventListener( null );
				mNicoChannelLoader = null;
			}

			if( mNicoInfoLoader != null ) {
				mNicoInfoLoader.finish();
				mNicoInfoLoader.setEventListener( null );
				mNicoInfoLoader = null;
			}

			if( mMessageConverter != null ) {
				mMessageConverter.destroy();
				mMessageConverter.setEventListener( null );
				mMessageConverter = null;
			}

			// The handler is released last, after every loader's listener has been cleared.
			mHandler.release();
			mHandler = null;
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Home, the up arrow enabled in onCreate, closes the activity; any other item is also reported
	 * as handled.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {

		switch( item.getItemId() ) {
		case android.R.id.home:

			finish();
			break;
		}

		return true;
	}

	/**
	 * Shows the single wait dialog only when none exists, so a call while one is open changes
	 * neither its text nor its behaviour. With cancelable true only setCancelable is applied. With
	 * false, back still cancels it but an outside touch does not, and cancelling stops all four
	 * workers and closes the activity.
	 */
	private void setWait( String message, boolean cancelable ) {

		if( mWaitDialog == null ) {
			mWaitDialog = new ProgressDialog( this );
			mWaitDialog.setMessage( message );
			mWaitDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );

			//キャンセル可能フラグが指定された場合は従う
			if( cancelable ) {
				mWaitDialog.setCancelable( cancelable );
			} else {
				mWaitDialog.setCancelable( true );
				mWaitDialog.setCanceledOnTouchOutside( false );
				mWaitDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel( DialogInterface dialog ) {

						// A fresh cached pool runs the four finishAsync calls, each of which
						// receives the latch, and its count of 4 matches those calls. await holds
						// this thread until the count reaches zero, retrying when interrupted.
						ExecutorService service = Executors.newCachedThreadPool();

						CountDownLatch latch = new CountDownLatch( 4 );

						mNicoChannelLoader.finishAsync( service, latch );
						mNicoInfoLoader.finishAsync( service, latch );
						mMessageLoader.finishAsync( service, latch );
						mMessageConverter.finishAsync( service, latch );

						//全ローダの終了を待つ
						while( true ) {

							try {
								latch.await();
								break;
							} catch( InterruptedException ex ) {}
						}

						// After the wait, the pool is shut down, the dialog closed and mWaitDialog
						// nulled before finish(), so onDestroy then finds no dialog to dismiss.
						service.shutdown();
						try {
							mWaitDialog.dismiss();
						} catch( Exception ex ) {}
						finally {
							mWaitDialog = null;
						}
						finish();
					}
				} );
			}
			mWaitDialog.show();
		}

	}
}
