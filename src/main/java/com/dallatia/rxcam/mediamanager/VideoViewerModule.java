/*
 * Keeps one process-wide set of 36 video viewer layouts, built once from the Context passed to the
 * first getInstance call; later calls ignore their Context. Each layout's viewer gets its index as
 * surface number and as its live-plus button tag.
 */
package com.dallatia.rxcam.mediamanager;

import android.content.Context;

import com.dallatia.rxcam.viewidget.VideoViewerLayout;

public class VideoViewerModule {

	public static final int MAX_VIDEO_COUNTS = 36;

	private static VideoViewerModule videoViewerManager = null;
	private Context context = null;

	private VideoViewerLayout[] videoViewerLayouts = new VideoViewerLayout[MAX_VIDEO_COUNTS];

	private VideoViewerModule(Context context) {
		this.context = context;
		initVideoViews();
	}

	public synchronized final static VideoViewerModule getInstance(
			Context context) {
		if (videoViewerManager == null) {
			videoViewerManager = new VideoViewerModule(context);
		}
		return videoViewerManager;
	}

	/**
	 * Returns the module's own array, so writes to it change what every caller sees.
	 */
	public VideoViewerLayout[] getVideoViewsLayout() {
		return videoViewerLayouts;
	}

	/**
	 * Calling this again replaces all 36 layouts with new ones.
	 */
	public void initVideoViews() {
		for (int i = 0; i < MAX_VIDEO_COUNTS; i++) {
			videoViewerLayouts[i] = new VideoViewerLayout(context);
			videoViewerLayouts[i].getVideoViewer().setGLSurfaceViewNum(i);
			videoViewerLayouts[i].getVideoViewer().getmLivePlusImageBtn()
					.setTag(i);
		}
	}

}
