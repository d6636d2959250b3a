package com.dallatia.rxcam.customwidget;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.dallatia.rxcam.R;

/**
 * Borderless dialog with a spinner and a message. It cannot be cancelled by the user; it stays
 * until the code dismisses it or the process ends.
 */
public class ProgressDialog extends Dialog {

	private TextView msgText;

	public ProgressDialog(Context context) {
		super(context, R.style.dialog_style);
		setContentView(R.layout.progress_dialog);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		msgText = (TextView) findViewById(R.id.showmsg);
	}

	public void setMsgText(int resId) {
		msgText.setText(resId);
	}
}
