/*
 * Wraps the MobileAPI singleton for local playback: each method forwards to the matching MobileAPI
 * call and returns its int result unchanged. localStop also stops audio first, and setDataUpdater
 * registers the receiver that MobileAPI reports data to.
 */
package com.dallatia.rxcam.media;

import com.dallatia.rxcam.MobileAPI;
import com.dallatia.rxcam.network.DataReceiverInterface;

public class SCMediaPlayer {

	public MobileAPI mobileApi = null;
	private DataReceiverInterface updater = null;

	public SCMediaPlayer() {
		// The field starts null on every new instance, so this always fetches the singleton; the
		// field is public and can be replaced afterwards.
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
		int res = mobileApi.localPlayFF(speed);
		return res;
	}

	public void localPlayMute(int mute) {
		mobileApi.localPlayMute(mute);
	}

	public int localPlayPause() {
		int res = mobileApi.localPause();
		return res;
	}

	public int localPlayResume() {
		int res = mobileApi.localResume();
		return res;
	}

	public int localPlayStep() {
		int res = mobileApi.localStep();
		return res;
	}

	public int localSeek(long time) {
		int res = mobileApi.localSeek(time);
		return res;
	}

	public int localStart(String startTime) {
		int res = mobileApi.localStart(startTime);
		return res;
	}

	/*
	 * 停止播放
	 */
	public int localStop() {
		// Audio is stopped before the local stream.
		mobileApi.audioStop();
		int res = mobileApi.localStop();
		return res;
	}

	/**
	 * The field keeps only the first non-null updater. After that, every call forwards its own
	 * argument, even null, to mobileApi; before that, a null argument only prints an error.
	 */
	public void setDataUpdater(DataReceiverInterface updater) {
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
