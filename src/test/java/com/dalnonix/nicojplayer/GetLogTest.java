/*
 * Tests GetLogActivity, the comment-log download opened from MainActivity's log menu, and also
 * drives MessageLoader and MessageConverter directly. Activity tests start through open() or
 * openLoggedIn(), set a range with pick() or setRange(), press Get, and read the outcome from
 * Robolectric's toast and dialog shadows. Expected results are computed independently:
 * standInChats fetches the same thread over HTTP, and chats() reduces both that XML and the saved
 * file to sorted "date|user_id|text" lines, so the two can be compared directly. Every clock value
 * is taken in Tokyo time. setUp clears the application-wide login cookie, so each test starts
 * logged out.
 */
package com.dalnonix.nicojplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Xml;
import android.widget.Button;
import android.widget.Spinner;

import com.dalnonix.nicojplayer.util.FileUtil;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

/** The comment log download (GetLogActivity) against the stand-in's past chats. */
@RunWith(RobolectricTestRunner.class)
public class GetLogTest
{
	/**
	 * Ranges and the yyyyMMddHHmm stamps in the expected file name are both computed in this zone,
	 * so they match the hours the buttons show.
	 */
	private static final TimeZone JST = TimeZone.getTimeZone("Asia/Tokyo");

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private Application mApp;

	/**
	 * Kept so that the back-button test can later drive the activity through pause, stop and
	 * destroy.
	 */
	private ActivityController<GetLogActivity> mController;

	@BeforeClass
	public static void standIn() throws Exception
	{
		TestSupport.startStandIn();
	}

	@Before
	public void setUp()
	{
		mApp = RuntimeEnvironment.getApplication();
		// The login context is shared by the whole application and outlives a single test, so
		// without this a session from an earlier test would leak in.
		ComApplication.getNicoLoginContext().setCookie(null);
	}

	@Test
	public void notLoggedInShowsErrorAndCloses()
	{
		// Without a session, starting the activity alone must bring up the not-logged-in alert.
		GetLogActivity activity = open();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(mApp.getString(R.string.message_not_login), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void channelsPickersAndEndButtons() throws Exception
	{
		GetLogActivity activity = openLoggedIn();
		Spinner spinner = activity.findViewById(R.id.spinner_channel);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < spinner.getCount(); i++)
		{
			names.add(spinner.getItemAtPosition(i).toString());
		}
		// The spinner must list the channels in the order the service returns them.
		assertEquals(Arrays.asList("NHK総合", "Eテレ", "日本テレビ", "BS11", "ラジオ第1"), names);

		// Months are zero-based as in Calendar, so 0 is January and 11 is December, while the
		// buttons show one-based months.
		pick(activity, R.id.button_end_date, R.id.button_end_time, 2021, 0, 2, 8, 5);
		assertEquals("2021/01/02", text(activity, R.id.button_end_date));
		assertEquals("08:05", text(activity, R.id.button_end_time));
		pick(activity, R.id.button_start_date, R.id.button_start_time, 2020, 11, 31, 23, 45);
		assertEquals("2020/12/31", text(activity, R.id.button_start_date));
		assertEquals("23:45", text(activity, R.id.button_start_time));

		// "Update end" sets end to start plus 30 minutes: 2020/12/31 23:45 becomes 2021/01/01
		// 00:15, crossing the year.
		activity.findViewById(R.id.button_update_end_date_time).performClick();
		assertEquals("2021/01/01 00:15", text(activity, R.id.button_end_date) + " " + text(activity, R.id.button_end_time));
		// The plus button adds 30 more minutes, so 00:15 becomes 00:45.
		activity.findViewById(R.id.button_plus_end_date_time).performClick();
		assertEquals("2021/01/01 00:45", text(activity, R.id.button_end_date) + " " + text(activity, R.id.button_end_time));
	}

	@Test
	public void refusedRangesGiveInputErrorAndLoadNothing() throws Exception
	{
		GetLogActivity activity = openLoggedIn();

		pick(activity, R.id.button_start_date, R.id.button_start_time, 2020, 4, 6, 10, 0);
		// First refused case: end equal to start.
		pick(activity, R.id.button_end_date, R.id.button_end_time, 2020, 4, 6, 10, 0);
		get(activity);
		refused(1);

		// Second case: the current Tokyo hour with end 60 minutes later, so end lies after now.
		Calendar hour = clockHour(0);
		pick(activity, R.id.button_start_date, R.id.button_start_time, hour.get(Calendar.YEAR), hour.get(Calendar.MONTH),
				hour.get(Calendar.DAY_OF_MONTH), hour.get(Calendar.HOUR_OF_DAY), 0);
		activity.findViewById(R.id.button_update_end_date_time).performClick();
		activity.findViewById(R.id.button_plus_end_date_time).performClick(); // end = this hour + 60 min, after now
		get(activity);
		refused(2);

		// Third case: a range starting in December 2009, with end 30 minutes after start.
		pick(activity, R.id.button_start_date, R.id.button_start_time, 2009, 11, 31, 12, 0);
		activity.findViewById(R.id.button_update_end_date_time).performClick();
		get(activity);
		refused(3);

		pick(activity, R.id.button_start_date, R.id.button_start_time, 2020, 4, 6, 10, 0);
		// Fourth case: 10:00 to 13:01, a span of 3 hours and 1 minute.
		pick(activity, R.id.button_end_date, R.id.button_end_time, 2020, 4, 6, 13, 1);
		get(activity);
		refused(4);
	}

	/** The input error toast is the count-th toast and no wait dialog came up. */
	private void refused(int count)
	{
		// shownToastCount counts every toast since the test began. Matching count therefore proves
		// that each refused Get added exactly one toast and nothing else toasted.
		assertEquals(count, ShadowToast.shownToastCount());
		assertEquals(mApp.getString(R.string.message_input_date_time_error), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void goodRangeWritesKeptChatsWithNgFilters() throws Exception
	{
		// Three hours before the current clock hour and 60 minutes long, so the whole range is in
		// the past.
		Calendar start = clockHour(-3);
		Calendar end = (Calendar) start.clone();
		end.add(Calendar.MINUTE, 60);
		List<String> all = standInChats(start, end);
		// The test expects the service to hold exactly four chats in that hour.
		assertEquals(4, all.size());
		// Splitting with limit 3 keeps any '|' inside the text. The first chat's whole text
		// becomes the NG word, and the fourth chat's user becomes the NG ID.
		String ngWord = all.get(0).split("\\|", 3)[2];
		String ngId = all.get(3).split("\\|", 3)[1];
		NgWordRegistry.getInstance(mApp).addData(ngWord);
		NgWordRegistry.getInstance(mApp).save();
		NgIdRegistry.getInstance(mApp).addData(ngId);
		NgIdRegistry.getInstance(mApp).save();
		// The expected list applies the same two filters: the word matches as a substring of the
		// text, and the ID must match exactly.
		List<String> kept = new ArrayList<>();
		for (String chat : all)
		{
			if (!chat.split("\\|", 3)[2].contains(ngWord) && !chat.split("\\|", 3)[1].equals(ngId))
			{
				kept.add(chat);
			}
		}
		// Checks that the filters drop some chats but not all, so both filtering and writing are
		// exercised.
		assertTrue(kept.size() > 0 && kept.size() < all.size());

		String folder = mFolder.getRoot().getAbsolutePath();
		// commit() writes synchronously, so the path is stored before the activity reads it.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("filer_default_path", folder).commit();
		GetLogActivity activity = openLoggedIn();
		setRange(activity, start);
		get(activity);
		// Captured right after Get, while it is still the latest dialog, so its final message and
		// closed state can be checked after saving.
		ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
		String toast = awaitToast(0);

		// The file is named after the first spinner channel and the start and end stamps. For
		// example, 11:00 to 12:00 on 2020-05-06 gives ..._202005061100-202005061200.xml.
		String name = "NHK総合_" + stamp(start) + "-" + stamp(end) + ".xml";
		assertTrue(toast, toast.startsWith(mApp.getString(R.string.message_comment_save_complete)));
		// The toast must carry the kept count as "[n件]" and the full file path in brackets.
		assertTrue(toast, toast.contains("[" + kept.size() + "件]") && toast.contains("[" + folder + "/" + name + "]"));
		assertTrue(shadowOf(wait).getMessage().toString().contains("[" + kept.size() + "件]"));
		assertFalse(wait.isShowing());
		// chats() filters the saved XML to the range and sorts it, so the order of chats in the
		// file does not matter.
		assertEquals(kept, chats(read(new File(folder, name)), start, end));

		// Without the setting the file goes to the app's work folder.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().remove("filer_default_path").commit();
		get(activity);
		// Passing 1 waits for a second toast, because the first one came from the earlier save.
		awaitToast(1);
		assertEquals(kept, chats(read(new File(FileUtil.getWorkDir(mApp), name)), start, end));
	}

	@Test
	public void emptyRangeGivesNotFound() throws Exception
	{
		GetLogActivity activity = openLoggedIn();
		// A one-hour range 27 hours before the current hour, which the test expects to hold no
		// chats.
		setRange(activity, clockHour(-27));
		get(activity);
		// The exact class is compared so that the ProgressDialog subclass does not count; only the
		// plain error alert ends the wait.
		TestSupport.waitUntil("not-found error", 20000, () -> ShadowDialog.getLatestDialog().getClass() == AlertDialog.class);
		assertEquals(mApp.getString(R.string.message_not_found_comment_data), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void backOnWaitDialogStopsAndCloses() throws Exception
	{
		GetLogActivity activity = openLoggedIn();
		setRange(activity, clockHour(-3));
		// Clicked without idle(), so the wait dialog is still showing and the download is still
		// running.
		activity.findViewById(R.id.button_get).performClick();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait instanceof ProgressDialog && wait.isShowing());
		wait.onBackPressed();
		long end = System.currentTimeMillis() + 10000;
		// Runs main-looper tasks one at a time until the activity is finishing or 10 seconds pass.
		while (!activity.isFinishing() && System.currentTimeMillis() < end)
		{
			shadowOf(android.os.Looper.getMainLooper()).runOneTask();
		}
		assertTrue(activity.isFinishing());
		assertFalse(wait.isShowing());
		// Completes the lifecycle, so any late callback from the download would reach a destroyed
		// activity.
		mController.pause().stop().destroy();
		// Nothing of the stopped download may surface afterwards.
		end = System.currentTimeMillis() + 2000;
		while (System.currentTimeMillis() < end)
		{
			idle();
			Thread.sleep(50);
		}
		// The same object must still be the latest dialog, so no new dialog appeared after the
		// stop.
		assertSame(wait, ShadowDialog.getLatestDialog());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	/** A retry after a network error keeps the session cookie; an NG word needs no NG ID list. */
	@Test
	public void retryKeepsCookiesAndNgWordAloneFilters() throws Exception
	{
		// Both chats are dated inside the loader's range of 100 to 200 seconds set below, and only
		// the first contains the NG word "spam".
		String packet = "<packet><chat date=\"150\" vpos=\"0\" user_id=\"a\">spam here</chat>"
				+ "<chat date=\"160\" vpos=\"0\" user_id=\"b\">kept</chat></packet>";
		// Port 0 takes any free port, bound to loopback only, with a backlog of 50.
		try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
		{
			// Drops every connection of the first second (the first client's attempts), then
			// answers the loader's own retry: the packet with the session cookie, else 403.
			Thread thread = new Thread(() -> {
				long dropUntil = 0;
				while (true)
				{
					try (Socket socket = server.accept())
					{
						if (dropUntil == 0)
						{
							dropUntil = System.currentTimeMillis() + 1000;
						}
						if (System.currentTimeMillis() < dropUntil)
						{
							// The continue still closes the socket through try-with-resources, so
							// the client sees a dropped connection.
							continue;
						}
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
						boolean cookie = false;
						// Reads request headers up to the blank line. The cookie flag is set only
						// by a Cookie header carrying user_session=s1.
						for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
						{
							cookie |= line.startsWith("Cookie:") && line.contains("user_session=s1");
						}
						byte[] body = packet.getBytes(StandardCharsets.UTF_8);
						socket.getOutputStream().write(((cookie ? "HTTP/1.1 200 OK" : "HTTP/1.1 403 Forbidden")
								+ "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
						socket.getOutputStream().write(body);
					}
					catch (IOException e)
					{
						// Closing the server at the end of the outer try makes accept throw, which
						// ends this thread.
						return;
					}
				}
			});
			thread.start();

			BasicCookieStore cookies = new BasicCookieStore();
			BasicClientCookie session = new BasicClientCookie("user_session", "s1");
			// Domain localhost and path / make the cookie match the loader's request URL, so it is
			// sent on every attempt.
			session.setDomain("localhost");
			session.setPath("/");
			cookies.addCookie(session);
			NgWordRegistry.getInstance(mApp).addData("spam");
			MessageLoader loader = new MessageLoader();
			loader.setCookie(cookies);
			loader.setNgWordRegistry(NgWordRegistry.getInstance(mApp));
			loader.setStartTime(100);
			loader.setEndTime(200);
			loader.setChatStartTime(200);
			loader.setUrl("http://localhost:" + server.getLocalPort() + "/api/thread");
			String[] result = new String[1];
			CountDownLatch done = new CountDownLatch(1);
			loader.setEventListener(new MessageLoaderInterface.EventListener()
			{
				@Override
				public void onFinished(MessageLoaderInterface progress)
				{
					result[0] = "finished";
					done.countDown();
				}

				@Override
				public void onOccurredError(MessageLoaderInterface progress, String errorMessage)
				{
					result[0] = errorMessage;
					done.countDown();
				}
			});
			loader.startLoad();
			// Either callback releases the latch; result holds "finished" or the error message.
			assertTrue(done.await(20, TimeUnit.SECONDS));
			assertEquals("finished", result[0]);
			// Only "kept" survives, because "spam here" contains the NG word, even though no NG ID
			// registry was set.
			assertEquals(1, loader.getChatsSize());
			assertEquals("kept", loader.getChats().get(0).getText());
		}
	}

	/** Finishing a running conversion stops it, deletes its partial file and reports nothing. */
	@Test
	public void finishStopsConversionAndDeletesItsFile() throws Exception
	{
		Vector<MessageChat> chats = new Vector<MessageChat>();
		// Many chats, so the conversion is still running when finish() is called right after
		// startConvert.
		for (int i = 0; i < 20000; i++)
		{
			MessageChat chat = new MessageChat(0, "", i, i, 1000 + i, "u", 0);
			chat.setText("c" + i);
			chats.add(chat);
		}
		MessageLoader loader = new MessageLoader();
		loader.setChats(chats);
		List<String> events = Collections.synchronizedList(new ArrayList<String>());
		MessageConverter converter = new MessageConverter();
		converter.setEventListener(new MessageConverter.EventListener()
		{
			@Override
			public void onFinished(MessageConverter messageConverter)
			{
				events.add("finished");
			}

			@Override
			public void onOccurredError(MessageConverter messageConverter, String message)
			{
				events.add(message);
			}

			@Override
			public void onOccurredError_not_found(MessageConverter messageConverter, String message)
			{
				events.add(message);
			}
		});
		converter.setPath(mFolder.getRoot().getPath());
		converter.setFileName("log.xml");
		converter.startConvert(loader);
		converter.finish();
		assertFalse(new File(mFolder.getRoot(), "log.xml").exists());
		// No callback of any kind may fire once the conversion has been finished early.
		assertEquals(Collections.emptyList(), events);
	}

	/** Starts GetLogActivity with the intent MainActivity's menu Log starts. */
	private GetLogActivity open()
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Robolectric records the started intent instead of launching it, so GetLogActivity
		// receives exactly what the menu sent.
		shadowOf(main).clickMenuItem(R.id.menu_log);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(GetLogActivity.class.getName(), intent.getComponent().getClassName());
		mController = Robolectric.buildActivity(GetLogActivity.class, intent).setup();
		return mController.get();
	}

	private GetLogActivity openLoggedIn() throws Exception
	{
		// Logs in to the local service with a fixed account, so GetLogActivity starts with a
		// session.
		assertTrue(nicolib.cookie.UserSession.login("user@example.com", "password"));
		GetLogActivity activity = open();
		Spinner spinner = activity.findViewById(R.id.spinner_channel);
		// The channel list arrives from background work, and the spinner has no adapter until it
		// does. Afterwards the loading dialog must already be closed.
		TestSupport.waitUntil("channel list", 20000, () -> spinner.getAdapter() != null);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		return activity;
	}

	/** Sets date and time through the two buttons' pickers. */
	private static void pick(GetLogActivity activity, int dateButton, int timeButton, int year, int month, int day, int hour, int minute)
	{
		activity.findViewById(dateButton).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertTrue(date.isShowing());
		// The month is zero-based here, as in Calendar.
		date.updateDate(year, month, day);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idle lets the date dialog's callback update the button before the time button is
		// clicked.
		idle();
		activity.findViewById(timeButton).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Confirms that the time button opened a new dialog and did not reuse the date picker.
		assertNotEquals(date, time);
		time.updateTime(hour, minute);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Start as given, end = start + 60 min by "update end" and "+30". */
	private static void setRange(GetLogActivity activity, Calendar start)
	{
		pick(activity, R.id.button_start_date, R.id.button_start_time, start.get(Calendar.YEAR), start.get(Calendar.MONTH),
				start.get(Calendar.DAY_OF_MONTH), start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE));
		activity.findViewById(R.id.button_update_end_date_time).performClick();
		activity.findViewById(R.id.button_plus_end_date_time).performClick();
	}

	private static void get(GetLogActivity activity)
	{
		activity.findViewById(R.id.button_get).performClick();
		idle();
	}

	private static void idle()
	{
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static String awaitToast(int before) throws Exception
	{
		TestSupport.waitUntil("save toast", 20000, () -> ShadowToast.shownToastCount() > before);
		return ShadowToast.getTextOfLatestToast();
	}

	private static String text(GetLogActivity activity, int id)
	{
		return ((Button) activity.findViewById(id)).getText().toString();
	}

	/** This clock hour (minute 0, Tokyo) moved by hours. */
	private static Calendar clockHour(int hours)
	{
		// For example, at 14:37 Tokyo time, clockHour(-3) gives 11:00:00.000 on the same day.
		Calendar c = Calendar.getInstance(JST);
		c.set(Calendar.MILLISECOND, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MINUTE, 0);
		c.add(Calendar.HOUR_OF_DAY, hours);
		return c;
	}

	private static String stamp(Calendar c)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
		format.setTimeZone(JST);
		return format.format(c.getTime());
	}

	/** jk1's chats in the range as the stand-in holds them. */
	private static List<String> standInChats(Calendar start, Calendar end) throws Exception
	{
		// Reads thread 1700000001 with res_from=-1000 straight from the service, without going
		// through the app.
		try (InputStream in = new URL("http://localhost/api/thread?thread=1700000001&res_from=-1000").openStream())
		{
			return chats(new String(in.readAllBytes(), StandardCharsets.UTF_8), start, end);
		}
	}

	private static String read(File file) throws Exception
	{
		assertTrue(file.getPath(), file.isFile());
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** "date|user_id|text" of each chat dated inside the range, sorted by date. */
	private static List<String> chats(String xml, Calendar start, Calendar end) throws Exception
	{
		List<String> list = new ArrayList<>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		// head is null outside a chat element, so text and end tags elsewhere are ignored.
		String head = null;
		StringBuilder text = new StringBuilder();
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
		{
			if (event == XmlPullParser.START_TAG && "chat".equals(parser.getName()))
			{
				head = parser.getAttributeValue(null, "date") + "|" + parser.getAttributeValue(null, "user_id") + "|";
				text.setLength(0);
			}
			else if (event == XmlPullParser.TEXT && head != null)
			{
				text.append(parser.getText());
			}
			else if (event == XmlPullParser.END_TAG && head != null)
			{
				// Dates are in seconds and both range ends are exclusive. With a start of
				// 11:00:00, a chat dated exactly then is left out.
				long date = Long.parseLong(head.substring(0, head.indexOf('|')));
				if (date > start.getTimeInMillis() / 1000 && date < end.getTimeInMillis() / 1000)
				{
					list.add(head + text);
				}
				head = null;
			}
		}
		// Strings sort by date only while all dates have the same number of digits.
		Collections.sort(list);
		return list;
	}
}
