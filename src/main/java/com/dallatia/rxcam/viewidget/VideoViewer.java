/*
 * One video cell, made of a GL surface for the picture, a placeholder layout with a "live plus"
 * button, a loading spinner added into that placeholder, and a selection border. glViewPaused
 * records whether mGLView.onPause was last called, so the hide and show paths pause or resume the
 * GL thread only once each. addProgress shows the spinner; removeProgress removes it, binds the
 * renderer to a device and channel, and chooses which layer stays visible.
 */
package com.dallatia.rxcam.viewidget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.dallatia.rxcam.R;

public class VideoViewer extends LinearLayout {
    
    private static final String TAG = VideoViewer.class.getSimpleName();

    private LinearLayout loadingProgressBar = null;
    private OpenGLSurfaceView mGLView = null;
    /**
     * inLayoutParam always fills the parent, while setBgWidthHeight resizes outLayoutParam in
     * place.
     */
    private LinearLayout.LayoutParams inLayoutParam = null;
    private LinearLayout.LayoutParams outLayoutParam = null;
    private boolean isShowProgressBar = false;
    private LinearLayout showLivePlusLayout = null;
    private CustomRelativeLayout videoSelectBg;
    private ImageButton mLivePlusImageBtn;
    
    private int mGLViewNum;    // glView的num
    private boolean glViewPaused;   // glView已暂停绘图
    
    public VideoViewer(Context context) {
        this(context, null);
    }

    public VideoViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.videoviewer, this, true);
        
        outLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        inLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        videoSelectBg = (CustomRelativeLayout) findViewById(R.id.video_select_bg);
        mLivePlusImageBtn = (ImageButton) findViewById(R.id.live_plus_btn);
        showLivePlusLayout  = (LinearLayout) findViewById(R.id.show_live_plus_btn);
        mGLView = (OpenGLSurfaceView) findViewById(R.id.video_view);
        // The spinner is inflated without a parent so it can later be added to and removed from
        // the placeholder.
        loadingProgressBar = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.progress, null);
        mGLView.setBackgroundResource(R.color.transparent);
        // The cell starts in the placeholder state with the GL view paused before it is ever
        // attached; onAttachedToWindow resumes it.
        hideGLSurfaceView();
    }
    
    /**
     * Shows the video layer: hides the placeholder and resumes the GL thread only if it was
     * paused.
     */
    private void hideLivePlusLayout() {
        showLivePlusLayout.setVisibility(View.GONE);
        if (glViewPaused){
            glViewPaused = false;
            mGLView.onResume();
        }
        mGLView.setVisibility(View.VISIBLE);
    }
    
    public void addProgress() {
        // Checking getParent() stops a second add, which would throw because a view can have only
        // one parent.
        if (loadingProgressBar != null && loadingProgressBar.getParent() == null) {
            hideGLSurfaceViewInLoading();
            showLivePlusLayout.addView(loadingProgressBar);
            isShowProgressBar = true;
        }
    }

    public void draw() {
        // Frame requests are skipped while the GL view is paused or the cell is detached.
        if (!glViewPaused && mGLView!=null){
            mGLView.DrawFrame();    // 绘图
        }
    }

    public LinearLayout getShowLivePlusLayout() {
        return showLivePlusLayout;
    }

    public ImageButton getmLivePlusImageBtn() {
        return mLivePlusImageBtn;
    }
    
    public void hideGLSurfaceView() {
        showLivePlusLayout.setVisibility(View.VISIBLE);
        mLivePlusImageBtn.setVisibility(View.VISIBLE);
        mGLView.setVisibility(View.GONE);

        // Pauses only on the first hide so that onPause and onResume calls stay paired.
        if (!glViewPaused){
            glViewPaused = true;
            mGLView.onPause();
        }
    }    
    
    public void hideGLSurfaceViewInLoading(){
        showLivePlusLayout.setVisibility(View.VISIBLE);
        // Same as hideGLSurfaceView except the plus button is also hidden, leaving the placeholder
        // free for the spinner.
        mLivePlusImageBtn.setVisibility(View.GONE);
        mGLView.setVisibility(View.GONE);
        if (!glViewPaused){
            glViewPaused = true;
            mGLView.onPause();
        }
    }
    
    public boolean isShowProgressBar() {
        return isShowProgressBar;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attaching to a window runs the GL view again; one paused before its first attach is
        // resumed, so the flag tells the truth.
        if (glViewPaused) mGLView.onResume();
        glViewPaused = false;
    }
    
    @Override
    protected void onDetachedFromWindow() {
        // Only sets the flag, because the GL view's own detach handling stops its thread. The flag
        // makes draw() skip requests and makes the next attach call onResume.
        glViewPaused = true;
        super.onDetachedFromWindow();
    }
    
    /**
     * 以下是对 VideoViewer 的一些设置。
     */
    
    public void removeProgress(int devId, int channel, boolean flag, boolean isLive) {
        // The spinner is removed only if it is currently attached; the renderer is rebound either
        // way.
        if (loadingProgressBar != null && loadingProgressBar.getParent() != null) {
            showLivePlusLayout.removeView(loadingProgressBar);
            isShowProgressBar = false;
        }
        // flag becomes the renderer's clear flag. isLive true then keeps the placeholder with GL
        // paused, while false shows the GL view.
        setGLSurfaceView(devId, channel, flag);
        if (isLive) hideGLSurfaceView();
        else hideLivePlusLayout();
    }
    public void setBgColor(boolean isSets) {
        // Passing true draws the dark-gray unselected border, and false the light-blue selected
        // one.
        if (isSets)
            videoSelectBg.setSelect(false);
        else
            videoSelectBg.setSelect(true);
    }
    
    public void setBgWidthHeight(int w, int h, boolean isOut) {
        // Example: isOut with 320×240 sizes the border to 320×240. Otherwise the border fills its
        // parent, and w and h are ignored.
        if (isOut) {
            outLayoutParam.width  = w;
            outLayoutParam.height = h;
            videoSelectBg.setLayoutParams(outLayoutParam);
        }
        else {
            videoSelectBg.setLayoutParams(inLayoutParam);
        }
    }
    
    public void setGLSurfaceView(int devId, int channel, boolean isLive) {
        if (mGLView != null) {
            // setClearFlag already requests a frame. draw() then requests another once the new
            // device is set, unless the view is paused.
            mGLView.setClearFlag(isLive);
            mGLView.setRenderDevice(devId, channel);
            draw();     // 再次绘图
        }
    }

    public void setGLSurfaceViewFlag(boolean isLive) {
        if (mGLView != null) {
            mGLView.setClearFlag(isLive);
        }
    }
    
    @TargetApi(11)
    public void setGLSurfaceViewNum(int num){
        mGLViewNum = num;
        // With fewer than 16 cells, on API 11 or later where the call exists, the EGL context is
        // kept across pauses. At 16 or more the setting is left as it was.
        if (mGLViewNum<16 && Build.VERSION.SDK_INT >= 11){
            mGLView.setPreserveEGLContextOnPause(true);
        }
    }

    public void showGLSurfaceView(boolean isLive, boolean expand) {
        // isLive false leaves the placeholder's visibility unchanged.
        if (isLive) showLivePlusLayout.setVisibility(View.GONE);
        if (glViewPaused){
            glViewPaused = false;
            mGLView.onResume();
        }
        // expand true resumes the GL thread but keeps the view GONE.
        if (expand) mGLView.setVisibility(View.GONE);
        else mGLView.setVisibility(View.VISIBLE);
    }
}
