/*
 * Drives the NicoJPlayer activity under Robolectric while a second connection, a NicoLiveHTML in
 * mViewer, posts comments to the same programme, then checks what the player draws, lists, sends,
 * masks and reads aloud. setUp logs in, open() builds the activity for a programme, and post()
 * sends comments that carry mTag so a test finds only its own. awaitListed() pumps the main looper
 * and redraws the message view until the comment reaches the list adapter, and texts(), item() and
 * contextMenu() read or operate that list. tearDown closes the viewer before destroying the
 * activity.
 */
package com.dalnonix.nicojplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnonix.nicojplayer.util.CommentViewArrayItem;
import com.dalnonix.nicojplayer.util.nicolive.NicoLiveHTML;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import nicolib.cookie.UserSession;
import nicolib.util.Http;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** The player screen against the stand-in; the test is a second viewer (NicoLiveHTML) of the programme. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest
{
	/**
	 * Limit passed to every TestSupport.waitUntil call in this class.
	 */
	private static final long WAIT = 20000;

	private final Application mApp = RuntimeEnvironment.getApplication();
	/** Hex, so no "w" for the lawn mower. */
	private final String mTag = Long.toHexString(0x1000 + System.nanoTime() % 0xf000);
	/**
	 * Every string drawn onto mCanvas, kept as a concurrent key set so repeated draws of one
	 * comment collapse to one entry; it lets a test check that a comment was rendered, not only
	 * listed.
	 */
	private final Set<String> mDrawn = ConcurrentHashMap.newKeySet();
	/**
	 * A 320x240 bitmap canvas that awaitListed hands to the message view's draw, so the view
	 * renders off screen.
	 */
	private final Canvas mCanvas = new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888))
	{
		@Override
		public void drawText(String text, float x, float y, Paint paint)
		{
			// Records the text before delegating, so a string counts as drawn even if the real
			// drawing shows nothing.
			mDrawn.add(text);
			super.drawText(text, x, y, paint);
		}
	};
	/**
	 * Null until open() runs; tearDown and leavingWhileThePageLoadsIsQuiet rely on that.
	 */
	private ActivityController<NicoJPlayer> mController;
	private NicoJPlayer mPlayer;
	/**
	 * Created lazily by the first post(); stays null in tests that never post.
	 */
	private NicoLiveHTML mViewer;

	@Before
	public void setUp() throws Exception
	{
		// Runs before the login below, which has to succeed before any test body runs.
		TestSupport.startStandIn();
		// Clears the shared login context's cookie so the login below starts from no session.
		ComApplication.getNicoLoginContext().setCookie(null);
		assertTrue(UserSession.login("user@example.com", "password"));
	}

	/**
	 * Both steps are null-checked because some tests never post and one test destroys the activity
	 * itself and sets mController to null.
	 */
	@After
	public void tearDown()
	{
		if (mViewer != null)
		{
			mViewer.close();
		}
		if (mController != null)
		{
			mController.pause().stop().destroy();
		}
	}

	/**
	 * Checks the title, the wake lock, drawing and list trimming; comment_max_disp_count is raised
	 * to 1000 so the drawing limit is not what trims the list.
	 */
	@Test
	public void showsTitleDrawsAndListsLiveComments() throws Exception
	{
		// Committed before open(), so the activity already sees it when it starts.
		prefs().putString("comment_max_disp_count", "1000").commit();
		open("lv340000001");
		TestSupport.waitUntil("title", WAIT, () -> "NHK総合【実況】".equals(((TextView) mPlayer.findViewById(R.id.player_textview)).getText().toString()));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		// The first comment must have been drawn onto mCanvas, not merely added to the list.
		String first = awaitConnected();
		assertTrue(mDrawn.contains(first));
		for (int i = 0; i < 300; i++)
		{
			post("n" + i + mTag, false);
		}
		awaitListed("n299" + mTag);
		post("z" + mTag, false);
		awaitListed("z" + mTag);
		List<String> texts = texts();
		// 1 + 300 + 1 = 302 comments were posted; the list keeps 300, so the last one, z, sits at
		// index 299 and the first comment has been dropped.
		assertEquals(300, texts.size());
		assertEquals("z" + mTag, texts.get(299));
		assertFalse(texts.contains(first));

		// The wake lock follows the activity's lifecycle: it is released on pause and taken again
		// on resume.
		mController.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		mController.resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/**
	 * For lv999 the page load fails; the error dialog's message starts with the comment-server
	 * failure text, and its positive button finishes the activity.
	 */
	@Test
	public void failedPageShowsErrorDialog() throws Exception
	{
		open("lv999");
		TestSupport.waitUntil("error dialog", WAIT, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mApp.getString(R.string.error), shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith(mApp.getString(R.string.message_fail_comment_server_connect)));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted, so isFinishing reflects the click.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mPlayer.isFinishing());
	}

	/**
	 * Sends through the player's own fields and checks both the player's list item and the mail
	 * that the second viewer receives.
	 */
	@Test
	public void postsCommentsWithCommandsAnd184() throws Exception
	{
		open("lv340000001");
		awaitConnected();
		EditText text = (EditText) mPlayer.findViewById(R.id.text_comment_send);
		EditText command = (EditText) mPlayer.findViewById(R.id.text_comand_send);
		CheckBox check184 = (CheckBox) mPlayer.findViewById(R.id.checkbox_184);
		View send = mPlayer.findViewById(R.id.button_send);

		// Whitespace only is refused with a toast and left in the box; it is not cleared.
		text.setText("   ");
		send.performClick();
		assertEquals(mApp.getString(R.string.description_comment_send), ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("   ", text.getText().toString());

		// Mixed-case command words arrive lowercased, with "184" put first when the check box is
		// set; the mail seen below is "184 red big ue".
		text.setText("r" + mTag);
		command.setText("Red big ue");
		check184.setChecked(true);
		send.performClick();
		CommentViewArrayItem red = awaitListed("r" + mTag);
		assertEquals(MessageChat.COLOR_RED, red.getColor());
		assertEquals(MessageChat.POS_UE, red.getPos());
		// With 184 set the listed user id is not the logged-in user's id, 70000001, which appears
		// once 184 is cleared.
		assertNotEquals("70000001", red.getUserId());
		MessageChat seen = awaitSeenBySecondViewer("r" + mTag);
		assertEquals("184 red big ue", seen.getMail());
		assertEquals(MessageChat.FONTSIZE_TYPE_BIG, seen.getFontSizeType());
		// The box is cleared only after a successful send.
		assertEquals("", text.getText().toString());

		text.setText("g" + mTag);
		// A #rrggbb command becomes the opaque ARGB 0xFF00FF00, and with no size word the sent
		// mail gains "medium" before the position.
		command.setText("#00ff00 shita");
		check184.setChecked(false);
		send.performClick();
		CommentViewArrayItem green = awaitListed("g" + mTag);
		assertEquals(0xFF00FF00, green.getColor());
		assertEquals(MessageChat.POS_SHITA, green.getPos());
		assertEquals("70000001", green.getUserId());
		assertEquals("#00ff00 medium shita", awaitSeenBySecondViewer("g" + mTag).getMail());

		// a premium colour is neither its base colour nor the ue position
		text.setText("m" + mTag);
		// With no position word the comment keeps the default naka position.
		command.setText("marineblue");
		send.performClick();
		CommentViewArrayItem marine = awaitListed("m" + mTag);
		assertEquals(MessageChat.COLOR_MARINEBLUE, marine.getColor());
		assertEquals(MessageChat.POS_NAKA, marine.getPos());
	}

	/**
	 * Destroys the activity while its page load is still queued, then lets the load run and fail;
	 * no error dialog may appear afterwards.
	 */
	@Test
	public void leavingWhileThePageLoadsIsQuiet() throws Exception
	{
		// Holds the task queue, so that the page load runs only after the screen is gone.
		CountDownLatch hold = new CountDownLatch(1);
		// The serial executor runs one task at a time in order, so this blocking task keeps the
		// player's load task waiting until hold is counted down.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try
			{
				hold.await();
			}
			catch (InterruptedException e)
			{
			}
		});
		open("lv999");
		// Reads the private mGetFLVTask by reflection, so the test can wait for that task to
		// finish.
		Field field = NicoJPlayer.class.getDeclaredField("mGetFLVTask");
		field.setAccessible(true);
		AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) field.get(mPlayer);
		mController.pause().stop().destroy();
		// Nulled so tearDown does not destroy the activity a second time.
		mController = null;
		hold.countDown();
		// Once the task is FINISHED, its failure handling has run, so the null check below is
		// meaningful.
		TestSupport.waitUntil("failed load ends", WAIT, () -> task.getStatus() == AsyncTask.Status.FINISHED);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Works on MessageChatController directly, with no activity, for timing, stacking and font
	 * size.
	 */
	@Test
	public void controllerQueuesStacksAndSizesComments()
	{
		// A posted comment joins an empty wait list, and one that sorts last goes at the end.
		MessageChatController controller = new MessageChatController();
		// Worked example: comments at vpos 300 and 900 give getLastVPos 950, 50 past the later
		// one.
		controller.addMessage("", "first", 300, "my_self");
		controller.addMessage("", "last", 900, "my_self");
		assertEquals(950, controller.getLastVPos());
		Vector<MessageChat> active = new Vector<MessageChat>();
		// The overload taking a Vector adds into that vector: one call leaves size 1.
		controller.addMessage(active, "", "only", 100, "u");
		assertEquals(1, active.size());

		// A loaded naka comment waits for its time; two-line shita comments stack without a gap.
		MessageChat later = chat("", 3000, "later");
		MessageChat low = chat("shita", 0, "a\nb");
		MessageChat high = chat("shita", 0, "c\nd");
		controller = new MessageChatController();
		controller.resetMessageDataChats(Arrays.asList(later, low, high));
		// At vpos 0 in a 512x384 area with a null canvas, "later" (vpos 3000) is not yet
		// displayed; the first two-line shita comment sits at y 384, and the second sits above it
		// by two lines of font size plus MARGIN_NEXT.
		controller.drawMessage(null, 0, 512, 384, false);
		assertFalse(controller.getMessageDataChatsDisp().contains(later));
		assertEquals(384, low.getY());
		assertEquals(384 - 2 * low.getFontSize() - MessageChat.MARGIN_NEXT, high.getY());
		// At 2900, 100 before its vpos, "later" is already displayed.
		controller.drawMessage(null, 2900, 512, 384, false);
		assertTrue(controller.getMessageDataChatsDisp().contains(later));

		// Three lines of big text shrink.
		assertEquals(ComApplication.getFontSizeBig() - 8, chat("big", 0, "1\n2\n3").getFontSize());
	}

	/**
	 * Drives the NG dialogs from the comment list: a tap opens one menu, a long press another, and
	 * each dialog is a fragment found by tag.
	 */
	@Test
	public void ngWordAndIdFromListedComment() throws Exception
	{
		open("lv340000001");
		awaitConnected();
		// x and y both contain the word mTag + "foo"; x and k are anonymous, y is not.
		post("x" + mTag + "foo", true);
		post("y" + mTag + "foo", false);
		post("k" + mTag, true);
		CommentViewArrayItem k = awaitListed("k" + mTag);
		// A masked row reads as the NG comment label followed by the rule's title in full-width
		// parentheses.
		String ngWord = mApp.getString(R.string.ng_comment) + "（" + mApp.getString(R.string.pref_title_ng_word) + "）";
		String ngId = mApp.getString(R.string.ng_comment) + "（" + mApp.getString(R.string.pref_title_ng_id) + "）";

		// tap: NG word, the dialog offers the comment; OK masks every listed comment containing the word
		contextMenu("x" + mTag + "foo", true, 0);
		// Tap, entry 0, opens fragment "3", whose field offers the whole comment; the test narrows
		// it to the shared word.
		assertEquals("x" + mTag + "foo", dialogOk("3", R.id.text_ng_word, mTag + "foo"));
		assertTrue(NgWordRegistry.getInstance(mApp).checkDuplicateData(mTag + "foo"));
		// x and y both contain the word, so two rows are masked, and k keeps its own text.
		assertEquals(2, Collections.frequency(texts(), ngWord));
		// -65536 is 0xFFFF0000, opaque red.
		assertEquals(-65536, item(ngWord).getColor());
		assertEquals("k" + mTag, k.getText());

		// a duplicate is refused
		contextMenu("k" + mTag, true, 0);
		// The same word again is refused with a toast, and the registry still holds one word.
		dialogOk("3", R.id.text_ng_word, mTag + "foo");
		assertEquals(mApp.getString(R.string.message_duplicate_data), ShadowToast.getTextOfLatestToast());
		assertEquals(1, NgWordRegistry.getInstance(mApp).getSize());

		// long press: NG ID offers the user id and masks that user's comments
		contextMenu("k" + mTag, false, 1);
		// Long press, entry 1, opens fragment "1", which offers k's user id; null keeps that
		// offer.
		String userId = dialogOk("1", R.id.text_ng_id, null);
		assertEquals(k.getUserId(), userId);
		assertTrue(NgIdRegistry.getInstance(mApp).checkDuplicateData(userId));
		assertEquals(ngId, k.getText());
		assertEquals(2, k.getNgType());

		// the limit is refused before any dialog
		NgWordRegistry words = NgWordRegistry.getInstance(mApp);
		// Fills the NG word registry up to pref_max_ng, so the next attempt hits the limit.
		while (words.getSize() < mApp.getResources().getInteger(R.integer.pref_max_ng))
		{
			words.addData("w" + words.getSize());
		}
		contextMenu(ngWord, false, 0);
		assertEquals(mApp.getString(R.string.message_max_data), ShadowToast.getTextOfLatestToast());
		// At the limit only the toast appears; fragment "3" is never created.
		assertNull(mPlayer.getSupportFragmentManager().findFragmentByTag("3"));
	}

	/**
	 * Rules saved before the activity opens filter live comments: NG words, NG IDs with auto-add,
	 * a length limit of 20 and lawn-mower replacement with 笑.
	 */
	@Test
	public void savedNgRulesKeepCommentsOut() throws Exception
	{
		prefs().putBoolean("ng_id_auto_add", true).putString("ng_word_length", "20")
				.putBoolean("enable_lawn_mowers", true).putString("lawn_mowers_string", "笑").commit();
		// Saved before open(), so the activity starts with these rules.
		NgWordRegistry.getInstance(mApp).addData("spam" + mTag);
		NgWordRegistry.getInstance(mApp).save();
		NgIdRegistry.getInstance(mApp).addData("7000000");
		NgIdRegistry.getInstance(mApp).save();
		open("lv340000001");
		// The first comment is anonymous, so this is the second viewer's anonymous id.
		String anonymousId = item(awaitConnected()).getUserId();

		post("spam" + mTag + "!", true);           // NG word (substring), adds its user to NG IDs
		post("after" + mTag, true);                // that user is now NG ID
		// 16 characters after the prefix and tag push it past the limit of 20.
		post("L" + mTag + "0123456789abcdef", false); // too long
		String aa = "AA" + mTag + "\nsecond line is long";
		post(aa, false);                           // too long, but AA
		post("ok" + mTag + "www", false);          // lawn mower; "7000000" is no exact match for 70000001
		post("end" + mTag, false);
		// Waiting for the last comment means every earlier one has been handled, whether listed or
		// dropped.
		awaitListed("end" + mTag);

		List<String> texts = texts();
		assertTrue(texts.contains(aa));
		assertTrue(texts.contains("ok" + mTag + "笑"));
		for (String text : texts)
		{
			assertFalse(text, text.contains("spam") || text.contains("after" + mTag) || text.startsWith("L" + mTag));
		}
		// The anonymous id of the first comment is the one auto-added after the spam comment, so
		// the viewer's anonymous posts share that id.
		assertTrue(NgIdRegistry.getInstance(mApp).checkDuplicateData(anonymousId));
	}

	/**
	 * Without Japanese available, engine setup shows the failure toast; with it, new comments are
	 * spoken; a third click shuts the engine down and nothing more is spoken.
	 */
	@Test
	public void speakerButtonReadsNewComments() throws Exception
	{
		open("lv340000001");
		awaitConnected();
		View speaker = mPlayer.findViewById(R.id.button_speech);

		speaker.performClick();
		// The test calls the init listener itself, reporting SUCCESS.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(mApp.getString(R.string.message_fail_speech), ShadowToast.getTextOfLatestToast());

		ShadowTextToSpeech.addLanguageAvailability(Locale.JAPANESE);
		speaker.performClick();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		post("s" + mTag + "ww", true);
		awaitListed("s" + mTag + "ww");
		// The trailing "ww" is read as わら.
		assertEquals("s" + mTag + "わら", shadowOf(tts).getLastSpokenText());

		speaker.performClick();
		assertTrue(shadowOf(tts).isShutdown());
		post("q" + mTag, true);
		awaitListed("q" + mTag);
		assertEquals("s" + mTag + "わら", shadowOf(tts).getLastSpokenText());
		// Turning speech off creates no new engine, so the last instance is still the shut-down
		// one.
		assertSame(tts, ShadowTextToSpeech.getLastTextToSpeechInstance());
	}

	/**
	 * With wake_lock_enable false no wake lock is held; the orientation button switches between
	 * sensor landscape, the default, and sensor portrait.
	 */
	@Test
	public void orientationButtonTogglesAndWakeLockFollowsSetting() throws Exception
	{
		prefs().putBoolean("wake_lock_enable", false).commit();
		open("lv340000001");
		// Any non-empty title shows the page has loaded.
		TestSupport.waitUntil("title", WAIT, () -> ((TextView) mPlayer.findViewById(R.id.player_textview)).getText().length() > 0);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, mPlayer.getRequestedOrientation());
		View button = mPlayer.findViewById(R.id.button_screen_orientation);
		button.performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, mPlayer.getRequestedOrientation());
		button.performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, mPlayer.getRequestedOrientation());
	}

	private static MessageChat chat(String mail, long vpos, String text)
	{
		// Only mail, vpos and text matter to the controller test; every other argument is zero or
		// "u".
		MessageChat chat = new MessageChat(0, mail, vpos, 0, 0, "u", 0);
		chat.setText(text);
		return chat;
	}

	private SharedPreferences.Editor prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(mApp).edit();
	}

	/**
	 * Builds the activity through setup(), so it is created, started and resumed, with a VIEW
	 * intent for the programme's watch page; the explicit class name makes the intent resolve to
	 * NicoJPlayer.
	 */
	private void open(String id)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://live.nicovideo.jp/watch/" + id));
		intent.setClassName("com.dalnonix.nicojplayer", "com.dalnonix.nicojplayer.NicoJPlayer");
		mController = Robolectric.buildActivity(NicoJPlayer.class, intent).setup();
		mPlayer = mController.get();
	}

	/** Posts as the second viewer, an audience of the same programme. */
	private void post(String text, boolean anonymous) throws Exception
	{
		// The first call fetches the programme page with the logged-in session, parses its JSON
		// and connects the websocket; later calls reuse that connection. It always watches
		// lv340000001, whatever programme the player opened.
		if (mViewer == null)
		{
			mViewer = new NicoLiveHTML();
			JSONObject json = mViewer.nicoLiveHTMLtoJSONObject(mViewer.getNicoLiveHTML("lv340000001", Http.getUserSession()).body().string());
			mViewer.initNicoLiveData(json);
			mViewer.connectWebSocket(json);
		}
		// Always white, medium and naka; only the text and the anonymous flag vary.
		mViewer.sendPOSTWebSocketComment(text, "white", "medium", "naka", anonymous);
	}

	/** Posts a first comment and waits until the player lists it. */
	private String awaitConnected() throws Exception
	{
		// A listed comment shows the player is receiving the stream; the returned text lets
		// callers check drawing and trimming.
		post("c" + mTag, true);
		awaitListed("c" + mTag);
		return "c" + mTag;
	}

	/** Runs the player's clock and handler and draws its MessageView until the comment is listed. */
	private CommentViewArrayItem awaitListed(String text) throws Exception
	{
		TestSupport.waitUntil("listed " + text, WAIT, () -> {
			// Each poll advances the main looper by 100 ms so the player's timers run, then draws
			// so mDrawn records what was rendered.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			mPlayer.findViewById(R.id.message_view).draw(mCanvas);
			return texts().contains(text);
		});
		return item(text);
	}

	private MessageChat awaitSeenBySecondViewer(String text) throws Exception
	{
		// A one-slot array lets the lambda store its result.
		MessageChat[] seen = new MessageChat[1];
		TestSupport.waitUntil("second viewer got " + text, WAIT, () -> {
			// Drains everything queued on each poll and keeps the last match, so comments that
			// arrive earlier are skipped.
			for (MessageChat chat = mViewer.poll(); chat != null; chat = mViewer.poll())
			{
				if (text.equals(chat.getText()))
				{
					seen[0] = chat;
				}
			}
			return seen[0] != null;
		});
		return seen[0];
	}

	private ListView list()
	{
		return (ListView) mPlayer.findViewById(R.id.comment_list_view);
	}

	private List<String> texts()
	{
		List<String> texts = new ArrayList<String>();
		// Reads the adapter in list order, oldest first, as the trimming assertions expect.
		for (int i = 0; i < list().getAdapter().getCount(); i++)
		{
			texts.add(((CommentViewArrayItem) list().getAdapter().getItem(i)).getText());
		}
		return texts;
	}

	private CommentViewArrayItem item(String text)
	{
		// Takes the first row with that text; with duplicate texts, later rows are never returned.
		return (CommentViewArrayItem) list().getAdapter().getItem(texts().indexOf(text));
	}

	/** Taps or long-presses the listed comment's row and picks a context menu entry. */
	private void contextMenu(String text, boolean tap, int entry)
	{
		ListView list = list();
		int position = texts().indexOf(text);
		// Scrolls to the row, and the idle that follows lays it out, so getChildAt can find it;
		// child indexes count from the first visible row.
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		if (tap)
		{
			list.performItemClick(row, position, list.getItemIdAtPosition(position));
		}
		else
		{
			row.performLongClick();
		}
		// Picks the menu entry from the dialog the tap or long press opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Enters value (null keeps the offered text), presses OK, returns what the NG dialog offered. */
	private String dialogOk(String tag, int field, String value)
	{
		// Tag "3" is the NG word dialog and "1" the NG ID dialog, as the tests use them.
		AlertDialog dialog = (AlertDialog) ((DialogFragment) mPlayer.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
		EditText edit = (EditText) dialog.findViewById(field);
		String offered = edit.getText().toString();
		if (value != null)
		{
			edit.setText(value);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return offered;
	}
}
