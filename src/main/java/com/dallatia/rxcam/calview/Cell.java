package com.dallatia.rxcam.calview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * One day of the month grid. month is 1-based. flag is true when the day has recordings.
 */
public class Cell {

	private int year;
	private int month;
	private int dayOfMonth;
	private boolean flag = false;
	Rect bound;

	Cell(int year, int month, int dayOfMonth, Rect bound) {
		this.year = year;
		this.month = month;
		this.dayOfMonth = dayOfMonth;
		this.bound = bound;
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	public int getDayOfMonth() {
		return dayOfMonth;
	}

	public boolean getFlag() {
		return flag;
	}

	void setFlag(boolean flag) {
		this.flag = flag;
	}

	boolean hitTest(int x, int y) {
		return bound.contains(x, y);
	}

	/**
	 * A marked day gets a filled circle behind its number.
	 */
	void draw(Canvas canvas, Paint textPaint, Paint markPaint) {
		float cx = bound.exactCenterX();
		float cy = bound.exactCenterY();
		if (flag) {
			float radius = Math.min(bound.width(), bound.height()) * 0.4f;
			canvas.drawCircle(cx, cy, radius, markPaint);
		}
		// Vertically centred on the cell: the baseline sits half the glyph height below centre.
		float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2;
		canvas.drawText(String.valueOf(dayOfMonth), cx, baseline, textPaint);
	}
}
