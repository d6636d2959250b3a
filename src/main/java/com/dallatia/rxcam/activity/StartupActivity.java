/*
 * Runs once at app start behind a welcome screen: after 2.5 s, a Timer thread detects NEON support
 * and copies a bundled ffmpeg library if it is missing. It then reads program.properties for the
 * database and data paths, creates the data directories, and copies the bundled equipment database
 * on first run. Finally it posts message 1 to mainHandler, which links DataUpdater to SCDevice on
 * the UI thread and opens MainActivity. initProgramName must run before checkDatabase because it
 * sets the database directory that the check reads.
 */
package com.dallatia.rxcam.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;

import com.dallatia.rxcam.CpuFeatureDetect;
import com.dallatia.rxcam.R;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.viewidget.DataUpdater;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class StartupActivity extends Activity {

	private static final String TAG = StartupActivity.class.getSimpleName();
	private Handler mainHandler = null;
	private Timer completedTimer = null;
	private final String dbName = "equipment.db";

	/**
	 * Only checks that the file exists; its contents are not checked.
	 */
	private boolean checkDatabase() {
		String dbAttr = ApplicationAttr.getEyehomedbdir() + dbName;
		File checkDB = new File(dbAttr);
		return checkDB.exists();
	}
	
	/**
	 * Creates the directory if needed and overwrites the database file with the bundled raw
	 * resource in 8 KB chunks.
	 */
	private void copyDatabase() {
		String dbdir = ApplicationAttr.getEyehomedbdir();
		
		String dbfilename = dbdir + dbName;
		File dbpath = new File(dbdir);
		File dbfile = new File(dbfilename);
		
		if (!dbpath.exists()) {
			dbpath.mkdirs();
		}
		if (!dbfile.exists()) {
			try {
				dbfile.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		FileOutputStream os = null;
		try {
			os = new FileOutputStream(dbfile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	
		InputStream is = getResources().openRawResource(R.raw.equipment);
		
		byte[] buff = new byte[8 * 1024];
		int len = 0;
		try {
			while ((len = is.read(buff)) != -1) {
				os.write(buff, 0, len);
				os.flush();
			}
			is.close();
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Recursively copies an asset tree. An asset path whose listing is empty is copied as a file.
	 * For example, "install" holding "a/b.txt" recurses to "install/a/b.txt" and writes it to
	 * location/a/b.txt. Listing failures are rethrown as IllegalArgumentException.
	 */
	private void copyDirContentsToLocation(AssetManager assetManager, String path, File location, boolean overwriteExistingFiles) {
		String[] fileNames;
        try {
            fileNames = assetManager.list(path);
            if (fileNames.length == 0) {
                copyFromAssets(assetManager, path, location, overwriteExistingFiles);
            } else {                    
                for (String fileName : fileNames) {
                    copyDirContentsToLocation(assetManager, path + "/" + fileName, new File(location + "/" + fileName), overwriteExistingFiles);
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not get assets from directory " + path, e);
        }
	}
	
	private void copyFFmpegDisabledNeonLib() {
		// The path is stored in ApplicationAttr so other code can find the library under the app's
		// data directory.
		ApplicationAttr.DisabledNeonLibraryPath = Environment.getDataDirectory().getAbsolutePath() + "/data/" + this.getPackageName() + "/libffmpeg.so";
		File libfile = new File(ApplicationAttr.DisabledNeonLibraryPath);
		// Copied only when absent; an existing file is kept as it is.
		if(!libfile.exists()){
			try {
				libfile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			FileOutputStream os = null;
			try {
				os = new FileOutputStream(libfile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
			InputStream is = getResources().openRawResource(R.raw.libffmpeg);
			byte[] buff = new byte[8 * 1024];
			int len = 0;
			try {
				while((len = is.read(buff)) != -1){
					os.write(buff, 0, len);
					os.flush();
				}
				is.close();
				os.close();
			}catch (IOException e){
				e.printStackTrace();
			}
		}
	}
	
	private void copyFromAssets(AssetManager assetManager, String path, File destination, boolean overwriteExistingFiles) {
        // An existing destination is written only when overwriteExistingFiles is true; parent
        // directories are created first.
        if (!destination.exists() || overwriteExistingFiles) {
	        destination.getParentFile().mkdirs();
	        Log.d(TAG, "Writing asset file: " + path + " to " + destination.getAbsolutePath());
	        try {
	            InputStream in = assetManager.open(path, AssetManager.ACCESS_STREAMING);
	            in = new BufferedInputStream(in);
	            OutputStream out = new BufferedOutputStream(new FileOutputStream(destination));
	            byte[] buff = new byte[10 * 1024];
	            int read;
	            while ((read = in.read(buff)) >= 0) {
	                out.write(buff, 0, read);
	            }
	            out.close();
	            in.close();
	        } catch (IOException e) {
	            throw new IllegalArgumentException("Could not write file to " + destination, e);
	        }
        }
    }
	
	private void copyP2PAssets(){
		// copy the P2P install files from assets
		File HomeDir = this.getDir("", Context.MODE_PRIVATE);
		ApplicationAttr.setP2PStartupDir(HomeDir.getAbsolutePath());
		File configFile = null;
		try{
			configFile = getFileStreamPath(HomeDir.getAbsolutePath() + File.separator + "configuration");
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// If the lookup throws, configFile stays null and the install tree is copied, overwriting
		// files.
		if(configFile == null || !configFile.exists()){
			copyDirContentsToLocation(this.getAssets(), "install", HomeDir, true);
			Log.d(TAG,  "list HomeDirectory  dir after copy from install: " + HomeDir.getAbsolutePath());
		}
		
	}
	
	private void getCpuFeature(){
		int cpuSupportNeon = new CpuFeatureDetect().cpuSupportNeon();
		// A negative result means no NEON: the flag is cleared and the fallback library is
		// installed. Other results leave the flag as it was.
		if(cpuSupportNeon < 0){
			ApplicationAttr.CPU_ENABLED_NEON = false;
			copyFFmpegDisabledNeonLib();
		}
	}
	
	private void initProgramName(){
		
		// If program.properties cannot be read, the error is printed and the empty Properties
		// returns null for both paths.
		Properties propConfig = new Properties();
		try {
		    InputStream in = this.getAssets().open("program.properties");
		    propConfig.load(in);
		    in.close();
		} catch (FileNotFoundException e) {
		    e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
		}
		
		String datapath = propConfig.getProperty("datapath");
		
		ApplicationAttr.setEyehomedbdir(propConfig.getProperty("dbpath"));
		ApplicationAttr.setP2PStartupDir(this.getDir("", Context.MODE_PRIVATE).getAbsolutePath());
		makeDirOfVideoData(datapath);
		propConfig.clear();
	}
	
	private void makeDirOfVideoData(String datapath){
		// The directories are set and created only when external storage is mounted; otherwise
		// ApplicationAttr keeps its earlier values.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			// The same datapath is given to the video, image and crash-log directories.
			ApplicationAttr.setRecordVideoDir(datapath);
			ApplicationAttr.setSnapshotImageDir(datapath);
			ApplicationAttr.setCrashLogSaveDir(datapath);
			String videoPath = ApplicationAttr.getRecordVideoDir();
			String imagePath = ApplicationAttr.getSnapshotImageDir();
			String crashLogPath = ApplicationAttr.getCrashLogSaveDir();
			File vp = new File(videoPath);
			if(!vp.exists()){
				vp.mkdirs();
			}
			File ip = new File(imagePath);
			if(!ip.exists()){
				ip.mkdirs();
			}
			File cp = new File(crashLogPath);
			if(!cp.exists()){
				cp.mkdirs();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome);
		
		// Created in onCreate, so it runs on the UI thread, where starting MainActivity and
		// finishing this screen happen once setup is done.
		mainHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					SCDevice scDevice = SCDevice.getInstance();
					DataUpdater dataUpdater = DataUpdater.getInstance();
					scDevice.setDataUpdater(dataUpdater);
					Intent intent = new Intent();
					intent.setClass(StartupActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
					break;
				}				
			}			
		};
		
		completedTimer = new Timer();
		// Runs once after 2.5 s on the Timer's own thread, so the file copies do not block the UI.
		completedTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				getCpuFeature();
				initProgramName();
				// First start.
				if(checkDatabase() == false){
					copyDatabase();
				}
				
				Message msg = new Message();
				msg.what = 1;
				mainHandler.sendMessage(msg);
			}
		}, 2500);
		
	}
	
	@Override
	protected void onStop() {
		if(completedTimer != null){
			// Stopping within the first 2.5 s cancels the pending setup, so MainActivity is not
			// launched while the user is away; onRestart schedules it again. A task that has
			// already started is not interrupted.
			completedTimer.cancel();
			completedTimer = null;
		}
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A fresh onCreate schedules the setup that onStop cancelled.
		recreate();
	}
}
