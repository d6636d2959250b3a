package com.dallatia.rxcam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.dallatia.rxcam.AppHost;
import com.dallatia.rxcam.R;
import com.dallatia.rxcam.db.ApplicationAttr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

	@Test
	public void firstStartCopiesTheDatabaseMakesTheFoldersAndListsTheMenu() throws Exception {
		MainActivity main = AppHost.start();

		assertTrue(new File(ApplicationAttr.getEyehomedbdir() + "equipment.db").length() > 0);
		assertTrue(new File(ApplicationAttr.getRecordVideoDir()).isDirectory());
		assertTrue(new File(ApplicationAttr.getSnapshotImageDir()).isDirectory());
		assertTrue(new File(ApplicationAttr.getCrashLogSaveDir()).isDirectory());
		ListView menu = (ListView) main.findViewById(R.id.mainmenulistview);
		assertEquals(7, menu.getAdapter().getCount());
		TextView last = (TextView) menu.getAdapter().getView(5, null, menu).findViewById(R.id.text);
		assertEquals(main.getString(R.string.menu_about_title), last.getText().toString());
	}
}
