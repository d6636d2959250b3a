/*
 * Popup for choosing how many video windows to show. The constructor inflates the layout, wires
 * the five buttons to one shared listener and builds a focusable popup that closes on outside
 * touch. showWindow places it centred above an anchor and starts a 3-second timer. A button press
 * posts ACTION_SELECTED_SHOWVIEWS_MODE with the window count in arg1 to the supplied handler, then
 * dismisses. Either the press or the timer closes the popup, and the dismiss listener cancels the
 * timer.
 */
package com.dallatia.rxcam.viewidget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.dallatia.rxcam.R;

public class ModePopupWindow {
    
    private static String TAG = ModePopupWindow.class.getSimpleName();
    private final Context mContext;
    private PopupWindow  popupWindow;
    private Handler      mHandler;

    private View view;

    private ImageButton   mShowFourWindowsBtn;
    private ImageButton   mShowSixWindowsBtn;
    private ImageButton   mShowEightWindowsBtn;
    private ImageButton   mShowNineWindowsBtn;
    private ImageButton   mShowSixteenWindowsBtn;
    private LinearLayout  mViewModeLayout;
    private int           leftMargin, topMargin;
    private TimeAsynTask  timeAsynTask;

    public ModePopupWindow(Context context, Handler handler) {
        this.mContext = context;
        this.mHandler = handler;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.view_mode, null);
        initViews();
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // An empty background drawable lets outside touches dismiss the popup on platform versions
        // that otherwise ignore setOutsideTouchable.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        
    }
    
    private void initViews() {
        mViewModeLayout = (LinearLayout) view.findViewById(R.id.view_mode_layout);
        
        mShowFourWindowsBtn = (ImageButton) view.findViewById(R.id.show_four_windows);
        mShowFourWindowsBtn.setOnClickListener(onClickListener);

        mShowSixWindowsBtn = (ImageButton) view.findViewById(R.id.show_six_windows);
        mShowSixWindowsBtn.setOnClickListener(onClickListener);

        mShowEightWindowsBtn = (ImageButton) view.findViewById(R.id.show_eight_windows);
        mShowEightWindowsBtn.setOnClickListener(onClickListener);

        mShowNineWindowsBtn = (ImageButton) view.findViewById(R.id.show_nine_windows);
        mShowNineWindowsBtn.setOnClickListener(onClickListener);

        mShowSixteenWindowsBtn = (ImageButton) view.findViewById(R.id.show_sixteen_windows);
        mShowSixteenWindowsBtn.setOnClickListener(onClickListener);
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * initViews attaches it.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Message msg = new Message();
            msg.what = Intents.ACTION_SELECTED_SHOWVIEWS_MODE;
            // Ids are compared in turn. A view id that matches none of the five buttons leaves
            // arg1 at 0, so the handler receives a count of 0.
            if(v.getId() == R.id.show_four_windows){
                msg.arg1 = 4;
            }
            else if (v.getId() == R.id.show_six_windows) {
                msg.arg1 = 6;
            }
            else if (v.getId() == R.id.show_eight_windows) {
                msg.arg1 = 8;
            }
            else if (v.getId() == R.id.show_nine_windows) {
                msg.arg1 = 9;
            }
            else if (v.getId() == R.id.show_sixteen_windows) {
                msg.arg1 = 16;
            }

            // The handler gets the message before the popup closes. Dismissing triggers the
            // listener that cancels the pending timer.
            mHandler.sendMessage(msg);
            popupWindow.dismiss();
        }
    };

    public void showWindow(View anchor) {
        // 测量弹出布局，使弹窗水平居中显示在anchor上方
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Measuring with UNSPECIFIED gives the layout's natural size before it is shown, which the
        // offsets below need.
        mViewModeLayout.measure(w, h);
        // 需要注意的是获得mViewModeLayout宽高是根据整个View控制的值去计算，而不是根据LinearLayout控制的值
        leftMargin = (anchor.getMeasuredWidth() - mViewModeLayout.getMeasuredWidth() )/ 2;
        topMargin = (anchor.getMeasuredHeight() + mViewModeLayout.getMeasuredHeight()) * -1;
        popupWindow.showAsDropDown(anchor, leftMargin, topMargin);
        
        // A new task is created on every show because an AsyncTask can be executed only once.
        timeAsynTask = new TimeAsynTask();
        timeAsynTask.execute();

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // cancel(true) interrupts the sleep. A cancelled task runs onCancelled instead of
                // onPostExecute, so the timer does not dismiss the popup a second time.
                timeAsynTask.cancel(true);
            }
        });
    }

    private class TimeAsynTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The interrupt from cancel is swallowed here; the task then returns and, being
                // cancelled, skips onPostExecute.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the UI thread after 3 seconds if the task was not cancelled, closing a popup
            // the user left open.
            popupWindow.dismiss();
        }
    }
}
