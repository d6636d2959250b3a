/*
 * Extends MiniView with the device, stream type, grid position and mute state of one live view.
 */
package com.dallatia.rxcam.viewdata;

import com.dallatia.rxcam.db.EyeHomeDevice;

public class LiveMiniView extends MiniView {
	
	private EyeHomeDevice dev;
	/**
	 * Both -1 until set, so -1 means not yet assigned.
	 */
	private int streamType = -1;
	private int position = - 1;
	/**
	 * New live views start muted.
	 */
	private boolean isMute = true;
	
	public EyeHomeDevice getDev() {
		return dev;
	}
	public int getPosition() {
		return position;
	}
	public int getStreamType() {
		return streamType;
	}
	public boolean isMute() {
		return isMute;
	}
	public void setDev(EyeHomeDevice dev) {
		this.dev = dev;
	}
	public void setMute(boolean isMute) {
		this.isMute = isMute;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	public void setStreamType(int streamType) {
		this.streamType = streamType;
	}

}
