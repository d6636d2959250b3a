package com.dallatia.rxcam;

import android.app.Activity;

import com.dallatia.rxcam.activity.StartupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as a phone would and shows each screen it opens:
 * mvn test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

	@Test
	public void run() throws Exception {
		StartupActivity startup = AppHost.startup();
		show(startup, "welcome");
		show(AppHost.main(startup), "main");
	}

	private static void show(Activity activity, String name) throws Exception {
		System.out.println("== " + activity.getClass().getSimpleName() + " -> " + AppHost.screenshot(activity, name));
		System.out.print(AppHost.texts(activity.getWindow().getDecorView()));
	}
}
