/*
 * Drives the main menu under Robolectric. Each test starts the main screen with AppHost.start,
 * taps list rows by position through tap, and checks the screen that AppHost.next reports as
 * started next. The About test changes the resource qualifiers before each tap, so the guide
 * folder follows the configured language. The exit test sends Back key pairs through back and
 * catches the resulting System.exit with exitStatus, which installs a security manager only while
 * its action runs.
 */
package com.dallatia.rxcam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;

import com.dallatia.rxcam.AppHost;
import com.dallatia.rxcam.R;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.network.SCDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.security.Permission;
import java.util.Scanner;

/** The main menu's entries, About in the phone's language, and leaving with Back. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	@Test
	public void eachEntryOpensItsScreen() throws Exception {
		MainActivity main = AppHost.start();
		AppHost.screenshot(main, "main-menu");
		// The order must match the menu positions 0 to 6, because the loop taps index i and
		// expects screens[i]. Moving or adding a menu entry means reordering this array.
		Class<?>[] screens = { LiveActivity.class, PlaybackVideosActivity.class, RecordManagerActivity.class,
				SnapShotManagerActivity.class, DeviceManagerActivity.class, AboutActivity.class, ChannelSetActivity.class };
		for (int i = 0; i < screens.length; i++) {
			tap(main, i);
			// asSubclass narrows the Class<?> so it can be passed as an Activity type. It throws
			// ClassCastException if an entry here is not an Activity.
			Activity screen = AppHost.next(main, screens[i].asSubclass(Activity.class)).get();
			assertEquals(screens[i], screen.getClass());
			assertFalse(screen.isFinishing());
		}
	}

	@Test
	public void aboutShowsTheGuideOfThePhoneLanguage() throws Exception {
		MainActivity main = AppHost.start();
		String[][] cases = { { "zh-rCN", "help-cn", "zh-CN" }, { "de-rDE", "help-de", "de" }, { "el-rGR", "help-greek", "el" },
				{ "it-rIT", "help-it", "it" }, { "en-rUS", "help-en", "en" }, { "de-rAT", "help-en", "en" } };
		for (String[] c : cases) {
			// The qualifiers apply to resources resolved after this call, so they are set before
			// the tap that creates About.
			RuntimeEnvironment.setQualifiers(c[0]);
			tap(main, 5);
			AboutActivity about = AppHost.next(main, AboutActivity.class).get();
			String url = shadowOf((WebView) about.findViewById(R.id.aboutdesc)).getLastLoadedUrl();
			assertEquals("file:///android_asset/" + c[1] + "/userguide.html", url);
			try (InputStream page = about.getAssets().open(c[1] + "/userguide.html")) {
				// The \A delimiter makes Scanner return the whole stream as one token, so contains
				// searches the full page.
				assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("<html lang=\"" + c[2] + "\">"));
			}
		}
	}

	@Test
	public void backOnceHintsTwiceReleasesAllAndExits() throws Exception {
		MainActivity main = AppHost.start();
		// A logged-in device lets the final checks show that exiting drops the device list and the
		// recorder's channel data.
		EyeHomeDevice dev = new EyeHomeDevice();
		dev.setDeviceName("Gate");
		dev.setDeviceIP("127.0.0.1");
		dev.setDevicePort(9201);
		dev.setUsrName("admin");
		dev.setUsrPassword(ApplicationAttr.DefaultPassword);
		DevicesManager.getInstance().deviceLogin(dev);
		// deviceLogin does not finish at once, so the test waits on isLogined before pressing
		// Back.
		assertTrue(AppHost.waitFor(dev::isLogined));
		SQLiteDatabase db = DBhelper.getInstance(main).getSqlDB();

		back(main);
		// The first Back only shows the press-twice toast; the activity and the database must both
		// survive it.
		assertEquals(main.getString(R.string.press_twotime_quit), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		assertTrue(db.isOpen());

		// The second Back runs inside exitStatus, so its System.exit comes back as status 0
		// instead of ending the test JVM.
		assertEquals(Integer.valueOf(0), exitStatus(() -> back(main)));
		assertFalse(db.isOpen());
		assertNull(DevicesManager.getInstance().getAllDevices());
		// A channel count below zero for the former dvrId shows the recorder no longer knows that
		// device.
		assertTrue(SCDevice.getInstance().getChannelNum(dev.getDvrId()) < 0);
		assertTrue(main.isFinishing());
	}

	private static void tap(MainActivity main, int position) {
		ListView menu = (ListView) main.findViewById(R.id.mainmenulistview);
		// getChildAt takes the visible child at that index, which equals the adapter position only
		// while the list sits at its top.
		menu.performItemClick(menu.getChildAt(position), position, position);
	}

	private static void back(Activity activity) {
		// An Activity tracks Back on key down and acts on key up, so both events are needed for
		// one press.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Runs the action and returns the status it passed to System.exit, or null when it did not call
	 * it: a security manager stops the exit there, so the test's process lives on (installing one
	 * at run time needs -Djava.security.manager=allow from Java 18 on; surefire's argLine has it).
	 */
	@SuppressWarnings("removal")
	private static Integer exitStatus(Runnable action) {
		// This local exception carries the exit status from checkExit through the action to the
		// catch below.
		class Exit extends SecurityException {
			final int status;

			Exit(int status) {
				this.status = status;
			}
		}
		// Both checkPermission overloads allow everything, so only System.exit is intercepted.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				// Throwing here stops the exit before the JVM halts.
				throw new Exit(status);
			}
		});
		try {
			action.run();
			return null;
		} catch (Exit e) {
			return e.status;
		} finally {
			// Clearing the manager in finally restores normal exits even when the action failed
			// with another exception.
			System.setSecurityManager(null);
		}
	}
}
