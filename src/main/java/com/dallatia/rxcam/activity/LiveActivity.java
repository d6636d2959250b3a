/*
 * Drives a live multi-camera viewing screen. It has 36 view slots (LiveMiniView entries), each
 * holding a device, a channel and play, stop, load and record flags, laid out in a swipeable pager
 * as pages of 4, 6, 8, 9 or 16 views. Picks from a channel-picker activity, saved state, mode
 * changes and page switches all go through onActivityResult, which binds a slot via
 * playVideoAfterStopPreVideo and handleLiveStart and starts the stream on SCDevice. Stream
 * results, permission toasts, relay timeouts and PTZ arrows are handled as messages on
 * ProcessHandler. onStop saves the played slots to SharedPreferences before stopping them, so
 * onResume can replay them.
 */
package com.dallatia.rxcam.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.customwidget.MultiViewLayout;
import com.dallatia.rxcam.customwidget.RepeatingImageButton;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.mediamanager.LiveVideoViewerManager;
import com.dallatia.rxcam.network.PTZController;
import com.dallatia.rxcam.network.PlayInfo;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.network.UserRightParam;
import com.dallatia.rxcam.util.AppUtil;
import com.dallatia.rxcam.util.CrashHandler;
import com.dallatia.rxcam.util.RalayStopTimerTask;
import com.dallatia.rxcam.util.TimerTaskManager;
import com.dallatia.rxcam.viewdata.DragGridViewAdapter;
import com.dallatia.rxcam.viewdata.LiveMiniView;
import com.dallatia.rxcam.viewdata.SnapshotInfo;
import com.dallatia.rxcam.viewidget.DataUpdater;
import com.dallatia.rxcam.viewidget.FixedScroller;
import com.dallatia.rxcam.viewidget.Intents;
import com.dallatia.rxcam.viewidget.ModePopupWindow;
import com.dallatia.rxcam.viewidget.VideoViewPager;
import com.dallatia.rxcam.viewidget.VideoViewer;
import com.dallatia.rxcam.viewidget.VideoViewerLayout;
import com.dallatia.rxcam.viewpage.IconPageIndicator;
import com.dallatia.rxcam.viewpage.IconPagerAdapter;
import com.dallatia.rxcam.viewpage.PageIndicator;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class LiveActivity extends Activity {

	private static final String TAG = LiveActivity.class.getSimpleName();
	private VideoViewPager liveViewPager;
	private PageIndicator mIndicator;
	private LiveViewPageAdapter mLiveViewPageAdapter;
	/**
	 * One MultiViewLayout per pager page, created by LiveViewPageAdapter's constructor and reused,
	 * reflowed rather than rebuilt, when the layout mode changes.
	 */
	private List<MultiViewLayout> pageViews;
	/**
	 * Size of liveMiniViewList and the largest totalViews these modes reach, since ceil(32 /
	 * showViews) * showViews can round up. For example, 6 views give 6 pages, which is 36 slots,
	 * and 9 views give 4 pages, also 36.
	 */
	public static final int MAX_MINIVIEW_COUNT = 36;
	private DragGridViewAdapter dragGridViewAdapter;
	/**
	 * Created in initHandler before the pages are built, because the grid adapter and every page
	 * are handed it. It is cleared in onDestroy.
	 */
	private ProcessHandler mLiveHandler;
	/**
	 * X of the last ACTION_DOWN seen by dispatchTouchEvent, compared on ACTION_UP to tell a tap
	 * from a swipe.
	 */
	private float rawX;
	/**
	 * Whether mLiveVideoViewerManager is registered with mDataUpdater; set in onResume or
	 * onActivityResult and cleared in onStop, so registration happens once per visible period.
	 */
	private boolean isRegister;

	private LiveVideoViewerManager mLiveVideoViewerManager;

	public SCDevice scDevice;
	private DevicesManager devManager;
	private TimerTaskManager timerTaskManager;
	private DataUpdater mDataUpdater;

	public final int UPDATE_PASSWORD = 200;
	private Dialog ptzspeexDialog;

	private PTZController ptzController;
	private SeekBar ptzspeexBar;

	private Button liveSnapShotHideBtnButton;
	private Button liveRecordHideBtnButton;
	private LinearLayout recordLayoutTwo;
	private LinearLayout recordLayoutThree;
	private LinearLayout recordLayoutFour;
	private LinearLayout snapshotLayoutTwo;
	private LinearLayout snapshotLayoutThree;
	private LinearLayout snapshotLayoutFour;
	private LinearLayout cloudLayout;
	private ImageButton snapshot_all_view;
	private ImageButton snapshot_view1;
	private LinearLayout record_view1_layout;
	private ImageButton snapshot_view2;
	private ImageButton snapshot_view3;
	private ImageButton snapshot_view4;
	private ImageButton snapshot_view5;
	private ImageButton snapshot_view6;
	private ImageButton snapshot_view7;
	private ImageButton snapshot_view8;
	private ImageButton snapshot_view9;
	private ImageButton snapshot_view10;
	private ImageButton snapshot_view11;
	private ImageButton snapshot_view12;
	private ImageButton snapshot_view13;
	private ImageButton snapshot_view14;
	private ImageButton snapshot_view15;
	private ImageButton snapshot_view16;
	private ImageView record_view1;
	private ImageView record_view2;
	private ImageView record_view3;
	private ImageView record_view4;
	private ImageView record_view5;
	private ImageView record_view6;
	private ImageView record_view7;
	private ImageView record_view8;
	private ImageView record_view9;
	private ImageView record_view10;
	private ImageView record_view11;
	private ImageView record_view12;
	private ImageView record_view13;
	private ImageView record_view14;
	private ImageView record_view15;
	private ImageView record_view16;
	private LinearLayout record_view2_layout;
	private LinearLayout record_view3_layout;
	private LinearLayout record_view4_layout;
	private LinearLayout record_view5_layout;
	private LinearLayout record_view6_layout;
	private LinearLayout record_view7_layout;
	private LinearLayout record_view8_layout;
	private LinearLayout record_view9_layout;
	private LinearLayout record_view10_layout;
	private LinearLayout record_view11_layout;
	private LinearLayout record_view12_layout;
	private LinearLayout record_view13_layout;
	private LinearLayout record_view14_layout;
	private LinearLayout record_view15_layout;
	private LinearLayout record_view16_layout;
	/**
	 * Largest horizontal movement, in pixels, between down and up that still counts as a tap in
	 * dispatchTouchEvent.
	 */
	private final int FLING_MIN_DISTANCE = 5;
	/**
	 * resultCode of the latest onActivityResult call: 4 fills the grid with all of a device's
	 * channels, 2 plays one channel into one view.
	 */
	private int requestCodeForDeviceInfo = 0;
	private RelativeLayout liveViewMenu_land;
	private LinearLayout liveViewPager_layout_land;
	private LinearLayout liveViewPageIndicator_layout_land;
	private FrameLayout liveViewPager_layout;
	private LinearLayout liveViewPageIndicator_layout_port;
	private RelativeLayout toolbar_explorerLayout;

	private LinearLayout liveplayStopBtn_layout;
	private ImageView liveplayStopBtn;
	private LinearLayout liveplayStopAllBtn_layout;
	private ImageView liveplayStopAllBtn;
	private LinearLayout liveScreenShottopBtn_layout;
	private LinearLayout liveplayRecordBtn_layout;
	private LinearLayout liveListBtn_layout;
	private LinearLayout liveplayCloudBtn_layout;
	private LinearLayout liveplayCloudBtn_layout_land;
	private ImageButton cloudset;
	private RepeatingImageButton cloudarrow_up;
	private RepeatingImageButton cloudarrow_down;
	private RepeatingImageButton cloudarrow_left;
	private RepeatingImageButton cloudarrow_right;
	private RepeatingImageButton cloudscalefocus_near;
	private RepeatingImageButton cloudscalefocus_far;
	private RepeatingImageButton cloudfocus_near;
	private RepeatingImageButton cloudfocus_far;
	private RepeatingImageButton cloudaperture_on;
	private RepeatingImageButton cloudaperture_off;
	private ImageButton cloudspeex;
	private LinearLayout liveViewModeLayout;
	private LinearLayout livePlayTypeLayout;
	private ImageView toolArrowLeftBtn;
	private ImageView toolArrowRightBtn;
	/**
	 * Runs the relay stop tasks scheduled by startRelayTimerTask; cancelled in onDestroy.
	 */
	private Timer relayStopTimer = new Timer();
	/**
	 * Set once the PTZ buttons have listeners; onConfigurationChanged rebinds them in the new
	 * layout only when this is set.
	 */
	private boolean isPTZToolInit;
	private boolean isPTZDialogInit;
	/**
	 * Static, refetched by initPlayTool after every setContentView so it points at the label in
	 * the current layout.
	 */
	private static TextView msgText;
	/**
	 * True from onCreate to onDestroy; startRender draws frames only while it is set.
	 */
	public static boolean isOnLive;
	/**
	 * When true, onStop saves and stops every stream and onResume restores them. The
	 * channel-picker launchers set it false first, and onActivityResult sets it true again.
	 */
	public static boolean isLiveToStop = true;
	/**
	 * Static PTZ tool toggle, flipped at the end of the toolbar's PTZ branch, so within that
	 * branch it still holds the state before the tap.
	 */
	public static boolean isShowPTZTool = false;

	/**
	 * Static and set only while the snapshot-all thread runs; while set, saveSnapshot starts no
	 * second capture and userQuit does nothing.
	 */
	private static boolean isOnSnapShotAll = false;

	/**
	 * Position of the selected view within the shown page, as passed to itemPositionClick.
	 */
	private int focusView = 0;
	/**
	 * Views per page, one of 4, 6, 8, 9 or 16 in the paths shown.
	 */
	private int showViews = 4;
	/**
	 * Page count, ceil(32 / showViews), so 8 for the default 4-view mode.
	 */
	private int pages = 8;
	/**
	 * pages * showViews, the number of slots in use; several loops over slots stop here rather
	 * than at MAX_MINIVIEW_COUNT.
	 */
	private int totalViews = 32;
	/**
	 * Slot selected before the latest itemPositionClick; its background is reset and its audio
	 * muted when the selection moves.
	 */
	private int oldCurrPosition = 0;
	/**
	 * Absolute slot index of the selection, currPageIndex + focusView; most toolbar actions and
	 * every PTZ command act on this slot.
	 */
	private int currPosition = 0;

	/**
	 * One entry per slot, filled in onCreate with anchor point equal to its index. Entries are
	 * never replaced; stop paths clear their binding and play paths set it again.
	 */
	private ArrayList<LiveMiniView> liveMiniViewList = new ArrayList<LiveMiniView>();

	/**
	 * Absolute index of the first slot on the shown page, from that page's getCurrPageIndex; a
	 * view's slot is currPageIndex plus its position on the page.
	 */
	private int currPageIndex = 0;

	public boolean isUserOnQuit;
	/**
	 * 
	 * OnTouchListener( click the right plus shape to add a channel)
	 */
	View.OnTouchListener onLivePlusImageBtnTouchListener = new View.OnTouchListener() {
		// A down and its up are passed to the page in screen coordinates, minus the header height
		// in portrait, so the page sees a press on that view and its end (else the page's long
		// press fires later and turns the next swipe into a drag). An up opens the channel picker.
		// Returning false lets the view's own handling go on.
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
				int[] location = new int[2];
				view.getLocationOnScreen(location);
				int x = location[0];
				int y = location[1];
				if (isOrientationPort()) {
					y = location[1] - mHead.getMeasuredHeight();
				}
				MultiViewLayout pageView = pageViews.get(liveViewPager.getCurrentItem());
				event.setLocation(x, y);
				pageView.onTouchEvent(event);
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				getOneChannel();
			}
			return false;
		}
	};
	/**
	 * Dispatches every toolbar tap by view id. Stop and stop-all toggle between stopping and
	 * replaying, keeping each slot's device and channel so a replay can reuse them. The other
	 * branches open popups, the channel picker or the PTZ tools.
	 */
	View.OnClickListener toolBarBtnonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.liveplaystop_layout) {// stop(one channel)
				LiveMiniView miniView = liveMiniViewList.get(currPosition);
				// A used slot is streaming. It is stopped with changeViewState false, so its
				// binding stays, and setStop(true) lets the next tap replay it.
				if (miniView.isUsed()) {// this screen is using now
					stopLivePlay(currPosition, false, currPageIndex);
					miniView.setStop(true);
					liveplayStopBtn.setBackgroundResource(R.drawable.livestopbtn_replay);
				} else {
					// A bound but idle slot is replayed only if it is on the shown page. For
					// example, currPosition 5 with currPageIndex 4 gives position 1, which is
					// inside 0..showViews-1.
					if (miniView.isPlayed()) {
						int position = currPosition - currPageIndex;
						if (position >= 0 && position < showViews) {
							playVideo(miniView.getDeviceName(), miniView.getChannel(), currPosition - currPageIndex);
							liveplayStopBtn.setBackgroundResource(R.drawable.livestopbtn);
						}
					}
				}
				// The stop-all icon takes its replay form only when no slot streams but at least
				// one is still bound as played.
				if (checkAllVideoViewIsUsed()) {
					liveplayStopAllBtn.setBackgroundResource(R.drawable.livestopallbtn);
				} else {
					if (checkAllVideoViewIsPlayed()) {
						liveplayStopAllBtn.setBackgroundResource(R.drawable.livestopallbtn_replay);
					} else {
						liveplayStopAllBtn.setBackgroundResource(R.drawable.livestopallbtn);
					}
				}
			} else if (view.getId() == R.id.liveplayallstop_layout) {// stop all
				// If any slot streams, all are stopped and marked stopped. Otherwise played slots
				// lose their stop mark and those on the shown page restart; the rest start when
				// their page is next shown.
				if (checkAllVideoViewIsUsed()) {
					stopAllLivePlay(false);
					int size = liveMiniViewList.size();
					for (int i = 0; i < size; i++) {
						LiveMiniView miniView = liveMiniViewList.get(i);
						miniView.setStop(true);
					}
					liveplayStopAllBtn.setBackgroundResource(R.drawable.livestopallbtn_replay);
				} else {
					if (checkAllVideoViewIsPlayed()) {
						int size = liveMiniViewList.size();
						for (int i = 0; i < size; i++) {
							LiveMiniView miniView = liveMiniViewList.get(i);
							int position = i - currPageIndex;
							if (miniView.isPlayed()) {
								miniView.setStop(false);
								if (position >= 0 && position < showViews) {
									playVideo(miniView.getDeviceName(), miniView.getChannel(), position);
								}
							}
						}
					}
					liveplayStopAllBtn.setBackgroundResource(R.drawable.livestopallbtn);
				}
				// handle the layout of stop(one channel)
				LiveMiniView miniView = liveMiniViewList.get(currPosition);
				if (!miniView.isUsed() && miniView.isPlayed()) {
					liveplayStopBtn.setBackgroundResource(R.drawable.livestopbtn_replay);
				} else {
					liveplayStopBtn.setBackgroundResource(R.drawable.livestopbtn);
				}
			} else if (view.getId() == R.id.liveplayscreenshot_layout) {// screen shot
				doSnapshot(view);
			} else if (view.getId() == R.id.liveplaysrecord_layout) {// record
				doPlayLiveRecord(view);
			} else if (view.getId() == R.id.liveplaylist_layout) {// devices list
				getAllChannel();
			} else if (view.getId() == R.id.liveplaycloud_layout || view.getId() == R.id.liveplaycloud_layout_land) {// ptz
				// The PTZ dialog and buttons are set up on the first tap only; the buttons must
				// exist in the current layout at that point.
				if (!isPTZDialogInit) {
					isPTZDialogInit = true;
					initPTZDialog();
				}
				if (!isPTZToolInit) {
					isPTZToolInit = true;
					initCloudButton();
				}
				if (isOrientationPort()) {
					doPlayLiveCloud();
				}
				// Landscape swaps between the two tool rows based on the state before the toggle
				// below.
				if (isOrientationLand()) {
					if (isShowPTZTool) {
						findViewById(R.id.livetool).setVisibility(View.VISIBLE);
						findViewById(R.id.livetool_land).setVisibility(View.GONE);
					} else {
						findViewById(R.id.livetool).setVisibility(View.GONE);
						findViewById(R.id.livetool_land).setVisibility(View.VISIBLE);
					}
					doPlayLiveCloudLand();
				}
				isShowPTZTool = !isShowPTZTool;
			} else if (view.getId() == R.id.viewsmode_layout) {// screen mode
				// Created once with mLiveHandler; a chosen mode arrives at the handler's
				// ACTION_SELECTED_SHOWVIEWS_MODE case.
				if (mModePopupWindow == null) {
					mModePopupWindow = new ModePopupWindow(getApplicationContext(), mLiveHandler);
				}
				mModePopupWindow.showWindow(view);
			} else if (view.getId() == R.id.playtype_layout) {
				// The fluent option is hidden for a bound device whose type is not 2; with no
				// device bound it stays shown.
				LiveMiniView miniView = liveMiniViewList.get(currPosition);
				EyeHomeDevice dev = miniView.getDev();
				boolean hideFluent = false;
				if (dev != null) {
					int deviceType = dev.getDeviceType();
					if (deviceType != 2) {
						hideFluent = true;
					}
				}
				resetPlayType(view, hideFluent, miniView.getStreamType());
			} else if (view.getId() == R.id.device_arrow_left_btn) {
				// The left and right arrows swap the toolbar between the main buttons and the
				// play-type button, each revealing the arrow that swaps back.
				liveplayStopBtn_layout.setVisibility(View.VISIBLE);
				liveplayStopAllBtn_layout.setVisibility(View.VISIBLE);
				liveScreenShottopBtn_layout.setVisibility(View.VISIBLE);
				liveplayRecordBtn_layout.setVisibility(View.VISIBLE);
				liveListBtn_layout.setVisibility(View.VISIBLE);
				liveplayCloudBtn_layout.setVisibility(View.VISIBLE);
				liveViewModeLayout.setVisibility(View.VISIBLE);
				livePlayTypeLayout.setVisibility(View.GONE);
				toolArrowLeftBtn.setVisibility(View.GONE);
				toolArrowRightBtn.setVisibility(View.VISIBLE);
			} else if (view.getId() == R.id.device_arrow_right_btn) {
				liveplayStopBtn_layout.setVisibility(View.INVISIBLE);
				liveplayStopAllBtn_layout.setVisibility(View.INVISIBLE);
				liveScreenShottopBtn_layout.setVisibility(View.INVISIBLE);
				liveplayRecordBtn_layout.setVisibility(View.INVISIBLE);
				liveListBtn_layout.setVisibility(View.INVISIBLE);
				liveplayCloudBtn_layout.setVisibility(View.INVISIBLE);
				liveViewModeLayout.setVisibility(View.GONE);
				livePlayTypeLayout.setVisibility(View.VISIBLE);
				toolArrowLeftBtn.setVisibility(View.VISIBLE);
				toolArrowRightBtn.setVisibility(View.GONE);
			}
		}
	};

	private ModePopupWindow mModePopupWindow;

	/**
	 * Views per page before the latest mode change; selectedModeAndRefreshViews compares it with
	 * the new mode to choose which slots to stop and replay.
	 */
	int oldShowViews = 4;

	private PlaySnapshotPopupWindow mPlaySnapshotPopupWindow;

	private PlayRecordPopupWindow mPlayRecordPopupWindow;

	private PlayTypePopupWindow mPlayTypePopupWindow;

	private Button mBlanceBtn;

	private Button mFluentBtn;

	private Button mClearBtn;
	public final int PLAY_PREVIOUS = 0;
	public final int PLAY_NEXT = 1;

	/**
	 * Snapshot buttons for page positions 0..15 in order, filled by
	 * PlaySnapshotPopupWindow.initViews and shown or hidden by resetSnapshotTool.
	 */
	private List<ImageButton> snapshotList = new ArrayList<ImageButton>();
	/**
	 * Record button containers for positions 0..15, shown or hidden by resetRecordTool.
	 */
	private List<LinearLayout> recordList = new ArrayList<LinearLayout>();
	/**
	 * Record buttons for positions 0..15; code that ends a recording passes the one at anchor
	 * minus page start so its icon is reset.
	 */
	private List<ImageView> recordBtnList = new ArrayList<ImageView>();

	/**
	 * Record icons per page position while not recording, indexed by position on the page, 0..15.
	 */
	private int[] notRecordViews = new int[] { R.drawable.live_record_view_a_1, R.drawable.live_record_view_a_2,
			R.drawable.live_record_view_a_3, R.drawable.live_record_view_a_4, R.drawable.live_record_view_a_5,
			R.drawable.live_record_view_a_6, R.drawable.live_record_view_a_7, R.drawable.live_record_view_a_8,
			R.drawable.live_record_view_a_9, R.drawable.live_record_view_a_10, R.drawable.live_record_view_a_11,
			R.drawable.live_record_view_a_12, R.drawable.live_record_view_a_13, R.drawable.live_record_view_a_14,
			R.drawable.live_record_view_a_15, R.drawable.live_record_view_a_16, };
	/**
	 * Record icons per page position while recording, with the same indexing as notRecordViews.
	 */
	private int[] onRecordViews = new int[] { R.drawable.live_record_view_a2_1, R.drawable.live_record_view_a2_2,
			R.drawable.live_record_view_a2_3, R.drawable.live_record_view_a2_4, R.drawable.live_record_view_a2_5,
			R.drawable.live_record_view_a2_6, R.drawable.live_record_view_a2_7, R.drawable.live_record_view_a2_8,
			R.drawable.live_record_view_a2_9, R.drawable.live_record_view_a2_10, R.drawable.live_record_view_a2_11,
			R.drawable.live_record_view_a2_12, R.drawable.live_record_view_a2_13, R.drawable.live_record_view_a2_14,
			R.drawable.live_record_view_a2_15, R.drawable.live_record_view_a2_16, };
	/**
	 * Pager item shown before the latest settled swipe; onPageScrollStateChanged stops this page's
	 * streams once another page settles.
	 */
	private int oldPage = 0;
	/**
	 * PTZ speed sent with every command, replaced from the speed dialog's seek bar when a drag
	 * ends.
	 */
	private int ptzSpeed = 50;

	/**
	 * Runs on the thread whose looper created it, the UI thread here, and holds the activity
	 * weakly so queued messages do not keep it alive. If the activity is gone, the message is
	 * dropped after a crash-log note. Stream results carry dvrId and channel in the bundle, while
	 * the mode, hide and PTZ cases use arg1.
	 */
	static class ProcessHandler extends Handler {
		WeakReference<LiveActivity> mWeakReference;

		public ProcessHandler(LiveActivity activity) {
			mWeakReference = new WeakReference<LiveActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (mWeakReference != null) {
				LiveActivity liveActivity = mWeakReference.get();
				if (liveActivity == null) {
					CrashHandler.saveCrashInfo2File("LiveActivity-888");
					return;
				}
				Bundle data = msg.getData();
				switch (msg.what) {
				case Intents.NET_MSG_PREVIEW_OPEN_STREAM_SUCCESS:
					liveActivity.processPlayVideoViewSuccessful(data.getInt("dvrId"), data.getInt("channel"));
					break;
				case Intents.NET_MSG_PREVIEW_OPEN_STREAM_FAIL:
					int dvrId = data.getInt("dvrId");
					int channel = data.getInt("channel");
					int renderView = liveActivity.getRenderView(dvrId, channel);
					// The stream's view may have been let go (onStop) before this message came.
					if (renderView == -1)
						break;
					// A failed open restarts the progress on that view and marks the slot as
					// loading again.
					liveActivity.startLiveAnim(renderView, 0);
					LiveMiniView miniView = liveActivity.liveMiniViewList.get(renderView);
					miniView.setLoading(true);
					break;
				case Intents.ACTION_SELECTED_SHOWVIEWS_MODE:
					int arg1 = msg.arg1;
					// Choosing the mode already shown does nothing.
					if (liveActivity.showViews != arg1) {
						liveActivity.selectedModeAndRefreshViews(arg1);
					}
					break;
				case Intents.ACTION_PLAY_VIDEOS_BY_DEVICE_MANAGER:
					liveActivity.isDeviceJumpToLivePlay();
					break;
				case Intents.ACTION_RESET_ALL_VIDEO_WINDOWS_FULLSCREEN:// recalculate the view of the page
					liveActivity.showNextOrPreViewPager(true);
					break;
				case Intents.ACTION_RESET_ALL_VIDEO_WINDOWS_NORMALSCREEN:
					liveActivity.showNextOrPreViewPager(false);
					break;
				case Intents.ACTION_USE_CHANNEL_NO_RIGHT:
					liveActivity.showToast(R.string.channel_authority_limited);
					break;
				case Intents.ACTION_USER_NO_RIGHT:
					liveActivity.showToast(R.string.authority_limited);
					break;
				// Relay timeout: every used slot on that relay id is stopped and unbound, then its
				// timer entry is dropped.
				case Intents.ACTION_STOP_RELAY_VIDEO:
					String ddnsid = data.getString("ddnsid");
					liveActivity.stopLivePlay(ddnsid);
					liveActivity.stopRelayTimerTask(ddnsid);
					break;
				case Intents.ACTION_RESTORE_DATA:
					// Replays the saved slots, then repaints the selection.
					liveActivity.restoreLiveStatus();
					liveActivity.setSelectedVideoViewsBGColor();
					break;
				case Intents.ACTION_HIDE_VIDEO_VIEW:
					liveActivity.removeLiveAnimAndView(msg.arg1, 0);
					break;
				case Intents.ACTION_SNAPSHOT_ALL_FINISH:
					liveActivity.showToast(R.string.snapshot_done);
					break;
				case Intents.ACTION_REFRESH_VIDEO_VIEW:
					// arg1 and arg2 carry dvrId and channel.
					liveActivity.startRender(msg.arg1, msg.arg2);
					break;
				// arg1 is the repeat flag passed on to the PTZ move.
				case Intents.ACTION_PTZ_ARROW_UP:
					liveActivity.dir_up(msg.arg1);
					break;
				case Intents.ACTION_PTZ_ARROW_DOWN:
					liveActivity.dir_down(msg.arg1);
					break;
				case Intents.ACTION_PTZ_ARROW_LEFT:
					liveActivity.dir_left(msg.arg1);
					break;
				case Intents.ACTION_PTZ_ARROW_RIGHT:
					liveActivity.dir_right(msg.arg1);
					break;
				// Posted 8000 ms after a tap or landscape setup, with any pending copy removed
				// each time, so the menu hides 8 s after the last tap.
				case LIVE_LAND_MENU_AUTO_HIDE:
					if (liveActivity.liveViewMenu_land != null && liveActivity.liveViewMenu_land.isShown()) {
						liveActivity.liveViewMenu_land.setVisibility(View.GONE);
					}
					break;
				default:
					break;
				}
			} else {
				CrashHandler.saveCrashInfo2File("LiveActivity-889");
			}
		}
	}

	/**
	 * Called when a stream opens. The slot is found by dvrId and channel and updated only if it
	 * lies on the shown page; its loading and stop flags are cleared and the view's progress
	 * ended. For example, with page start 8 and 4 views, slot 10 is handled and slot 3 is not.
	 */
	private void processPlayVideoViewSuccessful(int dvrId, int channel) {
		int renderView = getRenderView(dvrId, channel);
		if (renderView != -1 && renderView >= (currPageIndex) && renderView < (currPageIndex + showViews)) {
			if (renderView >= 0) {
				LiveMiniView miniView = liveMiniViewList.get(renderView);
				if (miniView.isLoading()) {
					miniView.setLoading(false);
				}
				if (miniView.isStop()) {
					miniView.setStop(false);
				}
				VideoViewerLayout videoViewerLayout = (VideoViewerLayout) dragGridViewAdapter.getItem(renderView);
				videoViewerLayout.popVideoViewerProgress(dvrId, channel, false, false);
			}
		}
	}

	/**
	 * Portrait PTZ toggle, run before isShowPTZTool flips. When the tool is shown, this hides the
	 * bar and the on-video arrows and brings back the channel label. When hidden, it shows the
	 * bar, and shows the arrows only if the page reports the focused view in use and the page is
	 * zoomed to one view.
	 */
	private void doPlayLiveCloud() {
		toolbar_explorerLayout.removeView(toolbar_explorerLayout.getChildAt(2));
		MultiViewLayout multiViewLayout = pageViews.get(liveViewPager.getCurrentItem());
		VideoViewerLayout videoViewerLayout = multiViewLayout.obtainView(currPosition);
		if (isShowPTZTool) {
			if (cloudLayout != null) {
				cloudLayout.setVisibility(View.GONE);
			}
			if (msgText != null) {
				msgText.setVisibility(View.VISIBLE);
			}
			videoViewerLayout.hidePTZArrowTool();
		} else {
			if (msgText != null) {
				msgText.setVisibility(View.GONE);
			}
			if (cloudLayout != null) {
				cloudLayout.setVisibility(View.VISIBLE);
			}
			if (multiViewLayout.isUseVideoView(focusView) && multiViewLayout.isScaledToFull()) {
				videoViewerLayout.showPTZArrowTool();
			}
		}
	}

	/**
	 * Landscape variant: only the on-video arrows change, under the same in-use and full-screen
	 * condition.
	 */
	private void doPlayLiveCloudLand() {
		MultiViewLayout multiViewLayout = pageViews.get(liveViewPager.getCurrentItem());
		VideoViewerLayout videoViewerLayout = multiViewLayout.obtainView(currPosition);
		if (isShowPTZTool) {
			videoViewerLayout.hidePTZArrowTool();
		} else {
			if (multiViewLayout.isUseVideoView(focusView) && multiViewLayout.isScaledToFull()) {
				videoViewerLayout.showPTZArrowTool();
			}
		}
	}

	/**
	 * Opens the record popup after matching its rows to showViews. An open PTZ bar is closed and
	 * the snapshot popup hidden, so at most one of the two shows; a tap while it is already
	 * showing changes nothing more.
	 */
	private void doPlayLiveRecord(View view) {
		if (null != msgText && !msgText.isShown()) {
			msgText.setVisibility(View.VISIBLE);
		}

		if (mPlayRecordPopupWindow == null) {
			mPlayRecordPopupWindow = new PlayRecordPopupWindow(getApplicationContext());
		}
		resetRecordTool(showViews);
		if (!mPlayRecordPopupWindow.getPopupWindow().isShowing()) {
			if (isShowPTZTool) {
				if (cloudLayout != null) {
					cloudLayout.setVisibility(View.GONE);
				}
				isShowPTZTool = false;
			}
			if (mPlaySnapshotPopupWindow != null) {
				mPlaySnapshotPopupWindow.hideWindow();
			}
			mPlayRecordPopupWindow.showWindow(view);
		}
	}

	/**
	 * a tap without sliding shows the landscape menu
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			rawX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
			int oldX = (int) ev.getX();
			// Movement under FLING_MIN_DISTANCE counts as a tap. For example, down at x 100 and up
			// at x 103 is a tap, while up at x 105 is not and leaves the menu alone.
			if ((int) (Math.abs(oldX - rawX)) < FLING_MIN_DISTANCE) {
				if (isOrientationLand()) {
					if (!liveViewMenu_land.isShown()) {
						liveViewMenu_land.setVisibility(View.VISIBLE);
					}
					// Restarts the 8 s auto-hide so the menu stays up for 8 s from this tap.
					mLiveHandler.removeMessages(LIVE_LAND_MENU_AUTO_HIDE);
					Message msg = Message.obtain();
					msg.what = LIVE_LAND_MENU_AUTO_HIDE;
					mLiveHandler.sendMessageDelayed(msg, 8000);
				}
			}
			break;
		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Same flow as doPlayLiveRecord for the snapshot popup. It also calls removeView on the
	 * toolbar's child at index 2 and hides the record popup instead.
	 */
	private void doSnapshot(View view) {

		if (null != msgText && !msgText.isShown()) {
			msgText.setVisibility(View.VISIBLE);
		}
		if (mPlaySnapshotPopupWindow == null) {
			mPlaySnapshotPopupWindow = new PlaySnapshotPopupWindow(getApplicationContext());
		}
		resetSnapshotTool(showViews);
		if (!mPlaySnapshotPopupWindow.getPopupWindow().isShowing()) {
			if (toolbar_explorerLayout != null) {
				toolbar_explorerLayout.removeView(toolbar_explorerLayout.getChildAt(2));
			}
			if (isShowPTZTool) {
				if (cloudLayout != null) {
					cloudLayout.setVisibility(View.GONE);
				}
				isShowPTZTool = false;
			}
			if (mPlayRecordPopupWindow != null) {
				mPlayRecordPopupWindow.hideWindow();
			}
			mPlaySnapshotPopupWindow.showWindow(view);
		}
	}

	/**
	 * Opens the channel picker with request code 4. isLiveToStop goes false first, so onStop
	 * leaves the streams running while the picker is up.
	 */
	private void getAllChannel() {
		isLiveToStop = false;
		Intent intent = new Intent(LiveActivity.this, ChannelSetActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("fetchDevice", 1);
		bundle.putInt("requestCode", 4);
		intent.putExtras(bundle);
		startActivityForResult(intent, 4);
	}

	/**
	 * 
	 * get a channel
	 */
	public void getOneChannel() {
		isLiveToStop = false;
		Intent intent = new Intent(LiveActivity.this, ChannelSetActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("fetchDevice", 1);
		bundle.putInt("requestCode", 2);
		// The picker also gets the streaming, not-stopped, played slots as
		// channel:name:false:index; entries from getAllStopInfo.
		bundle.putString("dataList", getAllStopInfo());
		intent.putExtras(bundle);
		startActivityForResult(intent, 2);
	}

	/**
	 * Shows the speed dialog built by initPTZDialog, and only when a view is focused.
	 */
	private void PTZspeexDialog() {
		if (focusView != -1) {
			if (!ptzspeexDialog.isShowing()) {
				ptzspeexDialog.show();
			}
		}
	}

	/**
	 * Builds a new preset dialog on every call. Each button parses the typed preset number, checks
	 * PTZ rights on the selected slot's channel and sends a preset command. Blank or non-numeric
	 * text sends nothing and leaves the dialog open; a refused right shows a toast and also keeps
	 * it open.
	 */
	private void PTZsetDialog() {
		if (focusView != -1) {
			final Dialog ptzsetDialog = new Dialog(this, R.style.dialog_style);
			View view = LayoutInflater.from(this).inflate(R.layout.live_ptzset_dialog, null);
			final EditText pointsetText = (EditText) view.findViewById(R.id.pointset_text);
			Button callButton = (Button) view.findViewById(R.id.ptzset_call);
			callButton.getBackground().setAlpha(80);
			callButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String trim = pointsetText.getText().toString().trim();
					if (trim.length() != 0 && AppUtil.checkStrIsNum(trim)) {
						int point = Integer.parseInt(trim);
						LiveMiniView miniView = liveMiniViewList.get(currPosition);
						if (miniView.isUsed()) {
							EyeHomeDevice dev = miniView.getDev();
							int dvrId = dev.getDvrId();
							int channel = miniView.getChannel();
							boolean flag = checkChannelAuthorized(dev.getUsrRight().PtzControlChannel, channel);
							if (!flag) {
								toastChannelAuthorized();
								return;
							}
							ptzController.presetPoint(dvrId, channel, "GOTO", point, 0);
						}
						ptzsetDialog.dismiss();
					}
				}
			});

			Button gotoButton = (Button) view.findViewById(R.id.ptzset_goto);
			gotoButton.getBackground().setAlpha(80);
			gotoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String trim = pointsetText.getText().toString().trim();
					if (trim.length() != 0 && AppUtil.checkStrIsNum(trim)) {
						int point = Integer.parseInt(trim);
						LiveMiniView miniView = liveMiniViewList.get(currPosition);
						if (miniView.isUsed()) {
							EyeHomeDevice dev = miniView.getDev();
							int dvrId = dev.getDvrId();
							int channel = miniView.getChannel();
							boolean flag = checkChannelAuthorized(dev.getUsrRight().PtzControlChannel, channel);
							if (!flag) {
								toastChannelAuthorized();
								return;
							}
							ptzController.presetPoint(dvrId, channel, "SET", point, 0);
						}
						ptzsetDialog.dismiss();
					}
				}
			});

			ptzsetDialog.setContentView(view);
			ptzsetDialog.setCanceledOnTouchOutside(true);
			ptzsetDialog.show();
		}
	}

	/**
	 * Null or empty ids are ignored; otherwise the id's entry is removed from the shared
	 * TimerTaskManager.
	 */
	private void stopRelayTimerTask(String ddnsid) {
		if (ddnsid == null || "".equals(ddnsid)) {
			return;
		}
		timerTaskManager.removeTimerTask(ddnsid);
	}

	/**
	 * Posts to the handler rather than toasting directly; once the handler is cleared nothing is
	 * shown.
	 */
	private void toastChannelAuthorized() {
		if (mLiveHandler != null) {
			mLiveHandler.sendEmptyMessage(Intents.ACTION_USE_CHANNEL_NO_RIGHT);
		}
	}

	/**
	 * Treats rights as a bitmask with bit n for channel n, and allows the channel when OR-ing its
	 * bit leaves rights unchanged. For rights 11 (binary 1011), channel 1 gives bit 2 and 11|2 =
	 * 11, so it is allowed; channel 2 gives bit 4 and 11|4 = 15, so it is refused. Channels
	 * outside 0..32 are refused.
	 */
	private boolean checkChannelAuthorized(long rights, int channel) {
		boolean flag = false;
		if (channel >= 0 && channel <= 32) {
			long setChannel = (long) 1 << channel;
			long channelBit = (rights | setChannel);
			if (channelBit == rights) {
				// have privilege
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * Restarts the selected slot with a new stream type by replaying it through
	 * onActivityResult(3, 2) with playtype set. The view is focusView, so onActivityResult targets
	 * currPageIndex + focusView, and only a slot both streaming and played is touched.
	 */
	private void resetPlayTypeInVideo(int playType) {
		LiveMiniView miniView = liveMiniViewList.get(currPosition);
		if (miniView.isUsed() && miniView.isPlayed()) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("devicename", miniView.getDeviceName());
			bundle.putInt("channel", miniView.getChannel());
			bundle.putInt("view", focusView);
			bundle.putInt("playtype", playType);
			intent.putExtras(bundle);
			onActivityResult(3, 2, intent);
		}
	}

	/**
	 * Shows the play-type popup with the slot's current type highlighted. The fluent button's
	 * visibility is set first because the highlight for type 2 depends on it.
	 */
	private void resetPlayType(View view, boolean hideFluent, int streamType) {
		if (null != msgText && !msgText.isShown()) {
			msgText.setVisibility(View.VISIBLE);
		}
		if (mPlayTypePopupWindow == null) {
			mPlayTypePopupWindow = new PlayTypePopupWindow(getApplicationContext());
		}
		if (hideFluent) {
			mPlayTypePopupWindow.hideFluentBtn();
		} else {
			mPlayTypePopupWindow.showFluentBtn();
		}
		mPlayTypePopupWindow.setBtnTextColorByStreamType(streamType);
		if (!mPlayTypePopupWindow.getPopupWindow().isShowing()) {
			if (toolbar_explorerLayout != null) {
				toolbar_explorerLayout.removeView(toolbar_explorerLayout.getChildAt(2));
			}
			if (isShowPTZTool) {
				if (cloudLayout != null) {
					cloudLayout.setVisibility(View.GONE);
				}
				isShowPTZTool = false;
			}
			mPlayTypePopupWindow.showWindow(view);
		}
	}

	private void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * PTZ move for the selected slot. It does nothing if the slot is not streaming and toasts if
	 * its channel lacks PTZ rights; otherwise it sends the move with ptzSpeed and the repeat flag.
	 * The other dir_* methods differ only in the direction sent.
	 */
	private void dir_down(int flag) {
		LiveMiniView miniView = liveMiniViewList.get(currPosition);
		if (miniView.isUsed()) {
			EyeHomeDevice dev = miniView.getDev();
			int dvrId = dev.getDvrId();
			int channel = miniView.getChannel();
			boolean check = checkChannelAuthorized(dev.getUsrRight().PtzControlChannel, channel);
			if (!check) {
				toastChannelAuthorized();
				return;
			}
			ptzController.directionDown(dvrId, channel, ptzSpeed, flag);
		}
	}

	private void dir_left(int flag) {

		LiveMiniView miniView = liveMiniViewList.get(currPosition);
		if (miniView.isUsed()) {
			EyeHomeDevice dev = miniView.getDev();
			int dvrId = dev.getDvrId();
			int channel = miniView.getChannel();
			boolean check = checkChannelAuthorized(dev.getUsrRight().PtzControlChannel, channel);
			if (!check) {
				toastChannelAuthorized();
				return;
			}
			ptzController.directionLeft(dvrId, channel, ptzSpeed, flag);
		}
	}

	private void dir_left_down(int flag) {

		LiveMiniView miniView = liveMiniViewList.get(currPosition);
		if (miniView.isUsed()) {
			EyeHomeDevice dev = miniView.getDev();
			int dvrId = dev.getDvrId();
			int channel = miniView.getChannel();
			boolean check = checkChannelAuthorized(dev.getUsrRight().PtzControlChannel, channel);
			if (!check) {
				toastChannelAuthorized();
				return;
			}
			ptzController.directionLeftDown(dvrId, channel, ptzSpeed, flag);
		}
	}

	private void dir_left_up(int flag) {

		LiveMiniView miniView = liveMiniViewList.get(currPosition);
		if (miniView.isUsed()) {
			EyeHomeDevice dev = miniView.getDev();
			int dvrId = dev.getDvrId();
			int channel = miniView.getChannel();
			boolean check = checkChannelAuthorized(dev.getUsrRight().PtzControlChannel, channel);
			if (!check) {
				toastChannelAuthorized();
				return;
			}
			ptzController.directionLeftUp(dvrId, channel, ptzSpeed, flag);
		}
	}

	private void dir_right(int flag) {

		LiveMiniView miniView = liveMiniViewList.get(currPosition);
		if (miniView.isUsed()) {
			EyeHomeDevice dev = miniView.getDev();
			int dvrId = dev.getDvrId();
			int channel = miniView.getChannel();
			boolean check = checkChannelAuthorized(dev.getUsrRight().PtzControlChannel, channel);
			if (!check) {
				toastChannelAuthorized();
				return;
			}
			ptzController.directionRight(dvrId, channel, ptzSpeed, flag);
		}
	}

	private void dir_right_down(int flag) {
		LiveMiniView miniView = liveMiniViewList.get(currPosition);
		if (miniView.isUsed()) {
			EyeHomeDevice dev = miniView.getDev();
			int dvrId = dev.getDvrId();
			int channel = miniView.getChannel();
			boolean check = checkChannelAuthorized(dev.getUsrRight().PtzControlChannel, channel);
			if (!check) {
				toastChannelAuthorized();
				return;
			}
			ptzController.directionRightDown(dvrId, channel, ptzSpeed, flag);
		}
	}

	private void dir_right_up(int flag) {

		LiveMiniView miniView = liveMiniViewList.get(currPosition);
		if (miniView.isUsed()) {
			EyeHomeDevice dev = miniView.getDev();
			int dvrId = dev.getDvrId();
			int channel = miniView.getChannel();
			boolean check = checkChannelAuthorized(dev.getUsrRight().PtzControlChannel, channel);
			if (!check) {
				toastChannelAuthorized();
				return;
			}
			ptzController.directionRightUp(dvrId, channel, ptzSpeed, flag);
		}
	}

	private void dir_up(int flag) {
		LiveMiniView miniView = liveMiniViewList.get(currPosition);
		if (miniView.isUsed()) {
			EyeHomeDevice dev = miniView.getDev();
			int dvrId = dev.getDvrId();
			int channel = miniView.getChannel();
			boolean check = checkChannelAuthorized(dev.getUsrRight().PtzControlChannel, channel);
			if (!check) {
				toastChannelAuthorized();
				return;
			}
			ptzController.directionUp(dvrId, channel, ptzSpeed, flag);
		}
	}

	/**
	 * Binds one shared repeat listener to the PTZ buttons of the current content view, plus click
	 * handlers for the preset and speed buttons. Arrow, preset and speed buttons are skipped when
	 * absent, but the zoom, focus and iris buttons are used without a null check, so the layout
	 * must contain them.
	 */
	private void initCloudButton() {
		PTZCloudListener listener = new PTZCloudListener();
		cloudset = (ImageButton) findViewById(R.id.cloudset_btn);
		cloudarrow_up = (RepeatingImageButton) findViewById(R.id.cloud_arrow_up_btn);
		if (cloudarrow_up != null) {
			cloudarrow_up.setRepeatListener(listener);
		}
		cloudarrow_down = (RepeatingImageButton) findViewById(R.id.cloud_arrow_down_btn);
		if (cloudarrow_down != null) {
			cloudarrow_down.setRepeatListener(listener);
		}
		cloudarrow_left = (RepeatingImageButton) findViewById(R.id.cloud_arrow_left_btn);
		if (cloudarrow_left != null) {
			cloudarrow_left.setRepeatListener(listener);
		}
		cloudarrow_right = (RepeatingImageButton) findViewById(R.id.cloud_arrow_right_btn);
		if (cloudarrow_right != null) {
			cloudarrow_right.setRepeatListener(listener);
		}
		// The four diagonal arrows are looked up by id and bound only when present.
		for (int diagonal : new int[] { R.id.cloud_arrow_up_left_btn, R.id.cloud_arrow_up_right_btn,
				R.id.cloud_arrow_down_left_btn, R.id.cloud_arrow_down_right_btn }) {
			if (findViewById(diagonal) != null) {
				((RepeatingImageButton) findViewById(diagonal)).setRepeatListener(listener);
			}
		}
		cloudscalefocus_near = (RepeatingImageButton) findViewById(R.id.cloudscalefocus_near_btn);
		cloudscalefocus_near.setRepeatListener(listener);
		cloudscalefocus_far = (RepeatingImageButton) findViewById(R.id.cloudscalefocus_far_btn);
		cloudscalefocus_far.setRepeatListener(listener);
		cloudfocus_near = (RepeatingImageButton) findViewById(R.id.cloudfocus_near_btn);
		cloudfocus_near.setRepeatListener(listener);
		cloudfocus_far = (RepeatingImageButton) findViewById(R.id.cloudfocus_far_btn);
		cloudfocus_far.setRepeatListener(listener);
		cloudaperture_on = (RepeatingImageButton) findViewById(R.id.cloudaperture_on_btn);
		cloudaperture_on.setRepeatListener(listener);
		cloudaperture_off = (RepeatingImageButton) findViewById(R.id.cloudaperture_off_btn);
		cloudaperture_off.setRepeatListener(listener);
		cloudspeex = (ImageButton) findViewById(R.id.cloudspeex_btn);
		if (cloudset != null) {
			cloudset.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PTZsetDialog();
				}
			});
		}
		if (cloudspeex != null) {
			cloudspeex.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PTZspeexDialog();
				}
			});
		}
	}

	/**
	 * Toggles recording for the view at page position position, finding the used slot whose anchor
	 * equals position + page start; position 2 on a page starting at 8 finds slot 10. Starting
	 * needs mounted external storage; it flips the icon, starts recording to the record directory
	 * and adds a videos row with a 1-based channel. Stopping flips the icon back and ends the
	 * recording. If no used slot matches, nothing happens.
	 */
	private void changeRecordState(int position, View view, int currPageSize) {
		int realPosition = position + currPageSize;
		LiveMiniView miniView = null;
		for (int i = 0; i < MAX_MINIVIEW_COUNT; i++) {
			miniView = liveMiniViewList.get(i);
			if (miniView.isUsed() && miniView.getViewAnchorPoint() == realPosition) {
				break;
			}
			miniView = null;
		}

		if (null != miniView && scDevice != null) {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				Toast.makeText(LiveActivity.this, getString(R.string.nostorage), Toast.LENGTH_SHORT).show();
			} else {
				EyeHomeDevice dev = miniView.getDev();
				int dvrId = dev.getDvrId();
				int channel = miniView.getChannel();
				if (!miniView.isRecording()) {
					miniView.setRecording(true);
					view.setBackgroundResource(onRecordViews[position]);
					// Shadows the field: the file name is built from the page position, not the
					// absolute slot.
					int currPosition = position;

					String mediaFileName = AppUtil.getMediaFileName("VIDEO",
							String.valueOf(currPosition));

					scDevice.liveStartRecord(dvrId, channel, ApplicationAttr.getRecordVideoDir()
							+ mediaFileName);
					// The device name goes through sqliteEscape before being concatenated into the
					// insert; the channel is stored 1-based.
					String sql = "insert into videos"
							+ " values(null, '"
							+ AppUtil.sqliteEscape(miniView.getDev().getDeviceName())
							+ "', '"
							+ (miniView.getChannel() + 1)
							+ "', '" + mediaFileName + "')";

					DBhelper dBhelper = DBhelper.getInstance(this);
					SQLiteDatabase sqlDB = dBhelper.getSqlDB();
					sqlDB.execSQL(sql);
					dBhelper.close();
				} else if (miniView.isRecording()) {
					miniView.setRecording(false);
					view.setBackgroundResource(notRecordViews[position]);
					scDevice.liveStopRecord(dvrId, channel);
				}
			}
		}
	}

	/**
	 * Fetches the shared singletons once. scDevice.init runs only when scDevice is first fetched
	 * here, and mDataUpdater is handed to scDevice in the same step.
	 */
	private void initDevice() {
		if (devManager == null) {
			devManager = DevicesManager.getInstance();
		}
		if (scDevice == null) {
			scDevice = SCDevice.getInstance();
			scDevice.init();
		}
		if (timerTaskManager == null) {
			timerTaskManager = TimerTaskManager.getInstance();
		}
		if (mDataUpdater == null) {
			mDataUpdater = DataUpdater.getInstance();
			scDevice.setDataUpdater(mDataUpdater);
		}
	}

	private void initHandler() {
		if (mLiveHandler == null) {
			mLiveHandler = new ProcessHandler(LiveActivity.this);
		}
	}

	/**
	 * Handles both real results from the channel picker and internal replays (requestCode 3 or 4,
	 * resultCode 2 or 4). resultCode 4 resets the layout to fit a device and fills its channels
	 * from slot 0, while resultCode 2 plays one channel into one view. Every call re-registers the
	 * viewer manager if needed, closes a portrait PTZ bar, and refreshes the PTZ arrows and
	 * stop-all icon.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (!isRegister) {
			mDataUpdater.registerObserver(mLiveVideoViewerManager);
			isRegister = true;
		}
		if (isOrientationPort() && isShowPTZTool) {
			if (cloudLayout != null) {
				cloudLayout.setVisibility(View.GONE);
			}
			if (msgText != null) {
				msgText.setVisibility(View.VISIBLE);
			}
			isShowPTZTool = false;
		}
		requestCodeForDeviceInfo = resultCode;
		// Coming back here means leaving the screen should again save and stop streams.
		isLiveToStop = true;
		if (data != null) {
			Bundle bundle = data.getExtras();

			String devicename = bundle.getString("devicename");
			int channel = bundle.getInt("channel");
			// Callers that put no playtype get stream type 2.
			int playtype = bundle.getInt("playtype", 2);

			// it may take different actions
			// according to resultCode of each screen

			int setView = bundle.getInt("view");
			// setView is a page position; createView is its absolute slot.
			int createView = currPageIndex + setView;

			// select a channel of one device group
			EyeHomeDevice dev = devManager.getCertainDevice(-1, devicename);
			if (dev == null) {
				Log.i(TAG, "LiveActivity EyeHomeDevice is null");
				return;
			}
			UserRightParam userRight = dev.getUsrRight();
			// If rights are already cached on the device and preview is 0, a toast is posted and
			// nothing plays.
			if (userRight != null) {
				if (userRight.UserPreview == 0) {
					toastUserAuthorized();
					return;
				}
			}
			// to fetch all channel
			if (this.requestCodeForDeviceInfo == 4) {
				int devChannelNum = dev.getChannelNum();
				// reset the layout
				oldPage = 0;
				// The page size comes from the channel count; a 10-channel device gives 16 views,
				// 2 pages and 32 slots.
				showViews = getPageViews(devChannelNum);
				oldShowViews = showViews;
				pages = (int) Math.ceil((32.0F / showViews));
				totalViews = pages * showViews;
				currPageIndex = 0;
				setAllVideoViewsToNormalScreen();
				mLiveViewPageAdapter.resetViewPage(showViews);
				mLiveViewPageAdapter.notifyDataSetChanged();
				mIndicator.notifyDataSetChanged();
				if (liveViewPager.getCurrentItem() != 0) {
					liveViewPager.setCurrentItem(0);
				}
				if (devChannelNum > totalViews) {
					devChannelNum = totalViews;// can't be greater than totalViews
				}
				int len = showViews;
				if (devChannelNum < showViews) {
					len = devChannelNum;
				}
				// Slots past the device's channels are freed with isScale false, clearing their
				// played flag.
				for (int index = devChannelNum; index < totalViews; index++) {
					// if the rest channel is not used,it have to be set not be
					// playing state
					stopPreVideoView(index, currPageIndex, false);
				}

				// The first len channels, those on page one, start streaming. The rest are bound
				// with isScale and isCheck false, so the slot holds device and channel but starts
				// only when its page is shown. For example, 20 channels give 16 views: channels
				// 0..15 stream and 16..19 wait on page two.
				for (int index = 0; index < devChannelNum; index++) {
					if (index < len) {
						playVideoAfterStopPreVideo(index, currPageIndex, devicename, index, true, true, playtype);
					} else {
						// store the index when loading
						playVideoAfterStopPreVideo(index, currPageIndex, devicename, index, false, false, playtype);
					}
				}
				liveplayStopAllBtn.setBackgroundResource(R.drawable.livestopallbtn);
				liveplayStopBtn.setBackgroundResource(R.drawable.livestopbtn);
			} else if (this.requestCodeForDeviceInfo == 2) {
				// requestCode 3 plays into setView after stopping any other slot showing the same
				// channel, and 4 skips that check. Any other code plays into the selected slot
				// with the check.
				if (requestCode == 3) {
					playVideoAfterStopPreVideo(createView, currPageIndex, devicename, channel, true, true, playtype);
				} else if (requestCode == 4) {
					playVideoAfterStopPreVideo(createView, currPageIndex, devicename, channel, true, false, playtype);
				} else {
					playVideoAfterStopPreVideo(currPosition, currPageIndex, devicename, channel, true, true, playtype);
					createView = currPosition;
				}
				liveplayStopAllBtn.setBackgroundResource(R.drawable.livestopallbtn);
				if (createView == currPosition) {
					liveplayStopBtn.setBackgroundResource(R.drawable.livestopbtn);
				}
			}

			// Arrows on the selected view follow isShowPTZTool, appearing only when the slot
			// streams and its page is zoomed to one view.
			MultiViewLayout multiViewLayout = pageViews.get(liveViewPager.getCurrentItem());
			VideoViewerLayout videoViewerLayout = multiViewLayout.obtainView(currPosition);
			LiveMiniView miniView = liveMiniViewList.get(currPosition);
			if (isShowPTZTool) {
				if (miniView.isUsed()) {
					if (multiViewLayout.isScaledToFull()) {
						videoViewerLayout.showPTZArrowTool();
					}
				}
			} else {
				videoViewerLayout.hidePTZArrowTool();
			}
			if (checkAllVideoViewIsUsed()) {
				liveplayStopAllBtn.setBackgroundResource(R.drawable.livestopallbtn);
			} else {
				if (checkAllVideoViewIsPlayed()) {
					liveplayStopAllBtn.setBackgroundResource(R.drawable.livestopallbtn_replay);
				} else {
					liveplayStopAllBtn.setBackgroundResource(R.drawable.livestopallbtn);
				}
			}
		}
	}

	/**
	 * Builds the pager, indicator and grid adapter once; initPortView or initLandView attach them
	 * to a container later. The grid adapter is given mLiveHandler, so initHandler must run first.
	 */
	private void initPageView() {
		pageViews = new ArrayList<MultiViewLayout>();
		dragGridViewAdapter = new DragGridViewAdapter(this, onLivePlusImageBtnTouchListener, mLiveHandler);
		liveViewPager = new VideoViewPager(this);
		mIndicator = new IconPageIndicator(this);
		// Swaps ViewPager's private scroller, by reflection, for a FixedScroller with an
		// ease-in-out curve. If the field is missing or not accessible, the exception is swallowed
		// and the default scroller stays.
		try {
			Field sField = ViewPager.class.getDeclaredField("mScroller");
			sField.setAccessible(true);
			AccelerateDecelerateInterpolator sInterpolator = new AccelerateDecelerateInterpolator();
			FixedScroller scroller = new FixedScroller(liveViewPager.getContext(), sInterpolator);
			sField.set(liveViewPager, scroller);
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}
		liveViewPager.initVideoPageView(pageViews);
		// The adapter's constructor creates the pages into pageViews, so pageViews is filled from
		// here on.
		mLiveViewPageAdapter = new LiveViewPageAdapter(LiveActivity.this);
		liveViewPager.setAdapter(mLiveViewPageAdapter);
		mLiveViewPageAdapter.notifyDataSetChanged();

		mIndicator.setViewPager(liveViewPager);
		mIndicator.notifyDataSetChanged();
		mIndicator.setOnPageChangeListener(new LivePageChangeListener());

		liveViewPager.setCurrentItem(0);
	}

	/**
	 * Looks up the toolbar views of the current content view and attaches
	 * toolBarBtnonClickListener. It runs after each setContentView because earlier references
	 * point into the replaced layout. Portrait starts with the main buttons and right arrow,
	 * landscape with the play-type button.
	 */
	private void initPlayTool() {
		// live play stop tool bar button group
		liveplayStopBtn_layout = (LinearLayout) findViewById(R.id.liveplaystop_layout);
		liveplayStopBtn = (ImageView) findViewById(R.id.liveplaystop);
		liveplayStopAllBtn_layout = (LinearLayout) findViewById(R.id.liveplayallstop_layout);
		liveplayStopAllBtn = (ImageView) findViewById(R.id.liveplaystopall);
		liveScreenShottopBtn_layout = (LinearLayout) findViewById(R.id.liveplayscreenshot_layout);
		liveplayRecordBtn_layout = (LinearLayout) findViewById(R.id.liveplaysrecord_layout);
		liveListBtn_layout = (LinearLayout) findViewById(R.id.liveplaylist_layout);
		liveplayCloudBtn_layout = (LinearLayout) findViewById(R.id.liveplaycloud_layout);
		liveplayCloudBtn_layout_land = (LinearLayout) findViewById(R.id.liveplaycloud_layout_land);
		cloudLayout = (LinearLayout) findViewById(R.id.liveplay_cloudtool);
		liveViewModeLayout = (LinearLayout) findViewById(R.id.viewsmode_layout);
		livePlayTypeLayout = (LinearLayout) findViewById(R.id.playtype_layout);
		toolArrowLeftBtn = (ImageView) findViewById(R.id.device_arrow_left_btn);
		toolArrowRightBtn = (ImageView) findViewById(R.id.device_arrow_right_btn);

		msgText = (TextView) findViewById(R.id.liveplay_msg_textview);
		toolbar_explorerLayout = (RelativeLayout) findViewById(R.id.toolbar_explorer);
		if (isOrientationPort()) {
			toolArrowRightBtn.setVisibility(View.VISIBLE);
			livePlayTypeLayout.setVisibility(View.GONE);
		} else {
			toolArrowRightBtn.setVisibility(View.GONE);
			livePlayTypeLayout.setVisibility(View.VISIBLE);
		}
		toolArrowLeftBtn.setVisibility(View.GONE);

		liveplayStopBtn_layout.setOnClickListener(toolBarBtnonClickListener);
		liveplayStopAllBtn_layout.setOnClickListener(toolBarBtnonClickListener);
		liveScreenShottopBtn_layout.setOnClickListener(toolBarBtnonClickListener);
		liveplayRecordBtn_layout.setOnClickListener(toolBarBtnonClickListener);
		liveListBtn_layout.setOnClickListener(toolBarBtnonClickListener);
		liveplayCloudBtn_layout.setOnClickListener(toolBarBtnonClickListener);
		// The landscape cloud button is bound only if the layout has it.
		if (liveplayCloudBtn_layout_land != null) {
			liveplayCloudBtn_layout_land.setOnClickListener(toolBarBtnonClickListener);
		}
		liveViewModeLayout.setOnClickListener(toolBarBtnonClickListener);
		livePlayTypeLayout.setOnClickListener(toolBarBtnonClickListener);
		toolArrowLeftBtn.setOnClickListener(toolBarBtnonClickListener);
		toolArrowRightBtn.setOnClickListener(toolBarBtnonClickListener);
	}

	/**
	 * The header's back control quits through userQuit, the same as the back key.
	 */
	private void initHeadListener() {
		mHead = (HeadLayout) findViewById(R.id.live_head);
		mHead.setTitle(R.string.undo, R.string.liveplaytitle, 0);
		mHead.undo_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				userQuit();
			}
		});
	}

	/**
	 * Ignored while a snapshot-all thread runs. Otherwise it empties every page's children and
	 * finishes; streams are stopped by onStop when isLiveToStop is set.
	 */
	private void userQuit() {
		if (isOnSnapShotAll) {
			return;
		}
		isUserOnQuit = true;
		int pSize = pageViews.size();
		for (int index = 0; index < pSize; index++) {
			MultiViewLayout pageView = pageViews.get(index);
			pageView.removeAllViews();
		}
		finish();
	}

	HeadLayout mHead;

	private static final int LIVE_LAND_MENU_AUTO_HIDE = 124;

	/**
	 * Moves the single pager and indicator from the landscape containers into the portrait ones,
	 * emptying the old containers first because a view can have only one parent. It then sets the
	 * toolbar background and header, hides the popups and rebinds the toolbar.
	 */
	private void initPortView() {
		if (liveViewPager_layout_land != null) {
			liveViewPager_layout_land.removeAllViews();
		}
		if (liveViewPageIndicator_layout_land != null) {
			liveViewPageIndicator_layout_land.removeAllViews();
		}

		liveViewPager_layout = (FrameLayout) findViewById(R.id.pager_layout);
		liveViewPager_layout.addView(liveViewPager);
		liveViewPageIndicator_layout_port = (LinearLayout) findViewById(R.id.indicator_layout_port);
		liveViewPageIndicator_layout_port.addView((View) mIndicator);
		LinearLayout vodtoolbar = (LinearLayout) findViewById(R.id.livetool_layout);
		Resources res = getResources();
		Drawable layout_background = res.getDrawable(R.drawable.toolbar_background);
		vodtoolbar.setBackgroundDrawable(layout_background);

		initHeadListener();
		// The three calls hide the record, snapshot and play-type popups, in that order.
		restoreSnapshotMenuState();
		restoreRecordMenuState();
		restorePlayTypeMenuState();
		initPlayTool();
	}

	/**
	 * Landscape counterpart of initPortView: the pager and indicator move into the landscape
	 * containers, and the floating menu is set to hide after 8 s. The popups are hidden before the
	 * toolbar is rebound.
	 */
	private void initLandView() {
		if (liveViewPager_layout != null) {
			liveViewPager_layout.removeAllViews();
		}
		if (liveViewPageIndicator_layout_port != null) {
			liveViewPageIndicator_layout_port.removeAllViews();
		}

		liveViewMenu_land = (RelativeLayout) findViewById(R.id.liveview_menu_land);
		liveViewPager_layout_land = (LinearLayout) findViewById(R.id.liveview_pager_land);
		liveViewPager_layout_land.addView(liveViewPager);
		liveViewPageIndicator_layout_land = (LinearLayout) findViewById(R.id.liveview_menu_indicator_land);
		liveViewPageIndicator_layout_land.addView((View) mIndicator);
		mLiveHandler.removeMessages(LIVE_LAND_MENU_AUTO_HIDE);
		Message msg = Message.obtain();
		msg.what = LIVE_LAND_MENU_AUTO_HIDE;
		mLiveHandler.sendMessageDelayed(msg, 8000);

		restoreSnapshotMenuState();
		restoreRecordMenuState();
		restorePlayTypeMenuState();

		initPlayTool();

	}

	/**
	 * Creates the controller and the reusable speed dialog once. The seek-bar listener keeps the
	 * latest progress and copies it into ptzSpeed only when the drag ends, so commands sent
	 * mid-drag use the old speed.
	 */
	private void initPTZDialog() {
		if (ptzController == null) {
			ptzController = new PTZController(scDevice);
		}
		if (ptzspeexDialog == null) {
			ptzspeexDialog = new Dialog(this, R.style.dialog_style);
			View view = LayoutInflater.from(this).inflate(R.layout.live_ptzspeex_dialog, null);
			if (ptzspeexBar == null) {
				ptzspeexBar = (SeekBar) view.findViewById(R.id.ptzspeexseek);
			} else {
				ptzspeexBar.setProgress(ptzSpeed);
			}
			ptzspeexBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				int totalProgress = 0;

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					totalProgress = progress;
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					ptzSpeed = totalProgress;
				}
			});
			ptzspeexDialog.setContentView(view);
			ptzspeexDialog.setCanceledOnTouchOutside(true);
		}
	}

	/**
	 * Shared by every PTZ button; the button's id selects the command.
	 */
	class PTZCloudListener implements RepeatingImageButton.RepeatListener {
		/**
		 * Runs on each press and repeat; repeating maps to repeatFlag 1, otherwise 0. Rights
		 * are checked before any command, and the direction buttons check again inside dir_*.
		 */
		@Override
		public void onRepeat(View view, boolean repeating) {

			LiveMiniView miniView = liveMiniViewList.get(currPosition);
			if (miniView.isUsed()) {
				EyeHomeDevice dev = miniView.getDev();
				int dvrId = dev.getDvrId();
				int channel = miniView.getChannel();
				boolean flag = checkChannelAuthorized(dev.getUsrRight().PtzControlChannel, channel);
				if (!flag) {
					toastChannelAuthorized();
					return;
				}
				int repeatFlag = repeating ? 1 : 0;
				if (view.getId() == R.id.cloud_arrow_up_btn) {
					dir_up(repeatFlag);
				} else if (view.getId() == R.id.cloud_arrow_down_btn) {
					dir_down(repeatFlag);
				} else if (view.getId() == R.id.cloud_arrow_left_btn) {
					dir_left(repeatFlag);
				} else if (view.getId() == R.id.cloud_arrow_right_btn) {
					dir_right(repeatFlag);
				} else if (view.getId() == R.id.cloud_arrow_up_left_btn) {
					dir_left_up(repeatFlag);
				} else if (view.getId() == R.id.cloud_arrow_up_right_btn) {
					dir_right_up(repeatFlag);
				} else if (view.getId() == R.id.cloud_arrow_down_left_btn) {
					dir_left_down(repeatFlag);
				} else if (view.getId() == R.id.cloud_arrow_down_right_btn) {
					dir_right_down(repeatFlag);
				} else if (view.getId() == R.id.cloudscalefocus_near_btn) {
					// Zoom, focus and iris go straight to PTZController with ptzSpeed and the
					// repeat flag, since the rights check above has passed.
					ptzController.cameraZoomin(dvrId, channel, ptzSpeed, repeatFlag);
				} else if (view.getId() == R.id.cloudscalefocus_far_btn) {
					ptzController.cameraZoomout(dvrId, channel, ptzSpeed, repeatFlag);
				} else if (view.getId() == R.id.cloudfocus_near_btn) {
					ptzController.cameraFocusNear(dvrId, channel, ptzSpeed, repeatFlag);
				} else if (view.getId() == R.id.cloudfocus_far_btn) {
					ptzController.cameraFocusFar(dvrId, channel, ptzSpeed, repeatFlag);
				} else if (view.getId() == R.id.cloudaperture_on_btn) {
					ptzController.cameraIrisClose(dvrId, channel, ptzSpeed, repeatFlag);
				} else if (view.getId() == R.id.cloudaperture_off_btn) {
					ptzController.cameraIrisOpen(dvrId, channel, ptzSpeed, repeatFlag);
				}
			}
		}
	}

	/**
	 * Record popup with one button per page position, 16 in all, tagged 0..15. It fills
	 * recordBtnList, recordList and the activity's row fields, so resetRecordTool creates it
	 * before touching those. It is not focusable and ignores outside touches, so it stays until
	 * its hide button or hideWindow closes it.
	 */
	class PlayRecordPopupWindow {

		private final String TAG = PlayRecordPopupWindow.class.getSimpleName();

		private final Context mContext;

		private View recordToolView;

		private PopupWindow popupWindow;

		private int leftMargin;

		private int topMargin;

		private LinearLayout mViewRecordLayout;

		public PlayRecordPopupWindow(Context context) {
			mContext = context;
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			recordToolView = inflater.inflate(R.layout.live_record_tool, null);
			initViews();
			popupWindow = new PopupWindow(recordToolView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setFocusable(false);
			popupWindow.setOutsideTouchable(false);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
		}

		private void initViews() {
			mViewRecordLayout = (LinearLayout) recordToolView.findViewById(R.id.play_record_popupwindow);
			recordLayoutTwo = (LinearLayout) recordToolView.findViewById(R.id.record_layout_two);
			recordLayoutThree = (LinearLayout) recordToolView.findViewById(R.id.record_layout_three);
			recordLayoutFour = (LinearLayout) recordToolView.findViewById(R.id.record_layout_four);

			record_view1 = (ImageView) recordToolView.findViewById(R.id.live_record_view1_btn);
			// The tag is the page position passed to changeRecordState on a tap.
			record_view1.setTag(0);
			record_view1.setOnClickListener(recordOnClickListener);
			record_view1_layout = (LinearLayout) recordToolView.findViewById(R.id.live_record_view1_btn_layout);
			recordBtnList.add(record_view1);
			recordList.add(record_view1_layout);

			record_view2 = (ImageView) recordToolView.findViewById(R.id.live_record_view2_btn);
			record_view2.setTag(1);
			record_view2.setOnClickListener(recordOnClickListener);
			record_view2_layout = (LinearLayout) recordToolView.findViewById(R.id.live_record_view2_btn_layout);
			recordBtnList.add(record_view2);
			recordList.add(record_view2_layout);

			record_view3 = (ImageView) recordToolView.findViewById(R.id.live_record_view3_btn);
			record_view3.setTag(2);
			record_view3.setOnClickListener(recordOnClickListener);
			record_view3_layout = (LinearLayout) recordToolView.findViewById(R.id.live_record_view3_btn_layout);
			recordBtnList.add(record_view3);
			recordList.add(record_view3_layout);

			record_view4 = (ImageView) recordToolView.findViewById(R.id.live_record_view4_btn);
			record_view4.setTag(3);
			record_view4.setOnClickListener(recordOnClickListener);
			record_view4_layout = (LinearLayout) recordToolView.findViewById(R.id.live_record_view4_btn_layout);
			recordBtnList.add(record_view4);
			recordList.add(record_view4_layout);

			record_view5 = (ImageView) recordToolView.findViewById(R.id.live_record_view5_btn);
			record_view5.setTag(4);
			record_view5.setOnClickListener(recordOnClickListener);
			record_view5_layout = (LinearLayout) recordToolView.findViewById(R.id.live_record_view5_btn_layout);
			recordBtnList.add(record_view5);
			recordList.add(record_view5_layout);

			record_view6 = (ImageView) recordToolView.findViewById(R.id.live_record_view6_btn);
			record_view6.setTag(5);
			record_view6.setOnClickListener(recordOnClickListener);
			record_view6_layout = (LinearLayout) recordToolView.findViewById(R.id.live_record_view6_btn_layout);
			recordBtnList.add(record_view6);
			recordList.add(record_view6_layout);

			record_view7 = (ImageView) recordToolView.findViewById(R.id.live_record_view7_btn);
			record_view7.setTag(6);
			record_view7.setOnClickListener(recordOnClickListener);
			record_view7_layout = (LinearLayout) recordToolView.findViewById(R.id.live_record_view7_btn_layout);
			recordBtnList.add(record_view7);
			recordList.add(record_view7_layout);

			record_view8 = (ImageView) recordToolView.findViewById(R.id.live_record_view8_btn);
			record_view8.setTag(7);
			record_view8.setOnClickListener(recordOnClickListener);
			record_view8_layout = (LinearLayout) recordToolView.findViewById(R.id.live_record_view8_btn_layout);
			recordBtnList.add(record_view8);
			recordList.add(record_view8_layout);

			record_view9 = (ImageView) recordToolView.findViewById(R.id.live_record_view9_btn);
			record_view9.setTag(8);
			record_view9.setOnClickListener(recordOnClickListener);
			record_view9_layout = (LinearLayout) recordToolView.findViewById(R.id.live_record_view9_btn_layout);
			recordBtnList.add(record_view9);
			recordList.add(record_view9_layout);

			record_view10 = (ImageView) recordToolView.findViewById(R.id.live_record_view10_btn);
			record_view10.setTag(9);
			record_view10.setOnClickListener(recordOnClickListener);
			record_view10_layout = (LinearLayout) recordToolView.findViewById(R.id.live_record_view10_btn_layout);
			recordBtnList.add(record_view10);
			recordList.add(record_view10_layout);

			record_view11 = (ImageView) recordToolView.findViewById(R.id.live_record_view11_btn);
			record_view11.setTag(10);
			record_view11.setOnClickListener(recordOnClickListener);
			record_view11_layout = (LinearLayout) recordToolView.findViewById(R.id.live_record_view11_btn_layout);
			recordBtnList.add(record_view11);
			recordList.add(record_view11_layout);

			record_view12 = (ImageView) recordToolView.findViewById(R.id.live_record_view12_btn);
			record_view12.setTag(11);
			record_view12.setOnClickListener(recordOnClickListener);
			record_view12_layout = (LinearLayout) recordToolView.findViewById(R.id.live_record_view12_btn_layout);
			recordBtnList.add(record_view12);
			recordList.add(record_view12_layout);

			record_view13 = (ImageView) recordToolView.findViewById(R.id.live_record_view13_btn);
			record_view13.setTag(12);
			record_view13.setOnClickListener(recordOnClickListener);
			record_view13_layout = (LinearLayout) recordToolView.findViewById(R.id.live_record_view13_btn_layout);
			recordBtnList.add(record_view13);
			recordList.add(record_view13_layout);

			record_view14 = (ImageView) recordToolView.findViewById(R.id.live_record_view14_btn);
			record_view14.setTag(13);
			record_view14.setOnClickListener(recordOnClickListener);
			record_view14_layout = (LinearLayout) recordToolView.findViewById(R.id.live_record_view14_btn_layout);
			recordBtnList.add(record_view14);
			recordList.add(record_view14_layout);

			record_view15 = (ImageView) recordToolView.findViewById(R.id.live_record_view15_btn);
			record_view15.setTag(14);
			record_view15.setOnClickListener(recordOnClickListener);
			record_view15_layout = (LinearLayout) recordToolView.findViewById(R.id.live_record_view15_btn_layout);
			recordBtnList.add(record_view15);
			recordList.add(record_view15_layout);

			record_view16 = (ImageView) recordToolView.findViewById(R.id.live_record_view16_btn);
			record_view16.setTag(15);
			record_view16.setOnClickListener(recordOnClickListener);
			record_view16_layout = (LinearLayout) recordToolView.findViewById(R.id.live_record_view16_btn_layout);
			recordBtnList.add(record_view16);
			recordList.add(record_view16_layout);

			liveRecordHideBtnButton = (Button) recordToolView.findViewById(R.id.live_record_hide_btn);
			liveRecordHideBtnButton.setOnClickListener(recordOnClickListener);
		}

		/**
		 * The hide button dismisses the popup; any other button toggles recording for its tagged
		 * position on the shown page.
		 */
		View.OnClickListener recordOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (view.getId() == R.id.live_record_hide_btn) {
					// hide Record windows
					if (popupWindow.isShowing()) {
						popupWindow.dismiss();
					}
				} else {
					Integer position = (Integer) view.getTag();
					changeRecordState(position, view, currPageIndex);
				}
			}
		};

		public PopupWindow getPopupWindow() {
			return popupWindow;
		}

		public void hideWindow() {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
		}

		/**
		 * Measures the content unconstrained, then pins the popup to the bottom-left of the
		 * anchor's window with no offset; the measured height feeds only topMargin.
		 */
		public void showWindow(View anchor) {

			int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			mViewRecordLayout.measure(w, h);

			leftMargin = 0;
			topMargin = mViewRecordLayout.getMeasuredHeight() * -1;

			popupWindow.showAtLocation(anchor, Gravity.BOTTOM | Gravity.LEFT, leftMargin, 0);
		}
	}

	/**
	 * Snapshot popup with an all button plus one button per page position 0..15, added to
	 * snapshotList in order, placed bottom-left like the record popup.
	 */
	class PlaySnapshotPopupWindow {

		private final String TAG = PlaySnapshotPopupWindow.class.getSimpleName();

		private final Context mContext;

		private View snapshotToolView;

		private int leftMargin;

		private int topMargin;

		private PopupWindow popupWindow;

		private LinearLayout mViewSnapshotLayout;

		public PlaySnapshotPopupWindow(Context context) {
			mContext = context;
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			snapshotToolView = inflater.inflate(R.layout.live_snapshot_tool, null);
			initViews();
			popupWindow = new PopupWindow(snapshotToolView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setFocusable(false);
			popupWindow.setOutsideTouchable(false);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
		}

		private void initViews() {
			mViewSnapshotLayout = (LinearLayout) snapshotToolView.findViewById(R.id.play_snapshot_popupwindow);
			snapshotLayoutTwo = (LinearLayout) snapshotToolView.findViewById(R.id.snapshot_layout_two);
			snapshotLayoutThree = (LinearLayout) snapshotToolView.findViewById(R.id.snapshot_layout_three);
			snapshotLayoutFour = (LinearLayout) snapshotToolView.findViewById(R.id.snapshot_layout_four);

			snapshot_all_view = (ImageButton) snapshotToolView.findViewById(R.id.live_snapshot_all_btn);
			snapshot_all_view.setOnClickListener(snapshotOnClickListener);
			snapshot_view1 = (ImageButton) snapshotToolView.findViewById(R.id.live_snapshot_view1_btn);
			snapshot_view1.setOnClickListener(snapshotOnClickListener);
			snapshotList.add(snapshot_view1);
			snapshot_view2 = (ImageButton) snapshotToolView.findViewById(R.id.live_snapshot_view2_btn);
			snapshot_view2.setOnClickListener(snapshotOnClickListener);
			snapshotList.add(snapshot_view2);
			snapshot_view3 = (ImageButton) snapshotToolView.findViewById(R.id.live_snapshot_view3_btn);
			snapshot_view3.setOnClickListener(snapshotOnClickListener);
			snapshotList.add(snapshot_view3);
			snapshot_view4 = (ImageButton) snapshotToolView.findViewById(R.id.live_snapshot_view4_btn);
			snapshot_view4.setOnClickListener(snapshotOnClickListener);
			snapshotList.add(snapshot_view4);
			snapshot_view5 = (ImageButton) snapshotToolView.findViewById(R.id.live_snapshot_view5_btn);
			snapshot_view5.setOnClickListener(snapshotOnClickListener);
			snapshotList.add(snapshot_view5);
			snapshot_view6 = (ImageButton) snapshotToolView.findViewById(R.id.live_snapshot_view6_btn);
			snapshot_view6.setOnClickListener(snapshotOnClickListener);
			snapshotList.add(snapshot_view6);
			snapshot_view7 = (ImageButton) snapshotToolView.findViewById(R.id.live_snapshot_view7_btn);
			snapshot_view7.setOnClickListener(snapshotOnClickListener);
			snapshotList.add(snapshot_view7);
			snapshot_view8 = (ImageButton) snapshotToolView.findViewById(R.id.live_snapshot_view8_btn);
			snapshot_view8.setOnClickListener(snapshotOnClickListener);
			snapshotList.add(snapshot_view8);
			snapshot_view9 = (ImageButton) snapshotToolView.findViewById(R.id.live_snapshot_view9_btn);
			snapshot_view9.setOnClickListener(snapshotOnClickListener);
			snapshotList.add(snapshot_view9);
			snapshot_view10 = (ImageButton) snapshotToolView.findViewById(R.id.live_snapshot_view10_btn);
			snapshot_view10.setOnClickListener(snapshotOnClickListener);
			snapshotList.add(snapshot_view10);
			snapshot_view11 = (ImageButton) snapshotToolView.findViewById(R.id.live_snapshot_view11_btn);
			snapshot_view11.setOnClickListener(snapshotOnClickListener);
			snapshotList.add(snapshot_view11);
			snapshot_view12 = (ImageButton) snapshotToolView.findViewById(R.id.live_snapshot_view12_btn);
			snapshot_view12.setOnClickListener(snapshotOnClickListener);
			snapshotList.add(snapshot_view12);
			snapshot_view13 = (ImageButton) snapshotToolView.findViewById(R.id.live_snapshot_view13_btn);
			snapshot_view13.setOnClickListener(snapshotOnClickListener);
			snapshotList.add(snapshot_view13);
			snapshot_view14 = (ImageButton) snapshotToolView.findViewById(R.id.live_snapshot_view14_btn);
			snapshot_view14.setOnClickListener(snapshotOnClickListener);
			snapshotList.add(snapshot_view14);
			snapshot_view15 = (ImageButton) snapshotToolView.findViewById(R.id.live_snapshot_view15_btn);
			snapshot_view15.setOnClickListener(snapshotOnClickListener);
			snapshotList.add(snapshot_view15);
			snapshot_view16 = (ImageButton) snapshotToolView.findViewById(R.id.live_snapshot_view16_btn);
			snapshot_view16.setOnClickListener(snapshotOnClickListener);
			snapshotList.add(snapshot_view16);

			liveSnapShotHideBtnButton = (Button) snapshotToolView.findViewById(R.id.live_snapshot_hide_btn);
			liveSnapShotHideBtnButton.setOnClickListener(snapshotOnClickListener);

		}

		View.OnClickListener snapshotOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (view.getId() == R.id.live_snapshot_all_btn) {
					// Passing showViews, one past the last position, sends saveSnapshot down its
					// all-views path.
					saveSnapshot(showViews);
				} else if (view.getId() == R.id.live_snapshot_view1_btn) {
					saveSnapshot(0);
				} else if (view.getId() == R.id.live_snapshot_view2_btn) {
					saveSnapshot(1);
				} else if (view.getId() == R.id.live_snapshot_view3_btn) {
					saveSnapshot(2);
				} else if (view.getId() == R.id.live_snapshot_view4_btn) {
					saveSnapshot(3);
				} else if (view.getId() == R.id.live_snapshot_view5_btn) {
					saveSnapshot(4);
				} else if (view.getId() == R.id.live_snapshot_view6_btn) {
					saveSnapshot(5);
				} else if (view.getId() == R.id.live_snapshot_view7_btn) {
					saveSnapshot(6);
				} else if (view.getId() == R.id.live_snapshot_view8_btn) {
					saveSnapshot(7);
				} else if (view.getId() == R.id.live_snapshot_view9_btn) {
					saveSnapshot(8);
				} else if (view.getId() == R.id.live_snapshot_view10_btn) {
					saveSnapshot(9);
				} else if (view.getId() == R.id.live_snapshot_view11_btn) {
					saveSnapshot(10);
				} else if (view.getId() == R.id.live_snapshot_view12_btn) {
					saveSnapshot(11);
				} else if (view.getId() == R.id.live_snapshot_view13_btn) {
					saveSnapshot(12);
				} else if (view.getId() == R.id.live_snapshot_view14_btn) {
					saveSnapshot(13);
				} else if (view.getId() == R.id.live_snapshot_view15_btn) {
					saveSnapshot(14);
				} else if (view.getId() == R.id.live_snapshot_view16_btn) {
					saveSnapshot(15);
				} else if (view.getId() == R.id.live_snapshot_hide_btn) {
					if (popupWindow.isShowing()) {
						popupWindow.dismiss();
					}
				}
			}
		};

		public PopupWindow getPopupWindow() {
			return popupWindow;
		}

		public void hideWindow() {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
		}

		public void showWindow(View anchor) {

			int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			mViewSnapshotLayout.measure(w, h);

			leftMargin = 0;
			topMargin = mViewSnapshotLayout.getMeasuredHeight() * -1;

			popupWindow.showAtLocation(anchor, Gravity.BOTTOM | Gravity.LEFT, leftMargin, 0);
		}
	}

	/**
	 * Stream-type popup with clear, balance and fluent buttons. Unlike the other two it is
	 * focusable and touchable outside, so a tap outside closes it.
	 */
	class PlayTypePopupWindow {

		private final String TAG = PlayTypePopupWindow.class.getSimpleName();

		private final Context mContext;

		private View playTypeToolView;

		private PopupWindow popupWindow;

		private int leftMargin;

		private int topMargin;

		private LinearLayout mViewRecordLayout;

		public PlayTypePopupWindow(Context context) {
			mContext = context;
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			playTypeToolView = inflater.inflate(R.layout.play_type_tool, null);
			initViews();
			popupWindow = new PopupWindow(playTypeToolView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
		}

		private void initViews() {
			mViewRecordLayout = (LinearLayout) playTypeToolView.findViewById(R.id.play_type_popupwindow);
			mClearBtn = (Button) playTypeToolView.findViewById(R.id.live_clear_button);
			mClearBtn.setOnClickListener(playTypeOnClickListener);

			mBlanceBtn = (Button) playTypeToolView.findViewById(R.id.live_balance_button);
			mBlanceBtn.setOnClickListener(playTypeOnClickListener);

			mFluentBtn = (Button) playTypeToolView.findViewById(R.id.live_fluent_button);
			mFluentBtn.setOnClickListener(playTypeOnClickListener);
		}

		public void hideFluentBtn() {
			mFluentBtn.setVisibility(View.INVISIBLE);
		}

		public void showFluentBtn() {
			mFluentBtn.setVisibility(View.VISIBLE);
		}

		// stream types: 0 clear, 1 balance, 2 fluent
		View.OnClickListener playTypeOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each choice is highlighted at once and the selected slot is restarted with that
				// type.
				if (view.getId() == R.id.live_clear_button) {
					setBtnTextColorByStreamType(0);
					resetPlayTypeInVideo(0);
				} else if (view.getId() == R.id.live_balance_button) {
					setBtnTextColorByStreamType(1);
					resetPlayTypeInVideo(1);
				} else if (view.getId() == R.id.live_fluent_button) {
					setBtnTextColorByStreamType(2);
					resetPlayTypeInVideo(2);
				}
			}
		};

		/**
		 * Colors the button for type green and the others white. Type 2 with the fluent button
		 * hidden highlights balance instead, for a device not of type 2; any other type leaves all
		 * three white.
		 */
		public void setBtnTextColorByStreamType(int type) {
			if (type == 2) {
				mClearBtn.setTextColor(Color.WHITE);
				mBlanceBtn.setTextColor(Color.WHITE);
				if (mFluentBtn.getVisibility() == View.VISIBLE) {
					mFluentBtn.setTextColor(Color.GREEN);
				} else {
					mBlanceBtn.setTextColor(Color.GREEN);
				}
			} else if (type == 1) {
				mClearBtn.setTextColor(Color.WHITE);
				mBlanceBtn.setTextColor(Color.GREEN);
				mFluentBtn.setTextColor(Color.WHITE);
			} else if (type == 0) {
				mClearBtn.setTextColor(Color.GREEN);
				mBlanceBtn.setTextColor(Color.WHITE);
				mFluentBtn.setTextColor(Color.WHITE);
			} else {
				mClearBtn.setTextColor(Color.WHITE);
				mBlanceBtn.setTextColor(Color.WHITE);
				mFluentBtn.setTextColor(Color.WHITE);
			}
		}

		public PopupWindow getPopupWindow() {
			return popupWindow;
		}

		public void hideWindow() {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
		}

		/**
		 * Shown above the anchor and centred. The x offset is half the width difference; the y
		 * offset is minus (anchor height + popup height + 10). For an anchor 120 x 40 and a popup
		 * 80 x 50, x = 20 and y = -100, so the popup ends 10 px above the anchor.
		 */
		public void showWindow(View anchor) {

			int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			mViewRecordLayout.measure(w, h);

			leftMargin = (anchor.getMeasuredWidth() - mViewRecordLayout.getMeasuredWidth()) / 2;
			topMargin = (anchor.getMeasuredHeight() + mViewRecordLayout.getMeasuredHeight() + 10) * -1;

			popupWindow.showAsDropDown(anchor, leftMargin, topMargin);
		}
	}

	/**
	 * number of views per page for a device with the given channel count
	 */
	private int getPageViews(int channelByDevice) {
		// Rounds up to the next supported grid: 4 or fewer channels (negatives included) give 4,
		// 5-6 give 6, 7-8 give 8, 9 gives 9, and 10 or more give 16.
		int viewCount = 4;
		if (channelByDevice < 0 || channelByDevice <= 4) {
			viewCount = 4;
		} else if (4 < channelByDevice && channelByDevice <= 6) {
			viewCount = 6;
		} else if (6 < channelByDevice && channelByDevice <= 8) {
			viewCount = 8;
		} else if (8 < channelByDevice && channelByDevice <= 9) {
			viewCount = 9;
		} else if (9 < channelByDevice) {
			viewCount = 16;
		}
		return viewCount;
	}

	/**
	 * Serves the MultiViewLayout pages to the pager, keeping every page attached because the
	 * offscreen limit equals the page count. Construction creates pages pages that share the grid
	 * adapter, drag listener, handler and liveMiniViewList, recorded in both its own list and
	 * pageViews.
	 */
	class LiveViewPageAdapter extends PagerAdapter implements IconPagerAdapter {

		private List<MultiViewLayout> list = new ArrayList<MultiViewLayout>();

		public LiveViewPageAdapter(LiveActivity activity) {
			liveViewPager.setOffscreenPageLimit(pages);
			for (int i = 0; i < pages; i++) {
				MultiViewLayout multiView = new MultiViewLayout(LiveActivity.this, i, showViews, liveMiniViewList);
				multiView.setAdapter(dragGridViewAdapter);
				multiView.setOnDragMultiViewListener(onDragMultiViewListener);
				multiView.setmHandler(mLiveHandler);
				pageViews.add(multiView);
				list.add(multiView);
			}
		}

		@Override
		public int getCount() {
			return pages;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Pages are reused, never created here; the same instance is returned so
			// isViewFromObject matches it.
			View view = list.get(position);
			VideoViewPager viewPager = (VideoViewPager) container;
			viewPager.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// After resetViewPage shrinks the list, positions past its end are left alone.
			if (position < list.size()) {
				VideoViewPager viewPager = (VideoViewPager) container;
				viewPager.removeView(list.get(position));
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		public void setCount(int count) {
			pages = count;
		}

		@Override
		public int getIconResId(int index) {
			return ICONS[index % ICONS.length];
		}

		/**
		 * Every indicator page uses the same icon; getIconResId wraps the index over these 8
		 * entries.
		 */
		public final int[] ICONS = new int[] { R.drawable.perm_view_page, R.drawable.perm_view_page,
				R.drawable.perm_view_page, R.drawable.perm_view_page, R.drawable.perm_view_page,
				R.drawable.perm_view_page, R.drawable.perm_view_page, R.drawable.perm_view_page, };

		/**
		 * Reflows the first pages existing pages to mode views each and rebuilds the list; setting
		 * the adapter again makes the pager rebuild its items. pages must already hold the new
		 * count and cannot exceed the number of pages built at construction.
		 */
		public void resetViewPage(int mode) {
			removeAllViewsInMultiViewLayout();
			list.clear();
			for (int i = 0; i < pages; i++) {
				pageViews.get(i).resizeDragItem(mode);
				list.add(pageViews.get(i));
			}
			liveViewPager.setAdapter(this);
			this.notifyDataSetChanged();
			liveViewPager.setOffscreenPageLimit(pages);
		}

	}

	/**
	 * Empties the children of every page except the first.
	 */
	private void removeAllViewsInMultiViewLayout() {
		int size = pageViews.size();
		for (int i = 1; i < size; i++) {
			MultiViewLayout pageView = pageViews.get(i);
			pageView.removeAllViews();
		}
	}

	/**
	 * itemPositionClick receives a page position. It recomputes the selected slot from the shown
	 * page, then repaints the selection and channel label. If the slot changed, audio moves from
	 * the old slot (liveMute -1, muted) to the new one (0, unmuted), and the stop icons are
	 * refreshed.
	 */
	MultiViewLayout.OnDragMultiViewListener onDragMultiViewListener = new MultiViewLayout.OnDragMultiViewListener() {
		@Override
		public void itemPositionClick(int position) {
			oldCurrPosition = currPosition;
			focusView = position;
			int currentItem = liveViewPager.getCurrentItem();
			MultiViewLayout currentMultiViewLayout = pageViews.get(currentItem);
			currPageIndex = currentMultiViewLayout.getCurrPageIndex();
			currPosition = currPageIndex + position;
			setSelectedVideoViewsBGColor();
			setChannelMsg(currPosition);

			if (oldCurrPosition != currPosition) {
				LiveMiniView miniView = liveMiniViewList.get(oldCurrPosition);
				if (miniView.isUsed() && miniView.isPlayed()) {
					scDevice.liveMute(miniView.getDvrId(), miniView.getChannel(), -1);
					miniView.setMute(true);
				}
				miniView = liveMiniViewList.get(currPosition);
				if (miniView.isUsed()) {
					scDevice.liveMute(miniView.getDvrId(), miniView.getChannel(), 0);
					miniView.setMute(false);
				}
				if (!miniView.isUsed() && miniView.isPlayed()) {
					liveplayStopBtn.setBackgroundResource(R.drawable.livestopbtn_replay);
				} else {
					liveplayStopBtn.setBackgroundResource(R.drawable.livestopbtn);
				}
				if (checkAllVideoViewIsUsed()) {
					liveplayStopAllBtn.setBackgroundResource(R.drawable.livestopallbtn);
				} else {
					if (checkAllVideoViewIsPlayed()) {
						liveplayStopAllBtn.setBackgroundResource(R.drawable.livestopallbtn_replay);
					} else {
						liveplayStopAllBtn.setBackgroundResource(R.drawable.livestopallbtn);
					}
				}
			}
		}

		@Override
		public void itemsCountChange(int count) {
			// Overwrites the selected slot index with the given count.
			currPosition = count;
		}
	};

	private void restoreRecordMenuState() {
		if (mPlaySnapshotPopupWindow != null) {
			mPlaySnapshotPopupWindow.hideWindow();
		}
	}

	private void restorePlayTypeMenuState() {
		if (mPlayTypePopupWindow != null) {
			mPlayTypePopupWindow.hideWindow();
		}
	}

	private void restoreSnapshotMenuState() {
		if (mPlayRecordPopupWindow != null) {
			mPlayRecordPopupWindow.hideWindow();
		}
	}

	/**
	 * Stops and unbinds every used slot among the first totalViews whose device has this relay id,
	 * compared ignoring case.
	 */
	private void stopLivePlay(String ddnsid) {
		if (scDevice != null) {
			int totalViewsSize = totalViews;
			for (int index = 0; index < totalViewsSize; index++) {
				LiveMiniView miniView = liveMiniViewList.get(index);
				boolean flag = miniView.isUsed();
				if (!flag) {
					continue;
				}
				int viewAnchorPoint = index;
				if (ddnsid.equalsIgnoreCase(miniView.getDev().getDdnsid())) {
					stopLivePlay(viewAnchorPoint, true, currPageIndex);
				}
			}
		}
	}

	/**
	 * Starts progress on views: a positive index covers the first showViews grid items, otherwise
	 * only the given slot, which is ignored outside 0..35.
	 */
	private void startLiveAnim(int viewAnchorPoint, int index) {
		if (index > 0) {
			for (int i = 0; i < showViews; i++) {
				((VideoViewerLayout) dragGridViewAdapter.getItem(i)).pushVideoViewerProgress();
			}
		} else {
			if (viewAnchorPoint >= 0 && viewAnchorPoint < MAX_MINIVIEW_COUNT) {
				((VideoViewerLayout) dragGridViewAdapter.getItem(viewAnchorPoint)).pushVideoViewerProgress();
			}
		}
	}

	/**
	 * Ends progress and hides PTZ arrows: len > 0 covers slots 0..len-1, otherwise only slot
	 * position.
	 */
	private void removeLiveAnimAndView(int position, int len) {
		if (len > 0) {
			for (int index = 0; index < len; index++) {
				LiveMiniView miniView = liveMiniViewList.get(index);
				VideoViewerLayout videoViewerLayout = (VideoViewerLayout) dragGridViewAdapter.getItem(index);
				videoViewerLayout.popVideoViewerProgress(miniView.getDvrId(), miniView.getChannel(), true, true);
				videoViewerLayout.hidePTZArrowTool();
			}
		} else {
			LiveMiniView miniView = liveMiniViewList.get(position);

			VideoViewerLayout videoViewerLayout = (VideoViewerLayout) dragGridViewAdapter.getItem(position);
			videoViewerLayout.popVideoViewerProgress(miniView.getDvrId(), miniView.getChannel(), true, true);
			videoViewerLayout.hidePTZArrowTool();
		}
	}

	/**
	 * True as soon as any slot is streaming (used).
	 */
	private boolean checkAllVideoViewIsUsed() {
		int size = liveMiniViewList.size();
		if (size > 0) {
			for (int index = 0; index < size; index++) {
				LiveMiniView miniView = liveMiniViewList.get(index);
				boolean flag = miniView.isUsed();
				if (flag) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True as soon as any slot is still bound as played, whether streaming or not.
	 */
	private boolean checkAllVideoViewIsPlayed() {
		int size = liveMiniViewList.size();
		if (size > 0) {
			for (int index = 0; index < size; index++) {
				LiveMiniView miniView = liveMiniViewList.get(index);
				boolean flag = miniView.isPlayed();
				if (flag) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * index of the view bound to the given device and channel, or -1
	 */
	public int getRenderView(int dvrId, int channel) {
		// The first match in slot order wins.
		int size = liveMiniViewList.size();
		for (int index = 0; index < size; index++) {
			LiveMiniView miniView = liveMiniViewList.get(index);
			if (miniView.getChannel() == channel && miniView.getDvrId() == dvrId) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Redraw request for a stream. It is drawn only while the activity is live, the slot is on the
	 * shown page and the slot is still streaming.
	 */
	public void startRender(int dvrid, int channel) {
		if (isOnLive) {
			int viewAnchorPoint = getRenderView(dvrid, channel);
			if (viewAnchorPoint != -1&& viewAnchorPoint >= (currPageIndex)&& viewAnchorPoint < (currPageIndex + showViews)) {
				LiveMiniView miniView = liveMiniViewList.get(viewAnchorPoint);
				if (miniView.isUsed()) {
					VideoViewerLayout videoViewerLayout = (VideoViewerLayout) dragGridViewAdapter.getItem(viewAnchorPoint);
					videoViewerLayout.videoViewerDraw();
				}
			}
		}
	}

	/**
	 * A position in 0..showViews-1 saves one view. Any other value, such as showViews from the all
	 * button, saves every used view on the shown page in a background thread. Unmountable,
	 * unmounted, removed or shared storage shows a toast instead.
	 */
	private void saveSnapshot(int position) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTABLE)
				|| Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED)
				|| Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)
				|| Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)) {
			showToast(R.string.nostorage);
		} else {
			DBhelper dBhelper = DBhelper.getInstance(this);
			final SQLiteDatabase sqlDB = dBhelper.getSqlDB();

			if (position >= 0 && position < showViews) { // only one
				LiveMiniView miniView = liveMiniViewList.get(currPageIndex + position);

				// A single capture uses mode 0 and writes an images row, channel 1-based, only
				// when the native call returns above 0.
				if (miniView.isUsed() && scDevice != null) {
					String mediaFileName = AppUtil.getMediaFileName("IMAGE", "");
					int result = SCDevice.snapshot(miniView.getDev().getDvrId(), miniView.getChannel(),
							ApplicationAttr.getSnapshotImageDir() + mediaFileName, 0);

					if (result > 0) {
						String sql = "insert into images values(null, '"
								+ AppUtil.sqliteEscape(miniView.getDev().getDeviceName()) + "', '"
								+ (miniView.getChannel() + 1) + "', '" + mediaFileName + "')";
						sqlDB.execSQL(sql);
						dBhelper.close();
						Toast.makeText(this, getString(R.string.snapshot_done), Toast.LENGTH_SHORT).show();
					}
				}
			} else { // all
				if (!isOnSnapShotAll) {
					// do SnapShot all being
					new Thread() {
						@Override
						public void run() {
							isOnSnapShotAll = true;
							int result = 0;
							SCDevice.snapshotCapture();

							int cur = currPageIndex;
							int viewSize = showViews;
							int index = 0;
							// Used slots are packed into the front of infoList, and the remaining
							// entries keep gotPic false and are skipped. For example, with 4 views
							// and slots 1 and 3 used, entries 0 and 1 are filled.
							SnapshotInfo[] infoList = new SnapshotInfo[viewSize];
							for (int i = 0; i < viewSize; i++) {
								infoList[i] = new SnapshotInfo();
							}

							for (int position = cur; position < (cur + viewSize); position++) {
								LiveMiniView miniView = liveMiniViewList.get(position);
								if (miniView.isUsed() && scDevice != null) {
									infoList[index].dvrId = miniView.getDev().getDvrId();
									infoList[index].channel = miniView.getChannel();
									infoList[index].devName = miniView.getDev().getDeviceName();

									infoList[index].imagepath = AppUtil.getMediaFileName("IMAGE",
											String.valueOf(position));
									infoList[index].gotPic = true;
									index++;
								}
							}

							// store image to DB
							int lenCount = 0;
							// Each capture uses mode 1 between snapshotCapture and
							// releaseSnapshotCapture; the done toast is posted only if at least
							// one row was written.
							for (int i = 0; i < viewSize; i++) {
								if (infoList[i].gotPic) {
									result = SCDevice.snapshot(infoList[i].dvrId, infoList[i].channel,
											ApplicationAttr.getSnapshotImageDir() + infoList[i].imagepath, 1);
									if (result > 0) {
										String sql = "insert into images"
												+ " values(null, '"
												+ AppUtil.sqliteEscape(infoList[i].devName)
												+ "', '"
												+ (infoList[i].channel + 1) + "', '" + infoList[i].imagepath + "')";
										sqlDB.execSQL(sql);
										lenCount++;
									}
								}
							}

							// release resource
							SCDevice.releaseSnapshotCapture();
							isOnSnapShotAll = false;
							if (lenCount > 0) {
								mLiveHandler.sendEmptyMessage(Intents.ACTION_SNAPSHOT_ALL_FINISH);
							}
						}
					}.start();

					// The calling thread then sleeps 500 ms before returning.
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * stop all screen
	 */
	private void stopAllLivePlay(boolean changeViewState) {
		// Streams are stopped first, then progress is ended and arrows hidden on slots
		// 0..totalViews-1.
		stopAllLiveVideoViews(changeViewState);
		// stop all anim
		removeLiveAnimAndView(0, totalViews);
	}

	/**
	 * Clears every relay timer and ends any recording, then stops every used or loading slot. With
	 * changeViewState false, a slot keeps its device, channel and played flag for a later replay.
	 * With true it is fully unbound, its cached rights dropped, marked muted and reset to stream
	 * type 1.
	 */
	private void stopAllLiveVideoViews(boolean changeViewState) {
		if (msgText != null) {
			msgText.setText("");
		}
		stopAllRelayTimerTask();
		int size = liveMiniViewList.size();
		if (scDevice != null) {
			for (int index = 0; index < size; index++) {
				LiveMiniView miniView = liveMiniViewList.get(index);
				if (miniView.isUsed()) {
					if (miniView.isRecording()) {
						int viewAnchorPoint = miniView.getViewAnchorPoint();
						// The record button index is the page position, anchor minus page start.
						changeRecordState(viewAnchorPoint - currPageIndex, recordBtnList.get(viewAnchorPoint - currPageIndex), currPageIndex);
					}
				}
			}
			for (int index = 0; index < size; index++) {
				LiveMiniView miniView = liveMiniViewList.get(index);
				boolean flag = miniView.isLoading();
				boolean isUsed = miniView.isUsed();
				EyeHomeDevice dev = null;
				int dvrId = -1;
				int channel = -1;
				if (isUsed || flag) {
					dev = miniView.getDev();
					if (dev != null) {
						dvrId = dev.getDvrId();
						channel = miniView.getChannel();
						scDevice.liveStop(dvrId, channel);
					}
					miniView.setUsed(false);
				}
				// remove anim
				miniView.setLoading(false);
				if (changeViewState) {
					if (dev != null) {
						dev.setUsrRight(null);
					}
					miniView.setChannel(-1);
					miniView.setDev(null);
					miniView.setDvrId(-1);
					miniView.setPlayed(false);
					miniView.setMute(true);
					miniView.setStreamType(1);
				}
			}
		}
	}

	private void stopAllRelayTimerTask() {
		timerTaskManager.clearTimerTask();
	}

	/**
	 * For a device with login type 1 connected through P2P relay, schedules one stop task per
	 * relay id. The task runs after 10 * 60 * 1000 = 600000 ms (10 minutes) and posts
	 * ACTION_STOP_RELAY_VIDEO. A call while that id's task already exists does nothing; a toast
	 * notes the relay connection.
	 */
	private void startRelayTimerTask(EyeHomeDevice dev) {
		if (dev != null) {
			if (dev.getLoginType() == 1 && dev.getConnectStatus() == PlayInfo.NetTypeP2PRelay.getValue()) {
				boolean flag = timerTaskManager.isTimerTaskExist(dev.getDdnsid());
				if (flag) {
					return;
				}
				RalayStopTimerTask timerTask = new RalayStopTimerTask(dev.getDdnsid()) {
					@Override
					public void run() {
						String ddnsid = this.getDdnsid();
						Message msg = new Message();
						msg.what = Intents.ACTION_STOP_RELAY_VIDEO;
						Bundle data = new Bundle();
						data.putString("ddnsid", ddnsid);
						msg.setData(data);
						mLiveHandler.sendMessage(msg);
					}
				};
				relayStopTimer.schedule(timerTask, 10 * 60 * 1000);
				timerTaskManager.insertTimerTask(timerTask);
				Toast.makeText(this, R.string.relay_mode_connection, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Checks only slots 0..3 for a streaming slot with this channel and exactly this device name.
	 */
	public boolean getUsedDeviceChannel(String deviceName, int channel) {
		LiveMiniView miniView;
		boolean isUsed;
		int size = 4;
		for (int index = 0; index < size; index++) {
			miniView = liveMiniViewList.get(index);
			isUsed = miniView.isUsed();
			if (isUsed) {
				EyeHomeDevice dev = miniView.getDev();
				if (channel == miniView.getChannel() && deviceName.equals(dev.getDeviceName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Frees slot position before it is rebound. isScale true shows progress and leaves the slot
	 * loading and played, ready for a stream; false ends progress and clears both flags. A live
	 * stream is stopped (muted first if selected) and any recording ended. The relay timer is
	 * dropped when no other used slot shares the relay id, and channel, device and dvrId are
	 * cleared.
	 */
	private void stopPreVideoView(int position, int currPageSize,
			boolean isScale) {
		if (position == currPosition && msgText != null) {
			msgText.setText("");
		}
		VideoViewerLayout videoViewerLayout = (VideoViewerLayout) dragGridViewAdapter
				.getItem(position);
		videoViewerLayout.hidePTZArrowTool();
		LiveMiniView miniView = liveMiniViewList.get(position);
		if (isScale) {
			videoViewerLayout.pushVideoViewerProgress();
		} else {
			videoViewerLayout.popVideoViewerProgress(miniView.getDvrId(),
					miniView.getChannel(), true, true);
		}

		boolean isUsed = miniView.isUsed();
		boolean isLoading = miniView.isLoading();
		EyeHomeDevice dev = null;
		if (isUsed || isLoading) {
			if (scDevice != null) {
				dev = miniView.getDev();
				int dvrId = -1;
				if (dev != null) {
					dvrId = dev.getDvrId();
				}
				int channel = miniView.getChannel();
				if (miniView.isRecording()) {
					int viewAnchorPoint = miniView.getViewAnchorPoint();
					changeRecordState(viewAnchorPoint - currPageSize, recordBtnList.get(viewAnchorPoint - currPageSize), currPageSize);
				}
				if (currPosition == position) {
					scDevice.liveMute(dvrId, channel, -1);
				}
				scDevice.liveStop(dvrId, channel);
				if (dev != null && dev.isUseDDNSid()) {
					String ddnsid = dev.getDdnsid();
					int size = totalViews;
					int len = 0;
					for (int index = 0; index < size; index++) {
						LiveMiniView miniViewLoop = liveMiniViewList.get(index);
						isUsed = miniViewLoop.isUsed();
						if (!isUsed) {
							continue;
						}
						if (index == position) {
							continue;
						}
						EyeHomeDevice temp = miniViewLoop.getDev();
						if (!temp.isUseDDNSid()) {
							continue;
						}
						if (ddnsid.equalsIgnoreCase(temp.getDdnsid())) {
							len++;
						}
					}
					if (len == 0) {
						// no other view uses this ddnsid any more
						boolean flag = timerTaskManager.isTimerTaskExist(ddnsid);
						if (flag) {
							timerTaskManager.removeTimerTask(ddnsid);
						}
					}
				}
			}
		}

		// Cleared even when the slot was idle, so callers always get a blank slot.
		miniView.setUsed(false);
		if (isScale) {
			miniView.setLoading(true);
			miniView.setPlayed(true);
		} else {
			miniView.setLoading(false);
			miniView.setPlayed(false);
		}
		miniView.setChannel(-1);
		if (dev != null) {
			dev.setUsrRight(null);
		}
		miniView.setDev(null);
		miniView.setDvrId(-1);
		miniView.setStop(true);
	}

	/**
	 * change the background of the selected screen
	 */
	private void setSelectedVideoViewsBGColor() {
		// The old slot gets setBgColor(true) and the new one false; when both are the same slot it
		// ends with false.
		VideoViewerLayout videoViewerLayout = (VideoViewerLayout) dragGridViewAdapter.getItem(oldCurrPosition);
		videoViewerLayout.setBgColor(true);
		videoViewerLayout = (VideoViewerLayout) dragGridViewAdapter.getItem(currPosition);
		videoViewerLayout.setBgColor(false);
	}

	private boolean isOrientationLand() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isOrientationPort() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onBackPressed() {
		userQuit();
	}

	/**
	 * Routes landscape PTZ actions by view id; the cloud layout goes through the toolbar listener.
	 */
	public void onClickPass(View view) {
		if (view.getId() == R.id.cloudset_btn_layout_land) {
			PTZsetDialog();
		} else if (view.getId() == R.id.live_cloud_speex_layout_land) {
			PTZspeexDialog();
		} else if (view.getId() == R.id.liveplaycloud_layout_land) {
			toolBarBtnonClickListener.onClick(view);
		}
	}

	/**
	 * Handles rotation in place. It re-sets the same layout with or without full screen and
	 * rewires it for the orientation, moving the existing pager instead of recreating it or its
	 * streams.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (isOrientationPort()) {
			// turn off the window's full screen flag
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(R.layout.live);
			initPortView();
		}
		if (isOrientationLand()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(R.layout.live);
			initLandView();
		}
		// The new layout's PTZ buttons need their listeners once the tool has been set up.
		if (isPTZToolInit) {
			initCloudButton();
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Order matters. Slots come first, then the handler, devices and pages, which take the handler
	 * and slot list, then the orientation wiring, which attaches the pager. Last, a device name
	 * passed in the intent starts that device at once.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (isOrientationLand()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.live);
		// 36 slots, each anchored at its own index.
		for (int index = 0; index < MAX_MINIVIEW_COUNT; index++) {
			LiveMiniView liveMiniView = new LiveMiniView();
			liveMiniView.setViewAnchorPoint(index);
			liveMiniViewList.add(liveMiniView);
		}

		initHandler();
		initDevice();
		initPageView();
		if (isOrientationPort()) {
			initPortView();
		}
		if (isOrientationLand()) {
			initLandView();
		}
		isOnLive = true;
		isLiveToStop = true;
		mLiveVideoViewerManager = new LiveVideoViewerManager(mLiveHandler);
		isDeviceJumpToLivePlay();
	}

	/**
	 * With a non-empty name extra, clears saved state and simulates a picker result with
	 * resultCode 4, so that device's channels fill the grid from slot 0.
	 */
	private void isDeviceJumpToLivePlay() {
		Bundle data = this.getIntent().getExtras();
		if (data != null) {
			String deviceName = data.getString("name");
			if (deviceName != null && !deviceName.equalsIgnoreCase("")) {
				cleanSharedPreferences();
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("devicename", deviceName);
				bundle.putInt("channel", 0);
				intent.putExtras(bundle);
				onActivityResult(4, 4, intent);
			}
		}
	}

	/**
	 * Cancels pending relay tasks and empties pages and lists. It also clears mLiveHandler, so
	 * background code that checks it posts nothing more.
	 */
	@Override
	protected void onDestroy() {
		if (relayStopTimer != null) {
			relayStopTimer.cancel();
		}
		isOnLive = false;
		
		int pSize = pageViews.size();
		for (int index = 0; index < pSize; index++) {
			MultiViewLayout pageView = pageViews.get(index);
			pageView.removeAllViews();
		}
		pageViews.clear();
		liveMiniViewList.clear();
		snapshotList.clear();
		recordList.clear();
		recordBtnList.clear();
		isLiveToStop = false;
		mLiveHandler = null;
		super.onDestroy();
	}

	/**
	 * Registers the viewer manager if needed, sets the database path when none is set, and loads
	 * every stored device into the device manager, stopping there if there are none. When
	 * isLiveToStop is set, a thread waits 100 ms and then posts ACTION_RESTORE_DATA, so
	 * restoreLiveStatus runs on the UI thread.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!isRegister) {
			mDataUpdater.registerObserver(mLiveVideoViewerManager);
			isRegister = true;
		}
		if (ApplicationAttr.getEyehomedbdir() == null
				|| ApplicationAttr.getEyehomedbdir().equalsIgnoreCase("")) {
			AppUtil.initDBPath(this);
		}
		DBhelper dBhelper = DBhelper.getInstance(this);
		EyeHomeDevice[] allDevices = dBhelper.getAllDevices();
		if (allDevices == null) {
			dBhelper.close();
			return;
		}
		devManager.insertDevices(allDevices);
		if (isLiveToStop) {
			new Thread() {
				@Override
				public void run() {
					try {
						sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// onDestroy may have cleared mLiveHandler meanwhile.
					ProcessHandler handler = mLiveHandler;
					if (handler != null)
						handler.sendEmptyMessage(Intents.ACTION_RESTORE_DATA);
				}
			}.start();
		}
	}

	/**
	 * When isLiveToStop is set, the played slots are saved before they are stopped and unbound,
	 * since the stop clears the played flags getAllPlayedInfo reads. The observer is unregistered
	 * either way.
	 */
	@Override
	protected void onStop() {
		if (isLiveToStop) {
			saveLiveStatus();
			stopAllLivePlay(true);
			setAllVideoViewsToNormalScreen();
		}
		mDataUpdater.unRegisterObserver(mLiveVideoViewerManager);
		isRegister = false;
		super.onStop();
	}

	/**
	 * Returns every page that is zoomed to one view back to its normal grid.
	 */
	private void setAllVideoViewsToNormalScreen() {
		int size = pageViews.size();
		for (int i = 0; i < size; i++) {
			MultiViewLayout pageView = pageViews.get(i);
			if (pageView.isScaledToFull) {
				pageView.isScaledToFull = false;
				pageView.resizeDragItemByNormalScreen();
			}
		}
	}

	/**
	 * mark and show the mode of the view
	 */
	private void selectedModeAndRefreshViews(int mode) {
		// Mode change. It ends recordings among the first 32 slots, then recomputes pages; mode 9
		// gives ceil(32/9) = 4 pages and 36 slots. It resets to page one and, when shrinking,
		// stops played slots from index mode on. Played, not-stopped, idle slots below mode are
		// then replayed, and the record and snapshot rows are matched to the mode.
		int count = 32;
		setAllVideoViewsToNormalScreen();

		for (int index = 0; index < count; index++) {
			LiveMiniView miniView = liveMiniViewList.get(index);
			if (miniView.isRecording()) {
				if (!recordBtnList.isEmpty()) {
					// Skipped until the record popup has created its buttons.
					changeRecordState(miniView.getViewAnchorPoint() - currPageIndex, recordBtnList.get(miniView.getViewAnchorPoint() - currPageIndex), currPageIndex);
				}
			}
		}

		oldPage = 0;
		showViews = mode;
		pages = (int) Math.ceil((32.0F / mode));
		totalViews = pages * showViews;
		currPageIndex = 0;

		mLiveViewPageAdapter.resetViewPage(mode);
		mLiveViewPageAdapter.notifyDataSetChanged();
		mIndicator.notifyDataSetChanged();
		if (liveViewPager.getCurrentItem() != 0) {
			liveViewPager.setCurrentItem(0);
		}
		if (oldShowViews > mode) {
			for (int index = mode; index < totalViews; index++) {
				LiveMiniView miniView = liveMiniViewList.get(index);
				if (miniView.isPlayed()) {
					stopLivePlay(index, false, currPageIndex);
				}
			}
		}
		if (oldShowViews != mode) {
			for (int index = 0; index < mode; index++) {
				LiveMiniView miniView = liveMiniViewList.get(index);
				if (miniView.isStop()) {
					continue;
				}
				boolean isPlayed = miniView.isPlayed();
				boolean isUsed = miniView.isUsed();
				if (isPlayed && !isUsed) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("devicename", miniView.getDeviceName());
					bundle.putInt("channel", miniView.getChannel());
					bundle.putInt("view", index);
					intent.putExtras(bundle);
					onActivityResult(3, 2, intent);
				}
			}
		}
		oldShowViews = showViews;
		resetRecordTool(mode);
		resetSnapshotTool(mode);
	}

	/**
	 * Shows the snapshot rows a mode needs: 4 uses the first row, 6 or 8 two rows, 9 three and 16
	 * all four; other values leave rows as they are. Buttons below mode become visible and the
	 * rest invisible, keeping their space, so mode 6 shows 0..5 and hides 6..15.
	 */
	private void resetSnapshotTool(int mode) {

		if (mPlaySnapshotPopupWindow == null) {
			mPlaySnapshotPopupWindow = new PlaySnapshotPopupWindow(getApplicationContext());
		}

		if (mode == 4) {
			snapshotLayoutTwo.setVisibility(View.GONE);
			snapshotLayoutThree.setVisibility(View.GONE);
			snapshotLayoutFour.setVisibility(View.GONE);
		} else if (mode == 6 || mode == 8) {
			snapshotLayoutTwo.setVisibility(View.VISIBLE);
			snapshotLayoutThree.setVisibility(View.GONE);
			snapshotLayoutFour.setVisibility(View.GONE);
		} else if (mode == 9) {
			snapshotLayoutTwo.setVisibility(View.VISIBLE);
			snapshotLayoutThree.setVisibility(View.VISIBLE);
			snapshotLayoutFour.setVisibility(View.GONE);
		} else if (mode == 16) {
			snapshotLayoutTwo.setVisibility(View.VISIBLE);
			snapshotLayoutThree.setVisibility(View.VISIBLE);
			snapshotLayoutFour.setVisibility(View.VISIBLE);
		}

		for (int i = 0; i < mode; i++) {
			snapshotList.get(i).setVisibility(View.VISIBLE);
		}

		for (int i = mode; i < 16; i++) {
			snapshotList.get(i).setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Applies the same row and button rules as resetSnapshotTool to the record popup.
	 */
	private void resetRecordTool(int mode) {
		if (mPlayRecordPopupWindow == null) {
			mPlayRecordPopupWindow = new PlayRecordPopupWindow(getApplicationContext());
		}

		if (mode == 4) {
			recordLayoutTwo.setVisibility(View.GONE);
			recordLayoutThree.setVisibility(View.GONE);
			recordLayoutFour.setVisibility(View.GONE);
		} else if (mode == 6 || mode == 8) {
			recordLayoutTwo.setVisibility(View.VISIBLE);
			recordLayoutThree.setVisibility(View.GONE);
			recordLayoutFour.setVisibility(View.GONE);
		} else if (mode == 9) {
			recordLayoutTwo.setVisibility(View.VISIBLE);
			recordLayoutThree.setVisibility(View.VISIBLE);
			recordLayoutFour.setVisibility(View.GONE);
		} else if (mode == 16) {
			recordLayoutTwo.setVisibility(View.VISIBLE);
			recordLayoutThree.setVisibility(View.VISIBLE);
			recordLayoutFour.setVisibility(View.VISIBLE);
		}

		for (int i = 0; i < mode; i++) {
			recordList.get(i).setVisibility(View.VISIBLE);
		}

		for (int i = mode; i < 16; i++) {
			recordList.get(i).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * resize every page except the current one
	 * 
	 * @param isNext
	 *            true : full screen, false : normal screen
	 */
	private void showNextOrPreViewPager(boolean isNext) {

		int size = pages;
		for (int index = 0; index < size; index++) {
			// The shown page is currPageIndex / showViews, for example 8 / 4 = page 2, and is
			// skipped.
			if (index == (currPageIndex / showViews)) {
				continue;
			}
			MultiViewLayout multiViewLayout = pageViews.get(index);
			if (isNext) {
				multiViewLayout.resizeDragItemByFullScreen(false);
				multiViewLayout.isScaledToFull = true;
			} else {
				multiViewLayout.resizeDragItemByNormalScreen();
				multiViewLayout.isScaledToFull = false;
			}
		}
	}

	/**
	 * Passes the scrolling flag to every page.
	 */
	public void setAllViewPageScrolling(boolean flag) {
		int size = pageViews.size();
		for (int index = 0; index < size; index++) {
			MultiViewLayout multiViewLayout = pageViews.get(index);
			multiViewLayout.setViewPageScrolling(flag);
		}
	}

	/** restore  play video**/
	private void restoreLiveStatus() {
		// Saved entries look like "2:Cam:true:5;", written by getAllPlayedInfo: channel, device
		// name (URL-encoded, so it holds no ':' or ';'), played flag and absolute view index.
		// Fields are read by position after splitting on ';' and ':'.
		SharedPreferences preferences = getSharedPreferences("live",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		String dataList = preferences.getString("datalist", "").trim();
		if (!"".equals(dataList)) {
			String[] temp = dataList.split(";");
			int len = temp.length;
			if (len > 0) {
				// Layout values are restored only when the saved list is non-empty, and totalViews
				// is rebuilt from showViews and pages.
				currPosition = preferences.getInt("currPosition", 0);
				showViews = preferences.getInt("showViews", 4);
				focusView = preferences.getInt("focusView", 0);
				pages = preferences.getInt("pages", 8);
				totalViews = showViews * pages;

				// Pages are reflowed only if the saved mode differs from the current one.
				if (oldShowViews != showViews) {
					mLiveViewPageAdapter.resetViewPage(showViews);
				}
				mIndicator.notifyDataSetChanged();
				oldShowViews = showViews;
				int currpage = preferences.getInt("currPage", 0);
				oldPage = currpage;
				MultiViewLayout multiViewLayout = pageViews
						.get(currpage);
				liveViewPager.setCurrentItem(currpage);
				currPageIndex = multiViewLayout.getCurrPageIndex();
				// Every saved slot gets its channel, name and played flag back. playVideo starts
				// only those on the restored page; the rest wait for their page to be shown.
				for (String data : temp) {
					String[] userData = data.split(":");
					LiveMiniView miniView = liveMiniViewList.get(Integer
							.valueOf(userData[3]));
					miniView.setChannel(Integer.valueOf(userData[0]));
					miniView.setDeviceName(Uri.decode(userData[1]));
					miniView.setPlayed(Boolean.valueOf(userData[2]));
					miniView.setPosition(Integer.valueOf(userData[3]));
					miniView.setStop(false);
					playVideo(miniView.getDeviceName(), miniView.getChannel(),
							miniView.getPosition() - currPageIndex);
				}
			}
		}
		// Saved state is cleared after every restore attempt, so it is applied at most once.
		editor.clear();
		editor.commit();
	}

	/**
	 * Saves only when some slot streams and some slot is played. It stores the played list plus
	 * the selection, mode, page count and shown page under the "live" preferences.
	 */
	private void saveLiveStatus() {
		if (checkAllVideoViewIsUsed()) {
			String playedInfo = getAllPlayedInfo();
			if (!playedInfo.equalsIgnoreCase("")) {
				SharedPreferences.Editor editor = getSharedPreferences("live", MODE_PRIVATE)
						.edit();
				editor.putString("datalist", playedInfo);
				editor.putInt("currPosition", currPosition);
				editor.putInt("showViews", showViews);
				editor.putInt("focusView", focusView);
				editor.putInt("pages", pages);
				editor.putInt("currPage", liveViewPager.getCurrentItem());
				editor.commit();
			}
		}
	}

	private void cleanSharedPreferences() {
		SharedPreferences.Editor editor = getSharedPreferences("live",
				MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * Writes one channel:encodedName:true:index; entry per played slot, in slot order; the flag is
	 * always true because only played slots are written. The result is empty when none are played.
	 */
	private String getAllPlayedInfo() {
		int size = liveMiniViewList.size();
		StringBuffer buffer = new StringBuffer();
		for (int index = 0; index < size; index++) {
			LiveMiniView miniView = liveMiniViewList.get(index);
			boolean isPlayed = miniView.isPlayed();
			if (isPlayed) {
				buffer.append(miniView.getChannel() + ":");
				buffer.append(Uri.encode(miniView.getDeviceName()) + ":");
				buffer.append(miniView.isPlayed() + ":");
				buffer.append(index + ";");
			}
		}
		return buffer.toString().trim();
	}

	/**
	 * Same format for slots that stream, are not stopped and are played, so the flag field is
	 * always false.
	 */
	private String getAllStopInfo() {
		int size = liveMiniViewList.size();
		StringBuffer buffer = new StringBuffer();
		for (int index = 0; index < size; index++) {
			LiveMiniView miniView = liveMiniViewList.get(index);
			boolean isUsed = miniView.isUsed();
			boolean isStop = miniView.isStop();
			boolean isPlayed = miniView.isPlayed();
			if (isUsed && !isStop && isPlayed) {
				buffer.append(miniView.getChannel() + ":");
				buffer.append(Uri.encode(miniView.getDeviceName()) + ":");
				buffer.append(miniView.isStop() + ":");
				buffer.append(index + ";");
			}
		}
		return buffer.toString().trim();
	}

	/**
	 * Changes the label only when the given slot is the selected one. A streaming slot shows
	 * "name-Channel N" with N = channel + 1, and an idle one is blanked. A slot with no device
	 * blanks it, while a device with an empty name leaves it as it was. The label is made visible
	 * unless the PTZ tool is up.
	 */
	private void setChannelMsg(int currPosition) {
		if (currPosition >= 0 && currPosition <= totalViews) {
			LiveMiniView miniView = liveMiniViewList.get(currPosition);
			if (miniView.getDev() == null) {
				if (currPosition == this.currPosition) {
					if (msgText != null)
						msgText.setText("");
				}
				return;
			}
			String name = miniView.getDev().getDeviceName();
			if (name == null || name.equals("")) {
				return;
			}
			if (currPosition == this.currPosition) {
				if (miniView.isUsed()) {
					StringBuffer buffer = new StringBuffer();
					buffer.append(name
							+ "-"
							+ getString(R.string.channel)
							+ " "
							+ (miniView.getChannel() + 1));
					if (msgText != null)
						msgText.setText(buffer);
					if (!isShowPTZTool && msgText != null) {
						msgText.setVisibility(View.VISIBLE);
					}
				} else {
					if (msgText != null) {
						msgText.setText("");
					}
				}
			}
		}
	}

	/**
	 * Only the slot index is used.
	 */
	private void setCurrentView(int page, int position, int currPosition) {
		setChannelMsg(currPosition);
	}

	/**
	 * stop playing the video
	 * 
	 * @param viewAnchorPoint
	 *            : index of the view
	 * @param changeViewState
	 *            : also clear the view's channel and device
	 * @param currPageSize
	 *            : index of the first view on the page
	 */
	private void stopLivePlay(int viewAnchorPoint, boolean changeViewState,
			int currPageSize) {
		if (viewAnchorPoint == currPosition) {
			if (msgText != null) {
				msgText.setText("");
			}
		}
		LiveMiniView miniView = liveMiniViewList.get(viewAnchorPoint);
		boolean isUsed = miniView.isUsed();
		boolean isLoading = miniView.isLoading();
		EyeHomeDevice dev = null;
		// For a used or loading slot, the stream is stopped, any recording ended, the slot marked
		// muted and reset to stream type 1, and progress ended. Its relay timer is dropped when no
		// other used slot shares the relay id.
		if (isUsed || isLoading) {
			if (scDevice != null) {
				dev = miniView.getDev();
				int dvrId = dev.getDvrId();
				int channel = miniView.getChannel();
				if (miniView.isRecording()) {
					int annchorPoint = miniView.getViewAnchorPoint();
					changeRecordState(annchorPoint - currPageSize, recordBtnList.get(annchorPoint - currPageSize), currPageSize);
				}
				scDevice.liveStop(dvrId, channel);
				miniView.setMute(true);
				miniView.setStreamType(1);
				removeLiveAnimAndView(viewAnchorPoint, 0);
				if (dev.isUseDDNSid()) {
					String ddnsid = dev.getDdnsid();
					int size = totalViews;
					int len = 0;
					for (int index = 0; index < size; index++) {
						LiveMiniView miniViewLoop = liveMiniViewList.get(index);
						isUsed = miniViewLoop.isUsed();
						if (!isUsed) {
							continue;
						}
						if (index == viewAnchorPoint) {
							continue;
						}
						EyeHomeDevice temp = miniViewLoop.getDev();
						if (!temp.isUseDDNSid()) {
							continue;
						}
						if (ddnsid.equalsIgnoreCase(temp.getDdnsid())) {
							len++;
						}
					}
					if (len == 0) {
						// no other view uses this ddnsid any more
						boolean flag = timerTaskManager
								.isTimerTaskExist(ddnsid);
						if (flag) {
							timerTaskManager.removeTimerTask(ddnsid);
						}
					}
				}
				miniView.setUsed(false);
				miniView.setLoading(false);
				if (changeViewState) {
					miniView.setChannel(-1);
					dev.setUsrRight(null);
					miniView.setDev(null);
					miniView.setDvrId(-1);
					miniView.setPlayed(false);
				}
			}
		}
		// changeViewState also unbinds an idle slot, so a played but stopped slot loses its
		// channel as well.
		if (changeViewState) {
			dev = miniView.getDev();
			miniView.setUsed(false);
			miniView.setChannel(-1);
			if (dev != null) {
				dev.setUsrRight(null);
			}
			miniView.setDev(null);
			miniView.setDvrId(-1);
			miniView.setPlayed(false);
		}

		// Stopping any slot also closes an open portrait PTZ bar.
		if (isOrientationPort()) {
			if (isShowPTZTool) {
				if (cloudLayout != null) {
					cloudLayout.setVisibility(View.GONE);
				}
				if (msgText != null) {
					msgText.setVisibility(View.VISIBLE);
				}
				isShowPTZTool = false;
			}
		}
	}

	/**
	 * Replays a channel into page position view through onActivityResult(3, 2), which uses the
	 * default stream type 2; positions outside 0..showViews-1 are ignored.
	 */
	private void playVideo(String deviceName, int channel, int view) {
		if (view >= 0 && view < showViews) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("devicename", deviceName);
			bundle.putInt("channel", channel);
			bundle.putInt("view", view);
			intent.putExtras(bundle);
			onActivityResult(3, 2, intent);
		}
	}

	/**
	 * Binds a slot to a device channel. It frees the slot, optionally stops another slot already
	 * showing the channel, then records channel, name, played and not-stopped. The device is
	 * looked up by name and handed to handleLiveStart.
	 */
	private void playVideoAfterStopPreVideo(int renderView, int currPageSize,
			String deviceName, int channel, boolean isScale, boolean isCheck,
			int playType) {
		int position = renderView;
		stopPreVideoView(position, currPageSize, isScale);
		if (isCheck) {
			checkAndStopSameVideoView(deviceName, channel);
		}
		LiveMiniView miniView = liveMiniViewList.get(position);
		miniView.setChannel(channel);
		miniView.setDeviceName(deviceName);
		miniView.setPlayed(true);
		miniView.setStop(false);
		EyeHomeDevice dev = devManager
				.getCertainDevice(-1, deviceName);
		handleLiveStart(dev, channel, position, isScale, playType);
	}

	/**
	 * Stops and frees the first slot matching the channel and the name, ignoring case. The target
	 * slot was set to channel -1 just before, so it cannot match itself.
	 */
	private void checkAndStopSameVideoView(String deviceName, int channel) {
		int size = liveMiniViewList.size();
		for (int index = 0; index < size; index++) {
			LiveMiniView miniView = liveMiniViewList.get(index);
			if (miniView.getChannel() == channel
					&& miniView.getDeviceName().equalsIgnoreCase(deviceName)) {
				stopPreVideoView(index, currPageIndex, false);
				break;
			}
		}

	}

	/**
	 * Fetches the user's rights once per device and caches them; if the fetch fails, the slot is
	 * left unused. A freshly fetched zero preview right, or a channel missing from the preview
	 * mask, hides the view and toasts. With isScale the slot goes used, its surface is bound, the
	 * label set and the stream started with streamType, unmuted unless the slot is muted. Without
	 * it, only dvrId and device are stored.
	 */
	private void handleLiveStart(EyeHomeDevice dev, int channel, int position,
			boolean isScale, int streamType) {
		int dvrId = dev.getDvrId();
		LiveMiniView miniView = liveMiniViewList.get(position);
		UserRightParam userRight = dev.getUsrRight();
		if (userRight == null) {
			userRight = getUserRight(dev.getDvrId());
			if (userRight == null) {
				miniView.setLoading(false);
				miniView.setUsed(false);
				return;
			}
			dev.setUsrRight(userRight);
			if (userRight.UserPreview == 0) {
				toastHideVideoView(position);
				toastUserAuthorized();
				miniView.setLoading(false);
				miniView.setUsed(false);
				return;
			}
		}

		boolean flag = checkChannelAuthorized(dev.getUsrRight().PreviewChannel,channel);
		if (!flag) {
			toastHideVideoView(position);
			toastChannelAuthorized();
			miniView.setLoading(false);
			miniView.setUsed(false);
			return;
		}

		miniView.setDvrId(dvrId);
		miniView.setDev(dev);
		if (isScale) {
			miniView.setUsed(true);
			VideoViewerLayout videoViewerLayout = (VideoViewerLayout) dragGridViewAdapter.getItem(position);
			VideoViewer videoViewer = videoViewerLayout.getVideoViewer();
			videoViewer.showGLSurfaceView(false, true);
			videoViewer.setGLSurfaceView(dvrId, channel, true);
			setChannelMsg(position);
			scDevice.liveStart(dvrId, channel, streamType);
			miniView.setStreamType(streamType);
			if (!miniView.isMute()) {
				scDevice.liveMute(dvrId, channel, 0);
			}
		}
	}

	private void toastUserAuthorized() {
		if (mLiveHandler != null) {
			mLiveHandler.sendEmptyMessage(Intents.ACTION_USER_NO_RIGHT);
		}
	}

	/**
	 * Returns the filled rights when SCDevice reports 0 or more, otherwise null.
	 */
	private UserRightParam getUserRight(int dvrId) {
		UserRightParam userRight = null;
		if (scDevice != null) {
			UserRightParam temp = new UserRightParam();
			int result = scDevice.getUserRight(dvrId, temp);
			if (result >= 0) {
				userRight = temp;
			}
		}
		return userRight;
	}

	/**
	 * Posts ACTION_HIDE_VIDEO_VIEW with the slot in arg1, so the view's progress ends on the UI
	 * thread.
	 */
	private void toastHideVideoView(int view) {
		Message msg = new Message();
		msg.what = Intents.ACTION_HIDE_VIDEO_VIEW;
		msg.arg1 = view;
		if (mLiveHandler != null) {
			mLiveHandler.sendMessage(msg);
		}
	}

	/**
	 * Makes streams follow the shown page. When a swipe settles on a new page, the old page's
	 * streams stop but keep their bindings, and the new page's played, not-stopped slots are
	 * replayed.
	 */
	class LivePageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int selectedPage) {
			MultiViewLayout pageView = pageViews.get(selectedPage);
			// Marks the selected page with 1, the value checked on the old page once the swipe
			// settles, and lays out the following page again.
			pageView.mNextView = 1;
			if (selectedPage + 1 < pageViews.size()) {
				pageViews.get(selectedPage + 1).requestLayout();
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Every state change marks the shown page as scrolling until the pager goes idle.
			int currentItem = liveViewPager.getCurrentItem();
			MultiViewLayout currentMultiViewLayout = pageViews.get(currentItem);
			currentMultiViewLayout.setViewPageScrolling(true);

			if (ViewPager.SCROLL_STATE_SETTLING == state) {
				currentMultiViewLayout.requestLayout();
			}

			if (state == ViewPager.SCROLL_STATE_IDLE) {
				currentMultiViewLayout.setViewPageScrolling(false);
				currPageIndex = currentMultiViewLayout.getCurrPageIndex();
				// The stop and replay run only when the settled page differs from the last one.
				if (oldPage != currentItem) {
					MultiViewLayout oldMultiViewLayout = pageViews.get(oldPage);
					// If the old page was not marked 1 and the new page is zoomed to one view, the
					// new page selects a view: the last position when the old mark is 0, otherwise
					// position 0.
					if (oldMultiViewLayout.mNextView != 1
							&& currentMultiViewLayout.isScaledToFull) {
						int itemPosition = 0;
						if (oldMultiViewLayout.mNextView == 0) {
							itemPosition = showViews - 1;
						}
						currentMultiViewLayout.videoViewClick(itemPosition);
						currentMultiViewLayout.setViewPagerCurrentItem(itemPosition);
					}
					for (int i = 0; i < showViews; i++) {
						// Old-page slots are oldPage * showViews + i; page 2 in 4-view mode covers
						// slots 8..11.
						int viewAnchorPoint = i + oldPage * showViews;
						LiveMiniView miniView = liveMiniViewList.get(viewAnchorPoint);
						VideoViewerLayout videoViewerLayout = oldMultiViewLayout.obtainView(viewAnchorPoint);
						if (miniView.isPlayed()) {
							stopLivePlay(viewAnchorPoint, false, oldPage * showViews);
						}
						videoViewerLayout.hidePTZArrowTool();
					}
					for (int i = 0; i < showViews; i++) {
						int index = currPageIndex + i;
						LiveMiniView currMiniView = liveMiniViewList.get(index);
						boolean isStop = currMiniView.isStop();
						boolean isPlayed = currMiniView.isPlayed();
						if (!isStop && isPlayed) {
							// in order to display something at once on the
							// screen that last viewpager switched to current
							// viewpager, call onActivityResult()
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("devicename", currMiniView.getDeviceName());
							bundle.putInt("channel", currMiniView.getChannel());
							bundle.putInt("view", i);
							intent.putExtras(bundle);
							onActivityResult(3, 2, intent);
						}
					}
				}
				oldPage = currentItem;
			}
		}

	}

}
