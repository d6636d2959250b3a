package com.dallatia.rxcam.media;

import com.dallatia.rxcam.MobileAPI;
import com.dallatia.rxcam.network.DataReceiverInterface;

/**
 * Forwards each call to the MobileAPI singleton and returns its result codes unchanged.
 */
public class SCMediaPlayer {

	public MobileAPI mobileApi = null;
	private DataReceiverInterface updater = null;

	public SCMediaPlayer() {
		if (mobileApi == null)
			mobileApi = MobileAPI.getInstance();
	}

	public int getLocalRange(long[] time) {
		return mobileApi.getLocalRange(time);
	}

	public long getLocalTime() {
		return this.mobileApi.getLocalTime();
	}

	public int localPlayFF(int speed) {
		return mobileApi.localPlayFF(speed);
	}

	public void localPlayMute(int mute) {
		mobileApi.localPlayMute(mute);
	}

	public int localPlayPause() {
		return mobileApi.localPause();
	}

	public int localPlayResume() {
		return mobileApi.localResume();
	}

	public int localPlayStep() {
		return mobileApi.localStep();
	}

	public int localSeek(long time) {
		return mobileApi.localSeek(time);
	}

	public int localStart(String startTime) {
		return mobileApi.localStart(startTime);
	}

	/*
	 * 停止播放
	 */
	public int localStop() {
		// Audio is stopped before local playback is stopped.
		mobileApi.audioStop();
		return mobileApi.localStop();
	}

	public void setDataUpdater(DataReceiverInterface updater) {
		// The field keeps only the first non-null updater, but the argument as passed is what
		// reaches MobileAPI on every call.
		if (this.updater == null) {
			this.updater = updater;
		}
		if (this.updater != null) {
			mobileApi.setDataUpdater(updater);
		} else {
			System.err.println("DataReceiverInterface is null");
		}
	}
}
