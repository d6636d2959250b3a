/*
 * Draws the currently selected time as red text over the timeline, plus a thin vertical marker in
 * a resource colour. When getUseDay() is 1, a single date-time string and the marker sit at
 * getStarTimePosition(). Otherwise the date is drawn left of the horizontal centre, the time right
 * of it, and the marker at the centre. Nothing is drawn until setMTimeBarUtil supplies a util;
 * TimeBarHorizontalScrollView invalidates this view as it scrolls.
 */
package com.dallatia.rxcam.timebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dallatia.rxcam.R;

import java.util.Calendar;

public class ShowTimeProgressBar extends ImageView {
    private static final String TAG = ShowTimeProgressBar.class.getSimpleName();
    private TimeBarUtil mTimeBarUtil;

    private Calendar startTime = Calendar.getInstance();
    private Paint localPaint = new Paint();
    private int mLayoutHeight;
    private int mLayoutWidth;
    private Rect localRect = new Rect();


    public ShowTimeProgressBar(Context context) {
        super(context);
    }

    public ShowTimeProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(mTimeBarUtil == null){
            return;
        }
        mLayoutWidth = getMeasuredWidth();
        mLayoutHeight = getMeasuredHeight();
        // Works on its own Calendar, filled from the util's selected time on every draw.
        startTime.setTimeInMillis(mTimeBarUtil.getSelectTime().getTimeInMillis());
        localPaint.setColor(Color.RED);
        localPaint.setTextSize(mLayoutHeight / 4);
        if (mTimeBarUtil.getUseDay() == 1) {
            String dateStr = TimeBarUtil.getDateTime2Str(startTime);
            localPaint.getTextBounds(dateStr, 0, dateStr.length(), localRect);
            // The text baseline is a quarter of the view height down, starting 2 px right of the
            // marker.
            canvas.drawText(dateStr, mTimeBarUtil.getStarTimePosition() + 2, mLayoutHeight / 4, localPaint);
        } else {
            String dateStr = TimeBarUtil.getDayOfCalendar2Str(startTime);
            localPaint.getTextBounds(dateStr, 0, dateStr.length(), localRect);
            // The date ends 5 px left of centre at a fixed 13 px baseline. For width 400 and a
            // text width of 80: x = 200 − 80 − 5 = 115.
            canvas.drawText(dateStr, mLayoutWidth / 2 - localRect.width() - 5, 13, localPaint);
            canvas.drawText(TimeBarUtil.getTimeOfCalendar2Str(startTime), mLayoutWidth / 2 + 2, 13, localPaint);
        }

        localPaint.setColor(getResources().getColor(R.color.show_timebar_time_color));
        if(mTimeBarUtil.getUseDay() == 1) {
            // A 1-pixel marker whose right edge lies exactly on the start position.
            canvas.drawRect(mTimeBarUtil.getStarTimePosition() - 1, 0, mTimeBarUtil.getStarTimePosition(), mLayoutHeight, localPaint);
        } else {
            canvas.drawRect(mLayoutWidth / 2 - 1, 0, mLayoutWidth / 2, mLayoutHeight, localPaint);
        }
    }

    /**
     * Only stores the util; the caller must invalidate for it to show.
     */
    public void setMTimeBarUtil(TimeBarUtil mTimeBarUtil) {
        this.mTimeBarUtil = mTimeBarUtil;
    }
}
