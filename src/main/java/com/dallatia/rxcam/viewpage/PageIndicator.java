package com.dallatia.rxcam.viewpage;

import android.support.v4.view.ViewPager;

/**
 * A view that shows which page of a ViewPager is current. It listens to the pager itself, so a
 * screen that wants page changes gives its listener to the indicator instead of the pager.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
	
	/**
	 * Binds the indicator to the pager, whose adapter must already be set.
	 */
	void setViewPager(ViewPager view);
	
	/**
	 * The listener receives every page event the indicator gets from the pager.
	 */
	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
	
	/**
	 * Rebuilds the indicator after the number of pages has changed.
	 */
	void notifyDataSetChanged();
}
