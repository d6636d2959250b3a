/*
 * Turns the horizontal scroll offset into a selected time, and reports touch starts and scroll
 * settling to an outside Handler. Each scroll change, unless isRefresh is set, passes the new x
 * offset to TimeBarUtil.setStartCalendar and redraws the ShowTimeProgressBar. Any touch action
 * other than ACTION_UP sends message 1002 and clears isRefresh. ACTION_UP starts a 5 ms poll
 * through ProcessHandler that sends 1001 once scrollX stops changing. init(bar, handler, util)
 * should run before the first touch, because the listener sends to mHandler directly.
 */
package com.dallatia.rxcam.timebar;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import java.lang.ref.WeakReference;

public class TimeBarHorizontalScrollView extends HorizontalScrollView {

    private static final String TAG = TimeBarHorizontalScrollView.class.getSimpleName();

    private ShowTimeProgressBar mShowTimeProgressBar;
    private TimeBarUtil mTimeBarUtil;
    /**
     * While true, scroll changes leave the selected time and the overlay untouched.
     */
    private boolean isRefresh = false;
    /**
     * -1 means no pending position. When posX equals it, sendMsgAfterStopScroll sends 1001 and
     * resets it.
     */
    private int mBeforePosX = -1;

    /**
     * A message code kept distinct from the 0 code that ProcessHandler also handles.
     */
    private static final int touchEventId = -9983761;
    /**
     * scrollX seen on the previous poll; an unchanged value means scrolling has stopped.
     */
    private int lastX = 0;
    private Handler mHandler;
    private Handler localHandler;

    public TimeBarHorizontalScrollView(Context context) {
        super(context);
        init();
    }

    public TimeBarHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TimeBarHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {

                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    // poll the scroll position until scrolling has stopped
                    localHandler.sendMessageDelayed(localHandler.obtainMessage(touchEventId, v), 5);
                } else {
                    mHandler.sendEmptyMessage(1002);
                    isRefresh = false;
                }
                // Returns false so HorizontalScrollView still receives the event and can scroll
                // and fling.
                return false;
            }
        });
        // The handler keeps the view only through a WeakReference, so queued poll messages do not
        // hold it alive.
        localHandler = new ProcessHandler(this);

    }

    private void sendMsgAfterStopScroll(Bundle data) {
        int posX = data.getInt("posX");
        if (mBeforePosX == posX) {
            if (mHandler != null) {
                mHandler.sendEmptyMessage(1001);
            }

            mBeforePosX = -1;
        }
    }

    private void sendOverScrolledEvent() {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(1001);
        }
        // Once the scroll has settled, scroll changes update the time again.
        isRefresh = false;
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return super.computeHorizontalScrollOffset();
    }

    @Override
    public void fling(int velocityX) {
        super.fling(velocityX);

    }

    public void init(ShowTimeProgressBar mShowTimeProgressBar, Handler mHandler, TimeBarUtil mTimeBarUtil) {
        this.mShowTimeProgressBar = mShowTimeProgressBar;
        this.mHandler = mHandler;
        this.mTimeBarUtil = mTimeBarUtil;
    }

    public boolean isRefresh() {
        return isRefresh;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (!isRefresh) {
            if(mTimeBarUtil != null) {
                // l is the new horizontal scroll offset in pixels.
                mTimeBarUtil.setStartCalendar(l);
                mShowTimeProgressBar.invalidate();
            }
        }
    }


    public void setRefresh(boolean isRefresh) {
        this.isRefresh = isRefresh;
    }

    static class ProcessHandler extends Handler {
        WeakReference<TimeBarHorizontalScrollView> mWeakReference;

        public ProcessHandler(TimeBarHorizontalScrollView param) {
            this.mWeakReference = new WeakReference<TimeBarHorizontalScrollView>(param);
        }

        @Override
        public void handleMessage(Message msg) {
            TimeBarHorizontalScrollView myScrollView = mWeakReference.get();
            switch (msg.what) {
                // Expects a Bundle carrying the int "posX".
                case 0:
                    Bundle data = msg.getData();
                    myScrollView.sendMsgAfterStopScroll(data);
                    break;
                case touchEventId:
                    View v = (View) msg.obj;

                    // Polls every 5 ms. When scrollX is unchanged since the last poll, scrolling
                    // counts as finished. Each view keeps its own lastX.
                    if (myScrollView.lastX == v.getScrollX()) {
                        myScrollView.sendOverScrolledEvent();
                    } else {
                        myScrollView.lastX = v.getScrollX();
                        // Re-posts with the same view, so polling continues every 5 ms until two
                        // reads match.
                        sendMessageDelayed(obtainMessage(touchEventId, v), 5);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Replaces only the util; the bar and handler from init are kept.
     */
    public void setmTimeBarUtil(TimeBarUtil mTimeBarUtil) {
        this.mTimeBarUtil = mTimeBarUtil;
    }
}
