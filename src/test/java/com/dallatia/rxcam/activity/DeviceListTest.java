/*
 * Writes devices straight into dvr_usr and channelinfo after the splash has started the main menu
 * but before that menu opens. It then opens the device list from the menu and checks what the list
 * shows, and what editing and deleting do to the rows, the channel rows and the device manager.
 * The static row and count helpers read the table back and are shared with DeviceAddTest. exitApp
 * closes the list screen and resets the database helper and the device manager after each test.
 */
package com.dallatia.rxcam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dallatia.rxcam.AppHost;
import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.network.SCDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ddns.DDNSServer;

/** The device list at start, editing a device and deleting devices. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

	private MainActivity main;
	/**
	 * Set by start, which every test calls, so that exitApp can destroy it.
	 */
	private ActivityController<DeviceManagerActivity> listScreen;
	private DDNSServer ddns;

	/** The app's own exit steps (MainActivity.onBackPressed), so the next start reads its new database. */
	@After
	public void exitApp() {
		if (ddns != null)
			ddns.stop();
		listScreen.pause().stop().destroy();
		DBhelper.getInstance(RuntimeEnvironment.getApplication()).destroy();
		DevicesManager.getInstance().deleteAllDevices();
	}

	@Test
	public void startLogsInTheStoredDevicesAndTheListShowsThemWithTheirState() throws Exception {
		ddns = new DDNSServer(80);
		ddns.register("4711", "127.0.0.1", 9103);
		ddns.start();
		// Shop uses the password the tests expect to log in, Home uses "secret", and Farm has only
		// a DDNS id.
		DeviceManagerActivity list = start(new Object[][] { { "Shop", "10.0.1.1", 9101, "000000", 8, "" },
				{ "Home", "10.0.1.2", 9102, "secret", 8, "" }, { "Farm", "", 9000, "000000", 8, "4711" } });

		// The list fills in and the state images change as logins finish, so the test polls for
		// the first row and both online images.
		assertTrue(AppHost.waitFor(() -> texts(list).contains("Shop\n10.0.1.1\n9101\n") && online(list, 0) && online(list, 2)));
		// A DDNS device shows "Device ID:" and its id in place of an address and port.
		assertEquals("Shop\n10.0.1.1\n9101\nHome\n10.0.1.2\n9102\nFarm\nDevice ID:4711\n", texts(list));
		assertFalse(online(list, 1));
		AppHost.screenshot(list, "i4-device-list");
	}

	@Test
	public void editingADdnsDeviceIntoAnIpDeviceUpdatesItsRowAndLogsItIn() throws Exception {
		DeviceManagerActivity list = start(new Object[][] { { "Farm", "", 9000, "000000", 8, "4712" } });
		ListView rows = list.findViewById(R.id.devicelistview);
		// A tap on a row opens DeviceAddActivity filled in from that device.
		rows.performItemClick(row(list, 0), 0, 0);
		DeviceAddActivity edit = AppHost.next(list, DeviceAddActivity.class).get();
		assertEquals("4712", text(edit, R.id.dev_ddns_id_text));
		assertEquals("admin", text(edit, R.id.dev_username_text));
		assertEquals("8", text(edit, R.id.dev_chnum_text));
		// In DDNS mode the address row is hidden.
		assertEquals(View.GONE, edit.findViewById(R.id.dev_ip_text_row).getVisibility());

		((Spinner) edit.findViewById(R.id.dev_login_mode_spinner)).setSelection(0);
		// Lets the spinner switch the form back to address fields.
		AppHost.idle();
		((EditText) edit.findViewById(R.id.dev_ip_text)).setText("10.0.2.1");
		((EditText) edit.findViewById(R.id.dev_port_text)).setText("9201");
		((HeadLayout) edit.findViewById(R.id.deviceadd_head)).next_layout.performClick();

		// The save rewrites the same row: new address and port, channel count 8 kept, DDNS id
		// emptied and flag cleared.
		assertEquals("10.0.2.1|9201|8||0", row("deviceip,deviceport,chnum,ddnsid,useddnsid", "Farm"));
		assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		assertEquals(LiveActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
		assertTrue(DevicesManager.getInstance().getCertainDevice(-1, "Farm").isLogined());
	}

	@Test
	public void aLongPressAndConfirmLogsOutAndDeletesADeviceWhoseNameHasAQuote() throws Exception {
		// The apostrophe in "Joe's" runs a quoted name through the delete path, which must match
		// both dvr_usr and channelinfo rows by that name.
		DeviceManagerActivity list = start(new Object[][] { { "Joe's", "10.0.3.1", 9301, "000000", 4, "" },
				{ "Shop", "10.0.3.2", 9302, "000000", 4, "" } });
		EyeHomeDevice joes = DevicesManager.getInstance().getCertainDevice(-1, "Joe's");
		// Waits for the login, so that the delete has a logged-in device to log out.
		assertTrue(AppHost.waitFor(joes::isLogined));
		ListView rows = list.findViewById(R.id.devicelistview);
		// Calls the long-click listener directly, as a long press would, and then confirms.
		rows.getOnItemLongClickListener().onItemLongClick(rows, row(list, 0), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();

		assertEquals("Shop\n10.0.3.2\n9302\n", texts(list));
		assertNull(row("id", "Joe's"));
		assertEquals(0, count("select count(*) from channelinfo where devicename=?", "Joe's"));
		assertNull(DevicesManager.getInstance().getCertainDevice(-1, "Joe's"));
		// A negative channel count from SCDevice for the device's id shows that it was logged out.
		assertTrue(SCDevice.getInstance().getChannelNum(joes.getDvrId()) < 0);
	}

	@Test
	public void multiSelectDeletesTheCheckedDevicesAndClearRemovesTheRest() throws Exception {
		Object[][] devices = new Object[5][];
		for (int i = 0; i < 5; i++)
			devices[i] = new Object[] { "ABCDE".substring(i, i + 1), "10.0.4." + i, 9401 + i, "x", 4, "" };
		DeviceManagerActivity list = start(devices);
		View bar = list.findViewById(R.id.device_multiselect_bar);
		assertEquals(View.GONE, bar.getVisibility());
		// The multi-select menu item shows the bar holding the delete and clear buttons.
		shadowOf(list).clickMenuItem(R.id.multiselect_item);
		AppHost.idle();
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Ticks B at position 1 and D at position 3.
		tick(list, 1);
		tick(list, 3);
		list.findViewById(R.id.device_del_btn).performClick();
		AppHost.idle();

		// A, C and E remain, and no tick survives the delete.
		assertEquals("A\n10.0.4.0\n9401\nC\n10.0.4.2\n9403\nE\n10.0.4.4\n9405\n", texts(list));
		for (int i = 0; i < 3; i++)
			assertFalse(((CheckBox) row(list, i).findViewById(R.id.multiselect_listview_checkbox)).isChecked());
		// Position 1 now holds C.
		tick(list, 1);
		list.findViewById(R.id.device_del_btn).performClick();
		AppHost.idle();
		assertEquals("A\n10.0.4.0\n9401\nE\n10.0.4.4\n9405\n", texts(list));
		assertEquals(2, count("select count(*) from dvr_usr"));
		// A long-press delete drops the ticks, whose positions have moved.
		tick(list, 1);
		ListView rows = list.findViewById(R.id.devicelistview);
		// Deletes A at position 0 while E at position 1 is ticked.
		rows.getOnItemLongClickListener().onItemLongClick(rows, row(list, 0), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		// With the ticks dropped, this delete removes nothing.
		list.findViewById(R.id.device_del_btn).performClick();
		AppHost.idle();
		assertEquals("E\n10.0.4.4\n9405\n", texts(list));
		// Clear removes the remaining devices whether or not they are ticked.
		list.findViewById(R.id.device_clear_btn).performClick();
		AppHost.idle();
		assertEquals("", texts(list));
		assertEquals(0, count("select count(*) from dvr_usr"));
	}

	private static void tick(DeviceManagerActivity list, int position) {
		row(list, position).findViewById(R.id.multiselect_listview_checkbox).performClick();
	}

	/** Installs the app, stores the given devices (name, ip, port, password, channels, DDNS id) and opens the list from the menu. */
	private DeviceManagerActivity start(Object[][] devices) throws Exception {
		StartupActivity startup = AppHost.startup();
		// peekNextStartedActivity leaves the intent in place, so AppHost.main can still take it.
		// The rows are therefore written before MainActivity is built.
		assertTrue(AppHost.waitFor(() -> shadowOf(startup).peekNextStartedActivity() != null));
		SQLiteDatabase db = DBhelper.getInstance(startup).getSqlDB();
		for (Object[] d : devices) {
			// An empty DDNS id marks an address device (flag 0); any other value marks a DDNS
			// device (flag 1).
			boolean ddnsId = !"".equals(d[5]);
			// 'admin' fills the user column. The other values follow d's order: name, address,
			// port, password, channel count, DDNS id.
			db.execSQL("insert into dvr_usr values(null,?,?,?,'admin',?,?,?,?)", new Object[] { d[0], d[1], d[2], d[3], d[4], d[5], ddnsId ? 1 : 0 });
			// One channelinfo row per channel, numbered 1 to d[4], with the other columns left at
			// their defaults.
			for (int i = 1; i <= (Integer) d[4]; i++)
				db.execSQL("insert into channelinfo (devicename, chnum, chindex) values(?,?,?)", new Object[] { d[0], i, i });
		}
		main = AppHost.main(startup);
		((ListView) main.findViewById(R.id.mainmenulistview)).performItemClick(null, 4, 4);
		listScreen = AppHost.next(main, DeviceManagerActivity.class);
		// Lets the list load and lay out its rows before the tests read them by position.
		AppHost.idle();
		return listScreen.get();
	}

	private static View row(DeviceManagerActivity list, int position) {
		// getChildAt counts on-screen rows, so these positions match list positions only while the
		// list is scrolled to the top.
		return ((ListView) list.findViewById(R.id.devicelistview)).getChildAt(position);
	}

	private static boolean online(DeviceManagerActivity list, int position) {
		View image = row(list, position).findViewById(R.id.device_status_img);
		// Drawables loaded from the same resource share a ConstantState, so comparing states tells
		// whether the background is device_state_on.
		return image.getBackground().getConstantState() == list.getDrawable(R.drawable.device_state_on).getConstantState();
	}

	private static String texts(DeviceManagerActivity list) {
		return AppHost.texts(list.findViewById(R.id.devicelistview));
	}

	private static String text(DeviceAddActivity add, int id) {
		return ((TextView) add.findViewById(id)).getText().toString();
	}

	/** The given columns of the device's dvr_usr row, joined by '|', or null when it has none. */
	static String row(String columns, String name) {
		// columns is pasted into the SQL and must be a comma list of dvr_usr column names; the
		// device name goes in as a bound argument.
		try (Cursor c = db().rawQuery("select " + columns + " from dvr_usr where devicename=?", new String[] { name })) {
			if (!c.moveToFirst())
				return null;
			StringBuilder out = new StringBuilder(c.getString(0));
			for (int i = 1; i < c.getColumnCount(); i++)
				out.append('|').append(c.getString(i));
			return out.toString();
		}
	}

	static int count(String sql, String... args) {
		try (Cursor c = db().rawQuery(sql, args)) {
			// count(*) always yields one row, so the result of moveToFirst is not checked.
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	private static SQLiteDatabase db() {
		// Uses the application context, so the helpers work without an activity.
		return DBhelper.getInstance(RuntimeEnvironment.getApplication()).getSqlDB();
	}
}
