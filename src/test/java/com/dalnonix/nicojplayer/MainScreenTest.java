/*
 * Drives MainActivity under Robolectric after a login. The tests check the channel list in
 * webView1, the site tab in webView2, what tapping or long-pressing a watch link starts, the
 * options menu, the font copy on first start and the ad view. Most tests call startLoggedIn, then
 * listShown, which polls webView1's last loaded data until the tv section arrives. tab1Data and
 * links read that HTML back, and tap hands a URL straight to the WebViewClient as a link click
 * would. The login cookie is cleared before every test, so only tests that log in have a session.
 */
package com.dalnonix.nicojplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

/** MainActivity's screen other than login: list tab, live site tab, opening a programme, menu, font copy, ad place. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
	private static final String SITE = "https://live.nicovideo.jp/";

	private Application mApp;

	/**
	 * TestSupport.startStandIn runs before anything reaches the network. Clearing the cookie keeps
	 * one test's login out of the next.
	 */
	@Before
	public void setUp() throws Exception
	{
		TestSupport.startStandIn();
		mApp = RuntimeEnvironment.getApplication();
		ComApplication.getNicoLoginContext().setCookie(null);
	}

	/**
	 * Fails at once if the login call returns false, so the later waits never time out for a
	 * missing session. setup() takes the activity through create, start and resume.
	 */
	private MainActivity startLoggedIn() throws Exception
	{
		assertTrue(nicolib.cookie.UserSession.login("user@example.com", "password"));
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static ShadowWebView web(MainActivity activity, int id)
	{
		return shadowOf((WebView) activity.findViewById(id));
	}

	/**
	 * Returns "" when webView1 has loaded no data yet, so callers can use contains or compare
	 * against "" without a null check.
	 */
	private static String tab1Data(MainActivity activity)
	{
		ShadowWebView.LoadData data = web(activity, R.id.webView1).getLastLoadData();
		return data == null ? "" : data.data;
	}

	/**
	 * Collects, in page order, the double-quoted href values of anchors that begin with http.
	 * Relative links are skipped, so get(0) is the first absolute link.
	 */
	private static List<String> links(String html)
	{
		List<String> links = new ArrayList<String>();
		Matcher m = Pattern.compile("<a href=\"(http[^\"]+)\"").matcher(html);
		while (m.find())
		{
			links.add(m.group(1));
		}
		return links;
	}

	/**
	 * Waits up to 20 seconds. The tv section marker shows that the list HTML has been built and
	 * loaded into webView1.
	 */
	private static MainActivity listShown(MainActivity activity) throws Exception
	{
		TestSupport.waitUntil("channel list", 20000, () -> tab1Data(activity).contains("<section class=\"tv\">"));
		return activity;
	}

	/**
	 * A return of true means the app handled the URL itself, while false lets the WebView load it.
	 */
	private static boolean tap(MainActivity activity, int webViewId, String url)
	{
		WebView view = activity.findViewById(webViewId);
		WebViewClient client = shadowOf(view).getWebViewClient();
		return client.shouldOverrideUrlLoading(view, url);
	}

	@Test
	public void channelTabShowsTvSectionAndRefreshReloads() throws Exception
	{
		MainActivity activity = listShown(startLoggedIn());
		String html = tab1Data(activity);
		// The list holds the three expected channel links and leaves out the other two channel
		// IDs. The loading dialog is gone once the list is in.
		assertTrue(html.contains(SITE + "watch/ch2646436") && html.contains(SITE + "watch/ch2646437") && html.contains(SITE + "watch/ch2646438"));
		assertFalse(html.contains("ch2646485") || html.contains("ch2647992"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Refresh first empties webView1 and shows the progress dialog again. The reloaded list
		// must then match the first HTML exactly.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		assertEquals("", tab1Data(activity));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		listShown(activity);
		assertEquals(html, tab1Data(activity));
	}

	@Test
	public void failedListLoadShowsErrorDialog() throws Exception
	{
		assertTrue(nicolib.cookie.UserSession.login("user@example.com", "password"));
		// The network is down: every connection goes through a SOCKS proxy that is not listening.
		int deadPort;
		try (ServerSocket socket = new ServerSocket(0))
		{
			deadPort = socket.getLocalPort();
		}
		final Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", deadPort));
		ProxySelector saved = ProxySelector.getDefault();
		// Every URI is routed through that dead proxy, so the list request must fail.
		// connectFailed does nothing, so no other route is tried.
		ProxySelector.setDefault(new ProxySelector()
		{
			@Override
			public List<Proxy> select(URI uri)
			{
				return Collections.singletonList(proxy);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe)
			{
			}
		});
		try
		{
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			String message = activity.getString(R.string.message_fail_movie_list);
			// Waits up to 30 seconds because the failure surfaces only after the connection
			// attempt. The dialog message must equal message_fail_movie_list, and webView1 stays
			// empty.
			TestSupport.waitUntil("error dialog", 30000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
			assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
			assertEquals("", tab1Data(activity));
		}
		finally
		{
			// Restores the JVM-wide default selector so later tests in the same process reach the
			// network again.
			ProxySelector.setDefault(saved);
		}
	}

	@Test
	public void liveSiteTabLinkRulesAndBack() throws Exception
	{
		MainActivity activity = listShown(startLoggedIn());
		activity.getTabHost().setCurrentTab(1);
		ShadowWebView tab2 = web(activity, R.id.webView2);
		// Switching to tab 1 loads the site's top page. The test fetches the same URL itself to
		// get the links that page holds.
		assertEquals("https://sp.live.nicovideo.jp", tab2.getLastLoadedUrl());
		String page;
		try (InputStream in = new URL(tab2.getLastLoadedUrl()).openStream())
		{
			page = new String(in.readAllBytes(), "UTF-8");
		}
		List<String> links = links(page);

		// The first link must be a programme watch link. Tapping it is handled (true) and opens
		// NicoJPlayer with the lv URL as its data.
		String lv = links.get(0);
		assertTrue(lv.contains("/watch/lv"));
		assertTrue(tap(activity, R.id.webView2, lv));
		Intent player = shadowOf(activity).getNextStartedActivity();
		assertEquals(NicoJPlayer.class.getName(), player.getComponent().getClassName());
		assertEquals(Uri.parse(SITE + "watch/lv340000001"), player.getData());

		// A site link that is not a watch page returns false and starts nothing, so the WebView
		// navigates in place.
		assertFalse(tap(activity, R.id.webView2, SITE + "ranking"));
		assertNull(shadowOf(activity).getNextStartedActivity());

		// The last link is off-site. It is handed out with ACTION_VIEW, and the handled result
		// keeps the WebView from following it.
		String outside = links.get(links.size() - 1);
		assertFalse(outside.startsWith(SITE));
		assertTrue(tap(activity, R.id.webView2, outside));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(outside), view.getData());

		// The site link stayed, so the WebView follows it (Robolectric keeps no history by itself);
		// Back returns to the live site page, then closes.
		tab2.pushEntryToHistory(tab2.getLastLoadedUrl());
		tab2.pushEntryToHistory(SITE + "ranking");
		// With two history entries, the first Back goes back once in the WebView instead of
		// closing. Once nothing is left to go back to, the second Back finishes the activity.
		activity.onBackPressed();
		assertEquals(1, tab2.getGoBackInvocations());
		assertEquals("https://sp.live.nicovideo.jp", tab2.getLastLoadedUrl());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void channelLinkOpensPlayerOrOverlayAndLongPressOffersBoth() throws Exception
	{
		MainActivity activity = listShown(startLoggedIn());
		String ch = links(tab1Data(activity)).get(0);
		String watch = SITE + "watch/ch2646436";
		assertEquals(watch, ch);

		// With default preferences, a channel tap opens NicoJPlayer as an activity.
		assertTrue(tap(activity, R.id.webView1, ch));
		Intent player = shadowOf(activity).getNextStartedActivity();
		assertEquals(NicoJPlayer.class.getName(), player.getComponent().getClassName());
		assertEquals(Uri.parse(watch), player.getData());

		// player_mode "2" sends taps to the overlay service. Without overlay permission the tap
		// opens the system permission screen and starts no service. Once permission is granted,
		// the same tap starts NicoJPlayerService with the watch URL.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("player_mode", "2").commit();
		ShadowSettings.setCanDrawOverlays(false);
		tap(activity, R.id.webView1, ch);
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
		assertNull(shadowOf(mApp).getNextStartedService());
		ShadowSettings.setCanDrawOverlays(true);
		tap(activity, R.id.webView1, ch);
		Intent service = shadowOf(mApp).getNextStartedService();
		assertEquals(NicoJPlayerService.class.getName(), service.getComponent().getClassName());
		assertEquals(Uri.parse(watch), service.getData());
		// Robolectric also lists the bindService that follows startService.
		shadowOf(mApp).clearStartedServices();

		// Long press on the link: the context menu offers the player and the overlay.
		WebView view = activity.findViewById(R.id.webView1);
		// The hit test result makes the long press see an anchor for the third channel. The
		// listener returns true and shows a two-item dialog titled with the player mode title.
		shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, SITE + "watch/ch2646438"));
		assertTrue(shadowOf(view).getOnLongClickListener().onLongClick(view));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(menu.isShowing());
		assertEquals(activity.getString(R.string.pref_title_player_mode), shadowOf(menu).getTitle().toString());
		assertEquals(2, menu.getListView().getAdapter().getCount());
		// Item 0 opens the player activity and item 1 starts the overlay service, each with the
		// long-pressed URL rather than the tapped one.
		shadowOf(menu).clickOnItem(0);
		player = shadowOf(activity).getNextStartedActivity();
		assertEquals(NicoJPlayer.class.getName(), player.getComponent().getClassName());
		assertEquals(Uri.parse(SITE + "watch/ch2646438"), player.getData());
		assertTrue(shadowOf(view).getOnLongClickListener().onLongClick(view));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(Uri.parse(SITE + "watch/ch2646438"), shadowOf(mApp).getNextStartedService().getData());
	}

	@Test
	public void menuOpensLogSettingVersionAndPrivacyPolicy() throws Exception
	{
		MainActivity activity = listShown(startLoggedIn());
		// getNextStartedActivity consumes each intent, so every assertion sees only the item just
		// chosen.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_log));
		assertEquals(GetLogActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_setting));
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_version_info));
		AlertDialog version = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(version.isShowing());
		assertEquals(activity.getString(R.string.menu_version_info), shadowOf(version).getTitle().toString());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_privacy_policy));
		Intent policy = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, policy.getAction());
		// Only the scheme's prefix is checked, so both http and https pass.
		assertTrue(policy.getData().getScheme().startsWith("http"));
	}

	@Test
	public void firstStartCopiesAaFont() throws Exception
	{
		byte[] expected;
		// The expected bytes are the first entry of the msgothic.zip asset, and the copy lands in
		// the files directory as mspgothic.ttf.
		try (ZipInputStream zip = new ZipInputStream(mApp.getAssets().open("msgothic.zip")))
		{
			assertNotNull(zip.getNextEntry());
			expected = zip.readAllBytes();
		}
		File font = new File(mApp.getFilesDir(), "mspgothic.ttf");
		// The file must be absent before the activity starts so that this counts as a first start.
		assertFalse(font.exists());
		MainActivity activity = startLoggedIn();
		// The copy finishes after setup returns, so the test polls the file length for up to 20
		// seconds before comparing the full contents. The list must still load afterwards.
		TestSupport.waitUntil("font copy", 20000, () -> font.length() == expected.length);
		assertArrayEquals(expected, Files.readAllBytes(font.toPath()));
		listShown(activity);
	}

	@Test
	public void adPlaceholderShownUnlessDisabled() throws Exception
	{
		MainActivity activity = listShown(startLoggedIn());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_view).getVisibility());
		// Stores a time one hour (3600000 ms) ahead under the MainActivity ad key. A new activity
		// reads it and hides the ad view, which the first activity, started without the key,
		// showed.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
				.putLong("ad_disable_time_MainActivity", System.currentTimeMillis() + 3600000L).commit();
		MainActivity next = listShown(Robolectric.buildActivity(MainActivity.class).setup().get());
		assertEquals(View.GONE, next.findViewById(R.id.ad_view).getVisibility());
	}
}
