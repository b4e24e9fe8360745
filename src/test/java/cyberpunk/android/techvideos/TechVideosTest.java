package cyberpunk.android.techvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.volley.toolbox.NetworkImageView;

import cyberpunk.android.model.VideoItem;
import cyberpunk.android.tools.AppController;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The app's features, each started the way its host starts it, against stubs/FeedServer.java. */
@RunWith(RobolectricTestRunner.class)
public class TechVideosTest {
	/**
	 * The server-down test stops and restarts it, replacing this reference.
	 */
	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		// The source-file launcher runs FeedServer.java directly; the working directory must be
		// the project root, since the server reads its data from stubs/ by relative path.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/FeedServer.java")
				.redirectErrorStream(true).redirectOutput(new File("target/feed-server.log")).start();
		// Polls every 50 ms up to 200 times, about 10 s, and fails early if the process has died.
		for (int i = 0; !isUp(); i++) {
			assertTrue("feed server did not start", i < 200 && server.isAlive());
			Thread.sleep(50);
		}
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.destroy();
		// Waiting for exit keeps a restart in the same run from racing the old process for the
		// port.
		server.waitFor();
	}

	private static boolean isUp() {
		// Checks only that something accepts TCP connections on the port.
		try (Socket socket = new Socket("127.0.0.1", 8642)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** MainActivity keeps the feed in static lists; each test starts as a new process would. */
	@Before
	public void clearCachedFeed() throws Exception {
		// Without this, launch could see the previous test's 5 videos before any fetch and pass
		// too early.
		for (String name : new String[] {"videos", "menus"}) {
			Field field = MainActivity.class.getDeclaredField(name);
			field.setAccessible(true);
			((List<?>) field.get(null)).clear();
		}
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Up to 500 rounds of 20 ms looper time plus 20 ms real sleep, about 20 s of wall time,
		// before failing.
		for (int i = 0; !done.call(); i++) {
			assertTrue("timed out", i < 500);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	private static Activity start(Intent intent) throws Exception {
		Class<?> target = Class.forName(intent.getComponent().getClassName());
		// setup runs create, start and resume, so onCreate sees exactly this intent.
		return Robolectric.buildActivity(target.asSubclass(Activity.class), intent).setup().get();
	}

	private static MainActivity startFromLauncher() throws Exception {
		return (MainActivity) start(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("cyberpunk.android.techvideos"));
	}

	/** Starts the app and waits for the menu and the first feed. */
	private static MainActivity launch() throws Exception {
		final MainActivity main = startFromLauncher();
		// 5 is the full main feed; the drawer adapter check waits for the menu too, since rows of
		// both are read.
		waitFor(() -> feed(main).getCount() == 5 && drawerList(main).getAdapter() != null);
		return main;
	}

	private static Activity openLink(String link) throws Exception {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		// resolveActivity goes through the manifest's intent filters; a link no activity declares
		// returns null and this throws.
		view.setComponent(RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(view, 0).getComponentInfo().getComponentName());
		return start(view);
	}

	private static ListView feed(Activity main) {
		return (ListView) main.findViewById(R.id.list);
	}

	private static VideoItem video(Activity main, int position) {
		return (VideoItem) feed(main).getItemAtPosition(position);
	}

	private static ListView drawerList(Activity main) {
		return (ListView) main.findViewById(R.id.left_drawer);
	}

	/** Runs the drawer's frames (computeScroll, as each drawn frame does) until it settles. */
	private static void settleDrawer(final MainActivity main, final boolean open) throws Exception {
		// Nothing draws under Robolectric, so computeScroll, which advances the drawer's slide, is
		// called by hand each round until the open state matches.
		final DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		waitFor(() -> {
			drawer.computeScroll();
			return drawer.isDrawerOpen(Gravity.LEFT) == open;
		});
	}

	private static int drawerIcon(Activity main) {
		// The resource the icon was created from tells menu from menu_red.
		return shadowOf(((ImageButton) main.findViewById(R.id.ibtn_drawer)).getDrawable()).getCreatedFromResId();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static View row(ListView list, int position) {
		// No recycled view is passed, so getView fills every field for this position.
		return list.getAdapter().getView(position, null, list);
	}

	private static void click(ListView list, int position) {
		list.performItemClick(row(list, position), position, position);
	}

	@Test
	public void startListsFeedShowsVersionTitleAndTracksScreen() throws Exception {
		MainActivity main = launch();
		View first = row(feed(main), 0);
		assertEquals("Building a Feed App", text(first, R.id.feed_title));
		// The channel comes from the adapter matching the video's mediaid against the menu
		// entries' values.
		assertEquals("Android", text(first, R.id.feed_channel));
		assertEquals("1.0", text(main, R.id.label_version));
		assertEquals("All Videos", text(main, R.id.txt_mainTitle));
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_topbar).getVisibility());
		// &cd is the analytics screen-name field, set on the shared APP_TRACKER.
		assertEquals("Tech Videos - Main Screen", ((AppController) main.getApplication())
				.getTracker(AppController.TrackerName.APP_TRACKER).get("&cd"));
	}

	@Test
	public void drawerListsMenuOpensFromButtonAndMenuKeyAndIgnoresItsFooter() throws Exception {
		MainActivity main = launch();
		View entry = row(drawerList(main), 1);
		assertEquals("Android", text(entry, R.id.menurow_title));
		assertEquals("http://127.0.0.1:8642/thumb.png", ((NetworkImageView) entry.findViewById(R.id.menurow_icon)).getImageURL());
		assertEquals(4, drawerList(main).getCount() - drawerList(main).getFooterViewsCount());

		main.findViewById(R.id.ibtn_drawer).performClick();
		settleDrawer(main, true);
		assertEquals(R.drawable.menu_red, drawerIcon(main));
		// Position 4 is past the 4 non-footer rows, so it is a footer; the title staying "All
		// Videos" shows it chose no channel.
		click(drawerList(main), 4);
		assertEquals("All Videos", text(main, R.id.txt_mainTitle));
		// The drawer is open here, so the menu key closes it and the icon returns to menu.
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		settleDrawer(main, false);
		assertEquals(R.drawable.menu, drawerIcon(main));
	}

	@Test
	public void channelLoadsItsFeedAndRefreshReloadsIt() throws Exception {
		final MainActivity main = launch();
		main.findViewById(R.id.ibtn_drawer).performClick();
		settleDrawer(main, true);
		// Position 2 is the Hardware channel, whose feed has 2 videos.
		click(drawerList(main), 2);
		final View refresh = main.findViewById(R.id.ibtn_refresh);
		// Refresh is disabled while a load runs; waiting for it to be enabled with 2 rows means
		// the channel's feed has replaced the 5-row main feed.
		waitFor(() -> refresh.isEnabled() && feed(main).getCount() == 2);
		assertEquals("Hardware", text(main, R.id.txt_mainTitle));
		assertEquals("Inside a Phone", video(main, 0).title);
		settleDrawer(main, false);

		// Clicking a row raises its in-memory visit count from 63 to 64; the reload below brings
		// back the server's 63 and drops that local change.
		click(feed(main), 0);
		assertEquals("64", video(main, 0).visitCount);
		refresh.performClick();
		// Disabled on the click itself, before the reload returns.
		assertFalse(refresh.isEnabled());
		waitFor(() -> refresh.isEnabled());
		assertEquals(2, feed(main).getCount());
		assertEquals("63", video(main, 0).visitCount);
	}

	@Test
	public void serverDownShowsErrorKeepsDrawerAndBackAndRetryLoadsOnceUp() throws Exception {
		// Stopped inside the test so the first fetch fails.
		stopServer();
		try {
			final MainActivity main = startFromLauncher();
			final View retry = main.findViewById(R.id.btn_retry);
			waitFor(() -> retry.getVisibility() == View.VISIBLE);
			assertTrue(ShadowToast.showedToast("Error Get Data"));
			assertEquals(0, feed(main).getCount());
			// One press only warns, so the activity stays open for the drawer checks.
			main.onBackPressed();
			assertEquals("Press Back again to Exit.", ShadowToast.getTextOfLatestToast());
			main.findViewById(R.id.ibtn_drawer).performClick();
			settleDrawer(main, true);
			main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
			settleDrawer(main, false);
			startServer();
			retry.performClick();
			// Retry hides at once and fetches again, now getting all 5 videos.
			assertEquals(View.GONE, retry.getVisibility());
			waitFor(() -> feed(main).getCount() == 5);
		} finally {
			// startServer in the try has normally restarted it already; this covers an assertion
			// failing before that.
			if (!server.isAlive()) {
				startServer();
			}
		}
	}

	@Test
	public void rowOpensVideoScreenThatShowsAndPlaysIt() throws Exception {
		MainActivity main = launch();
		// Position 2 is "Inside a Phone"; the click raises its visit count to 64 and starts
		// VideoActivity with string extras.
		click(feed(main), 2);
		assertEquals("64", video(main, 2).visitCount);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("64", intent.getStringExtra("visit"));
		assertEquals("http://127.0.0.1:8642/thumb.png", intent.getStringExtra("mediathumburl"));

		// Starting the captured intent checks both sides of the extras: what MainActivity puts and
		// what VideoActivity reads.
		Activity screen = start(intent);
		assertEquals("Inside a Phone", text(screen, R.id.video_title));
		assertEquals("What sits under the glass.", text(screen, R.id.video_desc));
		assertEquals("LQ (4 MB)", text(screen, R.id.btn_lq));
		VideoView player = (VideoView) screen.findViewById(R.id.video_view);
		assertEquals("http://127.0.0.1:8642/video/201_mq.mp4", shadowOf(player).getVideoURIString());
		// Before this the player holds the MQ URL with no click; HQ swaps it.
		screen.findViewById(R.id.btn_hq).performClick();
		assertEquals("http://127.0.0.1:8642/video/201_hq.mp4", shadowOf(player).getVideoURIString());
	}

	@Test
	public void eachLinkFormOpensTheFirstVideoOfItsFeed() throws Exception {
		// Each link ends in a media id, 2, 1 and 3; the expected title is the first video of that
		// id's feed.
		String[][] links = {
				{"http://deeplink.me/cyberpunk/techvideos/2", "Inside a Phone"},
				{"http://vendor.example/1", "Building a Feed App"},
				{"amspv://pvid?=3", "Strong Passwords"}};
		for (String[] link : links) {
			final Activity deeplink = openLink(link[0]);
			// The activity finishes once it has started the video screen, so finishing means its
			// fetch and parse are done.
			waitFor(() -> deeplink.isFinishing());
			Intent video = shadowOf(deeplink).getNextStartedActivity();
			assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
			assertEquals(link[1], video.getStringExtra("title"));
		}
	}

	@Test
	public void linkToAnEmptyFeedSaysError() throws Exception {
		// No row has media id 99, so the feed comes back empty; the activity shows "Error" and
		// stays open.
		Activity deeplink = openLink("amspv://pvid?=99");
		waitFor(() -> "Error".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(deeplink.isFinishing());
	}

	@Test
	public void feedRowMissingAKeyKeepsTheRowsBeforeIt() {
		// parseJSON is called on a bare instance, with no activity lifecycle run.
		DeeplinkActivity deeplink = new DeeplinkActivity();
		// Row 2 lacks sizehq; only row 1 is kept, so row 3, although complete, is dropped as well.
		deeplink.parseJSON("{\"feed\":[" + feedRow("1") + "," + feedRow("2").replace("\"sizehq\":\"x\",", "")
				+ "," + feedRow("3") + "]}");
		assertEquals(1, deeplink.videos.size());
		assertEquals("1", deeplink.videos.get(0).videoID);
	}

	private static String feedRow(String id) {
		String json = "";
		for (String key : new String[] {"videoid", "mediaid", "title", "visitcount", "downloadcount", "description", "url",
				"pubdate", "thumburl", "videolqurl", "videomqurl", "videohqurl", "length", "sizelq", "sizemq", "sizehq"}) {
			// feedRow("1") yields {"videoid":"1","mediaid":"x",...,"sizehq":"x","end":0}.
			json += "\"" + key + "\":\"" + (key.equals("videoid") ? id : "x") + "\",";
		}
		// The trailing "end":0 takes the comma after the last key, so the object is valid JSON and
		// removing "sizehq":"x", leaves it valid.
		return "{" + json + "\"end\":0}";
	}

	@Test
	public void settingsButtonOpensLoginScreen() throws Exception {
		MainActivity main = launch();
		main.findViewById(R.id.btn_setting).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		// Checks that LoginActivity can be created from the intent without throwing.
		start(intent);
	}

	@Test
	public void backClosesDrawerThenNeedsTwoPressesWithinTwoSeconds() throws Exception {
		MainActivity main = launch();
		main.findViewById(R.id.ibtn_drawer).performClick();
		settleDrawer(main, true);
		// With the drawer open, back only closes it and does not count toward exit.
		main.onBackPressed();
		settleDrawer(main, false);
		assertFalse(main.isFinishing());

		main.onBackPressed();
		assertEquals("Press Back again to Exit.", ShadowToast.getTextOfLatestToast());
		// Advances the main looper 2.1 s, past the two-second window, so the next press warns
		// again instead of exiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		main.onBackPressed();
		assertFalse(main.isFinishing());
		main.onBackPressed();
		// The second press within the window finishes the activity.
		assertTrue(main.isFinishing());
	}
}
