package com.dallatia.rxcam.calview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.dallatia.rxcam.R;

import java.util.Calendar;

/**
 * Day grid of one month, weeks starting on Sunday, six rows. It starts on the current month.
 * Days with recordings are marked from a bit mask (bit d-1 for day d). A tap records the touched
 * cell (null off the days) and tells the day click listener; a month change tells the month
 * change listener.
 */
public class CalendarView extends View {

	public interface OnMonthChangeListener {
		public void onMonthChanged();
	}

	private static final int ROWS = 6;
	private static final int COLUMNS = 7;

	private OnMonthChangeListener mMonthChangeListener;
	CalendarLayout.OnDayClickListener mDayClickListener;

	/** First day of the shown month */
	private Calendar mCalendar;
	private Cell[] mCells;
	private Cell mTouchedCell;
	private int mMonthData = 0;

	private Paint mTextPaint;
	private Paint mMarkPaint;

	public CalendarView(Context context) {
		super(context);
		mCalendar = Calendar.getInstance();
		mCalendar.set(Calendar.DAY_OF_MONTH, 1);

		float density = getResources().getDisplayMetrics().density;
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(Color.BLACK);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(16 * density);
		mMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mMarkPaint.setColor(getResources().getColor(R.color.skyblue));

		initCells();
	}

	public void setMonthChangeListener(OnMonthChangeListener listener) {
		mMonthChangeListener = listener;
	}

	public int getYear() {
		return mCalendar.get(Calendar.YEAR);
	}

	/** 1 to 12 */
	public int getMonth() {
		return mCalendar.get(Calendar.MONTH) + 1;
	}

	public Cell getmTouchedCell() {
		return mTouchedCell;
	}

	/**
	 * Marks day d when bit d-1 of days is set; 0 or less clears every mark.
	 */
	public void setMonthData(int days) {
		mMonthData = days;
		for (Cell cell : mCells) {
			cell.setFlag(days > 0 && ((days >> (cell.getDayOfMonth() - 1)) & 1) == 1);
		}
		invalidate();
	}

	void previousMonth() {
		changeMonth(-1);
	}

	void nextMonth() {
		changeMonth(1);
	}

	/**
	 * The marks belong to the month they were searched for, so the new month starts unmarked.
	 */
	private void changeMonth(int amount) {
		mCalendar.add(Calendar.MONTH, amount);
		mTouchedCell = null;
		mMonthData = 0;
		initCells();
		layoutCells();
		invalidate();
		if (mMonthChangeListener != null) {
			mMonthChangeListener.onMonthChanged();
		}
	}

	private void initCells() {
		int year = getYear();
		int month = getMonth();
		int days = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		mCells = new Cell[days];
		for (int d = 1; d <= days; d++) {
			mCells[d - 1] = new Cell(year, month, d, new Rect());
		}
		setMonthData(mMonthData);
	}

	/** Places day d in its column by weekday, Sunday first */
	private void layoutCells() {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		int offset = mCalendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		for (int i = 0; i < mCells.length; i++) {
			int index = offset + i;
			int row = index / COLUMNS;
			int column = index % COLUMNS;
			int left = getPaddingLeft() + column * width / COLUMNS;
			int top = getPaddingTop() + row * height / ROWS;
			mCells[i].bound.set(left, top, getPaddingLeft() + (column + 1) * width / COLUMNS,
					getPaddingTop() + (row + 1) * height / ROWS);
		}
	}

	/**
	 * Without an exact height, rows are as tall as columns are wide, within the room given.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (heightMode != MeasureSpec.EXACTLY) {
			int wanted = (width - getPaddingLeft() - getPaddingRight()) / COLUMNS * ROWS
					+ getPaddingTop() + getPaddingBottom();
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(wanted, height);
			} else {
				height = wanted;
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		layoutCells();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Cell cell : mCells) {
			cell.draw(canvas, mTextPaint, mMarkPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			mTouchedCell = null;
			for (Cell cell : mCells) {
				if (cell.hitTest((int) event.getX(), (int) event.getY())) {
					mTouchedCell = cell;
					break;
				}
			}
			if (mDayClickListener != null) {
				mDayClickListener.onDayClick();
			}
		}
		return true;
	}
}
