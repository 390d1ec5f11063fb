/*
 * Lists the launchable apps, sorted by display name, and puts an entry for the screen saver
 * settings first when the platform has them. Tapping an entry stores its package name in the
 * default shared preferences and closes the screen. The items are kept in a field so that the
 * click listener can map the tapped position back to its IconArrayItem.
 */
package com.dalnonix.nicojplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dalnonix.nicojplayer.util.IconArrayAdapter;
import com.dalnonix.nicojplayer.util.IconArrayItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Picks the app that the overlay's app button starts. The picked package name is stored under
 * app_entry_pname.
 */
public class AppSettingActivity extends Activity {

	/**
	 * Rows follow this list's order, so position in onItemClick indexes it directly; when the
	 * screen saver entry is present it is position 0.
	 */
	private List<IconArrayItem> mItems = new ArrayList<IconArrayItem>();

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_app_setting);

		PackageManager pm = getPackageManager();
		// The screen saver settings are no app: the app button opens them by this action name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			mItems.add(new IconArrayItem(getResources().getDrawable(R.drawable.ic_settings), getString(R.string.app_screen_saver), "android.settings.DREAM_SETTINGS"));
		}

		// 起動可能なアプリ一覧
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Only activities that answer MAIN with LAUNCHER are listed, and an app with several such
		// activities appears once per activity.
		List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
		Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));
		for (ResolveInfo app : apps) {
			mItems.add(new IconArrayItem(app.loadIcon(pm), app.loadLabel(pm).toString(), app.activityInfo.packageName));
		}

		ListView listView = (ListView) findViewById(R.id.listViewApp);
		listView.setAdapter(new IconArrayAdapter(this, mItems));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// commit writes before finish runs. For the screen saver entry the stored value is
				// the action name, not a package.
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("app_entry_pname", mItems.get(position).getPackageName()).commit();
				Toast.makeText(getApplicationContext(), R.string.message_app_entry_complete, Toast.LENGTH_LONG).show();
				finish();
			}
		});
	}
}
