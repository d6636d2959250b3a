/*
 * Robolectric tests of the app's start: the first run's database copy, folders and main menu, a
 * splash that is left before it finishes, and the upgrade of an older database. The @After step
 * destroys the database singleton and clears the devices, so each test opens the database afresh.
 */
package com.dallatia.rxcam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.dallatia.rxcam.AppHost;
import com.dallatia.rxcam.R;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.DevicesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

	/** The app's own exit steps (MainActivity.onBackPressed), so the next start reads its new database. */
	@After
	public void exitApp() {
		// No activity is kept between tests, so the application context is passed.
		DBhelper.getInstance(RuntimeEnvironment.getApplication()).destroy();
		DevicesManager.getInstance().deleteAllDevices();
	}

	@Test
	public void firstStartCopiesTheDatabaseMakesTheFoldersAndListsTheMenu() throws Exception {
		MainActivity main = AppHost.start();

		assertTrue(new File(ApplicationAttr.getEyehomedbdir() + "equipment.db").length() > 0);
		assertTrue(new File(ApplicationAttr.getRecordVideoDir()).isDirectory());
		assertTrue(new File(ApplicationAttr.getSnapshotImageDir()).isDirectory());
		assertTrue(new File(ApplicationAttr.getCrashLogSaveDir()).isDirectory());
		ListView menu = (ListView) main.findViewById(R.id.mainmenulistview);
		// The main menu lists seven entries, and position 5 is the About entry.
		assertEquals(7, menu.getAdapter().getCount());
		TextView last = (TextView) menu.getAdapter().getView(5, null, menu).findViewById(R.id.text);
		assertEquals(main.getString(R.string.menu_about_title), last.getText().toString());
	}

	@Test
	public void leavingTheSplashEarlyAndComingBackStillOpensTheMenu() throws Exception {
		// Storage is set as mounted first, since this splash is built directly instead of through
		// AppHost.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<StartupActivity> splash = Robolectric.buildActivity(StartupActivity.class).create().start().resume();
		splash.pause().stop();
		Thread.sleep(3000);
		AppHost.idle();
		// While the splash is stopped for 3 s it starts nothing.
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
		splash.restart().resume();
		assertTrue(AppHost.waitFor(() -> shadowOf(splash.get()).peekNextStartedActivity() != null));
		// Once restarted and resumed, the splash still starts its next activity and then finishes.
		assertTrue(splash.get().isFinishing());
	}

	@Test
	public void aVersion3DatabaseIsUpgradedKeepingItsDevices() throws Exception {
		StartupActivity startup = AppHost.startup();
		// Written where the app's database lives, before the main screen opens it.
		File file = new File(Environment.getDataDirectory(), "data/com.dallatia.rxcam/databases/equipment.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("create table dvr_usr(id integer primary key autoincrement, devicename text, deviceip varchar(100),"
				+ " deviceport int, usrname varchar(20), usrpwd varchar(20), chnum int)");
		old.execSQL("insert into dvr_usr values(null,'Barn','10.0.9.1',9901,'admin','x',4)");
		// Version 3, with no columns beyond these, is the old layout that opening the database
		// must upgrade.
		old.setVersion(3);
		old.close();

		AppHost.main(startup);
		// The Barn row survives the upgrade with its address.
		assertEquals("10.0.9.1", DevicesManager.getInstance().getCertainDevice(-1, "Barn").getDevIP());
	}
}
