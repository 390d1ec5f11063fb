/*
 * Tests login and logout through MainActivity's login dialog and options menu, against the local
 * service that TestSupport.startStandIn starts. Each test launches MainActivity as the launcher
 * does and waits, through TestSupport.waitUntil, for either a new login dialog or tab 1's channel
 * list. The outcome is checked through Http.getUserSession, the default preferences, the latest
 * toast and the visibility of the login and logout menu items. setUp clears the in-memory login
 * cookie, so every start begins without a session.
 */
package com.dalnonix.nicojplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import nicolib.util.Http;

/**
 * Log in and log out through MainActivity, against the stand-in web service.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
	private static final String NAME = "user@example.com";

	@Before
	public void setUp() throws Exception
	{
		TestSupport.startStandIn();
		ComApplication.getNicoLoginContext().setCookie(null);
	}

	@Test
	public void firstStartShowsEmptyLoginDialogAndCancelCloses() throws Exception
	{
		MainActivity activity = start();
		// null means any showing login dialog will do.
		AlertDialog dialog = awaitLoginDialog(null);
		assertEquals("", text(dialog, R.id.text_name));
		assertEquals("", text(dialog, R.id.text_password));
		assertLoginMenu(activity, true);

		// Cancel on the first login dialog finishes the activity.
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void loginStoresEncryptedPasswordAndNextStartLogsInByItself() throws Exception
	{
		MainActivity activity = start();
		submit(awaitLoginDialog(null), NAME, "password");
		awaitTvSection(activity);
		assertLoginMenu(activity, false);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		assertEquals(NAME, pref.getString("nico_login_username", null));
		String stored = pref.getString("nico_login_password", "");
		assertFalse(stored.isEmpty());
		// The stored password must differ from the plain text; the test does not check how it was
		// encoded.
		assertNotEquals("password", stored);

		// A new start with no session in memory logs in from the stored name and password.
		ComApplication.getNicoLoginContext().setCookie(null);
		MainActivity next = start();
		awaitTvSection(next);
		assertNotNull(Http.getUserSession());
	}

	@Test
	public void refusedLoginsToastAndAskAgain() throws Exception
	{
		MainActivity activity = start();
		AlertDialog dialog = awaitLoginDialog(null);

		submit(dialog, "", "password");
		// An empty name toasts the ID prompt, and a new login dialog follows. Passing the old one
		// makes the wait require a new instance.
		assertEquals(activity.getString(R.string.description_login_id), ShadowToast.getTextOfLatestToast());
		dialog = awaitLoginDialog(dialog);

		submit(dialog, NAME, "");
		assertEquals(activity.getString(R.string.description_login_password), ShadowToast.getTextOfLatestToast());
		dialog = awaitLoginDialog(dialog);
		// The name from the previous attempt is carried into the new dialog.
		assertEquals(NAME, text(dialog, R.id.text_name));

		submit(dialog, NAME, "wrong-password");
		awaitLoginDialog(dialog);
		assertEquals(activity.getString(R.string.message_fail_login), ShadowToast.getTextOfLatestToast());
		assertNull(Http.getUserSession());
		// A refused login leaves the stored password as an empty string, and tab 1 never loads any
		// data.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(activity).getString("nico_login_password", null));
		assertNull(shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadData());
	}

	@Test
	public void logoutClearsSessionAndPasswordKeepsName() throws Exception
	{
		MainActivity activity = start();
		AlertDialog login = awaitLoginDialog(null);
		submit(login, NAME, "password");
		awaitTvSection(activity);

		Menu menu = menu(activity);
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_logout));
		// Presses OK on the logout confirmation.
		click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);

		assertNull(Http.getUserSession());
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals("", pref.getString("nico_login_password", null));
		assertEquals(NAME, pref.getString("nico_login_username", null));
		assertEquals(activity.getString(R.string.message_logout_complete), ShadowToast.getTextOfLatestToast());
		// After logout a fresh login dialog appears, with the kept name filled in and an empty
		// password.
		AlertDialog dialog = awaitLoginDialog(login);
		assertEquals(NAME, text(dialog, R.id.text_name));
		assertEquals("", text(dialog, R.id.text_password));
		assertLoginMenu(activity, true);
	}

	/** Starts MainActivity as the launcher does. */
	private static MainActivity start()
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		Intent resolved = new Intent(launcher).setComponent(launcher.resolveActivity(app.getPackageManager()));
		return Robolectric.buildActivity(MainActivity.class, resolved).setup().get();
	}

	/** Waits for a showing login dialog other than previous. */
	private static AlertDialog awaitLoginDialog(Dialog previous) throws Exception
	{
		TestSupport.waitUntil("login dialog", 20000, () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// The dialog must be a different instance from previous and a showing AlertDialog that
			// is not a ProgressDialog. It must also contain the name field, which tells the login
			// dialog apart from other alerts.
			return d != previous && d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() && d.findViewById(R.id.text_name) != null;
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void submit(AlertDialog dialog, String name, String password)
	{
		((EditText) dialog.findViewById(R.id.text_name)).setText(name);
		((EditText) dialog.findViewById(R.id.text_password)).setText(password);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	private static void click(AlertDialog dialog, int which)
	{
		dialog.getButton(which).performClick();
		// Idling the main looper lets the click's posted work run before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Dialog dialog, int id)
	{
		return ((EditText) dialog.findViewById(id)).getText().toString();
	}

	/** Tab 1 shows the stand-in's TV section (its channels, not the BS ones outside it). */
	private static void awaitTvSection(MainActivity activity) throws Exception
	{
		WebView web = (WebView) activity.findViewById(R.id.webView1);
		TestSupport.waitUntil("tab 1 list", 20000, () -> shadowOf(web).getLastLoadData() != null);
		String data = shadowOf(web).getLastLoadData().data;
		// The list must contain one channel link and must not contain the other.
		assertTrue(data, data.contains("watch/ch2646436"));
		assertFalse(data, data.contains("ch2646485"));
	}

	private static Menu menu(MainActivity activity)
	{
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// onPrepareOptionsMenu sets the login and logout visibility, so both calls are needed
		// before reading isVisible.
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static void assertLoginMenu(MainActivity activity, boolean login)
	{
		Menu menu = menu(activity);
		assertEquals(login, menu.findItem(R.id.menu_login).isVisible());
		assertEquals(!login, menu.findItem(R.id.menu_logout).isVisible());
	}
}
