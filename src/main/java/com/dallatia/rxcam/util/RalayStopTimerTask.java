package com.dallatia.rxcam.util;

import java.util.TimerTask;

/**
 * Timer task that stops a relay connection after a while. It carries the DDNS id of its device,
 * by which TimerTaskManager finds and removes it; each user supplies run(), which asks its screen
 * to stop the streams of that id.
 */
public abstract class RalayStopTimerTask extends TimerTask {
	
	private final String ddnsid;
	
	public RalayStopTimerTask(String ddnsid) {
		this.ddnsid = ddnsid;
	}
	
	public String getDdnsid() {
		return ddnsid;
	}
}
