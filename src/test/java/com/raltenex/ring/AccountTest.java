package com.raltenex.ring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.raltenex.ring.common.SourcePanel;
import com.raltenex.ring.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.time.Duration;

/** First launch and the account, each job from the app's start against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppDriver {
	private static final String PHONE = "13800000001", PW = "secret1";

	private static View root(Activity a) {
		return a.getWindow().getDecorView();
	}

	private static SharedPreferences prefs() {
		return app().getSharedPreferences(app().getPackageName() + "info", 0);
	}

	/** Fresh install: splash, guide, "开始使用": the agreement page. */
	private static PublicActivity agreement() {
		launch();
		click(root(follow(GuideActivity.class)), R.id.guide_start);
		return page("argreement");
	}

	/** A start after the guide was done, with no account saved: the login page. */
	private static PublicActivity loginPage() {
		prefs().edit().putBoolean("isfirst", false).commit();
		launch();
		return page("login");
	}

	/** Clicks the view and waits for the toast it brings. */
	private static void says(View root, int id, String message) {
		ShadowToast.reset();
		click(root, id);
		until("toast " + message, () -> message.equals(toast()));
	}

	private static String wrong(String code) {
		return code.equals("000000") ? "111111" : "000000";
	}

	private static View mineTab(PublicActivity main) {
		((ViewGroup) main.findViewById(R.id.mainbuttom)).getChildAt(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return root(main);
	}

	private static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void firstLaunchShowsGuideOnceThenLogin() {
		launch();
		GuideActivity guide = follow(GuideActivity.class);
		click(root(guide), R.id.guide_start);
		assertFalse(prefs().getBoolean("isfirst", true));
		assertTrue(guide.isFinishing());
		page("argreement");
		launch();
		page("login");
	}

	@Test
	public void agreementLeadsToWelcomeOrLeavesTheApp() {
		PublicActivity argreement = agreement();
		SecurityManager before = System.getSecurityManager();
		int[] status = { -1 };
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit");
			}
		});
		try {
			click(root(argreement), R.id.argeement_cancel);
		} catch (SecurityException expected) {
		} finally {
			System.setSecurityManager(before);
		}
		assertEquals(0, status[0]);
		click(root(argreement), R.id.argeement_sure);
		assertTrue(argreement.isFinishing());
		page("welcome");
	}

	@Test
	public void welcomeLeadsToRegisterAndLogin() {
		click(root(agreement()), R.id.argeement_sure);
		PublicActivity welcome = page("welcome");
		click(root(welcome), R.id.welcome_registe);
		page("registe");
		assertFalse(welcome.isFinishing());
		click(root(welcome), R.id.welcome_login);
		page("login");
		assertTrue(welcome.isFinishing());
	}

	/** A password with query characters is kept as typed. */
	@Test
	public void registerWithCodeThenLogIn() throws Exception {
		String pw = "a+b&c=d";
		click(root(agreement()), R.id.argeement_sure);
		click(root(page("welcome")), R.id.welcome_registe);
		PublicActivity reg = page("registe");
		View v = root(reg);
		type(v, R.id.registe_phone, PHONE);
		says(v, R.id.registe_getcode, "验证码已发送");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("59后可重新获取", text(v, R.id.registe_getcode));
		assertFalse(v.findViewById(R.id.registe_getcode).isClickable());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("发送验证码", text(v, R.id.registe_getcode));
		assertTrue(v.findViewById(R.id.registe_getcode).isClickable());
		type(v, R.id.registe_code, server.lastCode(PHONE));
		type(v, R.id.registe_password, pw);
		type(v, R.id.registe_passworded, pw);
		says(v, R.id.registe_handlerup, "注册成功");
		assertTrue(reg.isFinishing());
		call("/user/login?name=" + PHONE + "&password=" + enc(pw));
	}

	/** A register sent with no network, or to an unreachable server, ends in the page's error message. */
	@Test
	public void registerOfflineOrServerDownSaysSystemError() {
		click(root(loginPage()), R.id.login_register);
		View v = root(page("registe"));
		type(v, R.id.registe_phone, PHONE);
		type(v, R.id.registe_code, "000000");
		type(v, R.id.registe_password, PW);
		type(v, R.id.registe_passworded, PW);
		android.net.ConnectivityManager cm = app().getSystemService(android.net.ConnectivityManager.class);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		says(v, R.id.registe_handlerup, "系统错误");
		shadowOf(cm).setActiveNetworkInfo(online);
		server.stop();
		says(v, R.id.registe_handlerup, "系统错误");
	}

	@Test
	public void registerPageMessages() {
		click(root(loginPage()), R.id.login_register);
		PublicActivity reg = page("registe");
		View v = root(reg);
		says(v, R.id.registe_handlerup, "请输入正确的手机号");
		type(v, R.id.registe_phone, PHONE);
		says(v, R.id.registe_handlerup, "请输入验证码");
		type(v, R.id.registe_code, "000000");
		says(v, R.id.registe_handlerup, "请输入密码");
		type(v, R.id.registe_password, PW);
		type(v, R.id.registe_passworded, PW + "x");
		says(v, R.id.registe_handlerup, "两次输入的密码必须相同");
		type(v, R.id.registe_passworded, PW);
		says(v, R.id.registe_getcode, "验证码已发送");
		type(v, R.id.registe_code, wrong(server.lastCode(PHONE)));
		says(v, R.id.registe_handlerup, "验证码错误");
		assertFalse(reg.isFinishing());
	}

	@Test
	public void logInSavesAccountLoadsDevicesAndAutoLogsInNextStart() throws Exception {
		account(PHONE, PW, "RX2016000001");
		PublicActivity login = loginPage();
		type(root(login), R.id.login_username, PHONE);
		type(root(login), R.id.login_password, PW);
		click(root(login), R.id.login_loginBtn);
		PublicActivity main = page("main");
		assertTrue(login.isFinishing());
		assertEquals(PHONE, prefs().getString("username", ""));
		assertEquals(PW, prefs().getString("password", ""));
		assertEquals("奶奶", text(root(main), R.id.mainfirst_name));
		assertEquals("RX2016000001", ((SourcePanel) app()).currentequmentobj.equmentnum);
		launch();
		page("login");
		page("main");
	}

	@Test
	public void loginPageMessagesAndNoAutoLoginWhenUnticked() throws Exception {
		account(PHONE, PW);
		PublicActivity login = loginPage();
		View v = root(login);
		says(v, R.id.login_loginBtn, "请输入用户名");
		type(v, R.id.login_username, PHONE);
		says(v, R.id.login_loginBtn, "请输入密码");
		type(v, R.id.login_password, "wrong");
		says(v, R.id.login_loginBtn, "密码错误");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		click(v, R.id.check_autologin);
		returningUser(PHONE, PW);
		launch();
		v = root(page("login"));
		assertEquals(PW, text(v, R.id.login_password));
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void forgotPasswordSetsNewOneThatLogsIn() throws Exception {
		account(PHONE, PW, "RX2016000001");
		PublicActivity login = loginPage();
		click(root(login), R.id.login_forgetpw);
		View v = root(page("checkphone"));
		type(v, R.id.check_phone, PHONE);
		says(v, R.id.check_getcode, "验证码已发送");
		type(v, R.id.check_code, server.lastCode(PHONE));
		click(v, R.id.check_handlerup);
		PublicActivity setpw = page("setpw");
		type(root(setpw), R.id.setpw_pw, "n+w#1&x");
		type(root(setpw), R.id.setpw_rpw, "n+w#1&x");
		says(root(setpw), R.id.setpw_handlerup, "设置成功");
		assertTrue(setpw.isFinishing());
		type(root(login), R.id.login_username, PHONE);
		type(root(login), R.id.login_password, PW);
		says(root(login), R.id.login_loginBtn, "密码错误");
		type(root(login), R.id.login_password, "n+w#1&x");
		click(root(login), R.id.login_loginBtn);
		page("main");
	}

	@Test
	public void passwordPagesMessages() throws Exception {
		account(PHONE, PW);
		click(root(loginPage()), R.id.login_forgetpw);
		PublicActivity check = page("checkphone");
		View v = root(check);
		says(v, R.id.check_getcode, "请输入正确的手机号");
		says(v, R.id.check_handlerup, "请输入正确的手机号");
		type(v, R.id.check_phone, PHONE);
		says(v, R.id.check_handlerup, "请输入验证码");
		says(v, R.id.check_getcode, "验证码已发送");
		type(v, R.id.check_code, wrong(server.lastCode(PHONE)));
		says(v, R.id.check_handlerup, "验证码错误");
		assertFalse(check.isFinishing());
		says(v, R.id.check_getcode, "验证码已发送");
		type(v, R.id.check_code, server.lastCode(PHONE));
		click(v, R.id.check_handlerup);
		v = root(page("setpw"));
		says(v, R.id.setpw_handlerup, "请输入密码");
		type(v, R.id.setpw_pw, "newpass");
		type(v, R.id.setpw_rpw, "newpas");
		says(v, R.id.setpw_handlerup, "两次输入的密码必须相同");
	}

	@Test
	public void changePasswordFromMineTab() throws Exception {
		account(PHONE, PW, "RX2016000001");
		View v = mineTab(loggedIn(PHONE, PW));
		assertEquals(View.VISIBLE, v.findViewById(R.id.mine_editpw).getVisibility());
		click(v, R.id.mine_editpw);
		type(v, R.id.check_phone, PHONE);
		says(v, R.id.check_getcode, "验证码已发送");
		type(v, R.id.check_code, server.lastCode(PHONE));
		says(v, R.id.check_handlerup, "验证成功");
		type(v, R.id.setpw_pw, "newpass");
		type(v, R.id.setpw_rpw, "newpass");
		says(v, R.id.setpw_handlerup, "设置成功");
		assertEquals("我的", text(v, R.id.zuonu_hometxt));
		call("/user/login?name=" + PHONE + "&password=newpass");
	}

	@Test
	public void editPasswordHiddenForThirdPartyLogins() throws Exception {
		loginPage();
		String login = "/user/login?openid=wx-1&name=" + enc("微信用户") + "&avatar=&logintype=1";
		call("/user/bound?header[token]=" + call(login).getString("token") + "&code=RX2016000002&nickname=" + enc("爷爷")
				+ "&name=x&height=170&weight=60&mobile=13900000000&casehistory=&birthday=1950-05-01&userid=0&gender=" + enc("男"));
		JSONObject reply = call(login);
		// what WXEntryActivity does with the server's reply to a WeChat login ("3"); QQ and Weibo store "1" and "2"
		WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
		for (String sysid : new String[] { "3", "1", "2" }) {
			((SourcePanel) app()).handlerlogin(reply.toString(), wx, "", "", true, sysid);
			View v = mineTab(page("main"));
			assertEquals(sysid, View.GONE, v.findViewById(R.id.mine_editpw).getVisibility());
		}
	}

	@Test
	public void logOutClearsPasswordAndOpensLogin() throws Exception {
		account(PHONE, PW, "RX2016000001");
		PublicActivity main = loggedIn(PHONE, PW);
		click(mineTab(main), R.id.mine_exit);
		ok();
		View v = root(page("login"));
		assertTrue(main.isFinishing());
		assertEquals("", prefs().getString("password", "x"));
		assertEquals("", text(v, R.id.login_username) + text(v, R.id.login_password));
	}

	@Test
	public void profileLoadsAndSavesName() throws Exception {
		String token = account(PHONE, PW, "RX2016000001");
		View v = mineTab(loggedIn(PHONE, PW));
		click(v, R.id.mine_editbtn);
		until("profile", () -> PHONE.equals(text(v, R.id.userinfo_phone)));
		assertEquals(PHONE, text(v, R.id.userinfo_name));
		type(v, R.id.userinfo_name, "小王");
		says(v, R.id.userinfo_savebtn, "保存个人资料成功");
		assertEquals("小王", text(v, R.id.mainfive_username));
		assertEquals("小王", call("/user/getUserInfo?header[token]=" + token).getJSONObject("data").getString("real_name"));
	}
}
