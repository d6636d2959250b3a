/*
 * Plays back a recorded video file through SCMediaPlayer onto an OpenGL view, with slow, fast,
 * pause, single-step, sound, snapshot and seek controls in a portrait and a landscape layout.
 * onCreate builds the layout for the current orientation, creates the player and starts playback.
 * Results come back as Handler messages on the main thread: success reads the recording's time
 * range to size the seek bar, and failure or end of media stops playback. Between onResume and
 * onStop, two background threads share the seek fields with the seek bar listener: one polls the
 * player position every 200 ms and posts progress, and the other clears pending seek state every
 * 1.5 s. Orientation changes rebuild the views without touching the player, and saved state is
 * copied onto the new widgets.
 */
package com.dallatia.rxcam.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.media.SCMediaPlayer;
import com.dallatia.rxcam.network.PlayInfo;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.util.AppUtil;
import com.dallatia.rxcam.util.CrashHandler;
import com.dallatia.rxcam.util.DataObserver;
import com.dallatia.rxcam.viewidget.DataUpdater;
import com.dallatia.rxcam.viewidget.OpenGLSurfaceView;

import java.lang.ref.WeakReference;

public class VideoPlayActivity extends Activity implements DataObserver
{
    private static final String TAG = VideoPlayActivity.class.getSimpleName();

    /* 页面消息 */
    private static final int MSG_PLAY_SUCCESS = 401;

    private static final int MSG_PLAY_FAIL = 402;

    private static final int MSG_PROGRESS_SEEK = 403;

    private static final int MSG_MEDIA_END = 404;

    /**
     * A landscape touch whose horizontal movement, in MotionEvent.getX units, is below this counts
     * as a tap that toggles the control menu.
     */
    private final int FLING_MIN_DISTANCE = 5;

    /**
     * X position of the last ACTION_DOWN, compared with the ACTION_UP position in
     * dispatchTouchEvent.
     */
    private float rawX;

    /* 视频播放器对象 */
    private SCMediaPlayer scMediaPlayer = null;

    /* 重写view最好不要用静态方式，否则多界面有可能会导致数据混乱 */
    public OpenGLSurfaceView mGLView;

    /**
     * The player is given this shared updater in initDevice, and this activity registers with it
     * as an observer from onResume to onStop, so initDevice must set it before onResume runs.
     */
    private DataUpdater mDataUpdater;

    /*播放时用的控件*/
    private LinearLayout glViewLinearLayout_port, glViewLinearLayout_land;

    private LinearLayout playfast_btn_layout, playpause_btn_layout,
            playslow_btn_layout, playplay_btn_layout, snapshot_btn_layout,
            playstep_btn_layout, playfast_btn_layout_land,
            playpause_btn_layout_land, playslow_btn_layout_land,
            playplay_btn_layout_land, snapshot_btn_layout_land,
            playstep_btn_layout_land;

    private SeekBar localPlaySeekbar_port, localPlaySeekbar_land;

    private ImageButton sound_btn, sound_btn_land;

    private TextView progressTimeText_port, durationText_port;

    private TextView progressTimeText_land, durationText_land;

    /* 两个播放按钮 */
    private ImageView localplayplay, localplayplay_land;

    private TextView localplay_state, localplay_state_text_land;

    private LinearLayout.LayoutParams layoutParams;

    private RelativeLayout videoPlay_menu_layout_land;

    private LinearLayout videoPlay_menu_layout_seekbar_land,
            videoPlay_menu_layout_bottom_land;

    /* 播放按钮状态 */
    private final boolean PLAY = true;

    private final boolean NotPlay = false;

    /* 播放按钮状态 */
    private final boolean STOP = true;

    /* 是否正在快放*/
    private boolean isPlayingFF = false;

    /* 播放按钮 */
    private PlayButtonManager playBtnManager;

    /* 音频是否打开 */
    private boolean AudioIsOpen = false;

    /**
     * currTime is the seek target in the player's range units, set when a drag ends, and is 0 when
     * no seek is pending. oldTime is the sampled player time when the drag began. oldTimestamp is
     * the polling thread's previous sample.
     */
    private long currTime, oldTime, oldTimestamp;

    /**
     * True while the user holds the seek bar, so the polling thread does not move the thumb under
     * their finger.
     */
    private boolean isDraging = false;

    /**
     * Stop flag for both polling threads, which loop while it is false; onResume clears it and
     * starts them, and onStop sets it.
     */
    private boolean isClose = true;

    /**
     * Last status text shown, kept so restoreOrientChangeStates can put it onto the rebuilt
     * layout.
     */
    private String playStateText;

    /* 播放时间参数 */
    private String mMediaDurationText = "00:00:00";

    /**
     * Recording length in the milliseconds formatTime reads, set by processPlaySuccess.
     */
    private int mMediaDuration;

    /**
     * Seek bar progress as last set by the user or by refreshSeekBar, restored onto the new seek
     * bar after rotation.
     */
    private int userDragProgress = 0;

    /**
     * Difference between the last two progress values; its sign picks the seek-target test in the
     * polling thread. It is reset to 0 after a progress update is posted, and every 1.5 s.
     */
    private int seekFlag = 0;

    /**
     * Index into playSpeeds; 4 selects the entry 1, normal speed.
     */
    private int playSpeedIndex = 4;

    /**
     * Milliseconds per seek bar step, the duration spread over 10000 steps: a 600000 ms recording
     * gives 60. It stays 0 until playback succeeds, and refreshSeekBar moves no thumb while it is
     * 0.
     */
    private float seekrate;

    /* 录像名称 */
    private String videoPath = "";

    /**
     * Taken from the intent; used in the header title and in snapshot rows.
     */
    private String devName = "", chnum = "";

    /* 播放速度数组 */
    private int[] playSpeeds = { -16, -8, -4, -2, 1, 2, 4, 8, 16 };

    /**
     * Created in onCreate with the no-argument Handler constructor, so messages are handled on the
     * main thread's looper; cleared in onDestroy.
     */
    private static Handler mHandler = null;

    /* 播放按钮状态管理 */
    class PlayButtonManager
    {
        /**
         * When true, the button shows the play image and a tap restores normal speed, resumes or
         * starts playback.
         */
        boolean isplaybtn = false;

        /**
         * This starts true and setStop is only called with true, so any tap while isplaybtn is
         * false reaches the stop branch of playplayListener.
         */
        boolean isstopbtn = true;

        public boolean isPlay()
        {
            return isplaybtn;
        }

        public boolean isStop()
        {
            return isstopbtn;
        }

        public void setPlay(boolean isPlay)
        {
            this.isplaybtn = isPlay;
            // The image does not depend on the argument: every call shows the play image.
            getLocalPlayBtn().setBackgroundResource(R.drawable.play_play);

        }

        public void setStop(boolean isStop)
        {
            this.isstopbtn = isStop;
            // Showing stop clears the play flag, so a tap after this stops playback.
            this.isplaybtn = false;
            getLocalPlayBtn().setBackgroundResource(R.drawable.livestop);
        }
    }

    /**
     * Shared by both orientation seek bars: it converts progress steps to time through seekrate
     * and seeks only when the drag ends.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener()
    {
        int time = 0;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser)
        {
            // fromUser is not checked, so setProgress calls made elsewhere also update the
            // direction and stored progress. With seekrate 60, progress 5000 shows 300000 ms as
            // 00:05:00.
            seekFlag = progress - userDragProgress;
            userDragProgress = progress;
            time = (int) (seekrate * userDragProgress);
            getLocalProgressTimeTex().setText(formatTime(time));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
            isDraging = true;
            // Saves the player time from just before the drag, for the backward-seek test in the
            // polling thread.
            oldTime = oldTimestamp;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            // Converts steps back to the player's range units: with seekrate 60 and progress 5000,
            // 60 × 5000 × 1000 = 300000000 is added to the recording start.
            currTime = (long) (seekrate * userDragProgress * 1000) + times[0];
            scMediaPlayer.localSeek(currTime);
            // A seek always returns to x1 and refreshes the status text.
            resetPlaySpeed();
            if (playBtnManager.isPlay())
            {
                playBtnManager.setStop(STOP);
            }

            // Cleared only after the seek target is set, so the polling thread resumes with
            // currTime in place.
            isDraging = false;
        }
    };

    /**
     * Saves the current frame under the snapshot directory. When the call reports a positive size,
     * it stores the device name, channel and file name as a row in the images table.
     */
    View.OnClickListener snapshotListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (scMediaPlayer != null)
            {
                String filename = AppUtil.getMediaFileName("IMAGE", "");
                String snapStr = ApplicationAttr.getSnapshotImageDir()
                        + filename;
                // A result of 0 or below counts as failure: no row is written and no message is
                // shown.
                int captureSize = SCDevice.snapshot(0, 0, snapStr, 0);
                if (captureSize > 0)
                {
                    DBhelper db = DBhelper
                            .getInstance(VideoPlayActivity.this);
                    db.getSqlDB().execSQL(
                            "insert into images values(null, '"
                                    + AppUtil.sqliteEscape(devName)
                                    + "', ?, ?)",
                            new Object[] { chnum, filename });
                    db.close();

                    Toast.makeText(VideoPlayActivity.this,
                            getString(R.string.snapshot_done),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /* 视频播放控制 */
    private boolean isPlaying;

    /**
     * These are formatTime's minute and hour boundaries in milliseconds.
     */
    private int oneMinuteMillis = 60 * 1000;

    private int oneHourMillis = 60 * oneMinuteMillis;

    /* 录像时间范围 */
    long[] times = new long[2];

    /**
     * Steps one speed lower; the fast listener differs only in direction. isPlayingFF is set here
     * for any label other than x1 and cleared only by resetPlaySpeed.
     */
    View.OnClickListener playslowListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v) // 慢放
        {
            if (isPlaying && scMediaPlayer != null)
            {
                String info = videoPlayFF(false);
                //如果快放速度等于1，则不做处理
                if (!info.equals("x1") && !isPlayingFF)
                {
                    isPlayingFF = true;
                }

                setPlayMsgState(info);
            }

            // Afterwards the play button offers play, so its next tap leaves fast mode or resumes.
            if (!playBtnManager.isPlay())
            {
                playBtnManager.setPlay(PLAY);
            }
        }
    };

    /**
     * Pauses the player; the button then offers play so the next tap resumes.
     */
    View.OnClickListener playpauseListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v) // 暂停
        {
            if (isPlaying && scMediaPlayer != null)
            {
                scMediaPlayer.localPlayPause();
                setPlayMsgState(getString(R.string.pause));
            }

            if (!playBtnManager.isPlay())
            {
                playBtnManager.setPlay(PLAY);
            }
        }
    };

    /**
     * With the play image shown, a tap leaves fast mode, resumes a paused or stepped player, or
     * starts a stopped one; with the stop image shown, it stops playback.
     */
    View.OnClickListener playplayListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            if (scMediaPlayer != null)
            {
                if (playBtnManager.isPlay())
                {
                    if (isPlayingFF)
                    {
                        resetPlaySpeed();
                        setPlayMsgState(getString(R.string.playing));
                        playBtnManager.setStop(STOP);
                    }
                    else
                    {
                        if (isPlaying)
                        {
                            // Sound is reapplied when the user had it on, because single-step and
                            // speed changes mute the player.
                            scMediaPlayer.localPlayResume();

                            if (AudioIsOpen)
                            {
                                scMediaPlayer.localPlayMute(0);
                            }
                            playBtnManager.setStop(STOP);
                        }
                        else
                        {
                            // Reached after mediaStop has left isPlaying false, so the file is
                            // opened again through mediaStart.
                            mediaStart();
                            playBtnManager.setStop(STOP);
                        }

                        setPlayMsgState(getString(R.string.playing));
                    }
                }
                else if (playBtnManager.isStop())
                {
                    mediaStop();/* 停止播放 */
                }
            }
        }
    };

    /**
     * Steps one speed higher; at the top the label stays x16 and the player is not called.
     */
    View.OnClickListener playfastListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v) // 快进
        {
            if (isPlaying && scMediaPlayer != null)
            {
                String info = videoPlayFF(true);

                //如果快放速度等于1，则不做处理
                if (!info.equals("x1") && !isPlayingFF)
                {
                    isPlayingFF = true;
                }

                setPlayMsgState(info);
            }

            if (!playBtnManager.isPlay())
            {
                playBtnManager.setPlay(PLAY);
            }
        }
    };

    /**
     * Mutes before stepping; resume or the sound button turns sound back on.
     */
    View.OnClickListener playstepListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v) // 单帧
        {
            if (isPlaying && scMediaPlayer != null)
            {
                scMediaPlayer.localPlayMute(1);
                scMediaPlayer.localPlayStep();
                setPlayMsgState(getString(R.string.stepin));
            }

            if (!playBtnManager.isPlay())
            {
                playBtnManager.setPlay(PLAY);
            }
        }
    };

    /**
     * Toggles sound and its icon. AudioIsOpen keeps the user's choice, and resume and
     * resetPlaySpeed reapply it after step or speed changes have muted the player.
     */
    View.OnClickListener soundListener = new View.OnClickListener()
    {

        // Values passed to localPlayMute: 0 for the sound-on icon, 1 for the sound-off icon; the
        // same values are used throughout.
        final int ON = 0;

        final int OFF = 1;

        @Override
        public void onClick(View v)
        {
            if (scMediaPlayer != null)
            {
                if (!AudioIsOpen)
                {
                    // 打开
                    AudioIsOpen = true;
                    scMediaPlayer.localPlayMute(ON);
                    getLocalSoundBtn().setBackgroundResource(
                            R.drawable.sound_on);
                }
                else
                {
                    // 关闭
                    AudioIsOpen = false;
                    scMediaPlayer.localPlayMute(OFF);
                    getLocalSoundBtn().setBackgroundResource(
                            R.drawable.sound_off);
                }
            }
        }
    };

    /* 处理视频播放界面消息的辅助类*/
    static class ProcessHandler extends Handler
    {
        /**
         * A weak reference, so a queued message does not keep a finished activity in memory; if
         * the activity is gone, the message is dropped after a CrashHandler note.
         */
        WeakReference<VideoPlayActivity> mWeakReference;

        public ProcessHandler(VideoPlayActivity pActivity)
        {
            mWeakReference = new WeakReference<VideoPlayActivity>(pActivity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            if (null == mWeakReference)
            {
                CrashHandler.saveCrashInfo2File("VideoPlayActivity-889");
                return;
            }

            VideoPlayActivity pActivity = mWeakReference.get();

            if (null == pActivity)
            {
                CrashHandler.saveCrashInfo2File("VideoPlayActivity-888");
                return;
            }

            switch (msg.what)
            {
                case MSG_PLAY_SUCCESS:
                    pActivity.processPlaySuccess();
                    break;

                case MSG_PLAY_FAIL:
                    Toast.makeText(pActivity,
                            pActivity.getString(R.string.play_fail),
                            Toast.LENGTH_SHORT).show();
                    // Nothing plays: shown as stopped, and play tries again.
                    pActivity.mediaStop();
                    break;

                case MSG_PROGRESS_SEEK:
                    // Progress messages come from the polling thread, so the widgets are only
                    // touched here on the main thread.
                    pActivity.refreshSeekBar(msg.getData());
                    break;

                case MSG_MEDIA_END:
                    // Posted by ViewInfoUpdate at end of media; stopping resets the bar and lets
                    // play open the file again.
                    pActivity.mediaStop();
                    break;
            }
        }
    }

    /* 格式化时间 */
    private String formatTime(int milliSeconds)
    {
        // Returns HH:MM:SS for a millisecond count, and 00:00:00 for zero or negative input. 45000
        // gives 00:00:45 and 125000 gives 00:02:05. 3725000 gives temp 3725 and hour 1, leaving
        // 125, so the result is 01:02:05.
        String timeStr = "00:00:00";
        int temp;

        if (milliSeconds <= 0)
            return timeStr;

        if (milliSeconds < oneMinuteMillis)
        {
            temp = milliSeconds / 1000;
            timeStr = "00:00" + ":"
                    + ((temp < 10) ? "0" + temp : String.valueOf(temp));
        }
        else if (milliSeconds < oneHourMillis)
        {
            int minute = 0;
            int second = 0;
            temp = milliSeconds / 1000;
            minute = temp / 60;
            second = temp % 60;
            timeStr = "00" + ":"
                    + ((minute < 10) ? "0" + minute : String.valueOf(minute))
                    + ":"
                    + ((second < 10) ? "0" + second : String.valueOf(second));
        }
        else
        {
            int hour = 0;
            int minute = 0;
            int second = 0;
            temp = milliSeconds / 1000;
            hour = temp / 3600;
            temp -= hour * 3600;
            minute = temp / 60;
            second = temp % 60;
            timeStr = ((hour < 10) ? "0" + hour : String.valueOf(hour)) + ":"
                    + ((minute < 10) ? "0" + minute : String.valueOf(minute))
                    + ":"
                    + ((second < 10) ? "0" + second : String.valueOf(second));
        }

        return timeStr;
    }

    /* 返回当前录像持续时间 */
    private TextView getLocalDurationText()
    {
        // These helpers return the current orientation's copy of a widget, since each layout has
        // its own; for any other orientation value they return null.
        return isOrientationPort() ? durationText_port : isOrientationLand() ? durationText_land
                : null;
    }

    /* 返回当前播放启动按钮 */
    private ImageView getLocalPlayBtn()
    {
        return isOrientationPort() ? localplayplay : isOrientationLand() ? localplayplay_land
                : null;
    }

    /* 返回播放进度文本控件 */
    private TextView getLocalProgressTimeTex()
    {
        return isOrientationPort() ? progressTimeText_port : isOrientationLand() ? progressTimeText_land
                : null;
    }

    /* 返回播放进度条控件 */
    private SeekBar getLocalSeekBar()
    {
        return isOrientationPort() ? localPlaySeekbar_port : isOrientationLand() ? localPlaySeekbar_land
                : null;
    }

    /* 返回当前音量按钮 */
    private ImageView getLocalSoundBtn()
    {
        return isOrientationPort() ? sound_btn : isOrientationLand() ? sound_btn_land
                : null;
    }

    /**
     * Maps a playSpeeds index to its label: 0 to 3 give x1/16 to x1/2, matching entries -16 to -2;
     * 4 gives x1; 5 to 8 give x2 to x16. Any other value gives an empty string.
     */
    private String getSpeedInfo(int type)
    {
        String speedstr = "";

        if (type == 0)
            speedstr = "x1/16";
        else if (type == 1)
            speedstr = "x1/8";
        else if (type == 2)
            speedstr = "x1/4";
        else if (type == 3)
            speedstr = "x1/2";
        else if (type == 4)
            speedstr = "x1";
        else if (type == 5)
            speedstr = "x2";
        else if (type == 6)
            speedstr = "x4";
        else if (type == 7)
            speedstr = "x8";
        else if (type == 8)
            speedstr = "x16";

        return speedstr;
    }

    /**
     * Must run before the views are built: restoreOrientChangeStates uses playBtnManager, and the
     * header title uses devName and chnum. Without extras the empty defaults stay; a missing key
     * sets the field to null.
     */
    private void initData()
    {
        playBtnManager = new PlayButtonManager();

        Intent intent = getIntent();
        if (intent != null)
        {
            Bundle bundle = intent.getExtras();
            if (bundle != null)
            {
                videoPath = bundle.getString("videopath");
                devName = bundle.getString("devicename");
                chnum = bundle.getString("channel");
            }
        }
    }

    /* 初始化视频播放器 */
    private void initDevice()
    {
        // Creates the player only on the first call and hands it the shared DataUpdater that
        // onResume registers this activity with.
        SCDevice.getInstance().init();

        if (scMediaPlayer == null)
        {
            scMediaPlayer = new SCMediaPlayer();
            if (null == mDataUpdater)
                mDataUpdater = DataUpdater.getInstance();

            scMediaPlayer.setDataUpdater(mDataUpdater);
        }
    }

    /* 处理头部控件监听器 */
    private void initHeadListener()
    {
        // 初始化头控件
        HeadLayout headlayout = (HeadLayout) findViewById(R.id.videoplay_head);
        if (headlayout != null)
        {
            headlayout.setTitle(getString(R.string.undo), devName + "-"
                    + getString(R.string.channel) + chnum, null);
            headlayout.undo_layout.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // The header's back area simply finishes the activity; onPause and onStop then
                    // stop playback.
                    finish();
                }
            });
        }
    }

    private void initLandscapeView()
    {
        // Looks up the landscape widgets, attaches the shared listeners and places the GL view,
        // then copies saved state onto the new widgets.
        videoPlay_menu_layout_land = (RelativeLayout) this
                .findViewById(R.id.videoPlay_menu_land);
        videoPlay_menu_layout_seekbar_land = (LinearLayout) this
                .findViewById(R.id.videoPlay_menu_seekbar_land);
        videoPlay_menu_layout_bottom_land = (LinearLayout) this
                .findViewById(R.id.videoPlay_menu_bottom_land);

        // 视频显示区
        glViewLinearLayout_land = (LinearLayout) this
                .findViewById(R.id.videoplay_view_land);

        // addView throws if mGLView still has a parent, so onConfigurationChanged detaches it from
        // the portrait container first.
        glViewLinearLayout_land.addView(mGLView);

        // 慢放
        playslow_btn_layout_land = (LinearLayout) this
                .findViewById(R.id.playslow_btn_layout_land);
        playslow_btn_layout_land.setOnClickListener(playslowListener);

        // 暂停
        playpause_btn_layout_land = (LinearLayout) this
                .findViewById(R.id.playpause_btn_layout_land);
        playpause_btn_layout_land.setOnClickListener(playpauseListener);

        // 播放
        localplayplay_land = (ImageView) this
                .findViewById(R.id.playplay_btn_land);
        playplay_btn_layout_land = (LinearLayout) this
                .findViewById(R.id.playplay_btn_layout_land);
        playplay_btn_layout_land.setOnClickListener(playplayListener);

        // 快放
        playfast_btn_layout_land = (LinearLayout) this
                .findViewById(R.id.playfast_btn_layout_land);
        playfast_btn_layout_land.setOnClickListener(playfastListener);

        // 单帧
        playstep_btn_layout_land = (LinearLayout) this
                .findViewById(R.id.playstep_btn_layout_land);
        playstep_btn_layout_land.setOnClickListener(playstepListener);

        // 进度时间
        progressTimeText_land = (TextView) this
                .findViewById(R.id.localplay_progresstime_text_land);
        durationText_land = (TextView) this
                .findViewById(R.id.localplay_duration_text_land);

        localplay_state_text_land = (TextView) this
                .findViewById(R.id.localplay_state_text_land);
        // 声音
        sound_btn_land = (ImageButton) this
                .findViewById(R.id.localplay_sound_btn_land);
        sound_btn_land.setOnClickListener(soundListener);

        // 快照
        snapshot_btn_layout_land = (LinearLayout) this
                .findViewById(R.id.snapshot_btn_layout_land);
        snapshot_btn_layout_land.setOnClickListener(snapshotListener);

        // 进度条
        localPlaySeekbar_land = (SeekBar) this
                .findViewById(R.id.localplayseekbar_land);
        localPlaySeekbar_land.setOnSeekBarChangeListener(seekBarListener);

        restoreOrientChangeStates();
    }

    private void initPortraitView()
    {

        // 视频显示区
        glViewLinearLayout_port = (LinearLayout) this
                .findViewById(R.id.videoplay_view);
        // The portrait video area takes its height from MainActivity.width.
        layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, MainActivity.width);
        glViewLinearLayout_port.setLayoutParams(layoutParams);
        glViewLinearLayout_port.addView(mGLView);

        // 慢放
        playslow_btn_layout = (LinearLayout) this
                .findViewById(R.id.playslow_btn_layout);
        playslow_btn_layout.setOnClickListener(playslowListener);

        // 暂停
        playpause_btn_layout = (LinearLayout) this
                .findViewById(R.id.playpause_btn_layout);
        playpause_btn_layout.setOnClickListener(playpauseListener);

        // 播放
        localplayplay = (ImageView) this.findViewById(R.id.playplay_btn);
        playplay_btn_layout = (LinearLayout) this
                .findViewById(R.id.playplay_btn_layout);
        playplay_btn_layout.setOnClickListener(playplayListener);

        // 快放
        playfast_btn_layout = (LinearLayout) this
                .findViewById(R.id.playfast_btn_layout);
        playfast_btn_layout.setOnClickListener(playfastListener);

        // 单帧
        playstep_btn_layout = (LinearLayout) this
                .findViewById(R.id.playstep_btn_layout);
        playstep_btn_layout.setOnClickListener(playstepListener);

        // 进度时间
        progressTimeText_port = (TextView) this
                .findViewById(R.id.localplay_progresstime_text);
        durationText_port = (TextView) this
                .findViewById(R.id.localplay_duration_text);
        localplay_state = (TextView) this
                .findViewById(R.id.localplay_state_text);
        // 声音
        sound_btn = (ImageButton) this.findViewById(R.id.localplay_sound_btn);
        sound_btn.setOnClickListener(soundListener);

        // snapshot
        snapshot_btn_layout = (LinearLayout) this
                .findViewById(R.id.snapshot_btn_layout);
        snapshot_btn_layout.setOnClickListener(snapshotListener);

        // 进度条
        localPlaySeekbar_port = (SeekBar) this
                .findViewById(R.id.localplayseekbar);
        localPlaySeekbar_port.setOnSeekBarChangeListener(seekBarListener);

        // 处理头部控件监听器
        initHeadListener();

        restoreOrientChangeStates();
    }

    /* 判断视图方向 */
    private boolean isOrientationLand()
    {
        // Both checks read the live configuration; an orientation that is neither matches no
        // check, and the getLocal helpers then return null.
        return this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private boolean isOrientationPort()
    {
        return this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /* 开始播放视频 */
    private void mediaStart()
    {
        // isPlaying is set before the file under the record directory is opened. The outcome is
        // posted, not handled inline, so processPlaySuccess or mediaStop runs after the status
        // text below is set. On failure, mediaStop then replaces it with the stop text.
        getLocalSeekBar().setProgress(0);

        if (scMediaPlayer != null)
        {
            isPlaying = true;
            mGLView.setClearFlag(false);
            //判断启动有没有成功
            int isstart;
            isstart = scMediaPlayer.localStart(ApplicationAttr
                    .getRecordVideoDir() + videoPath);
            if (isstart > 0)
            {
                // Each successful start begins muted, with the flag and icon set to match.
                AudioIsOpen = false;// 初始化为关闭状态
                scMediaPlayer.localPlayMute(1);// 关闭
                getLocalSoundBtn().setBackgroundResource(R.drawable.sound_off);
                mHandler.sendEmptyMessage(MSG_PLAY_SUCCESS);
            }
            else
                mHandler.sendEmptyMessage(MSG_PLAY_FAIL);

            setPlayMsgState(getString(R.string.playing));
        }
    }

    private void mediaStop()
    {
        // resetPlaySpeed uses the player, so it stays inside the null check. It also runs from
        // onPause and onStop.
        getLocalSeekBar().setProgress(0);
        if (scMediaPlayer != null)
        {
            resetPlaySpeed();
            scMediaPlayer.localStop();
            mGLView.setClearFlag(true);
            isPlayingFF = false;
            isPlaying = false;
        }
        // After resetPlaySpeed, which shows the speed.
        setPlayMsgState(getString(R.string.stop));

        // The button then offers play, and since isPlaying is false its next tap reaches
        // mediaStart.
        playBtnManager.setPlay(PLAY);// 改变状态
    }

    private void processPlaySuccess()
    {
        // times receives the recording's start and end. Their difference divided by 1000 is the
        // duration: a span of 600000000 gives 600000 ms, seekrate 60 and the text 00:10:00.
        scMediaPlayer.getLocalRange(times);
        mMediaDuration = (int) ((times[1] - times[0]) / 1000);
        seekrate = mMediaDuration / 10000.0f;
        mMediaDurationText = formatTime(mMediaDuration);
        getLocalDurationText().setText(mMediaDurationText);
    }

    private void refreshSeekBar(Bundle bundle)
    {
        // timestamp is milliseconds since the recording start, and dividing by seekrate gives the
        // step: 300000 / 60 = 5000. The thumb and userDragProgress change only when that step
        // differs.
        int timestamp = bundle.getInt("timestamp");

        getLocalProgressTimeTex().setText(formatTime(timestamp));
        if (seekrate > 0)
        {
            float i = timestamp / seekrate;
            if (getLocalSeekBar() != null)
            {
                if (i != getLocalSeekBar().getProgress())
                {
                    userDragProgress = (int) i;
                    getLocalSeekBar().setProgress(userDragProgress);
                }
            }
        }
    }

    private void resetPlaySpeed()
    {
        // Returns to x1, leaves fast mode and reapplies sound if the user had it on, since speed
        // changes mute the player; scMediaPlayer must already be set.
        playSpeedIndex = 4;
        isPlayingFF = false;
        scMediaPlayer.localPlayFF(playSpeeds[playSpeedIndex]);
        if (AudioIsOpen)
        {
            scMediaPlayer.localPlayMute(0);
        }
        setPlayMsgState(getSpeedInfo(playSpeedIndex));
    }

    /* 设置转向需要恢复的状态 */
    private void restoreOrientChangeStates()
    {
        // Runs after every view build. While playing, it copies progress, duration, button image,
        // sound icon and status text onto the new widgets; when stopped, it only refreshes the
        // play image.
        if (isPlaying)
        {// 播放过程中转向需要重置参数和显示
            //进度条
            getLocalSeekBar().setProgress(userDragProgress);
            getLocalDurationText().setText(mMediaDurationText);
            //播放按钮
            if (playBtnManager.isPlay())
            {
                playBtnManager.setPlay(PLAY);
            }
            //音量
            if (AudioIsOpen)
            {
                getLocalSoundBtn().setBackgroundResource(R.drawable.sound_on);
            }
            else
            {
                getLocalSoundBtn().setBackgroundResource(R.drawable.sound_off);
            }
            //播放状态
            setPlayMsgState(playStateText);
        }
        else
        {
            if (playBtnManager.isPlay())
                playBtnManager.setPlay(PLAY);
        }
    }

    private void setPlayMsgState(String text)
    {
        // Only the current orientation's label is set; the stored text is what the other layout
        // shows after rotation.
        playStateText = text;
        if (isOrientationPort())
        {
            localplay_state.setText(text);
        }
        if (isOrientationLand())
        {
            localplay_state_text_land.setText(text);
        }
    }

    private String videoPlayFF(boolean add)
    {
        // Moves one step along playSpeeds. In range, it switches the player, mutes it and returns
        // the new label. Index 4 with a fast step gives 5, speed 2 and x2. Index 8 with a fast
        // step gives 9, out of range, so x16 is returned and nothing changes.
        String speedStr = "";
        int index = playSpeedIndex;
        if (add)
            index++;
        else
            index--;

        if (-1 < index && index < playSpeeds.length)
        {
            playSpeedIndex = index;
            scMediaPlayer.localPlayFF(playSpeeds[index]);
            scMediaPlayer.localPlayMute(1);
            speedStr = getSpeedInfo(index);
        }
        else
        {
            if (index >= playSpeeds.length)
            {
                speedStr = getSpeedInfo(playSpeeds.length - 1);
            }
            else if (index < 0)
            {
                speedStr = getSpeedInfo(0);
            }
        }
        return speedStr;
    }

    @Override
    public void ViewInfoUpdate(int msg, int arg1, int arg2, int arg3, int arg4)
    {
        // On end of media, the bar is set to 10000, the step count seekrate is based on, and the
        // stop is posted to the main thread.
        if (msg == PlayInfo.PlayMsgMediaEnd.getValue())
        {
            getLocalSeekBar().setProgress(10000);
            // 结束播放
            mHandler.sendEmptyMessage(MSG_MEDIA_END);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // In landscape, a release with little horizontal movement toggles the menu. A shown menu
        // hides only when the release point is outside both control bars; a hidden menu shows. The
        // event is always passed on, so the controls still receive their clicks.
        switch (ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                rawX = ev.getX();
                break;

            case MotionEvent.ACTION_UP:
                int curX = (int) ev.getX();
                int curY = (int) ev.getY();
                if ((Math.abs(curX - rawX) < FLING_MIN_DISTANCE)
                        && isOrientationLand())
                    if (videoPlay_menu_layout_land.isShown())
                    {
                        // 如果工具栏显示，则在弹起时检查是否隐藏
                        Rect rect = new Rect();
                        Rect rect2 = new Rect();
                        videoPlay_menu_layout_seekbar_land.getHitRect(rect);
                        videoPlay_menu_layout_bottom_land.getHitRect(rect2);
                        if (!rect.contains(curX, curY)
                                && !rect2.contains(curX, curY))
                        {
                            videoPlay_menu_layout_land
                                    .setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        videoPlay_menu_layout_land.setVisibility(View.VISIBLE);
                    }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /* 当屏幕方向改变时，自动调用 */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Rebuilds the layout for the new orientation while the player, flags and fields are kept.
        // The GL view leaves the old container before the new init adds it, and fullscreen is set
        // only in landscape.
        if (isOrientationPort())
        {// 竖屏
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.videoplay);
            glViewLinearLayout_land.removeAllViews();
            initPortraitView();
        }

        if (isOrientationLand())
        {// 横屏
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.videoplay);
            glViewLinearLayout_port.removeAllViews();
            initLandscapeView();
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Order matters: the no-title feature must be requested before setContentView, and mGLView
        // must exist before a view init adds it. initData runs before the views are built, and
        // mHandler and the player must be set before mediaStart posts its result.
        super.onCreate(savedInstanceState);

        // 去除标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 全屏
        if (isOrientationLand())
        {// 横屏
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.videoplay);

        // 创建OpenGLES界面
        mGLView = new OpenGLSurfaceView(this);
        mGLView.setRenderDevice(0, 0);

        initData();

        if (isOrientationPort())
        {// 竖屏
            initPortraitView();
        }

        if (isOrientationLand())
        {// 横屏
            initLandscapeView();
        }

        mHandler = new ProcessHandler(this);

        initDevice();

        mediaStart();
    }

    @Override
    protected void onDestroy()
    {
        // Pauses the GL view and drops the references held by this activity.
        mGLView.onPause();
        mGLView = null;
        mHandler = null;
        localPlaySeekbar_port = null;
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        // Stops playback whenever the activity leaves the foreground; after a return, a play tap
        // starts the file again.
        mediaStop();
        super.onPause();
    }

    /* 当页面重新返回前台时，调用此函数 */
    @Override
    protected void onResume()
    {
        // Registers for player events on every resume; onStop unregisters.
        mDataUpdater.registerObserver(this);

        // The polling threads run from a resume until onStop, so a resume after only a pause
        // finds them still running.
        if (isClose)
        {
            isClose = false;

            Thread t = new Thread(new RefreshPlaySeekbarRunnable());
            t.start();

            t = new Thread(new ResetPlayDataRunnable());
            t.start();
        }

        super.onResume();
    }

    @Override
    protected void onStop()
    {
        // Set first, so both threads leave their loops after their current sleep.
        isClose = true;

        mDataUpdater.unRegisterObserver(this);

        mediaStop();

        super.onStop();
    }

    /**
     * Draws one frame unless channel or stream id is -1; viewUpdate always passes 0, 0.
     */
    public void startRender(int channel, int streamid)
    {
        if (channel != -1 && streamid != -1)
        {
            if (mGLView != null)
                mGLView.DrawFrame();
        }
    }

    @Override
    public void viewUpdate(int channel, int streamid)
    {
        startRender(0, 0);
    }

    class RefreshPlaySeekbarRunnable implements Runnable
    {
        /**
         * timestampTemp holds the player time in range units, and timestamp holds the same time as
         * milliseconds since the recording start.
         */
        Message msg = null;

        Bundle data = null;

        /* 当前时间戳 */
        long timestampTemp = 0;

        int timestamp = 0;

        @Override
        public void run()
        {
            // Runs until onStop sets isClose. onResume starts a new pair of these threads when
            // the old pair has been closed.
            while (!isClose)
            {
                // Samples only while playing and not dragging; oldTimestamp keeps the previous
                // sample so an unchanged position is not posted again.
                if (!isDraging && isPlaying)
                {
                    oldTimestamp = timestampTemp;
                    timestampTemp = scMediaPlayer.getLocalTime();
                    // A player time of 0 stays 0 instead of being made relative to the recording
                    // start.
                    if (timestampTemp == 0)
                        timestamp = 0;
                    else
                        timestamp = (int) ((timestampTemp - times[0]) / 1000);

                    //拖动时，只有当前播放进度到达seek到的位置才可以显示进度
                    if (((seekFlag >= 0 && timestampTemp >= currTime)
                            || (seekFlag <= 0 && timestampTemp >= currTime && timestampTemp <= oldTime))
                            && (timestamp > 0 && oldTimestamp != timestampTemp))
                    {
                        // Reached only for a positive, changed position. With no seek pending,
                        // currTime 0 passes the first test. After a forward seek, the player must
                        // reach currTime; after a backward seek, it must lie between currTime and
                        // the pre-drag time oldTime.
                        msg = new Message();
                        msg.what = MSG_PROGRESS_SEEK;
                        data = new Bundle();

                        data.putInt("timestamp", timestamp);
                        msg.setData(data);
                        mHandler.sendMessage(msg);

                        // Clearing the seek state after the first accepted update lets later
                        // samples through the no-seek test.
                        seekFlag = 0;
                        currTime = 0;
                        oldTime = 0;
                    }
                }

                // Sleeps also while stopped or dragging, so the loop neither spins nor misses the
                // next start.
                try
                {
                    Thread.sleep(200);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    class ResetPlayDataRunnable implements Runnable
    {
        @Override
        public void run()
        {
            // Clears pending seek state every 1.5 s, so a seek target the player never reaches
            // holds back progress updates for about that long at most.
            while (!isClose)
            {
                try
                {
                    Thread.sleep(1500);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                if (seekFlag != 0)
                    seekFlag = 0;

                if (currTime != 0)
                    currTime = 0;

                if (oldTime != 0)
                    oldTime = 0;
            }
        }
    }

    /* 横屏播放界面转向时需要恢复的参数状态 */
    class OrientInfo
    {

        /* 播放进度条处理对象 */
        int progress;

        /* 播放状态设置对象 */
        int playState;

        /* 播放进度时间设置 */
        String progressTime;

        /*  当前录像持续时间 */
        String duration;
    }
}
