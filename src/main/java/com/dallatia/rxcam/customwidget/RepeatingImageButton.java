package com.dallatia.rxcam.customwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * An ImageButton that calls its RepeatListener while it is held: once when pressed and then
 * every REPEAT_INTERVAL ms, each time with true, and a last time with false when released.
 */
public class RepeatingImageButton extends ImageButton {

	public interface RepeatListener {
		/**
		 * @param repeating true while the button is held, false once it is released
		 */
		void onRepeat(View view, boolean repeating);
	}

	private static final long REPEAT_INTERVAL = 500;

	private RepeatListener mListener;
	private boolean mHeld = false;

	private Runnable mRepeater = new Runnable() {
		@Override
		public void run() {
			if (mHeld) {
				doRepeat(true);
				postDelayed(this, REPEAT_INTERVAL);
			}
		}
	};

	public RepeatingImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setLongClickable(false);
	}

	public void setRepeatListener(RepeatListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mHeld = true;
			removeCallbacks(mRepeater);
			doRepeat(true);
			postDelayed(mRepeater, REPEAT_INTERVAL);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mHeld) {
				mHeld = false;
				removeCallbacks(mRepeater);
				doRepeat(false);
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}

	private void doRepeat(boolean repeating) {
		if (mListener != null) {
			mListener.onRepeat(this, repeating);
		}
	}
}
