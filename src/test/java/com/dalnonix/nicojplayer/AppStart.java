/*
 * Drives one start of the app on the host and leaves its state on disk for the next run. The main
 * path copies saved data in, launches MainActivity, and then applies the optional login and menu
 * steps. It then reads what is showing, draws it to a PNG and copies the data back out. Every step
 * that can start background work is followed by settle(), which drains the main looper until no
 * ProgressDialog is showing, so the next step sees a finished screen. menu() rebuilds the options
 * menu on each call, so the printed titles reflect any login or menu action just taken.
 */
package com.dalnonix.nicojplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The README's start (not a test; surefire's default includes leave it out): the host's part of
 * starting the app. Starts the stand-in web service, restores the app's data from target/device,
 * starts MainActivity as the launcher does, optionally types -Dlogin.name / -Dlogin.password into
 * the login dialog and presses OK and picks -Dmenu (with -Dconfirm), prints what the screen shows, writes target/screen.png and keeps
 * the app's data for the next start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		TestSupport.startStandIn();
		Application app = RuntimeEnvironment.getApplication();
		Path device = new File("target/device").toPath();
		Path data = app.getDataDir().toPath();
		// The data folder is filled before the activity is built, so MainActivity's onCreate
		// already sees the saved preferences and files. On a first run target/device does not
		// exist yet, and copyTree leaves the data folder untouched.
		copyTree(device, data);

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// The launcher intent is resolved against the package manager, so the activity gets the
		// same action, category and component a home screen would send.
		Intent resolved = new Intent(launcher).setComponent(launcher.resolveActivity(app.getPackageManager()));
		// setup() runs create, start, resume and visible, so any login dialog or loading begun at
		// startup is already queued when settle runs.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, resolved).setup().get();
		settle(activity);

		String name = System.getProperty("login.name");
		String password = System.getProperty("login.password");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog is filled only when at least one login property is set and the latest dialog
		// is a showing AlertDialog with the name field. A missing property becomes an empty
		// string, so setting only login.name submits an empty password.
		if ((name != null || password != null) && dialog instanceof AlertDialog && dialog.isShowing() && dialog.findViewById(R.id.text_name) != null)
		{
			((EditText) dialog.findViewById(R.id.text_name)).setText(name == null ? "" : name);
			((EditText) dialog.findViewById(R.id.text_password)).setText(password == null ? "" : password);
			((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			settle(activity);
		}

		// -Dmenu=TITLE picks that options-menu item; -Dconfirm=true then presses OK on the dialog it opens.
		String title = System.getProperty("menu");
		if (title != null)
		{
			// Only visible items are looked up, and the title must equal getTitle() exactly.
			MenuItem item = menu(activity).get(title);
			if (item == null)
			{
				throw new IllegalArgumentException("no visible menu item " + title);
			}
			// The handler is called directly, so no menu view is ever shown.
			activity.onOptionsItemSelected(item);
			settle(activity);
			// Boolean.getBoolean is true only when the property's value is "true", ignoring case.
			// The cast expects the picked item to have opened an AlertDialog.
			if (Boolean.getBoolean("confirm"))
			{
				((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				settle(activity);
			}
		}
		System.out.println("Menu: " + menu(activity).keySet());

		if (ShadowToast.getTextOfLatestToast() != null)
		{
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
		// The latest dialog is read again because the login or menu step may have opened or
		// dismissed one. A dismissed dialog falls through to the activity's own screen.
		dialog = ShadowDialog.getLatestDialog();
		View screen;
		if (dialog != null && dialog.isShowing())
		{
			System.out.println("Dialog: " + shadowOf(dialog).getTitle());
			screen = dialog.getWindow().getDecorView();
			print(screen);
		}
		else
		{
			screen = activity.getWindow().getDecorView();
			String tab = activity.getTabHost().getCurrentTabTag();
			// Only the tag "tab2" selects webView2; any other tag, null included, reads webView1.
			WebView web = (WebView) activity.findViewById("tab2".equals(tab) ? R.id.webView2 : R.id.webView1);
			// Prints the HTML passed to loadData when there is any, else the last URL loaded.
			System.out.println("Tab " + tab + ": " + (shadowOf(web).getLastLoadData() != null ? shadowOf(web).getLastLoadData().data : shadowOf(web).getLastLoadedUrl()));
		}
		writePng(screen, new File("target/screen.png"));
		System.out.println("Picture: target/screen.png");
		// This copy runs last, after the picture, so the next start restores everything written in
		// this run. copyTree only adds and overwrites, so files the app deleted stay in
		// target/device.
		copyTree(data, device);
	}

	/** The visible options-menu items by title. */
	private static Map<String, MenuItem> menu(MainActivity activity)
	{
		// A new RoboMenu on each call, with both create and prepare, picks up visibility changes
		// made in onPrepareOptionsMenu.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		// LinkedHashMap keeps menu order. If two visible items share a title, the later one wins.
		Map<String, MenuItem> items = new LinkedHashMap<>();
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).isVisible())
			{
				items.put(String.valueOf(menu.getItem(i).getTitle()), menu.getItem(i));
			}
		}
		return items;
	}

	/** Lets the main looper and the app's background work run until the screen stops changing. */
	private static void settle(MainActivity activity) throws Exception
	{
		// Polls for at most 15 seconds and returns quietly on timeout. While a ProgressDialog
		// shows, it sleeps 50 ms between looper drains. Otherwise it waits 300 ms so background
		// results can post, drains once more and returns.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// The exact class is compared, so a subclass of ProgressDialog does not count as
			// waiting.
			boolean waiting = dialog != null && dialog.isShowing() && dialog.getClass() == android.app.ProgressDialog.class;
			if (!waiting)
			{
				Thread.sleep(300);
				shadowOf(android.os.Looper.getMainLooper()).idle();
				return;
			}
			Thread.sleep(50);
		}
	}

	private static void print(View view)
	{
		// EditText is tested first because it is also a TextView. Fields print even when empty or
		// hidden; other texts print only when shown and non-empty. Children are visited
		// depth-first.
		if (view instanceof EditText)
		{
			System.out.println("  field: [" + ((EditText) view).getText() + "]");
		}
		else if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
		{
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static void writePng(View view, File file) throws Exception
	{
		// A view that was never laid out has width and height 0, and then 480 by 800 is used
		// instead.
		int width = view.getWidth() > 0 ? view.getWidth() : 480;
		int height = view.getHeight() > 0 ? view.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Painting white first keeps transparent areas from coming out as black in the PNG.
		canvas.drawColor(Color.WHITE);
		view.draw(canvas);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void copyTree(Path from, Path to) throws Exception
	{
		// A missing or non-directory source makes this a no-op.
		if (!Files.isDirectory(from))
		{
			return;
		}
		try (Stream<Path> paths = Files.walk(from))
		{
			// Files.walk yields a directory before its contents, so createDirectories always runs
			// before files are copied into it. Existing files are overwritten.
			for (Path path : (Iterable<Path>) paths::iterator)
			{
				Path target = to.resolve(from.relativize(path).toString());
				if (Files.isDirectory(path))
				{
					Files.createDirectories(target);
				}
				else
				{
					Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
