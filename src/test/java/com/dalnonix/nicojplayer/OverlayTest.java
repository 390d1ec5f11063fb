/*
 * Runs NicoJPlayerService under Robolectric with player_mode "2" and overlay permission granted.
 * The tests check its windows, title, notification, comment posting, NG marking through
 * CallDialogActivity, and controller buttons. Each test builds the service by hand with
 * createService, starts it through MainActivity or NicoJPlayerServiceContext, and waits for the
 * foreground notification as the sign that the programme has loaded. Views are found across every
 * window held by the WindowManager shadow. Posted comments reach comment_list_view only after the
 * comment layer is drawn and the main looper runs. tearDown closes the service's and the second
 * viewer's NicoLiveHTML so their connections end with the test.
 */
package com.dalnonix.nicojplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnonix.nicojplayer.util.CommentViewArrayItem;
import com.dalnonix.nicojplayer.util.nicolive.NicoLiveHTML;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nicolib.cookie.UserSession;
import nicolib.util.Http;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The overlay service (posting, NG, its windows and buttons) as MainActivity opens it with player_mode "2", against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest
{
	/**
	 * Watch URL that open() starts; its programme title is asserted as "NHK総合【実況】".
	 */
	private static final String WATCH = "https://live.nicovideo.jp/watch/ch2646436";

	private Application app;
	/**
	 * controllerButtons uses the controller to destroy the service. service is the instance
	 * createService built: tests post through its nicoLiveHTML, and tearDown closes it.
	 */
	private ServiceController<NicoJPlayerService> controller;
	private NicoJPlayerService service;
	/**
	 * The second connection is opened only by secondViewersCommentIsDrawnListedAndSpoken and is
	 * null otherwise.
	 */
	private NicoLiveHTML viewer;

	/**
	 * Runs once for the whole class rather than before each test.
	 */
	@BeforeClass
	public static void standIn() throws Exception
	{
		TestSupport.startStandIn();
	}

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// Clears the login cookie so that a test without UserSession.login runs logged out, which
		// sendingStaysDisabledWithoutLogin relies on.
		ComApplication.getNicoLoginContext().setCookie(null);
		ShadowSettings.setCanDrawOverlays(true);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("player_mode", "2").commit();
	}

	@After
	public void tearDown()
	{
		if (service != null && service.nicoLiveHTML != null)
		{
			service.nicoLiveHTML.close();
		}
		if (viewer != null)
		{
			viewer.close();
		}
	}

	@Test
	public void channelTapOpensOverlayWithTitleNotificationAndAutoHide() throws Exception
	{
		UserSession.login("user@example.com", "password");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView web = activity.findViewById(R.id.webView1);
		TestSupport.waitUntil("channel list", 20000, () -> shadowOf(web).getLastLoadData() != null);
		Matcher link = Pattern.compile("https://live\\.nicovideo\\.jp/watch/ch[0-9]+").matcher(shadowOf(web).getLastLoadData().data);
		assertTrue(link.find());

		// Counting windows before the tap shows that the overlay adds exactly four.
		int activityWindows = windows().size();
		// The service must be built before the tap so that the bind following startService reaches
		// this instance.
		createService();
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NicoJPlayerService.class.getName(), started.getComponent().getClassName());
		assertEquals(link.group(), started.getDataString());
		assertEquals(activityWindows + 4, windows().size());
		// Sending stays disabled until the programme loads. After loading, with a login, it is
		// enabled and the notification text carries the same title.
		assertFalse(view(R.id.button_send).isEnabled());
		awaitLoaded();

		TextView title = (TextView) view(R.id.player_textview);
		assertEquals("NHK総合【実況】", title.getText().toString());
		assertTrue(view(R.id.button_send).isEnabled());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("NHK総合【実況】", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The controller hides after its delay; the notification brings it back.
		View controllerWindow = view(R.id.button_send).getRootView();
		// The controller is still visible at 5900 ms and hidden 200 ms later, so its hide delay
		// falls between 5900 and 6100 ms. The title hides with it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5900));
		assertEquals(View.VISIBLE, controllerWindow.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(View.INVISIBLE, controllerWindow.getVisibility());
		assertEquals(View.INVISIBLE, title.getVisibility());
		// Sending the notification's content intent and idling shows the controller and the title
		// again.
		notification.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, controllerWindow.getVisibility());
		assertEquals(View.VISIBLE, title.getVisibility());
	}

	@Test
	public void sendingStaysDisabledWithoutLogin() throws Exception
	{
		open();
		assertEquals("NHK総合【実況】", ((TextView) view(R.id.player_textview)).getText().toString());
		assertFalse(view(R.id.button_send).isEnabled());
		assertFalse(view(R.id.text_comment_send).isEnabled());
	}

	@Test
	public void anotherProgrammePlaysInTheRunningOverlay() throws Exception
	{
		open();
		// The second start reuses the running service, and the title must change to the second
		// channel's within 20 seconds.
		NicoJPlayerServiceContext.getInstance(app).startService(new Intent(app, NicoJPlayerService.class).setData(Uri.parse("https://live.nicovideo.jp/watch/ch2646437")));
		TestSupport.waitUntil("second programme", 20000, () -> "Eテレ【実況】".equals(((TextView) view(R.id.player_textview)).getText().toString()));
	}

	@Test
	public void secondViewersCommentIsDrawnListedAndSpoken() throws Exception
	{
		UserSession.login("user@example.com", "password");
		open();
		// Makes Japanese available so the text-to-speech engine accepts it before the speech
		// button turns speech on.
		ShadowTextToSpeech.addLanguageAvailability(Locale.JAPANESE);
		view(R.id.button_speech).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// A separate NicoLiveHTML with the same session opens the lv340000001 page, connects its
		// WebSocket and posts. The overlay must receive that comment, list it and speak its text.
		viewer = new NicoLiveHTML();
		JSONObject page = viewer.nicoLiveHTMLtoJSONObject(viewer.getNicoLiveHTML("lv340000001", Http.getUserSession()).body().string());
		viewer.initNicoLiveData(page);
		viewer.connectWebSocket(page);
		viewer.sendPOSTWebSocketComment("second guest", "white", "medium", "naka", true);
		awaitListed("second guest");

		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertTrue(tts.getSpokenTextList().contains("second guest"));

		// The list window opens and closes with its toggle.
		View listWindow = view(R.id.comment_list_view).getRootView();
		// The list window starts hidden, and each click on button_comment_list flips it.
		assertEquals(View.INVISIBLE, listWindow.getVisibility());
		view(R.id.button_comment_list).performClick();
		assertEquals(View.VISIBLE, listWindow.getVisibility());
		view(R.id.button_comment_list).performClick();
		assertEquals(View.INVISIBLE, listWindow.getVisibility());
	}

	@Test
	public void postFromControllerComesBack() throws Exception
	{
		UserSession.login("user@example.com", "password");
		open();
		// With the comment box empty, Send only shows the description toast.
		view(R.id.button_send).performClick();
		assertEquals(app.getString(R.string.description_comment_send), ShadowToast.getTextOfLatestToast());

		EditText comment = (EditText) view(R.id.text_comment_send);
		comment.setText("from overlay");
		((EditText) view(R.id.text_comand_send)).setText("red big ue");
		// checkbox_184 is clicked once and stays toggled for the second post too. The comment box
		// clears after sending, and the listed comment is red with a 27-character user ID.
		view(R.id.checkbox_184).performClick();
		view(R.id.button_send).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", comment.getText().toString());
		CommentViewArrayItem item = awaitListed("from overlay");
		assertEquals(Color.RED, item.getColor());
		assertEquals(27, item.getUserId().length());

		// a premium colour is sent as itself, and not at the ue position
		comment.setText("premium");
		((EditText) view(R.id.text_comand_send)).setText("truered");
		view(R.id.button_send).performClick();
		CommentViewArrayItem premium = awaitListed("premium");
		assertEquals(MessageChat.COLOR_TRUERED, premium.getColor());
		assertEquals(MessageChat.POS_NAKA, premium.getPos());
	}

	@Test
	public void ngFromListedCommentMasksIt() throws Exception
	{
		UserSession.login("user@example.com", "password");
		open();
		// Posts through the service's own connection, then waits until the comment is listed.
		service.nicoLiveHTML.sendPOSTWebSocketComment("mask me", "white", "medium", "naka", false);
		awaitListed("mask me");
		ListView list = (ListView) view(R.id.comment_list_view);
		int position = position(list, "mask me");

		// NG word through CallDialogActivity, its OK and the broadcast.
		Intent dialogIntent = tapListed(list, position);
		// Tapping an unmasked comment starts CallDialogActivity with the current NG word and ID
		// registry counts (both 0 here), the comment text and its user ID.
		assertEquals(0, dialogIntent.getIntExtra("word_registry_num", -1));
		assertEquals(0, dialogIntent.getIntExtra("id_registry_num", -1));
		assertEquals("mask me", dialogIntent.getStringExtra("word"));
		assertEquals("70000001", dialogIntent.getStringExtra("id"));
		// Choosing item 0 and OK registers the word. The comment gets NG type 1, and its text
		// becomes ng_comment followed by the NG word title in full-width parentheses.
		chooseAndConfirm(dialogIntent, 0);
		CommentViewArrayItem item = (CommentViewArrayItem) list.getAdapter().getItem(position);
		assertEquals(1, item.getNgType());
		assertTrue(NgWordRegistry.getInstance(app).checkDuplicateData("mask me"));
		assertEquals(app.getString(R.string.ng_comment) + "（" + app.getString(R.string.pref_title_ng_word) + "）", item.getText());

		// A masked comment opens nothing; NG ID through another listed comment of that user.
		list.performItemClick(null, position, 0);
		// A masked comment starts no activity. "by id" from the same user is then marked by ID
		// with NG type 2, and the ID registry holds that single ID.
		assertNull(shadowOf(app).getNextStartedActivity());
		service.nicoLiveHTML.sendPOSTWebSocketComment("by id", "white", "medium", "naka", false);
		awaitListed("by id");
		int byId = position(list, "by id");
		chooseAndConfirm(tapListed(list, byId), 1);
		assertEquals(2, ((CommentViewArrayItem) list.getAdapter().getItem(byId)).getNgType());
		assertEquals("[70000001]", NgIdRegistry.getInstance(app).getList().toString());

		// The same word again is refused by the service; a full registry by the dialog screen,
		// which offers no NG ID for a comment without a user ID.
		chooseAndConfirm(new Intent(dialogIntent), 0);
		// Reusing the first intent offers the same word again, and the service refuses it with the
		// duplicate toast.
		assertEquals(app.getString(R.string.message_duplicate_data), ShadowToast.getTextOfLatestToast());
		// Copies the intent with an empty user ID and the word count at pref_max_ng. The choice
		// dialog then has one item, and picking it toasts message_max_data and finishes the
		// screen.
		Intent full = new Intent(dialogIntent).putExtra("id", "").putExtra("word_registry_num", app.getResources().getInteger(R.integer.pref_max_ng));
		CallDialogActivity screen = Robolectric.buildActivity(CallDialogActivity.class, full).setup().get();
		assertEquals(1, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems().length);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		assertEquals(app.getString(R.string.message_max_data), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void controllerButtons() throws Exception
	{
		open();
		// With no app_entry_pname set, the app button only shows a toast.
		view(R.id.button_app).performClick();
		assertEquals(app.getString(R.string.message_app_entry_not_set), ShadowToast.getTextOfLatestToast());

		view(R.id.button_nicojplayer).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		View controllerWindow = view(R.id.button_send).getRootView();
		// Minimize hides the controller window without stopping the service.
		view(R.id.button_minimize).performClick();
		assertEquals(View.INVISIBLE, controllerWindow.getVisibility());

		// The connection is saved before Close because, after destroy, it must refuse a post with
		// IllegalStateException. Destroy also removes every overlay window.
		NicoLiveHTML live = service.nicoLiveHTML;
		view(R.id.button_close).performClick();
		assertTrue(shadowOf(service).isStoppedBySelf());
		controller.destroy();
		assertTrue(windows().isEmpty());
		assertThrows(IllegalStateException.class, () -> live.sendPOSTWebSocketComment("after close", "white", "medium", "naka", false));
	}

	@Test
	public void appButtonLaunchesChosenApp() throws Exception
	{
		// Installs a package with a launcher activity in the PackageManager shadow and names it in
		// app_entry_pname, so the app button resolves and starts that exact component.
		PackageInfo info = new PackageInfo();
		info.packageName = "org.example.tv";
		shadowOf(app.getPackageManager()).installPackage(info);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "org.example.tv";
		launcher.activityInfo.name = "org.example.tv.Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("org.example.tv"), launcher);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("app_entry_pname", "org.example.tv").commit();
		open();
		view(R.id.button_app).performClick();
		Intent launched = shadowOf(app).getNextStartedActivity();
		assertEquals(new ComponentName("org.example.tv", "org.example.tv.Main"), launched.getComponent());
	}

	/** Android creates the service for startService; bindService then reaches it. */
	private void createService()
	{
		// onBind(null) supplies the binder that bindService will hand out for this component name.
		controller = Robolectric.buildService(NicoJPlayerService.class);
		service = controller.create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NicoJPlayerService.class), service.onBind(null));
	}

	private void open() throws Exception
	{
		// The service is built before startService so the bind that follows reaches it.
		createService();
		NicoJPlayerServiceContext.getInstance(app).startService(new Intent(app, NicoJPlayerService.class).setData(Uri.parse(WATCH)));
		awaitLoaded();
	}

	private void awaitLoaded() throws Exception
	{
		// The foreground notification appears once the programme has loaded, so its presence ends
		// the wait; the wait fails after 20 seconds.
		TestSupport.waitUntil("programme loaded", 20000, () -> shadowOf(service).getLastForegroundNotification() != null);
	}

	private List<View> windows()
	{
		// Every overlay window is added through the WindowManager, so its shadow lists them all.
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		return wm.getViews();
	}

	/**
	 * Returns the first match in window order, and fails with AssertionError when no window holds
	 * the id.
	 */
	private View view(int id)
	{
		for (View window : windows())
		{
			View found = window.findViewById(id);
			if (found != null)
			{
				return found;
			}
		}
		throw new AssertionError("no view " + id);
	}

	/** Draws the comment layer as Android would each frame, lets the list catch up, finds the text. */
	private CommentViewArrayItem awaitListed(String text) throws Exception
	{
		ListView list = (ListView) view(R.id.comment_list_view);
		View layer = view(R.id.message_view);
		// The 480×270 bitmap is only a draw target. Each pass draws the layer, idles the main
		// looper through 500 ms of virtual time, then sleeps 50 ms of real time. The loop fails
		// after 20 real seconds.
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 270, Bitmap.Config.ARGB_8888));
		long end = System.currentTimeMillis() + 20000;
		while (position(list, text) < 0)
		{
			assertTrue("timed out waiting for " + text, System.currentTimeMillis() < end);
			layer.draw(canvas);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Thread.sleep(50);
		}
		return (CommentViewArrayItem) list.getAdapter().getItem(position(list, text));
	}

	/**
	 * Matches by substring and returns the first match or -1, so a comment masked by NG no longer
	 * matches its old text.
	 */
	private static int position(ListView list, String text)
	{
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			if (((CommentViewArrayItem) list.getAdapter().getItem(i)).getText().contains(text))
			{
				return i;
			}
		}
		return -1;
	}

	private Intent tapListed(ListView list, int position)
	{
		// The started intent is read from the application shadow, not an activity's, and must
		// target CallDialogActivity.
		list.performItemClick(null, position, 0);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(CallDialogActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Picks NG word (0) or NG ID (1) in CallDialogActivity and presses the entry dialog's OK. */
	private void chooseAndConfirm(Intent intent, int which)
	{
		ActivityController<CallDialogActivity> screen = Robolectric.buildActivity(CallDialogActivity.class, intent).setup();
		// Picks the option on the choice dialog. Idling then shows the entry dialog, whose OK is
		// pressed, and the screen must finish afterwards.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(which);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog entry = (AlertDialog) ShadowDialog.getLatestDialog();
		entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.get().isFinishing());
	}
}
