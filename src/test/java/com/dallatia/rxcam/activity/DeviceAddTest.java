/*
 * Walks the add-device screen as a user reaches it, from the main menu through the device list's
 * title bar. Each test types fields, presses save, and checks the status line, the toast, the
 * dialog offering a password change and the dvr_usr row. The DDNS tests run a DDNSServer on port
 * 80. The QR test feeds camera frames built from a QR code into CaptureActivity and hands its
 * result back to the add screen. The row and count helpers come from DeviceListTest.
 */
package com.dallatia.rxcam.activity;

import static com.dallatia.rxcam.activity.DeviceListTest.count;
import static com.dallatia.rxcam.activity.DeviceListTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dallatia.rxcam.AppHost;
import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.decode.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ddns.DDNSServer;

/** Adding a device by address, DDNS id or QR code, and changing its password. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAddTest {

	private static final String COLUMNS = "deviceip,deviceport,usrname,usrpwd,chnum,ddnsid,useddnsid";
	/**
	 * Kept from openAdd so that exitApp can drive the list screen through pause, stop and destroy.
	 */
	private ActivityController<DeviceManagerActivity> listScreen;
	/**
	 * Null unless a test starts a DDNS server. exitApp stops it so that port 80 is free for the
	 * next test.
	 */
	private DDNSServer ddns;

	/** The app's own exit steps (MainActivity.onBackPressed), so the next start reads its new database. */
	@After
	public void exitApp() {
		if (ddns != null)
			ddns.stop();
		if (listScreen != null)
			listScreen.pause().stop().destroy();
		DBhelper.getInstance(RuntimeEnvironment.getApplication()).destroy();
		DevicesManager.getInstance().deleteAllDevices();
	}

	@Test
	public void addingADeviceByAddressStoresItLogsInAndOpensLive() throws Exception {
		DeviceAddActivity add = openAdd();
		type(add, "Shop", "10.1.1.1", "9111", "admin", "000000");
		save(add);

		// Right after save the status line shows the connect-start text, because the login answers
		// later.
		assertEquals(add.getString(R.string.connect_start), text(add, R.id.dev_connect_status_text));
		// The row is written at save time with channel count 0, before the login reports 8
		// channels.
		assertEquals("10.1.1.1|9111|admin|000000|0||0", row(COLUMNS, "Shop"));
		AlertDialog offer = offer(add);
		assertEquals("8", text(add, R.id.dev_chnum_text));
		AppHost.screenshot(add, "i4-device-add-connected");
		// The negative button declines the password change and goes on to the live view.
		offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		Intent live = shadowOf(add).getNextStartedActivity();
		assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());
		assertEquals("Shop", live.getStringExtra("name"));
		assertEquals(8, live.getIntExtra("count", 0));
		// Opening the live view also finishes the device list behind it.
		assertTrue(listScreen.get().isFinishing());
	}

	@Test
	public void eachFieldCheckStopsTheSaveWithItsMessage() throws Exception {
		DeviceAddActivity add = openAdd();
		// Each case breaks one field, and messages[i] is the toast expected for cases[i]. For
		// example, port "1024" is refused while "1025" is accepted further down, and the name
		// "error" is refused just like an empty one.
		String[][] cases = { { "", "10.1.2.1", "9121", "admin" }, { "error", "10.1.2.1", "9121", "admin" },
				{ "Shop", "10.1.2.256", "9121", "admin" }, { "Shop", "10.1.2.1", "", "admin" },
				{ "Shop", "10.1.2.1", "1024", "admin" }, { "Shop", "10.1.2.1", "12345678901", "admin" }, { "Shop", "10.1.2.1", "9121", "" } };
		int[] messages = { R.string.device_name_incorrect, R.string.device_name_incorrect, R.string.device_ip_incorrect,
				R.string.device_port_incorrect, R.string.device_port_incorrect, R.string.device_port_incorrect, R.string.device_username_incorrect };
		for (int i = 0; i < cases.length; i++) {
			type(add, cases[i][0], cases[i][1], cases[i][2], cases[i][3], "000000");
			save(add);
			assertEquals(add.getString(messages[i]), ShadowToast.getTextOfLatestToast());
		}
		// None of the refused saves wrote a row.
		assertEquals(0, count("select count(*) from dvr_usr"));

		type(add, "Shop", "10.1.2.1", "1025", "admin", "000000");
		save(add);
		assertEquals("10.1.2.1|1025|admin|000000|0||0", row(COLUMNS, "Shop"));
		((HeadLayout) listScreen.get().findViewById(R.id.devicemanager_head)).next_layout.performClick();
		// Opens a second add screen from the list's title bar, to save under a name that is
		// already stored.
		DeviceAddActivity second = AppHost.next(listScreen.get(), DeviceAddActivity.class).get();
		type(second, "Shop", "10.1.2.2", "9122", "admin", "000000");
		save(second);
		// Runs posted work before the duplicate-name toast is read.
		AppHost.idle();
		assertEquals(add.getString(R.string.duplicate_name), ShadowToast.getTextOfLatestToast());
		// The duplicate leaves the table at one row.
		assertEquals(1, count("select count(*) from dvr_usr"));
	}

	@Test
	public void aWrongPasswordOrUserIsShownOnTheStatusLine() throws Exception {
		DeviceAddActivity add = openAdd();
		type(add, "Home", "10.1.3.1", "9131", "admin", "secret");
		save(add);
		// A wrong password is reported on the status line, but the save itself still goes through.
		assertTrue(AppHost.waitFor(() -> text(add, R.id.dev_connect_status_text).equals(add.getString(R.string.connect_password_err))));
		type(add, "Home", "10.1.3.1", "9131", "guest", "000000");
		save(add);
		assertTrue(AppHost.waitFor(() -> text(add, R.id.dev_connect_status_text).equals(add.getString(R.string.connect_usrname_err))));
		// After the failed login as guest, the row holds the credentials typed last, so a save
		// stores them whatever the login reports.
		assertEquals("10.1.3.1|9131|guest|000000|0||0", row(COLUMNS, "Home"));
	}

	@Test
	public void aDdnsIdTakesItsAddressFromTheServerAndAnUnknownIdFails() throws Exception {
		ddns = new DDNSServer(80);
		ddns.register("5150", "127.0.0.1", 9141);
		ddns.start();
		DeviceAddActivity add = openAdd();
		((Spinner) add.findViewById(R.id.dev_login_mode_spinner)).setSelection(1);
		// Lets the spinner's selection switch the form to DDNS fields before they are filled.
		AppHost.idle();
		set(add, R.id.dev_name_text, "Farm");
		set(add, R.id.dev_ddns_id_text, "999");
		set(add, R.id.dev_username_text, "admin");
		set(add, R.id.dev_passwd_text, "000000");
		save(add);
		// Id 999 is unknown to the server, so the login fails.
		assertTrue(AppHost.waitFor(() -> text(add, R.id.dev_connect_status_text).equals(add.getString(R.string.connect_fail))));

		set(add, R.id.dev_ddns_id_text, "5150");
		save(add);
		offer(add).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		assertEquals(LiveActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
		// The stored row keeps an empty address, port 9000, the id 5150 and DDNS flag 1, not the
		// address and port the server resolved.
		assertEquals("|9000|admin|000000|0|5150|1", row(COLUMNS, "Farm"));
		assertTrue(DevicesManager.getInstance().getCertainDevice(-1, "Farm").isLogined());
	}

	@Test
	public void theCameraReadsTheDdnsIdFromAQrCode() throws Exception {
		DeviceAddActivity add = openAdd();
		((Spinner) add.findViewById(R.id.dev_login_mode_spinner)).setSelection(1);
		AppHost.idle();
		add.findViewById(R.id.openCameraBut).performClick();
		// The camera button starts CaptureActivity for a result. Its intent is used both to build
		// the capture screen and to route the result back.
		IntentForResult scan = shadowOf(add).getNextStartedActivityForResult();
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
		// The camera is read from a private field so that the test can push preview frames through
		// its shadow.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();

		// A frame of the preview's NV21 size with no code in it gives no result, so capture stays
		// open.
		shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		assertFalse(capture.isFinishing());
		// A frame carrying a QR code of "7070" is decoded, and capture finishes with that text as
		// its result.
		shadowOf(camera).invokePreviewCallback(nv21("7070", size.width, size.height));
		assertTrue(capture.isFinishing());
		// Hands the capture result to the add screen as the framework would.
		shadowOf(add).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		assertEquals("7070", text(add, R.id.dev_ddns_id_text));
	}

	@Test
	public void aDeviceOnTheDefaultPasswordIsOfferedTheChangeAndLogsInWithTheNewOne() throws Exception {
		DeviceAddActivity add = openAdd();
		type(add, "Den", "10.1.5.1", "9151", "admin", "000000");
		save(add);
		AlertDialog offer = offer(add);
		// Logging in with "000000" brings up the need-change-password message.
		assertEquals(add.getString(R.string.need_change_password), shadowOf(offer).getMessage().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		// The positive button starts UpdatePasswdActivity for a result, using the add screen's
		// UPDATE_PASSWORD request code.
		IntentForResult change = shadowOf(add).getNextStartedActivityForResult();
		assertEquals(add.UPDATE_PASSWORD, change.requestCode);
		UpdatePasswdActivity passwd = Robolectric.buildActivity(UpdatePasswdActivity.class, change.intent).setup().get();
		set(passwd, R.id.update_password, "abc123");
		set(passwd, R.id.update_check_password, "abc123");
		((HeadLayout) passwd.findViewById(R.id.change_password_head)).next_layout.performClick();
		// The password screen finishes only after the reset answers, so the test polls for it.
		assertTrue(AppHost.waitFor(passwd::isFinishing));

		shadowOf(add).receiveResult(change.intent, shadowOf(passwd).getResultCode(), shadowOf(passwd).getResultIntent());
		// Handing back the result writes the new password into the row and logs in again with it.
		assertEquals("abc123", row("usrpwd", "Den"));
		assertTrue(AppHost.waitFor(() -> text(add, R.id.dev_connect_status_text).equals(add.getString(R.string.connect_success))));
		// After the change the add screen stays open instead of going on to the live view.
		assertFalse(add.isFinishing());
	}

	@Test
	public void theNewPasswordIsCheckedAndAFailedResetKeepsTheScreen() throws Exception {
		AppHost.start();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdatePasswdActivity.class).putExtra("ddnsid", "10.1.6.1")
				.putExtra("appendStr", "9161").putExtra("pwdReqCode", 200).putExtra("devicename", "Nowhere");
		UpdatePasswdActivity passwd = Robolectric.buildActivity(UpdatePasswdActivity.class, intent).setup().get();
		// Each pair (password, repeat) trips one check in turn: the default password, an empty
		// one, and two that differ. errors[i] is the text expected for cases[i].
		String[][] cases = { { "000000", "000000" }, { "", "" }, { "abc123", "abc124" } };
		int[] errors = { R.string.password_is_default, R.string.device_password_null, R.string.password_not_match };
		for (int i = 0; i < cases.length; i++) {
			set(passwd, R.id.update_password, cases[i][0]);
			set(passwd, R.id.update_check_password, cases[i][1]);
			((HeadLayout) passwd.findViewById(R.id.change_password_head)).next_layout.performClick();
			assertEquals(passwd.getString(errors[i]), text(passwd, R.id.show_error));
		}
		set(passwd, R.id.update_password, "abc1234");
		// The field takes at most six characters, so "abc1234" is cut to "abc123".
		assertEquals("abc123", text(passwd, R.id.update_password));

		set(passwd, R.id.update_check_password, "abc123");
		((HeadLayout) passwd.findViewById(R.id.change_password_head)).next_layout.performClick();
		assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		// The failure message ends with two line breaks.
		assertEquals(passwd.getString(R.string.reset_password_fail) + "\n\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The dialog closes by itself, and the password screen stays open for another try.
		assertTrue(AppHost.waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing()));
		assertFalse(passwd.isFinishing());
	}

	/** Starts the app and opens the add screen from the device list's title bar. */
	private DeviceAddActivity openAdd() throws Exception {
		MainActivity main = AppHost.start();
		((ListView) main.findViewById(R.id.mainmenulistview)).performItemClick(null, 4, 4);
		listScreen = AppHost.next(main, DeviceManagerActivity.class);
		((HeadLayout) listScreen.get().findViewById(R.id.devicemanager_head)).next_layout.performClick();
		return AppHost.next(listScreen.get(), DeviceAddActivity.class).get();
	}

	/** Waits for the login's success and the offer to change the default password that it brings. */
	private static AlertDialog offer(DeviceAddActivity add) throws Exception {
		assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		// The dialog comes with a successful login, so the status line already reads
		// connect_success.
		assertEquals(add.getString(R.string.connect_success), text(add, R.id.dev_connect_status_text));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void type(DeviceAddActivity add, String name, String ip, String port, String user, String password) {
		set(add, R.id.dev_name_text, name);
		set(add, R.id.dev_ip_text, ip);
		set(add, R.id.dev_port_text, port);
		set(add, R.id.dev_username_text, user);
		set(add, R.id.dev_passwd_text, password);
	}

	private static void save(DeviceAddActivity add) {
		((HeadLayout) add.findViewById(R.id.deviceadd_head)).next_layout.performClick();
	}

	private static void set(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A camera frame (NV21) that shows a QR code of the text: its luminance plane, then neutral colour. */
	private static byte[] nv21(String text, int width, int height) throws Exception {
		// Encodes the text as a QR matrix at the frame's own size, giving one bit per pixel
		// position.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
		// NV21 holds width*height luminance bytes, then width*height/2 interleaved chroma bytes. A
		// 4x2 frame, for example, takes 8 plus 4 = 12 bytes.
		byte[] frame = new byte[width * height * 3 / 2];
		// 128 is the chroma midpoint, so the colour plane adds no tint. The luminance part is
		// overwritten below.
		java.util.Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				frame[y * width + x] = (byte) (code.get(x, y) ? 0 : 255);
		return frame;
	}
}
