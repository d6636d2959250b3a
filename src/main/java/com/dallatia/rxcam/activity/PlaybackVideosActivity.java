/*
 * Shows a playback calendar. The user picks a device and channel in ChannelSetActivity, and each
 * displayed month is searched on that device so its days can be marked. Tapping a flagged day
 * launches RemoteVideoPlayActivity with the chosen date, channel and record type. Searches go out
 * through the shared SCDevice, and results arrive through the DataObserver callback while the
 * activity is registered between onResume and onStop. Those results are forwarded to
 * ProcessHandler, which updates the calendar on the thread that created it. Month results are
 * cached per device name, year and month, so revisiting a month skips the device search.
 */
package com.dallatia.rxcam.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.calview.CalendarLayout;
import com.dallatia.rxcam.calview.CalendarView;
import com.dallatia.rxcam.calview.Cell;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.network.PlayInfo;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.network.UserRightParam;
import com.dallatia.rxcam.util.CrashHandler;
import com.dallatia.rxcam.util.DataObserver;
import com.dallatia.rxcam.viewdata.SearchChannelData;
import com.dallatia.rxcam.viewidget.DataUpdater;
import com.dallatia.rxcam.viewidget.Intents;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PlaybackVideosActivity extends Activity implements CalendarView.OnMonthChangeListener, CalendarLayout.OnDayClickListener, DataObserver {

	private final static String TAG = PlaybackVideosActivity.class.getSimpleName();

	
	private CalendarLayout mCalendarLayout;
	private CalendarView mView;
	
	private TextView month;
	private DataUpdater mDataUpdater;
	private ProgressDialog waitDialog;
	
	private DevicesManager devManager = null;
	public SCDevice scDevice = null;
	
	private ProgressDialog searchProgress;
	/**
	 * Rights read by the most recent searchMonthByTime call. The field is null when the rights
	 * were not yet read, could not be read or lack playback right, and startPlay then skips the
	 * channel check.
	 */
	private UserRightParam usrRight;
	private Handler mHandler = null; 
	/**
	 * Result of ChannelSetActivity, held until onResume applies it, because onActivityResult runs
	 * before onResume.
	 */
	private Intent replyIntent = null;
	/**
	 * Selected device, looked up by name; month searches run only while it is non-null.
	 */
	private EyeHomeDevice device = null;
	
	private String deviceName = "";
	private int playYear;
	private int playMonth;
	private int playDay;
	/**
	 * Zero-based channel index from ChannelSetActivity. It stays -1 until a channel is chosen,
	 * which checkNum treats as out of range.
	 */
	private int playChannelNum = -1;
	/**
	 * Record-type value sent as the "type" extra; 0xff matches spinner position 0, the initial
	 * selection.
	 */
	private int playType = 0xff;
	private Button deviceInfoBtn;
	/**
	 * Set by onDayClick; startPlay does nothing unless it is true.
	 */
	private boolean hasVideoMedia = false;
	private Spinner playbackType;
    private ArrayAdapter<String> playbackTypeSpinnerAdapter;
    
    /** 保存搜索日期的数据结构 */
    private List<SearchChannelData> searchChannelDataList = new ArrayList<SearchChannelData>();
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.playbackvideos);
	
		initHeadListener();
		initView();
		// Created on the UI thread, so messages posted from observer callbacks are handled there.
		mHandler = new ProcessHandler(this);
		initDevice();
		
	}
	
	/**
	 * Static with a weak reference so pending messages do not keep a finished activity alive. If
	 * the activity is gone, the message is logged to the crash file and dropped.
	 */
	static class ProcessHandler extends Handler {
    	
    	WeakReference<PlaybackVideosActivity> mWeakReference;
    	
		public ProcessHandler(PlaybackVideosActivity ac) {
			mWeakReference = new WeakReference<PlaybackVideosActivity>(ac);
		}

		@Override
		public void handleMessage(Message msg) {

			PlaybackVideosActivity mActivity = null;
			
			if(mWeakReference != null) {
				
				mActivity = mWeakReference.get();
				if(mActivity == null) {
					CrashHandler.saveCrashInfo2File("PlaybackVideosActivity-888");
					
					return;
				}
			}else {
				CrashHandler.saveCrashInfo2File("PlaybackVideosActivity-889");
				
				return;
			}
			
			// Every message closes the search spinner, including ones that did not open it, such
			// as cached month results or rights toasts.
			mActivity.searchProgress.dismiss();
			switch (msg.what) {
				// 月份搜索结果
				case Intents.ACTION_SEARCH_CHANNEL_DAY:
					// A non-positive value is treated as no recordings: the marks are cleared, a
					// toast is shown and nothing is cached, so the month is searched again next
					// time.
					if(msg.arg1 <= 0) {
						Log.i(TAG, "ACTION_SEARCH_CHANNEL_DAY----------");
						
						Toast.makeText(mActivity, R.string.not_found_videos, Toast.LENGTH_SHORT).show();
						mActivity.mView.setMonthData(0);
					}
					else {
						// The result is cached under the year and month the calendar shows when
						// the message is handled, keyed to the current device's name.
						mActivity.mView.setMonthData(msg.arg1);
						
						// 保存日期数据到一个数组列表中，以供再次查找该期间日期时，无需从设备端搜索该日期数据
						mActivity.saveSearchChannelData(mActivity.mView.getYear(), mActivity.mView.getMonth(), msg.arg1);
					}
					break;
				
				case Intents.ACTION_COLOSE_WAIT_DIALOG:
					mActivity.waitDialog.dismiss();
					mActivity.finish();
					break;
					
				// 无回放权限
				case Intents.ACTION_USE_CHANNEL_NO_RIGHT:
					Toast.makeText(mActivity, R.string.authority_limited, Toast.LENGTH_SHORT).show();
					break;
					
				// 无该通道回放权限
				case Intents.ACTION_USER_NO_RIGHT:
					Toast.makeText(mActivity, R.string.channel_authority_limited, Toast.LENGTH_SHORT).show();
					break;
						
			}
			
			super.handleMessage(msg);
			
		}
	};
	
	/** 是否是横屏 */
	private boolean isOrientationLand() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	/** 是否是竖屏 */
	private boolean isOrientationPort() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		
	}
	
	private void initHeadListener() {
		
		HeadLayout headLayout = (HeadLayout)findViewById(R.id.playback_Calendar_head);	
		
		// Landscape adds a right-hand label to the header and portrait passes 0 for it. In both
		// cases the right-hand area opens channel selection.
		if(isOrientationPort()) 
			{headLayout.setTitle(R.string.undo, R.string.menu_playback_title, 0);}
		if(isOrientationLand())
			{headLayout.setTitle(R.string.undo, R.string.menu_playback_title, R.string.select);}
		
		headLayout.undo_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				finish();
			}
		});
			
		
		headLayout.next_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				selectChannel();
			}
		});
		
	}
	
	
	
	private void initView() {
        
		mCalendarLayout = (CalendarLayout)findViewById(R.id.mycalendar);
        mView = mCalendarLayout.getMainView(); 
        mView .setMonthChangeListener(this);
        mCalendarLayout.setDayClickListener(this);
        
        month = (TextView)findViewById(R.id.month);
        // Built from the calendar's year and month with localized suffixes, the same way
        // onMonthChanged rebuilds it.
        month.setText(mView.getYear()+getString(R.string.year)+mView.getMonth()+getString(R.string.month));
        
        deviceInfoBtn = (Button)findViewById(R.id.playback_deviceinfo_btn);
        deviceInfoBtn .setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {				
				selectChannel();
			}
		});
        playbackType = (Spinner)findViewById(R.id.playback_type_selector);
        playbackTypeSpinnerAdapter = new ArrayAdapter<String>(this, R.layout.custom_spinner_item, getResources().getStringArray(R.array.playbackTypeArray)); 
        //添加菜单显示样式   
        playbackTypeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);   
        playbackType.setAdapter(playbackTypeSpinnerAdapter);
        playbackType.setSelection(0);
        playbackType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Positions 0 to 4 map to 0xff, 0x01, 0x02, 0x04 and 0x08, and any other position
				// leaves playType unchanged. The value is read only when startPlay builds its
				// intent.
				if(position == 0)
				{
					playType = 0xff;
				}
				else if(position == 1)
				{
					playType = 0x01;
				}
				else if(position == 2)
				{
					playType = 0x02;
				}else if(position == 3)
				{
					playType = 0x04;
				}else if(position == 4){
					playType = 0x08;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
        // searchProgress is shown before each device search and is closed by ProcessHandler, or by
        // searchMonthByTime when rights cannot be read.
        searchProgress = new ProgressDialog(this);    
        searchProgress.setMessage(getResources().getString(R.string.loading));
        searchProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        searchProgress.setCanceledOnTouchOutside(false);
        // The user cannot cancel waitDialog; only the ACTION_COLOSE_WAIT_DIALOG message dismisses
        // it, and that message also finishes the activity.
        waitDialog = new ProgressDialog(this);    
        waitDialog.setMessage(getResources().getString(R.string.wait_a_minute));
        waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);			
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
        
    }
	
	private void initDevice() {

		// Each new activity instance starts with these fields null, so every onCreate runs
		// scDevice.init() and attaches the shared DataUpdater. onResume depends on mDataUpdater
		// being set here.
		if (devManager == null)
			devManager = DevicesManager.getInstance();
		if (scDevice == null) {
			scDevice = SCDevice.getInstance();
			scDevice.init();
		}
		if (mDataUpdater == null) {
			mDataUpdater = DataUpdater.getInstance();
			scDevice.setDataUpdater(mDataUpdater);
		}
	}
	
	private void selectChannel() {

		Intent intent = new Intent(this, ChannelSetActivity.class);

		Bundle bundle = new Bundle();
		// Request code 5 is sent both as the startActivityForResult code and in the extras; the
		// result is applied through replyIntent whatever the code.
		bundle.putInt("fetchDevice", 1);
		bundle.putInt("requestCode", 5);
		intent.putExtras(bundle);
		
		startActivityForResult(intent, 5);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		// Stored whatever the request or result code. A null intent leaves the current selection
		// in place at onResume.
		replyIntent = data;
			
		super.onActivityResult(requestCode, resultCode, data);
		
	}
	
	@Override
	public void onMonthChanged() {
		
		int year = mView.getYear();
		int month = mView.getMonth();
		
		// Old marks are cleared first so the new month never shows the previous month's days while
		// a search is pending.
		mView.setMonthData(0);
		this.month.setText(year + getString(R.string.year) + month
				+ getString(R.string.month));

		if (device != null) {

			// On the cached path the stored value is posted as if it came from the device. The
			// handler updates the calendar, and its save call finds the existing entry and adds
			// nothing.
			if (checkSearchChannelDataExist(year, month, deviceName)) {
				int days = getSearchChannelData(year, month, deviceName);
				Message msg = new Message();
				msg.what = Intents.ACTION_SEARCH_CHANNEL_DAY;
				msg.arg1 = days;

				mHandler.sendMessage(msg);
				
			} else {
				
				searchProgress.show();
				searchMonthByTime(year, month);				
			}
		}
		
	}

	@Override
	public void onDayClick() {
		
		Cell cell = mView.getmTouchedCell();
		// Only a touched cell whose flag is set starts playback; any other tap clears
		// hasVideoMedia.
		if(cell == null) {
			hasVideoMedia = false;
		}
		else if(cell.getFlag() == true) {
			hasVideoMedia = true;
			setPlaybackInfo(cell);
			startPlay();
			
		}
		else {
			hasVideoMedia = false;
		}
		
	}
	
	private void startPlay() {

		if (hasVideoMedia) {
			
			if(usrRight != null) {
								
				// Playback is refused when the chosen channel's bit is not set in the user's
				// PlayBackChannel mask.
				if(!checkNum(usrRight.PlayBackChannel, playChannelNum)) {
					mHandler.sendEmptyMessage(Intents.ACTION_USER_NO_RIGHT);
					return;
				}
			}			

			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putBoolean("isremote", true);
			bundle.putString("devicename", deviceName);
			bundle.putInt("year", playYear);
			bundle.putInt("month", playMonth);
			bundle.putInt("day", playDay);
			bundle.putInt("channel", playChannelNum);
			bundle.putInt("type", playType);
			intent.putExtras(bundle);
			
			intent.setClass(this, RemoteVideoPlayActivity.class);
			
			startActivity(intent);
		}
	}
	
	private void setPlaybackInfo(Cell cell) {
		playYear = cell.getYear();
		playMonth = cell.getMonth();
		playDay = cell.getDayOfMonth();
	}

	@Override
	public void viewUpdate(int kind, int state) {
		
	}	
	
	@Override
	protected void onResume() {
		
		super.onResume();

		// 注册观察者，以便能够被通知
		mDataUpdater.registerObserver(this);
		
		// Applies the ChannelSetActivity result once. The button shows the channel one-based
		// (channel 0 as 1), the device is looked up by name and the current month is searched.
		// replyIntent is then cleared so later resumes do not search again.
		if (replyIntent != null) {

			Bundle bundle = replyIntent.getExtras();
			
			deviceName = bundle.getString("devicename");
			playChannelNum = bundle.getInt("channel");
			deviceInfoBtn.setText(deviceName+"-"+getString(R.string.channel)+(playChannelNum+1));
			
			device = devManager.getCertainDevice(-1, deviceName);
			// The previous device's marks go before this device's search answers.
			mView.setMonthData(0);
			
			// 显示等待进度条
			searchProgress.show();
			searchMonthByTime(mView.getYear(), mView.getMonth());
			replyIntent = null;
		}		
	}
	
	/** 当前playback不可见时，取消注册 */
	@Override
	protected void onStop() {

		// Unregistered here, matching the registration in onResume, so month results are not
		// delivered while the activity is hidden.
		mDataUpdater.unRegisterObserver(this);
		
		super.onStop();
	}
	
	/** 月份搜索完成时，将结果交给界面处理 */
	@Override
	public void ViewInfoUpdate(int kind, int state, int channelID, int devID,
			int exInt) {

		// state is forwarded as arg1, and the handler treats values of 0 or less as no recordings.
		if (kind == PlayInfo.NetMsgSearchMonthDone.getValue()) {

			Message message = new Message();
			message.what = Intents.ACTION_SEARCH_CHANNEL_DAY;
			message.arg1 = state;
			mHandler.sendMessage(message);
		}
	}
	
	private void searchMonthByTime(int year, int month) {
		// Rights are reread before every search. Unreadable rights close the spinner and end the
		// call; missing playback rights post 107 and clear usrRight.
		if(device != null) {
			int dvrID = device.getDvrId();
			usrRight = getUserRight(device.getDvrId());						
			if(usrRight == null) {
				searchProgress.dismiss();
				return;
			}
			// The handler that receives this message closes the spinner the caller showed.
			if(usrRight.UserPlayBack == 0) {
				mHandler.sendEmptyMessage(Intents.ACTION_USE_CHANNEL_NO_RIGHT);
				usrRight = null;
				return;
			}		
			scDevice.searchMonth(dvrID, year, month);
		}
	}
	
	private UserRightParam getUserRight(int dvrId) {
		
		UserRightParam right = null;
		if (scDevice == null)
			return null;

		UserRightParam tempRight = new UserRightParam();
		// The device call fills tempRight; a negative return means failure and yields null.
		int ret = scDevice.getUserRight(dvrId, tempRight);
		if (ret >= 0)
			right = tempRight;

		return right;
	}
	
	/** 判断flag中第i位是否置位 */
	private boolean checkNum(long flag, int i)
	{
		boolean result = true;
		// Indexes outside 0 to 32 return false, so the default channel -1 is never permitted. The
		// test sets bit i on flag and checks that the value did not change: flag 5 (0b101) with i
		// 2 gives 4|5 = 5, true; with i 1 it gives 2|5 = 7, false.
		if(i >= 0 && i <= 32)
		{
			if(((1L << i)|flag) == flag)
			{
				result = true;
			}
			else 
			{
				result = false;
			}
		}
		else 
		{
			result = false;
		}
	
		return result;
	}
	
	/** 判断该设备该月的搜索数据是否已存在 */
	private boolean checkSearchChannelDataExist(int year, int month, String devName) {
		// Linear match on device name, year and month; an empty list returns false.
		int len = searchChannelDataList.size();

		if (len > 0) {

			for (int i = 0; i < len; i++) {
				SearchChannelData data = searchChannelDataList.get(i);
				if (data.getDeviceName().equals(devName)) {
					if (data.getYear() == year) {
						if (data.getMonth() == month)
							return true;
					}
				}
			}

			return false;

		} else {
			return false;
		}
	}
	
	/** 存储搜索的日期和日期的长度信息 */
	private void saveSearchChannelData(int year, int month, int days) {
		// Entries are keyed by device.getDeviceName(). An existing entry for the same month is
		// kept unchanged, so the first stored value wins and no key appears twice.
		String devName = device.getDeviceName();
		
		if (searchChannelDataList.size() > 0) {

			if(!checkSearchChannelDataExist(year, month, devName)) {
				SearchChannelData data = new SearchChannelData(year, month,
						days, devName);
				searchChannelDataList.add(data);
			}
			
		} else {

			SearchChannelData data = new SearchChannelData(year, month, days,
					devName);
			searchChannelDataList.add(data);
		}
	}
	
	/**
	 * 读取搜索的日期信息
	 */
	private int getSearchChannelData(int year, int month, String devName) {
		// Returns the first matching entry's value, or 0 when nothing matches. Callers check
		// existence first because this 0 cannot be told apart from an empty month.
		int len = searchChannelDataList.size();
		int mDays = 0;

		if (len > 0) {

			for (int i = 0; i < len; i++) {
				SearchChannelData data = searchChannelDataList.get(i);
				if (data.getDeviceName().equals(devName)) {
					if (data.getYear() == year) {
						if (data.getMonth() == month) {
							mDays = data.getDays();
							break;
						}
					}
				}
			}

		} else {

			mDays = 0;
		}

		return mDays;
	}
	
	
	
}
