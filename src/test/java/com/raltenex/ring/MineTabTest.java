/*
 * Robolectric tests for the Mine tab and for the pages opened from it, run against AppDriver's
 * test server. mineTab() must run first, because it creates the account, opens the tab and fills
 * the fields that every test then uses: token, activity, face, root view and application. Pages
 * that no click reaches are pushed with open() and then given their controller class by the test,
 * as MainFace does. Picture flows are played back through answer(), which returns a result for
 * each activity the app started for a result. The RealGallery shadow makes a picked picture keep
 * its real size. Server state is checked directly through call() with the saved token.
 */
package com.raltenex.ring;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.raltenex.ring.common.SourcePanel;
import com.raltenex.ring.mainface.*;
import com.raltenex.ring.module.*;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.*;
import java.lang.reflect.Field;
import java.time.Duration;

/** The Mine tab's avatar, settings and about; the screens nothing opens, built as MainFace builds its pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = MineTabTest.RealGallery.class)
public class MineTabTest extends AppDriver {
	/**
	 * These are the account credentials and the single ring code that mineTab() binds.
	 */
	private static final String PHONE = "13800000009", PW = "secret9", RING = "RX2016000001";
	/**
	 * These fields are null until mineTab() fills them.
	 */
	private String token;
	private PublicActivity main;
	private MainFace face;
	private View v;
	private SourcePanel sp;

	/** As on a phone, a gallery picture is decoded from its file (Robolectric's makes each 100x100). */
	@Implements(MediaStore.Images.Media.class)
	public static class RealGallery {
		@Implementation
		protected static Bitmap getBitmap(ContentResolver cr, Uri uri) throws Exception {
			// Try-with-resources closes the stream even if decoding fails. decodeStream returns
			// null for data it cannot decode.
			try (InputStream in = cr.openInputStream(uri)) {
				return BitmapFactory.decodeStream(in);
			}
		}
	}

	/** A new user with one ring, after the app's start, on the Mine tab. */
	private void mineTab() throws Exception {
		// The token is kept so tests can read and change server data as this user.
		token = account(PHONE, PW, RING);
		main = loggedIn(PHONE, PW);
		((ViewGroup) main.findViewById(R.id.mainbuttom)).getChildAt(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// "main" is private in PublicActivity, so reflection reaches the MainFace that pushes the
		// pages.
		Field f = PublicActivity.class.getDeclaredField("main");
		f.setAccessible(true);
		face = (MainFace) f.get(main);
		v = main.getWindow().getDecorView();
		sp = (SourcePanel) app();
		// This empties the queue of activities started for a result during startup, so answer()
		// and the assertNull checks see only what the test itself triggers.
		while (shadowOf(main).getNextStartedActivityForResult() != null) {
		}
	}

	/** A page pushed as MainFace.turnto pushes its pages; the caller builds the page's class on it. */
	private View open(int layout) {
		face.turnto(layout);
		// The page is found by a tag equal to its layout id, so this lookup depends on turnto
		// tagging the page in that way.
		return main.findViewById(R.id.mainface).findViewWithTag(layout);
	}

	private static void says(View root, int id, String message) {
		// Resetting first stops an earlier toast with the same text from satisfying the wait.
		ShadowToast.reset();
		click(root, id);
		until("toast " + message, () -> message.equals(toast()));
	}

	private static void choose(int id) {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The popup must be showing before the click, and choosing an item must close it.
		assertTrue(p.isShowing());
		click(p.getContentView(), id);
		assertFalse(p.isShowing());
	}

	/** The screen the app asked for (action, request code) answers with the data; returns what was asked. */
	private Intent answer(String action, int code, Intent data) {
		IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
		// Action and request code are joined into one string, so a single assertion checks both,
		// for example "android.intent.action.PICK0".
		assertEquals(action + code, r.intent.getAction() + r.requestCode);
		shadowOf(main).receiveResult(r.intent, Activity.RESULT_OK, data);
		// The intent the app sent is returned so the caller can read its data or extras.
		return r.intent;
	}

	private static Uri picture(String name, int size) throws Exception {
		File file = new File(app().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A blank square PNG is written to the cache directory. Its size decides whether
			// cropping is offered: 150 px is refused and 300 px is accepted.
			Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(file);
	}

	/** The crop screen answers a blue square; the avatar the server then holds is downloaded and shown round. */
	private void cropAndSeeUploaded(Uri picture, int code, ImageView avatar) throws Exception {
		Bitmap square = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		square.eraseColor(Color.BLUE);
		// The crop request must carry the picked picture's URI, and the blue bitmap comes back in
		// the "data" extra.
		assertEquals(picture, answer("com.android.camera.action.CROP", code, new Intent().putExtra("data", square)).getData());
		until("the avatar the server got, downloaded", () -> sp.player.getAvatorbit() != null);
		assertEquals(Color.BLUE, sp.player.getAvatorbit().getPixel(0, 0));
		// The avatar URL the app stores must equal the one the server now holds.
		assertEquals(call("/user/getUserInfo?header[token]=" + token).getJSONObject("data").getString("avatar"), sp.player.getAvator());
		Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
		// The corner pixel is transparent and the centre pixel is blue, which shows the round mask
		// was applied to the uploaded picture.
		assertEquals(Color.TRANSPARENT + " " + Color.BLUE, shown.getPixel(0, 0) + " " + shown.getPixel(50, 50));
	}

	@Test
	public void ownAvatarFromGalleryIsCroppedUploadedAndShownRound() throws Exception {
		mineTab();
		ImageView avatar = v.findViewById(R.id.mainfive_avator);
		avatar.performClick();
		choose(R.id.photo_cancel);
		// Cancel starts no picker at all.
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		avatar.performClick();
		choose(R.id.photo_pic);
		answer(Intent.ACTION_PICK, 0, new Intent().setData(picture("s.png", 150)));
		// A 150 px picture stops with an alert, and no crop is started.
		assertEquals("图片尺寸太小，无法裁减", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		avatar.performClick();
		choose(R.id.photo_pic);
		Uri big = picture("b.png", 300);
		answer(Intent.ACTION_PICK, 0, new Intent().setData(big));
		cropAndSeeUploaded(big, 2, avatar);
	}

	@Test
	public void profileAvatarFromCameraIsCroppedUploadedAndShownRound() throws Exception {
		mineTab();
		click(v, R.id.mine_editbtn);
		ImageView avatar = v.findViewById(R.id.userinfo_avatar);
		avatar.performClick();
		choose(R.id.photo_camer);
		// The camera request (code 4) writes to sp.photopath, and its crop uses code 5 rather than
		// the gallery's 2.
		Uri photo = answer(MediaStore.ACTION_IMAGE_CAPTURE, 4, null).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(sp.photopath, photo.getPath());
		cropAndSeeUploaded(photo, 5, avatar);
	}

	@Test
	public void settingsBoxesExcludeEachOtherFirstTicked() throws Exception {
		mineTab();
		click(v, R.id.mine_setting);
		assertEquals("设置", text(v, R.id.zuonu_hometxt));
		CheckBox first = v.findViewById(R.id.cb1), second = v.findViewById(R.id.cb2);
		String seen = "";
		// The leading null records the starting state before any click. Each later click flips
		// both boxes, so exactly one stays ticked, even when the ticked box itself is clicked.
		for (CheckBox box : new CheckBox[] { null, second, second, first }) {
			if (box != null) {
				box.performClick();
			}
			seen += first.isChecked() + "/" + second.isChecked() + " ";
		}
		assertEquals("true/false false/true true/false false/true ", seen);
	}

	@Test
	public void aboutShowsVersionAndTextInHalfWidth() throws Exception {
		mineTab();
		// No red dot appears when the server version equals the installed one.
		assertEquals(View.GONE, v.findViewById(R.id.minebtnrect).getVisibility());
		click(v, R.id.mine_about);
		assertEquals("关于我们 版本号:1.0 已是最新版本", text(v, R.id.zuonu_hometxt) + " " + text(v, R.id.nowversion) + " "
				+ text(v, R.id.abversion));
		assertEquals(View.GONE, v.findViewById(R.id.abbtnrect).getVisibility());
		click(v, R.id.abupdateversion);
		// With no newer version, the update button starts nothing.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		String info = text(v, R.id.ab_info);
		// The info text must hold no fullwidth character in U+FF01 to U+FF5E.
		assertTrue(info, info.contains("应用:查看") && info.contains("位置,接收") && !info.matches(".*[\uFF01-\uFF5E].*"));
		assertEquals("A1,~ b\uFF00\uFF5F", Mine_about.ToDBC("Ａ１，～\u3000ｂ\uFF00\uFF5F"));
	}

	@Test
	public void newerServerVersionShowsRedDotsAndOpensTheDownload() throws Exception {
		appVersionOnServer("1.5");
		mineTab();
		ViewGroup tabs = main.findViewById(R.id.mainbuttom);
		assertEquals(View.VISIBLE, tabs.getChildAt(2).findViewById(R.id.rootbtnrect).getVisibility());
		// The dot must not widen its tab.
		assertEquals(tabs.getChildAt(0).getWidth(), tabs.getChildAt(2).getWidth());
		assertEquals(View.VISIBLE, v.findViewById(R.id.minebtnrect).getVisibility());
		click(v, R.id.mine_about);
		assertEquals("版本号:1.0 v1.5", text(v, R.id.nowversion) + " " + text(v, R.id.abversion));
		assertEquals(View.VISIBLE, v.findViewById(R.id.abbtnrect).getVisibility());
		click(v, R.id.abupdateversion);
		Intent open = nextStarted();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(server.url() + "/files/eban.apk", open.getDataString());
	}

	/** Versions compare part by part, so a server 1.10.1 opens and is newer than an installed 1.9. */
	@Test
	public void threePartTwoDigitServerVersionIsNewerThanSingleDigitInstalled() throws Exception {
		appVersionOnServer("1.10.1");
		// The installed version name is changed before mineTab(), so the app reads 1.9 at startup.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "1.9";
		mineTab();
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> "发现新版本".equals(String.valueOf(shadowOf(d).getTitle()))));
		assertEquals(View.VISIBLE, ((ViewGroup) main.findViewById(R.id.mainbuttom)).getChildAt(2).findViewById(R.id.rootbtnrect).getVisibility());
		assertEquals(View.VISIBLE, v.findViewById(R.id.minebtnrect).getVisibility());
		click(v, R.id.mine_about);
		assertEquals("版本号:1.9 v1.10.1", text(v, R.id.nowversion) + " " + text(v, R.id.abversion));
		assertEquals(View.VISIBLE, v.findViewById(R.id.abbtnrect).getVisibility());
	}

	private static String row(View r) {
		String s = "";
		// The six order fields are joined with "|", followed by whether the logistics button
		// shows.
		for (int id : new int[] { R.id.ordernum, R.id.orderstuts, R.id.ordername, R.id.ordermoney, R.id.ordershul, R.id.orderinfo }) {
			s += text(r, id) + "|";
		}
		return s + (r.findViewById(R.id.orderwuliu).getVisibility() == View.VISIBLE);
	}

	@Test
	public void ordersShowEachFieldInItsOwnViewAndASidewaysDragDeletes() throws Exception {
		mineTab();
		View page = open(R.layout.mine_myorder);
		new Mine_myorder(main, sp, page);
		ListView list = page.findViewById(R.id.myorderlistview);
		// The wait needs both the adapter and two laid-out rows.
		until("the orders", () -> list.getAdapter() != null && list.getChildCount() == 2);
		assertEquals("订单号：SF1029384756|已发货|E伴智能戒指(玫瑰金)|¥299.00|x1|共1件商品  运费：¥0.00元  实付：¥299.00|true",
				row(list.getChildAt(0)));
		View r = list.getChildAt(1), holder = r.findViewById(R.id.holder);
		// An order without a number shows only the label, and an unshipped order hides the
		// logistics button.
		assertEquals("订单号：|待付款|E伴充电底座|¥58.00|x2|共2件商品  运费：¥10.00元  实付：¥58.00|false", row(r));
		float y = r.getTop() + r.getHeight() / 2f, w = list.getWidth();
		// A 260 px leftward drag, ending with a still point, should leave the row scrolled exactly
		// by the delete holder's width.
		touch(list, w - 40, y, w - 80, y, w - 200, y, w - 300, y, w - 300, y);
		assertEquals(holder.getWidth(), r.getScrollX());
		// A tap in the middle of the revealed holder asks to delete.
		touch(list, w - holder.getWidth() / 2f, y, w - holder.getWidth() / 2f, y);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否确定删除？", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until("the deleted order to go", () -> list.getAdapter().getCount() == 1);
		assertEquals("删除订单成功", toast());
		// The server must be left with only the shipped order.
		JSONArray left = call("/product/order?header[token]=" + token).getJSONArray("order");
		assertEquals("1 已发货", left.length() + " " + left.getJSONObject(0).getString("status"));
	}

	@Test
	public void addressFormRefusesEmptyFieldsThenAddsAndEdits() throws Exception {
		mineTab();
		// "add" mode starts the form empty.
		sp.pararr = new String[] { "add" };
		View page = open(R.layout.address_control);
		new Address_control(face, main, sp, page);
		// The empty fields are refused one by one, in the order name, phone, address.
		says(page, R.id.address_surebtn, "请输入姓名");
		type(page, R.id.address_name, "王小明");
		says(page, R.id.address_surebtn, "请输入电话");
		type(page, R.id.address_phone, "13900000001");
		says(page, R.id.address_surebtn, "请输入地址");
		type(page, R.id.address_info, "天坛路1号");
		// Ticking the box makes this the default address, which login then reports.
		click(page, R.id.address_check);
		says(page, R.id.address_surebtn, "提交成功");
		// After a successful submit the page pops back to Mine.
		assertEquals("我的", text(v, R.id.zuonu_hometxt));
		assertEquals("天坛路1号", call("/user/login?name=" + PHONE + "&password=" + PW).getString("address"));
		// the server answers an address it holds with that address's id
		String id = "" + call("/product/add?header[token]=" + token + "&name=" + enc("王小明") + "&mobile=13900000001&address="
				+ enc("天坛路1号") + "&status=1").getInt("id");
		// The edit mode array holds id, name, phone, default flag and address. The "默认" flag is
		// expected to tick the box.
		sp.pararr = new String[] { "edit", id, "王小明", "13900000001", "默认", "天坛路1号" };
		View edit = open(R.layout.address_control);
		new Address_control(face, main, sp, edit);
		assertTrue(((CheckBox) edit.findViewById(R.id.address_check)).isChecked());
		// no longer the default: with none, login names the last address, which must be this one
		click(edit, R.id.address_check);
		type(edit, R.id.address_info, "金融街2号");
		says(edit, R.id.address_surebtn, "修改成功");
		assertEquals("金融街2号", call("/user/login?name=" + PHONE + "&password=" + PW).getString("address"));
	}

	@Test
	public void daySummaryFromItsJsonAndWeekChartsFromTheServer() throws Exception {
		mineTab();
		// The first element picks the day page, and the second is the day JSON it parses.
		sp.pararr = new String[] { "oldhome_cday", "{\"message\":{\"total_activity\":[90,30],\"step_count\":[6500,4200],\"liveness\":[12,8],"
				+ "\"static_count\":[3,5]},\"content\":{\"daycontent\":\"活动充足\"}}" };
		View day = open(R.layout.oldhome_day);
		new Oldhome_day(face, main, sp, day);
		String s = "";
		for (int id : new int[] { R.id.t_1, R.id.t_1s, R.id.t_2, R.id.t_2s, R.id.t_5, R.id.t_5s, R.id.t_8, R.id.t_8s, R.id.oldhome_cday_info }) {
			s += text(day, id) + " ";
		}
		// Minutes are shown as hours with two decimals: 90 gives "1.50" and 30 gives ".50",
		// without a leading zero.
		assertEquals("1.50小时 .50小时 6500步 4200步 12次 8次 3次 5次 活动充足 ", s);
		// The week page takes its date from sp.datestr and loads its data from the server.
		sp.pararr = new String[] { "oldhome_cweek", sp.datestr };
		View week = open(R.layout.oldhome_week);
		new Oldhome_week(face, main, sp, week);
		ViewGroup line = week.findViewById(R.id.chart_line), bars = week.findViewById(R.id.chart_box);
		// Each chart container must hold exactly one chart view before the values are read.
		until("the week's charts", () -> line.getChildCount() == 1 && bars.getChildCount() == 1);
		JSONArray days = call("/day/SdayRest?header[token]=" + token + "&code=" + RING + "&date=" + sp.datestr).getJSONArray("message");
		Chart_area area = (Chart_area) line.getChildAt(0);
		Chart_box box = (Chart_box) bars.getChildAt(0);
		String want = "", drawn = "";
		for (int i = 0; i < 7; i++) {
			want += days.getJSONObject(i).getInt("point") + "/" + days.getJSONObject(i).getInt("step_count") + "/"
					+ days.getJSONObject(i).getString("dateline") + " ";
			// For each of the seven days, the area chart must hold the points and the bar chart
			// the step counts and dates, in the server's order.
			drawn += area.arrNumArea.get(i) + "/" + box.datearr.get(i) + "/" + box.datestrarr.get(i) + " ";
		}
		assertEquals(want, drawn);
		assertEquals(7, area.datestrarr.size());
	}

	@Test
	public void shopAndNewsPagesLoadInTheirWebViews() throws Exception {
		mineTab();
		View shop = open(R.layout.mine_eshop);
		new Mine_eshop(main, sp, shop);
		WebView web = shop.findViewById(R.id.eshopweb);
		// The shop page loads a fixed URL with JavaScript enabled.
		assertEquals("https://weidian.com/?userid=YOUR_SHOP_USER_ID", shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		// The news page reads its title and URL from pararr.
		sp.pararr = new String[] { "news", "健康资讯", server.url() + "/news/1" };
		View news = open(R.layout.webview);
		assertEquals("健康资讯", text(v, R.id.zuonu_hometxt));
		assertEquals(server.url() + "/news/1", shadowOf((WebView) news.findViewById(R.id.newsweb)).getLastLoadedUrl());
	}
}
