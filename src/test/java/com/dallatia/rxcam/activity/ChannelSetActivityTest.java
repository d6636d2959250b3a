/*
 * Drives the device and channel picker through a full app start, with devices written straight
 * into dvr_usr and channelinfo and logged in through DevicesManager. It then checks what the
 * picker returns for each request code and what the channel screen reads and saves. Helpers find a
 * device's group in the ExpandableListView, expand it with a tap and turn a child index into a
 * flat list position, so taps land on rows the way a finger would. Each test begins with
 * AppHost.start, which empties the app's databases folder.
 */
package com.dallatia.rxcam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dallatia.rxcam.AppHost;
import com.dallatia.rxcam.R;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.BindException;
import java.util.Locale;

import ddns.DDNSServer;

/**
 * The device and channel picker (ChannelSetActivity) and a channel's parameters
 * (ChannelInfoSetActivity), against the recorder stand-in at 127.0.0.1 (each test its own port, as
 * the stand-in keeps parameters per address).
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelSetActivityTest {

	/** Adds a device as DeviceAddActivity saves one (dvr_usr and channelinfo rows), then logs it in. */
	private static EyeHomeDevice addDevice(Context context, String name, int port, String ddnsId, String password) {
		SQLiteDatabase db = DBhelper.getInstance(context).getSqlDB();
		db.execSQL("insert into dvr_usr values(null,?,?,?,?,?,?,?,?)", new Object[] { name,
				ddnsId == null ? "127.0.0.1" : "", port, "admin", password, 8, ddnsId == null ? "" : ddnsId,
				ddnsId == null ? 0 : 1 });
		// One channelinfo row per channel, with chnum and chindex both set to the channel's
		// 1-based number and the text columns left empty.
		for (int i = 1; i <= 8; i++)
			db.execSQL("insert into channelinfo values(null,?,?,?,'','','','','','')", new Object[] { name, i, i });
		EyeHomeDevice device = new EyeHomeDevice();
		// Reads back the id SQLite assigned, so the in-memory device carries the same row id as
		// the table.
		Cursor c = db.rawQuery("select id from dvr_usr where devicename=?", new String[] { name });
		c.moveToFirst();
		device.setDevDBid(c.getInt(0));
		c.close();
		device.setDeviceName(name);
		device.setDeviceIP(ddnsId == null ? "127.0.0.1" : "");
		device.setDevicePort(port);
		device.setUsrName("admin");
		device.setUsrPassword(password);
		if (ddnsId != null) {
			device.setDdnsid(ddnsId);
			device.setUseDDNSid(true);
		}
		// The device is registered with the manager before its login starts. The login result
		// reaches the UI thread later, which is why addLoggedIn polls.
		DevicesManager.getInstance().insertDevice(device);
		DevicesManager.getInstance().deviceLogin(device);
		return device;
	}

	private static EyeHomeDevice addLoggedIn(Context context, String name, int port, String ddnsId) throws Exception {
		final EyeHomeDevice device = addDevice(context, name, port, ddnsId, "000000");
		// Polls for up to five seconds. The password "000000" is the one these tests expect to log
		// in, while addDevice with "wrong" leaves a device that does not.
		assertTrue(AppHost.waitFor(() -> device.isLogined()));
		return device;
	}

	/** Taps the row at a flat position of the list (groups and their expanded children). */
	private static void tap(ExpandableListView list, int position) {
		AppHost.idle();
		// getChildAt counts only the rows on screen, so the flat position is shifted by the first
		// visible one. The idle before it lets the list lay out its rows.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		// Runs what the click posted, such as a finish or a started activity, before the caller
		// checks.
		AppHost.idle();
	}

	private static int group(ExpandableListView list, String name) {
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++)
			if (name.equals(list.getExpandableListAdapter().getGroup(g)))
				return g;
		// -1 when no group carries the name.
		return -1;
	}

	/** Expands a device's group by tapping it and returns the flat position of its first channel. */
	private static int expand(ExpandableListView list, String name) {
		int g = group(list, name);
		// Converts the group index to its flat position, which also counts the expanded children
		// of any group above it.
		int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
		tap(list, position);
		// Once expanded, a group's children follow it directly, so its first child sits one below.
		// For a group at flat position 0, the first channel is at 1 and child index 4 is at 5.
		return position + 1;
	}

	private static String childText(ExpandableListView list, String device, int child) {
		// Builds the child view from the adapter rather than from the screen, so the label can be
		// read even for rows outside the visible window.
		View row = list.getExpandableListAdapter().getChildView(group(list, device), child, false, null, list);
		return ((TextView) row.findViewById(R.id.live_devicelist_channel_text)).getText().toString();
	}

	private static ExpandableListView list(ChannelSetActivity picker) {
		return (ExpandableListView) picker.findViewById(R.id.playbacklistview);
	}

	/** Opens the picker with the extras LiveActivity sends. */
	private static ChannelSetActivity picker(Context from, int requestCode, String dataList) {
		Intent intent = new Intent(from, ChannelSetActivity.class);
		// fetchDevice, requestCode and dataList are the extras the picker reads to decide what a
		// tap returns.
		intent.putExtra("fetchDevice", 1).putExtra("requestCode", requestCode).putExtra("dataList", dataList);
		return Robolectric.buildActivity(ChannelSetActivity.class, intent).setup().get();
	}

	@Test
	public void playbackPicksAChannelOfALoggedInDevice() throws Exception {
		MainActivity main = AppHost.start();
		addLoggedIn(main, "Yard", 9101, null);
		addDevice(main, "Shed", 9102, null, "wrong");
		ListView menu = (ListView) main.findViewById(R.id.mainmenulistview);
		menu.performItemClick(menu.getChildAt(1), 1, 1);
		PlaybackVideosActivity playback = AppHost.next(main, PlaybackVideosActivity.class).get();
		playback.findViewById(R.id.playback_deviceinfo_btn).performClick();
		ChannelSetActivity picker = AppHost.next(playback, ChannelSetActivity.class).get();
		ExpandableListView list = list(picker);

		// Groups appear in the order the devices were inserted.
		assertTrue(AppHost.texts(picker.getWindow().getDecorView()).contains("Yard\nShed\n"));
		expand(list, "Shed");
		// A device that did not log in lists no channels, even after it is expanded.
		assertEquals(0, list.getExpandableListAdapter().getChildrenCount(group(list, "Shed")));
		int first = expand(list, "Yard");
		assertEquals(8, list.getExpandableListAdapter().getChildrenCount(group(list, "Yard")));
		assertEquals("CH 01", childText(list, "Yard", 0));
		assertEquals("CH 08", childText(list, "Yard", 7));
		AppHost.screenshot(picker, "i5_picker_playback");
		// Child index 4 is the row labelled CH 05. The result below carries the index 4, not the
		// label's number.
		tap(list, first + 4);

		assertTrue(picker.isFinishing());
		// The picker answers the playback screen with result code 5.
		assertEquals(5, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals("Yard", result.getStringExtra("devicename"));
		assertEquals(4, result.getIntExtra("channel", -1));
	}

	@Test
	public void liveSkipsAPlayingChannelAndAsksADeviceWithoutChannels() throws Exception {
		MainActivity main = AppHost.start();
		addLoggedIn(main, "Porch", 9111, null);
		addDevice(main, "Attic", 9112, null, "wrong");

		// Request 2 (LiveActivity.getOneChannel): channel 2 of Porch already plays in a view.
		ChannelSetActivity picker = picker(main, 2, "2:Porch:false");
		ExpandableListView list = list(picker);
		int first = expand(list, "Porch");
		// Index 2, named in dataList together with Porch, is refused: the picker neither finishes
		// nor sets a result.
		tap(list, first + 2);
		assertFalse(picker.isFinishing());
		assertNull(shadowOf(picker).getResultIntent());
		tap(list, first + 3);
		// The result code echoes request code 2, and the channel is the tapped index 3.
		assertEquals(2, shadowOf(picker).getResultCode());
		assertEquals(3, shadowOf(picker).getResultIntent().getIntExtra("channel", -1));

		// Request 4 (LiveActivity.getAllChannel): a device, not a channel; one not logged in gives nothing.
		picker = picker(main, 4, null);
		list = list(picker);
		// Under request 4, tapping a group is itself the choice. Attic is not logged in, so the
		// picker stays open.
		expand(list, "Attic");
		assertFalse(picker.isFinishing());
		expand(list, "Porch");
		assertTrue(picker.isFinishing());
		assertEquals(4, shadowOf(picker).getResultCode());
		assertEquals("Porch", shadowOf(picker).getResultIntent().getStringExtra("devicename"));
		// The whole-device answer carries channel 0.
		assertEquals(0, shadowOf(picker).getResultIntent().getIntExtra("channel", -1));
	}

	/** Opens a channel's parameters as a user does: main menu, Channel Settings, device, channel. */
	private static ChannelInfoSetActivity openChannel(MainActivity main, String device, int channel) {
		ListView menu = (ListView) main.findViewById(R.id.mainmenulistview);
		// Menu position 6 opens the picker without the LiveActivity extras. A channel tap there
		// opens ChannelInfoSetActivity instead of returning a result.
		menu.performItemClick(menu.getChildAt(6), 6, 6);
		ChannelSetActivity picker = AppHost.next(main, ChannelSetActivity.class).get();
		ExpandableListView list = list(picker);
		tap(list, expand(list, device) + channel);
		return AppHost.next(picker, ChannelInfoSetActivity.class).get();
	}

	private static String shown(ChannelInfoSetActivity info) {
		// Joins number, name, resolution, bitrate, frame rate and audio with spaces. For example,
		// child index 2 gives "3 CH3 D1 128 25 true", because the channel number is one above the
		// index.
		return ((EditText) info.findViewById(R.id.channel_num)).getText() + " "
				+ ((EditText) info.findViewById(R.id.channel_name)).getText() + " "
				+ ((Spinner) info.findViewById(R.id.channel_resolution)).getSelectedItem() + " "
				+ ((Spinner) info.findViewById(R.id.channel_maxbitrate)).getSelectedItem() + " "
				+ ((Spinner) info.findViewById(R.id.channel_framerate)).getSelectedItem() + " "
				+ ((ToggleButton) info.findViewById(R.id.channel_audio)).isChecked();
	}

	@Test
	public void channelSettingsReadsAndWritesAChannelOnTheDeviceAndInTheTable() throws Exception {
		MainActivity main = AppHost.start();
		addLoggedIn(main, "Gate", 9121, null);

		AppHost.screenshot(main, "i5_main_menu");
		ChannelInfoSetActivity info = openChannel(main, "Gate", 2);
		// Child index 2 opens the channel numbered 3.
		assertEquals("3 CH3 D1 128 25 true", shown(info));
		((EditText) info.findViewById(R.id.channel_name)).setText("Drive");
		((Spinner) info.findViewById(R.id.channel_resolution)).setSelection(2);
		((Spinner) info.findViewById(R.id.channel_maxbitrate)).setSelection(3);
		((Spinner) info.findViewById(R.id.channel_framerate)).setSelection(9);
		((ToggleButton) info.findViewById(R.id.channel_audio)).setChecked(false);
		// Lets the spinners' selection listeners run before the screenshot and the save.
		AppHost.idle();
		AppHost.screenshot(info, "i5_channel_info");
		// The title bar's right button saves the channel, both to the device and to its
		// channelinfo row.
		info.findViewById(R.id.next_layout).performClick();
		AppHost.idle();

		// A new screen reads the device back; offline, it reads the row the save refreshed.
		assertEquals("3 Drive CIF 32 10 false", shown(openChannel(main, "Gate", 2)));
		// Only the edited channel changed; index 1 keeps its own values.
		assertEquals("2 CH2 D1 128 25 true", shown(openChannel(main, "Gate", 1)));
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the screen reads the stored row instead, and that row already
		// holds the saved values.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("3 Drive CIF 32 10 false", shown(openChannel(main, "Gate", 2)));
		// Under zh-CN a stored Chinese name is read back in the charset that shows it.
		DBhelper.getInstance(main).getSqlDB().execSQL("update channelinfo set chname='\u524d\u95e8' where devicename='Gate' and chnum=3");
		// Locale.setDefault changes the whole JVM, so the phone's locale is kept here and restored
		// in finally for the tests that follow.
		Locale phone = Locale.getDefault();
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		try {
			// The update above targets chnum 3, the row behind child index 2, and the network is
			// still off, so the name comes from that row.
			assertEquals("3 \u524d\u95e8 CIF 32 10 false", shown(openChannel(main, "Gate", 2)));
		} finally {
			Locale.setDefault(phone);
		}
	}

	@Test
	public void aDdnsDeviceIsReachedUnderTheIdItLoggedInWith() throws Exception {
		MainActivity main = AppHost.start();
		DDNSServer ddns = new DDNSServer(80);
		ddns.register("RX5CHAN", "127.0.0.1", 9131);
		// Tries to start up to 101 times, 200 ms apart (about 20 seconds), before rethrowing the
		// last BindException.
		for (int i = 0;; i++) {
			try {
				ddns.start();
				break;
			} catch (BindException e) {
				// Another test JVM on this machine may hold port 80 for a moment.
				if (i == 100)
					throw e;
				Thread.sleep(200);
			}
		}
		try {
			// Port 0 and an empty address leave the DDNS id as the only way to reach this device.
			addLoggedIn(main, "Far", 0, "RX5CHAN");
			// Child index 4 is channel 5 of the device reached through the id.
			assertEquals("5 CH5 D1 128 25 true", shown(openChannel(main, "Far", 4)));
		} finally {
			// Stopping in finally frees port 80 even when an assertion fails.
			ddns.stop();
		}
	}
}
