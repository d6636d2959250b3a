/*
 * Base class whose DataObserver callbacks do nothing, so subclasses override only the ones they
 * handle. It also stores a grid adapter for subclasses.
 */
package com.dallatia.rxcam.mediamanager;

import com.dallatia.rxcam.util.DataObserver;
import com.dallatia.rxcam.viewdata.DragGridViewAdapter;

public abstract class VideoViewerManager implements DataObserver {
	protected static final int EXECUTE_TIME = 600000;

	protected DragGridViewAdapter dragAdapter;


	@Override
	public void viewUpdate(int arg1, int arg2) {
		
	}
	
	@Override
	public void ViewInfoUpdate(int arg1, int arg2, int arg3, int arg4, int channel) {
		
	}

	public void setVideoViewerAdapter(DragGridViewAdapter videoViewerAdapter) {
		this.dragAdapter = videoViewerAdapter;
	}
	
}
