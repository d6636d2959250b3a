package com.dallatia.rxcam.viewdata;

/**
 * One view's entry in a capture-all batch: where to take the picture from and the file to write.
 * gotPic stays false for entries that have no view to take.
 */
public class SnapshotInfo {
	
	public int dvrId;
	public int channel;
	public String devName;
	public String imagepath;
	public boolean gotPic = false;
}
