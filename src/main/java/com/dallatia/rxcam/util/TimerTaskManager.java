/*
 * Process-wide registry of RalayStopTimerTask objects, looked up by DDNS ID without regard to
 * case. Inserting skips duplicates, and removing or clearing cancels each task before it leaves
 * the list.
 */
package com.dallatia.rxcam.util;

import java.util.ArrayList;
import java.util.List;

public class TimerTaskManager {
	
	private List<RalayStopTimerTask> timerTaskList = new ArrayList<RalayStopTimerTask>();
	

	private static TimerTaskManager timerTaskManager = null;
	/**
	 * Created lazily on first call; the method lock ensures that only one instance is ever made.
	 */
	public static synchronized TimerTaskManager getInstance() {
		
        if (timerTaskManager == null) {
            timerTaskManager = new TimerTaskManager();
        }
        
		return timerTaskManager;	
	}
	 
	public void insertTimerTask(RalayStopTimerTask timerTask) {
		
		if (null == timerTask) {
			return;
		}
		// if task isn't exist,insert
		if (!timerTaskList.contains(timerTask)) {
			timerTaskList.add(timerTask);
		}
		
	}
	public boolean isTimerTaskExist(String ddnsid) {
		
		boolean ret = false;
		int nSize = timerTaskList.size();
		for (int i = 0; i < nSize; i++) {
			
			// ddnsid must be non-null, since equalsIgnoreCase is called on it.
			if (ddnsid.equalsIgnoreCase(timerTaskList.get(i).getDdnsid())) {
				ret = true;
				break;
			}
		}
		return ret;
		
	}
	
	public void clearTimerTask() {
		
		for (int i = 0; i < timerTaskList.size(); i++) {
			RalayStopTimerTask task = timerTaskList.get(i);
			task.cancel();
		}
		timerTaskList.clear();
	}
	
	/**
	 * @see remove the task
	 * @param DDNSIP
	 */
	public void removeTimerTask(String DDNSIP) {

		// Cancels and removes every task whose ID matches, not just the first one.
		for (int i = 0; i < timerTaskList.size(); i++) {
			RalayStopTimerTask task = timerTaskList.get(i);
			if (DDNSIP.equalsIgnoreCase(task.getDdnsid())) {
				
				task.cancel();
				timerTaskList.remove(i);
				// stay on this index, the next task has moved into it
				i--;
			}
		}
	}
	
}
