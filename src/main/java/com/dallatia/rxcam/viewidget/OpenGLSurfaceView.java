/*
 * GLSurfaceView that owns one OpenGLRender and draws only on request. DrawFrame asks for a single
 * frame, and the setters pass the device, channel and clear flag through to the renderer.
 */
package com.dallatia.rxcam.viewidget;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

public class OpenGLSurfaceView extends GLSurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = OpenGLSurfaceView.class.getSimpleName();
    private OpenGLRender mRenderer;
    
    public OpenGLSurfaceView(Context context) {
        super(context);
        init();
    }

    public OpenGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void DrawFrame() {
        requestRender();
    }

    public int  getRenderDeviceChannel(){
    	return mRenderer.getDeviceChannel();
    }
    
    public int getRenderDeviceId(){
    	return mRenderer.getDeviceId();
    }
    
    public void init() {
        // The GLES version must be set before setRenderer, and setRenderMode needs the render
        // thread that setRenderer starts, so this order is required. setRenderer may run only once
        // per view.
        setEGLContextClientVersion(2);
        if (mRenderer == null) {
            mRenderer = new OpenGLRender();
        }
        setRenderer(mRenderer);
        // In WHEN_DIRTY mode no frame is drawn until requestRender, so new video data appears only
        // after DrawFrame is called.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * flag用于清空背景，如果有视频数据时置为false，图象没数据时置为true
     */
    public void setClearFlag(boolean flag){
    	// A frame is requested straight away so the new flag takes effect without waiting for the
    	// next draw request.
    	mRenderer.clearScreen = flag;
    	DrawFrame();
    }
    
    public void setRenderDevice(int id, int ch){
    	 mRenderer.setRenderDevice(id, ch);
    }
}
