/*
 * Shows the home menu, a fixed list of seven entries, each opening a different activity. onCreate
 * first starts the P2P layer, then loads saved devices into DevicesManager and logs them in on a
 * background thread, and finally stores the screen size and density in static fields. The back key
 * must be pressed twice within three seconds to exit. The second press tears down the database
 * helper, the device list, the DDNS state and SCDevice, then ends the process.
 */
package com.dallatia.rxcam.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.ProgressDialog;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.util.AppUtil;
import com.dallatia.rxcam.viewidget.DataUpdater;

import java.io.File;
import java.lang.ref.WeakReference;

public class MainActivity extends Activity {

	private static final String TAG = MainActivity.class.getSimpleName();
	
	/**
	 * Stay at -1 until the end of onCreate stores the display size.
	 */
	public static int width = -1;
	public static int height = -1;
	public static float density = 1;
	
	static boolean onExitProgress = false;
	/**
	 * Milliseconds allowed between two back presses for the second one to exit.
	 */
	private long waitTime = 3000;
	private long touchTime = 0;
	
	private Handler mHandler;
	
	/**
	 * Holds the activity through a weak reference, so a queued message does not keep a finished
	 * activity from being collected.
	 */
	static class ProcessHandler extends Handler {
		
		WeakReference<MainActivity> mWeakReference;
		
		public ProcessHandler(MainActivity activity) {
			mWeakReference = new WeakReference<MainActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = mWeakReference.get();
		}
	}

	
	/**
	 * The startup directory is chosen once and kept in ApplicationAttr, so later calls reuse it.
	 * The method returns SCDevice's result, or -1 if no directory is set.
	 */
	private int initP2P(){
		SCDevice scdevice = SCDevice.getInstance();
		
		scdevice.setDataUpdater(DataUpdater.getInstance());
		scdevice.init();
				
		if (ApplicationAttr.getP2PStartupDir() == null) {
			File persistDir = this.getDir("", MODE_PRIVATE);
			ApplicationAttr.setP2PStartupDir(persistDir.getAbsolutePath());
		}
		
		String persist = ApplicationAttr.getP2PStartupDir();
		if (persist != null) {
			return scdevice.initP2P(persist);
		}
		
		return -1;
		
	}
	
	private void loadAllDevicesFromDB(){
		
		// Initialises the database path when it is unset or blank, before the helper opens the
		// database.
		if(ApplicationAttr.getEyehomedbdir() == null || ApplicationAttr.getEyehomedbdir().equalsIgnoreCase("")){
			AppUtil.initDBPath(this);				
		}
		
		DBhelper helper = DBhelper.getInstance(this);
		final EyeHomeDevice[] devices = helper.getAllDevices();
		// Closes the helper and returns when no device list comes back, so the login thread is
		// never started.
		if(devices == null){
			helper.close();
			return ;
		}
		final DevicesManager devManager = DevicesManager.getInstance();
		// Devices are inserted before login starts, so they are listed at once and shown offline
		// until login succeeds.
		devManager.insertDevices(devices);
		
		// Logins run one after another off the UI thread; a -1 result marks that device as not
		// logged in.
		new Thread(){
			@Override
			public void run(){
				for(int i=0; i<devices.length; i++){
					if(devManager.deviceLogin(devices[i]) == -1){
						//设置设备为离线
						devices[i].setLogined(false);
					}
				}
			}
			
		}.start();

		// The helper is closed while the login thread may still be running; that thread only uses
		// the device array and devManager.
		helper.close();
		
	}
	
	/**
	 * 显示退出进度框
	 */
	private void showExitProgressDialog(){
		ProgressDialog mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMsgText(R.string.exiting_msg);
		mProgressDialog.show();
	}
	
	@Override
	public void onBackPressed() {
		long currentTime = System.currentTimeMillis();
		// touchTime starts at 0, so the first press always shows the toast. Example: presses at
		// 10000 and 12000 ms are 2000 ms apart, which is under 3000, so the second press exits.
		if((currentTime - touchTime) >= waitTime){
			Toast.makeText(this, R.string.press_twotime_quit, Toast.LENGTH_SHORT).show();
			touchTime = currentTime;
		}else{
			DBhelper helper=DBhelper.getInstance(this);
			helper.destroy();
			
			DevicesManager devManager=DevicesManager.getInstance();
			devManager.deleteAllDevices();		
			AppUtil.DDNSDevClean();
			// Shutdown order is database, device list, DDNS state, then SCDevice; System.exit then
			// ends the process after the activity finishes.
			SCDevice.destroyAll();
			super.onBackPressed();
			System.exit(0);
		}
	}

	/**
	 * menuText, nIconImage and the switch in onItemClick are matched by position, so an entry
	 * added or moved must change all three in the same order.
	 */
	class MainMenuAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		
		private final String[] menuText = {
				getString(R.string.menu_live_title),
				getString(R.string.menu_playback_title),
				getString(R.string.menu_record_title),
				getString(R.string.menu_images_title),
				getString(R.string.menu_device_title),
				getString(R.string.menu_about_title),
				getString(R.string.menu_channel_title)};
		
		int[] nIconImage = {
				R.drawable.menu_live,
				R.drawable.menu_playback,
				R.drawable.menu_record,
				R.drawable.menu_image,
				R.drawable.menu_device,
				R.drawable.menu_about,
				R.drawable.menu_channel};
		
		public MainMenuAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return menuText.length;
		}

		@Override
		public Object getItem(int i) {
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.menulist, null);
				holder = new ViewHolder();
				holder.menuIcon = (ImageView) convertView.findViewById(R.id.icon);
				holder.menuText = (TextView) convertView.findViewById(R.id.text);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The position indexes both arrays, which have the same length, so getCount bounds
			// both.
			holder.menuIcon.setImageResource(nIconImage[position]);
			holder.menuText.setText(menuText[position]);
			return convertView;
		}

		class ViewHolder {
			ImageView menuIcon;
			TextView menuText;
		}
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.menu);

        ListView listView = (ListView) findViewById(R.id.mainmenulistview);
        final MainMenuAdapter adapter = new MainMenuAdapter(this);  
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view,
        			int position, long id) {
        		switch (position) {
        		case 0:
                	Intent it = new Intent();
                	// SINGLE_TOP reuses LiveActivity if it is already at the top instead of
                	// stacking a new copy.
                	it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                	it.setClass(MainActivity.this, LiveActivity.class);
                	startActivity(it);
        			break;
        		case 1:
        			startActivity(new Intent(MainActivity.this, PlaybackVideosActivity.class));
        			break;
        		case 2:
        			startActivity(new Intent(MainActivity.this, RecordManagerActivity.class));
        			break;
        		case 3:
        			startActivity(new Intent(MainActivity.this, SnapShotManagerActivity.class));
        			break;
        		case 4:    			
        			startActivity(new Intent(MainActivity.this, DeviceManagerActivity.class));
        			break;
        		case 5:
        			startActivity(new Intent(MainActivity.this, AboutActivity.class));
        			break;
        		case 6:
        			startActivity(new Intent(MainActivity.this, ChannelSetActivity.class));
        			break;
        		}
        	}
        
        });
        
        //init p2p
        initP2P();
        
		//load all device from db
		loadAllDevicesFromDB();
		
		// Reads the default display's metrics into the static width, height and density fields.
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		height = dm.heightPixels;
		density = dm.density;
		
	}
}
