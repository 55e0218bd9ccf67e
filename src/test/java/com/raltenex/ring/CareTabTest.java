package com.raltenex.ring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import com.raltenex.ring.common.Utils;

import java.util.Calendar;

/** The care tab (reminder list, delete by a sideways drag, add, edit, settings). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CareTabTest extends AppDriver {
	/**
	 * The one ring every test binds and attaches reminders to.
	 */
	private static final String DEV = "RX2016000001";
	/**
	 * Set by careTab and needed by serverList and the settings calls.
	 */
	private String token;
	private PublicActivity main;

	/** A new user with the ring bound and the given reminders, on the care tab after the app's start. */
	private ListView careTab(String... reminders) throws Exception {
		// Registering and binding through the server's own calls before launch means the app's
		// auto login already finds the ring.
		token = account("13800000006", "pass66", DEV);
		for (String r : reminders) {
			// Seeded before the app starts, so the tab's first load already contains them.
			call("/remind/add?header[token]=" + token + "&code=" + DEV + "&" + r);
		}
		main = loggedIn("13800000006", "pass66");
		ViewGroup tabs = main.findViewById(R.id.mainbuttom);
		// Child 1 of the bottom bar is the care tab, whose title the tests check as "关爱".
		tabs.getChildAt(1).performClick();
		ListView list = main.findViewById(R.id.locallistview);
		// The adapter is set only once the list reply arrives, so waiting on it waits for the
		// load.
		until("the reminders", () -> list.getAdapter() != null);
		return list;
	}

	/**
	 * The query part that /remind/add takes; repeat 0 shows as 不重复 in the form (see
	 * tapOnARowEditsIt).
	 */
	private static String remind(String content, int repeat, String date, String time) throws Exception {
		return "content=" + enc(content) + "&repeat=" + repeat + "&date=" + date + "&time=" + time;
	}

	private JSONArray serverList() throws Exception {
		return call("/remind/list?header[token]=" + token + "&code=" + DEV).getJSONArray("list");
	}

	/** The rows the list shows, laid out as on screen: "day time content" each. */
	private static String rows(ListView list) {
		// Rows exist as list children only after a layout pass; only rows on screen are read,
		// which covers the short lists used here.
		layout(list);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// For example content 吃降压药 on 2030-01-02 at 08:30 yields "2030-01-02 08:30 吃降压药;".
			s.append(text(row, R.id.item_clock_day)).append(' ').append(text(row, R.id.item_clock_time)).append(' ')
					.append(text(row, R.id.item_clock_info)).append(';');
		}
		return s.toString();
	}

	private static void layout(View v) {
		// Runs pending looper work first so any adapter change is in place before the pass.
		shadowOf(Looper.getMainLooper()).idle();
		View root = v.getRootView();
		// Measures the whole window at its current size so the ListView lays out its children;
		// without it getChildAt can return null or stale rows.
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private View screen() {
		return main.getWindow().getDecorView();
	}

	@Test
	public void listShowsTheDevicesReminders() throws Exception {
		ListView list = careTab(remind("吃降压药", 1, "2030-01-02", "08:30"), remind("量血压", 2, "2030-03-04", "19:05"));
		assertEquals("关爱", text(screen(), R.id.zuonu_hometxt));
		assertEquals("2030-01-02 08:30 吃降压药;2030-03-04 19:05 量血压;", rows(list));
	}

	@Test
	public void sidewaysDragRevealsDeleteAndConfirmingDeletes() throws Exception {
		ListView list = careTab(remind("吃降压药", 1, "2030-01-02", "08:30"), remind("量血压", 2, "2030-03-04", "19:05"));
		layout(list);
		// The second row is dragged, so after the delete the first one should remain.
		View row = list.getChildAt(1);
		View holder = row.findViewById(R.id.holder);
		float y = row.getTop() + row.getHeight() / 2f, w = list.getWidth();
		// About 260 px leftward from near the right edge, with the last point repeated so the
		// finger lifts where it stopped; afterwards the row is scrolled by exactly the width of
		// the delete holder, fully open.
		touch(list, w - 40, y, w - 80, y, w - 200, y, w - 300, y, w - 300, y);
		assertTrue(holder.getWidth() > 0);
		assertEquals(holder.getWidth(), row.getScrollX());
		assertEquals("删除", text(holder, R.id.delete));
		// A tap (down and up at one point) in the middle of the revealed delete area.
		touch(list, w - holder.getWidth() / 2f, y, w - holder.getWidth() / 2f, y);
		AlertDialog ask = dialog();
		assertEquals("是否确定删除？", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The row goes only once the app has deleted on the server and reloaded the list.
		until("the row to go", () -> list.getAdapter().getCount() == 1);
		assertEquals("2030-01-02 08:30 吃降压药;", rows(list));
		assertEquals(1, serverList().length());
		assertEquals("吃降压药", serverList().getJSONObject(0).getString("content"));
	}

	/** Picks a day (days from today) and a time in the form's time dialog. */
	private AlertDialog pickTime(int days, int hour, int minute) {
		// Dates are counted from today so the test holds on any day; a negative count gives a past
		// day.
		click(screen(), R.id.clock_time);
		AlertDialog d = dialog();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		((DatePicker) d.findViewById(R.id.seldaypicker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
		TimePicker t = d.findViewById(R.id.seltimepicker);
		t.setHour(hour);
		t.setMinute(minute);
		// After confirming, idling lets any warning open; the latest dialog is then that warning,
		// or else the picker just closed (not showing, as checked later).
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog();
	}

	private AlertDialog pickRepeat(int index) {
		click(screen(), R.id.clock_repart);
		AlertDialog list = dialog();
		ViewGroup options = list.findViewById(R.id.picker_listview);
		// Option order sets the mode: 0 is 不重复, 1 按天重复, 2 按周重复, as the labels in these tests show.
		options.getChildAt(index).performClick();
		return list;
	}

	private static String day(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		// %tF gives yyyy-MM-dd, the form the label and the list show, e.g. 2030-01-02.
		return String.format("%tF", c);
	}

	@Test
	public void addFromTheAddButton() throws Exception {
		ListView list = careTab();
		click(screen(), R.id.notice_add);
		assertEquals("添加提醒", text(screen(), R.id.zuonu_hometxt));
		pickTime(1, 9, 5);
		assertEquals(day(1) + " 09:05", text(screen(), R.id.clock_time_label));
		// Weekly, which the server holds as repeat 2 (checked at the end).
		pickRepeat(2);
		assertEquals("按周重复", text(screen(), R.id.clock_repart_label));
		type(screen(), R.id.clock_content, "散步半小时");
		click(screen(), R.id.clock_handlerup);
		// The toast comes first, then the tab reloads its list on return.
		until("the reminder to be added", () -> "添加成功".equals(toast()));
		until("the list again", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals("关爱", text(screen(), R.id.zuonu_hometxt));
		assertEquals(day(1) + " 09:05 散步半小时;", rows(list));
		assertEquals(2, serverList().getJSONObject(0).getInt("repeat"));
	}

	@Test
	public void oneOffReminderNeedsATimeStillToCome() throws Exception {
		// the reminder and device-details forms hand getStringToDate "yyyy年MM月dd日"; the wearer form hands it "yyyy-MM-dd"
		assertEquals(Utils.getStringToDate("2030-01-02"), Utils.getStringToDate("2030年01月02日"));
		// GregorianCalendar months start at 0, so both spellings parse to local midnight of 2
		// January 2030.
		assertEquals(new java.util.GregorianCalendar(2030, 0, 2).getTimeInMillis(), Utils.getStringToDate("2030年01月02日"));
		ListView list = careTab();
		click(screen(), R.id.notice_add);
		type(screen(), R.id.clock_content, "复诊");
		click(screen(), R.id.clock_handlerup);
		// With no time chosen, saving is refused by a toast alone.
		assertEquals("请选择提醒时间", toast());
		String warning = "在不重复的情况下，提醒时间必须大于当前时间";
		assertEquals(warning, shadowOf(pickTime(-1, 9, 0)).getMessage().toString());
		// A refused past time leaves the label empty.
		assertEquals("", text(screen(), R.id.clock_time_label));
		dialog().dismiss();
		// Saving now shows the past-time warning rather than the missing-time toast.
		click(screen(), R.id.clock_handlerup);
		assertEquals(warning, shadowOf(dialog()).getMessage().toString());
		dialog().dismiss();
		// a refused 不重复 keeps the accepted repeat mode, as the label says
		pickRepeat(1);
		// After choosing daily, choosing one-off is refused because of the past time, so the daily
		// label stays.
		AlertDialog options = pickRepeat(0);
		assertEquals(warning, shadowOf(dialog()).getMessage().toString());
		assertEquals("按天重复", text(screen(), R.id.clock_repart_label));
		dialog().dismiss();
		// Both the warning and the option list are closed before the picker opens again.
		options.dismiss();
		assertFalse(pickTime(2, 7, 45).isShowing());
		assertEquals(day(2) + " 07:45", text(screen(), R.id.clock_time_label));
		click(screen(), R.id.clock_handlerup);
		until("the list again", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals(day(2) + " 07:45 复诊;", rows(list));
		JSONArray held = serverList();
		assertEquals(1, held.length());
		// Saved as repeat 1, the daily mode kept after the refusal.
		assertEquals(1, held.getJSONObject(0).getInt("repeat"));
	}

	@Test
	public void tapOnARowEditsIt() throws Exception {
		// a one-off reminder still to come can be saved without picking its time again
		ListView list = careTab(remind("吃降压药", 0, day(4), "14:40"));
		layout(list);
		float y = list.getChildAt(0).getTop() + list.getChildAt(0).getHeight() / 2f;
		// A tap at x 100 on the row's middle opens the form filled from that reminder.
		touch(list, 100, y, 100, y);
		assertEquals(day(4) + " 14:40", text(screen(), R.id.clock_time_label));
		assertEquals("不重复", text(screen(), R.id.clock_repart_label));
		assertEquals("吃降压药", text(screen(), R.id.clock_content));
		type(screen(), R.id.clock_content, "吃降糖药");
		click(screen(), R.id.clock_handlerup);
		// Editing confirms with 修改成功, adding with 添加成功.
		until("the change to be saved", () -> "修改成功".equals(toast()));
		until("the list again", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals(day(4) + " 14:40 吃降糖药;", rows(list));
		JSONObject held = serverList().getJSONObject(0);
		assertEquals("吃降糖药", held.getString("content"));
		assertEquals(0, held.getInt("repeat"));
	}

	@Test
	public void settingsLoadAndSave() throws Exception {
		ListView list = careTab();
		// Set on the server before the page opens, so the loaded state is known: alert on, remind
		// off.
		call("/setting/set?header[token]=" + token + "&code=" + DEV + "&remind=-1&alert=1");
		click(screen(), R.id.notice_setting);
		ToggleButton alert = screen().findViewById(R.id.autobaojing), remind = screen().findViewById(R.id.autonotice);
		// The alert toggle turning on shows that the settings reply has arrived.
		until("the settings", () -> alert.isChecked());
		assertFalse(remind.isChecked());
		// Flipping both should store alert -1 and remind 1.
		alert.performClick();
		remind.performClick();
		click(screen(), R.id.notice_savebtn);
		until("the settings to be saved", () -> "保存成功".equals(toast()));
		JSONObject held = call("/setting/get?header[token]=" + token + "&code=" + DEV);
		assertEquals(-1, held.getInt("alert"));
		assertEquals(1, held.getInt("remind"));
		// After saving, the app is back on the care tab.
		assertEquals("关爱", text(screen(), R.id.zuonu_hometxt));
	}
}
