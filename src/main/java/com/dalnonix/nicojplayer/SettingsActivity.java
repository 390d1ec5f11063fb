/*
 * Builds the whole settings screen in code: a PreferenceScreen with four categories. Small helpers
 * fill it, each setting the key, title, optional summary and default and adding the entry to its
 * group. Entries that open another screen carry only an Intent and no key, so they store nothing.
 * The comment speed uses a private DialogPreference that shows a SeekBar and stores an int.
 */
package com.dalnonix.nicojplayer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalnonix.nicojplayer.util.FileUtil;

/**
 * Settings screen. Each entry uses the key, default and stored type the code reads it with:
 * lists and texts are strings (numeric texts take digits only, as they are parsed with
 * parseInt), check boxes are booleans and the comment speed is an int.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);

		PreferenceGroup general = addCategory(screen, R.string.pref_header_general);
		// List defaults are strings, because a ListPreference stores the chosen entry value as a
		// string.
		addList(general, "player_mode", R.string.pref_title_player_mode, R.array.pref_player_mode_titles, R.array.pref_player_mode_values, "1");
		addList(general, "app_position", R.string.pref_title_app_position, R.array.pref_app_position_titles, R.array.pref_app_position_values, "2");
		addIntent(general, R.string.pref_title_app_entry, AppSettingActivity.class);
		// The default path comes from FileUtil.getWorkDir when the screen is built. A summary of 0
		// means no summary is set.
		addText(general, "filer_default_path", R.string.pref_title_filer_default_path, 0, FileUtil.getWorkDir(this), InputType.TYPE_CLASS_TEXT);

		PreferenceGroup player = addCategory(screen, R.string.pref_header_player);
		addList(player, "player_screen_orientation", R.string.pref_title_player_screen_orientation, R.array.pref_player_screen_orientation_titles, R.array.pref_player_screen_orientation_values, "1");
		addList(player, "player_brightness", R.string.pref_title_player_brightness, R.array.pref_player_brightness_titles, R.array.pref_player_brightness_values, "0");
		// Check box defaults are Booleans and are stored as booleans.
		add(player, new CheckBoxPreference(this), "wake_lock_enable", R.string.pref_title_player_screen_off, R.string.pref_summary_player_screen_off, true);
		addIntent(player, R.string.pref_title_speech, SpeechSettingActivity.class);

		PreferenceGroup comment = addCategory(screen, R.string.pref_header_comment);
		addText(comment, "comment_font_size_big", R.string.pref_title_comment_font_size_big, R.string.pref_summary_comment_font_size, "32", InputType.TYPE_CLASS_NUMBER);
		addText(comment, "comment_font_size_medium", R.string.pref_title_comment_font_size_medium, R.string.pref_summary_comment_font_size, "24", InputType.TYPE_CLASS_NUMBER);
		addText(comment, "comment_font_size_small", R.string.pref_title_comment_font_size_small, R.string.pref_summary_comment_font_size, "16", InputType.TYPE_CLASS_NUMBER);
		// The bar runs from 0 to 900, and 280 is stored under comment_speed when nothing is stored
		// yet.
		SeekBarPreference speed = new SeekBarPreference(this, 900);
		speed.setDialogTitle(R.string.pref_title_comment_speed);
		// The default is an Integer, which onSetInitialValue casts back, so it must stay an
		// Integer.
		add(comment, speed, "comment_speed", R.string.pref_title_comment_speed, 0, 280);
		// The shift may be negative: comments then come earlier.
		addText(comment, "comment_shift", R.string.pref_title_comment_shift, R.string.pref_summary_comment_shift, "0", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		// The default of 30 is given as a string, like the other list defaults.
		addList(comment, "comment_max_disp_count", R.string.pref_title_comment_max_disp_count, R.array.pref_comment_max_disp_count_titles, R.array.pref_comment_max_disp_count_values, "30");
		add(comment, new CheckBoxPreference(this), "aa_optimisation", R.string.pref_title_aa_optimisation, R.string.pref_summary_aa_optimisation, false);
		add(comment, new CheckBoxPreference(this), "enable_lawn_mowers", R.string.pref_title_enable_lawn_mowers, R.string.pref_summary_enable_lawn_mowers, false);
		// A free text entry with no summary and a default of "w".
		addText(comment, "lawn_mowers_string", R.string.pref_title_lawn_mowers_string, 0, "w", InputType.TYPE_CLASS_TEXT);

		PreferenceGroup ng = addCategory(screen, R.string.pref_header_ng);
		// NG words open their own screen; there is no entry here for NG IDs or commands.
		addIntent(ng, R.string.pref_title_ng_word, NgWordSettingActivity.class).setSummary(R.string.pref_summary_ng_word);
		add(ng, new CheckBoxPreference(this), "ng_id_auto_add", R.string.pref_title_ng_id_auto_add, R.string.pref_summary_ng_id_auto_add, false);
		add(ng, new CheckBoxPreference(this), "disable_command", R.string.pref_title_disable_command, R.string.pref_summary_disable_command, false);
		// The number input type accepts digits only, so this value cannot be negative, unlike
		// comment_shift.
		addText(ng, "ng_word_length", R.string.pref_title_ng_word_length, R.string.pref_summary_ng_word_length, "30", InputType.TYPE_CLASS_NUMBER);
		add(ng, new CheckBoxPreference(this), "ng_word_length_aa", R.string.pref_title_ng_word_length_aa, R.string.pref_summary_ng_word_length_aa, true);

		setPreferenceScreen(screen);
	}

	private PreferenceGroup addCategory(PreferenceScreen screen, int title) {
		PreferenceCategory category = new PreferenceCategory(this);
		category.setTitle(title);
		screen.addPreference(category);
		return category;
	}

	/**
	 * The default is stored when the entry is added, unless a value is already stored.
	 */
	private Preference add(PreferenceGroup group, Preference pref, String key, int title, int summary, Object defaultValue) {
		pref.setKey(key);
		pref.setTitle(title);
		// Zero stands for no summary, so a helper such as addList can set its own summary first
		// and keep it.
		if (summary != 0) {
			pref.setSummary(summary);
		}
		// The default must be set before addPreference, because the initial value is applied when
		// the entry is attached to the hierarchy.
		pref.setDefaultValue(defaultValue);
		group.addPreference(pref);
		return pref;
	}

	private void addList(PreferenceGroup group, String key, int title, int entries, int values, String defaultValue) {
		ListPreference pref = new ListPreference(this);
		pref.setEntries(entries);
		pref.setEntryValues(values);
		pref.setDialogTitle(title);
		// %s shows the chosen entry.
		pref.setSummary("%s");
		add(group, pref, key, title, 0, defaultValue);
	}

	private void addText(PreferenceGroup group, String key, int title, int summary, String defaultValue, int inputType) {
		EditTextPreference pref = new EditTextPreference(this);
		pref.setDialogTitle(title);
		// The input type applies to the dialog's EditText. It limits what can be typed, but the
		// value is still stored as text.
		pref.getEditText().setInputType(inputType);
		add(group, pref, key, title, summary, defaultValue);
	}

	private Preference addIntent(PreferenceGroup group, int title, Class<?> cls) {
		Preference pref = new Preference(this);
		pref.setTitle(title);
		// Tapping the entry starts this activity; with no key set, nothing is stored for it.
		pref.setIntent(new Intent(this, cls));
		group.addPreference(pref);
		return pref;
	}

	/**
	 * An int on a SeekBar from 0 to max, picked in a dialog (R.layout.seekbar_preference with
	 * R.id.seekbar and R.id.txvValue showing the value).
	 */
	private static class SeekBarPreference extends DialogPreference {
		/**
		 * Upper end of the bar; the lower end is 0.
		 */
		private int mMax;
		/**
		 * The value last restored or accepted. The bar is set from it each time the dialog opens.
		 */
		private int mValue;
		/**
		 * Kept so that onDialogClosed can read the position from the dialog that was last bound.
		 */
		private SeekBar mSeekBar;

		SeekBarPreference(Context context, int max) {
			super(context, null);
			mMax = max;
			setDialogLayoutResource(R.layout.seekbar_preference);
		}

		@Override
		protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
			// A stored int wins. When nothing is stored, the default from setDefaultValue is used,
			// for example 280 for the comment speed.
			mValue = restorePersistedValue ? getPersistedInt(mValue) : (Integer) defaultValue;
			// Writing the value at once stores the default the first time the entry is shown.
			persistInt(mValue);
		}

		@Override
		protected void onBindDialogView(View view) {
			super.onBindDialogView(view);
			final TextView textValue = (TextView) view.findViewById(R.id.txvValue);
			mSeekBar = (SeekBar) view.findViewById(R.id.seekbar);
			// setMax comes before setProgress, so a stored value above the bar's initial max of
			// 100, such as 280, is not clipped.
			mSeekBar.setMax(mMax);
			mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// The number follows the thumb while it moves; nothing is stored until OK.
					textValue.setText(String.valueOf(progress));
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			mSeekBar.setProgress(mValue);
			textValue.setText(String.valueOf(mValue));
		}

		@Override
		protected void onDialogClosed(boolean positiveResult) {
			super.onDialogClosed(positiveResult);
			// Only OK keeps the new position; cancel leaves mValue and the stored int as they
			// were.
			if (positiveResult) {
				mValue = mSeekBar.getProgress();
				persistInt(mValue);
			}
		}
	}
}
