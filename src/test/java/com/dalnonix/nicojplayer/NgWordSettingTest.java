/*
 * Exercises NgWordSettingActivity through its add and delete-all buttons, list rows, dialogs and
 * menu, then reads the words back from listViewNg's adapter. The helpers chain: add and edit open
 * the word dialog, answer types into text_ng_word, and press clicks a button and idles the main
 * looper. That idle lets dialogs and list updates posted by the click run before the next check.
 * Each test ends by starting a fresh activity to show that the words were saved.
 */
package com.dalnonix.nicojplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalnonix.nicojplayer.util.FilerArrayItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The NG word settings screen (NgWordSettingActivity), driven through its buttons, list, dialogs and menu. */
@RunWith(RobolectricTestRunner.class)
public class NgWordSettingTest
{
	private Application mApp;

	@Before
	public void setUp()
	{
		mApp = RuntimeEnvironment.getApplication();
	}

	private static NgWordSettingActivity start()
	{
		return Robolectric.buildActivity(NgWordSettingActivity.class).setup().get();
	}

	private static List<String> shown(NgWordSettingActivity activity)
	{
		ListAdapter adapter = ((ListView) activity.findViewById(R.id.listViewNg)).getAdapter();
		List<String> words = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			words.add((String) adapter.getItem(i));
		}
		return words;
	}

	/**
	 * Idles the main looper first, because a dialog shown from a click can be posted rather than
	 * shown at once.
	 */
	private static AlertDialog latest()
	{
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Types text into the open word dialog and presses the given button. */
	private static void answer(String text, int button)
	{
		AlertDialog dialog = latest();
		((EditText) dialog.findViewById(R.id.text_ng_word)).setText(text);
		press(dialog, button);
	}

	private static void press(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void add(NgWordSettingActivity activity, String word)
	{
		activity.findViewById(R.id.button_ng_add).performClick();
		answer(word, AlertDialog.BUTTON_POSITIVE);
	}

	/**
	 * Clicking a row must open the word dialog filled with that row's word. This is asserted
	 * before the new text is typed.
	 */
	private static void edit(NgWordSettingActivity activity, int row, String text, int button)
	{
		ListView list = activity.findViewById(R.id.listViewNg);
		list.performItemClick(null, row, row);
		assertEquals(shown(activity).get(row), ((EditText) latest().findViewById(R.id.text_ng_word)).getText().toString());
		answer(text, button);
	}

	@Test
	public void addEditDeleteRefuseDuplicatesAndKeepAfterRestart()
	{
		NgWordSettingActivity activity = start();
		// Trace: adding "spoiler" twice leaves two words and shows a duplicate toast. Editing row
		// 0 to "leak" replaces it in place. Editing row 1 to "leak" is refused with the same
		// toast, so reset clears the older toast first.
		add(activity, "spoiler");
		add(activity, "ネタバレ");
		add(activity, "spoiler");
		assertEquals(activity.getString(R.string.message_duplicate_data), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("spoiler", "ネタバレ"), shown(activity));

		edit(activity, 0, "leak", AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("leak", "ネタバレ"), shown(activity));
		ShadowToast.reset();
		edit(activity, 1, "leak", AlertDialog.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.message_duplicate_data), ShadowToast.getTextOfLatestToast());
		add(activity, "arasuji");
		// The neutral button deletes the edited row whatever text was typed. After "arasuji" is
		// added, the list drops "ネタバレ" and keeps "leak", "arasuji".
		edit(activity, 1, "", AlertDialog.BUTTON_NEUTRAL);
		assertEquals(Arrays.asList("leak", "arasuji"), shown(activity));

		activity.finish();
		assertEquals(Arrays.asList("leak", "arasuji"), shown(start()));
	}

	@Test
	public void deleteAllAfterConfirmingAndLimit()
	{
		// Fills the registry directly with max - 1 words and saves it so the activity loads them.
		// One more add through the dialog reaches the limit.
		int max = mApp.getResources().getInteger(R.integer.pref_max_ng);
		NgWordRegistry registry = NgWordRegistry.getInstance(mApp);
		for (int i = 1; i < max; i++)
		{
			registry.addData("w" + i);
		}
		registry.save();
		NgWordSettingActivity activity = start();
		assertEquals(max - 1, shown(activity).size());
		add(activity, "w0");
		assertEquals(max, shown(activity).size());
		AlertDialog wordDialog = latest();
		// At the limit the add button only toasts message_max_data and opens no dialog, so the
		// latest dialog is still the earlier word dialog.
		activity.findViewById(R.id.button_ng_add).performClick();
		assertEquals(activity.getString(R.string.message_max_data), ShadowToast.getTextOfLatestToast());
		assertTrue(latest() == wordDialog);

		activity.findViewById(R.id.button_ng_all_delete).performClick();
		AlertDialog confirm = latest();
		assertEquals(activity.getString(R.string.message_confirm_delete), shadowOf(confirm).getMessage().toString());
		// Cancel in the confirmation keeps all max words. OK empties the list, and the empty list
		// persists.
		press(confirm, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(max, shown(activity).size());
		activity.findViewById(R.id.button_ng_all_delete).performClick();
		press(latest(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(shown(activity).isEmpty());
		assertTrue(shown(start()).isEmpty());
	}

	@Test
	public void exportThenImportNgwordConf() throws Exception
	{
		File dir = new File(mApp.getFilesDir(), "conf");
		assertTrue(dir.mkdirs());
		// Points the file chooser's default path at a new conf directory, so export writes there
		// and import lists it.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("filer_default_path", dir.getAbsolutePath()).commit();
		NgWordSettingActivity activity = start();
		add(activity, "spoiler");
		add(activity, "ネタバレ");

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_export));
		press(latest(), AlertDialog.BUTTON_POSITIVE);
		File conf = new File(dir, "NGWORD.conf");
		// Export writes NGWORD.conf with one word per line, in list order.
		assertEquals(Arrays.asList("spoiler", "ネタバレ"), Files.readAllLines(conf.toPath()));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.message_export_complete)));

		edit(activity, 0, "", AlertDialog.BUTTON_NEUTRAL);
		add(activity, "other");
		assertEquals(Arrays.asList("ネタバレ", "other"), shown(activity));

		// The chooser shows two entries, with NGWORD.conf at index 1. Importing it replaces the
		// current words rather than merging, so "other" is gone and the exported pair returns.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_import));
		AlertDialog files = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = files.getListView().getAdapter();
		assertEquals(2, items.getCount());
		assertEquals("NGWORD.conf", ((FilerArrayItem) items.getItem(1)).getText());
		shadowOf(files).clickOnItem(1);
		assertEquals(activity.getString(R.string.message_import_complete), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("spoiler", "ネタバレ"), shown(activity));
		activity.finish();
		assertEquals(Arrays.asList("spoiler", "ネタバレ"), shown(start()));
	}
}
