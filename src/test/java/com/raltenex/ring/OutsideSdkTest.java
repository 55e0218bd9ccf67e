/*
 * Robolectric tests that drive the app's WeChat, QQ and Weibo sign-in and share entry points on a
 * device without those apps installed, and then check the HTTP helper, the avatar uploader, the
 * bitmap download thread and the number-to-Chinese converter. Each test starts from loginPage,
 * which writes isfirst=false to the app's preferences, calls launch() and then takes the login
 * page. The helper finishes feeds a WeChat response to the entry activity, and nothingOpens checks
 * that no activity was started. The inherited AppDriver helpers supply the app, the local server,
 * clicks and polling waits.
 */
package com.raltenex.ring;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.*;
import android.os.*;

import com.raltenex.ring.Interface.*;
import com.raltenex.ring.common.*;
import com.raltenex.ring.common.openapi.*;
import com.raltenex.ring.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.*;
import java.util.Map;

/** The sign-in and share SDKs as on a phone without those apps, and the small public pieces. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OutsideSdkTest extends AppDriver {
	/** The login page of an installed app with no account saved. */
	private static PublicActivity loginPage() {
		// commit() writes synchronously, so the flag is stored before launch() runs; the file name
		// is the package name followed by "info".
		app().getSharedPreferences(app().getPackageName() + "info", 0).edit().putBoolean("isfirst", false).commit();
		launch();
		return page("login");
	}

	private static boolean finishes(BaseResp resp) {
		// toBundle() gives the extras the WeChat SDK puts on its intent; setup() takes the
		// activity through create, start and resume, and isFinishing is true only if it called
		// finish() while handling the response.
		Intent fromWeChat = new Intent().putExtras(resp.toBundle());
		return Robolectric.buildActivity(WXEntryActivity.class, fromWeChat).setup().get().isFinishing();
	}

	private static void nothingOpens() {
		// Idling first runs any posted work, so a startActivity queued on a handler is recorded
		// before the check; getNextStartedActivity also removes the intent it returns.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void weChatButtonWithoutWeChatDoesNothingAndResponsesAreReadAsTheCodeSays() {
		PublicActivity login = loginPage();
		// With no WeChat app the button must start nothing and leave the login page open.
		click(login.getWindow().getDecorView(), R.id.login_weixin);
		nothingOpens();
		assertFalse(login.isFinishing());
		SendAuth.Resp signedIn = new SendAuth.Resp();
		signedIn.openId = "wx-open-1";
		assertTrue(finishes(signedIn));
		BaseResp cancelled = new BaseResp(), denied = new BaseResp();
		cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		denied.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
		// && short-circuits, so denied is checked only after cancelled finishes; either failure
		// fails the assert.
		assertTrue(finishes(cancelled) && finishes(denied));
	}

	/** A WeChat sign-in whose code cannot be exchanged (offline here: no outside call) closes the entry screen. */
	@Test
	public void weChatSignInThatFailsClosesTheEntryScreen() {
		loginPage();
		// With no active network the code exchange fails without an outside call, and finishing
		// may come after setup returns, hence the wait.
		shadowOf(app().getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
		SendAuth.Resp withCode = new SendAuth.Resp();
		withCode.code = "wx-code-1";
		Intent fromWeChat = new Intent().putExtras(withCode.toBundle());
		WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat).setup().get();
		until("the entry screen to close", wx::isFinishing);
	}

	@Test
	public void qqAndWeiboSignInAndSharesEndAsWithoutTheApps() {
		PublicActivity login = loginPage();
		SourcePanel sp = (SourcePanel) app();
		// Building Login_qq shows a progress dialog at once, and idling without the QQ app
		// dismisses it without starting anything.
		new Login_qq(sp, login);
		ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		nothingOpens();
		assertFalse(wait.isShowing());
		new Login_sina(login, sp);
		nothingOpens();
		// A Weibo login without the app must leave no valid saved token and no player set.
		assertFalse(AccessTokenKeeper.readAccessToken(login).isSessionValid());
		assertNull(sp.player);
		new Share_qq(sp, login);
		new Share_qzone(sp, login);
		new Share_weixin(login, 0);
		new Share_weixin(login, 1);
		nothingOpens();
		// Of these shares only the Weibo one shows a toast; the others start nothing.
		new Share_sina(login, sp);
		assertEquals("您尚未安装新浪微博", toast());
		assertFalse(login.isFinishing());
	}

	@Test
	public void postBodyComesBackAndADownloadedBitmapIsPostedAndNumbersInChinese() throws Exception {
		account("13800000019", "secret19");
		PublicActivity login = loginPage();
		String[] got = new String[2];
		HandlerconnectNet net = new HandlerconnectNet(server.url() + "/user/login?" + ((SourcePanel) app()).headsend
				+ "&name=13800000019&password=secret19", login, "正在登录...");
		net.setcomlistener(new OnComPlate() {
			public void complate(Object result) {
				got[0] = result.toString();
			}

			public void handlererror() {
				got[0] = "error";
			}
		});
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Either callback sets got[0]; an "error" reply then fails the JSON parse below.
		until("the reply", () -> got[0] != null);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		call("/user/getUserInfo?header[token]=" + new JSONObject(got[0]).getString("token"));
		// an image the server serves: an avatar uploaded with the app's own uploader
		Bitmap blue = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		blue.eraseColor(Color.BLUE);
		UploadAvatar.getInstance().setOnUploadProcessListener(new UploadAvatar.OnUploadProcessListener() {
			public void onUploadDone(int code, String body) {
				got[1] = body;
			}

			public void onUploadProcess(int bytes) {
			}

			// onError does nothing, so a failed upload shows only as the upload wait not ending.
			public void onError(int code) {
			}
		});
		UploadAvatar.getInstance().uploadFile(Utils.savePic(blue, login), "avatar", server.url() + "/user/avatar",
				Map.of("header[auth_key]", "YOUR_AUTH_KEY", "header[token]", new JSONObject(got[0]).getString("token")));
		until("the upload", () -> got[1] != null);
		Message[] posted = new Message[1];
		// The thread fetches the URL from the upload reply; the 3 passed in comes back as arg1 and
		// what is 1.
		new FQReceiveThread(new JSONObject(got[1]).getString("avatar"), 3, new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				// Message.obtain(m) copies the message because the looper recycles the original
				// after handleMessage returns.
				posted[0] = Message.obtain(m);
			}
		}).start();
		until("the bitmap", () -> posted[0] != null);
		assertEquals("1 3", posted[0].what + " " + posted[0].arg1);
		// The centre pixel of the 40x40 blue image shows that the downloaded bitmap matches the
		// uploaded one.
		assertEquals(Color.BLUE, ((Bitmap) posted[0].obj).getPixel(20, 20));
		String s = "";
		// The expected string shows that -1, 0 and 16 give "" while 1 to 15 are spelled out, with
		// 10 as a bare 十 and 11 as 十一.
		for (int n : new int[] { -1, 0, 1, 9, 10, 11, 15, 16 }) {
			s += IntToChinese.toChinese(n) + ",";
		}
		assertEquals(",,一,九,十,十一,十五,,", s);
	}
}
