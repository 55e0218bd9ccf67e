package com.raltenex.ring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Drives the app as a user would, under Robolectric, against the server stand-in started fresh for
 * each test on the address service_url names.
 */
public abstract class AppDriver {
	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(StubServer.DEFAULT_PORT);
		// the chat table lives in a real folder (see Main_mine): start each test without it
		new File("/data" + android.os.Environment.getDataDirectory().getAbsolutePath()
				+ "/com.raltenex.ring/databases/ringinfo.db").delete();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper (and so the replies of the app's requests) until the condition holds. */
	protected static void until(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits for the app to ask for another activity and returns that request. */
	protected static Intent nextStarted() {
		Intent[] next = new Intent[1];
		until("an activity to be started", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity()) != null);
		return next[0];
	}

	/** Launches the activity that the app asked for next, which must be of the given type. */
	protected static <T extends Activity> T follow(Class<T> type) {
		Intent next = nextStarted();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** Launches the app from its launcher entry (the splash screen). */
	protected static MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The page the app opened next: a PublicActivity of the given kind. */
	protected static PublicActivity page(String kind) {
		Intent next = nextStarted();
		assertEquals(PublicActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(kind, next.getStringExtra("kind"));
		return Robolectric.buildActivity(PublicActivity.class, next).setup().get();
	}

	/** As on a phone that has run the app before: the guide is done, the account saved. */
	protected static void returningUser(String phone, String password) {
		app().getSharedPreferences(app().getPackageName() + "info", 0).edit().putBoolean("isfirst", false)
				.putString("username", phone).putString("password", password).commit();
	}

	/** The main screen after the app's own start and auto login of a saved account. */
	protected static PublicActivity loggedIn(String phone, String password) {
		returningUser(phone, password);
		launch();
		page("login");
		return page("main");
	}

	/** A registered account (through the server's own calls) with the given rings bound. */
	protected String account(String phone, String password, String... codes) throws Exception {
		call("/user/sendVerify?phone=" + phone);
		call("/user/registerRelationUser?phone=" + phone + "&password=" + password + "&verify="
				+ server.lastCode(phone));
		String token = call("/user/login?name=" + phone + "&password=" + password).getString("token");
		for (String code : codes) {
			call("/user/bound?header[token]=" + token + "&code=" + code + "&nickname=" + enc("奶奶")
					+ "&name=" + enc("王秀英") + "&height=160&weight=55&mobile=13900000000&casehistory="
					+ "&birthday=1950-05-01&userid=0&gender=" + enc("女"));
		}
		return token;
	}

	/** The server stand-in started afresh, offering this app version. */
	protected void appVersionOnServer(String version) throws Exception {
		server.stop();
		Path data = Files.createTempFile("devices", ".txt");
		Files.writeString(data, Files.readString(Paths.get(StubServer.DEFAULT_DATA)).replace("\napp 1.0 ", "\napp " + version + " "));
		server = StubServer.start(StubServer.DEFAULT_PORT, data);
	}

	/** One call to the server stand-in, with the app's auth key; fails unless it succeeds. */
	protected JSONObject call(String pathAndQuery) throws Exception {
		String sep = pathAndQuery.contains("?") ? "&" : "?";
		URL url = new URL(server.url() + pathAndQuery + sep + "header[auth_key]=YOUR_AUTH_KEY");
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		try (InputStream in = c.getInputStream()) {
			JSONObject reply = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			assertEquals(reply.toString(), 1, reply.getInt("success"));
			return reply;
		}
	}

	protected static String enc(String text) throws Exception {
		return URLEncoder.encode(text, "UTF-8");
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String text(View root, int id) {
		TextView view = root.findViewById(id);
		assertNotNull("no view " + id, view);
		return view.getText().toString();
	}

	protected static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	/** A finger put down at the first point, moved through the others and lifted at the last. */
	protected static void touch(View v, float... xy) {
		long t = SystemClock.uptimeMillis();
		int n = xy.length / 2;
		for (int i = 0; i < n; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, xy[2 * i], xy[2 * i + 1], 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	protected static void click(View root, int id) {
		View view = root.findViewById(id);
		assertNotNull("no view " + id, view);
		view.performClick();
	}
}
