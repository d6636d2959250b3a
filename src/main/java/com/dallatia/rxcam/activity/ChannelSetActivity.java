/*
 * Lists the devices held by DevicesManager as groups in an expandable list, with each device's
 * channels as children. A chosen channel is either returned to the caller or opened in
 * ChannelInfoSetActivity. onCreate reads the mode extras and an optional list of channels already
 * playing, then starts a timer that refreshes the adapter every two seconds through a handler.
 * onResume rebuilds the groups, each with an empty child list, and attaches the listeners; a
 * group's channels are filled only when a logged-in device is expanded. Results go through
 * setResult with the activity's requestCode, including after a password change handled in
 * onActivityResult.
 */
package com.dallatia.rxcam.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.ExpandableAdapter;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.util.AppUtil;
import com.dallatia.rxcam.viewdata.LiveMiniView;
import com.dallatia.rxcam.viewidget.DataUpdater;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/*
 * 通道设置
 */
public class ChannelSetActivity extends Activity {
	private static final String TAG = ChannelSetActivity.class.getSimpleName();

	/**
	 * One child row: name is the label shown, and isStop is set from checkChannleIsPlay when the
	 * row is built.
	 */
	public class PlayVideoInfo {
		public String name;
		public boolean isStop = false;
	}

	/**
	 * Filled only from the "dataList" extra in onCreate; only its device names and channels are
	 * compared.
	 */
	private List<LiveMiniView> mLiveMiniViewList = new ArrayList<LiveMiniView>();
	/**
	 * groupList and childList are parallel: group i's channels live at childList index i.
	 */
	private List<String> groupList = new ArrayList<String>();
	private ArrayList<List<PlayVideoInfo>> childList = new ArrayList<List<PlayVideoInfo>>();
	private ExpandableListView exListView = null;
	private ExpandableAdapter exAdapter = null;

	/**
	 * Taken from the extras, passed to the adapter on expand, and used as the result code in
	 * sendbackResult. With 4, expanding returns channel 0; with 2 or 5 in fetch mode, a child
	 * click returns its channel.
	 */
	private int requestCode = -1;
	/**
	 * Comes from the "fetchDevice" extra. Expanded groups list their channels; with 1, a click can
	 * return a channel to the caller; with any other value, a click opens ChannelInfoSetActivity.
	 */
	private int isFetch = -1;
	/**
	 * 修改密码成功
	 */
	private final int UPDATE_PASSWORD = 200;
	// 数据库管理
	private DevicesManager devManager = null;
	/**
	 * Loaded only on the first initDevice call, so later resumes reuse the same array.
	 */
	private EyeHomeDevice[] devices = null;
	private SQLiteDatabase db = null;
	private DBhelper dbhelper = null;
	private DataUpdater mDataUpdater;
	public SCDevice scDevice;

	/**
	 * Runs on each timer tick through mHandler so the adapter redraws its rows.
	 */
	private void changeState() {
		if (exAdapter != null) {
			exAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 判断指定通道是否正在播放
	 * 
	 * @param deviceName
	 * @param channel
	 * @return
	 */
	private boolean checkChannleIsPlay(String deviceName, int channel) {
		// Names match after trimming and ignoring case; channels must be equal zero-based numbers.
		// An empty list gives false.
		boolean isPlayed = false;
		int count = mLiveMiniViewList.size();

		if (count > 0) {
			for (int i = 0; i < count; i++) {
				LiveMiniView lmv = mLiveMiniViewList.get(i);
				if (deviceName.trim().equalsIgnoreCase(lmv.getDeviceName().trim())
						&& channel == lmv.getChannel()) {
					isPlayed = true;
					break;
				}
			}
		}

		return isPlayed;
	}

	/**
	 * 检测设备是否已登录，已登录则返回结果
	 * 
	 * @param deviceName
	 * @param channel
	 */
	private void checkLoginStatus(String deviceName, int channel) {
		// Returns a result only for a found, logged-in device; otherwise nothing happens and the
		// activity stays open.
		EyeHomeDevice device = fecthDeviceInfo(deviceName);

		if (device != null) {
			if (device.isLogined()) {
				@SuppressWarnings("unused")
				String passwd = device.getUsrPassword();

				sendbackResult(deviceName, channel);
			}
		}
	}

	/**
	 * 根据设备名称获取设备信息
	 * 
	 * @param deviceName
	 * @return
	 */
	private EyeHomeDevice fecthDeviceInfo(String deviceName) {
		int IsFindWay = -1;
		EyeHomeDevice eyeHomeDevice = devManager.getCertainDevice(IsFindWay,
				deviceName);

		return eyeHomeDevice;
	}

	/**
	 * 将指定的设备从设备列表中获取出来，并存储到子列表”和添加到父列表
	 */
	private void getDeviceFromManager() {
		// Rebuilt on every resume; each group gets an empty placeholder list so the indexes of
		// childList keep lining up with groupList.
		groupList.clear();
		childList.clear();

		if (devices != null) {
			int count = devices.length;

			for (int i = 0; i < count; i++) {
				String name = devices[i].getDeviceName().trim();
				groupList.add(name);

				ArrayList<PlayVideoInfo> list = new ArrayList<PlayVideoInfo>(1);
				childList.add(list);
			}
		}
	}

	/**
	 * 初始化本地设备
	 */
	private void initDevice() {
		// Each object is created only once; scDevice.init runs before setDataUpdater uses
		// scDevice.
		if (devManager == null) {
			devManager = DevicesManager.getInstance();
		}

		// 网络SDK实例化
		if (scDevice == null) {
			scDevice = SCDevice.getInstance();
			scDevice.init();
		}

		// ui实例化
		if (mDataUpdater == null) {
			mDataUpdater = DataUpdater.getInstance();
			scDevice.setDataUpdater(mDataUpdater);
		}

		// 数据表实例
		if (dbhelper == null) {
			dbhelper = DBhelper.getInstance(ChannelSetActivity.this);
		}

		if (devices == null) {
			devices = devManager.getAllDevices();
		}
	}

	/**
	 * 监听标题视图
	 */
	private void initHeadListener() {
		HeadLayout headLayout = (HeadLayout) findViewById(R.id.remoteplayback_head);
		headLayout
				.setTitle(R.string.undo, R.string.menu_channel_title, 0);
		headLayout.undo_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 是否横屏
	 * 
	 * @return
	 */
	private boolean isOrientationLand() {
		// Both orientation checks exist because a configuration can be neither landscape nor
		// portrait.
		boolean isLand = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

		return isLand;
	}

	/**
	 * 是否竖屏
	 * 
	 * @return
	 */
	private boolean isOrientationPort() {
		boolean isPort = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

		return isPort;
	}

	/**
	 * 加载通道信息
	 * 
	 * @param device
	 */
	private void loadChannelInfo(EyeHomeDevice device) {
		int groupPos = groupList.indexOf(device.getDeviceName());

		loadChannelInfoFromManager(device, groupPos);
	}

	/**
	 * 根据指定的设备加载通道信息
	 * 
	 * @param device
	 * @param groupPos
	 */
	private void loadChannelInfoFromManager(EyeHomeDevice device, int groupPos) {
		// Builds chNum rows labelled with a two-digit one-based number, e.g. i = 3 gives
		// "<channel> 03", and checks play state with the zero-based i - 1.
		int chNum = 0;
		ArrayList<PlayVideoInfo> list = new ArrayList<PlayVideoInfo>();

		chNum = device.getChannelNum();
		for (int i = 1; i <= chNum; i++) {
			PlayVideoInfo play = new PlayVideoInfo();
			String temp = String.valueOf(i);

			if (i < 10) {
				temp = "0" + i;
			}

			play.name = getResources().getString(R.string.channel) + " "
					+ temp;
			play.isStop = checkChannleIsPlay(groupList.get(groupPos).trim(),
					i - 1);
			list.add(play);
		}

		// 将初始化好的子列表添加到childList（具体位置为pos）
		childList.remove(groupPos);
		childList.add(groupPos, list);
	}

	/**
	 * 点击了子项后的操作
	 */
	private void selectChildEvent() {
		if (exListView != null) {
			exListView
					.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
						@Override
						public void onGroupExpand(int groupPosition) {
							// Only a found, logged-in device reacts to expanding. With requestCode
							// 4, its child list is removed and channel 0 is returned at once;
							// otherwise its channels are loaded when the position is within
							// groupList.
							String deviceName = groupList.get(groupPosition);
							EyeHomeDevice device = fecthDeviceInfo(deviceName);
							if (device != null) {
								if (device.isLogined()) {
									exAdapter.setRequestCode(requestCode);
									if (requestCode == 4) {
										childList.remove(groupPosition);
										checkLoginStatus(deviceName, 0);
									} else {
										if (groupList.size() - 1 >= groupPosition) {
											loadChannelInfo(device);

											exAdapter.notifyDataSetChanged();
										}
									}
								}
							}
						}
					});

			// 点击子项后
			exListView
					.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
						@Override
						public boolean onChildClick(
								ExpandableListView parent, View v,
								int groupPosition, int childPosition, long id) {
							if (groupList.size() > 0) {
								if (isFetch == 1) {
									// The channel is parsed from the last two characters of the
									// label, e.g. "<channel> 03" gives 3, then 3 - 1 = 2. It is
									// returned only if it is not already playing and the device is
									// logged in.
									if (requestCode == 2 || requestCode == 5) {
										String deviceName = groupList
												.get(groupPosition);
										PlayVideoInfo playBack = childList
												.get(groupPosition).get(
														childPosition);
										String temp = playBack.name;
										int len = temp.length();
										int channel = -1;

										if (len > 0 && len <= 1) {
											String subStr = temp.substring(len - 1);
											channel = Integer.valueOf(subStr) - 1;
										} else if (len >= 2) {
											String subStr = temp.substring(len - 2);
											channel = Integer.valueOf(subStr) - 1;
										}

										boolean isPlayed = checkChannleIsPlay(
												deviceName, channel);
										if (!isPlayed) {
											checkLoginStatus(deviceName,
													channel);
										}
									}
								} else {
									// Outside fetch mode, the zero-based childPosition is sent as
									// "chnum", which ChannelInfoSetActivity turns into a one-based
									// number.
									String deviceName = groupList
											.get(groupPosition);
									Intent mIntent = new Intent();
									Bundle bl = new Bundle();

									bl.putString("deviceip",
											fecthDeviceInfo(deviceName)
													.getDevIP());
									bl.putString("devicename", deviceName);
									bl.putInt("chnum", childPosition);
									mIntent.putExtras(bl);
									mIntent.setClass(ChannelSetActivity.this,
											ChannelInfoSetActivity.class);
									startActivity(mIntent);
								}
							}

							// Returning true marks every child click as handled.
							return true;
						}
					});
		}
	}

	/**
	 * 返回结果
	 * 
	 * @param deviceName
	 * @param channel
	 */
	private void sendbackResult(String deviceName, int channel) {
		// The result code is this activity's requestCode, with the device name and zero-based
		// channel as extras, and the activity then finishes.
		if (exAdapter != null) {
			exAdapter.notifyDataSetChanged();
		}

		// 将返回结果
		Bundle bl = new Bundle();
		bl.putString("devicename", deviceName);
		bl.putInt("channel", channel);

		setResult(requestCode, new Intent().putExtras(bl));

		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "resultCode==============" + resultCode);

		// 密码修改成功，进行回放界面
		if (UPDATE_PASSWORD == resultCode) {
			// Expects "passwd", "devicename" and "channel" extras from the password screen.
			Bundle bl = data.getExtras();
			String newPwd = bl.getString("passwd");
			String deviceName = bl.getString("devicename");
			int channel = bl.getInt("channel");

			String escapedPwd = AppUtil.sqliteEscape(newPwd);
			String escapedName = AppUtil.sqliteEscape(deviceName);

			EyeHomeDevice device = fecthDeviceInfo(deviceName);
			if (device != null) {
				// Both values are escaped before being quoted. The stored password is updated
				// first, then the in-memory device, then the device logs in before the result is
				// returned.
				String sql = "update dvr_usr set usrpwd='" + escapedPwd
						+ "' where devicename='" + escapedName + "'";
				SQLiteDatabase db = dbhelper.getSqlDB();

				db.execSQL(sql);

				device.setUsrPassword(newPwd);
				devManager.deviceLogin(device);
				sendbackResult(deviceName, channel);
			}
		}
	}

	/**
	 * 方向改变总会调用
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Landscape runs fullscreen and portrait clears the flag, matching the rule applied in
		// onCreate.
		if (isOrientationPort()) {
			ChannelSetActivity.this.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		if (isOrientationLand()) {
			ChannelSetActivity.this.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Applied before setContentView so the first layout already uses the fullscreen window.
		if (isOrientationLand()) {
			ChannelSetActivity.this.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(R.layout.remoteplayback);

		Intent mIntent = this.getIntent();

		// 从bundle计算出是属于哪一种类型调过来的
		Bundle bl = mIntent.getExtras();

		if (null != bl) {
			// Bundle.getInt returns 0 for a missing key, so an absent "fetchDevice" selects the
			// settings mode.
			isFetch = bl.getInt("fetchDevice");
			requestCode = bl.getInt("requestCode");

			String dataList = bl.getString("dataList");

			Log.i(TAG, "datalist============" + dataList);

			if (dataList != null && !"".equals(dataList)) {
				// Entries are "channel:devicename:stopped" separated by ";", the name URL-encoded, e.g.
				// "0:DVR:false;3:DVR:true". Each entry needs all three parts, and Boolean.valueOf
				// maps anything other than "true" (in any case) to false.
				String[] data = dataList.split(";");
				int len = data.length;
				if (len > 0) {
					for (String str : data) {
						String[] values = str.split(":");
						LiveMiniView lvw = new LiveMiniView();

						lvw.setChannel(Integer.valueOf(values[0]));
						lvw.setDeviceName(Uri.decode(values[1]));
						lvw.setStop(Boolean.valueOf(values[2]));

						mLiveMiniViewList.add(lvw);
					}
				}
			}
		}

		exListView = (ExpandableListView) findViewById(R.id.playbacklistview);

		initHeadListener();

		// 定时显示连接状态
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				changeState();
			}
		};

		refreshConnStatusTimer = new Timer();
		// The first tick comes after 500 ms, then one every 2000 ms.
		refreshConnStatusTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(0);
				}
			}
		}, 500, 2000);
	}

	@Override
	protected void onDestroy() {
		// mHandler is cleared before the timer is cancelled; a tick already running then sees null
		// and sends nothing.
		mHandler = null;
		refreshConnStatusTimer.cancel();
		refreshConnStatusTimer = null;

		if (dbhelper != null) {
			dbhelper.close();
		}

		if (groupList != null) {
			groupList.clear();
			groupList = null;
		}

		if (childList != null) {
			childList.clear();
			childList = null;
		}

		exAdapter = null;
		exListView = null;

		super.onDestroy();
	}

	@Override
	protected void onResume() {

		// The database path is set up before initDevice creates the device manager and database
		// helper.
		if (ApplicationAttr.getEyehomedbdir() == null
				|| ApplicationAttr.getEyehomedbdir().equalsIgnoreCase("")) {
			// 初始化数据库文件路径
			AppUtil.initDBPath(this);
		}

		initDevice();
		getDeviceFromManager();
		// Listeners are re-attached on each resume, replacing the previous ones.
		selectChildEvent();

		// The adapter is created once and keeps the same list objects, which getDeviceFromManager
		// clears and refills on later resumes.
		if (exAdapter == null) {
			exAdapter = new ExpandableAdapter(ChannelSetActivity.this,
					groupList, childList);
			exListView.setAdapter(exAdapter);
		}

		exAdapter.notifyDataSetChanged();

		super.onResume();
	}

	/**
	 * Used only by the refresh timer set up in onCreate and cleared in onDestroy.
	 */
	private Handler mHandler;
	private Timer refreshConnStatusTimer;
}
