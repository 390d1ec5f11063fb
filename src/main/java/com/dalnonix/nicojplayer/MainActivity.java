/*
 * Runs a two-tab list screen. The first tab shows HTML built by a JikkyoListLoader, and the second
 * browses a mobile live site. Tapping or long-pressing a link that holds a program id opens it
 * either in the NicoJPlayer activity or in the overlay player service, chosen by the player_mode
 * preference. At start it copies a font out of an asset zip if the font is missing. It then either
 * loads the list (a session exists), logs in in the background with stored credentials, or asks
 * for them in a dialog. Loader and login results come back as numbered messages to handleMessage
 * through mHandler, which closes the shared wait dialog and drives the next step.
 */
package com.dalnonix.nicojplayer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnonix.nicojplayer.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import nicolib.api.NicoApiException;
import nicolib.cookie.UserSession;
import nicolib.util.Http;

public class MainActivity extends AdViewTabActivity implements Handler.Callback
{
	/** 権限取得画面 */
	private static final int REQUEST_CODE_ACTION_MANAGE_OVERLAY_PERMISSION = 1001;

	/**
	 * Set to null in onDestroy; the loader listener and LoginTask check for null before sending,
	 * so callbacks that arrive after the activity is gone are dropped.
	 */
	private HandlerWrapper mHandler = new HandlerWrapper(this);

	/** WebView */
	private WebView mWebViewTab1, mWebViewTab2;

	/** ニコ生情報 */
	private JikkyoListLoaderInterface mJikkyoListLoader;

	/** 待ちダイアログ */
	private ProgressDialog mWaitDialog = null;

	/** メニュー１回制御 */
	private boolean mMenuKeyOneTimeFlag = true;

	/** 選択されているタブ */
	private String mSelectTabId;

	/** 長クリック判定 */
	private boolean mModeSelect = false;

	/** 長クリック番組ID */
	private String mMovieId = "";

	/** 自動ログイン */
	private boolean mAutoLogin = true;

	/** ログインID */
	private String mUserName = "";

	/** ログインパスワード */
	private String mPassword = "";

	/**
	 * Message codes: 26 list loaded, 27 list failed, 28 link of a long-pressed image, 36 login
	 * succeeded, 37 login failed, 39 show the ad view.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
			// Writes the loader's HTML into the WebView of whichever tab is current; the text/html
			// type with utf-8 makes non-ASCII text decode correctly.
			case 26:
				if (mWaitDialog != null)
				{
					// dismiss can throw once the window is gone, so it is guarded; the finally
					// block nulls the field so the next setWait builds a new dialog.
					try
					{
						mWaitDialog.dismiss();
					}
					catch (Exception e)
					{
					}
					finally
					{
						mWaitDialog = null;
					}
				}
				if (mSelectTabId.contains(JikkyoListLoaderInterface.TAB_ID[0]))
				{
					mWebViewTab1.loadData(mJikkyoListLoader.getBody(), "text/html; charset=utf-8", "utf-8");
				}
				else if (mSelectTabId.contains(JikkyoListLoaderInterface.TAB_ID[1]))
				{
					mWebViewTab2.loadData(mJikkyoListLoader.getBody(), "text/html; charset=utf-8", "utf-8");
				}
				break;

			case 27:
				if (mWaitDialog != null)
				{
					try
					{
						mWaitDialog.dismiss();
					}
					catch (Exception e)
					{
					}
					finally
					{
						mWaitDialog = null;
					}
				}
				Util.showErrorDialog(this, this.getString(R.string.message_fail_movie_list), false);
				break;

			// finish before startLoad stops any load still running before a fresh one begins.
			case 36:
				mJikkyoListLoader.finish();
				mJikkyoListLoader.startLoad();
				setWait(this.getString(R.string.message_download_movie_list), false);
				break;

			// loginDialog reopens with the last name and password already filled in.
			case 37:
				Toast.makeText(this, R.string.message_fail_login, Toast.LENGTH_LONG).show();
				loginDialog();
				break;

			// Reply to requestFocusNodeHref from a long-press on a linked image; the WebView puts
			// the link in the message's data bundle under the key url.
			case 28:
			{
				String url = msg.getData().getString("url");
				if (TextUtils.isEmpty(url))
				{
					if (mSelectTabId.contains(JikkyoListLoaderInterface.TAB_ID[0]))
					{
						mWebViewTab1.showContextMenu();
					}
					else if (mSelectTabId.contains(JikkyoListLoaderInterface.TAB_ID[1]))
					{
						mWebViewTab2.showContextMenu();
					}
					break;
				}
				// Takes the first program id in the link, e.g. a href ending in watch/lv12345
				// gives lv12345.
				final Pattern p = Pattern.compile("(ch|lv)[0-9]+");
				final Matcher m = p.matcher(url);
				if (!m.find())
				{
					if (mSelectTabId.contains(JikkyoListLoaderInterface.TAB_ID[0]))
					{
						mWebViewTab1.showContextMenu();
					}
					else if (mSelectTabId.contains(JikkyoListLoaderInterface.TAB_ID[1]))
					{
						mWebViewTab2.showContextMenu();
					}
					break;
				}
				// Tells onCreateContextMenu to build the player-choice menu for mMovieId instead
				// of the refresh and settings menu.
				mModeSelect = true;
				mMovieId = m.group();
				if (mSelectTabId.contains(JikkyoListLoaderInterface.TAB_ID[0]))
				{
					mWebViewTab1.showContextMenu();
				}
				else if (mSelectTabId.contains(JikkyoListLoaderInterface.TAB_ID[1]))
				{
					mWebViewTab2.showContextMenu();
				}
				break;
			}

			case 39:
				showAdView();
				break;
		}
		// Every code counts as handled, including unknown ones.
		return true;
	}

	@Override
	@SuppressLint({ "SetJavaScriptEnabled", "InlinedApi" })
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// ---------------------------------- アプリデータ領域にフォントがなければコピーをする ----------------------------------
		String fontpath = getFilesDir().getAbsolutePath() + "/" + "mspgothic.ttf";
		File file = new File(fontpath);

		// Existence of the file is the only check; InitFontTask deletes the file when the copy
		// fails, so the next start tries again.
		if (!file.exists())
		{
			InitFontTask initFontTask = new InitFontTask();
			// From Honeycomb on, execute() runs tasks one at a time on a shared serial executor,
			// so the font copy goes to the thread pool and does not hold LoginTask back.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			{
				initFontTask.execute();
			}
			else
			{
				initFontTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
		// ---------------------------------- アプリデータ領域にフォントがなければコピーをする ----------------------------------

		// ---------------------------------- ログイン情報 ----------------------------------
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mUserName = pref.getString("nico_login_username", "");
		if (mAutoLogin)
		{
            // The stored value is the one LoginTask writes with Util.encrypt and the same key.
            mPassword = Util.decrypt(pref.getString("nico_login_password", ""), "ENCRYPTION_KEY_PLACEHOLDER");

		}
		// ---------------------------------- ログイン情報 ----------------------------------

		// ---------------------------------- ユーザー画面の初期化開始----------------------------------
		// コンテントビューをセット
		setContentView(R.layout.activity_jikkyo_list);

		// TabHost取得
		TabHost tabhost = this.getTabHost();
		tabhost.setVisibility(View.VISIBLE);

		// タブ１生成
		TabHost.TabSpec tab1 = tabhost.newTabSpec(JikkyoListLoaderInterface.TAB_ID[0]);
		tab1.setIndicator(getResources().getString(R.string.tab1_nico_j));
		tab1.setContent(R.id.tab1);
		tabhost.addTab(tab1);

		// WebView取得
		mWebViewTab1 = (WebView) findViewById(R.id.webView1);
		// ContextMenuの登録
		registerForContextMenu(mWebViewTab1);
		// Webviewの拡大・縮小ボタンの表示
		mWebViewTab1.getSettings().setBuiltInZoomControls(true);
		mWebViewTab1.getSettings().setSupportZoom(true);
		// Sets the settings' private mBuiltInZoomControls field to false by reflection; where the
		// field is missing, the exception path hides the on-screen zoom buttons with
		// setDisplayZoomControls on Honeycomb and later.
		try
		{
			Field mBuiltInZoomControls = mWebViewTab1.getSettings().getClass().getDeclaredField("mBuiltInZoomControls");
			mBuiltInZoomControls.setAccessible(true);
			mBuiltInZoomControls.set(mWebViewTab1.getSettings(), false);
		}
		catch (Exception e)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				mWebViewTab1.getSettings().setDisplayZoomControls(false);
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1)
		{
			// ページ全体を表示して読み込む
			mWebViewTab1.getSettings().setLoadWithOverviewMode(true);
		}
		mWebViewTab1.getSettings().setUseWideViewPort(true);
		// Together with the wide viewport and overview mode, the smallest initial scale opens the
		// page zoomed out to its full width.
		mWebViewTab1.setInitialScale(1);
		// JS利用を許可する
		mWebViewTab1.getSettings().setJavaScriptEnabled(true);
		// WebViewClientを登録
		mWebViewTab1.setWebViewClient(new WebViewClient()
		{
			/**
			 * WebViewからURLリクエストされた時に呼ばれる。
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				final Pattern p = Pattern.compile("(ch|lv)[0-9]+");
				final Matcher m = p.matcher(url);

				if (m.find())
				{
					// Missing preference counts as mode 1.
					String mode = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("player_mode", "1");
					String movieId = m.group();

					Uri uri = Uri.parse(getString(R.string.nico_url) + "watch/" + movieId);
					// Mode 1 opens the full-screen player activity; any other value uses the
					// overlay service.
					if ("1".equals(mode))

					{
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.setClassName("com.dalnonix.nicojplayer", "com.dalnonix.nicojplayer.NicoJPlayer");
						startActivity(intent);
					}
					else
					{
						// On Android 6.0 and later the overlay needs the draw-over-other-apps
						// permission; without it the settings screen opens and the program is not
						// played this time.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(MainActivity.this))
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
							startActivityForResult(intent, REQUEST_CODE_ACTION_MANAGE_OVERLAY_PERMISSION);
						}
						else
						{
							Intent intent = new Intent(getApplicationContext(), NicoJPlayerService.class);
							intent.setData(uri);
							NicoJPlayerServiceContext.getInstance(getApplicationContext()).startService(intent);
						}
					}
				}
				// Always true, so the first tab never navigates by itself; links without a program
				// id simply do nothing.
				return true;
			}
		});
		mWebViewTab1.setOnLongClickListener(new View.OnLongClickListener()
		{
			public boolean onLongClick(View v)
			{
				WebView.HitTestResult result = ((WebView) v).getHitTestResult();
				// For a linked image, getExtra holds the image source, not the link, so the link
				// is fetched asynchronously and handled as message 28.
				if (result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)
				{
					((WebView) v).requestFocusNodeHref(mHandler.obtainMessage(28));
				}
				else
				{
					// For other hit types, getExtra is the link itself, so the id is taken from it
					// directly.
					String url = result.getExtra();
					if (TextUtils.isEmpty(url))
					{
						mWebViewTab1.showContextMenu();
					}
					else
					{
						final Pattern p = Pattern.compile("(ch|lv)[0-9]+");
						final Matcher m = p.matcher(url);
						if (!m.find())
						{
							mWebViewTab1.showContextMenu();
						}
						else
						{
							mModeSelect = true;
							mMovieId = m.group();
							mWebViewTab1.showContextMenu();
						}
					}
				}
				// Consumes the long press so the WebView's own long-press handling does not run.
				return true;
			}
		});

		// タブ２生成
		TabHost.TabSpec tab2 = tabhost.newTabSpec(JikkyoListLoaderInterface.TAB_ID[1]);
		tab2.setIndicator(getResources().getString(R.string.tab2_nico_j));
		tab2.setContent(R.id.tab2);
		tabhost.addTab(tab2);

		// WebView取得
		mWebViewTab2 = (WebView) findViewById(R.id.webView2);
		// ContextMenuの登録
		registerForContextMenu(mWebViewTab2);

		// Webviewの拡大・縮小ボタン非表示
		mWebViewTab2.getSettings().setBuiltInZoomControls(false);
		// Unlike the first tab, zoom is off here.
		mWebViewTab2.getSettings().setSupportZoom(false);
		try
		{
			Field mBuiltInZoomControls = mWebViewTab2.getSettings().getClass().getDeclaredField("mBuiltInZoomControls");
			mBuiltInZoomControls.setAccessible(true);
			mBuiltInZoomControls.set(mWebViewTab2.getSettings(), false);
		}
		catch (Exception e)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				mWebViewTab2.getSettings().setDisplayZoomControls(false);
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1)
		{
			// ページ全体を表示して読み込む
			mWebViewTab2.getSettings().setLoadWithOverviewMode(true);
		}
		mWebViewTab2.getSettings().setUseWideViewPort(true);
		mWebViewTab2.setInitialScale(1);
		// JS利用を許可する
		mWebViewTab2.getSettings().setJavaScriptEnabled(true);

		mWebViewTab2.setWebViewClient(new WebViewClient()
		{
			/**
			 * WebViewからURLリクエストされた時に呼ばれる。
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				boolean rc = true;
				// The second tab accepts jk ids as well as lv ids, where the first accepts ch and
				// lv.
				final Pattern p = Pattern.compile("(jk|lv)[0-9]+");
				final Matcher m = p.matcher(url);

				if (m.find())
				{
					String mode = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("player_mode", "1");
					String movieId = m.group();

					Uri uri = Uri.parse(getString(R.string.nico_url) + "watch/" + movieId);
					if ("1".equals(mode))

					{
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.setClassName("com.dalnonix.nicojplayer", "com.dalnonix.nicojplayer.NicoJPlayer");
						startActivity(intent);
					}
					else
					{
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(MainActivity.this))
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
							startActivityForResult(intent, REQUEST_CODE_ACTION_MANAGE_OVERLAY_PERMISSION);
						}
						else
						{
							Intent intent = new Intent(getApplicationContext(), NicoJPlayerService.class);
							intent.setData(uri);
							NicoJPlayerServiceContext.getInstance(getApplicationContext()).startService(intent);
						}
					}
				}
				else
				{
					// The nico_url string is compiled as a regex. Links on that site stay in this
					// WebView (false lets it load them). Any other link opens in an external app
					// through ACTION_VIEW while the WebView stays on its page.
					final Matcher m1 = Pattern.compile(getString(R.string.nico_url)).matcher(url);
					if (!m1.find())
					{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					}
					else
					{
						rc = false;
					}
				}
				return rc;
			}
		});

		mWebViewTab2.setOnLongClickListener(new View.OnLongClickListener()
		{
			public boolean onLongClick(View v)
			{
				WebView.HitTestResult result = ((WebView) v).getHitTestResult();
				if (result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)
				{
					((WebView) v).requestFocusNodeHref(mHandler.obtainMessage(28));
				}
				else
				{
					String url = result.getExtra();
					if (TextUtils.isEmpty(url))
					{
						mWebViewTab2.showContextMenu();
					}
					else
					{
						final Pattern p = Pattern.compile("(jk|lv)[0-9]+");
						final Matcher m = p.matcher(url);
						if (!m.find())
						{
							mWebViewTab2.showContextMenu();
						}
						else
						{
							mModeSelect = true;
							mMovieId = m.group();
							mWebViewTab2.showContextMenu();
						}
					}
				}
				return true;
			}
		});

		// The first tab is shown when added, and the listener below is set only afterwards, so
		// onCreate starts that first load itself further down.
		mSelectTabId = JikkyoListLoaderInterface.TAB_ID[0];
		tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String tabId)
			{
				if (!TextUtils.isEmpty(tabId))
				{
					// Lower-cased copy; the checks against TAB_ID use contains, not equals.
					mSelectTabId = tabId.toLowerCase(Locale.getDefault());
					mJikkyoListLoader.setTabId(tabId);
					if (mSelectTabId.contains(JikkyoListLoaderInterface.TAB_ID[0]))
					{
						// Blanks the second tab and drops its history so back does not return to
						// stale pages.
						mWebViewTab2.loadData("", "", "");
						mWebViewTab2.clearHistory();
						mJikkyoListLoader.finish();
						mJikkyoListLoader.startLoad();
						setWait(MainActivity.this.getString(R.string.message_download_movie_list), false);
					}
					else if (mSelectTabId.contains(JikkyoListLoaderInterface.TAB_ID[1]))
					{
						// Blanks the list and loads a fixed mobile site address into the second
						// WebView; no wait dialog is shown for it.
						mWebViewTab1.loadData("", "", "");
						mWebViewTab2.loadUrl("https://sp.live.nicovideo.jp");
					}
				}
			}
		});

		// ロングタップ時にtabIdの内容を取得できるようにする
		int realtabwidgetCount = tabhost.getTabWidget().getChildCount();
		View realtabview = null;
		// Tags each tab view with its TAB_ID entry, which needs no more tab views than TAB_ID
		// entries; two tabs are added above.
		for (int i = 0; i < realtabwidgetCount; i++)
		{
			realtabview = tabhost.getTabWidget().getChildAt(i);
			realtabview.setTag(JikkyoListLoaderInterface.TAB_ID[i]);
			realtabview.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					String currentTag = (String) v.getTag();
					// Long-press on the current tab opens its WebView's context menu; on another
					// tab it switches as a tap would.
					if (mSelectTabId.contains(currentTag))
					{
						if (mSelectTabId.contains(JikkyoListLoaderInterface.TAB_ID[0]))
						{
							mWebViewTab1.showContextMenu();
						}
						else if (mSelectTabId.contains(JikkyoListLoaderInterface.TAB_ID[1]))
						{
							mWebViewTab2.showContextMenu();
						}
					}
					else
					{
						v.performClick();
					}
					return true;
				}
			});
		}

		mJikkyoListLoader = new JikkyoListLoader();
		mJikkyoListLoader.setEventListener(new JikkyoListLoaderInterface.EventListener()
		{
			@Override
			public void onFinished(JikkyoListLoaderInterface movieListLoader)
			{
				// Listener callbacks become messages 26 and 27, so dialog and WebView work is done
				// in handleMessage.
				if (mHandler != null)
				{
					mHandler.sendEmptyMessage(26);
				}
			}

			@Override
			public void onOccurredError(JikkyoListLoaderInterface movieListLoader, String message)
			{
				if (mHandler != null)
				{
					mHandler.sendEmptyMessage(27);
				}
			}
		});

		// A missing or empty session leads to login: in the background when both a name and a
		// password are known, otherwise through the dialog.
		String userSession = Http.getUserSession();
		if (userSession == null || userSession.length() == 0)
		{
			if (mAutoLogin && !TextUtils.isEmpty(mUserName) && !TextUtils.isEmpty(mPassword))
			{
				new LoginTask().execute();
				setWait(this.getString(R.string.message_login), false);
			}
			else
			{
				loginDialog();
			}
		}
		else
		{
			mJikkyoListLoader.finish();
			mJikkyoListLoader.startLoad();
			setWait(this.getString(R.string.message_download_movie_list), false);
		}
		// getSimpleName gives MainActivity, so the key is ad_disable_time_MainActivity.
		setPrefAdDiableTimeKey("ad_disable_time_" + this.getClass().getSimpleName());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			case REQUEST_CODE_ACTION_MANAGE_OVERLAY_PERMISSION:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					Settings.canDrawOverlays(this);
				}
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_list, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Search and page items are hidden on this screen; login or logout is shown depending on
		// whether a session exists.
		menu.findItem(R.id.menu_search_keyword).setVisible(false);
		menu.findItem(R.id.menu_page).setVisible(false);
		if (Http.getUserSession() == null)
		{
			menu.findItem(R.id.menu_login).setVisible(true);
			menu.findItem(R.id.menu_logout).setVisible(false);
		}
		else
		{
			menu.findItem(R.id.menu_login).setVisible(false);
			menu.findItem(R.id.menu_logout).setVisible(true);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		switch (item.getItemId())
		{
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				finish();
				break;
			case R.id.menu_refresh:
				// On the first tab the page is blanked and the list reloaded through the loader;
				// on the second tab only the WebView reloads, and the inner break skips the
				// loader.
				if (mSelectTabId.contains(JikkyoListLoaderInterface.TAB_ID[0]))
				{
					mWebViewTab1.loadData("", "", "");
				}
				else if (mSelectTabId.contains(JikkyoListLoaderInterface.TAB_ID[1]))
				{
					mWebViewTab2.reload();
					break;
				}
				mJikkyoListLoader.finish();
				mJikkyoListLoader.startLoad();
				setWait(this.getString(R.string.message_download_movie_list), false);
				break;
			case R.id.menu_log:
				Intent intentGetLog = new Intent(getApplicationContext(), GetLogActivity.class);
				startActivity(intentGetLog);
				break;
			case R.id.menu_setting:
				Intent intentSetiing = new Intent(getApplicationContext(), SettingsActivity.class);
				startActivity(intentSetiing);
				break;
			case R.id.menu_login:
				loginDialog();
				break;
			case R.id.menu_logout:
				setConfirmLogoutDialog();
				break;
			case R.id.menu_version_info:
				showVersionInfoDialog();
				break;
			case R.id.menu_privacy_policy:
				Uri uri = Uri.parse("https://app-author.example/privacy.html");
				intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				break;
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(android.view.ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);

		// Plain long-press: refresh and settings, which onContextItemSelected passes on to
		// onOptionsItemSelected.
		if (!mModeSelect)
		{
			menu.setHeaderTitle(this.getString(R.string.context_menu_title));
			menu.add(0, R.id.menu_refresh, 0, this.getString(R.string.menu_refresh));
			menu.add(0, R.id.menu_setting, 0, this.getString(R.string.setting));
		}
		else
		{
			// Reset at once so the next menu is the plain one unless another program link is
			// long-pressed.
			mModeSelect = false;
			// Needs at least two titles in the array; the two array resource ids are reused as
			// item ids and matched in onContextItemSelected.
			String[] menus = this.getResources().getStringArray(R.array.pref_player_mode_titles);
			menu.setHeaderTitle(this.getString(R.string.pref_title_player_mode));
			menu.add(0, R.array.pref_player_mode_values, 0, menus[0]);
			menu.add(0, R.array.pref_app_position_titles, 0, menus[1]);
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem)
	{
		switch (menuItem.getItemId())
		{
			case R.id.menu_refresh:
			case R.id.menu_setting:
				onOptionsItemSelected(menuItem);
				break;
			// First player choice: the full-screen activity for mMovieId.
			case R.array.pref_player_mode_values:
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getString(R.string.nico_url) + "watch/" + mMovieId));
				intent.setClassName("com.dalnonix.nicojplayer", "com.dalnonix.nicojplayer.NicoJPlayer");
				startActivity(intent);
				break;
			}
			// Second player choice: the overlay service, after the same permission check as a link
			// tap.
			case R.array.pref_app_position_titles:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(MainActivity.this))
				{
					Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
					startActivityForResult(intent, REQUEST_CODE_ACTION_MANAGE_OVERLAY_PERMISSION);
				}
				else
				{
					Intent intent = new Intent(getApplicationContext(), NicoJPlayerService.class);
					intent.setData(Uri.parse(this.getString(R.string.nico_url) + "watch/" + mMovieId));
					NicoJPlayerServiceContext.getInstance(getApplicationContext()).startService(intent);
				}
				break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first menu key press invalidates the menu, so onPrepareOptionsMenu runs again
		// with the current login state.
		if (mMenuKeyOneTimeFlag && keyCode == KeyEvent.KEYCODE_MENU)
		{
			ActivityCompat.invalidateOptionsMenu(this);
			mMenuKeyOneTimeFlag = false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed()
	{
		// On the second tab, back walks that WebView's history first; anywhere else it closes the
		// activity.
		if (mSelectTabId.contains(JikkyoListLoaderInterface.TAB_ID[1]) && mWebViewTab2.canGoBack())
		{
			mWebViewTab2.goBack();
		}
		else
		{
			finish();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		try
		{
			if (mJikkyoListLoader != null)
			{
				// Detaching the listener keeps loader callbacks from reaching this activity after
				// it is gone.
				mJikkyoListLoader.setEventListener(null);
				mJikkyoListLoader = null;
			}
			DestroyWebView(mWebViewTab1);
			DestroyWebView(mWebViewTab2);

			// ハンドラを解放する
			mHandler.release();
			// Null so the checks in the loader listener and LoginTask skip sending.
			mHandler = null;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void DestroyWebView(WebView webView)
	{
		if (webView != null)
		{
			try
			{
				unregisterForContextMenu(webView);
				webView.loadUrl("about:blank");
				// false clears only the in-memory cache and leaves the disk cache files.
				webView.clearCache(false);
				webView.clearHistory();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * ロード中というダイアログを表示する。 <br>
	 *
	 * @param message
	 */
	private void setWait(String message, boolean cancelable)
	{
		// Only one wait dialog exists at a time; while one is open the call does nothing, not even
		// change its text. Example: after a login succeeds, message 36 asks for the download
		// message, but the login dialog stays up with its text until message 26 or 27 closes it.
		if (mWaitDialog == null)
		{
			mWaitDialog = new ProgressDialog(MainActivity.this);
			mWaitDialog.setMessage(message);
			mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			// All callers here pass false. Even then the dialog can be cancelled with the back
			// key, though not by touching outside it, so the user can abort a load.
			if (cancelable)
			{
				mWaitDialog.setCancelable(cancelable);
			}
			else
			{
				mWaitDialog.setCancelable(true);
				mWaitDialog.setCanceledOnTouchOutside(false);
				mWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling asks the loader to finish on a new executor and blocks until
						// the latch counts down, then closes the dialog and the activity.
						ExecutorService executorService = Executors.newCachedThreadPool();
						CountDownLatch latch = new CountDownLatch(1);
						mJikkyoListLoader.finishAsync(executorService, latch);
						boolean isCancelWait = true;
						do
						{
							try
							{
								// An interrupt leaves isCancelWait true, so the loop waits again.
								latch.await();
								executorService.shutdown();
								try
								{
									mWaitDialog.dismiss();
								}
								catch (Exception e)
								{
								}
								finally
								{
									mWaitDialog = null;
								}
								finish();
								isCancelWait = false;
							}
							catch (InterruptedException e)
							{
							}
						}
						while (isCancelWait);
					}
				});
			}
			mWaitDialog.show();
		}
	}

	@SuppressLint("InflateParams")
	private void loginDialog()
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		View dialogView = this.getLayoutInflater().inflate(R.layout.login_mail_address_dialog, null, false);
		final EditText editTextName = (EditText) dialogView.findViewById(R.id.text_name);
		editTextName.setText(mUserName);
		final EditText editTextPassword = (EditText) dialogView.findViewById(R.id.text_password);
		editTextPassword.setText(mPassword);
		// Focus goes to the password when only the name is known, as after a logout.
		if (!TextUtils.isEmpty(mUserName) && TextUtils.isEmpty(mPassword))
		{
			editTextPassword.requestFocus();
		}

		alertDialog.setTitle(this.getString(R.string.menu_login));
		alertDialog.setView(dialogView);
		// The dialog closes only through OK or Cancel, and Cancel ends the activity.
		alertDialog.setCancelable(false);

		alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editTextName.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				imm.hideSoftInputFromWindow(editTextPassword.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				// The name is trimmed; the password is taken as typed.
				mUserName = editTextName.getText().toString().trim();
				if (TextUtils.isEmpty(mUserName))
				{
					Toast.makeText(MainActivity.this, R.string.description_login_id, Toast.LENGTH_LONG).show();
					// Each validation failure opens a fresh dialog, because pressing the button
					// has already closed this one.
					loginDialog();
				}
				else
				{
					mPassword = editTextPassword.getText().toString();
					if (TextUtils.isEmpty(mPassword))
					{
						Toast.makeText(MainActivity.this, R.string.description_login_password, Toast.LENGTH_LONG).show();
						loginDialog();
					}
					else
					{
						ComApplication.getNicoLoginContext().setCookie(null);

						final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor editor = pref.edit();
						editor.putBoolean("nico_auto_login", mAutoLogin);
						editor.putString("nico_login_username", mUserName);
						// The password is stored empty here; LoginTask writes the encrypted value
						// only when the login succeeds, so a failed login leaves none saved.
						editor.putString("nico_login_password", "");
						editor.commit();

						new LoginTask().execute();
						setWait(MainActivity.this.getString(R.string.message_login), false);
					}
				}
			}
		});
		alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		});

		alertDialog.show();
	}

	private void setConfirmLogoutDialog()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// ダイアログタイトル
		alertDialogBuilder.setTitle(R.string.confirm);
		// ダイアログ本文
		alertDialogBuilder.setMessage(R.string.message_confirm_logout);
		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				ComApplication.getNicoLoginContext().setCookie(null);
				// The user name is kept so loginDialog can prefill it and put focus on the
				// password.
				mPassword = "";

				final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("nico_login_password", "");
				editor.commit();

				Toast.makeText(MainActivity.this, R.string.message_logout_complete, Toast.LENGTH_LONG).show();
				loginDialog();
			}
		});
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			// 何もしない
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		// ダイアログのキャンセル可否
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		// ダイアログ表示
		alertDialog.show();
	}

	private void showVersionInfoDialog()
	{
		// HTML使うためにTextView準備
		final TextView msg = new TextView(this);
		// Html.fromHtml ignores plain newlines, so each one becomes <br>; LinkMovementMethod makes
		// links in the text tappable.
		msg.setText(Html.fromHtml((getString(R.string.version_info) + "\n\n" + getString(R.string.history_title) + "\n" + getString(R.string.history_info)).replace("\n", "<br>")));
		msg.setMovementMethod(LinkMovementMethod.getInstance());

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		dialogBuilder.setTitle(R.string.menu_version_info);
		dialogBuilder.setView(msg);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});
		dialogBuilder.show();
	}

	/**
	 * ニコニコ生放送ログイン
	 */
	private class LoginTask extends AsyncTask<Void, Integer, Boolean>
	{
		/**
		 * Runs the login off the UI thread with the name and password set before execute; a
		 * NicoApiException counts as failure.
		 */
		@Override
		protected Boolean doInBackground(Void... params)
		{
			Boolean loggedIn = false;
			try
			{
				loggedIn = UserSession.login(mUserName, mPassword);
			}
			catch (NicoApiException e)
			{
				e.printStackTrace();
			}
			return loggedIn;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// On failure the wait dialog is closed first so the login dialog from message 37 is
			// not hidden behind it.
			if (!result)
			{
				if (mWaitDialog != null)
				{
					try
					{
						mWaitDialog.dismiss();
					}
					catch (Exception e)
					{
					}
					finally
					{
						mWaitDialog = null;
					}
				}
				if (mHandler != null)
				{
					mHandler.sendEmptyMessage(37);
				}
			}
			else
			{
				final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = pref.edit();
				// Saves the password encrypted only on success, so a saved password is always one
				// that has logged in.
				if (mAutoLogin)
				{
					editor.putString("nico_login_username", mUserName);
					editor.putString("nico_login_password", Util.encrypt(mPassword, "ENCRYPTION_KEY_PLACEHOLDER"));
				}
				editor.commit();
				if (mHandler != null)
				{
					mHandler.sendEmptyMessage(36);
				}
			}
		}
	}

	private class InitFontTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		@SuppressLint({ "WorldReadableFiles" })
		protected Void doInBackground(Void... params)
		{
			try
			{
				// Removes every .ttf file in the app files directory first, so only the new copy
				// remains.
				File[] files = getFilesDir().listFiles();
				if (files != null)
				{
					for (File file : files)
					{
						if (file.isFile())
						{
							if (file.getName().toLowerCase(Locale.getDefault()).endsWith(".ttf"))
								file.delete();
						}
					}
				}

				String fontpath = getFilesDir().getAbsolutePath() + "/" + "mspgothic.ttf";

				InputStream is = getResources().getAssets().open("msgothic.zip", AssetManager.ACCESS_STREAMING);
				ZipInputStream zis = new ZipInputStream(is);

				ZipEntry ze;
				// Only the first zip entry, whatever its name, is copied into mspgothic.ttf; the
				// break below stops after it.
				while ((ze = zis.getNextEntry()) != null)
				{
					FileOutputStream os = openFileOutput("mspgothic.ttf", Context.MODE_WORLD_READABLE);
					byte[] buffer = new byte[1024];
					int length;
					// read returns -1 at the end of the current entry, which ends the copy.
					while ((length = zis.read(buffer, 0, buffer.length)) > -1)
					{
						os.write(buffer, 0, length);
					}
					os.close();
					zis.closeEntry();

					// 全ユーザーに読み取り権限を付与する
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
					{
						File f = new File(fontpath);
						f.setReadable(true, false);
						// Beyond reading, writing is kept to the owner and execute is cleared for
						// everyone.
						f.setWritable(true, true);
						f.setExecutable(false, false);
					}
					break;
				}
				zis.close();
			}
			catch (Exception e)
			{
				// A partly written font is deleted, since onCreate copies again only when the font
				// file does not exist.
				e.printStackTrace();
				deleteFile("mspgothic.ttf");
			}
			return null;
		}
	}
}
