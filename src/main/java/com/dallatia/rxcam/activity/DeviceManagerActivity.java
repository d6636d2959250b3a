/*
 * Lists the saved devices by name and lets the user open one for editing, or delete one, the
 * checked ones, or all of them. onResume rebuilds groupList from DevicesManager and registers a
 * receiver that closes this screen when the login-finished broadcast arrives. A timer posts to a
 * handler every two seconds so the rows are redrawn and their login-status icons stay current.
 * Every delete goes through delDeviceDB, which logs the device out and removes its database row.
 * The activity and its adapter share groupList and deviceIDList, and deviceIDList holds row
 * positions, so it must be emptied whenever rows shift.
 */
package com.dallatia.rxcam.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.util.AppUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceManagerActivity extends Activity {

	/**
	 * When true, rows show a checkbox instead of the arrow, and tapping a row does nothing.
	 */
	private boolean isMultiSelect = false;
	private ListView listView = null;			
	private DeviceAdapter deviceAdapter = null;
	private LinearLayout multiSelectToolbar = null;
	private Button device_del;
	private Button device_clear;
	private Button device_select_cancle;

	/**
	 * Device names in display order; adapter positions and deviceIDList entries index into it.
	 */
	private List<String> groupList = new ArrayList<String>();
	/**
	 * Holds checked list positions into groupList, not device ids, so it is cleared whenever
	 * delDevice or a long-press delete removes entries and the positions would shift.
	 */
	private List<Integer> deviceIDList = new LinkedList<Integer>();	
	private BroadcastReceiver mBroadcastRev;

	private DevicesManager devManager = null;
	
	/**
	 * Created in onCreate and set to null in onDestroy; the timer task checks for null before
	 * posting.
	 */
	private static Handler handler = null;
	private Timer refreshConnStatusTimer;

	/**
	 * The name of the last tapped row, sent to DeviceAddActivity as the "devicename" extra.
	 */
	private String deviceName = "";
	
	private DBhelper helper=null;

	/**
	 * Calls made before onResume first creates the adapter are ignored.
	 */
	private void changeState() {
		if(deviceAdapter != null){
			deviceAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * "ALL" removes every listed device and "PART" removes only the checked positions; any other
	 * value does nothing.
	 */
	private void delDevice(String del_type){
		
		if("ALL".equals(del_type)){
			for (String device_name : groupList) {
				delDeviceDB(device_name);
				}
			deviceIDList.clear();	
			groupList.clear();
			}
		if("PART".equals(del_type)){	
			if(deviceIDList.size() > 0){
				// indices must be ascending so that the offset i stays valid
				Collections.sort(deviceIDList);
				// i counts the rows already removed, since each earlier removal shifts later rows
				// down by one. Example: list [A,B,C,D] with positions 1 and 3 checked removes B at
				// 1, leaving [A,C,D], then removes D at 3-1=2, leaving [A,C].
				int i = 0;
				for(Integer deviceID : deviceIDList){
					delDeviceDB(groupList.get(deviceID - i));
					groupList.remove(deviceID - i);	
					i++;					
					}
				deviceIDList.clear();
				}
			}
	}
	
	/**
	 * If DevicesManager knows the name, the device is logged out first, and then its row is
	 * deleted from the database whether or not a device was found.
	 */
	private void delDeviceDB(String device_name){		
		EyeHomeDevice device = devManager.getCertainDevice(-1, device_name);

		if(device != null){
			devManager.deviceLogout(device, 0);
		}

		if(helper != null){
			// DBhelper binds the raw name as a parameter, as groupList holds it.
			helper.delDevice(device_name);
		}
	}
	
	/**
	 * Replaces groupList with the names held by DevicesManager; a null array leaves the list
	 * empty.
	 */
	private void getDevices(){
        groupList.clear();  
        EyeHomeDevice[] allDevices = devManager.getAllDevices();
        if(allDevices != null){
            for (int i = 0; i < allDevices.length; i++) {
            	groupList.add(allDevices[i].getDeviceName());
			}
	    }
	}

	/**
	 * The receiver is registered from this activity in onResume, so the login-finished broadcast
	 * closes this screen.
	 */
	private void initBroadcastRev() {
		mBroadcastRev = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				DeviceManagerActivity.this.finish();
			}
		};
	}

	private void initView(){
		listView = (ListView) findViewById(R.id.devicelistview);
		multiSelectToolbar = (LinearLayout) findViewById(R.id.device_multiselect_bar);
		device_del = (Button) findViewById(R.id.device_del_btn);
		device_clear = (Button) findViewById(R.id.device_clear_btn);
		device_select_cancle= (Button) findViewById(R.id.device_edit_cancle);

		device_del.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Deletes the checked rows, then redraws so the list matches groupList.
				delDevice("PART");
				changeState();
			}
		});

		device_clear.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				delDevice("ALL");
				changeState();
			}
		});

		device_select_cancle.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Leaves multi-select without clearing deviceIDList, so the same ticks reappear if
				// the mode is entered again.
				isMultiSelect = false;	
				if(multiSelectToolbar.isShown()){
					multiSelectToolbar.setVisibility(View.GONE);
				}
				changeState();
			}
		});
	}
	
	private void selectChildEvent(){
		if(null != listView){			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Outside multi-select, a tap opens DeviceAddActivity for the tapped device;
					// in multi-select the tap is ignored and only the checkbox acts.
					if(!isMultiSelect){
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						deviceName = groupList.get(position);
						bundle.putString("devicename", deviceName);
						intent.putExtras(bundle);
						intent.setClass(DeviceManagerActivity.this, DeviceAddActivity.class);
						startActivity(intent);
					}
				}
			});

			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, final int pos, long id) {
					new AlertDialog.Builder(DeviceManagerActivity.this).setTitle(
							R.string.delete).setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									int siz = groupList.size();
									// The list may have shrunk while the dialog was open, for
									// example after a clear-all, so a stale position is skipped.
									if (pos < siz) {
										delDeviceDB(groupList.get(pos));
										groupList.remove(pos);
										// The removal shifts every later row up, so the stored
										// checked positions would point at the wrong devices.
										deviceIDList.clear();
										changeState();
									}
								}}).setNegativeButton(R.string.cancel, null).show();
					return true;
				}
			});

		}
	}

	private void setHeadListener(){
		HeadLayout headLayout = (HeadLayout) findViewById(R.id.devicemanager_head);
		headLayout.setTitle(R.string.undo, R.string.menu_device_title, R.string.login_add);
		headLayout.undo_layout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();					
			}			
		});
		// The add button opens DeviceAddActivity with no extra, unlike a row tap, which passes
		// "devicename".
		headLayout.next_layout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DeviceManagerActivity.this, DeviceAddActivity.class));					
			}			
		});
	}	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicemanager);

		devManager = DevicesManager.getInstance();
		helper = DBhelper.getInstance(this);

		initView();
		initBroadcastRev();
		setHeadListener();
		selectChildEvent();		

		// Runs on the main thread, so the redraw requested by the timer thread touches views
		// safely.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				changeState();
			}
		};
		
		refreshConnStatusTimer = new Timer();
		// The first tick comes after 500 ms and then one every 2000 ms; the task only posts a
		// message, because it runs on the timer's own thread.
		refreshConnStatusTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (handler != null) {
					handler.sendEmptyMessage(0);
				}
			}
		}, 500, 2000);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.multiselect_menu, menu);		
		return true;
	}
	
	@Override
	protected void onDestroy() {
		// The timer is cancelled before the handler is set to null, so no further ticks are
		// scheduled.
		refreshConnStatusTimer.cancel();
		refreshConnStatusTimer = null;
		unregisterReceiver(mBroadcastRev);
		handler = null;
		super.onDestroy();		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {

		switch (mi.getItemId()) {		 
		// Entering or leaving multi-select redraws the rows so each row swaps its arrow for a
		// checkbox, or back.
		case R.id.multiselect_item:
			isMultiSelect = true;	
			changeState();			
			multiSelectToolbar.setVisibility(View.VISIBLE);
			break;
		case R.id.multiselect_quit:
			isMultiSelect = false;
			changeState();
			multiSelectToolbar.setVisibility(View.GONE);
			break;
		default:
			break;
		}

		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The adapter is created only on the first resume; later resumes reuse it.
		if(deviceAdapter == null){
			deviceAdapter = new DeviceAdapter(this);
			listView.setAdapter(deviceAdapter);
		 }
		// Reloads on every resume so that devices added or edited in DeviceAddActivity appear on
		// return.
		getDevices();
		changeState();
		
		IntentFilter it = new IntentFilter();
		it.addAction(ApplicationAttr.DEVICE_LOGIN_FINISH_ACTION);
		registerReceiver(mBroadcastRev, it);	
}
	
	/**
	 * Binds each groupList position to a row. Device details are looked up by name at bind time,
	 * so each redraw picks up the current login state.
	 */
	class DeviceAdapter extends BaseAdapter{
		
		private LayoutInflater mInflater;
		
		public DeviceAdapter(Context context){
			mInflater = LayoutInflater.from(context);			
		}
		
		
		@Override
		public int getCount() {
			return groupList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.multiselect_listview_item,null);
				holder = new ViewHolder();
				holder.devStatusImg = (ImageView)convertView.findViewById(R.id.device_status_img);
				holder.deviceText = (TextView) convertView.findViewById(R.id.multiselect_listview_name_text);
				holder.deviceipText = (TextView) convertView.findViewById(R.id.multiselect_listview_deviceip);
				holder.deviceportText = (TextView) convertView.findViewById(R.id.multiselect_listview_deviceport);
				holder.arrowImage = (ImageView) convertView.findViewById(R.id.multiselect_listview_img);
				holder.checkSelect = (CheckBox) convertView.findViewById(R.id.multiselect_listview_checkbox);
				holder.checkSelect.setSelected(false);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}		

			EyeHomeDevice device = devManager.getCertainDevice(-1, groupList.get(pos));
			holder.deviceText.setText(device.getDeviceName());
			
			// A device reached through a DDNS id shows that id and an empty port; otherwise it
			// shows its IP and port.
			if(device.isUseDDNSid()){
				holder.deviceipText.setText("Device ID:" + device.getDdnsid());
				holder.deviceportText.setText("");
			}
			else{
				holder.deviceipText.setText(device.getDevIP());
				holder.deviceportText.setText(String.valueOf(device.getDevicePort()));
			}
			
			if(device.isLogined()){
				holder.devStatusImg.setBackgroundResource(R.drawable.device_state_on);
			}
			else{
				holder.devStatusImg.setBackgroundResource(R.drawable.device_state_off);
			}
			// Replaced on every bind because a recycled row would otherwise report the position it
			// showed before; the tick is set from deviceIDList with no listener attached.
			holder.checkSelect.setOnCheckedChangeListener(null);
			holder.checkSelect.setChecked(deviceIDList.contains(pos));
			holder.checkSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Adds a position only once, and removes it by value, because remove(int)
					// would treat it as an index.
					if(isChecked && !deviceIDList.contains(pos)){
						deviceIDList.add(pos);
					}
					else if(deviceIDList.contains(pos)){
						deviceIDList.remove(Integer.valueOf(pos));					
					}
					}
			});
			if(isMultiSelect){
				holder.arrowImage.setVisibility(View.INVISIBLE);
				holder.checkSelect.setVisibility(View.VISIBLE);
			} else {
				holder.checkSelect.setVisibility(View.GONE);
				holder.arrowImage.setVisibility(View.VISIBLE);
			}
			return convertView;
		}		
		
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		class ViewHolder {
			ImageView devStatusImg;
			TextView deviceText;
			TextView deviceipText;
			TextView deviceportText;
			ImageView arrowImage;
			CheckBox checkSelect;
		}
		
	}	
	
}
