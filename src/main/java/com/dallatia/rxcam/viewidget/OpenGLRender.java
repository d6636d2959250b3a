/*
 * GL renderer for one device channel. The constructor gets and initializes the SCDevice singleton,
 * onSurfaceCreated runs its GLES 2 setup, and each frame asks it to render the selected device id
 * and channel. The GL thread calls the callbacks, while setRenderDevice and the public clearScreen
 * flag are set from outside through the view.
 */
package com.dallatia.rxcam.viewidget;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.dallatia.rxcam.network.SCDevice;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenGLRender implements GLSurfaceView.Renderer {
    private SCDevice scDevice   = null;
    /**
     * Both ids stay −1 until setRenderDevice is called, and that is what gets rendered until then.
     */
    private int      dvrId      = -1;
    private int      channel    = -1;
	public  boolean clearScreen = true;
    public OpenGLRender( ) 
	{
    	scDevice = SCDevice.getInstance();
    	scDevice.init();
    }
	
	public int getDeviceChannel(){
		return channel;
	}
	
	public int getDeviceId(){
		return dvrId;
	}
    
    @Override
    public void onDrawFrame(GL10 gl) {
        scDevice.render(dvrId, channel);
        // The clear runs after render, so when the flag is set it wipes the frame to transparent
        // black instead of showing video.
        if (clearScreen) {
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);  
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);  
            GLES20.glFlush();  
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Surface creation and resize both turn clearing off. Video therefore shows until
        // setClearFlag(true) is called again.
        clearScreen = false;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        clearScreen = false;
        scDevice.opengl2Init();
    }

    public void setRenderDevice(int id, int ch){
    	dvrId = id;
    	channel= ch;
    }
}
