/*
 * Plays back one day of recordings from a remote recorder channel, drawing decoded frames into an
 * OpenGL surface and showing the recorded spans on a scrollable time bar. onCreate reads the
 * device name, date, channel and record type from the Intent extras and builds the views for the
 * current orientation. initDevice then asks SCDevice to search that day; the
 * ACTION_SEARCH_DAY_DONE message leads ProcessHandler to store the day's segments, start the
 * stream and build the bar. Playback state is held in several boolean flags plus playSpeedIndex,
 * which the button listeners, ProcessHandler and lifecycle callbacks read and change. A background
 * TimeBarRefreshThread posts the play time once a second so the bar follows the stream, and
 * per-day segment lists are cached in mVideoOneDayInfoList.
 */
package com.dallatia.rxcam.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.mediamanager.PlaybackVideoViewerManager;
import com.dallatia.rxcam.network.PlayInfo;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.network.SearchChannelObject;
import com.dallatia.rxcam.timebar.CalendarProgressBar;
import com.dallatia.rxcam.timebar.ShowTimeProgressBar;
import com.dallatia.rxcam.timebar.TimeBarHorizontalScrollView;
import com.dallatia.rxcam.timebar.TimeBarUtil;
import com.dallatia.rxcam.timebar.VideoHourOfDayInfo;
import com.dallatia.rxcam.timebar.VideoOneDayInfo;
import com.dallatia.rxcam.util.AppUtil;
import com.dallatia.rxcam.util.CrashHandler;
import com.dallatia.rxcam.util.RalayStopTimerTask;
import com.dallatia.rxcam.util.TimerTaskManager;
import com.dallatia.rxcam.viewidget.DataUpdater;
import com.dallatia.rxcam.viewidget.Intents;
import com.dallatia.rxcam.viewidget.OpenGLSurfaceView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;

public class RemoteVideoPlayActivity extends Activity
{
	/**
	 * Used for the log line written when the playback stream fails to open.
	 */
	private static final String TAG = RemoteVideoPlayActivity.class.getSimpleName();
	
	private LayoutInflater mInflater;
	/**
	 * Created once in initPageView and moved between the portrait and landscape containers; a view
	 * can have only one parent, so every addView of it is guarded by a getParent() check.
	 * onDestroy sets it to null.
	 */
	public OpenGLSurfaceView mGLView;
	/**
	 * Set true only when the handler receives NET_MSG_RECORD_PLAY_OPEN_STREAM_SUCCESS and false in
	 * resetMediaStatus and onDestroy; pause, snapshot, record and speed changes all require it.
	 */
	private boolean isMediaPlaying = false;
	/**
	 * True after resetMediaStatus; while true the stop button restarts playback instead of
	 * stopping it, and the layout listener skips rebuilding the bar.
	 */
	private boolean isMediaStoped = false;//是否停止
	private boolean isMediaRecording = false;//是否录制
	private boolean isMediaPaused = false;//是否暂停
	
	/**
	 * Set in onStop when the stream was not already paused by the user, so onResume resumes only
	 * streams that onStop itself paused.
	 */
	private boolean isOnPauseBackground = false;//进入后台时暂停
	/**
	 * Gates mediaStart: the stream is only started after pricessSearchDayResult has found at least
	 * one segment for the day.
	 */
	private boolean isSearchWithResultDone = false;//是否搜到有录像数据
	/**
	 * Mirrors the sound button. playMute is called with 0 when this is true and with 1 when it is
	 * false, here and in every restart path.
	 */
	private boolean AudioOpen = false;//声音初始化为关闭
	private LinearLayout.LayoutParams layoutParams;
	
	private TextView showChannelInfoText;
	private TextView playbackSpeedText;

	/**
	 * Replaced by the Intent's "type" extra and passed unchanged to searchDay.
	 */
	private int recordPlayType = 255;
	/* player params */
	private LinearLayout playbackPause_btn_layout;
	private LinearLayout playbackStop_btn_layout;
	private LinearLayout playbackSnapshot_btn_layout;
	private LinearLayout playbackRecord_btn_layout;
	private LinearLayout playbackSound_btn_layout;
	private LinearLayout playbackPlaySlow_btn_layout;
	private LinearLayout playbackPlayFast_btn_layout;
	private LinearLayout progressLayout;
	
	/* paramter for landscape screen */
	private RelativeLayout playback_menu_layout_land;
	private LinearLayout playback_menu_bottom_land;
	private LinearLayout playback_menu_top_land;
	/**
	 * X of the last ACTION_DOWN; dispatchTouchEvent treats an ACTION_UP within FLING_MIN_DISTANCE
	 * pixels of it as a tap.
	 */
	private float rawX;
	private final int FLING_MIN_DISTANCE = 5;
	private ImageView playbackStop_img;
	private ImageView playbackRecord_img;
	private ImageView playbackSound_img;
	/**
	 * -1 means no device or channel is bound; startRender draws nothing until both are set, and
	 * onDestroy puts both back to -1.
	 */
	private int playDvrId = -1;
	private int playChannel = -1;
	private int playYear;
	private int playMonth;
	private int playDay;
	/**
	 * Key for the DevicesManager lookups and the name stored in the snapshot and video rows.
	 */
	private String deviceName = "";
	private SCDevice scDevice = null;
	private DataUpdater mDataUpdater;
	private PlaybackVideoViewerManager mPlaybackVideoViewerManager;
	private TimerTaskManager timerTaskManager;// 控制定时器
	/**
	 * Cleared on every orientation setup so the global layout listener in initTimbar measures the
	 * new container once and rebuilds the bar at its width.
	 */
	private boolean isSetTimeBarWidth = false;
	private Handler mHandler = null;
	private TimeBarHorizontalScrollView mTimeBarHorizontalScrollView;
	private ShowTimeProgressBar mShowTimeProgressBar;
	private CalendarProgressBar mCalendarProgressBar;
	private FrameLayout progressbarInnerFrameLayout;
	private FrameLayout glViewlinearLayout;
	private FrameLayout glViewlinearLayout_land;
	private LinearLayout progressbarLayout_land;
	private LinearLayout progressbarLayout;
	private ImageButton mScaleBtn;// 展开键
	private ImageButton mReduceBtn;// 缩小键
	/**
	 * Raw segment list for the searched day, written by pricessSearchDayResult and read by
	 * getVideoOneDayInfosList when it builds the merged cache entry.
	 */
	private SearchChannelObject[] searchRetDetail;
	/**
	 * Loop condition of TimeBarRefreshThread; set first thing in onDestroy.
	 */
	private boolean isClose = false;
	/**
	 * Relay id of the device; when it is non-empty resetMediaStatus removes the timer task
	 * registered under it.
	 */
	private String ddnsid; //中继模式

	/**
	 * Needs mHandler and mGLView to exist already, which onCreate ensures by calling it after
	 * ProcessHandler and the views are created. A new PlaybackVideoViewerManager is built on the
	 * handler on each call and only starts receiving data once onResume registers it with
	 * DataUpdater.
	 */
	private void initDevice()
	{
		if (scDevice == null)
		{
			scDevice = SCDevice.getInstance();
			scDevice.init();//数据初始化
		}

		if (mDataUpdater == null)
		{
			mDataUpdater = DataUpdater.getInstance();
			scDevice.setDataUpdater(mDataUpdater);
		}

		// 初始化得到的回调
		mPlaybackVideoViewerManager = new PlaybackVideoViewerManager(mHandler);

		if (timerTaskManager == null)
		{
			timerTaskManager = TimerTaskManager.getInstance();
		}

		// 通过设备名字得到设备的信息
		DevicesManager devicesManager = DevicesManager.getInstance();
		EyeHomeDevice deviceInfo = devicesManager.getCertainDevice(-1, deviceName);
		playDvrId = deviceInfo.getDvrId();
		ddnsid = deviceInfo.getDdnsid();
		
		// The surface is bound to the device and channel before the search so frames of the later
		// stream have a render target.
		mGLView.setRenderDevice(playDvrId, playChannel);
		
		// 搜索当前天的录像
		scDevice.searchDay(playDvrId, playChannel, playYear, playMonth, playDay, recordPlayType);
	}

	private void initHeadListener()
	{
		HeadLayout playback_headLayout = (HeadLayout) findViewById(R.id.remoteplay_head);
		playback_headLayout.setTitle(R.string.undo, R.string.menu_playback_title, 0);
		playback_headLayout.undo_layout.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Leaving through finish() reaches onDestroy, which stops the stream and any
				// recording.
				finish();
			}
		});
	}
	
	/**
	 * Landscape twin of initPortView. The shared views still sit in the portrait containers after
	 * a rotation, so those containers are emptied first; adding a view that still has a parent
	 * throws IllegalStateException.
	 */
	private void initLandView()
	{
		if (glViewlinearLayout != null)
			glViewlinearLayout.removeAllViews();

		if (progressbarLayout != null)
			progressbarLayout.removeAllViews();

		isSetTimeBarWidth = false;

		// Looked up again because onConfigurationChanged has just inflated a fresh layout.
		glViewlinearLayout_land = (FrameLayout) findViewById(R.id.remotevideoplay_view_land);
		
		if (mGLView.getParent() == null)
		{
			glViewlinearLayout_land.addView(mGLView);
		}

		playback_menu_layout_land = (RelativeLayout) findViewById(R.id.playback_menu_layout_land);
		playback_menu_bottom_land = (LinearLayout) findViewById(R.id.playback_menu_bottom_land);
		playback_menu_top_land = (LinearLayout) findViewById(R.id.playback_menu_top_land);
		progressbarLayout_land = (LinearLayout) findViewById(R.id.playback_progressbar_layout_land);
		// The same progress frame, with its scroll view and time bars, is carried over, so zoom
		// and selection survive the rotation.
		progressbarLayout_land.addView(progressbarInnerFrameLayout);
		// Every control is bound again because setContentView replaced the view objects; listeners
		// set on the old ones went away with them.
		playbackPause_btn_layout = (LinearLayout) findViewById(R.id.playback_pause_btn_layout);
		playbackPause_btn_layout.setOnClickListener(onClickListener);
		playbackStop_btn_layout = (LinearLayout) findViewById(R.id.playback_stop_btn_layout);
		playbackStop_btn_layout.setOnClickListener(onClickListener);
		playbackSnapshot_btn_layout = (LinearLayout) findViewById(R.id.playback_snapshot_btn_layout);
		playbackSnapshot_btn_layout.setOnClickListener(onClickListener);
		playbackRecord_btn_layout = (LinearLayout) findViewById(R.id.playback_record_btn_layout);
		playbackRecord_btn_layout.setOnClickListener(onClickListener);
		playbackSound_btn_layout = (LinearLayout) findViewById(R.id.playback_sound_btn_layout);
		playbackSound_btn_layout.setOnClickListener(onClickListener);
		playbackPlaySlow_btn_layout = (LinearLayout) findViewById(R.id.playback_play_slow_btn_layout);
		playbackPlaySlow_btn_layout.setOnClickListener(onClickListener);
		playbackPlayFast_btn_layout = (LinearLayout) findViewById(R.id.playback_play_fast_btn_layout);
		playbackPlayFast_btn_layout.setOnClickListener(onClickListener);

		playbackSpeedText = (TextView) findViewById(R.id.playback_Playff_text_land);

		playbackStop_img = (ImageView) findViewById(R.id.playback_stop_btn);
		playbackRecord_img = (ImageView) findViewById(R.id.playback_record_btn);
		playbackSound_img = (ImageView) findViewById(R.id.playback_sound_btn);
		mScaleBtn = (ImageButton) findViewById(R.id.scale_button);
		mScaleBtn.setOnClickListener(mTimeBarBtnonClickListener);
		mReduceBtn = (ImageButton) findViewById(R.id.reduce_button);
		mReduceBtn.setOnClickListener(mTimeBarBtnonClickListener);

		// Fresh views show default icons, so the icons and speed text are repainted from the
		// current flags.
		restoreOrientationChangedStates();
	}

	/**
	 * Builds the views that live for the whole activity and survive rotation. The progress frame
	 * holds the scroll view with the calendar bar and, on top of it, the ShowTimeProgressBar; the
	 * FrameLayout draws later children over earlier ones, so the order of the two addView calls
	 * decides which bar is in front.
	 */
	private void initPageView()
	{
		mGLView = new OpenGLSurfaceView(this);
		progressbarInnerFrameLayout = new FrameLayout(this);
		progressbarInnerFrameLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		progressbarInnerFrameLayout.setBackgroundDrawable(getResources()
				.getDrawable(R.drawable.playback_playbar_bg));

		mTimeBarHorizontalScrollView = new TimeBarHorizontalScrollView(this);
		mTimeBarHorizontalScrollView.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		LinearLayout mHorizontalScrollViewTimeProgressBarRel = new LinearLayout(this);
		mHorizontalScrollViewTimeProgressBarRel.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mCalendarProgressBar = new CalendarProgressBar(this);
		
		// buildTimeBar overwrites this width with the width TimeBarUtil computes once the frame
		// has been measured.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				1500, ViewGroup.LayoutParams.MATCH_PARENT);
		mCalendarProgressBar.setLayoutParams(layoutParams);

		mHorizontalScrollViewTimeProgressBarRel.addView(mCalendarProgressBar);
		mTimeBarHorizontalScrollView.addView(mHorizontalScrollViewTimeProgressBarRel);

		progressbarInnerFrameLayout.addView(mTimeBarHorizontalScrollView);

		// 第二条Bar,用于设置时间点
		mShowTimeProgressBar = new ShowTimeProgressBar(this);
		mShowTimeProgressBar.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		progressbarInnerFrameLayout.addView(mShowTimeProgressBar);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent; loadProgressGLView lays it over the GL view, and
		// removeProgress and unLoadProgressGLView take it off again as child index 1.
		progressLayout = (LinearLayout) mInflater.inflate(R.layout.progress, null);
	}

	/**
	 * Portrait setup: detaches the shared views from the landscape containers, then binds the
	 * header, the channel label and the controls of the portrait layout.
	 */
	private void initPortView()
	{
		if (glViewlinearLayout_land != null)
			glViewlinearLayout_land.removeAllViews();

		if (progressbarLayout_land != null)
			progressbarLayout_land.removeAllViews();

		isSetTimeBarWidth = false;

		initHeadListener();
		
		playback_menu_top_land = (LinearLayout) findViewById(R.id.playback_menu_top_land);
		progressbarLayout = (LinearLayout) findViewById(R.id.playback_progressbar_layout);
		progressbarLayout.addView(progressbarInnerFrameLayout);
		glViewlinearLayout = (FrameLayout) findViewById(R.id.remotevideoplay_view);
		// The video frame's height is set from MainActivity.width while its width matches the
		// parent.
		layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MainActivity.width);
		
		glViewlinearLayout.setLayoutParams(layoutParams);
		
		if (mGLView.getParent() == null)
		{
			glViewlinearLayout.addView(mGLView);
		}

		playbackPause_btn_layout = (LinearLayout) findViewById(R.id.playback_pause_btn_layout);
		playbackPause_btn_layout.setOnClickListener(onClickListener);
		playbackStop_btn_layout = (LinearLayout) findViewById(R.id.playback_stop_btn_layout);
		playbackStop_btn_layout.setOnClickListener(onClickListener);
		playbackSnapshot_btn_layout = (LinearLayout) findViewById(R.id.playback_snapshot_btn_layout);
		playbackSnapshot_btn_layout.setOnClickListener(onClickListener);
		playbackRecord_btn_layout = (LinearLayout) findViewById(R.id.playback_record_btn_layout);
		playbackRecord_btn_layout.setOnClickListener(onClickListener);
		playbackSound_btn_layout = (LinearLayout) findViewById(R.id.playback_sound_btn_layout);
		playbackSound_btn_layout.setOnClickListener(onClickListener);
		playbackPlaySlow_btn_layout = (LinearLayout) findViewById(R.id.playback_play_slow_btn_layout);
		playbackPlaySlow_btn_layout.setOnClickListener(onClickListener);
		playbackPlayFast_btn_layout = (LinearLayout) findViewById(R.id.playback_play_fast_btn_layout);
		playbackPlayFast_btn_layout.setOnClickListener(onClickListener);

		showChannelInfoText = (TextView) findViewById(R.id.playback_channelinfo_text);
		playbackSpeedText = (TextView) findViewById(R.id.playback_Playff_text);

		playbackStop_img = (ImageView) findViewById(R.id.playback_stop_btn);
		playbackRecord_img = (ImageView) findViewById(R.id.playback_record_btn);
		playbackSound_img = (ImageView) findViewById(R.id.playback_sound_btn);
		mScaleBtn = (ImageButton) findViewById(R.id.scale_button);
		mScaleBtn.setOnClickListener(mTimeBarBtnonClickListener);
		mReduceBtn = (ImageButton) findViewById(R.id.reduce_button);
		mReduceBtn.setOnClickListener(mTimeBarBtnonClickListener);

		// Channel numbers are shown one-based: channel 0 is labelled "1".
		String channelInfo = deviceName + " " + getString(R.string.channel) + " "
				+ (playChannel + 1);
		showChannelInfoText.setText(channelInfo);

		restoreOrientationChangedStates();
	}

	/**
	 * Reads the extras only when "isremote" is true; otherwise name, date, channel and record type
	 * keep their field defaults.
	 */
	private void initReusltData()
	{
		Intent intent = getIntent();
		if (intent != null)
		{
			Bundle bundle = intent.getExtras();
			if (bundle != null)
			{
				boolean isRemotePlayBack = bundle.getBoolean("isremote");
				if (isRemotePlayBack)
				{
					deviceName = bundle.getString("devicename");
					playYear = bundle.getInt("year");
					playMonth = bundle.getInt("month");
					playDay = bundle.getInt("day");
					playChannel = bundle.getInt("channel");
					recordPlayType = bundle.getInt("type");
				}
			}
		}
	}

	/**
	 * Must run after initPageView and after mHandler is created, since it wires the bars and the
	 * scroll view to one shared TimeBarUtil and hands the scroll view the handler.
	 */
	private void initTimbar()
	{
		// refreshSelectVideoTimeBar reads the fields of this calendar and copies them into a
		// default-zone Calendar, so a UTC setting keeps the recorder's clock fields unchanged by
		// the phone's zone.
		mCurrCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));// 设置为UTC时间与系统时区无关

		mTimeBarUtil = new TimeBarUtil(1, TimeBarUtil.ONE_HOUR_TYPE);
		Calendar calendar = Calendar.getInstance();
		// Calendar months are zero-based, so the one-based playMonth is reduced by one.
		calendar.set(playYear, playMonth - 1, playDay, 0, 0, 0);
		mTimeBarUtil.setStartDate(calendar);
		mCalendarProgressBar.setmTimeBarUtil(mTimeBarUtil);
		mShowTimeProgressBar.setMTimeBarUtil(mTimeBarUtil);
		mTimeBarHorizontalScrollView.init(mShowTimeProgressBar, mHandler, mTimeBarUtil);

		// The listener fires on every layout pass; isSetTimeBarWidth limits the measure-and-build
		// to the first pass after each orientation setup.
		progressbarInnerFrameLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@Override
					public void onGlobalLayout()
					{
						if (!isSetTimeBarWidth)
						{
							mNormalScreenWidth = progressbarInnerFrameLayout.getMeasuredWidth();

							// 设置时间轴长度，调用后会重新绘制
							isSetTimeBarWidth = true;

							// A stopped player gets its bar rebuilt when the stop button restarts
							// it, so it is not rebuilt here.
							if (!isMediaStoped)
							{
								buildTimeBar(mNormalScreenWidth, true);
							}
						}
					}
				});
	}

	/**
	 * Both checks are false for any other orientation value, in which case getglViewLayout returns
	 * null.
	 */
	private boolean isOrientationLand()
	{
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	private boolean isOrientationPort()
	{
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Adds the GL view before the progress overlay so the overlay becomes child 1 of the
	 * container, the index removeProgress and unLoadProgressGLView remove.
	 */
	private void loadProgressGLView()
	{
		if (mGLView.getParent() == null)
		{
			FrameLayout layout = getglViewLayout();
			layout.addView(mGLView);
		}

		if (progressLayout.getParent() == null)
		{
			FrameLayout layout = getglViewLayout();
			layout.addView(progressLayout);
		}
	}

	/**
	 * Shared by the control buttons of both layouts, told apart by view id. The pause button only
	 * pauses; resuming goes through the stop button, which doStopPlaybackVideo treats as resume
	 * when isMediaPaused is set.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			String speedInfo = "";
			if (v.getId() == R.id.playback_pause_btn_layout)
			{
				// Pausing an already paused or idle stream is ignored, so a second press does not
				// resend playPause.
				if (isMediaPlaying && !isMediaPaused)
				{
					if (scDevice != null)
					{
						playbackStop_img.setBackgroundResource(R.drawable.play_play);
						mediaPause();
					}
				}
			}
			else if (v.getId() == R.id.playback_stop_btn_layout)
			{
				doStopPlaybackVideo();
				
			}
			else if (v.getId() == R.id.playback_snapshot_btn_layout)
			{
				doSnapShot();
			}
			else if (v.getId() == R.id.playback_record_btn_layout)
			{
				doRecordPlaybackVideo();
			}
			else if (v.getId() == R.id.playback_sound_btn_layout)
			{
				// Works whether or not a stream is running; mediaStart and the restart paths
				// reapply AudioOpen to each new stream.
				if (scDevice != null)
				{
					// 回放声音
					if (!AudioOpen)
					{
						playbackSound_img.setBackgroundResource(R.drawable.sound_on);
						AudioOpen = true;
						scDevice.playMute(playDvrId, playChannel, 0);
					}
					else
					{
						playbackSound_img.setBackgroundResource(R.drawable.sound_off);
						AudioOpen = false;
						scDevice.playMute(playDvrId, playChannel, 1);
					}
				}
			}
			else if (v.getId() == R.id.playback_play_slow_btn_layout
					|| v.getId() == R.id.playback_play_fast_btn_layout)
			{
				// Speed changes need a running, unpaused stream. Any speed other than x1 puts the
				// play icon on the stop button, and a press of that button then returns the speed
				// to x1 through doStopPlaybackVideo.
				if (isMediaPlaying && !isMediaPaused)
				{
					if (scDevice != null)
					{
						if (v.getId() == R.id.playback_play_slow_btn_layout)
						{
							speedInfo = videoPlayFF(false);
						}
						else if (v.getId() == R.id.playback_play_fast_btn_layout)
						{
							speedInfo = videoPlayFF(true);
						}

						if (!speedInfo.equals("x1"))
						{
							playbackStop_img.setBackgroundResource(R.drawable.play_play);
						}
						else
						{
							playbackStop_img.setBackgroundResource(R.drawable.livestop);//设置可停止
						}
						playbackSpeedText.setText(speedInfo);
					}
				}
			}
		}
	};
	
	/**
	 * The snapshot is written under the snapshot directory, and only a positive return from
	 * SCDevice.snapshot adds the images row and shows the toast. The row stores a null id, the
	 * escaped device name, the one-based channel and the file name, e.g. channel 2 is stored as
	 * '3'.
	 */
	private void doSnapShot()
	{
		if (isMediaPlaying)
		{
			if (scDevice != null)
			{
				String snapShotName = AppUtil.getMediaFileName("IMAGE", "");
				int ret = SCDevice.snapshot(playDvrId, playChannel,
						ApplicationAttr.getSnapshotImageDir() + snapShotName, 0);
				if (ret > 0)
				{
					String sql;
					DBhelper helper = DBhelper.getInstance(RemoteVideoPlayActivity.this);
					sql = "insert into images values(null, '" + AppUtil.sqliteEscape(deviceName)
							+ "', " + "'" + (playChannel + 1) + "', '" + snapShotName + "')";
					helper.getSqlDB().execSQL(sql);
					helper.close();

					Toast.makeText(RemoteVideoPlayActivity.this, R.string.snapshot_done,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * One button with outcomes tested in order: a speed other than x1 is reset to x1 and nothing
	 * else happens; a paused stream is resumed; a stopped player is restarted and the bar rebuilt
	 * with its recorded spans; a running stream is stopped and the bar redrawn without them.
	 */
	private void doStopPlaybackVideo()
	{
		if (scDevice != null)
		{
			if (playSpeedIndex != 4)
			{
				resetPlaySpeed();
				isMediaPaused = false;
				playbackStop_img.setBackgroundResource(R.drawable.livestop);
				return;
			}

			if (isMediaPaused)
			{
				playbackStop_img.setBackgroundResource(R.drawable.livestop);
				mediaResume();
				resetPlaySpeed();
			}
			else if (isMediaStoped)
			{
				isMediaStoped = false;
				// Does nothing unless the day search found recordings, so the icon can switch to
				// stop even though no stream starts.
				mediaStart();
				playbackStop_img.setBackgroundResource(R.drawable.livestop);
				resetPlaySpeed();
				buildTimeBar(mNormalScreenWidth, true);
			}
			else
			{
				mediaStop();
				buildTimeBar(mNormalScreenWidth, false);
			}
		}
	}
	
	/**
	 * Labels for indexes 0..8 that line up with playSpeeds: index 2 holds -4 and reads "x1/4",
	 * index 6 holds 4 and reads "x4". Any other index gives an empty string.
	 */
	private String getSpeedInfo(int index)
	{
		String speedStr = "";
		if (index == 0)
		{
			speedStr = "x1/16";
		}
		else if (index == 1)
		{
			speedStr = "x1/8";
		}
		else if (index == 2)
		{
			speedStr = "x1/4";
		}
		else if (index == 3)
		{
			speedStr = "x1/2";
		}
		else if (index == 4)
		{
			speedStr = "x1";
		}
		else if (index == 5)
		{
			speedStr = "x2";
		}
		else if (index == 6)
		{
			speedStr = "x4";
		}
		else if (index == 7)
		{
			speedStr = "x8";
		}
		else if (index == 8)
		{
			speedStr = "x16";
		}
		return speedStr;
	}

	/**
	 * Container of the video for the current orientation, used to add and remove the GL view and
	 * the progress overlay.
	 */
	private FrameLayout getglViewLayout()
	{
		if (isOrientationPort())
		{
			return glViewlinearLayout;
		}
		else if (isOrientationLand())
		{
			return glViewlinearLayout_land;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Toggles recording. The videos row is written as soon as playRecordStart is called, with the
	 * same name, channel and file fields as a snapshot row; a second press while recording goes to
	 * mediaStopRecord.
	 */
	private void doRecordPlaybackVideo()
	{
		if (isMediaPlaying && scDevice != null && !isMediaRecording)
		{
			isMediaRecording = true;
			String recordFile = AppUtil.getMediaFileName("VIDEO", "");
			scDevice.playRecordStart(playDvrId, playChannel, ApplicationAttr.getRecordVideoDir() + recordFile);

			String sql;
			DBhelper helper = DBhelper.getInstance(RemoteVideoPlayActivity.this);
			sql = "insert into videos values(null, '" + AppUtil.sqliteEscape(deviceName)
					+ "', " + "'" + (playChannel + 1) + "', '" + recordFile + "')";
			helper.getSqlDB().execSQL(sql);
			helper.close();

			playbackRecord_img.setBackgroundResource(R.drawable.live_record_view_a2);
		}
		else if (isMediaRecording)
		{
			mediaStopRecord();
		}
	}
	
	/**
	 * The order of checks matters: the speed icon is set first and a pause then overrides it with
	 * the play icon; the stopped check sits outside the playing block because a stopped player is
	 * never marked as playing.
	 */
	private void restoreOrientationChangedStates()
	{
		if (isMediaPlaying)
		{
			if (playSpeedIndex != 4)
			{
				playbackStop_img.setBackgroundResource(R.drawable.play_play);
			}
			else
			{
				playbackStop_img.setBackgroundResource(R.drawable.livestop);
			}

			if (isMediaPaused)
			{
				playbackStop_img.setBackgroundResource(R.drawable.play_play);
			}

			if (isMediaRecording)
			{
				playbackRecord_img.setBackgroundResource(R.drawable.live_record_view_a2);
			}

			if (AudioOpen)
			{
				playbackSound_img.setBackgroundResource(R.drawable.sound_on);
			}
			else
			{
				playbackSound_img.setBackgroundResource(R.drawable.sound_off);
			}

			playbackSpeedText.setText(getSpeedInfo(playSpeedIndex));
		}

		if (isMediaStoped)
		{
			playbackStop_img.setBackgroundResource(R.drawable.play_play);
		}
	}
	

	/**** Player Body Start  ****/
	private boolean isDraging = false;

	/**
	 * Returns null after onDestroy.
	 */
	public Handler getHandler()
	{
		return mHandler;
	}

	/**
	 * Draws only when a device and channel are bound and the GL view has not been released by
	 * onDestroy.
	 */
	public void startRender(int devHandle, int chan)
	{
		if (playDvrId != -1 && playChannel != -1 && mGLView != null)
		{
			mGLView.DrawFrame();
		}
	}

	// bar相关部分
	/** 为方便算数，这里获取的实际为此刻零时区的时间，也等同于年月日等各自分开的时间 **/
	private Calendar mCurrCalendar = Calendar.getInstance(); // 当前选中时刻的时间和日期

	/**
	 * Reused for each timestamp conversion instead of allocating a new Date per tick.
	 */
	private Date mCurrDate = new Date();

	private TimeBarUtil mTimeBarUtil;

	/**
	 * Measured width of the progress frame, set by the layout listener; it is 0 until the first
	 * layout pass, and every buildTimeBar call uses it.
	 */
	private int mNormalScreenWidth;

	/**
	 * Sizes the calendar bar to the width TimeBarUtil derives from the visible width and zoom
	 * type, scrolls to the selected time, then either loads the day's spans on a worker thread and
	 * posts ACTION_REFRESH_TIME_BAR_INFO to redraw, or just redraws without them.
	 */
	private void buildTimeBar(int width, boolean showTime)
	{
		ViewGroup.LayoutParams mCalendarLayoutParams = mCalendarProgressBar.getLayoutParams();
		mTimeBarUtil.setTimeBarWidth(width);
		mCalendarLayoutParams.width = (int) mTimeBarUtil.getmTimeBarWidth();
		mCalendarProgressBar.setLayoutParams(mCalendarLayoutParams);
		moveTo();

		// 是否显示当天有视频的时段
		mCalendarProgressBar.setHasVideoTime(showTime);
		if (showTime)
		{
			new Thread()
			{
				@Override
				public void run()
				{
					mCalendarProgressBar.init(playDvrId, playChannel, getmVideoOneDayInfoList());
					// onDestroy may have cleared mHandler meanwhile.
					Handler handler = mHandler;
					if (handler != null)
						handler.sendEmptyMessage(Intents.ACTION_REFRESH_TIME_BAR_INFO);
				}
			}.start();
		} else
		{
			mCalendarProgressBar.invalidate();
		}
	}

	/**
	 * Scroll offset is whole seconds from the bar's first time multiplied by the pixel width of
	 * one second. Example: a selection 2 hours after the first time with 0.05 px per second gives
	 * 7200 * 0.05 = 360 px; the integer division drops the milliseconds first, so 1500 ms counts
	 * as 1 s.
	 */
	private void moveTo()
	{
		long timeOffSet = mTimeBarUtil.getSelectTime().getTimeInMillis()
				- mTimeBarUtil.getFirstTime().getTimeInMillis();
		mTimeBarHorizontalScrollView.setRefresh(true);
		int scrollX = (int) (timeOffSet / 1000 * mTimeBarUtil.getOneSecWidth());
		mTimeBarHorizontalScrollView.scrollTo(scrollX, 0);
		mShowTimeProgressBar.invalidate();
	}

	private void mediaStartSuccess()
	{
		
	}
	
	/**
	 * Plays the whole recorded window of the day, from the first segment's start to the last
	 * segment's end as stored by pricessSearchDayResult. Clearing the GL clear flag lets frames
	 * draw again after an earlier stop.
	 */
	private void mediaStart()
	{
		if (isSearchWithResultDone)
		{
			if (scDevice != null)
			{
				loadProgressGLView();
				mGLView.setClearFlag(false);
				scDevice.playStart(playDvrId, playChannel, playYear, playMonth, playDay,
						playStartHour, playStartMin, playStartSec, playEndHour, playEndMin,
						playEndSec);
				
				if (AudioOpen)
				{
					scDevice.playMute(playDvrId, playChannel, 0);
				}
				else
				{
					scDevice.playMute(playDvrId, playChannel, 1);
				}
			}
		}
	}

	/**
	 * Called by the stop button, the reset message and onDestroy. Recording is stopped and the
	 * speed reset before the stream, then resetMediaStatus clears the view and marks the player
	 * stopped.
	 */
	protected void mediaStop()
	{
		if (scDevice != null)
		{
			if (isMediaRecording)
			{
				mediaStopRecord();
			}

			resetPlaySpeed();
			scDevice.playStop(playDvrId, playChannel);
			resetMediaStatus();
		}
	}

	/**
	 * Only the flag and the device call change here; callers set the button icon.
	 */
	private void mediaPause()
	{
		if (isMediaPlaying)
		{
			if (scDevice != null)
			{
				isMediaPaused = true;
				scDevice.playPause(playDvrId, playChannel);
			}
		}
	}

	private void mediaResume()
	{
		if (isMediaPlaying)
		{
			if (scDevice != null)
			{
				isMediaPaused = false;
				scDevice.playResume(playDvrId, playChannel);
			}
		}
	}

	/**
	 * Resets the icon and flag before telling the device, so the UI shows not recording even if
	 * the device call fails.
	 */
	private void mediaStopRecord()
	{
		playbackRecord_img.setBackgroundResource(R.drawable.liverecord);
		isMediaRecording = false;
		scDevice.playRecordStop(playDvrId, playChannel);
	}

	/**
	 * Sets the GL clear flag before detaching the surface, marks the player stopped so the next
	 * stop press restarts it, and removes any relay timer task for the device.
	 */
	private void resetMediaStatus()
	{
		mGLView.setClearFlag(true);
		unLoadProgressGLView();

		// 更新播放控制条
		playbackStop_img.setBackgroundResource(R.drawable.play_play);
		isMediaStoped = true;
		isMediaPlaying = false;
		stopRalayTimerTask(ddnsid);
	}

	//获取停止时间
	private long getStopTime(boolean createVideoHourOfDayInfo, int dvrId, int channel, int year,
			int month, int day)
	{
		// Returns the latest end second over the day's merged segments, building the cache entry
		// if needed, or -1 when the entry has no list. Example: segments ending at 3600 and 7200
		// give 7200.
		VideoOneDayInfo dayInfo = getVideoOneDayInfosList(createVideoHourOfDayInfo, dvrId, channel,
				year, month, day, 3);

		List<VideoHourOfDayInfo> hourOfDayInfoList = dayInfo.getVideoHourOfDayInfoList();
		if (hourOfDayInfoList == null)
		{
			return -1;
		}
		int size = hourOfDayInfoList.size();
		long ret = -1;
		for (int i = 0; i < size; i++)
		{
			VideoHourOfDayInfo hourOfDayInfo = hourOfDayInfoList.get(i);
			if (hourOfDayInfo.getEndSeconds() > ret)
			{
				ret = hourOfDayInfo.getEndSeconds();
			}
		}
		return ret;
	}

	// 服务端查询当前的录像回调来的消息
	private void refreshSelectVideoTimeBar(long lTimeStamp)
	{
		// Ignored while the user drags the bar or no stream runs, so a drag is not pulled back by
		// the playing position.
		if (!isDraging && isMediaPlaying)
		{
			// setTime takes milliseconds, so dividing by 1000 means the device reports the play
			// time in units a thousand times finer.
			mCurrDate.setTime(lTimeStamp / 1000);
			mCurrCalendar.setTime(mCurrDate);

			Calendar tmpCalendar = Calendar.getInstance();
			tmpCalendar.set(mCurrCalendar.get(Calendar.YEAR), mCurrCalendar.get(Calendar.MONTH),
					mCurrCalendar.get(Calendar.DAY_OF_MONTH), mCurrCalendar.get(Calendar.HOUR_OF_DAY),
					mCurrCalendar.get(Calendar.MINUTE), mCurrCalendar.get(Calendar.SECOND));

			long timeInMillionsCurrent = tmpCalendar.getTimeInMillis();

			// Example: selection at 10:00:00 and stream at 10:00:01 gives 1000 ms, which is not
			// more than 1000, so the bar stays; at 10:00:02 it moves. A gap above 86399000 ms, one
			// second short of a day, is ignored as well.
			long offsetTime = Math.abs(mTimeBarUtil.getSelectTime().getTimeInMillis()
					- timeInMillionsCurrent);

			// 1.24小时以内 2.过去1秒以上 3.现在的时间在录像结束的时间以前 才做变更
			if (offsetTime > 86399000 || offsetTime <= 1000
					|| (mTimeBarUtil.getSelectTime().getTimeInMillis() >= mTimeBarUtil
							.getStopCalendar().getTimeInMillis()))
				return;

			// Same scroll calculation as moveTo, applied to the newly selected time.
			mTimeBarUtil.getSelectTime().setTimeInMillis(timeInMillionsCurrent);
			long timeOffSet = mTimeBarUtil.getSelectTime().getTimeInMillis()
					- mTimeBarUtil.getFirstTime().getTimeInMillis();
			
			mTimeBarHorizontalScrollView.setRefresh(true);
			int scrollX = (int) (timeOffSet / 1000 * mTimeBarUtil.getOneSecWidth());
			mTimeBarHorizontalScrollView.scrollTo(scrollX, 0);
			mShowTimeProgressBar.invalidate();
		}
	}

	//一天内的播放起止时间
	private int playStartHour = 0;
	/**
	 * Start and end of the day's recorded window; the defaults cover the whole day until
	 * pricessSearchDayResult narrows them to the first and last segment.
	 */
	private int playStartMin = 0;
	private int playStartSec = 0;
	private int playEndHour = 23;
	private int playEndMin = 59;
	private int playEndSec = 59;

	/**
	 * Seeks to the selected time after a drag. availableDays is the month's day bit mask from the
	 * month search. The loop walks forward from the selection to the next recorded second of the
	 * played day, restarts the stream there and returns; when the selection leaves the day or
	 * passes the day's last recorded second the loop ends and playback is stopped with a toast.
	 */
	private void processPlayVideoByDrayTime(int availableDays)
	{
		Calendar tmpCalendar = Calendar.getInstance();
		tmpCalendar.setTimeInMillis(mTimeBarUtil.getSelectTime().getTimeInMillis());

		int selectDay = tmpCalendar.get(Calendar.DAY_OF_MONTH);
		int selectHour = tmpCalendar.get(Calendar.HOUR_OF_DAY);
		int selectMinute = tmpCalendar.get(Calendar.MINUTE);
		int selectSecond = tmpCalendar.get(Calendar.SECOND);

		int beforeTmpPlayDay = playDay;
		// Recomputed only when playDay changes inside the loop.
		boolean hasDay = hasDay(availableDays, playDay);

		// true builds the day's cache entry from searchRetDetail if it is missing.
		long videoStopTime = getStopTime(true, playDvrId, playChannel, playYear, playMonth, playDay);//一天内录像的停止时间
		while (true)
		{
			// Ends the walk when the selection is on another day than the one played, when the
			// bar's stop time is not after its start, or when the selected second is at or past
			// the day's last recorded end.
			if ((selectDay != playDay)
					|| (mTimeBarUtil.getStopCalendar().getTimeInMillis() <= mTimeBarUtil
							.getStartTime().getTimeInMillis())
					|| TimeBarUtil.getSecondes(selectHour, selectMinute, selectSecond) >= videoStopTime)
			{
				break;
			}

			if (beforeTmpPlayDay != playDay)
			{
				hasDay = hasDay(availableDays, playDay);
				beforeTmpPlayDay = playDay;
			}

			if (hasDay)
			{
				if (mTimeBarUtil.getUseDay() != 1)
				{
					// With a multi-day bar the played date follows the selection; Calendar.MONTH
					// is zero-based, hence the +1.
					playYear = tmpCalendar.get(Calendar.YEAR);
					playMonth = tmpCalendar.get(Calendar.MONTH) + 1;
					playDay = tmpCalendar.get(Calendar.DAY_OF_MONTH);
				}

				selectHour = tmpCalendar.get(Calendar.HOUR_OF_DAY);
				selectMinute = tmpCalendar.get(Calendar.MINUTE);
				selectSecond = tmpCalendar.get(Calendar.SECOND);

				PlayHourInfo nextAvailableTimeInfo = hasHourOfDay(true, playDvrId, playChannel,
						playYear, playMonth, playDay, selectHour, selectMinute, selectSecond);//获取下一个可用时间
				// Example: with one segment 08:00:00–09:00:00 and a drag to 07:30:00, hasHourOfDay
				// returns 08:00:00 and the selection jumps there.
				if (nextAvailableTimeInfo != null && nextAvailableTimeInfo.hasTime)
				{
					tmpCalendar.set(playYear, playMonth - 1, playDay, nextAvailableTimeInfo.startHour,
							nextAvailableTimeInfo.startMin, nextAvailableTimeInfo.startSec);

					mTimeBarUtil.getSelectTime().setTimeInMillis(tmpCalendar.getTimeInMillis());
					selectHour = nextAvailableTimeInfo.startHour;
					selectMinute = nextAvailableTimeInfo.startMin;
					selectSecond = nextAvailableTimeInfo.startSec;
				}
				else
				{
					// No recording after the selected time on this day (or no segment list), so
					// the selection moves to the next midnight and the loop tests again.
					tmpCalendar.add(Calendar.DAY_OF_MONTH, 1);
					tmpCalendar.set(Calendar.HOUR_OF_DAY, 0);
					tmpCalendar.set(Calendar.MINUTE, 0);
					tmpCalendar.set(Calendar.SECOND, 0);

					mTimeBarUtil.getSelectTime().setTimeInMillis(tmpCalendar.getTimeInMillis());
					continue;
				}

				if (isMediaRecording)
				{
					mediaStopRecord();
				}
				// The old stream is stopped before the new one is opened on the same device and
				// channel.
				scDevice.playStop(playDvrId, playChannel);

				// 修改播放日期
				if (selectHour == playStartHour)
				{
					if (selectMinute == playStartMin)
					{
						if (selectSecond < playStartSec)
						{
							selectSecond = playStartSec;
						}
					}
					else if (selectMinute < playStartMin)
					{
						selectMinute = playStartMin;
						selectSecond = playStartSec;
					}
				}

				// An hour outside playStartHour..playEndHour falls back to the window start.
				if (selectHour < playStartHour || selectHour > playEndHour)
				{
					selectHour = playStartHour;
					selectMinute = playStartMin;
					selectSecond = playStartSec;
				}

				scDevice.playStart(playDvrId, playChannel, playYear, playMonth, playDay, selectHour,
						selectMinute, selectSecond, playEndHour, playEndMin, playEndSec);

				if (AudioOpen)
				{
					scDevice.playMute(playDvrId, playChannel, 0);
				}
				else
				{
					scDevice.playMute(playDvrId, playChannel, 1);
				}
				// The new stream plays at x1 and unpaused.
				isMediaPaused = false;
				playbackStop_img.setBackgroundResource(R.drawable.livestop);
				resetPlaySpeed();
				return;
			}
			else
			{
				// With a multi-day bar a day without recordings is skipped to the next midnight;
				// with a single-day bar the search ends with a toast and a reset message.
				if (mTimeBarUtil.getUseDay() != 1)
				{
					tmpCalendar.add(Calendar.DAY_OF_MONTH, 1);
					tmpCalendar.set(Calendar.HOUR_OF_DAY, 0);
					tmpCalendar.set(Calendar.MINUTE, 0);
					tmpCalendar.set(Calendar.SECOND, 0);

					mTimeBarUtil.getSelectTime().setTimeInMillis(tmpCalendar.getTimeInMillis());
				}
				else
				{
					Toast.makeText(this, R.string.playback_no_record, Toast.LENGTH_SHORT).show();
					scDevice.playStop(playDvrId, playChannel);
					// The reset message is handled later by ProcessHandler, which calls mediaStop
					// and redraws the bar.
					mHandler.sendEmptyMessage(Intents.ACTION_RESET_DEFAULT_TIME_BAR);
					return;
				}
			}
		}

		// Reached only when the walk found nothing to play.
		if (isMediaPlaying || isMediaPaused)
		{
			scDevice.playStop(playDvrId, playChannel);
		}
		Toast.makeText(this, R.string.playback_no_record, Toast.LENGTH_SHORT).show();
		mHandler.sendEmptyMessage(Intents.ACTION_RESET_DEFAULT_TIME_BAR);
	}

	// day不是设备上传来的数字，而是实际的日子，例如1-31
	private boolean hasDay(int availableDays, int selectDay)
	{
		// Bit i of the mask marks day i+1. Example: mask 5 (binary 101) marks days 1 and 3, so
		// hasDay(5, 3) tests bit 2 and returns true. A mask of -1 is taken as no data.
		if (availableDays == -1)
		{
			return false;
		}

		for (int i = 0; i < 31; i++)
		{
			int day = (availableDays >> i) & 1;
			if (day != 0)
			{
				if (i + 1 == selectDay)
				{
					return true;
				}
			}
		}
		return false;
	}

	/** 查询某天24小时有哪几个小时有视频 **/
	private PlayHourInfo hasHourOfDay(boolean createVideoHourOfDayInfo, int dvrId, int channel,
			int year, int month, int day, int fromHour, int fromMin, int fromSecond)
	{
		// Scans the day's merged segments in list order for the first one holding or following the
		// given time. A time at a segment start or strictly inside it is returned unchanged; a
		// time before a segment returns that segment's start; a time after every segment returns
		// hasTime false; a missing list returns null. Example: segments 08:00–09:00 and
		// 10:00–11:00 with 09:30 (34200 s) pass the first and return 10:00:00.
		PlayHourInfo info = new PlayHourInfo();

		VideoOneDayInfo oneDayInfo = getVideoOneDayInfosList(createVideoHourOfDayInfo, dvrId,
				channel, year, month, day, 3);

		List<VideoHourOfDayInfo> viewList = oneDayInfo.getVideoHourOfDayInfoList();
		if (viewList == null)
		{
			return null;
		}

		int size = viewList.size();
		// Seconds since midnight, the unit the segment start and end seconds use; 09:30:00 gives
		// 34200.
		int startTime = fromHour * 60 * 60 + fromMin * 60 + fromSecond;

		for (int i = 0; i < size; i++)
		{
			VideoHourOfDayInfo videoPer = viewList.get(i);

			if (startTime == videoPer.getStartSeconds())
			{
				info.hasTime = true;
				info.startHour = fromHour;
				info.startMin = fromMin;
				info.startSec = fromSecond;
				return info;
			}
			else if (startTime > videoPer.getStartSeconds() && startTime < videoPer.getEndSeconds())
			{
				info.hasTime = true;
				info.startHour = fromHour;
				info.startMin = fromMin;
				info.startSec = fromSecond;
				return info;
			}
			else if (startTime < videoPer.getStartSeconds())
			{
				info.hasTime = true;
				info.startHour = videoPer.getStartHour();
				info.startMin = videoPer.getStartMinute();
				info.startSec = videoPer.getStartSecond();
				return info;
			}
		}
		return info;
	}


	// 视频回放暂停状态下，拖动进度条播放视频
	private void playVideoByDragTime()
	{
		// Drops the drag flag when nothing is playing, so later refreshes still move the bar.
		// Otherwise it shows the progress overlay and starts a month search; its
		// ACTION_SEARCH_CHANNEL_DAY result carries the day mask into processPlayVideoByDrayTime.
		if (!isMediaPlaying)
		{
			isDraging = false;
			return;
		}
		loadProgressGLView();

		scDevice.searchMonth(playDvrId, playYear, playMonth);
	}

	class PlayHourInfo
	{
		boolean hasTime = false;	/* if there contain current time, it means return before params*/
		int startHour = 0;
		int startMin = 0;
		int startSec = 0;
	}

	// 释放所有数据信息
	public void clearmVideoOneDayInfoList()
	{
		// Called from onDestroy; the next search builds fresh entries.
		mVideoOneDayInfoList.clear();
	}

	// 视频播放的状态变量，当前的播放速度
	private int playSpeedIndex = 4;
	/**
	 * Index 4 holds 1, normal speed; negative values are the slow steps and map to labels x1/2
	 * down to x1/16, positive ones to x2 up to x16.
	 */
	private int[] playSpeeds = new int[]
	{ -16, -8, -4, -2, 1, 2, 4, 8, 16, };

	/**
	 * Steps playSpeedIndex one place left or right within 0..8 and returns its label. At either
	 * end the index is left as it is, and the end label ("x16" or "x1/16") is returned without a
	 * device call. Every real change away from x1 mutes the sound; back at x1 the sound switch holds.
	 */
	private String videoPlayFF(boolean isToRight)
	{
		// Example: at index 8 a fast press gives 9, which fails the range check, so the index
		// stays 8, "x16" is returned and the device is not called.
		String speedStr = "";

		int tempSpeedIndex = playSpeedIndex;
		if (isToRight)
		{
			tempSpeedIndex = tempSpeedIndex + 1;
		}
		else
		{
			tempSpeedIndex = tempSpeedIndex - 1;
		}

		if (-1 < tempSpeedIndex && tempSpeedIndex < playSpeeds.length)
		{
			playSpeedIndex = tempSpeedIndex;
			scDevice.playFF(playDvrId, playChannel, playSpeeds[playSpeedIndex]);
			// Example: stepping from x1/2 (index 3) to x1 (index 4) with AudioOpen true sends 0;
			// any other target index sends 1.
			scDevice.playMute(playDvrId, playChannel, playSpeedIndex == 4 && AudioOpen ? 0 : 1);
			speedStr = getSpeedInfo(playSpeedIndex);
		}
		else if (tempSpeedIndex >= playSpeeds.length)
		{
			speedStr = getSpeedInfo(playSpeeds.length - 1);
		}
		else if (tempSpeedIndex < 0)
		{
			speedStr = getSpeedInfo(0);
		}

		return speedStr;
	}

	/**
	 * Used by every stop, restart and seek path. The sound is turned back on only when AudioOpen
	 * is set, and the speed label is rewritten, so the speed text view must already be bound.
	 */
	private void resetPlaySpeed()
	{
		playSpeedIndex = 4;
		scDevice.playFF(playDvrId, playChannel, playSpeeds[playSpeedIndex]);
		if (AudioOpen)
		{
			scDevice.playMute(playDvrId, playChannel, 0);
		}
		playbackSpeedText.setText(getSpeedInfo(playSpeedIndex));
	}

	/**
	 * Zoom buttons: scale_button switches TimeBarUtil to its previous type and reduce_button to
	 * its next type, each rebuilding the bar. The scroll position is then recomputed from the
	 * start time so the selected moment stays under the marker.
	 */
	View.OnClickListener mTimeBarBtnonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (v.getId() == R.id.scale_button)
			{
				mTimeBarUtil.init(1, mTimeBarUtil.getPreviousType());
				buildTimeBar(mNormalScreenWidth, true);
			}
			else if (v.getId() == R.id.reduce_button)
			{
				mTimeBarUtil.init(1, mTimeBarUtil.getNextType());
				buildTimeBar(mNormalScreenWidth, true);
			}

			// 调整完Textview的内容后，调用此函数使TimeBar保持时间位置
			long timeOffSet = mTimeBarUtil.getSelectTime().getTimeInMillis()
					- mTimeBarUtil.getStartTime().getTimeInMillis();
			mTimeBarHorizontalScrollView.setRefresh(true);
			final int scrollX = (int) (timeOffSet / 1000 * mTimeBarUtil.getOneSecWidth());
			// Posted, so it runs after the bar has been laid out at its new width; scrolled now,
			// it would be cut to the old width.
			mTimeBarHorizontalScrollView.post(new Runnable()
			{
				@Override
				public void run()
				{
					mTimeBarHorizontalScrollView.scrollTo(scrollX, 0);
				}
			});
		}
	};

	/**
	 * Takes the play window from the first segment's start and the last segment's end, e.g.
	 * segments 01:00:00–02:00:00 and 05:30:00–06:00:00 give 01:00:00–06:00:00. It then builds the
	 * cache entry and posts ACTION_INIT_DEFAULT_TIME_BAR, whose handler starts the stream. A null
	 * result clears the flag, removes the overlay and shows a toast.
	 */
	private void pricessSearchDayResult()
	{
		//获取一天内的录像信息
		searchRetDetail = scDevice.searchDayDetail(playDvrId, playChannel);

		if (searchRetDetail != null)
		{
			int length = searchRetDetail.length;

			playStartHour = searchRetDetail[0].startHour;
			playStartMin = searchRetDetail[0].startMin;
			playStartSec = searchRetDetail[0].startSec;

			playEndHour = searchRetDetail[length - 1].endHour;
			playEndMin = searchRetDetail[length - 1].endMin;
			playEndSec = searchRetDetail[length - 1].endSec;

			isSearchWithResultDone = true;
			getVideoOneDayInfosList(true, playDvrId, playChannel, playYear, playMonth, playDay, 3);

			// 开始播放
			mHandler.sendEmptyMessage(Intents.ACTION_INIT_DEFAULT_TIME_BAR);
		}
		else
		{
			isSearchWithResultDone = false;
			removeProgress();
			Toast.makeText(this, R.string.playback_no_record, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Removes whatever is child 1 of the video container, which loadProgressGLView makes the
	 * progress overlay.
	 */
	private void removeProgress()
	{
		FrameLayout layout = getglViewLayout();
		View childview = layout.getChildAt(1);
		if (childview != null)
		{
			layout.removeView(childview);
		}
	}

	/**
	 * Removes the overlay first and then the GL view, so the surface leaves the screen while the
	 * player is stopped; loadProgressGLView adds both back.
	 */
	private void unLoadProgressGLView()
	{
		FrameLayout layout = getglViewLayout();
		View childview = layout.getChildAt(1);
		if (childview != null)
		{
			layout.removeView(childview);
		}

		if (mGLView.getParent() != null)
		{
			layout.removeView(mGLView);
		}
	}

	/**
	 * Works on TimerTaskManager, not on relayStopTimer, and does nothing when the id is null or
	 * empty.
	 */
	private void stopRalayTimerTask(String ddnsid)
	{
		// 当是中继时候，停止定时器
		if (ddnsid != null && !"".equals(ddnsid))
		{
			timerTaskManager.removeTimerTask(ddnsid);
		}
	}

	/**
	 * Single Timer for the relay stop task; onDestroy cancels it.
	 */
	private Timer relayStopTimer = new Timer();
	
	/**
	 * Acts only for a device that uses a DDNS id, is connected through P2P relay and has no task
	 * registered under that id. The delay of 600000 ms equals 10 * 60 * 1000.
	 */
	private void startRalayTimerTask()
	{
		// 10分钟后停止拉流
		EyeHomeDevice deviceInfo = DevicesManager.getInstance().getCertainDevice(-1, deviceName);
		if (deviceInfo != null && deviceInfo.isUseDDNSid()
				&& deviceInfo.getConnectStatus() == PlayInfo.NetTypeP2PRelay.getValue()
				&& !timerTaskManager.isTimerTaskExist(deviceInfo.getDdnsid()))
		{
			// 间隔10分钟后才执行
			RalayStopTimerTask task = new RalayStopTimerTask(deviceInfo.getDdnsid())
			{
				@Override
				public void run()
				{
					String ddnsid = getDdnsid();
					Message msg = new Message();
					msg.what = Intents.ACTION_RESET_DEFAULT_TIME_BAR;

					// 使用字符串类型的 id 字段
					Bundle bundle = new Bundle();
					bundle.putString("ddnsid", ddnsid);
					msg.setData(bundle);

					// Timer runs the task on its own thread; sending through mHandler moves
					// mediaStop and the bar redraw onto the main thread.
					RemoteVideoPlayActivity.this.mHandler.sendMessage(msg);
				}
			};

			// 延迟10分钟执行
			relayStopTimer.schedule(task, 600000);

			Toast.makeText(this, R.string.relay_mode_connection, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Started once by the first onResume and ended by isClose.
	 */
	private TimeBarRefreshThread timebarThread;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Window features have to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (isOrientationLand())
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(R.layout.remotevideoplay);
		// Extras are read before the views are built, since initPortView uses deviceName and
		// playChannel for the channel label.
		initReusltData();
		initPageView();

		// Created before initPortView, initTimbar and initDevice, which hand it to the scroll view
		// and the PlaybackVideoViewerManager.
		mHandler = new ProcessHandler(this);

		if (isOrientationPort())
		{
			initPortView();
		}

		if (isOrientationLand())
		{
			initLandView();
		}

		initTimbar();
		initDevice();
		loadProgressGLView();
		
		isOnPauseBackground = false;
	}
	
	/**
	 * isClose is set first so the polling thread exits; mediaStop runs while the device id and
	 * channel are still set, and only afterwards are they reset and mHandler cleared, which makes
	 * the background threads skip their sends.
	 */
	@Override
	protected void onDestroy()
	{
		isClose = true;
		mediaStop();
		relayStopTimer.cancel();

		isMediaPlaying = false;
		isMediaRecording = false;
		isOnPauseBackground = false;
		playDvrId = -1;
		playChannel = -1;
		playSpeedIndex = 4;// 重置倍速
		mHandler = null;
		mGLView = null;
		clearmVideoOneDayInfoList();

		super.onDestroy();
	}
	
	/**
	 * Re-registers the playback observer removed in onStop. A stream paused by onStop, and not by
	 * the user before it, is resumed at x1. The refresh thread is started only once per instance.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		// Pairs with the unregister in onStop, so the manager only receives data while the
		// activity is visible.
		mDataUpdater.registerObserver(mPlaybackVideoViewerManager);//注册回放的数据发送者

		// Resumes only a stream that onStop paused, and returns it to x1.
		if (isOnPauseBackground)
		{
			isOnPauseBackground = false;
			mediaResume();
			resetPlaySpeed();		
		}
		
		if(timebarThread == null)
		{
			timebarThread = new TimeBarRefreshThread();
			new Thread(timebarThread).start();
		}
	}
	
	/**
	 * Inflates the layout again and rebinds the controls for the new orientation; the stream, GL
	 * view, time bar and flags are kept, and the view setup methods repaint the icons from the
	 * flags.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// 纵向
		if (isOrientationPort())
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(R.layout.remotevideoplay);
			initPortView();
		}

		// 横向
		if (isOrientationLand())
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(R.layout.remotevideoplay);
			initLandView();
		}
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	/**
	 * The flag is computed before mediaPause sets isMediaPaused. Example: a stream the user had
	 * paused gives false, so onResume leaves it paused; a running stream gives true and is
	 * resumed.
	 */
	@Override
	protected void onStop()
	{
		// A stream the user paused stays paused when the activity comes back.
		isOnPauseBackground = !isMediaPaused;
		mediaPause();
		mDataUpdater.unRegisterObserver(mPlaybackVideoViewerManager);
		super.onStop();
	}

	// cache video info
	private List<VideoOneDayInfo> mVideoOneDayInfoList = new ArrayList<VideoOneDayInfo>();
	
	/**
	 * Returns the live cache list, which buildTimeBar hands to the calendar bar on a worker
	 * thread.
	 */
	public List<VideoOneDayInfo> getmVideoOneDayInfoList()
	{
		return mVideoOneDayInfoList;
	}

	/**
	 * Linear search by device, channel and date. Entries with an empty segment list never match,
	 * so the caller builds them again.
	 */
	public VideoOneDayInfo getExistVideoOneDayInfosList(int dvrId, int channel, int year, int month,
			int day)
	{
		int size = mVideoOneDayInfoList.size();
		for (int i = 0; i < size; i++)
		{
			VideoOneDayInfo viewList = mVideoOneDayInfoList.get(i);

			if (viewList != null && viewList.getVideoHourOfDayInfoList().size() > 0)
			{
				if (viewList.getDvrId() == dvrId && viewList.getChannel() == channel
						&& (viewList.getYear() == year) && (viewList.getMonth() == month)
						&& (viewList.getDay() == day))
				{
					return viewList;
				}
			}
		}
		return null;
	}

	/** 
	 * 查询某天24小时哪几个小时有视频 **/
	public VideoOneDayInfo getVideoOneDayInfosList(boolean createVideoHourOfDayInfo, int dvrId,int channel, int year, int month, int day, int videoType)
	{
		// Returns the cached entry, or with createVideoHourOfDayInfo builds one from
		// searchRetDetail by merging consecutive segments of the same type that overlap or touch.
		// Example: 08:00:00–08:30:00 and 08:30:01–09:00:00 of one type merge into
		// 08:00:00–09:00:00, since the first end + 1 equals the second start. The new entry is
		// cached only when searchRetDetail is non-null; without the flag a missing entry gives
		// null.
		VideoOneDayInfo getOneDayInfo = getExistVideoOneDayInfosList(dvrId, channel, year, month,day);

		if (getOneDayInfo == null)
		{
			if (createVideoHourOfDayInfo)
			{
				// 返回该间的视频块
				SearchChannelObject[] searchChannelObjects = searchRetDetail;

				// 某天的数据信息
				getOneDayInfo = new VideoOneDayInfo(dvrId, channel, year, month, day);

				SearchChannelObject tmpPerChannelObjectHourInfo = new SearchChannelObject();//记录开始和结束时间点信息，便于判断是否存在录像

				if (searchChannelObjects != null)
				{
					int size = searchChannelObjects.length;
					for (int i = 0; i < size; i++)
					{
						if (i != 0)
						{
							// 判断是否相邻
							int previousEndTime = TimeBarUtil.getSecondes(
									tmpPerChannelObjectHourInfo.endHour,
									tmpPerChannelObjectHourInfo.endMin,
									tmpPerChannelObjectHourInfo.endSec);
							int currentStartTime = TimeBarUtil.getSecondes(
									searchChannelObjects[i].startHour, searchChannelObjects[i].startMin,
									searchChannelObjects[i].startSec);
							
							// A gap of more than one second, or a change of type, closes the
							// current run.
							if ((previousEndTime >= currentStartTime || previousEndTime + 1 == currentStartTime)
									&& tmpPerChannelObjectHourInfo.type == searchChannelObjects[i].type)
							{
								tmpPerChannelObjectHourInfo.endHour = searchChannelObjects[i].endHour;
								tmpPerChannelObjectHourInfo.endMin = searchChannelObjects[i].endMin;
								tmpPerChannelObjectHourInfo.endSec = searchChannelObjects[i].endSec;
							}
							else
							{
								// Writes out the finished run, then starts a new run from the
								// current segment.
								int startTime = TimeBarUtil.getSecondes(
										tmpPerChannelObjectHourInfo.startHour,
										tmpPerChannelObjectHourInfo.startMin,
										tmpPerChannelObjectHourInfo.startSec);

								VideoHourOfDayInfo videoPer = new VideoHourOfDayInfo(
										tmpPerChannelObjectHourInfo.type,
										tmpPerChannelObjectHourInfo.startHour,
										tmpPerChannelObjectHourInfo.startMin,
										tmpPerChannelObjectHourInfo.startSec,
										tmpPerChannelObjectHourInfo.endHour,
										tmpPerChannelObjectHourInfo.endMin,
										tmpPerChannelObjectHourInfo.endSec, startTime, previousEndTime);

								getOneDayInfo.getVideoHourOfDayInfoList().add(videoPer);

								tmpPerChannelObjectHourInfo.type = searchChannelObjects[i].type;
								tmpPerChannelObjectHourInfo.startHour = searchChannelObjects[i].startHour;
								tmpPerChannelObjectHourInfo.startMin = searchChannelObjects[i].startMin;
								tmpPerChannelObjectHourInfo.startSec = searchChannelObjects[i].startSec;
								tmpPerChannelObjectHourInfo.endHour = searchChannelObjects[i].endHour;
								tmpPerChannelObjectHourInfo.endMin = searchChannelObjects[i].endMin;
								tmpPerChannelObjectHourInfo.endSec = searchChannelObjects[i].endSec;
							}
						}
						else
						{
							tmpPerChannelObjectHourInfo.type = searchChannelObjects[i].type;
							tmpPerChannelObjectHourInfo.startHour = searchChannelObjects[i].startHour;
							tmpPerChannelObjectHourInfo.startMin = searchChannelObjects[i].startMin;
							tmpPerChannelObjectHourInfo.startSec = searchChannelObjects[i].startSec;
							tmpPerChannelObjectHourInfo.endHour = searchChannelObjects[i].endHour;
							tmpPerChannelObjectHourInfo.endMin = searchChannelObjects[i].endMin;
							tmpPerChannelObjectHourInfo.endSec = searchChannelObjects[i].endSec;
						}

						// The last segment always flushes the run still open, using that run's own
						// end.
						if (i == size - 1)
						{
							int startTime = TimeBarUtil.getSecondes(
									tmpPerChannelObjectHourInfo.startHour,
									tmpPerChannelObjectHourInfo.startMin,
									tmpPerChannelObjectHourInfo.startSec);
							
							int endTime = TimeBarUtil.getSecondes(
									tmpPerChannelObjectHourInfo.endHour,
									tmpPerChannelObjectHourInfo.endMin,
									tmpPerChannelObjectHourInfo.endSec);
							
							VideoHourOfDayInfo videoPer = new VideoHourOfDayInfo(
									tmpPerChannelObjectHourInfo.type,
									tmpPerChannelObjectHourInfo.startHour,
									tmpPerChannelObjectHourInfo.startMin,
									tmpPerChannelObjectHourInfo.startSec,
									tmpPerChannelObjectHourInfo.endHour,
									tmpPerChannelObjectHourInfo.endMin,
									tmpPerChannelObjectHourInfo.endSec, startTime, endTime);

							getOneDayInfo.getVideoHourOfDayInfoList().add(videoPer);
						}
					}

					mVideoOneDayInfoList.add(getOneDayInfo);
				}
			}
			else
			{
				getOneDayInfo = null;
			}
		}
		return getOneDayInfo;
	}

	/***** Player body end *****/

	class TimeBarRefreshThread implements Runnable
	{
		/**
		 * Polls the device's play time roughly once a second and posts it as
		 * ACTION_REFRESH_TIME_BAR; the main thread does the bar update.
		 */
		Message msg = null;
		long timestamp = 0;
		
		@Override
		public void run()
		{
			while(!isClose)
			{
				if(scDevice != null)
				{
					timestamp = scDevice.getPlayTime(playDvrId, playChannel);
					// A new Message per tick, since a sent message belongs to the queue and cannot
					// be reused.
					msg = Message.obtain();
					msg.what = Intents.ACTION_REFRESH_TIME_BAR;
					Bundle bundle = new Bundle();
					bundle.putLong("timestamp", timestamp);
					msg.setData(bundle);
					// onDestroy may have cleared mHandler since the loop's check.
					Handler handler = mHandler;
					if (handler != null)
						handler.sendMessage(msg);
					
					try 
					{
						Thread.sleep(1000);
					} 
					catch (InterruptedException e) 
					{
						// An interrupt is only logged; the loop keeps going until isClose is set.
						e.printStackTrace();
					}
				}
			}
		}
		
	}
	
	/**
	 * A static class with a weak reference, so queued messages do not keep a strong reference to
	 * the activity; messages arriving after it has been collected are logged through CrashHandler
	 * and dropped.
	 */
	static class ProcessHandler extends Handler
	{
		WeakReference<RemoteVideoPlayActivity> mWeakReference;

		public ProcessHandler(RemoteVideoPlayActivity activity)
		{
			mWeakReference = new WeakReference<RemoteVideoPlayActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			if (mWeakReference != null)
			{
				RemoteVideoPlayActivity remoteVideoPlayActivity = mWeakReference.get();
				if (remoteVideoPlayActivity == null)
				{
					CrashHandler.saveCrashInfo2File("RemoteVideoPlayActivity-888");
					return;
				}

				switch (msg.what)
				{
				// The stream is open: the drag flag is cleared, the overlay removed and the player
				// marked playing. If the selection is already at or past the bar's stop time, the
				// bar is scrolled to the start, doStopPlaybackVideo is run, and the selection
				// returns to the start time.
				case Intents.NET_MSG_RECORD_PLAY_OPEN_STREAM_SUCCESS: // 回放开始
					remoteVideoPlayActivity.isDraging = false;
					remoteVideoPlayActivity.removeProgress();
					// 循环播放，修改录像当前时间
					remoteVideoPlayActivity.isMediaPlaying = true;
					if (remoteVideoPlayActivity.mTimeBarUtil.getSelectTime().getTimeInMillis() >= remoteVideoPlayActivity.mTimeBarUtil
							.getStopCalendar().getTimeInMillis())
					{
						remoteVideoPlayActivity.mTimeBarHorizontalScrollView.scrollTo(0, 0);
						remoteVideoPlayActivity.doStopPlaybackVideo();
						remoteVideoPlayActivity.mTimeBarUtil.getSelectTime().setTimeInMillis(
								remoteVideoPlayActivity.mTimeBarUtil.getStartTime()
										.getTimeInMillis());
					}
					break;

				case Intents.NET_MSG_RECORD_PLAY_OPEN_STREAM_FAIL: // 打开回放流失败
					Log.i(TAG, "NET_MSG_RECORD_PLAY_OPEN_STREAM_FAIL-----------");
					// Puts the overlay and GL view back in place after a failed open.
					remoteVideoPlayActivity.loadProgressGLView();
					break;

				case Intents.ACTION_REFRESH_VIDEO_VIEW:
					remoteVideoPlayActivity.startRender(remoteVideoPlayActivity.playDvrId, remoteVideoPlayActivity.playChannel);
					break;

				// Sent by pricessSearchDayResult once recordings were found: starts the stream and
				// builds the bar with its recorded spans.
				case Intents.ACTION_INIT_DEFAULT_TIME_BAR: // 搜索到录像，开始播放
					remoteVideoPlayActivity.mediaStart();
					remoteVideoPlayActivity.mediaStartSuccess();
					remoteVideoPlayActivity.buildTimeBar(remoteVideoPlayActivity.mNormalScreenWidth, true);
					break;

				// Sent by buildTimeBar's worker thread after the calendar bar has loaded its
				// spans.
				case Intents.ACTION_REFRESH_TIME_BAR_INFO:
					remoteVideoPlayActivity.mCalendarProgressBar.invalidate();
					remoteVideoPlayActivity.mShowTimeProgressBar.invalidate();
					break;

				// Sent when the relay timer expires or a seek finds nothing to play.
				case Intents.ACTION_RESET_DEFAULT_TIME_BAR: // 停止或断开
					remoteVideoPlayActivity.mediaStop();
					remoteVideoPlayActivity.buildTimeBar(remoteVideoPlayActivity.mNormalScreenWidth, false);
					break;

				case Intents.ACTION_REFRESH_TIME_BAR: // 刷新当前播放时间
					remoteVideoPlayActivity.refreshSelectVideoTimeBar(msg.getData().getLong("timestamp"));
					break;

				// arg1 carries the month's day bit mask.
				case Intents.ACTION_SEARCH_CHANNEL_DAY:
					remoteVideoPlayActivity.processPlayVideoByDrayTime(msg.arg1);
					break;

				case Intents.ACTION_SEARCH_DAY_DONE: // 当天录像搜索结果
					remoteVideoPlayActivity.pricessSearchDayResult();
					break;

				// Starts the drag-seek path in playVideoByDragTime.
				case 1001:
					remoteVideoPlayActivity.playVideoByDragTime();
					break;

				case 1002: // 正在拖动时间轴
					// Blocks refreshSelectVideoTimeBar until a stream-open success or an idle drag
					// clears it.
					remoteVideoPlayActivity.isDraging = true;
					break;
				default:
					break;
				}
			} else
			{
				CrashHandler.saveCrashInfo2File("RemoteVideoPlayActivity-889");
			}
		}
	}

	/**
	 * In landscape a tap, an ACTION_UP less than 5 px from its ACTION_DOWN horizontally, shows the
	 * hidden overlay menu or hides the shown menu unless the tap lands on its top or bottom bar.
	 * The event is always passed on, so the tapped views still get it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			rawX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			int x = (int) event.getX();
			int y = (int) event.getY();

			if (Math.abs(x - rawX) < FLING_MIN_DISTANCE && isOrientationLand())
			{
				if (playback_menu_layout_land.isShown())
				{
					Rect top_land = new Rect();
					Rect bottom_land = new Rect();
					playback_menu_top_land.getHitRect(top_land);
					playback_menu_bottom_land.getHitRect(bottom_land);
					if (!top_land.contains(x, y) && !bottom_land.contains(x, y))
					{
						playback_menu_layout_land.setVisibility(View.GONE);
					}
				}
				else
				{
					playback_menu_layout_land.setVisibility(View.VISIBLE);
				}
			}
			break;
		}

		return super.dispatchTouchEvent(event);
	}
}
