package com.dallatia.rxcam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dallatia.rxcam.AppHost;
import com.dallatia.rxcam.R;
import com.dallatia.rxcam.calview.CalendarLayout;
import com.dallatia.rxcam.calview.CalendarView;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.timebar.CalendarProgressBar;
import com.dallatia.rxcam.timebar.TimeBarHorizontalScrollView;
import com.dallatia.rxcam.timebar.TimeBarUtil;
import com.dallatia.rxcam.timebar.VideoHourOfDayInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Remote playback as a user runs it: main menu entry 1, the channel picker and the record type,
 * the month calendar, and the player of a day with its time bar, against the recorder stand-in
 * (recordings every day before today; none today).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class RemotePlaybackTest {

	/**
	 * Controllers are added as screens open, so exit can close the newest first.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();
	private MainActivity main;
	private ActivityController<PlaybackVideosActivity> calendarController;
	private PlaybackVideosActivity calendar;
	private CalendarView days;
	private RemoteVideoPlayActivity player;
	/**
	 * Set by openCalendar; every SCDevice query in the tests uses it.
	 */
	private int dvrId;
	/**
	 * The 0-based channel index, one less than the pick passed to openCalendar.
	 */
	private int channel;

	@After
	public void exit() {
		// Closing in reverse ends the player before the calendar and the calendar before the main
		// menu.
		for (int i = opened.size() - 1; i >= 0; i--)
			opened.get(i).close();
		// What the app's exit does (MainActivity.onBackPressed), so the next test starts anew.
		DBhelper.getInstance(main).destroy();
		DevicesManager.getInstance().deleteAllDevices();
	}

	@Test
	public void pickerAndTypeChooseWhatIsPlayed() throws Exception {
		// Pick 3 is shown as CH3 and maps to index 2, and type 2 chooses alarm recordings only.
		openCalendar("Yard", 9101, 8, 3, 2);
		assertEquals("Yard-CH3", ((TextView) calendar.findViewById(R.id.playback_deviceinfo_btn)).getText().toString());
		openDay();
		assertEquals("Yard CH 3", ((TextView) player.findViewById(R.id.playback_channelinfo_text)).getText().toString());
		// Alarm only: the one alarm span of the day, 12:00:00 - 12:04:59, on channel index 2.
		List<VideoHourOfDayInfo> blocks = player.getmVideoOneDayInfoList().get(0).getVideoHourOfDayInfoList();
		assertEquals(1, blocks.size());
		assertEquals(2, blocks.get(0).getType());
		assertEquals(12 * 3600, blocks.get(0).getStartSeconds());
		// played counts seconds of the day, so playback must start in the first minute of the
		// 12:00 span, 43200 to 43259.
		assertTrue(played() >= 12 * 3600 && played() < 12 * 3600 + 60);
	}

	@Test
	public void calendarMarksRecordedDaysAndRevisitsAMonthFromWhatWasFound() throws Exception {
		openCalendar("Gate", 9102, 8, 1, 0);
		// This month only days before today are recorded, so day d is marked exactly when d <
		// today. Stopping at 28 keeps every month's days valid.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		for (int d = 1; d <= 28; d++)
			assertEquals("day " + d, d < today, marked(d));
		month(-1);
		searched();
		for (int d = 1; d <= 28; d++)
			assertTrue(marked(d));
		AppHost.screenshot(calendar, "i7_calendar");
		month(1);
		searched();
		month(-1);
		AppHost.idle();
		assertTrue(marked(28)); // at once: no device search, the month found before
		month(1);
		searched();
		// This is two steps past last month, so it is next month, which has no recordings. The
		// search ends in the not-found toast and no day is marked.
		month(1);
		searched();
		assertEquals(calendar.getString(R.string.not_found_videos), ShadowToast.getTextOfLatestToast());
		for (int d = 1; d <= 28; d++)
			assertFalse(marked(d));
	}

	@Test
	public void aMarkedDayIsDrawnInTheColoursOfItsTypesAndPlaysFromItsFirstRecording() throws Exception {
		openCalendar("Hall", 9103, 8, 2, 0);
		openDay();
		// A day played with no type filter starts from its first recording, at midnight.
		assertTrue(played() < 60);
		// The stand-in cuts its spans at every full hour; each run of one type is one block.
		int[][] schedule = { { 1, 0, 21599 }, { 4, 21600, 22499 }, { 1, 22500, 28799 }, { 8, 28800, 29399 },
				{ 1, 29400, 43199 }, { 2, 43200, 43499 }, { 1, 43500, 64799 }, { 4, 64800, 66599 }, { 1, 66600, 79199 } };
		List<VideoHourOfDayInfo> blocks = player.getmVideoOneDayInfoList().get(0).getVideoHourOfDayInfoList();
		// Each schedule row holds type, start second and end second; for example, 21600 is 06:00
		// and 43200 is 12:00.
		assertEquals(schedule.length, blocks.size());
		for (int i = 0; i < schedule.length; i++) {
			assertEquals(schedule[i][0], blocks.get(i).getType());
			assertEquals(schedule[i][1], blocks.get(i).getStartSeconds());
			assertEquals(schedule[i][2], blocks.get(i).getEndSeconds());
		}
		AppHost.screenshot(player, "i7_player");
		CalendarProgressBar bar = find(player.getWindow().getDecorView(), CalendarProgressBar.class);
		Bitmap drawn = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
		bar.draw(new Canvas(drawn));
		TimeBarUtil util = bar.getmTimeBarUtil();
		// The probe row lies in the lower quarter of the bar, four pixels below the three-quarter
		// line.
		int y = bar.getHeight() * 3 / 4 + 4;
		// Each probe lies inside a block of one type. For example, 6*3600+450 is 06:07:30, inside
		// the type 4 block from 21600 to 22499, which must use the motion colour.
		int[][] probes = { { 3 * 3600, R.color.timebar_time_color_normal }, { 6 * 3600 + 450, R.color.timebar_time_color_motion },
				{ 8 * 3600 + 300, R.color.timebar_time_color_io }, { 12 * 3600 + 150, R.color.timebar_time_color_alarm } };
		for (int[] probe : probes)
			assertEquals(player.getColor(probe[1]), drawn.getPixel((int) (util.getStarTimePosition() + probe[0] * util.getOneSecWidth()), y));
	}

	@Test
	public void pauseResumeStopPlayAgainAndSpeeds() throws Exception {
		openCalendar("Shop", 9104, 8, 1, 0);
		openDay();
		click(R.id.playback_pause_btn_layout);
		// The pause gets 300 ms to take effect, then the play time must stay still for another
		// half second.
		Thread.sleep(300);
		long at = SCDevice.getInstance().getPlayTime(dvrId, channel);
		Thread.sleep(500);
		assertEquals(at, SCDevice.getInstance().getPlayTime(dvrId, channel));
		click(R.id.playback_stop_btn_layout);
		assertEquals("x1", speed());
		// Stop while paused resumes at x1, and the play time must move on.
		assertTrue(AppHost.waitFor(() -> SCDevice.getInstance().getPlayTime(dvrId, channel) > at));
		// Fast, Pause, then the stop button: back at x1, playing on
		click(R.id.playback_play_fast_btn_layout);
		click(R.id.playback_pause_btn_layout);
		click(R.id.playback_stop_btn_layout);
		assertEquals("x1", speed());
		long resumed = SCDevice.getInstance().getPlayTime(dvrId, channel);
		assertTrue(AppHost.waitFor(() -> SCDevice.getInstance().getPlayTime(dvrId, channel) > resumed));
		// Each fast press doubles the speed, from x1 up to x16.
		for (String label : new String[] { "x2", "x4", "x8", "x16" }) {
			click(R.id.playback_play_fast_btn_layout);
			assertEquals(label, speed());
		}
		long fast = played();
		Thread.sleep(1500);
		// At x16, 1.5 seconds would nominally cover 24 seconds of video; only 6 are required,
		// which leaves room for thread delays.
		assertTrue(played() - fast >= 6);
		// At a changed speed, stop only returns to x1, and each slow press then halves the speed.
		click(R.id.playback_stop_btn_layout);
		assertEquals("x1", speed());
		click(R.id.playback_play_slow_btn_layout);
		assertEquals("x1/2", speed());
		click(R.id.playback_play_slow_btn_layout);
		assertEquals("x1/4", speed());
		click(R.id.playback_stop_btn_layout);
		long before = played();
		assertTrue(before >= 6);
		// Stop at x1 while playing halts playback and resets the play time to 0.
		click(R.id.playback_stop_btn_layout);
		assertEquals(0, SCDevice.getInstance().getPlayTime(dvrId, channel));
		// Stop once more starts over from the day's first recording, so the position is earlier
		// than the one reached before.
		click(R.id.playback_stop_btn_layout);
		assertTrue(AppHost.waitFor(() -> playing()));
		assertTrue(played() < before);
	}

	@Test
	public void snapshotWhilePlayingSavesAnImageAndItsRow() throws Exception {
		openCalendar("Dock", 9105, 8, 3, 0);
		openDay();
		click(R.id.playback_snapshot_btn_layout);
		assertEquals(player.getString(R.string.snapshot_done), ShadowToast.getTextOfLatestToast());
		// Pick 3 must be stored as channel "3" in the images row.
		String name = onlyRow("images", "Dock", "3");
		try (FileInputStream image = new FileInputStream(ApplicationAttr.getSnapshotImageDir() + name)) {
			assertNotNull(BitmapFactory.decodeStream(image));
		}
	}

	@Test
	public void recordingWhilePlayingSavesAClipAndItsRow() throws Exception {
		openCalendar("Lane", 9106, 8, 4, 0);
		openDay();
		click(R.id.playback_record_btn_layout);
		// The record button is a toggle, and the second press ends the clip after half a second.
		Thread.sleep(500);
		click(R.id.playback_record_btn_layout);
		String name = onlyRow("videos", "Lane", "4");
		assertTrue(name.endsWith(".264"));
		assertTrue(new File(ApplicationAttr.getRecordVideoDir() + name).length() > 0);
	}

	@Test
	public void soundOnAndOff() throws Exception {
		openCalendar("Roof", 9107, 8, 1, 0);
		openDay();
		AtomicLong bytes = new AtomicLong();
		// Every chunk written to an AudioTrack is counted, so sound on shows as a growing byte
		// count.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> bytes.addAndGet(data.length));
		click(R.id.playback_sound_btn_layout);
		assertTrue(AppHost.waitFor(() -> bytes.get() > 0));
		click(R.id.playback_sound_btn_layout);
		// After sound off, a short wait lets writes already started finish; then the count must
		// stay the same.
		Thread.sleep(300);
		long off = bytes.get();
		Thread.sleep(700);
		assertEquals(off, bytes.get());
	}

	@Test
	public void draggingTheBarPlaysFromThereTheBarFollowsAndZooms() throws Exception {
		openCalendar("Pier", 9108, 8, 1, 0);
		openDay();
		TimeBarHorizontalScrollView bar = find(player.getWindow().getDecorView(), TimeBarHorizontalScrollView.class);
		TimeBarUtil util = find(player.getWindow().getDecorView(), CalendarProgressBar.class).getmTimeBarUtil();
		drag(bar, -1000); // 15 hours later at one hour a sixth of the bar
		assertTrue(AppHost.waitFor(() -> played() > 14 * 3600));
		// The bar's cursor and the recorder's position must agree within two seconds.
		assertTrue(Math.abs(played() - selected(util)) <= 2);
		int from = selected(util);
		// The cursor must then move forward by itself as playback runs.
		assertTrue(AppHost.waitFor(() -> selected(util) > from + 1));
		click(R.id.playback_pause_btn_layout);
		// Playback is paused for over a second so the cursor is still before zooming.
		Thread.sleep(1200);
		AppHost.idle();
		int at = selected(util);
		float oneSec = util.getOneSecWidth();
		click(R.id.scale_button);
		// Scale doubles the pixels per second, and two reduces halve it twice, ending at half the
		// original. Each time, the selected second stays at the scroll offset.
		assertEquals(2 * oneSec, util.getOneSecWidth(), 1e-6);
		assertEquals((int) (at * util.getOneSecWidth()), bar.getScrollX(), 1);
		click(R.id.reduce_button);
		click(R.id.reduce_button);
		assertEquals(oneSec / 2, util.getOneSecWidth(), 1e-6);
		assertEquals((int) (at * util.getOneSecWidth()), bar.getScrollX(), 1);
		assertEquals(at, selected(util));
	}

	@Test
	public void draggingIntoAGapOfTheChosenTypePlaysItsNextRecordingUnpausedAtX1() throws Exception {
		openCalendar("Quay", 9112, 8, 1, 3);
		openDay();
		assertTrue(played() >= 6 * 3600 && played() < 6 * 3600 + 60); // motion: 06:00 - 06:14:59, 18:00 - 18:29:59
		TimeBarUtil util = find(player.getWindow().getDecorView(), CalendarProgressBar.class).getmTimeBarUtil();
		assertTrue(AppHost.waitFor(() -> selected(util) >= 6 * 3600)); // the bar has come to it
		// Fast and then pause leave a state that the jump must undo: it must resume unpaused at
		// x1.
		click(R.id.playback_play_fast_btn_layout);
		click(R.id.playback_pause_btn_layout);
		drag(find(player.getWindow().getDecorView(), TimeBarHorizontalScrollView.class), -300); // about 10:30
		// The drag ends between the two motion spans, so playback jumps to the next one at 18:00.
		assertTrue(AppHost.waitFor(() -> played() >= 18 * 3600));
		assertTrue(played() < 18 * 3600 + 60);
		assertEquals("x1", speed());
		long at = SCDevice.getInstance().getPlayTime(dvrId, channel);
		assertTrue(AppHost.waitFor(() -> SCDevice.getInstance().getPlayTime(dvrId, channel) > at));
		click(R.id.playback_pause_btn_layout);
		Thread.sleep(300);
		long paused = SCDevice.getInstance().getPlayTime(dvrId, channel);
		Thread.sleep(500);
		assertEquals(paused, SCDevice.getInstance().getPlayTime(dvrId, channel));
	}

	@Test
	public void aChannelWithoutPlaybackRightIsRefused() throws Exception {
		// The recorder has 8 channels; the stored device lists 10, and the user has no right on the 10th.
		openCalendar("Barn", 9109, 10, 10, 0);
		month(-1);
		searched();
		// Day 15 of last month is recorded, so the refusal comes from the channel right and not
		// from an empty day.
		tapDay(15);
		AppHost.idle();
		assertEquals(calendar.getString(R.string.channel_authority_limited), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(calendar).peekNextStartedActivity());
	}

	@Test
	public void aDayWithoutRecordingsPlaysNothing() throws Exception {
		openCalendar("Mill", 9110, 8, 1, 0);
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		assertFalse(marked(today));
		// Today is not marked, and tapping it must start no player.
		tapDay(today);
		assertNull(shadowOf(calendar).peekNextStartedActivity());
		// Opened for today as the calendar opens a day: the search finds nothing.
		Intent intent = new Intent(calendar, RemoteVideoPlayActivity.class).putExtra("isremote", true)
				.putExtra("devicename", "Mill").putExtra("year", days.getYear()).putExtra("month", days.getMonth())
				.putExtra("day", today).putExtra("channel", 0).putExtra("type", 0xff);
		player = keep(Robolectric.buildActivity(RemoteVideoPlayActivity.class, intent).setup()).get();
		assertTrue(AppHost.waitFor(() -> player.getString(R.string.playback_no_record).equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(1, ((FrameLayout) player.findViewById(R.id.remotevideoplay_view)).getChildCount()); // no spinner
		Thread.sleep(200);
		// A play time of 0 on channel 0 shows that nothing plays.
		assertEquals(0, SCDevice.getInstance().getPlayTime(dvrId, 0));
	}

	@Test
	public void draggingPastTheLastRecordingStopsWithANotice() throws Exception {
		openCalendar("Well", 9111, 8, 1, 0);
		openDay();
		TimeBarHorizontalScrollView bar = find(player.getWindow().getDecorView(), TimeBarHorizontalScrollView.class);
		drag(bar, -1550); // 23:15, after the day's last recording (21:59:59)
		assertTrue(AppHost.waitFor(() -> player.getString(R.string.playback_no_record).equals(ShadowToast.getTextOfLatestToast())));
		// After the notice, the play time is back at 0.
		assertEquals(0, SCDevice.getInstance().getPlayTime(dvrId, channel));
	}

	/** Starts the app with a recorder in its list, opens Playback, picks the channel (1-based) and the type. */
	private void openCalendar(String name, int port, int channels, int pick, int type) throws Exception {
		StartupActivity startup = AppHost.startup();
		// Waits up to about 10 seconds for startup to queue its next activity before the device
		// row is written.
		for (int i = 0; i < 100 && shadowOf(startup).peekNextStartedActivity() == null; i++) {
			Thread.sleep(100);
			AppHost.idle();
		}
		// The device row is written before main is created, so main's login pass finds it.
		DBhelper.getInstance(startup).getSqlDB().execSQL("insert into dvr_usr (devicename, deviceip, deviceport, usrname,"
				+ " usrpwd, chnum, ddnsid, useddnsid) values (?, ?, ?, ?, ?, ?, ?, ?)",
				new Object[] { name, "127.0.0.1", port, "admin", "000000", channels, "", 0 });
		main = AppHost.main(startup);
		assertTrue(AppHost.waitFor(() -> DevicesManager.getInstance().getCertainDevice(-1, name).isLogined()));
		dvrId = DevicesManager.getInstance().getCertainDevice(-1, name).getDvrId();
		channel = pick - 1;

		ListView menu = (ListView) main.findViewById(R.id.mainmenulistview);
		// Menu entry 1 opens the playback calendar.
		menu.performItemClick(menu.getChildAt(1), 1, 1);
		calendarController = open(main, PlaybackVideosActivity.class);
		calendar = calendarController.get();
		days = ((CalendarLayout) calendar.findViewById(R.id.mycalendar)).getMainView();
		((Spinner) calendar.findViewById(R.id.playback_type_selector)).setSelection(type);
		calendar.findViewById(R.id.playback_deviceinfo_btn).performClick();
		// The request is read before the picker opens, so the picker's result can be delivered
		// against it later.
		Intent request = shadowOf(calendar).peekNextStartedActivityForResult().intent;
		ActivityController<ChannelSetActivity> picker = open(calendar, ChannelSetActivity.class);
		// The calendar is paused and stopped while the picker covers it. It is later restarted,
		// given the result and then resumed, in Android's order for returning from a picked
		// result.
		calendarController.pause().stop();
		ExpandableListView list = (ExpandableListView) picker.get().findViewById(R.id.playbacklistview);
		// The first tap opens the group at position 0, and the channels follow it, so pick 3 is
		// the row at position 3.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		AppHost.idle();
		list.performItemClick(list.getChildAt(pick), pick, list.getItemIdAtPosition(pick));
		// Choosing a channel finishes the picker with its result.
		assertTrue(picker.get().isFinishing());
		calendarController.restart();
		shadowOf(calendar).receiveResult(request, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
		calendarController.resume();
		searched();
	}

	/** Waits, as a user must, until the calendar's search spinner has gone. */
	private static void searched() throws InterruptedException {
		// getLatestDialog must return a dialog here, so this is only called after a search has
		// shown its spinner.
		assertTrue(AppHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
	}

	/** In last month (all recorded), taps the 15th and waits for its playback. */
	private void openDay() throws Exception {
		month(-1);
		searched();
		tapDay(15);
		player = open(calendar, RemoteVideoPlayActivity.class).get();
		// The calendar is stopped as the player covers it, before waiting for playback.
		calendarController.pause().stop();
		assertTrue(AppHost.waitFor(() -> playing()));
	}

	/** The loading spinner over the video has gone and the recorder plays. */
	private boolean playing() {
		// The frame holds only the video once the spinner is gone, and a nonzero play time shows
		// the recorder has started.
		return ((ViewGroup) player.findViewById(R.id.remotevideoplay_view)).getChildCount() == 1
				&& SCDevice.getInstance().getPlayTime(dvrId, channel) != 0;
	}

	private <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
		return keep(AppHost.next(from, type));
	}

	private <T extends Activity> ActivityController<T> keep(ActivityController<T> controller) {
		opened.add(controller);
		return controller;
	}

	/** The calendar's previous (-1) or next (1) month button. */
	private void month(int step) {
		ViewGroup bar = (ViewGroup) ((CalendarLayout) calendar.findViewById(R.id.mycalendar)).getChildAt(0);
		// The month bar's first child is the previous button and its third is the next button; the
		// middle child is skipped.
		bar.getChildAt(step < 0 ? 0 : 2).performClick();
	}

	private float[] centre(int day) {
		Calendar first = Calendar.getInstance();
		first.set(days.getYear(), days.getMonth() - 1, 1);
		// index is the day's cell in a 7-column grid that starts on Sunday, with getMonth taken as
		// 1-based. For a month starting on a Tuesday (DAY_OF_WEEK 3), day 15 gives 3 - 1 + 15 - 1
		// = 16, which is row 2, column 2.
		int index = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + day - 1;
		// The view is split into 7 equal columns and 6 equal rows.
		return new float[] { (index % 7 + 0.5f) * days.getWidth() / 7, (index / 7 + 0.5f) * days.getHeight() / 6 };
	}

	/** Whether the day shows the mark a user sees: the disc below its number. */
	private boolean marked(int day) {
		Bitmap drawn = Bitmap.createBitmap(days.getWidth(), days.getHeight(), Bitmap.Config.ARGB_8888);
		days.draw(new Canvas(drawn));
		float[] c = centre(day);
		// The mark is probed 30 percent of the cell's smaller side below the cell centre.
		float below = Math.min(days.getWidth() / 7, days.getHeight() / 6) * 0.3f;
		// A day counts as marked only if that pixel has exactly the skyblue colour.
		return drawn.getPixel((int) c[0], (int) (c[1] + below)) == calendar.getColor(R.color.skyblue);
	}

	private void tapDay(int day) {
		float[] c = centre(day);
		long t = SystemClock.uptimeMillis();
		// Down and up at the same point, 50 ms apart, make a tap and not a long press.
		days.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c[0], c[1], 0));
		days.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, c[0], c[1], 0));
	}

	private void click(int id) {
		player.findViewById(id).performClick();
		// Idling lets work posted by the click handler run before the next assertion.
		AppHost.idle();
	}

	private String speed() {
		return ((TextView) player.findViewById(R.id.playback_Playff_text)).getText().toString();
	}

	/** The recorder's play position, in seconds of the day (its clock read as UTC). */
	private long played() {
		// Dividing by 1000000 turns the play time into seconds, and % 86400 keeps the second
		// within the day. For example, a time at 12:00:30 gives 43230.
		return SCDevice.getInstance().getPlayTime(dvrId, channel) / 1000000 % 86400;
	}

	/** The time under the bar's cursor, in seconds of the day. */
	private static int selected(TimeBarUtil util) {
		Calendar c = util.getSelectTime();
		// Hours, minutes and seconds are combined into seconds of the day.
		return TimeBarUtil.getSecondes(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
	}

	/** A finger drag by dx pixels, held still before it lifts (no fling); the bar reports once it rests. */
	private static void drag(View bar, int dx) {
		long t = SystemClock.uptimeMillis();
		// The drag starts 20 px inside the edge it moves away from, so a leftward drag starts near
		// the right edge.
		float x = dx > 0 ? 20 : bar.getWidth() - 20, y = bar.getHeight() / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		AppHost.idle();
		// Twenty moves, 20 ms apart, spread the distance evenly.
		for (int i = 1; i <= 20; i++) {
			bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 20f, y, 0));
			AppHost.idle();
		}
		// A last move at the same spot, long after the others, brings the lift velocity near zero,
		// so the scroll view does not fling.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_MOVE, x + dx, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x + dx, y, 0));
		// The main looper advances 50 ms so the bar's report after coming to rest can run.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** The file name of the table's only row, after checking its device and 1-based channel. */
	private String onlyRow(String table, String device, String channel) {
		// Columns 1 to 3 are read as device name, channel and file name, so both tables must keep
		// that order.
		try (Cursor row = DBhelper.getInstance(player).getSqlDB().rawQuery("select * from " + table, null)) {
			assertEquals(1, row.getCount());
			row.moveToFirst();
			assertEquals(device, row.getString(1));
			assertEquals(channel, row.getString(2));
			return row.getString(3);
		}
	}

	private static <T> T find(View view, Class<T> type) {
		// The search is depth first, a parent before its children, and returns the first match or
		// null when none is found.
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}
}
