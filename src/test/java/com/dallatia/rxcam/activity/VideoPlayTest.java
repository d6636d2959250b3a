/*
 * Robolectric tests of the player for recordings on the phone. open() records a channel using
 * RecordingsTest's helpers, then opens the recording and waits until its length is shown. Tests
 * press the player's buttons and check the state label, the seek bar and MobileAPI's local time.
 * played() measures how much media time passes while the main looper runs. openAt() destroys any
 * earlier player before it opens the next, and the @After step destroys the last one.
 */
package com.dallatia.rxcam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallatia.rxcam.AppHost;
import com.dallatia.rxcam.MobileAPI;
import com.dallatia.rxcam.R;
import com.dallatia.rxcam.db.ApplicationAttr;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** The player of the recordings on the phone (VideoPlayActivity), opened from a device's list. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayTest {

	/**
	 * The MobileAPI singleton, read for the playing position and the file's time range.
	 */
	private MobileAPI player;
	private ActivityController<VideoPlayActivity> controller;
	private VideoPlayActivity play;

	/** Leaves the player as the back key does, so its threads end before the next test. */
	@After
	public void close() {
		if (controller != null)
			controller.pause().stop().destroy();
	}

	/** Records one channel for a while and opens the recording in the player. */
	private void open(int port, long ms) throws Exception {
		MainActivity main = RecordingsTest.startWith(port, "Shop");
		RecordingsTest.record("Shop", ms, 0);
		player = MobileAPI.getInstance();
		openAt(main, 0);
		// An empty duration label means the file has not opened yet.
		assertTrue(AppHost.waitFor(() -> text(R.id.localplay_duration_text).length() > 0));
	}

	/** Taps the device's recording at the position in the recordings list. */
	private void openAt(MainActivity main, int position) {
		RecordVideosActivity videos = RecordingsTest.openRecordings(main, 0);
		RecordingsTest.tap((ListView) videos.findViewById(R.id.recordmainlistview), position);
		// The previous player is destroyed before the next one is taken, so its threads do not
		// overlap it.
		close();
		controller = AppHost.next(videos, VideoPlayActivity.class);
		play = controller.get();
	}

	private String text(int id) {
		return ((TextView) play.findViewById(id)).getText().toString();
	}

	private void tap(int id) {
		play.findViewById(id).performClick();
		AppHost.idle();
	}

	private int progress() {
		return ((SeekBar) play.findViewById(R.id.localplayseekbar)).getProgress();
	}

	/** Media time played while the main looper runs for the given time, in ms. */
	private long played(long ms) throws InterruptedException {
		long from = player.getLocalTime();
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			AppHost.idle();
			Thread.sleep(20);
		}
		// The advance is divided by 1000 to give milliseconds, e.g. 300000 becomes 300.
		return (player.getLocalTime() - from) / 1000;
	}

	private int drawable(int id) {
		// Returns the resource id that the view's background was created from.
		return shadowOf(play.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void playShowsLengthAndPositionAndTheEndStopsIt() throws Exception {
		open(9201, 2000);
		assertEquals("00:00:01", text(R.id.localplay_duration_text));
		assertEquals("Playing", text(R.id.localplay_state_text));
		// The bar's progress is out of 10000 (see the drag test), so over 2000 means more than a
		// fifth of the file has played.
		assertTrue(AppHost.waitFor(() -> progress() > 2000 && text(R.id.localplay_progresstime_text).equals("00:00:01")));
		AppHost.screenshot(play, "i8-player");

		// At the end of the file, playing stops by itself, the time goes back to 0 and the play
		// icon returns.
		assertTrue(AppHost.waitFor(() -> text(R.id.localplay_state_text).equals("Stopped")));
		assertEquals(0, player.getLocalTime());
		assertEquals(R.drawable.play_play, drawable(R.id.playplay_btn));
		assertEquals(0, played(1000));

		// a while later, play again from the start: the position moves again
		tap(R.id.playplay_btn_layout);
		assertEquals("Playing", text(R.id.localplay_state_text));
		assertTrue(AppHost.waitFor(() -> progress() > 2000));

		// paused and resumed twice (a window over it): still one seek bar thread
		controller.pause().resume().pause().resume();
		// Counts live threads with a RefreshPlaySeekbarRunnable frame on their stack; the repeated
		// pauses and resumes must not add a second one.
		assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace())
				.anyMatch(f -> f.getClassName().endsWith("RefreshPlaySeekbarRunnable"))).count());
	}

	@Test
	public void pauseResumeStepSlowFastAndStop() throws Exception {
		open(9211, 5000);
		tap(R.id.playpause_btn_layout);
		assertEquals("Paused", text(R.id.localplay_state_text));
		assertEquals(0, played(300));
		tap(R.id.playplay_btn_layout);
		assertEquals("Playing", text(R.id.localplay_state_text));
		assertTrue(played(300) > 0);

		// The first step enters single frame mode; the second advances one frame, whose length
		// must fall between 50 and 150 ms.
		tap(R.id.playstep_btn_layout);
		long at = player.getLocalTime();
		tap(R.id.playstep_btn_layout);
		assertEquals("Single frame", text(R.id.localplay_state_text));
		long step = (player.getLocalTime() - at) / 1000;
		assertTrue(step > 50 && step < 150);
		// In single frame mode no time passes without a step.
		assertEquals(0, played(300));

		tap(R.id.playplay_btn_layout);
		tap(R.id.playslow_btn_layout);
		assertEquals("x1/2", text(R.id.localplay_state_text));
		long slow = played(300);
		tap(R.id.playfast_btn_layout);
		tap(R.id.playfast_btn_layout);
		tap(R.id.playfast_btn_layout);
		assertEquals("x4", text(R.id.localplay_state_text));
		long fast = played(300);
		// From x1/2, three Fast taps reach x4, and the media time played at x4 must be at least
		// four times that at x1/2.
		assertTrue(slow + " " + fast, slow > 0 && fast >= 4 * slow);

		// back to x1, then a pause and play resume it
		tap(R.id.playplay_btn_layout);
		assertEquals("Playing", text(R.id.localplay_state_text));
		tap(R.id.playpause_btn_layout);
		tap(R.id.playplay_btn_layout);
		assertTrue(played(300) > 0);
		// Pause, Fast, then Play: x1 and playing on
		tap(R.id.playpause_btn_layout);
		tap(R.id.playfast_btn_layout);
		tap(R.id.playplay_btn_layout);
		assertEquals("Playing", text(R.id.localplay_state_text));
		assertTrue(played(300) > 0);

		// Play while playing stops, and the time goes back to 0.
		tap(R.id.playplay_btn_layout);
		assertEquals("Stopped", text(R.id.localplay_state_text));
		assertEquals(0, player.getLocalTime());
	}

	@Test
	public void soundGoesOnAndOffAndDraggingSeeks() throws Exception {
		AtomicInteger sound = new AtomicInteger();
		// Adds up the bytes written to any AudioTrack; sound starts off, so nothing is heard at
		// first.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> sound.addAndGet(data.length));
		open(9221, 3500);
		played(300);
		assertEquals(0, sound.get());
		tap(R.id.localplay_sound_btn);
		assertEquals(R.drawable.sound_on, drawable(R.id.localplay_sound_btn));
		assertTrue(AppHost.waitFor(() -> sound.get() > 0));
		tap(R.id.localplay_sound_btn);
		assertEquals(R.drawable.sound_off, drawable(R.id.localplay_sound_btn));
		played(300);
		int heard = sound.get();
		played(300);
		assertEquals(heard, sound.get());

		// paused, drag the thumb back to a quarter of the bar: the player goes there, plays on and the bar follows it
		tap(R.id.playpause_btn_layout);
		SeekBar bar = (SeekBar) play.findViewById(R.id.localplayseekbar);
		// A quarter of the track between the paddings, e.g. width 500 with 20 px of padding on
		// each side gives 20 + 460 / 4 = 135.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 4f;
		long now = SystemClock.uptimeMillis();
		long before = player.getLocalTime();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
		int target = progress();
		assertTrue(target > 2000 && target < 3000);
		long[] range = new long[2];
		player.getLocalRange(range);
		// The expected time is linear in progress: a range of 0 to 3500000 and a target of 2500
		// give 875000.
		long to = range[0] + (range[1] - range[0]) * target / 10000;
		// The player has jumped back below its time before the drag, but not to before the target.
		assertTrue(AppHost.waitFor(() -> player.getLocalTime() >= to && player.getLocalTime() < before));
		assertTrue(AppHost.waitFor(() -> progress() > target));
	}

	@Test
	public void aSnapshotSavesAnImageAndARow() throws Exception {
		open(9231, 1500);
		tap(R.id.snapshot_btn_layout);
		assertEquals("Snapshot saved", ShadowToast.getTextOfLatestToast());
		// The snapshot's row names the device and channel 1, and its file decodes as a bitmap.
		android.database.Cursor row = RecordingsTest.db().rawQuery("select devicename, channel, imagename from images", null);
		assertEquals(1, row.getCount());
		row.moveToNext();
		assertEquals("Shop", row.getString(0));
		assertEquals(1, row.getInt(1));
		String image = row.getString(2);
		row.close();
		byte[] png = Files.readAllBytes(new File(ApplicationAttr.getSnapshotImageDir() + image).toPath());
		assertNotNull(BitmapFactory.decodeByteArray(png, 0, png.length));
	}

	@Test
	public void aFileThatCannotBePlayedFailsAndStaysStopped() throws Exception {
		MainActivity main = RecordingsTest.startWith(9241, "Shop");
		String[] files = RecordingsTest.record("Shop", 1200, 0, 1);
		// The first file is overwritten with text and the second is deleted, so each case fails in
		// its own way.
		try (FileWriter out = new FileWriter(ApplicationAttr.getRecordVideoDir() + files[0])) {
			out.write("not a recording");
		}
		new File(ApplicationAttr.getRecordVideoDir() + files[1]).delete();

		for (int i = 0; i < 2; i++) {
			openAt(main, i);
			AppHost.idle();
			assertEquals("Playback failed", ShadowToast.getTextOfLatestToast());
			assertEquals("Stopped", text(R.id.localplay_state_text));
			assertEquals("", text(R.id.localplay_duration_text));
			tap(R.id.snapshot_btn_layout);
			assertEquals(0, RecordingsTest.rows("select * from images"));
			// Clears the toast so the next round's check sees a toast of its own.
			ShadowToast.reset();
		}
	}
}
