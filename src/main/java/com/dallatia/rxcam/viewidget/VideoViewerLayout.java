/*
 * Hosts a VideoViewer inside an inflated frame and overlays four repeating arrow buttons whose
 * presses become Handler messages. The constructor inflates the layout, finds the frame and
 * viewer, and wires the buttons. pushVideoViewer attaches the viewer only when it has no parent,
 * popVideoViewer detaches it, and videoViewerDraw draws only while it is attached. setmHandler
 * must be called before any arrow button fires, because the listener posts to mHandler. The
 * remaining methods forward to the current VideoViewer.
 */
package com.dallatia.rxcam.viewidget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.RepeatingImageButton;

public class VideoViewerLayout extends FrameLayout {

    private static final String TAG = VideoViewerLayout.class.getSimpleName();
    public FrameLayout mFrameLayout = null;
    public VideoViewer videoViewer = null;
    /**
     * Built once with MATCH_PARENT on both axes and reused for every addView, so an attached
     * viewer always fills the frame.
     */
    private FrameLayout.LayoutParams layoutParam;
    private RelativeLayout mPTZArrowTooLayout;
    private RepeatingImageButton arrowupBtn;
    private RepeatingImageButton arrowdownBtn;
    private RepeatingImageButton arrowleftBtn;
    private RepeatingImageButton arrowrightBtn;
    private Handler mHandler;

    /**
     * One instance is shared by all four buttons, so it tells them apart by view id; a view with
     * any other id sends nothing.
     */
    class PTZArrowListener implements RepeatingImageButton.RepeatListener {

        // Sends PTZ up/down/left/right messages (112-115); arg1 is 1 while repeating, else 0.
        @Override
        public void onRepeat(View view, boolean repeating) {
            Message msg;
            int p = repeating ? 1 : 0;
            if (view.getId() == R.id.ptzarrowup_btn) {
                msg = mHandler.obtainMessage(Intents.ACTION_PTZ_ARROW_UP,
                        p, 0 );
                mHandler.sendMessage(msg);
            } else if (view.getId() == R.id.ptzarrowdown_btn) {
                msg = mHandler.obtainMessage(Intents.ACTION_PTZ_ARROW_DOWN,
                        p, 0 );
                mHandler.sendMessage(msg);
            } else if (view.getId() == R.id.ptzarrowleft_btn) {
                msg = mHandler.obtainMessage(Intents.ACTION_PTZ_ARROW_LEFT,
                        p, 0 );
                mHandler.sendMessage(msg);
            } else if (view.getId() == R.id.ptzarrowright_btn) {
                msg = mHandler.obtainMessage(Intents.ACTION_PTZ_ARROW_RIGHT,
                        p, 0 );
                mHandler.sendMessage(msg);
            }
        }
    }

    public VideoViewerLayout(Context context) {
        this(context, null);
    }

    public VideoViewerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot is true, so the inflated views become children of this layout and the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.videoviewer_layout, this, true);
        mFrameLayout = (FrameLayout) findViewById(R.id.vlayout_framelayout);
        videoViewer = (VideoViewer) findViewById(R.id.videoviewer_layout);
        layoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        // Must run in the constructor because show/hidePTZArrowTool use mPTZArrowTooLayout, which
        // is only assigned there.
        initPTZArrowLayout();
    }

    public VideoViewer getVideoViewer() {
        return videoViewer;
    }

    public void hidePTZArrowTool() {
        mPTZArrowTooLayout.setVisibility(View.GONE);
    }

    public void initPTZArrowLayout() {

        PTZArrowListener ptzArrowListener = new PTZArrowListener();
        mPTZArrowTooLayout = (RelativeLayout) findViewById(R.id.ptz_arrow_tool_layout);
        arrowupBtn = (RepeatingImageButton) findViewById(R.id.ptzarrowup_btn);
        arrowupBtn.setRepeatListener(ptzArrowListener);
        arrowdownBtn = (RepeatingImageButton) findViewById(R.id.ptzarrowdown_btn);
        arrowdownBtn.setRepeatListener(ptzArrowListener);
        arrowleftBtn = (RepeatingImageButton) findViewById(R.id.ptzarrowleft_btn);
        arrowleftBtn.setRepeatListener(ptzArrowListener);
        arrowrightBtn = (RepeatingImageButton) findViewById(R.id.ptzarrowright_btn);
        arrowrightBtn.setRepeatListener(ptzArrowListener);

    }

    /**
     * The GL surface is flagged and hidden before the viewer leaves the frame; the videoViewer
     * field keeps the reference, so pushVideoViewer() can attach the same viewer again.
     */
    public void popVideoViewer() {
        videoViewer.setGLSurfaceViewFlag(true);
        videoViewer.hideGLSurfaceView();
        mFrameLayout.removeView(videoViewer);
    }

    public void popVideoViewerProgress(int devId, int channel, boolean flag, boolean isLive) {
        videoViewer.removeProgress(devId, channel, flag, isLive);
    }

    /**
     * Android throws if a view that already has a parent is added, so an attached viewer is left
     * as is; a detached one has its background size reset to 0,0 with false before being added.
     */
    public void pushVideoViewer() {
        if (videoViewer != null) {
            if (videoViewer.getParent() == null) {
                videoViewer.setBgWidthHeight(0, 0, false);
                mFrameLayout.addView(videoViewer, layoutParam);
            }
        }
    }

    /**
     * The field is replaced only when the given viewer is unattached; a null or attached argument
     * leaves both the field and the frame unchanged.
     */
    public void pushVideoViewer(VideoViewer videoViewer_) {
        if (videoViewer_ != null) {
            if (videoViewer_.getParent() == null) {
                videoViewer = videoViewer_;
                mFrameLayout.addView(videoViewer, layoutParam);
            }
        }
    }

    public void pushVideoViewerProgress() {
        videoViewer.addProgress();
    }

    public void setBgColor(boolean hide) {
        videoViewer.setBgColor(hide);
    }

    /**
     * Passes true with real dimensions, unlike the 0,0,false reset that pushVideoViewer() applies
     * before attaching.
     */
    public void setPopVideoViewer(int width, int height) {
        videoViewer.setBgWidthHeight(width, height, true);
    }

    public void setmHandler(Handler hand) {
        this.mHandler = hand;
    }

    public void showPTZArrowTool() {
        mPTZArrowTooLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing after popVideoViewer, because the viewer then has no parent.
     */
    public void videoViewerDraw() {
        if (videoViewer != null) {
            if (videoViewer.getParent() != null) {
                videoViewer.draw();
            }
        }
    }
}
