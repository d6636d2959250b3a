/*
 * Builds the calendar screen in its constructor as three stacked rows: a month bar, a weekday bar
 * and the day grid. The month bar's buttons only call the grid's month change methods, so the
 * shown month lives in the CalendarView alone. setDayClickListener writes straight into the grid's
 * field, so it can be called at any time after construction.
 */
package com.dallatia.rxcam.calview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallatia.rxcam.R;

/**
 * The month calendar: a row with the previous and next month buttons, the weekday names from
 * Sunday, and the day grid (getMainView). A tapped day goes to the day click listener, which
 * reads the day from getMainView().getmTouchedCell().
 */
public class CalendarLayout extends LinearLayout {

	public interface OnDayClickListener {
		public void onDayClick();
	}

	/**
	 * Order must start on Sunday, because CalendarView places its columns Sunday first. The
	 * resource names stand as they are.
	 */
	private static final int[] WEEKDAYS = { R.string.Sunday, R.string.Monday, R.string.Tuesday,
			R.string.Wensday, R.string.Thursday, R.string.Friday, R.string.Saturday };

	private CalendarView mainView;

	public CalendarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);

		LinearLayout monthBar = new LinearLayout(context);
		monthBar.setOrientation(HORIZONTAL);
		Button prevBtn = new Button(context);
		prevBtn.setText("<");
		Button nextBtn = new Button(context);
		nextBtn.setText(">");
		monthBar.addView(prevBtn, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// The empty weighted spacer takes all spare width, pushing the next button to the right
		// edge.
		monthBar.addView(new View(context), new LayoutParams(0, 0, 1));
		monthBar.addView(nextBtn, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(monthBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		LinearLayout weekBar = new LinearLayout(context);
		weekBar.setOrientation(HORIZONTAL);
		for (int i = 0; i < WEEKDAYS.length; i++) {
			TextView day = new TextView(context);
			day.setText(WEEKDAYS[i]);
			day.setGravity(Gravity.CENTER);
			day.setTextColor(Color.BLACK);
			day.setSingleLine(true);
			// Seven equal weights over the full width give seven equal labels. They line up with
			// the grid, which also splits its width by seven, as long as the grid has no
			// horizontal padding.
			weekBar.addView(day, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		addView(weekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		mainView = new CalendarView(context);
		// A height of 0 with weight 1 gives the grid whatever height the two bars leave.
		addView(mainView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		prevBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Changing month also drops the touched cell and all marks, then tells the month
				// change listener.
				mainView.previousMonth();
			}
		});
		nextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainView.nextMonth();
			}
		});
	}

	public CalendarView getMainView() {
		return mainView;
	}

	public void setDayClickListener(OnDayClickListener listener) {
		// The grid calls this on every finger lift, even off the days, where getmTouchedCell()
		// returns null.
		mainView.mDayClickListener = listener;
	}
}
