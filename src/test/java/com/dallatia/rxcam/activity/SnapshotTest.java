/*
 * Robolectric tests that drive the snapshot screens the way a user would, from the main menu to
 * the per-device list, a device's grid and the full screen viewer. Each test calls start() first,
 * which stores devices and waits for their logins, then saves real snapshot files and images rows
 * with snap(). Assertions compare both the screens' text and the images table and files on disk.
 * stored() and names() both end each name with a newline, so their results compare directly.
 * start() sets main, which the navigation helpers and the @After cleanup then use.
 */
package com.dallatia.rxcam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dallatia.rxcam.AppHost;
import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.util.AppUtil;
import com.dallatia.rxcam.viewidget.LoadedDrawable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The snapshot list, a device's grid and the full screen viewer. */
@RunWith(RobolectricTestRunner.class)
public class SnapshotTest {

	/**
	 * Set by start(); openList() clicks this activity's menu and quit() uses it as the database
	 * context.
	 */
	private MainActivity main;

	@After
	public void quit() {
		// a new process next time: the database singleton must not outlive the wiped folder
		DBhelper.getInstance(main).destroy();
		// Empties the device singleton so the next test's start() waits for exactly its own
		// devices, since it compares getAllDevices().length with the names it was given.
		DevicesManager.getInstance().deleteAllDevices();
	}

	@Test
	public void listShowsEachDeviceWithAThumbnailAndTheCount() throws Exception {
		start(9101, "Gate", "Yard");
		snap("Gate", 0, 0);
		snap("Gate", 1, 1);
		snap("Yard", 2, 2);

		ActivityController<SnapShotManagerActivity> list = openList();
		ListView rows = (ListView) list.get().findViewById(R.id.recordmainlistview);
		assertEquals(2, rows.getChildCount());
		// Rows follow the devices and count their images rows: Gate has two snaps and Yard one.
		assertEquals("Gate\n2 images\nYard\n1 images\n", AppHost.texts(rows));
		ImageView thumb = (ImageView) rows.getChildAt(1).findViewById(R.id.info_img);
		// The second row's thumbnail is a decoded bitmap, scaled to 80 pixels wide.
		assertEquals(80, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
		AppHost.screenshot(list.get(), "snapshot-list");

		// snapshots of more than 32 devices
		for (int i = 0; i < 33; i++)
			DBhelper.getInstance(main).getSqlDB().execSQL("insert into images values(null, ?, 1, ?)",
					new Object[] { "Old" + i, "old" + i + ".jpg" });
		// Pausing and resuming makes the list read the table again: 2 devices with files plus 33
		// "Old" devices gives 35 rows, so the list holds more than 32 devices.
		list.pause().resume();
		assertEquals(35, rows.getAdapter().getCount());
	}

	@Test
	public void gridLoadsThumbnailsSelectsDeletesAndClears() throws Exception {
		start(9111, "Gate");
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < 4; i++)
			names.add(snap("Gate", i, i));
		ActivityController<SnapShotManagerActivity> list = openList();
		AsyncSnapShotGridActivity grid = openGrid(list.get(), 0).get();
		GridView cells = (GridView) grid.findViewById(R.id.snapshot_gridview);
		assertEquals(4, cells.getChildCount());
		// Thumbnails arrive off the UI thread, so the test polls; a cell counts as loaded once its
		// drawable is no longer a LoadedDrawable.
		assertTrue(AppHost.waitFor(() -> loaded(cells, 0) && loaded(cells, 3)));
		AppHost.screenshot(grid, "snapshot-grid");

		// a long press starts the selection, a tap in edit mode adds to it
		cells.getChildAt(1).performLongClick();
		// After the long press on cell 1 has turned on edit mode, this tap adds cell 3, so two are
		// selected and the button reads Delete(2).
		tap(cells, 3);
		Button del = (Button) grid.findViewById(R.id.image_del_btn);
		assertEquals(View.VISIBLE, grid.findViewById(R.id.snapshot_del_bar).getVisibility());
		assertEquals("Delete(2)", del.getText().toString());
		AppHost.screenshot(grid, "snapshot-grid-selected");
		del.performClick();
		confirm();
		// Only the images rows of cells 1 and 3 are gone, and the next lines check that their
		// files are removed as well.
		assertEquals(names(names.get(0), names.get(2)), stored("Gate"));
		assertFalse(new File(ApplicationAttr.getSnapshotImageDir() + names.get(1)).exists());
		assertFalse(new File(ApplicationAttr.getSnapshotImageDir() + names.get(3)).exists());
		// The grid drops the two deleted cells and the selection count starts again from zero.
		assertEquals(2, cells.getChildCount());
		assertEquals("Delete(0)", del.getText().toString());

		grid.findViewById(R.id.image_clear_btn).performClick();
		// The test thread's open transaction blocks the clearing worker's first delete, so
		// confirm() returns while the worker is still running; ending the transaction lets it go
		// on.
		DBhelper.getInstance(main).getSqlDB().beginTransaction(); // holds the worker at its first delete
		confirm();
		DBhelper.getInstance(main).getSqlDB().endTransaction();
		// the worker's end reaches the grid on the UI thread, not behind the grid's back
		for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(50);
		// The loop just above waits up to 100 × 50 ms = 5 s for the main looper to get work,
		// meaning the worker has posted its result. After that the GridView's cached count must
		// still match its adapter, which holds when the data changed on the UI thread along with
		// the grid.
		assertEquals(cells.getCount(), cells.getAdapter().getCount());
		assertTrue(AppHost.waitFor(() -> cells.getChildCount() == 0));
		assertEquals(names(), stored("Gate"));
		assertFalse(new File(ApplicationAttr.getSnapshotImageDir() + names.get(0)).exists());
		assertEquals(View.GONE, grid.findViewById(R.id.snapshot_del_bar).getVisibility());

		// back on the list, a device without snapshots is gone: here the last one, so the list closes
		grid.finish();
		list.pause().resume();
		// Gate was the only device and now has no images, so the reloaded list finishes itself.
		assertTrue(list.get().isFinishing());
	}

	@Test
	public void displaySwipesShowsPositionPlaysSendsAndDeletes() throws Exception {
		start(9121, "Gate");
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < 3; i++)
			names.add(snap("Gate", i, i));
		AsyncSnapShotGridActivity grid = openGrid(openList().get(), 0).get();
		tap((GridView) grid.findViewById(R.id.snapshot_gridview), 0);
		ActivityController<SnapshotDisplayActivity> shown = AppHost.next(grid, SnapshotDisplayActivity.class);
		SnapshotDisplayActivity show = shown.get();
		// Lets the pager lay out its pages before the labels and sizes are read.
		AppHost.idle();
		ViewPager pager = (ViewPager) show.findViewById(R.id.snapshot_viewpager);
		// The labels are name, device, channel and position; CH1 because snap() stores channel 0
		// as 1.
		assertEquals(names.get(0) + "\nGate\nCH1\n1/3\n", labels(show));
		AppHost.screenshot(show, "snapshot-display");

		// a tap shows the picture alone, another brings the menu back; a swipe leaves it
		View menu = show.findViewById(R.id.snapshot_menu_layout);
		// Start and end x are equal, so this is a tap, which hides the menu; the next tap shows it
		// again.
		touch(show, 240, 400, 240);
		assertEquals(View.GONE, menu.getVisibility());
		touch(show, 240, 400, 240);
		assertEquals(View.VISIBLE, menu.getVisibility());
		// A drag from 10 px inside the right edge to x = 10 pages forward to item 1, and the menu
		// stays as it was.
		touch(show, pager.getWidth() - 10, pager.getHeight() / 2, 10);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.VISIBLE, menu.getVisibility());
		assertEquals(names.get(1) + "\nGate\nCH2\n2/3\n", labels(show));

		// Deleting the shown item 1 leaves names 0 and 2, and the viewer then shows the former
		// third image as 2/2.
		show.findViewById(R.id.image_delete_btn).performClick();
		confirm();
		assertEquals(names(names.get(0), names.get(2)), stored("Gate"));
		assertFalse(new File(ApplicationAttr.getSnapshotImageDir() + names.get(1)).exists());
		assertEquals(names.get(2) + "\nGate\nCH3\n2/2\n", labels(show));

		// the slide show moves on by itself, from the last back to the first, until it is stopped
		View play = show.findViewById(R.id.image_play_btn);
		// Play starts on the last of the two pages, so reaching item 0 shows the slide show
		// wrapping round to the first.
		play.performClick();
		assertTrue(AppHost.waitFor(() -> pager.getCurrentItem() == 0));
		play.performClick();
		assertEquals(names.get(0) + "\nGate\nCH1\n1/2\n", labels(show));

		// Send opens a chooser whose wrapped ACTION_SEND intent streams the file of the image on
		// screen.
		show.findViewById(R.id.image_send_btn).performClick();
		Intent chooser = shadowOf(show).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(new File(ApplicationAttr.getSnapshotImageDir() + names.get(0))),
				send.getParcelableExtra(Intent.EXTRA_STREAM));

		// leaving while the slide show runs ends its timer's thread
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// java.util.Timer names its thread "Timer-" plus a number by default; the test picks the
		// one that appeared after the set taken just before Play.
		play.performClick();
		Thread timer = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> !before.contains(t) && t.getName().startsWith("Timer-")).findFirst().get();
		shown.pause().stop().destroy();
		// Waits at most 2 s for the timer thread to end once the viewer has been destroyed.
		timer.join(2000);
		assertFalse(timer.isAlive());
	}

	@Test
	public void displayLetsGoOfPicturesOutOfThePagersReach() throws Exception {
		start(9141, "Gate");
		for (int i = 0; i < 6; i++)
			snap("Gate", i, i);
		AsyncSnapShotGridActivity grid = openGrid(openList().get(), 0).get();
		tap((GridView) grid.findViewById(R.id.snapshot_gridview), 0);
		SnapshotDisplayActivity show = AppHost.next(grid, SnapshotDisplayActivity.class).get();
		AppHost.idle();
		ViewPager pager = (ViewPager) show.findViewById(R.id.snapshot_viewpager);
		for (int i = 0; i < 5; i++)
			touch(show, pager.getWidth() - 10, pager.getHeight() / 2, 10);
		touch(show, 240, 400, 240); // a tap: the last swipe's scroll comes to its end
		assertEquals(5, pager.getCurrentItem());
		// With six images and five swipes the viewer is on item 5, far outside the pager's reach
		// of item 0, so the cached view for item 0 must be released.
		assertNull(show.imgViewCacheList.get(0));
	}

	@Test
	public void nothingSelectedDeletesNothingAndAGoneFileStillShowsAndDeletes() throws Exception {
		start(9131, "Gate");
		String gone = snap("Gate", 0, 0);
		String kept = snap("Gate", 1, 1);
		// Only the file goes: its row stays, so the list still counts 2 images and the grid 2
		// cells.
		new File(ApplicationAttr.getSnapshotImageDir() + gone).delete();

		SnapShotManagerActivity list = openList().get();
		assertEquals("Gate\n2 images\n", AppHost.texts(list.findViewById(R.id.recordmainlistview)));
		ActivityController<AsyncSnapShotGridActivity> grid = openGrid(list, 0);
		GridView cells = (GridView) grid.get().findViewById(R.id.snapshot_gridview);
		assertTrue(AppHost.waitFor(() -> loaded(cells, 0) && loaded(cells, 1)));

		// edit mode with nothing selected: Delete asks nothing and keeps everything
		HeadLayout head = (HeadLayout) grid.get().findViewById(R.id.remoteplayback_head);
		// The head's next_layout turns on edit mode without any cell being selected.
		head.next_layout.performClick();
		grid.get().findViewById(R.id.image_del_btn).performClick();
		// No dialog has been shown, so Delete with an empty selection asks nothing.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(names(gone, kept), stored("Gate"));

		// the image without its file opens (empty) and can be deleted
		head.next_layout.performClick();
		tap(cells, 0);
		SnapshotDisplayActivity show = AppHost.next(grid.get(), SnapshotDisplayActivity.class).get();
		assertEquals(gone + "\nGate\nCH1\n1/2\n", labels(show));
		show.findViewById(R.id.image_delete_btn).performClick();
		confirm();
		assertEquals(names(kept), stored("Gate"));
		// After deleting the image with no file, the kept one shows as 1/1, with CH2 from its
		// stored channel.
		assertEquals(kept + "\nGate\nCH2\n1/1\n", labels(show));
		show.finish();
		// Resuming the grid makes it reload; one cell remains.
		grid.pause().resume();
		AppHost.idle();
		assertEquals(1, cells.getChildCount());
	}

	// ---- the app's start with stored devices, and snapshots as the live screen saves them ----

	/** Starts the app with the devices stored at 127.0.0.1, from port on (admin, 000000), and waits for their logins. */
	private void start(int port, String... devices) throws Exception {
		StartupActivity startup = AppHost.startup();
		// Rows are inserted only once the splash has started its next activity, and the main
		// screen is opened after that.
		assertTrue(AppHost.waitFor(() -> shadowOf(startup).peekNextStartedActivity() != null));
		for (String name : devices)
			DBhelper.getInstance(startup).getSqlDB().execSQL(
					"insert into dvr_usr(devicename, deviceip, deviceport, usrname, usrpwd, chnum) values(?, ?, ?, ?, ?, 8)",
					new Object[] { name, "127.0.0.1", port++, "admin", ApplicationAttr.DefaultPassword });
		main = AppHost.main(startup);
		// Polls until the manager holds one device per name and every one of them reports logged
		// in.
		assertTrue(AppHost.waitFor(() -> DevicesManager.getInstance().getAllDevices() != null
				&& DevicesManager.getInstance().getAllDevices().length == devices.length
				&& loggedIn()));
	}

	/**
	 * True only when every device is logged in; with no devices it is true.
	 */
	private static boolean loggedIn() {
		for (EyeHomeDevice dev : DevicesManager.getInstance().getAllDevices())
			if (!dev.isLogined())
				return false;
		return true;
	}

	/** A snapshot of a live channel, saved and recorded as LiveActivity does; returns the file name. */
	private String snap(String device, int channel, int view) {
		EyeHomeDevice dev = null;
		for (EyeHomeDevice d : DevicesManager.getInstance().getAllDevices())
			if (d.getDeviceName().equals(device))
				dev = d;
		// A snapshot is taken from a live stream, so the channel is started first and stopped
		// afterwards.
		SCDevice.getInstance().liveStart(dev.getDvrId(), channel, 0);
		String name = AppUtil.getMediaFileName("IMAGE", String.valueOf(view));
		// A positive result from snapshot means the image was written at that path.
		assertTrue(SCDevice.snapshot(dev.getDvrId(), channel, ApplicationAttr.getSnapshotImageDir() + name, 0) > 0);
		SCDevice.getInstance().liveStop(dev.getDvrId(), channel);
		// The channel is stored from 1, as the viewer's CH labels show; the first column takes
		// null.
		DBhelper.getInstance(main).getSqlDB().execSQL("insert into images values(null, ?, ?, ?)",
				new Object[] { device, channel + 1, name });
		return name;
	}

	/**
	 * Returns the device's image names in the order the query gives, each followed by a newline,
	 * in the same form as names().
	 */
	private static String stored(String device) {
		StringBuilder out = new StringBuilder();
		Cursor c = DBhelper.getInstance(null).getSqlDB().rawQuery(
				"select imagename from images where devicename=?", new String[] { device });
		while (c.moveToNext())
			out.append(c.getString(0)).append('\n');
		c.close();
		return out.toString();
	}

	/**
	 * With no arguments it returns an empty string, which is what stored() returns for a device
	 * with no rows.
	 */
	private static String names(String... names) {
		StringBuilder out = new StringBuilder();
		for (String name : names)
			out.append(name).append('\n');
		return out.toString();
	}

	// ---- what a user does ----

	private ActivityController<SnapShotManagerActivity> openList() {
		ListView menu = (ListView) main.findViewById(R.id.mainmenulistview);
		// Item 3 of the main menu opens the snapshot list; its position is also passed as the id.
		menu.performItemClick(menu.getChildAt(3), 3, 3);
		ActivityController<SnapShotManagerActivity> list = AppHost.next(main, SnapShotManagerActivity.class);
		// Runs the looper so the list has loaded its rows before the test reads them.
		AppHost.idle();
		return list;
	}

	private static ActivityController<AsyncSnapShotGridActivity> openGrid(SnapShotManagerActivity list, int row) {
		ListView rows = (ListView) list.findViewById(R.id.recordmainlistview);
		rows.performItemClick(rows.getChildAt(row), row, row);
		ActivityController<AsyncSnapShotGridActivity> grid = AppHost.next(list, AsyncSnapShotGridActivity.class);
		AppHost.idle();
		return grid;
	}

	private static void tap(GridView cells, int position) {
		cells.performItemClick(cells.getChildAt(position), position, position);
		AppHost.idle();
	}

	private static boolean loaded(GridView cells, int position) {
		View cell = cells.getChildAt(position);
		// An empty cell counts as not loaded, as does one still showing a LoadedDrawable.
		return cell != null && !(((ImageView) cell).getDrawable() instanceof LoadedDrawable);
	}

	private static void confirm() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Presses the positive button of the most recent dialog, then runs the looper so its work
		// is done.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
	}

	/** A finger put down at (x, y) and lifted at (toX, y); the same x is a tap. */
	private static void touch(SnapshotDisplayActivity show, int x, int y, int toX) {
		long t = SystemClock.uptimeMillis();
		show.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			show.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + i * (toX - x) / 10, y, 0));
		show.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, y, 0));
		AppHost.idle();
	}

	private static String labels(SnapshotDisplayActivity show) {
		// AppHost.texts ends each text with a newline, so the four labels read as name, device,
		// channel and position lines.
		return AppHost.texts(show.findViewById(R.id.image_name_text)) + AppHost.texts(show.findViewById(R.id.image_device_text))
				+ AppHost.texts(show.findViewById(R.id.image_channel_text)) + AppHost.texts(show.findViewById(R.id.image_position_text));
	}
}
