/*
 * Draws a selection border inside a RelativeLayout. One stroke paint and one rectangle are reused
 * on every draw, and the border colour follows the selected flag. setSelect stores the flag and
 * invalidates, so the next onDraw repaints the border in the new colour.
 */
package com.dallatia.rxcam.viewidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.dallatia.rxcam.R;

public class CustomRelativeLayout extends RelativeLayout {

    private static String TAG = CustomRelativeLayout.class.getSimpleName();
    private int         mLayoutWidth;
    private int         mLayoutHeight;
    private boolean     isSelect      = false;
    private Paint       paint         = new Paint();
    private RectF       rectF         = new RectF();

    public CustomRelativeLayout(Context context) {
        this(context, null);
    }
    
    /**
     * Sets up the 2-pixel anti-aliased outline paint. The three-argument constructor repeats these
     * settings rather than delegating here, so the two must be changed together.
     */
    public CustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setAntiAlias(true);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setAntiAlias(true);
    }

    public boolean isSelect() {
        return isSelect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // content width and height
        mLayoutWidth = getMeasuredWidth();
        mLayoutHeight = getMeasuredHeight();
        // Measured size is zero before the first layout pass, so no border is drawn until real
        // bounds exist.
        if (mLayoutWidth <= 0 || mLayoutHeight <= 0)
            return;
        
        if(isSelect){
            paint.setColor(getResources().getColor(R.color.lightblue));
        }else{
            paint.setColor(Color.DKGRAY);
        }
        // Insetting by 2 keeps the centred 2-pixel stroke inside the view. For a 100×60 layout the
        // rect is (2,2,98,58), and the line covers pixels 1 to 3 in from each edge.
        rectF.set(2,2,mLayoutWidth-2,mLayoutHeight-2);
        canvas.drawRect(rectF, paint);
        
    }

    public void setSelect(boolean isSelect) {
        this.isSelect = isSelect;
        invalidate();
    }
}
