/*
 * Robolectric tests for the home tab of the logged-in main screen, run against the test server
 * that AppDriver provides. Each test sets up an account bound to ring codes, logs in and, through
 * home(), waits until the day's dial and status have loaded. The tests then read the dial by
 * drawing the whole window into a bitmap at points that at() works out from a time of day, and
 * turn the hand by sending touch events at those points. Back-key presses, bottom-bar tabs and the
 * map pages are checked through their titles, scroll offsets and map overlays. The fixed screen
 * qualifier keeps the dial's pixel positions the same on every run.
 */
package com.raltenex.ring;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.graphics.*;
import android.location.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.baidu.mapapi.map.*;
import com.baidu.mapapi.model.LatLng;
import com.raltenex.ring.common.SourcePanel;
import com.raltenex.ring.mainface.MapShow;
import com.raltenex.ring.module.ScrollLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;

/** The home tab: main screen, day ring, hand, badges, day, device, map, notices. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeTabTest extends AppDriver {
	/**
	 * Colours are compared as whole ARGB ints against drawn pixels, so the alpha byte has to match
	 * as well.
	 */
	static final int SLEEP = 0xFFB0E2FF, DOT = 0xFFFFDEAD, OUT = 0xFFFF8C00, NONE = 0xFFD3D3D3, CHARGE = 0xFF9BCD9B;
	static final int RED = 0xFFE53935, WHITE = 0xFFFFFFFF;
	static final String PHONE = "13800000001", PW = "pw123456";

	/**
	 * The wait needs both a dial child in the ring container and some status text. Without a bound
	 * device neither ever appears, which is why the no-device test calls account() and loggedIn()
	 * itself.
	 */
	private PublicActivity home(String... codes) throws Exception {
		account(PHONE, PW, codes);
		PublicActivity main = loggedIn(PHONE, PW);
		until("the day's ring", () -> ring(main).getChildCount() > 0 && text(main, R.id.home_status).length() > 0);
		return main;
	}

	/**
	 * The dial is the container's first child. at() and the reload test both read getChildAt(0).
	 */
	private static ViewGroup ring(PublicActivity a) { return a.findViewById(R.id.main_chatring); }

	private static String text(PublicActivity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static String title(PublicActivity a) { return text(a, R.id.zuonu_hometxt); }

	private static void click(PublicActivity a, int id) {
		click(a.getWindow().getDecorView(), id);
	}

	/**
	 * Only VISIBLE counts, so INVISIBLE and GONE both give false.
	 */
	private static boolean shown(PublicActivity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The window point at a time of day on the dial (part 1: mid-arc), 00:00 at the top. */
	private static float[] at(PublicActivity a, double hours, float part) {
		// The radius is the half-side less a 1/24 inset, scaled by part, and the angle is 15° per
		// hour, so 24 hours make a full turn. Screen y grows downward, which is why y subtracts
		// the cosine and 0 h points up. For example, a 240 px dial at 6 h with part 1 gives r =
		// (120 − 10) = 110, so the point lies 110 px right of the centre.
		View ring = ring(a).getChildAt(0);
		int[] loc = new int[2];
		ring.getLocationInWindow(loc);
		// The smaller side is used so the radius still fits inside a dial that is not square.
		float side = Math.min(ring.getWidth(), ring.getHeight());
		double r = (side / 2f - side / 24f) * part, rad = Math.toRadians(hours * 15);
		return new float[] { (float) (loc[0] + ring.getWidth() / 2f + r * Math.sin(rad)),
				(float) (loc[1] + ring.getHeight() / 2f - r * Math.cos(rad)) };
	}

	/**
	 * Each call redraws the whole decor view into a fresh bitmap, so it reflects the latest state.
	 * It is also called only to force a frame after an animation. The coordinates are truncated to
	 * ints before the read.
	 */
	private static int pixel(PublicActivity a, float[] p) {
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		return b.getPixel((int) p[0], (int) p[1]);
	}

	/**
	 * The colour is returned as hex text, so a mismatch prints readably; for example, RED becomes
	 * "ffe53935".
	 */
	private static String colour(PublicActivity a, double hours) {
		return Integer.toHexString(pixel(a, at(a, hours, 1)));
	}

	/**
	 * The time is returned as fractional hours, so 14:30 gives 14.5, on the same scale that at()
	 * takes.
	 */
	private static double now() {
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) / 60.0;
	}

	/** Unless the present-time mark lies there. */
	private static void assertArc(PublicActivity a, int expected, double hours) {
		// Points within half an hour of now, which is 7.5° of arc, are skipped because the red
		// present-time mark may cover the arc there. For example, with now = 3.2, the check at 3
		// is skipped.
		if (Math.abs(hours - now()) > 0.5) {
			assertEquals(Integer.toHexString(expected), colour(a, hours));
		}
	}

	private static void touch(PublicActivity a, int action, float[] p) {
		long t = SystemClock.uptimeMillis();
		// The event is sent to the decor view, so it reaches whichever view lies under the point,
		// as a real finger would.
		a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, p[0], p[1], 0));
	}

	private static void back(PublicActivity a) {
		// A down event followed by an up event makes one press.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Idling runs the work the press posted, such as the page slide or the toast, before any
		// assertion runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View tab(PublicActivity a, int i) {
		// Going by the titles the first test expects, the children are 0 for home, 1 for "关爱" and
		// 2 for "我的".
		return ((ViewGroup) a.findViewById(R.id.mainbuttom)).getChildAt(i);
	}

	private static BaiduMap map(View page) { return ((MapView) page.findViewById(R.id.localbaidumap)).getMap(); }

	private static void near(double lat, double lon, Object at) {
		// A LatLng is taken as it is; any other argument is read as MyLocationData. Each axis is
		// allowed 2e-4 degrees of difference.
		LatLng p = at instanceof LatLng ? (LatLng) at : new LatLng(((MyLocationData) at).latitude, ((MyLocationData) at).longitude);
		assertEquals(lat, p.latitude, 2e-4);
		assertEquals(lon, p.longitude, 2e-4);
	}

	@Test
	public void tabsStackPagesBackPopsAndTwiceLeaves() throws Exception {
		PublicActivity main = home("RX2016000001");
		// Locale.US keeps the month and day digits in ASCII.
		String today = new SimpleDateFormat("MM月dd日", Locale.US).format(new Date());
		assertEquals(today, title(main));
		tab(main, 1).performClick();
		assertEquals("关爱", title(main));
		assertFalse(shown(main, R.id.home_chatview));
		tab(main, 2).performClick();
		assertEquals("我的", title(main));
		tab(main, 0).performClick();
		assertEquals(today, title(main));
		assertTrue(shown(main, R.id.home_chatview));

		click(main, R.id.notice);
		assertEquals("消息中心", title(main));
		ScrollLayout pages = main.findViewById(R.id.mainface);
		// One second of looper time lets the slide to the notice page finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pixel(main, new float[2]); // a frame after the slide
		// The notice page is fully in view when the scroll offset equals its left edge.
		assertEquals(pages.getChildAt(1).getLeft(), pages.getScrollX());
		back(main);
		assertEquals(today, title(main));
		assertEquals(0, pages.getScrollX());

		// The first back on the home page only shows the toast. The press after 900 ms of real
		// sleep still does not finish the activity, and only the quick press that follows it does.
		back(main);
		assertEquals("再按一次退出程序...", toast());
		Thread.sleep(900);
		back(main);
		assertFalse(main.isFinishing());
		back(main);
		assertTrue(main.isFinishing());
	}

	@Test
	public void homeWithNoDeviceSaysSoAndLoadsNothing() throws Exception {
		account(PHONE, PW);
		PublicActivity main = loggedIn(PHONE, PW);
		// "main" is private, so reflection reaches the face in order to call turntohome directly,
		// since home() would wait forever for a ring with no device bound.
		java.lang.reflect.Field face = PublicActivity.class.getDeclaredField("main");
		face.setAccessible(true);
		((com.raltenex.ring.mainface.MainFace) face.get(main)).turntohome();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("您尚未绑定任何设备", toast());
		assertEquals(0, ring(main).getChildCount());
	}

	@Test
	public void newerServerVersionPromptsUpdate() throws Exception {
		// The server version "1.1" is newer than the installed "1.0" shown on the about page.
		appVersionOnServer("1.1");
		PublicActivity main = home("RX2016000001");
		AlertDialog prompt = null;
		// The loop keeps the last shown dialog whose title is the update prompt.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			prompt = "发现新版本".equals(String.valueOf(shadowOf(d).getTitle())) ? (AlertDialog) d : prompt;
		}
		assertTrue(prompt.isShowing());
		assertEquals(View.VISIBLE, tab(main, 2).findViewById(R.id.rootbtnrect).getVisibility());
		// The negative button is expected to open the APK download path on the test server.
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(server.url() + "/files/eban.apk", nextStarted().getData().toString());
	}

	@Test
	public void ringShowsTheDayInTypeColours() throws Exception {
		PublicActivity main = home("RX2016000001");
		// At load the hand rests at 00:00, so the status describes the state at that hour.
		assertEquals("睡眠中", text(main, R.id.home_status));
		assertArc(main, SLEEP, 3);
		assertArc(main, DOT, 7.25);
		assertArc(main, OUT, 16.75);
		assertArc(main, CHARGE, 21.75);
		// the hand rests at 00:00; turned to the far side of now, it leaves the present-time mark clear
		float[] away = at(main, now() + 12, 0.8f);
		touch(main, MotionEvent.ACTION_DOWN, away);
		touch(main, MotionEvent.ACTION_UP, away);
		assertEquals(Integer.toHexString(RED), colour(main, now()));
	}

	@Test
	public void turningTheHandShowsTheStateAtThatTime() throws Exception {
		PublicActivity main = home("RX2016000001");
		// A point at 0.6 of the radius lies inside the arc, where the face is white until the hand
		// is drawn over it.
		float[] nine = at(main, 9, 0.6f);
		assertEquals(WHITE, pixel(main, nine));
		touch(main, MotionEvent.ACTION_DOWN, at(main, 9, 0.8f));
		assertEquals("外出散步", text(main, R.id.home_status));
		assertNotEquals(WHITE, pixel(main, nine));
		// The status follows the point where the drag ends, not where it began.
		touch(main, MotionEvent.ACTION_MOVE, at(main, 13.5, 0.8f));
		touch(main, MotionEvent.ACTION_UP, at(main, 13.5, 0.8f));
		assertEquals("午睡", text(main, R.id.home_status));
	}

	@Test
	public void badgesShowTheCountsAndZeroHides() throws Exception {
		PublicActivity main = home("RX2016000001");
		assertEquals("2 3", text(main, R.id.noticenum) + " " + text(main, R.id.chatnum));
		assertTrue(shown(main, R.id.noticenum) && shown(main, R.id.chatnum));
		// The token is fetched through the API so the test can act as the same user on the server.
		String token = call("/user/login?name=" + PHONE + "&password=" + PW).getString("token");
		call("/massege/voice?header[token]=" + token + "&code=RX2016000001");
		// Clicking the home tab again reloads the counts, and marking the voice messages read is
		// expected to bring the chat count to zero and hide its badge.
		tab(main, 0).performClick();
		until("the counts again", () -> !shown(main, R.id.chatnum));
		assertTrue(shown(main, R.id.noticenum));
	}

	@Test
	public void anotherDayReloadsRingAndTitle() throws Exception {
		PublicActivity main = home("RX2016000001");
		click(main, R.id.zuonu_hometxt);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -2);
		((DatePicker) picker.findViewById(R.id.seltimepicker)).updateDate(day.get(Calendar.YEAR),
				day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		// The old dial is kept so that the reload can be detected by identity once a new dial
		// replaces it.
		View oldRing = ring(main).getChildAt(0);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until("the other day's ring", () -> ring(main).getChildAt(0) != oldRing);
		assertEquals(new SimpleDateFormat("MM月dd日", Locale.US).format(day.getTime()), title(main));
		assertArc(main, NONE, 16.5);
		// No present-time mark is expected on a past day.
		assertNotEquals(Integer.toHexString(RED), colour(main, now()));
		until("that day's counts", () -> !shown(main, R.id.noticenum));
	}

	@Test
	public void anotherDeviceBecomesCurrentAndReloads() throws Exception {
		String token = account(PHONE, PW, "RX2016000001", "RX2016000002");
		// This gives the second ring a nickname, so the device list and header can tell the two
		// rings apart.
		call("/user/editBound?header[token]=" + token + "&code=RX2016000002&nickname=" + enc("爷爷")
				+ "&name=x&height=170&weight=65&mobile=13900000001&casehistory=&birthday=1948-03-01&userid=0&gender=x");
		PublicActivity main = loggedIn(PHONE, PW);
		until("the first device's counts", () -> "2".equals(text(main, R.id.noticenum)));
		assertEquals("奶奶", text(main, R.id.mainfirst_name));
		click(main, R.id.mainfirst_avatar_view);
		assertTrue(shown(main, R.id.equment));
		ViewGroup list = main.findViewById(R.id.equmentlistview);
		assertEquals(2, list.getChildCount());
		assertEquals("爷爷", text(list.getChildAt(1), R.id.equmentname));
		// The current device is the one whose row is ticked, which starts as the first bound ring.
		assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.equmentsel)).isChecked());
		list.getChildAt(1).performClick();
		assertFalse(shown(main, R.id.equment));
		assertEquals("爷爷", text(main, R.id.mainfirst_name));
		// Switching device reloads the badges with that ring's counts.
		until("the second device's counts", () -> "1".equals(text(main, R.id.noticenum)) && "1".equals(text(main, R.id.chatnum)));
	}

	@Test
	public void locateShowsTheLastFixAndTrackerTheDaysLine() throws Exception {
		PublicActivity main = home("RX2016000001");
		click(main, R.id.locate);
		assertEquals("位置服务", title(main));
		BaiduMap map = map(main.getWindow().getDecorView());
		// the last fix (GCJ-02 39.9087, 116.3975) in Baidu's BD-09
		near(39.91504, 116.40387, map.getLocationData());
		near(39.91504, 116.40387, map.getCenter());
		// The first overlay is a 30 m circle centred on the last fix.
		CircleOptions circle = (CircleOptions) map.getOverlays().get(0);
		assertEquals(30, circle.getRadius());
		near(39.91504, 116.40387, circle.getCenter());
		back(main);

		click(main, R.id.tracker);
		map = map(main.getWindow().getDecorView());
		// The tracker page shows the day's line and no location marker.
		assertNull(map.getLocationData());
		PolylineOptions line = (PolylineOptions) map.getOverlays().get(0);
		assertEquals(4, line.getPoints().size());
		near(39.91504, 116.40387, line.getPoints().get(0));
		near(39.91504, 116.40387, map.getCenter());
	}

	@Test
	public void tooShortTrackFallsBackToTheFirstLiveFixInChina() throws Exception {
		PublicActivity main = home("RX2016000001");
		SourcePanel sp = (SourcePanel) main.getApplication();
		// An empty pararr and an empty point list make MapShow fall back to the phone's own GPS.
		sp.pararr = new String[] {};
		View page = View.inflate(main, R.layout.guanai_area, null);
		new MapShow(main, sp, page).onDrawView(new ArrayList<LatLng>());
		BaiduMap map = map(page);
		LocationManager lm = main.getSystemService(LocationManager.class);
		// A fix outside China is expected to leave the map without a location.
		fix(lm, -33.86, 151.21);
		assertNull(map.getLocationData());
		fix(lm, 39.9087, 116.3975);
		// the GPS fix (WGS-84) in BD-09
		near(39.91644, 116.41012, map.getLocationData());
		// A later fix does not move the centre, and only one overlay remains.
		fix(lm, 31.2304, 121.4737);
		near(39.91644, 116.41012, map.getCenter());
		assertEquals(1, map.getOverlays().size());
	}

	private static void fix(LocationManager lm, double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		// GetArea asks for a fix every 5 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
		// Idling lets the listener's posted work reach the map before the checks run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bellListsTheAlertsOfTheUsersDevices() throws Exception {
		PublicActivity main = home("RX2016000001", "RX2016000002");
		click(main, R.id.notice);
		ViewGroup rows = main.findViewById(R.id.notice_listview);
		until("the alerts", () -> rows.getChildCount() > 0);
		// Six alerts are expected across both rings, newest first.
		assertEquals(6, rows.getChildCount());
		View first = rows.getChildAt(0);
		assertEquals("离开安全区域", text(first, R.id.itemnotice_type));
		assertEquals(new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date()) + " 16:40:00",
				text(first, R.id.itemnotice_time));
		assertEquals("奶奶(RX2016000001)在崇文门菜市场发生离开安全区域", text(first, R.id.itemnotice_info));
		// The last row belongs to the second ring, which shows that the list covers every bound
		// device.
		assertTrue(text(rows.getChildAt(5), R.id.itemnotice_info).contains("RX2016000002"));
	}
}
