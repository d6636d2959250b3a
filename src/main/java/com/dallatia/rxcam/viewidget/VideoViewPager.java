/*
 * ViewPager that stops intercepting swipes while the current page's MultiViewLayout is being
 * touched, or is scaled to full with mNextView equal to 1. In those cases the gesture stays with
 * the video view. Until initVideoPageView supplies the page list, paging works normally.
 */
package com.dallatia.rxcam.viewidget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dallatia.rxcam.customwidget.MultiViewLayout;

import java.util.List;

/**
 * Video viewpager滑动时，当前如果有放大的video，则不进行滑动操作。
 * 
 */

public class VideoViewPager extends ViewPager {
	private static final String TAG = VideoViewPager.class.getSimpleName();
	private List<MultiViewLayout> pageViews;
	
	public VideoViewPager(Context context) {
		this(context, null);
	}
	
	public VideoViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void initVideoPageView(List<MultiViewLayout> pageViews){
		this.pageViews = pageViews;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The size check makes a current index with no entry in the list fall back to normal
		// paging instead of throwing.
		if (pageViews!=null && pageViews.size()>getCurrentItem()) {
			MultiViewLayout multiView = pageViews.get(getCurrentItem());
			if (multiView.isOnTouch || (multiView.isScaledToFull && multiView.mNextView==1)) {	
				return false;			
			}			
		} 
		return super.onInterceptTouchEvent(ev);
	}
}
