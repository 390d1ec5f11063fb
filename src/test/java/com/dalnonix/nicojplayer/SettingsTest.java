/*
 * Checks SettingsActivity and the screens it opens under Robolectric: the preference list's keys
 * and stored defaults, changes that NicoJPlayer then picks up, the app picker's stored package,
 * and the speech screen's rate and pitch. Every test drives the screen through tap(), which clicks
 * a preference's row in the activity's list view and idles the main looper; collect() walks nested
 * preference groups. TestSupport.startStandIn runs once per class, and setUp clears the login
 * cookie so each test chooses for itself whether to log in.
 */
package com.dalnonix.nicojplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.dalnonix.nicojplayer.util.FileUtil;

/** SettingsActivity, the app picker and the speech settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	private Application mApp;
	private SharedPreferences mPref;

	/**
	 * Runs once before all tests rather than before each.
	 */
	@BeforeClass
	public static void standIn() throws Exception
	{
		TestSupport.startStandIn();
	}

	@Before
	public void setUp()
	{
		mApp = RuntimeEnvironment.getApplication();
		mPref = PreferenceManager.getDefaultSharedPreferences(mApp);
		// The player test below opens NicoJPlayer with no login, and this gives it that starting
		// state.
		ComApplication.getNicoLoginContext().setCookie(null);
	}

	/** Menu Setting opens Settings; the player_mode list set to overlay sends a tab-1 link to the overlay service. */
	@Test
	public void playerModeFromMainMenuSendsProgrammeToOverlay() throws Exception
	{
		// Tab 1 loads the channel list only after a login, and the test waits for it to contain a
		// channel watch link, which it captures for later.
		assertTrue(nicolib.cookie.UserSession.login("user@example.com", "password"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final WebView tab1 = main.findViewById(R.id.webView1);
		TestSupport.waitUntil("channel list", 20000, () -> shadowOf(tab1).getLastLoadData() != null && shadowOf(tab1).getLastLoadData().data.contains("/watch/ch"));
		Matcher link = Pattern.compile("https://live\\.nicovideo\\.jp/watch/ch[0-9]+").matcher(shadowOf(tab1).getLastLoadData().data);
		assertTrue(link.find());

		shadowOf(main).clickMenuItem(R.id.menu_setting);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
		tap(settings, "player_mode");
		// Item 1 of the player_mode list stores the value "2".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		assertEquals("2", mPref.getString("player_mode", "1"));

		// With overlay drawing allowed, the captured link goes to NicoJPlayerService with the link
		// as its data, and no activity is started.
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf(tab1).getWebViewClient().shouldOverrideUrlLoading(tab1, link.group());
		Intent service = shadowOf(mApp).getNextStartedService();
		assertEquals(NicoJPlayerService.class.getName(), service.getComponent().getClassName());
		assertEquals(link.group(), service.getDataString());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/** The screen holds exactly the keys the code reads, stores the code's defaults in the code's types, and its three entries open their screens. */
	@Test
	public void screenHoldsTheCodesKeysDefaultsAndEntries()
	{
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Map<String, Object> defaults = new HashMap<>();
		// Defaults as the code reads them: 11 keys stored as strings, comment_speed as the Integer
		// 280, six flags as Booleans, and filer_default_path as the work directory.
		for (String[] kv : new String[][] { { "player_mode", "1" }, { "app_position", "2" }, { "player_screen_orientation", "1" },
				{ "player_brightness", "0" }, { "comment_font_size_big", "32" }, { "comment_font_size_medium", "24" },
				{ "comment_font_size_small", "16" }, { "comment_shift", "0" }, { "comment_max_disp_count", "30" },
				{ "ng_word_length", "30" }, { "lawn_mowers_string", "w" } })
		{
			defaults.put(kv[0], kv[1]);
		}
		defaults.put("filer_default_path", FileUtil.getWorkDir(mApp));
		defaults.put("comment_speed", 280);
		for (String key : new String[] { "ng_id_auto_add", "disable_command", "aa_optimisation", "enable_lawn_mowers" })
		{
			defaults.put(key, false);
		}
		defaults.put("wake_lock_enable", true);
		defaults.put("ng_word_length_aa", true);

		List<Preference> prefs = new ArrayList<>();
		collect(settings.getPreferenceScreen(), prefs);
		Set<String> keys = new HashSet<>();
		Set<String> opens = new HashSet<>();
		for (Preference p : prefs)
		{
			if (p.getKey() != null)
			{
				keys.add(p.getKey());
			}
			if (p.getIntent() != null)
			{
				// Every preference with an intent is tapped, and the activity it starts is
				// recorded.
				tap(settings, p);
				Intent started = shadowOf(settings).getNextStartedActivity();
				opens.add(started.getComponent().getClassName());
			}
		}
		// app_entry_pname is not an entry of its own: the app picker stores it.
		assertEquals(defaults.keySet(), keys);
		assertEquals(new HashSet<>(Arrays.asList(AppSettingActivity.class.getName(), SpeechSettingActivity.class.getName(), NgWordSettingActivity.class.getName())), opens);
		for (Map.Entry<String, Object> e : defaults.entrySet())
		{
			// getAll holds the stored objects, so a default written as the wrong type, such as
			// "280" instead of 280, fails too; opening the screen is what stored these values.
			assertEquals(e.getKey(), e.getValue(), mPref.getAll().get(e.getKey()));
		}
	}

	/** A text, the comment_speed seek bar and a check box changed in Settings take effect in the player. */
	@Test
	public void textSeekBarAndCheckBoxReachThePlayer() throws Exception
	{
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The ng_word_length field accepts only numeric input.
		assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditTextPreference) settings.findPreference("ng_word_length")).getEditText().getInputType() & InputType.TYPE_MASK_CLASS);

		tap(settings, "comment_font_size_big");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditTextPreference) settings.findPreference("comment_font_size_big")).getEditText().setText("40");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		tap(settings, "comment_speed");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		SeekBar seekBar = dialog.findViewById(R.id.seekbar);
		assertEquals(280, seekBar.getProgress());
		// Moving the bar to 500 updates its value label to "500" before OK is pressed.
		seekBar.setProgress(500);
		assertEquals("500", ((TextView) dialog.findViewById(R.id.txvValue)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		// Tapping the check box turns wake_lock_enable from its default true to false.
		tap(settings, "wake_lock_enable");
		assertEquals("40", mPref.getString("comment_font_size_big", null));
		assertEquals(500, mPref.getInt("comment_speed", 0));
		assertFalse(mPref.getBoolean("wake_lock_enable", true));

		ComApplication.getNicoLoginContext().setCookie(null);
		ActivityController<NicoJPlayer> player = Robolectric.buildActivity(NicoJPlayer.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("https://live.nicovideo.jp/watch/ch2646436"))).setup();
		// The player reads the new values: font size big 40, and a stored speed of 500 reads back
		// from ComApplication as 600.
		assertEquals(40, ComApplication.getFontSizeBig());
		assertEquals(600, ComApplication.getCommentSpeed());
		final TextView title = player.get().findViewById(R.id.player_textview);
		TestSupport.waitUntil("programme title", 20000, () -> title.getText().toString().contains("【実況】"));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		player.pause().stop().destroy();
	}

	/** The app picker lists a launchable app; tapping it stores app_entry_pname and shows the toast. */
	@Test
	public void appPickerStoresPickedApp()
	{
		// A launcher entry registered with the package manager, so the picker lists it alongside
		// the device's real apps.
		ResolveInfo fake = new ResolveInfo();
		fake.nonLocalizedLabel = "Fake Launcher App";
		fake.activityInfo = new ActivityInfo();
		fake.activityInfo.packageName = "com.example.fakeapp";
		fake.activityInfo.name = "com.example.fakeapp.Main";
		fake.activityInfo.applicationInfo = new ApplicationInfo();
		fake.activityInfo.applicationInfo.packageName = "com.example.fakeapp";
		shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), fake);

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Preference entry = null;
		// Finds the row whose intent targets AppSettingActivity.
		for (int i = 0; i < settings.getListView().getAdapter().getCount(); i++)
		{
			Object item = settings.getListView().getAdapter().getItem(i);
			if (item instanceof Preference && ((Preference) item).getIntent() != null
					&& AppSettingActivity.class.getName().equals(((Preference) item).getIntent().getComponent().getClassName()))
			{
				entry = (Preference) item;
			}
		}
		assertNotNull(entry);
		tap(settings, entry);
		AppSettingActivity picker = Robolectric.buildActivity(AppSettingActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();

		ListView list = picker.findViewById(R.id.listViewApp);
		ListAdapter adapter = list.getAdapter();
		// Rows carry views tagged "pname" and "text"; the loop matches on the package name.
		for (int i = 0; i < adapter.getCount(); i++)
		{
			View row = adapter.getView(i, null, list);
			if ("com.example.fakeapp".equals(((TextView) row.findViewWithTag("pname")).getText().toString()))
			{
				assertEquals("Fake Launcher App", ((TextView) row.findViewWithTag("text")).getText().toString());
				list.performItemClick(row, i, adapter.getItemId(i));
				assertEquals("com.example.fakeapp", mPref.getString("app_entry_pname", ""));
				assertEquals(mApp.getString(R.string.message_app_entry_complete), ShadowToast.getTextOfLatestToast());
				assertTrue(picker.isFinishing());
				return;
			}
		}
		// Reached only if no row carried the fake app's package name.
		fail("fake app not listed");
	}

	/** The speech screen shows the stored rate and pitch, test-speaks and saves them, and the player reads with them. */
	@Test
	public void speechSettingsShowTestSaveAndThePlayerUsesThem() throws Exception
	{
		// Worked example of the scales: stored 20 and 5 show as progress 19 and 4, and progress 29
		// and 14 are stored as 30 and 15 and reach the engine as 300 and 150, that is stored value
		// times 10.
		ShadowTextToSpeech.addLanguageAvailability(Locale.JAPANESE);
		mPref.edit().putInt("speech_rate", 20).putInt("speech_pitch", 5).commit();
		SpeechSettingActivity speech = Robolectric.buildActivity(SpeechSettingActivity.class).setup().get();
		SeekBar rate = speech.findViewById(R.id.seekbar_rate);
		SeekBar pitch = speech.findViewById(R.id.seekbar_pitch);
		assertEquals(19, rate.getProgress());
		assertEquals(4, pitch.getProgress());
		TextToSpeech tts = initEngine();

		rate.setProgress(29);
		pitch.setProgress(14);
		// The test button speaks with the current bar values before anything is saved.
		speech.findViewById(R.id.button_test).performClick();
		assertEquals(speech.getString(R.string.speech_test), shadowOf(tts).getLastSpokenText());
		assertEngine(tts, 300, 150);

		speech.findViewById(R.id.button_setting).performClick();
		assertEquals(30, mPref.getInt("speech_rate", 0));
		assertEquals(15, mPref.getInt("speech_pitch", 0));
		assertEquals(speech.getString(R.string.message_setting_complete), ShadowToast.getTextOfLatestToast());

		// No programme id: the player loads nothing, but its speaker button still works.
		NicoJPlayer player = Robolectric.buildActivity(NicoJPlayer.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://live.nicovideo.jp/watch/none"))).setup().get();
		player.findViewById(R.id.button_speech).performClick();
		TextToSpeech playerTts = initEngine();
		// The player creates its own engine, which takes the saved values.
		assertNotSame(tts, playerTts);
		assertEngine(playerTts, 300, 150);
	}

	private static TextToSpeech initEngine()
	{
		// The test calls the init listener itself with SUCCESS, then idles so the work it posts
		// runs.
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		idle();
		return tts;
	}

	/** Rate and pitch as the engine holds them (hundredths). */
	private static void assertEngine(TextToSpeech tts, int rate, int pitch)
	{
		// Reads the engine's private mParams bundle, where the rate and pitch keys hold int
		// values.
		Bundle params = ReflectionHelpers.getField(tts, "mParams");
		assertEquals(rate, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
		assertEquals(pitch, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
	}

	private static void collect(PreferenceGroup group, List<Preference> out)
	{
		// Depth first: a group is added before its children, so nested preferences are included
		// too.
		for (int i = 0; i < group.getPreferenceCount(); i++)
		{
			Preference p = group.getPreference(i);
			out.add(p);
			if (p instanceof PreferenceGroup)
			{
				collect((PreferenceGroup) p, out);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private static void tap(PreferenceActivity activity, String key)
	{
		// Resolves the key first; the row lookup below compares by identity.
		tap(activity, activity.findPreference(key));
	}

	/** Taps the preference's row in the settings list as a user would. */
	private static void tap(PreferenceActivity activity, Preference pref)
	{
		// Only rows in the activity's top-level list are searched; a preference without a row
		// fails the test.
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			if (adapter.getItem(i) == pref)
			{
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		fail("no row for " + pref);
	}

	private static void idle()
	{
		// Runs everything queued on the main looper, such as dialogs and toasts raised by a click.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
