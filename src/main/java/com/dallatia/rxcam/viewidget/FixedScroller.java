package com.dallatia.rxcam.viewidget;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller that runs every scroll for the same time, whatever duration is asked for. Set into a
 * ViewPager by reflection, it makes paging take DURATION ms with the given interpolator.
 */
public class FixedScroller extends Scroller {
    private static final int DURATION = 500;

    public FixedScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, DURATION);
    }
}
