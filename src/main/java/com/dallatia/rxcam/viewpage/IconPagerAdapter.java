package com.dallatia.rxcam.viewpage;

/**
 * Adapter side of IconPageIndicator: one icon per page.
 */
public interface IconPagerAdapter {
	
	/**
	 * Drawable resource shown for the page at index.
	 */
	int getIconResId(int index);
	
	int getCount();
}
