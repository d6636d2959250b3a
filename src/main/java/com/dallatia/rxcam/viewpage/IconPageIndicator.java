package com.dallatia.rxcam.viewpage;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dallatia.rxcam.R;

/**
 * A centred row of icons, one per page of the bound ViewPager, taken from its IconPagerAdapter.
 * The icon of the current page is in the selected state, the others are not.
 */
public class IconPageIndicator extends LinearLayout implements PageIndicator {
	
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	
	public IconPageIndicator(Context context) {
		this(context, null);
	}
	
	public IconPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs, R.attr.vpiIconPageIndicatorStyle);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}
	
	/**
	 * Stops listening to a previously bound pager, then shows the icons of the new one.
	 */
	@Override
	public void setViewPager(ViewPager view) {
		if (mViewPager == view) {
			return;
		}
		if (mViewPager != null) {
			mViewPager.removeOnPageChangeListener(this);
		}
		mViewPager = view;
		mViewPager.addOnPageChangeListener(this);
		notifyDataSetChanged();
	}
	
	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}
	
	/**
	 * One icon per page the adapter counts now; the pager's current page is selected.
	 */
	@Override
	public void notifyDataSetChanged() {
		removeAllViews();
		IconPagerAdapter iconAdapter = (IconPagerAdapter) mViewPager.getAdapter();
		int count = iconAdapter.getCount();
		for (int i = 0; i < count; i++) {
			ImageView view = new ImageView(getContext());
			view.setImageResource(iconAdapter.getIconResId(i));
			addView(view);
		}
		selectIcon(mViewPager.getCurrentItem());
		requestLayout();
	}
	
	private void selectIcon(int item) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			getChildAt(i).setSelected(i == item);
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}
	
	@Override
	public void onPageSelected(int position) {
		selectIcon(position);
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}
}
