/*
 * Holds the playback state of one small video view: device and channel, loading, played, stopped
 * and recording flags, and bookkeeping fields. Only the DVR ID and used-flag accessors and
 * setChannel lock on the object; all other members are plain reads and writes.
 */
package com.dallatia.rxcam.viewdata;

public class MiniView {

    /**
     * Starts at -1, meaning no device is assigned yet.
     */
    private int dvrId;
    private String deviceName ="";
    /**
     * Starts at -1, meaning no channel is assigned yet.
     */
    private int channel;
    private boolean isLoading;
    private boolean isPlayed;
    /**
     * Starts true, so a new view counts as stopped until playback begins.
     */
    private boolean isStop;
    private int viewAnchorPoint;
    /**
     * Not set in the constructor, so it starts at 0; isUsed and isReopen likewise start false.
     */
    private long flag;
    private boolean isUsed;
    private boolean isReopen;
    /**
     * Package-private, so classes in viewdata can read it without the getter.
     */
    boolean recording;

    public MiniView() {
        super();
        dvrId = -1;
        channel = -1;
        isLoading = false;
        isPlayed = false;
        isStop = true;
        recording = false;
        viewAnchorPoint = 0;
    }

    public int getChannel() {
        return channel;
    }

    public  String getDeviceName() {
    	return deviceName;
    }
    
    public synchronized int getDvrId() {
        return dvrId;
    }

    public long getFlag() {
        return flag;
    }

    public int getViewAnchorPoint() {
        return viewAnchorPoint;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public boolean isPlayed() {
        return isPlayed;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isReopen() {
        return isReopen;
    }

    public boolean isStop() {
        return isStop;
    }

    public synchronized boolean isUsed() {
        return isUsed;
    }

    public synchronized void setChannel(int channel) {
        this.channel = channel;
    }

    public  void setDeviceName(String deviceName) {
    	this.deviceName = deviceName;
    }
    
    public synchronized void setDvrId(int dvrId) {
        this.dvrId = dvrId;
    }

    public void setFlag(long flag) {
        this.flag = flag;
    }

    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    public void setPlayed(boolean isPlayed) {
        this.isPlayed = isPlayed;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public void setReopen(boolean isReopen) {
        this.isReopen = isReopen;
    }

    public void setStop(boolean isStop) {
        this.isStop = isStop;
    }

    public synchronized void setUsed(boolean isUsed) {
        this.isUsed = isUsed;
    }

    public void setViewAnchorPoint(int viewAnchorPoint) {
        this.viewAnchorPoint = viewAnchorPoint;
    }
}
