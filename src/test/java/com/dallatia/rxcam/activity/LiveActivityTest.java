/*
 * Drives the live view through Robolectric as a user would, reading results from both the views
 * and the native device() array that reports each channel's state on the recorder. open() seeds
 * one recorder row in the database, waits for the main menu to log it in and opens the live view;
 * the helpers then tap, swipe, drag and hold through dispatchTouchEvent and advance the main
 * looper's clock with frames(). Every test calls open() first, because the helpers read the fields
 * it fills (main, dev, lc, live). leave() then tears down the activity, the storage state, the
 * database, the device list and the connections, so each test starts from a fresh install on its
 * own port.
 */
package com.dallatia.rxcam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallatia.rxcam.AppHost;
import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.MultiViewLayout;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.network.UserRightParam;
import com.dallatia.rxcam.viewidget.CustomRelativeLayout;
import com.dallatia.rxcam.viewidget.OpenGLSurfaceView;
import com.dallatia.rxcam.viewidget.VideoViewPager;
import com.dallatia.rxcam.viewidget.VideoViewer;
import com.dallatia.rxcam.viewidget.VideoViewerLayout;
import com.dallatia.rxcam.viewpage.IconPageIndicator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The live view (main menu entry 0) run as a user runs it, against the recorder stand-in (8 channels). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class LiveActivityTest {

	/** What the recorder stand-in holds for a channel: { live, stream type, muted, recording, PTZ commands, cmd, preset, speed, flag }. */
	private static native int[] device(int dvrId, int channel);

	/**
	 * saved() always filters on this constant, while open() inserts whatever name holds; one test
	 * changes name before calling open().
	 */
	private static final String NAME = "Gate";
	private String name = NAME;
	private EyeHomeDevice dev;
	private MainActivity main;
	/**
	 * Drives the live view's lifecycle by hand (pause, stop, restart, resume, configuration
	 * change); it stays null when a test fails before the live view starts, and leave() checks for
	 * that.
	 */
	private ActivityController<LiveActivity> lc;
	private LiveActivity live;
	/** Whether cell 2 showed its spinner as the picker's result came in, before the recorder could answer. */
	private boolean spinning;

	/** A fresh install with one recorder in its list, which the main menu logs in, and the live view opened from the menu. */
	private void open(int port) throws Exception {
		// Polls up to 100 times, 100 ms apart (about 10 s), idling between tries, until the
		// startup screen has started its next activity; that intent then opens the main menu.
		StartupActivity startup = AppHost.startup();
		Intent menu = null;
		for (int i = 0; i < 100 && menu == null; i++) {
			Thread.sleep(100);
			AppHost.idle();
			menu = shadowOf(startup).getNextStartedActivity();
		}
		// Written straight into dvr_usr once startup has created the database, so the main menu
		// finds exactly one recorder, at the loopback address and on this test's port.
		DBhelper.getInstance(startup).getSqlDB().execSQL(
				"insert into dvr_usr values(null, ?, '127.0.0.1', ?, 'admin', '000000', 0, '', 0)", new Object[] { name, port });
		// setup() runs create, start and resume, which is where the menu begins logging in its
		// recorders.
		main = Robolectric.buildActivity(MainActivity.class, menu).setup().get();
		// The -1 id with the name picks the row just inserted; its dvrId is what device() is
		// queried with for the rest of the test.
		dev = DevicesManager.getInstance().getCertainDevice(-1, name);
		assertTrue(AppHost.waitFor(() -> dev.isLogined()));
		menuEntryLive();
	}

	private void menuEntryLive() throws InterruptedException {
		ListView menu = (ListView) main.findViewById(R.id.mainmenulistview);
		// Idles first so the list has laid out its rows; getChildAt(0) returns null before that.
		AppHost.idle();
		menu.performItemClick(menu.getChildAt(0), 0, 0);
		lc = AppHost.next(main, LiveActivity.class);
		live = lc.get();
		resumed();
	}

	/** The user takes a moment after the screen comes up: its restore, sent 100 ms after onResume, is done. */
	private static void resumed() throws InterruptedException {
		// The restore is posted 100 ms after onResume, so 150 ms of real time covers it with
		// margin, and frames(50) then runs whatever became due on the main looper.
		Thread.sleep(150);
		frames(50);
	}

	@After
	public void leave() {
		// Finishes the live view so its channels stop before the shared singletons below are
		// cleared.
		if (lc != null)
			lc.pause().stop().destroy();
		// Put back because one test unmounts storage, and the shadow state would otherwise carry
		// into the next test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DBhelper.getInstance(RuntimeEnvironment.getApplication()).destroy();
		DevicesManager.getInstance().deleteAllDevices();
		SCDevice.destroyAll();
	}

	/** The picker the live view started: the user opens the device's group and, for one channel, taps it. */
	private void pick(int channel) throws InterruptedException {
		// Takes the picker the live view started, then pauses and stops the live view as Android
		// does when another screen covers it.
		ActivityController<ChannelSetActivity> pc = AppHost.next(live, ChannelSetActivity.class);
		lc.pause().stop();
		ExpandableListView list = (ExpandableListView) pc.get().findViewById(R.id.playbacklistview);
		// Gives the picker a second of looper time to fill its list with the device groups.
		frames(1000);
		// A tap on group row 0 alone is enough to finish the picker for the whole device (channel
		// -1); for a channel, the expanded rows follow the group, so channel c sits at position 1
		// + c with id c.
		list.performItemClick(list.getChildAt(0), 0, 0);
		if (channel >= 0) {
			AppHost.idle();
			list.performItemClick(list.getChildAt(1 + channel), 1 + channel, channel);
		}
		ShadowActivity picker = shadowOf(pc.get());
		// The picker must have finished itself with a result, or there would be nothing to hand
		// back.
		assertTrue(pc.get().isFinishing());
		// Restart and receiveResult before resume follow Android's order, in which
		// onActivityResult comes ahead of onResume.
		lc.restart();
		shadowOf(live).receiveResult(pc.get().getIntent(), picker.getResultCode(), picker.getResultIntent());
		// Read before resume and before any reply can arrive; it always reads cell 1 of page 0,
		// which is the cell the first test fills.
		spinning = cell(0, 1).isShowProgressBar();
		lc.resume();
		pc.pause().stop().destroy();
	}

	/** Plays the whole device from the device-list button. */
	private void playDevice() throws Exception {
		// Pressing the device-list button and then tapping only the group plays all eight
		// channels; cells 0 and 7 are the first and last of them.
		click(R.id.liveplaylist_layout);
		pick(-1);
		resumed();
		assertTrue(AppHost.waitFor(() -> playing(0, 0) && playing(0, 7)));
	}

	/** Lets the looper's clock run, as time passes on the phone (frames, repeats, timeouts). */
	private static void frames(int ms) {
		// Runs every task posted to the main looper that falls due within the given time, moving
		// its clock forward.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A finger swipe from right to left over the grid. */
	private void swipe() {
		// Eight events 10 ms apart: DOWN at x 440, six MOVEs, UP at x 90 (440 - 50 × 7), all at y
		// 300, so 350 px leftward in 70 ms.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 7; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 7 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(t, t + 10 * i, action, 440 - 50 * i, 300, 0);
			live.dispatchTouchEvent(e);
			e.recycle();
		}
		settle();
	}

	/** The window is drawn each frame for a while, as the display draws it, which runs the pager's scroll. */
	private void settle() {
		// Draws into a bitmap the size of the qualifier screen; 40 draws, 20 ms apart, give the
		// pager 800 ms to finish its scroll, since the scroll only advances while the window is
		// drawn.
		Canvas screen = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 40; i++) {
			frames(20);
			live.getWindow().getDecorView().draw(screen);
		}
	}

	private VideoViewPager pager() {
		return find(live.getWindow().getDecorView(), VideoViewPager.class);
	}

	/**
	 * Depth-first search that returns the first view of the type, the root included, or null when
	 * none matches.
	 */
	private static <T> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	private IconPageIndicator indicator() {
		return find(live.getWindow().getDecorView(), IconPageIndicator.class);
	}

	private MultiViewLayout page(int n) {
		// Pager children are not kept in page order, so the page is found by its sequence number;
		// null when that page is not attached.
		for (int i = 0; i < pager().getChildCount(); i++)
			if (((MultiViewLayout) pager().getChildAt(i)).getSequenceNumber() == n)
				return (MultiViewLayout) pager().getChildAt(i);
		return null;
	}

	private VideoViewer cell(int page, int i) {
		// Each grid child is a VideoViewerLayout; the viewer inside it is what moves when cells
		// are dragged.
		return ((VideoViewerLayout) page(page).getChildAt(i)).getVideoViewer();
	}

	/** The cell shows the picture: no spinner, the video surface up, the plus button away. */
	private boolean playing(int page, int i) {
		VideoViewer v = cell(page, i);
		return !v.isShowProgressBar() && v.findViewById(R.id.video_view).getVisibility() == View.VISIBLE
				&& v.getShowLivePlusLayout().getVisibility() == View.GONE;
	}

	private int channelShown(int page, int i) {
		return ((OpenGLSurfaceView) cell(page, i).findViewById(R.id.video_view)).getRenderDeviceChannel();
	}

	private boolean live(int channel) {
		// Element 0 of the channel's array is 1 while the recorder is streaming that channel.
		return device(dev.getDvrId(), channel)[0] == 1;
	}

	private void click(int id) {
		live.findViewById(id).performClick();
		frames(50);
	}

	/**
	 * The latest popup across the application, so it must be called after the click that opened
	 * the popup wanted.
	 */
	private static View popup(int id) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return popup.getContentView().findViewById(id);
	}

	/** A touch at the middle of a view, through the window as the finger gives it. */
	private void touch(View v, int action, long down, long t) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// Sent through the activity rather than the view so that every parent sees it and can
		// intercept it, as it would for a real finger.
		MotionEvent e = MotionEvent.obtain(down, t, action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0);
		live.dispatchTouchEvent(e);
		e.recycle();
	}

	private void tap(View v) {
		long t = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, t, t);
		// DOWN and UP 50 ms apart share one down time, so they make a single tap.
		touch(v, MotionEvent.ACTION_UP, t, t + 50);
		frames(50);
	}

	/** The file names of the rows the live view added to a table of saved media (images, videos). */
	private static List<String> saved(String table) {
		// Column 3 of these tables is read as the file name; rows are matched on NAME.
		Cursor c = DBhelper.getInstance(RuntimeEnvironment.getApplication()).getSqlDB()
				.rawQuery("select * from " + table + " where devicename = ?", new String[] { NAME });
		List<String> names = new ArrayList<String>();
		while (c.moveToNext())
			names.add(c.getString(3));
		c.close();
		return names;
	}

	/**
	 * Adds one channel through a cell's plus button, then checks it plays in that cell only and
	 * that swiping away stops it.
	 */
	@Test
	public void plusButtonAndPickerPlayOneChannelInThatCell() throws Exception {
		open(9101);
		tap(cell(0, 1).getmLivePlusImageBtn());
		pick(3);
		assertTrue(spinning);
		assertTrue(live(3));
		resumed();
		assertTrue(AppHost.waitFor(() -> playing(0, 1)));
		assertEquals(3, channelShown(0, 1));
		assertFalse(playing(0, 0));
		// The caption counts channels from one, so channel index 3 shows as "CH 4".
		assertEquals("Gate-CH 4", ((TextView) live.findViewById(R.id.liveplay_msg_textview)).getText().toString());
		AppHost.screenshot(live, "live-one-channel");
		swipe();
		// Swiping left from page 0 lands on page 1, and channel 3 on the page left behind stops.
		assertEquals(1, pager().getCurrentItem());
		assertFalse(live(3));
	}

	/**
	 * Eight channels fill the eight-cell mode, one channel per cell in order.
	 */
	@Test
	public void deviceListButtonPlaysTheDeviceInTheModeItsChannelCountGives() throws Exception {
		open(9102);
		playDevice();
		assertEquals(8, page(0).getChildCount());
		for (int ch = 0; ch < 8; ch++) {
			assertTrue(live(ch));
			assertEquals(ch, channelShown(0, ch));
		}
		// The indicator has one icon per page: ceil(32 / 8) = 4.
		assertEquals(4, indicator().getChildCount());
		AppHost.screenshot(live, "live-device");
	}

	/**
	 * Element 2 of a channel's array is its muted flag: only the selected cell is heard.
	 */
	@Test
	public void touchingACellMovesTheOutlineTheCaptionAndTheSound() throws Exception {
		open(9103);
		playDevice();
		tap(cell(0, 2));
		CustomRelativeLayout outline2 = (CustomRelativeLayout) cell(0, 2).findViewById(R.id.video_select_bg);
		assertTrue(outline2.isSelect());
		assertFalse(((CustomRelativeLayout) cell(0, 0).findViewById(R.id.video_select_bg)).isSelect());
		assertEquals("Gate-CH 3", ((TextView) live.findViewById(R.id.liveplay_msg_textview)).getText().toString());
		assertEquals(0, device(dev.getDvrId(), 2)[2]);
		tap(cell(0, 5));
		assertFalse(outline2.isSelect());
		assertEquals("Gate-CH 6", ((TextView) live.findViewById(R.id.liveplay_msg_textview)).getText().toString());
		assertEquals(1, device(dev.getDvrId(), 2)[2]);
		assertEquals(0, device(dev.getDvrId(), 5)[2]);
	}

	/**
	 * The stop button toggles just the selected cell, and the all-stop button toggles every cell.
	 */
	@Test
	public void stopAndReplayTheSelectedCellThenAll() throws Exception {
		open(9104);
		playDevice();
		tap(cell(0, 1));
		click(R.id.liveplaystop_layout);
		assertFalse(live(1));
		assertFalse(playing(0, 1));
		assertTrue(live(0));
		click(R.id.liveplaystop_layout);
		assertTrue(live(1));
		assertTrue(AppHost.waitFor(() -> playing(0, 1)));
		click(R.id.liveplayallstop_layout);
		for (int ch = 0; ch < 8; ch++)
			assertFalse(live(ch));
		click(R.id.liveplayallstop_layout);
		assertTrue(AppHost.waitFor(() -> playing(0, 0) && playing(0, 7)));
		assertTrue(live(5));
	}

	/**
	 * Each mode sets the cell count on page 0 and the page count ceil(32 / mode), e.g. 9 gives
	 * ceil(3.56) = 4 and 6 gives 6; only page 0 plays, so only channels below the mode are live.
	 */
	@Test
	public void modePopupLaysOutFourSixEightNineOrSixteenCells() throws Exception {
		open(9105);
		playDevice();
		int[][] modes = { { 16, R.id.show_sixteen_windows }, { 9, R.id.show_nine_windows }, { 6, R.id.show_six_windows },
				{ 4, R.id.show_four_windows }, { 8, R.id.show_eight_windows } };
		for (int[] m : modes) {
			int mode = m[0];
			click(R.id.viewsmode_layout);
			popup(m[1]).performClick();
			frames(50);
			assertEquals(mode, page(0).getChildCount());
			assertEquals((int) Math.ceil(32.0 / mode), pager().getAdapter().getCount());
			assertEquals(indicator().getChildCount(), pager().getAdapter().getCount());
			// With 6 cells, channels 0 to 5 are live and 6 and 7 are stopped; with 9 or 16, all
			// eight are live.
			for (int i = 0; i < 8; i++)
				assertEquals("mode " + mode + " channel " + i, i < mode, live(i));
			AppHost.screenshot(live, "live-mode-" + mode);
		}
	}

	@Test
	public void swipingToAPageStopsTheOldPageAndStartsTheNewOne() throws Exception {
		open(9106);
		playDevice();
		click(R.id.viewsmode_layout);
		popup(R.id.show_four_windows).performClick();
		frames(50);
		assertTrue(live(3));
		assertFalse(live(4));
		// In four-cell mode, page 1 holds channels 4 to 7, so moving there stops 0 to 3 and starts
		// 4 to 7.
		pager().setCurrentItem(1);
		settle();
		assertFalse(live(0));
		assertTrue(live(4) && live(7));
		assertTrue(AppHost.waitFor(() -> playing(1, 0) && playing(1, 3)));
		assertTrue(indicator().getChildAt(1).isSelected());
		assertFalse(indicator().getChildAt(0).isSelected());
	}

	@Test
	public void doubleTapGoesFullScreenAndBackAndDragSwapsTwoCells() throws Exception {
		open(9107);
		playDevice();
		VideoViewer third = cell(0, 2);
		doubleTap(third);
		assertTrue(page(0).isScaledToFull());
		// Full screen makes the viewer as wide as the 480 dp screen.
		assertEquals(480, third.getWidth());
		doubleTap(third);
		assertFalse(page(0).isScaledToFull());
		assertEquals(8, page(0).getChildCount());
		assertTrue(AppHost.waitFor(() -> playing(0, 2)));

		VideoViewer first = cell(0, 0), second = cell(0, 1);
		long t = SystemClock.uptimeMillis();
		touch(first, MotionEvent.ACTION_DOWN, t, t);
		// 600 ms held still makes the touch a long press, which starts the drag; releasing over
		// cell 1 swaps the two viewers.
		frames(600);
		touch(page(0).getChildAt(1), MotionEvent.ACTION_MOVE, t, t + 700);
		touch(page(0).getChildAt(1), MotionEvent.ACTION_UP, t, t + 750);
		frames(50);
		assertEquals(1, channelShown(0, 0));
		assertEquals(0, channelShown(0, 1));
		// The viewer object itself moved, so the record and stop buttons below act on the channel
		// now in cell 0, which is channel 1.
		assertEquals(second, cell(0, 0));
		tap(cell(0, 0));
		assertEquals("Gate-CH 2", ((TextView) live.findViewById(R.id.liveplay_msg_textview)).getText().toString());
		click(R.id.liveplaysrecord_layout);
		popup(R.id.live_record_view1_btn).performClick();
		assertEquals(1, device(dev.getDvrId(), 1)[3]);
		assertEquals(0, device(dev.getDvrId(), 0)[3]);
		click(R.id.liveplaystop_layout);
		assertFalse(live(1));
		assertTrue(live(0));

		// A parent takes a drag over (cancel): the viewer goes back to its own cell
		VideoViewer fourth = cell(0, 3);
		t = SystemClock.uptimeMillis();
		touch(fourth, MotionEvent.ACTION_DOWN, t, t);
		frames(600);
		touch(page(0).getChildAt(4), MotionEvent.ACTION_MOVE, t, t + 700);
		touch(page(0).getChildAt(4), MotionEvent.ACTION_CANCEL, t, t + 750);
		frames(50);
		// After the cancel, the viewer is back under cell 3's layout and still playing.
		assertEquals(page(0).getChildAt(3), fourth.getParent().getParent());
		assertTrue(playing(0, 3));
	}

	/**
	 * One snapshot button saves the selected view, while the "all" button saves the eight views,
	 * bringing the rows to 9.
	 */
	@Test
	public void snapshotOfOneCellAndOfAllWritesImagesAndRows() throws Exception {
		open(9108);
		playDevice();
		click(R.id.liveplayscreenshot_layout);
		popup(R.id.live_snapshot_view2_btn).performClick();
		assertEquals(1, saved("images").size());
		assertEquals(live.getString(R.string.snapshot_done), ShadowToast.getTextOfLatestToast());
		popup(R.id.live_snapshot_all_btn).performClick();
		assertTrue(AppHost.waitFor(() -> saved("images").size() == 9));
		for (String name : saved("images")) {
			// Each saved file has to decode as an image, not merely exist.
			byte[] png = Files.readAllBytes(new File(ApplicationAttr.getSnapshotImageDir(), name).toPath());
			assertTrue(BitmapFactory.decodeByteArray(png, 0, png.length) != null);
		}
	}

	/**
	 * Element 3 is the recording flag; the row is written when recording starts, and the file is
	 * read back once recording stops.
	 */
	@Test
	public void recordingACellWritesAFileAndARow() throws Exception {
		open(9109);
		playDevice();
		click(R.id.liveplaysrecord_layout);
		popup(R.id.live_record_view3_btn).performClick();
		assertEquals(1, device(dev.getDvrId(), 2)[3]);
		assertEquals(1, saved("videos").size());
		// Lets half a second of stream reach the file before recording stops.
		Thread.sleep(500);
		popup(R.id.live_record_view3_btn).performClick();
		assertEquals(0, device(dev.getDvrId(), 2)[3]);
		File video = new File(ApplicationAttr.getRecordVideoDir(), saved("videos").get(0));
		assertTrue(video.getName().endsWith(".264") && video.length() > 24);
	}

	private void doubleTap(View v) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 2; i++) {
			// Two DOWN/UP pairs 100 ms apart, each held 30 ms, read as a double tap.
			touch(v, MotionEvent.ACTION_DOWN, t + 100 * i, t + 100 * i);
			touch(v, MotionEvent.ACTION_UP, t + 100 * i, t + 100 * i + 30);
		}
		frames(50);
	}

	private void hold(int id, int ms) {
		hold(live.findViewById(id), ms);
	}

	private void hold(View button, int ms) {
		long t = SystemClock.uptimeMillis();
		touch(button, MotionEvent.ACTION_DOWN, t, t);
		// Keeps the button down for ms of looper time, then gives 1000 ms after release for the
		// stop command to go out.
		frames(ms);
		touch(button, MotionEvent.ACTION_UP, t, t + ms);
		frames(1000);
	}

	@Test
	public void ptzButtonsRepeatWhileHeldStopOnReleaseAndTakeTheSpeedAndPresets() throws Exception {
		open(9110);
		playDevice();
		tap(cell(0, 2));
		click(R.id.liveplaycloud_layout);
		assertEquals(View.VISIBLE, live.findViewById(R.id.liveplay_cloudtool).getVisibility());
		// Each button is paired with the command number it must send; a hold of 1100 ms gives four
		// commands: the press, two repeats and the release.
		int[][] buttons = { { R.id.cloud_arrow_up_btn, 0 }, { R.id.cloud_arrow_down_btn, 1 }, { R.id.cloud_arrow_left_btn, 2 },
				{ R.id.cloud_arrow_right_btn, 3 }, { R.id.cloud_arrow_up_left_btn, 4 }, { R.id.cloud_arrow_up_right_btn, 5 },
				{ R.id.cloud_arrow_down_left_btn, 6 }, { R.id.cloud_arrow_down_right_btn, 7 }, { R.id.cloudscalefocus_near_btn, 8 }, { R.id.cloudscalefocus_far_btn, 9 },
				{ R.id.cloudfocus_near_btn, 10 }, { R.id.cloudfocus_far_btn, 11 }, { R.id.cloudaperture_off_btn, 12 },
				{ R.id.cloudaperture_on_btn, 13 } };
		for (int[] b : buttons) {
			int n = device(dev.getDvrId(), 2)[4];
			hold(b[0], 1100);
			int[] ptz = device(dev.getDvrId(), 2);
			assertEquals("press, two repeats, release", n + 4, ptz[4]);
			assertEquals(b[1], ptz[5]);
			assertEquals(0, ptz[8]);
		}
		// Before the speed dialog is used, each command carries speed 50.
		assertEquals(50, device(dev.getDvrId(), 2)[7]);

		click(R.id.cloudspeex_btn);
		SeekBar bar = (SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.ptzspeexseek);
		frames(50);
		long t = SystemClock.uptimeMillis();
		// The touch lands 80% of the way along the track between the paddings, which sets speed
		// 80; DOWN is 0 and UP is 1, so the events fall at t and t + 50.
		float x = bar.getPaddingLeft() + 0.8f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * action, action, x, bar.getHeight() / 2f, 0));
		ShadowDialog.getLatestDialog().cancel();
		// The speed reaches the recorder only with the next command, so one short hold follows.
		hold(R.id.cloud_arrow_left_btn, 100);
		assertEquals(80, device(dev.getDvrId(), 2)[7]);

		String[][] presets = { { "7", "SET" }, { "255", "GOTO" }, { "256", "GOTO" }, { "0", "SET" } };
		for (String[] preset : presets) {
			int n = device(dev.getDvrId(), 2)[4];
			// The SET label clicks ptzset_goto and GOTO clicks ptzset_call; 7 and 255 each send
			// one command (14 or 15) with that preset, while 256 and 0 send none, yet the dialog
			// closes in every case.
			click(R.id.cloudset_btn);
			Dialog dialog = ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.pointset_text)).setText(preset[0]);
			dialog.findViewById(preset[1].equals("SET") ? R.id.ptzset_goto : R.id.ptzset_call).performClick();
			assertFalse(dialog.isShowing());
			int[] ptz = device(dev.getDvrId(), 2);
			if (preset[0].equals("7") || preset[0].equals("255")) {
				assertEquals(n + 1, ptz[4]);
				assertEquals(preset[1].equals("SET") ? 14 : 15, ptz[5]);
				assertEquals(Integer.parseInt(preset[0]), ptz[6]);
			} else
				assertEquals(n, ptz[4]);
		}
	}

	@Test
	public void streamQualityRestartsTheSelectedCell() throws Exception {
		open(9111);
		playDevice();
		tap(cell(0, 3));
		click(R.id.device_arrow_right_btn);
		click(R.id.playtype_layout);
		assertEquals(View.VISIBLE, popup(R.id.live_fluent_button).getVisibility());
		int[] buttons = { R.id.live_clear_button, R.id.live_balance_button, R.id.live_fluent_button };
		for (int type = 0; type < 3; type++) {
			popup(buttons[type]).performClick();
			assertEquals(type, device(dev.getDvrId(), 3)[1]);
			assertTrue(cell(0, 3).isShowProgressBar());
			assertTrue(AppHost.waitFor(() -> playing(0, 3)));
		}
		// Channel 2, not selected, reports type 2 after the loop.
		assertEquals(2, device(dev.getDvrId(), 2)[1]);
	}

	@Test
	public void leavingKeepsTheChannelsAndComingBackPlaysThemAgain() throws Exception {
		name = "Gate:1;2";
		open(9112);
		playDevice();
		lc.pause().stop();
		for (int ch = 0; ch < 8; ch++)
			assertFalse(live(ch));
		lc.restart().resume();
		assertTrue(AppHost.waitFor(() -> playing(0, 0) && playing(0, 7)));
		assertTrue(live(7));
		live.onBackPressed();
		assertTrue(live.isFinishing());
		lc.pause().stop().destroy();
		assertFalse(live(0));
		menuEntryLive();
		assertTrue(AppHost.waitFor(() -> page(0).getChildCount() == 8 && playing(0, 0) && playing(0, 7)));
		assertEquals(5, channelShown(0, 5));
	}

	@Test
	public void landscapeShowsTheGridFullScreenWithATapMenuAndItsPtzBar() throws Exception {
		open(9113);
		playDevice();
		// The PTZ tool opened and closed once in portrait, then the phone turns.
		click(R.id.liveplaycloud_layout);
		click(R.id.liveplaycloud_layout);
		RuntimeEnvironment.setQualifiers("+land");
		lc.configurationChange();
		frames(50);
		assertEquals(R.id.liveview_pager_land, ((View) pager().getParent()).getId());
		assertTrue(AppHost.waitFor(() -> playing(0, 0) && playing(0, 7)));
		View menu = live.findViewById(R.id.liveview_menu_land);
		frames(8100);
		assertEquals(View.GONE, menu.getVisibility());
		tap(page(0).getChildAt(3));
		assertEquals(View.VISIBLE, menu.getVisibility());
		click(R.id.liveplaycloud_layout);
		assertEquals(View.VISIBLE, live.findViewById(R.id.livetool_land).getVisibility());
		hold(R.id.cloudscalefocus_near_btn, 100);
		// Cell 3 was the one tapped, so the bar's zoom-near button sends command 8 for channel 3.
		assertEquals(8, device(dev.getDvrId(), 3)[5]);
		VideoViewerLayout fourth = (VideoViewerLayout) page(0).getChildAt(3);
		doubleTap(fourth);
		View right = fourth.findViewById(R.id.ptzarrowright_btn);
		assertTrue(right.isShown());
		hold(right, 600);
		int[] ptz = device(dev.getDvrId(), 3);
		assertEquals(3, ptz[5]);
		assertEquals(0, ptz[8]);
		AppHost.screenshot(live, "live-land");
		doubleTap(fourth);
		RuntimeEnvironment.setQualifiers("+port");
		lc.configurationChange();
		frames(50);
		// Turning back puts the pager in the portrait container, with channel 3 still playing.
		assertEquals(R.id.pager_layout, ((View) pager().getParent()).getId());
		assertTrue(live(3) && playing(0, 3));
	}

	@Test
	public void rightsTheRecorderRefusesStartNoStreamAndNoPtz() throws Exception {
		open(9114);
		// The rights the recorder reports for this user, as the live view keeps them on the device.
		UserRightParam rights = new UserRightParam();
		rights.UserPreview = 1;
		rights.PreviewChannel = 0x7F;
		dev.setUsrRight(rights);
		tap(cell(0, 0).getmLivePlusImageBtn());
		pick(7);
		resumed();
		assertFalse(live(7));
		assertEquals(live.getString(R.string.channel_authority_limited), ShadowToast.getTextOfLatestToast());
		assertFalse(cell(0, 0).isShowProgressBar());
		tap(cell(0, 1).getmLivePlusImageBtn());
		pick(2);
		resumed();
		assertTrue(AppHost.waitFor(() -> playing(0, 1)));
		click(R.id.liveplaycloud_layout);
		hold(R.id.cloud_arrow_up_btn, 100);
		assertEquals(0, device(dev.getDvrId(), 2)[4]);
		// The field is changed after the rights were handed to the device; the refusal that
		// follows shows the live view reads this value.
		rights.UserPreview = 0;
		tap(cell(0, 2).getmLivePlusImageBtn());
		pick(4);
		resumed();
		assertFalse(live(4));
		assertEquals(live.getString(R.string.authority_limited), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutStorageSnapshotAndRecordSaveNothing() throws Exception {
		open(9115);
		playDevice();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		click(R.id.liveplayscreenshot_layout);
		popup(R.id.live_snapshot_view1_btn).performClick();
		assertEquals(live.getString(R.string.nostorage), ShadowToast.getTextOfLatestToast());
		// Cleared so the second assertion can only pass on a new toast from the record button.
		ShadowToast.reset();
		click(R.id.liveplaysrecord_layout);
		popup(R.id.live_record_view1_btn).performClick();
		assertEquals(live.getString(R.string.nostorage), ShadowToast.getTextOfLatestToast());
		assertEquals(0, device(dev.getDvrId(), 0)[3]);
		assertEquals(0, saved("images").size() + saved("videos").size());
	}
}
