/*
 * Covers the recordings section: the list of devices with recordings, one device's file list, and
 * deleting files by long press, by edit-mode selection and by Clear. startWith seeds dvr_usr rows
 * and waits for their logins. record makes real files and videos rows through SCDevice.
 * openManager, open and openRecordings walk from the menu to these screens. Results are checked
 * through rows and kept, which need both the file on disk and exactly one videos row. Each test
 * calls startWith first, because it drops the database handle and device list that earlier tests
 * in the same JVM left.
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
import android.os.Looper;
import android.widget.ListView;

import com.dallatia.rxcam.AppHost;
import com.dallatia.rxcam.R;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.util.AppUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Main menu entry 2: the devices with recordings on the phone, a device's recordings, and deleting them. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {

	/**
	 * Starts the app with recorders at 127.0.0.1 from the given port up in its device list; the
	 * main menu logs them in, as at every start.
	 */
	static MainActivity startWith(int port, String... names) throws Exception {
		StartupActivity startup = AppHost.startup();
		Intent next = null;
		// Waits up to about 10 seconds (100 steps of 100 ms) for the startup screen to launch its
		// next activity. If it never does, next stays null and buildActivity gets a null intent.
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(100);
			AppHost.idle();
			next = shadowOf(startup).getNextStartedActivity();
		}
		// a fresh install: drop the database handle and devices an earlier test of this JVM left
		DBhelper.getInstance(startup).destroy();
		DevicesManager.getInstance().deleteAllDevices();
		// Device i gets port + i. For example, Shop and Yard from port 9101 get 9101 and 9102,
		// which the device list later shows. Every device is stored with 8 channels.
		for (int i = 0; i < names.length; i++)
			db().execSQL("insert into dvr_usr (devicename, deviceip, deviceport, usrname, usrpwd, chnum)"
					+ " values (?, '127.0.0.1', ?, 'admin', '000000', 8)", new Object[] { names[i], port + i });
		// MainActivity is built from startup's intent only after the rows exist, so its login pass
		// finds the inserted devices.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		for (String name : names)
			assertTrue(AppHost.waitFor(() -> DevicesManager.getInstance().getCertainDevice(-1, name).isLogined()));
		return main;
	}

	/**
	 * Records the channels of a device at once for a while as Live's record button does (file in
	 * the record folder named by view position, a row in videos) and returns the file names.
	 */
	static String[] record(String name, long ms, int... channels) throws Exception {
		SCDevice scDevice = SCDevice.getInstance();
		int dvrId = DevicesManager.getInstance().getCertainDevice(-1, name).getDvrId();
		String[] files = new String[channels.length];
		for (int i = 0; i < channels.length; i++) {
			// Each channel is started live and then recorded, and both calls must return 0.
			assertEquals(0, scDevice.liveStart(dvrId, channels[i], 0));
			// The name is built from the loop index, not the channel, so channels 0 and 2 still
			// give names from "0" and "1".
			files[i] = AppUtil.getMediaFileName("VIDEO", String.valueOf(i));
			assertEquals(0, scDevice.liveStartRecord(dvrId, channels[i], ApplicationAttr.getRecordVideoDir() + files[i]));
			// The row stores the 1-based channel, which the list shows as CH1, CH3 and so on.
			db().execSQL("insert into videos values(null, ?, ?, ?)", new Object[] { name, channels[i] + 1, files[i] });
		}
		// All channels record together for ms milliseconds; then each stops recording before its
		// live stream stops.
		Thread.sleep(ms);
		for (int channel : channels) {
			scDevice.liveStopRecord(dvrId, channel);
			scDevice.liveStop(dvrId, channel);
		}
		return files;
	}

	/** Taps main menu entry 2 and then the device at the position. */
	static RecordVideosActivity openRecordings(MainActivity main, int position) {
		return open(openManager(main).get(), position);
	}

	static ActivityController<RecordManagerActivity> openManager(MainActivity main) {
		tap((ListView) main.findViewById(R.id.mainmenulistview), 2);
		return AppHost.next(main, RecordManagerActivity.class);
	}

	static RecordVideosActivity open(RecordManagerActivity manager, int position) {
		tap((ListView) manager.findViewById(R.id.recordmainlistview), position);
		return AppHost.next(manager, RecordVideosActivity.class).get();
	}

	static void tap(ListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, position);
		// idle runs the work posted to the main looper, so a started screen or selection change is
		// in place before the next check.
		AppHost.idle();
	}

	static android.database.sqlite.SQLiteDatabase db() {
		return DBhelper.getInstance(RuntimeEnvironment.getApplication()).getSqlDB();
	}

	static int rows(String sql, String... args) {
		try (Cursor cursor = db().rawQuery(sql, args)) {
			return cursor.getCount();
		}
	}

	static boolean kept(String file) {
		// A duplicate videos row also counts as not kept, since exactly one row is required.
		return new File(ApplicationAttr.getRecordVideoDir() + file).exists()
				&& rows("select * from videos where videoname = ?", file) == 1;
	}

	private static ListView list(android.app.Activity activity) {
		return (ListView) activity.findViewById(R.id.recordmainlistview);
	}

	private static void answer(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog is reset after the click, so a later answer or null check never sees this
		// one.
		dialog.getButton(button).performClick();
		AppHost.idle();
		ShadowAlertDialog.reset();
	}

	private static void longPress(ListView list, int position) {
		// The listener is called directly instead of through touch events, and this throws if the
		// list has no long-click listener.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
		AppHost.idle();
	}

	@Test
	public void theListShowsEachDeviceWithCountAndAddressAndADeviceShowsItsFiles() throws Exception {
		MainActivity main = startWith(9101, "Shop", "Yard");
		String[] shop = record("Shop", 1200, 0, 2);
		String[] yard = record("Yard", 1200, 1);

		RecordManagerActivity manager = openManager(main).get();
		// Each device shows name, address, port and count. Shop has two rows (channels 0 and 2)
		// and Yard has one.
		assertEquals("Shop\n 127.0.0.1\n 9101\n2 videos\nYard\n 127.0.0.1\n 9102\n1 videos\n", AppHost.texts(list(manager)));
		AppHost.screenshot(manager, "i8-recordings");

		RecordVideosActivity videos = open(manager, 1);
		// Yard recorded channel index 1, which shows as CH2.
		assertEquals(yard[0] + "\nCH2\nYard\n", AppHost.texts(list(videos)));
		// Finishing the file screen lets the same manager open the other device next.
		videos.finish();
		videos = open(manager, 0);
		assertEquals(shop[0] + "\nCH1\nShop\n" + shop[1] + "\nCH3\nShop\n", AppHost.texts(list(videos)));
		AppHost.screenshot(videos, "i8-recordings-shop");
	}

	@Test
	public void aLongPressEditModeAndClearDeleteFilesAndRowsAfterConfirming() throws Exception {
		MainActivity main = startWith(9111, "Shop");
		String[] files = record("Shop", 1200, 0, 1, 2, 3);
		ActivityController<RecordManagerActivity> manager = openManager(main);
		RecordVideosActivity videos = open(manager.get(), 0);
		ListView list = list(videos);

		// A confirmed long press deletes one file and its row, leaving three.
		longPress(list, 0);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(ApplicationAttr.getRecordVideoDir() + files[0]).exists());
		assertEquals(3, rows("select * from videos"));
		assertEquals(3, list.getAdapter().getCount());

		// After the long press, the list holds files 1, 2 and 3. In edit mode, selecting positions
		// 0 and 2 picks files[1] and files[3] and leaves files[2].
		videos.findViewById(R.id.next_layout).performClick();
		AppHost.idle();
		tap(list, 0);
		tap(list, 2);
		AppHost.screenshot(videos, "i8-recordings-edit");
		videos.findViewById(R.id.video_del_btn).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(ApplicationAttr.getRecordVideoDir() + files[1]).exists());
		assertFalse(new File(ApplicationAttr.getRecordVideoDir() + files[3]).exists());
		assertTrue(kept(files[2]));
		assertEquals(files[2] + "\nCH3\nShop\n", AppHost.texts(list));

		videos.findViewById(R.id.video_clear_btn).performClick();
		db().beginTransaction(); // holds the worker at its first delete until the list is drawn
		answer(DialogInterface.BUTTON_POSITIVE);
		db().endTransaction();
		// the worker's end reaches the list on the UI thread, not behind the list's back
		for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(50);
		assertEquals(list.getCount(), list.getAdapter().getCount());
		// The worker must then empty both the adapter and the drawn rows.
		assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 0 && list.getChildCount() == 0));
		assertFalse(new File(ApplicationAttr.getRecordVideoDir() + files[2]).exists());
		assertEquals(0, rows("select * from videos"));

		// back in the device list, which has nothing left to show and closes
		videos.finish();
		// A pause and a resume make the manager read its device list again.
		manager.pause().resume();
		assertTrue(manager.get().isFinishing());
	}

	@Test
	public void nothingIsDeletedWithoutASelectionOrAfterCancel() throws Exception {
		MainActivity main = startWith(9121, "Shop");
		String[] files = record("Shop", 1200, 0, 1);
		RecordVideosActivity videos = openRecordings(main, 0);
		ListView list = list(videos);

		videos.findViewById(R.id.next_layout).performClick();
		// In edit mode with nothing selected, Delete opens no dialog.
		videos.findViewById(R.id.video_del_btn).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Tapping the same row twice selects and then unselects it, so Delete again shows nothing.
		tap(list, 1);
		tap(list, 1);
		videos.findViewById(R.id.video_del_btn).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Delete with a selection, Clear and a long press are each cancelled with the negative
		// button, and all files and rows stay.
		tap(list, 0);
		videos.findViewById(R.id.video_del_btn).performClick();
		answer(DialogInterface.BUTTON_NEGATIVE);
		videos.findViewById(R.id.video_clear_btn).performClick();
		answer(DialogInterface.BUTTON_NEGATIVE);
		longPress(list, 1);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(kept(files[0]));
		assertTrue(kept(files[1]));
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void aDeviceRemovedFromTheDeviceListShowsDeletedAlsoAfterAnotherIsCleared() throws Exception {
		MainActivity main = startWith(9131, "Attic", "Barn");
		record("Attic", 1200, 0);
		record("Barn", 1200, 0);
		// Removing Barn from the device table leaves its videos row, so the list shows it as
		// deleted with an empty port line.
		DBhelper.getInstance(main).delDevice("Barn");

		ActivityController<RecordManagerActivity> manager = openManager(main);
		assertEquals("Attic\n 127.0.0.1\n 9131\n1 videos\nBarn\n Device deleted\n \n1 videos\n", AppHost.texts(list(manager.get())));

		RecordVideosActivity videos = open(manager.get(), 0);
		videos.findViewById(R.id.next_layout).performClick();
		videos.findViewById(R.id.video_clear_btn).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		// Clear finishes on a worker, so the test waits for Attic's rows to go instead of checking
		// at once.
		assertTrue(AppHost.waitFor(() -> rows("select * from videos where devicename = 'Attic'") == 0));
		videos.finish();
		manager.pause().resume();
		AppHost.idle();
		assertEquals("Barn\n Device deleted\n \n1 videos\n", AppHost.texts(list(manager.get())));

		// recordings of more than 32 devices
		for (int i = 0; i < 33; i++)
			db().execSQL("insert into videos values(null, ?, 1, ?)", new Object[] { "Old" + i, "old" + i + ".mp4" });
		manager.pause().resume();
		assertEquals(34, list(manager.get()).getAdapter().getCount());
	}
}
