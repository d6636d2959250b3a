package com.dallatia.rxcam.customwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallatia.rxcam.R;

/**
 * Title bar shared by the screens: a back item on the left, the title in the middle and an
 * action item on the right. The screens set their click listeners on undo_layout and
 * next_layout, and may change the action text through next_tv.
 */
public class HeadLayout extends LinearLayout {

	/** 返回 */
	public LinearLayout undo_layout;
	/** 右侧操作 */
	public LinearLayout next_layout;
	public TextView next_tv;

	private TextView undo_tv;
	private TextView title_tv;

	public HeadLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.layout_head_title, this, true);
		undo_layout = (LinearLayout) findViewById(R.id.undo_layout);
		next_layout = (LinearLayout) findViewById(R.id.next_layout);
		undo_tv = (TextView) findViewById(R.id.undo);
		title_tv = (TextView) findViewById(R.id.title);
		next_tv = (TextView) findViewById(R.id.next_text);
	}

	/**
	 * String resource ids for the back text, the title and the action text. An id of 0 or less
	 * hides that item; the side items stay in place while hidden, so the title stays centred.
	 */
	public void setTitle(int undoId, int titleId, int nextId) {
		setItem(undo_layout, undo_tv, undoId > 0 ? getContext().getString(undoId) : null);
		title_tv.setText(titleId > 0 ? getContext().getString(titleId) : "");
		setItem(next_layout, next_tv, nextId > 0 ? getContext().getString(nextId) : null);
	}

	/**
	 * Same as setTitle(int, int, int) with the texts themselves; null hides a side item.
	 */
	public void setTitle(String undo, String title, String next) {
		setItem(undo_layout, undo_tv, undo);
		title_tv.setText(title != null ? title : "");
		setItem(next_layout, next_tv, next);
	}

	private void setItem(View layout, TextView textView, String text) {
		if (text != null) {
			textView.setText(text);
			layout.setVisibility(View.VISIBLE);
		} else {
			textView.setText("");
			layout.setVisibility(View.INVISIBLE);
		}
	}
}
