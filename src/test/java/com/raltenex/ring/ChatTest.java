package com.raltenex.ring;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.raltenex.ring.chat.ChatMainActivity;
import com.raltenex.ring.chat.MsgObj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** The voice chat with the wearer, opened from the home tab's floating chat button. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppDriver {
	private static final String PHONE = "13800000008";
	private static final String PW = "abc12345";

	/** Taps the home tab's floating chat button as a finger would: down and up without moving. */
	private static ChatMainActivity openChat(PublicActivity home) {
		View button = home.findViewById(R.id.home_chatview);
		until("the chat button", () -> button.getVisibility() == View.VISIBLE);
		touch(button, MotionEvent.ACTION_DOWN);
		touch(button, MotionEvent.ACTION_UP);
		return follow(ChatMainActivity.class);
	}

	private static void touch(View v, int action) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, 10, 10, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** The chat's rows as the list shows them. */
	private static View[] rows(ChatMainActivity chat, int count) {
		ListView list = chat.findViewById(R.id.chat_listview);
		until(count + " rows", () -> {
			list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 720, 4000);
			return list.getAdapter().getCount() == count && list.getChildCount() == count;
		});
		View[] rows = new View[count];
		for (int i = 0; i < count; i++) {
			rows[i] = list.getChildAt(i);
		}
		return rows;
	}

	private static boolean unread(View row) {
		return row.findViewById(R.id.unread).getVisibility() == View.VISIBLE;
	}

	/** Right for the user's own clips, left for the wearer's. */
	private static int side(View row) {
		return ((LinearLayout) row.findViewById(R.id.tv_touch).getParent()).getGravity()
				& Gravity.HORIZONTAL_GRAVITY_MASK;
	}

	/** Puts an AMR clip of that many 12.2k frames where the (shadow) recorder writes. */
	private static byte[] recorded(ChatMainActivity chat, int frames) throws Exception {
		ByteArrayOutputStream amr = new ByteArrayOutputStream();
		amr.write("#!AMR\n".getBytes("ISO-8859-1"));
		for (int i = 0; i < frames; i++) {
			amr.write(0x3C);
			amr.write(new byte[31]);
		}
		try (FileOutputStream out = new FileOutputStream(chat.voicepath)) {
			out.write(amr.toByteArray());
		}
		return amr.toByteArray();
	}

	private byte[] fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void clipsTheServerHoldsShowAndATappedOneIsDownloadedAndRead() throws Exception {
		String token = account(PHONE, PW, "RX2016000001");
		PublicActivity home = loggedIn(PHONE, PW);
		View badge = home.findViewById(R.id.chatnum);
		until("the voice badge", () -> badge.getVisibility() == View.VISIBLE);
		assertEquals("3", text(home.getWindow().getDecorView(), R.id.chatnum));

		MediaPlayer[] player = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
		ChatMainActivity chat = openChat(home);
		assertEquals(View.GONE, badge.getVisibility());
		assertEquals("奶奶", text(chat.getWindow().getDecorView(), R.id.zuonu_hometxt));
		View[] rows = rows(chat, 3);
		// oldest first: yesterday's 3 s clip, then today's 4 s and 7 s; all the wearer's, unread
		String[] lengths = { "3''", "4''", "7''" };
		for (int i = 0; i < 3; i++) {
			assertEquals(lengths[i], text(rows[i], R.id.tv_time));
			assertEquals(Gravity.LEFT, side(rows[i]));
			assertTrue(unread(rows[i]));
		}
		// the server counts them delivered now
		assertEquals(0, call("/massege/count?header[token]=" + token + "&code=RX2016000001&date=").getInt("voice"));

		click(rows[1], R.id.tv_touch);
		until("the tapped clip to lose its unread mark", () -> !unread(rows(chat, 3)[1]));
		rows = rows(chat, 3);
		assertTrue(unread(rows[0]));
		assertTrue(unread(rows[2]));
		MsgObj clip = (MsgObj) ((ListView) chat.findViewById(R.id.chat_listview)).getAdapter().getItem(1);
		assertTrue(clip.isIslocal());
		assertArrayEquals(fetch(server.url() + "/files/voice-1.amr"), Files.readAllBytes(new File(clip.getFilepath()).toPath()));
		assertTrue(player[0].isPlaying());

		// back on the home tab: nothing new to count, and reopening keeps what was stored once
		click(chat.getWindow().getDecorView(), R.id.head_backbtn);
		assertTrue(chat.isFinishing());
		rows = rows(openChat(home), 3);
		assertTrue(unread(rows[0]));
		assertTrue(!unread(rows[1]));
	}

	@Test
	public void aRecordedClipIsSentKeptByTheServerAndShownAsOwn() throws Exception {
		account(PHONE, PW, "RX2016000001");
		ChatMainActivity chat = openChat(loggedIn(PHONE, PW));
		rows(chat, 3);
		View record = chat.findViewById(R.id.chat_recordbtn);

		touch(record, MotionEvent.ACTION_DOWN);
		assertEquals("松开 发送", ((Button) record).getText().toString());
		// what the recorder writes: 120 AMR 12.2k frames of 20 ms, 2.4 s
		byte[] amr = recorded(chat, 120);
		touch(record, MotionEvent.ACTION_UP);

		// shown among the wearer's clips by its date (now), on the right, with its length, read
		View[] rows = rows(chat, 4);
		int own = -1;
		for (int i = 0; i < 4; i++) {
			if (side(rows[i]) == Gravity.RIGHT) {
				assertEquals(-1, own);
				own = i;
			}
			if (i > 0) {
				assertTrue(text(rows[i - 1], R.id.tv_daytxt).compareTo(text(rows[i], R.id.tv_daytxt)) <= 0);
			}
		}
		assertTrue(own >= 0);
		assertEquals("3''", text(rows[own], R.id.tv_time));
		assertTrue(!unread(rows[own]));
		// the server keeps it under the id it gave back
		MsgObj sent = (MsgObj) ((ListView) chat.findViewById(R.id.chat_listview)).getAdapter().getItem(own);
		assertArrayEquals(amr, fetch(server.url() + "/files/sent-" + sent.getId() + ".amr"));
	}

	@Test
	public void nothingIsShownAsSentUnlessTheServerGotIt() throws Exception {
		account(PHONE, PW, "RX2016000001");
		ChatMainActivity chat = openChat(loggedIn(PHONE, PW));
		rows(chat, 3);
		View record = chat.findViewById(R.id.chat_recordbtn);

		// released with nothing recorded
		touch(record, MotionEvent.ACTION_DOWN);
		touch(record, MotionEvent.ACTION_UP);
		assertEquals("录音失败", toast());
		assertEquals("按住 说话", ((Button) record).getText().toString());

		// the finger slid off: the clip is dropped
		touch(record, MotionEvent.ACTION_DOWN);
		recorded(chat, 50);
		touch(record, MotionEvent.ACTION_CANCEL);
		assertTrue(!new File(chat.voicepath).exists());

		// the server cannot be reached
		touch(record, MotionEvent.ACTION_DOWN);
		recorded(chat, 50);
		server.stop();
		touch(record, MotionEvent.ACTION_UP);
		until("the failure", () -> "语音发送失败".equals(toast()));
		assertEquals(3, rows(chat, 3).length);
	}
}
