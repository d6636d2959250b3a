package com.dallatia.rxcam.util;

import android.os.Build;

import com.dallatia.rxcam.db.ApplicationAttr;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Saves crash reports as text files in the crash-log directory. Reports come from the native
 * library (message 2001, through DataUpdater) and from handlers whose activity is gone.
 */
public class CrashHandler {
	
	private static final SimpleDateFormat fileFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	
	/**
	 * Writes one report, named after the current time, holding the time, the phone model and
	 * Android version, and info. Reports within the same second go to the same file, one after the
	 * other. Nothing is saved while the crash-log directory is unset (no external storage).
	 */
	public static synchronized void saveCrashInfo2File(String info) {
		
		String dir = ApplicationAttr.getCrashLogSaveDir();
		if (dir == null) {
			return;
		}
		
		Date now = new Date();
		File file = new File(dir, "crash-" + fileFormat.format(now) + ".log");
		StringBuilder sb = new StringBuilder();
		sb.append("time=").append(timeFormat.format(now)).append("\n");
		sb.append("model=").append(Build.MODEL).append("\n");
		sb.append("android=").append(Build.VERSION.RELEASE).append(" (").append(Build.VERSION.SDK_INT).append(")\n");
		sb.append("info=").append(info).append("\n\n");
		
		FileWriter writer = null;
		try {
			file.getParentFile().mkdirs();
			writer = new FileWriter(file, true);
			writer.write(sb.toString());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
