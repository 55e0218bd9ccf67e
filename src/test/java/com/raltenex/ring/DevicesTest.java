package com.raltenex.ring;

import static com.raltenex.ring.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.raltenex.ring.common.SourcePanel;
import com.raltenex.ring.mainface.MainFace;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.*;
import java.time.*;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpServer;

import stubserver.StubServer;

/** Bind a ring by its QR code, my devices, unbind, device details, contacts, wearer form, avatar. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest extends AppDriver {
	/**
	 * Set by start; later server calls in the tests depend on it.
	 */
	private String token;
	/**
	 * Held shut until a test counts it down; the slow server's handlers block on it, so an avatar
	 * request stays pending meanwhile.
	 */
	private final CountDownLatch gate = new CountDownLatch(1);
	/**
	 * Created only by slowAvatar, so it stays null in the other tests, which stopSlow checks.
	 */
	private HttpServer slow;

	@Test
	public void bindByQrCodeFromTheStart() throws Exception {
		// No rings bound, so the app asks whether to bind one now.
		PublicActivity main = start();
		AlertDialog ask = dialog();
		assertEquals("您尚无设备，是否现在去绑定", shadowOf(ask).getMessage());
		press(ask);
		Intent scan = nextStarted();
		MipcaActivityCapture capture = scanner(scan);
		click(capture.getWindow().getDecorView(), capture_help);
		assertEquals(MineHelpActivity.class.getName(), nextStarted().getComponent().getClassName());
		// The scanner's camera is a private field, read by reflection.
		Camera camera = field(capture, "camera");
		// A frame that holds no code: nothing decodes and the scanner stays open.
		shadowOf(camera).invokePreviewCallback(frame(null));
		assertFalse("a frame with no code is passed over", capture.isFinishing());
		shadowOf(camera).invokePreviewCallback(frame("RX2016000002"));
		assertTrue(capture.isFinishing());
		// Hands the scanner's result to the main screen, as the system would once it finishes.
		shadowOf(main).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		View form = shown(main, R.layout.mine_myequment_info);
		// The height field reads just "cm" once the empty profile of the new ring has loaded.
		await("the ring's profile", () -> "cm".equals(text(form, relateduserinfo_heigh)));
		type(form, relateduserinfo_name, "李建国");
		type(form, relateduserinfo_heigh, "172");
		says("刷新成功", () -> click(form, relateduserinfo_savebtn));
		// The server now has the scanned ring bound under the typed name.
		assertEquals("RX2016000002|李建国", ring(0, "code", "name"));
		tab(main, 0);
		// With a ring bound, tab 0 now shows the home page.
		assertEquals("home opens now", R.layout.main_first, top(main).getTag());
	}

	@Test
	public void myDevicesListsTheRingsAndOpensOne() throws Exception {
		PublicActivity main = start("RX2016000001", "RX2016000003");
		// Edited on the server first, so the details page should show these values.
		call("/user/editBound?header[token]=" + token + "&code=RX2016000003&nickname=" + enc("爷爷") + "&name="
				+ enc("李建国") + "&height=172");
		ListView list = myDevices(main);
		// Two rings plus a trailing add row.
		assertEquals(3, list.getCount());
		// The code is masked: only its last nine characters follow ***, e.g. RX2016000001 shows as
		// ***016000001.
		assertEquals("奶奶|设备号：***016000001", texts(list.getChildAt(0), item_name, item_equmentcode));
		assertEquals("绑定设备", text(list.getChildAt(2), addlabel));
		// Tapping the add row starts the scanner for a result under request code 100.
		list.performItemClick(list.getChildAt(2), 2, 2);
		IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(100, scan.requestCode);
		MipcaActivityCapture capture = scanner(scan.intent);
		click(capture.getWindow().getDecorView(), capture_back);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
		// A cancelled scan returns no data, and the list must stay usable for the next tap.
		shadowOf(main).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
		// The second row opens the details of RX2016000003.
		list.performItemClick(list.getChildAt(1), 1, 1);
		View info = shown(main, R.layout.mine_myequment_info);
		assertEquals("设备详情", text(main.getWindow().getDecorView(), zuonu_hometxt));
		await("the profile", () -> "爷爷|李建国".equals(texts(info, relateduserinfo_nicheng, relateduserinfo_name)));
	}

	@Test
	public void sidewaysDragRevealsUnbind() throws Exception {
		PublicActivity main = start("RX2016000001", "RX2016000003");
		// The second ring's avatar lives on the slow server, so its download is still pending
		// while the first ring is unbound.
		slowAvatar("RX2016000003");
		ListView list = myDevices(main);
		View row = list.getChildAt(0);
		int y = row.getTop() + row.getHeight() / 2, w = list.getWidth();
		// About 290 px leftward from the right edge reveals the row's unbind button.
		touch(list, w - 10, y, w - 100, y, w - 200, y, w - 300, y, w - 300, y);
		assertEquals("解除绑定", text(row, delete));
		// A tap near the right edge, where the revealed button now sits.
		touch(list, w - 20, y, w - 20, y);
		idle();
		AlertDialog confirm = dialog();
		assertEquals("是否确定解除绑定？", shadowOf(confirm).getMessage());
		says("删除设备成功", () -> press(confirm));
		// Reloaded to one ring plus the add row.
		await("the reloaded list", () -> list.getCount() == 2 && list.getChildCount() == 2);
		assertEquals("设备号：***016000003", text(list.getChildAt(0), item_equmentcode));
		// The gate opens only after the reload, so an avatar requested for the old list arrives
		// after the rows changed and must still land on the remaining ring's row, now at index 0.
		gate.countDown();
		await("the remaining ring's avatar, downloaded since before the unbind", () -> avatarShown(list, 0));
		// The server has dropped the unbound ring too.
		assertEquals(1, myFollow().length());
		tab(main, 0);
		// Home now shows the remaining ring, whose status reads 未佩戴.
		await("the remaining ring's day at home", () -> "未佩戴".equals(text(shown(main, R.layout.main_first), home_status)));
	}

	@Test
	public void deviceDetailsShowAndSaveEdits() throws Exception {
		PublicActivity main = start("RX2016000001");
		View info = details(main);
		// The values account() bound for the ring: 160, 55, 女, 1950-05-01, 13900000000.
		assertEquals("160cm|55kg|女|1950-05-01|13900000000", texts(info, relateduserinfo_heigh, relateduserinfo_weight,
				sexlabel, relateduserinfo_brithlable, relateduserinfo_phone));
		type(info, relateduserinfo_name, "");
		// An empty name is refused with a toast.
		says("请输入姓名", () -> click(info, relateduserinfo_savebtn));
		type(info, relateduserinfo_name, "王秀兰");
		type(info, relateduserinfo_nicheng, "外婆");
		type(info, relateduserinfo_heigh, "");
		says("请输入身高", () -> click(info, relateduserinfo_savebtn));
		// Focus is used to check unit handling: the focused field shows the bare number and a
		// field that loses focus gets its unit back, e.g. height 165 becomes 165cm.
		info.findViewById(relateduserinfo_heigh).requestFocus();
		type(info, relateduserinfo_heigh, "165");
		info.findViewById(relateduserinfo_weight).requestFocus();
		assertEquals("165cm|55", texts(info, relateduserinfo_heigh, relateduserinfo_weight));
		type(info, relateduserinfo_weight, "50");
		click(info, sexbtn);
		((ViewGroup) dialog().findViewById(picker_listview)).getChildAt(0).performClick();
		click(info, relateduserinfo_brithday);
		AlertDialog day = dialog();
		((DatePicker) day.findViewById(seltimepicker)).updateDate(1952, 2, 3);
		press(day);
		assertEquals("男|1952-03-03", texts(info, sexlabel, relateduserinfo_brithlable));
		type(info, relateduserinfo_old, "高血压");
		type(info, relateduserinfo_phone, "+8613911112222");
		says("刷新成功", () -> click(info, relateduserinfo_savebtn));
		assertEquals("back on my devices", R.layout.mine_myequment, top(main).getTag());
		// The server holds the birthday as epoch seconds at local midnight of that day.
		assertEquals("王秀兰|165|50|男|高血压|+8613911112222|" + LocalDate.of(1952, 3, 3).atStartOfDay(ZoneId.systemDefault())
				.toEpochSecond(), ring(0, "name", "height", "weight", "gender", "casehistory", "mobile", "birthday"));
		tab(main, 0);
		// Home shows the current wearer's new nickname.
		assertEquals("the current wearer's new name", "外婆", text(main.getWindow().getDecorView(), mainfirst_name));
	}

	@Test
	public void emergencyContactsLoadAddAndDelete() throws Exception {
		PublicActivity main = start("RX2016000001");
		// One contact seeded on the server before the details page loads.
		call("/relation/add?header[token]=" + token + "&code=RX2016000001&name=" + enc("张三") + "&mobile=13700002222");
		View info = details(main);
		ViewGroup contacts = info.findViewById(toucher_listview);
		await("the contacts", () -> contacts.getChildCount() == 1);
		click(info, item_addtouchbtn);
		AlertDialog add = dialog();
		((TextView) add.findViewById(addtoucher_name)).setText("李四");
		((TextView) add.findViewById(addtoucher_phone)).setText("+8613700001111");
		press(add);
		await("the new contact", () -> contacts.getChildCount() == 2);
		// The phone is kept as typed, +86 prefix included.
		assertEquals("李四|+8613700001111", texts(contacts.getChildAt(1), touch_name, touch_equmentnum));
		// The delete button of the first row, 张三.
		click(contacts.getChildAt(0), touch_controlbtn);
		AlertDialog del = dialog();
		assertEquals("是否确定删除？", shadowOf(del).getMessage());
		press(del);
		await("the list without 张三", () -> contacts.getChildCount() == 1);
		assertEquals("李四", text(contacts.getChildAt(0), touch_name));
		JSONArray kept = call("/relation/list?header[token]=" + token + "&code=RX2016000001").getJSONArray("list");
		assertEquals("1 李四", kept.length() + " " + kept.getJSONObject(0).getString("name"));
	}

	@Test
	public void wearerFormChecksAndBinds() throws Exception {
		PublicActivity main = start("RX2016000001");
		((SourcePanel) app()).pararr = new String[] { "related", "RX2016000003" };
		// nothing in the app opens this form: open it as MainFace.turnto would, with the "related" parameters
		((MainFace) field(main, "main")).turnto(R.layout.mine_related_userinfo);
		View form = shown(main, R.layout.mine_related_userinfo);
		says("请输入姓名", () -> click(form, relateduserinfo_savebtn));
		type(form, relateduserinfo_name, "李建国");
		says("请输入手机号", () -> click(form, relateduserinfo_savebtn));
		type(form, relateduserinfo_phone, "1381111");
		// A seven-digit number is refused as not a valid phone.
		says("请输入正确的手机号", () -> click(form, relateduserinfo_savebtn));
		type(form, relateduserinfo_phone, "13811112222");
		((CheckBox) form.findViewById(relateduserinfo_boy)).setChecked(true);
		click(form, relateduserinfo_brithday);
		AlertDialog day = dialog();
		((DatePicker) day.findViewById(seltimepicker)).updateDate(1952, 2, 3);
		press(day);
		says("刷新成功", () -> click(form, relateduserinfo_savebtn));
		assertEquals(R.layout.main_first, top(main).getTag());
		// The new ring comes after the one already bound, so it is index 1.
		assertEquals("RX2016000003|李建国|男|13811112222|" + LocalDate.of(1952, 3, 3).atStartOfDay(ZoneId.systemDefault())
				.toEpochSecond(), ring(1, "code", "name", "gender", "mobile", "birthday"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void deviceAvatarUploadsAndShowsRound() throws Exception {
		PublicActivity main = start("RX2016000001");
		View info = details(main);
		click(info, equmentavatarview);
		click(menu(), photo_pic);
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		// Robolectric's MediaStore hands back a 100x100 picture: too small to crop
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		idle();
		assertEquals("图片尺寸太小，无法裁减", shadowOf(dialog()).getMessage());
		click(info, equmentavatarview);
		click(menu(), photo_camer);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
		// The gallery pick uses request code 9 and the crop 11.
		assertEquals("9|11", pick.requestCode + "|" + crop.requestCode);
		Bitmap cropped = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(Color.BLUE);
		ImageView avatar = info.findViewById(equmentavatar);
		// Counting toasts first means only a toast shown after the upload can satisfy the wait.
		int toasts = ShadowToast.shownToastCount();
		shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		// The drawable before the upload, so the wait notices when it is replaced.
		Object local = avatar.getDrawable();
		await("the uploaded avatar", () -> ShadowToast.shownToastCount() > toasts && "上传头像成功".equals(toast())
				&& avatar.getDrawable() != local);
		assertTrue(ring(0, "avatar").startsWith("http://127.0.0.1:18080/"));
		Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
		// A transparent corner pixel shows the picture was cut to a circle; the centre stays blue.
		assertEquals("round: corners clear", 0, Color.alpha(shown.getPixel(1, 1)));
		assertEquals(Color.BLUE, shown.getPixel(50, 50));
		main.findViewById(head_backbtn).performClick();
		ListView list = shown(main, R.layout.mine_myequment).findViewById(myequmentlistview);
		// Two children: the ring row and the add row.
		await("the avatar in my devices", () -> list.getChildCount() == 2
				&& ((ImageView) list.getChildAt(0).findViewById(item_avatar)).getDrawable() != null);
	}

	@Test
	@Config(qualifiers = "land")
	public void avatarStillDownloadingWhileTheListScrollsShowsOnItsRow() throws Exception {
		PublicActivity main = start("RX2016000001", "RX2016000002", "RX2016000003");
		slowAvatar("RX2016000001");
		tab(main, 2);
		click(top(main), mine_related);
		ListView list = shown(main, R.layout.mine_myequment).findViewById(myequmentlistview);
		await("my devices", () -> list.getChildCount() == 3);
		int x = list.getWidth() / 2, h = list.getHeight();
		for (int i = 0; i < 2; i++) {
			// Drags up to scroll the first ring off and back down to bring it back, twice, so its
			// row view is reused while its avatar is still downloading.
			touch(list, x, h - 10, x, h - 60, x, 10, x, 10);
			assertEquals("the first ring scrolled off", 1, list.getFirstVisiblePosition());
			touch(list, x, 10, x, 60, x, h - 10, x, h - 10);
			assertEquals(0, list.getFirstVisiblePosition());
		}
		// Released only after the scrolling, so the late avatar must still land on row 0.
		gate.countDown();
		await("the first ring's avatar", () -> avatarShown(list, 0));
	}

	@After
	public void stopSlow() {
		// Opens the latch so no handler thread stays blocked before the server stops.
		gate.countDown();
		if (slow != null) {
			slow.stop(0);
		}
	}

	/** The ring's avatar, kept at a second address that sends it only once the gate opens: a slow download. */
	private void slowAvatar(String code) throws Exception {
		// The app's own launcher icon serves as the avatar image.
		byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png"));
		// Listens on the port named in the upload's Host header below.
		slow = HttpServer.create(new InetSocketAddress(StubServer.HOST, 18091), 0);
		slow.setExecutor(Executors.newCachedThreadPool());
		// Any path gets the same PNG, sent only once the gate opens.
		slow.createContext("/", ex -> {
			try {
				// An interrupt just falls through and the picture is sent.
				gate.await();
			} catch (InterruptedException e) {
			}
			ex.sendResponseHeaders(200, png.length);
			ex.getResponseBody().write(png);
			ex.close();
		});
		slow.start();
		// the server keeps the file at the host the upload was sent to
		String part = "--B\r\nContent-Disposition: form-data; name=\"avatar\"; filename=\"a.png\"\r\n\r\n", end = "\r\n--B--\r\n";
		// A raw socket lets the Host header name the slow server, so per the note above the app
		// downloads the avatar from there.
		try (Socket s = new Socket(StubServer.HOST, server.port())) {
			s.getOutputStream().write(("POST /user/codeAvatar?header[auth_key]=k&header[token]=" + token + "&code=" + code
					+ " HTTP/1.0\r\nHost: " + StubServer.HOST + ":18091\r\nContent-Type: multipart/form-data; boundary=B\r\n"
					+ "Content-Length: " + (part.length() + png.length + end.length()) + "\r\n\r\n" + part).getBytes());
			s.getOutputStream().write(png);
			s.getOutputStream().write(end.getBytes());
			// With HTTP/1.0 the reply ends when the connection closes, so readAllBytes returns.
			assertTrue(new String(s.getInputStream().readAllBytes()).contains("\"success\":1"));
		}
	}

	private static boolean avatarShown(ListView list, int row) {
		return ((ImageView) list.getChildAt(row).findViewById(item_avatar)).getDrawable() != null;
	}

	private PublicActivity start(String... codes) throws Exception {
		token = account("13800000007", "pass77", codes);
		return loggedIn("13800000007", "pass77");
	}

	private JSONArray myFollow() throws Exception {
		return call("/userFollow/myFollow?header[token]=" + token).getJSONArray("myFollow");
	}

	/** These fields of the i-th ring the server has bound to the user, joined by "|". */
	private String ring(int i, String... keys) throws Exception {
		// optString yields an empty string for a key the ring lacks.
		JSONObject ring = myFollow().getJSONObject(i);
		return Arrays.stream(keys).map(ring::optString).collect(Collectors.joining("|"));
	}

	private static String texts(View root, int... ids) {
		return Arrays.stream(ids).mapToObj(id -> text(root, id)).collect(Collectors.joining("|"));
	}

	/** Runs the main looper and its clock (frames, replies) until the condition holds. */
	private static void await(String what, BooleanSupplier condition) {
		// Idling with the clock moving by 100 ms each pass lets delayed posts and animations run,
		// which until alone does not advance.
		until(what, () -> {
			idle();
			return condition.getAsBoolean();
		});
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static void says(String text, Runnable action) {
		// Counted first so an earlier toast with the same text cannot satisfy the wait.
		int before = ShadowToast.shownToastCount();
		action.run();
		await("toast " + text, () -> ShadowToast.shownToastCount() > before && text.equals(toast()));
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void tab(PublicActivity main, int index) {
		((ViewGroup) main.findViewById(mainbuttom)).getChildAt(index).performClick();
		idle();
	}

	private static View shown(PublicActivity main, int layout) {
		await("page " + layout, () -> Integer.valueOf(layout).equals(top(main).getTag()));
		return top(main);
	}

	private static View top(PublicActivity main) {
		ViewGroup pages = main.findViewById(mainface);
		// The last child is the page on top.
		return pages.getChildAt(pages.getChildCount() - 1);
	}

	private static ListView myDevices(PublicActivity main) {
		tab(main, 2);
		click(top(main), mine_related);
		ListView list = shown(main, R.layout.mine_myequment).findViewById(myequmentlistview);
		// Waits until every adapter item has a row view on screen.
		await("my devices", () -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
		return list;
	}

	private static View details(PublicActivity main) {
		ListView list = myDevices(main);
		list.performItemClick(list.getChildAt(0), 0, 0);
		View info = shown(main, R.layout.mine_myequment_info);
		// The name account() bound shows only once the profile reply arrives.
		await("the profile", () -> "王秀英".equals(text(info, relateduserinfo_name)));
		return info;
	}

	private static MipcaActivityCapture scanner(Intent scan) {
		assertEquals(MipcaActivityCapture.class.getName(), scan.getComponent().getClassName());
		// The camera is registered before the scanner is built so it can open camera 0.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		return Robolectric.buildActivity(MipcaActivityCapture.class, scan).setup().get();
	}

	/** A 640x480 NV21 preview frame: the QR code of the text (none for null) on white. */
	private static byte[] frame(String text) throws Exception {
		// NV21 holds a 640x480 luma plane followed by half as many chroma bytes; 128 there means
		// neutral colour.
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		Arrays.fill(nv21, (byte) 128);
		BitMatrix qr = text == null ? null : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
		for (int i = 0; i < 640 * 480; i++) {
			// The 400x400 code is centred: (640-400)/2 = 120 and (480-400)/2 = 40.
			int x = i % 640 - 120, y = i / 640 - 40;
			// Dark modules get luma 0; everything else is white, 255.
			nv21[i] = (byte) (qr != null && x >= 0 && x < 400 && y >= 0 && y < 400 && qr.get(x, y) ? 0 : 255);
		}
		return nv21;
	}

	private static View menu() {
		// The photo choice menu is shown as a popup window.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object owner, String name) throws Exception {
		// Looks only at fields declared by the owner's own class, not its superclasses.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}
}
