/*
 * Bridges Java to native networking and media code. The static initializer loads one of two media
 * libraries, chosen by ApplicationAttr.CPU_ENABLED_NEON, and then RSIOSNet, so the native methods
 * below can resolve. Callers share one instance from getInstance, whose construction also creates
 * the shared AudioPlayer. The static callbacks forward events and media data to the receiver held
 * in the static dataUpdater field. Audio goes through the static audioPlayer field.
 */
package com.dallatia.rxcam;

import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.media.AudioPlayer;
import com.dallatia.rxcam.network.ChannelParam;
import com.dallatia.rxcam.network.DataReceiverInterface;
import com.dallatia.rxcam.network.DeviceProperty;
import com.dallatia.rxcam.network.SearchChannelObject;
import com.dallatia.rxcam.network.UserRightParam;

public class MobileAPI
{
	static 
	{
		// When the flag is true the library is found by name through loadLibrary; otherwise
		// System.load needs the full file path held in DisabledNeonLibraryPath.
		if(ApplicationAttr.CPU_ENABLED_NEON)
		{
			System.loadLibrary("ffmpeg");
		}
		else
		{
			System.load(ApplicationAttr.DisabledNeonLibraryPath);
		}
		System.loadLibrary("RSIOSNet");
	}
	
	/**
	 * Static so the static callbacks can reach it without an instance; each setDataUpdater call
	 * replaces it, so only one receiver is active.
	 */
	private static DataReceiverInterface dataUpdater = null;
	private static MobileAPI mobileApi = null;
	/**
	 * Built only by the constructor, so initAudio and write do nothing until getInstance has run
	 * once.
	 */
	private static AudioPlayer audioPlayer = null;
	private MobileAPI()
	{
		if(audioPlayer == null)
			audioPlayer = new AudioPlayer();
	}
	
	/**
	 * Synchronized so concurrent first calls cannot build two instances; the first one built is
	 * returned from then on.
	 */
	public static synchronized MobileAPI getInstance()
	{
		if(mobileApi == null)
			mobileApi = new MobileAPI();
		return mobileApi;
	}
	
	/**
	 * Does nothing while no receiver is set, so events arriving before setDataUpdater are dropped
	 * rather than failing.
	 */
	public static void update(int type, int arg1, int arg2, int arg3, int arg4)
	{
		if(dataUpdater != null)
			dataUpdater.update(type, arg1, arg2, arg3, arg4);
	}
	
	public native int init();
	public native void setNativeMediaMode(int mode);
	public native void opengl2Init();
	public native void localPlayMute(int mute);
	public native int localStart(String path);
	public native int localStep();
	public native void render(int channel, int view_id);
	public native int localPause();
	public native int localResume();
	public native int localSeek(long time);
	public native long getPlayTime(int time, int type);
	public native int localStop();
	public native int localPlayFF(int speed);
	public native int login(String[] ipPort, int channels, int reserved);
	public native int isAdmin(int handle);
	public native int loginOut(int handle);
	public native int getDeviceType(int handle);
	public native int getChannelNum(int handle);
	public native byte[] getChannelName(int channel);
	public native int setParam(int handle, int channel, ChannelParam cp);
	public native int getParam(int handle, int channel, ChannelParam cp);
	public native int getLocalRange(long[] range);
	public native long getLocalTime();
	public native int getUserRight(int handle, UserRightParam ur);
	public native int resetUserPassword(int handle, String userName);
	public native int liveStart(int handle, int channel, int type);
	public native int liveStopRecord(int handle, int channel);
	public native int liveStartRecord(int handle, int channel, String path);
	public native int snapshot(int handle, int channel, String path, int format);
	public native int liveStop(int handle, int channel);
	public native void setFocusedView(int channel, int view_id);
	public native void releaseSnapshotCapture();
	public native void snapshotCapture();
	public native int liveMute(int handle, int channel, int mute);
	public native int ptzControl(int handle, int channel, int control, int normalSpeed, int presetNum, int reserved);
	private native void destroy();
	public native int searchMonth(int handle, int channel, int yearmonth);
	public native int searchDay(int handle, int channel, int year, int month, int day, int hour);
	public native SearchChannelObject[] searchDayDetail(int handle, int channel);
	public native int playStart(int handle, int channel, int dayNo, int year, int month, int day, int hour, int minute, int second, int endHour, int endMinute);
	public native int playStop(int handle, int channel);
	public native void playMute(int handle, int channel, int mute);
	public native void playFF(int handle, int channel, int speed);
	public native int playResume(int handle, int channel);
	public native int playPause(int handle, int channel);
	public native int playSeek(int handle, int channel, int year, int month, int day, int hour, int minute, int second, int endHour, int endMinute, int endSecond);
	public native int playRecordStop(int handle, int channel);
	public native int playRecordStart(int handle, int channel, String path);
	public native int getDeviceProperty(int handle, DeviceProperty dp);
	public native int initP2P(String addr);
	/**
	 * Forwards straight to dataUpdater, so a receiver must be set before native code delivers
	 * media info; the same holds for the three frame and audio callbacks below.
	 */
	public static void nativeVideoInfo(int width, int height, int format, int extra1, int extra2)
	{
		dataUpdater.videoInit(width, height, format, extra1, extra2);
	}

	public static void nativeVideoFrame(byte[] data, long timeStamp, long frameTime, int channel, int viewId)
	{
		dataUpdater.videoFrame(data, timeStamp, frameTime, channel, viewId);
	}
	public static void nativeAudioInfo(int channel, int sampleRate, int bits, int format, int reserved)
	{
		dataUpdater.audioInit(channel, sampleRate, bits, format, reserved);
	}
	public static void nativeAudioFrame(byte[] data, int offset, int length)
	{
		dataUpdater.audioFrame(data, offset, length);
	}
	public static void requestRender(int channel, int view_id)
	{
		if(dataUpdater != null)
			dataUpdater.viewUpdate(channel, view_id);
	}
	/**
	 * An instance method writing a static field, so the receiver serves every callback; passing
	 * null makes update and requestRender skip forwarding.
	 */
	public void setDataUpdater(DataReceiverInterface obj)
	{
		dataUpdater = obj;	
	}
	public static void initAudio(int samplerate, int channel, int bit)
	{
		if(audioPlayer != null)
		{
			audioPlayer.init(samplerate, channel, bit);
		}
	}

	public void audioDestroy()
	{
		if(audioPlayer != null)
		{
			audioPlayer.destroy();
		}
	}
	/**
	 * Hands the player a new array holding only the slice. For example, a 10-byte array with
	 * offset 2 and length 4 yields bytes 2 to 5. Arrays.copyOfRange throws on a negative offset,
	 * an offset past the end or a negative length, and zero-pads if offset + length runs past the
	 * end.
	 */
	public static void write(byte data[], int offset, int length)
	{
		if(audioPlayer != null)
		{
			audioPlayer.write(java.util.Arrays.copyOfRange(data, offset, offset + length));
		}
	}
	public void audioStop()
	{
		if(audioPlayer != null)
		{
			audioPlayer.stop();
		}
	}
	
	/**
	 * Releases the Java audio player before the private native destroy; the singleton and
	 * audioPlayer references are left set.
	 */
	public void destroyAll()
	{
		audioDestroy();
		destroy();
	}
}
