/*
 * Lets the user set a new device password and hands it back to the screen that opened this one.
 * onCreate reads the session and device extras, then Save checks the two entries and calls
 * SCDevice on a worker thread. The worker posts REQUEST_COMPLETE or REQUEST_ERROR to
 * ProcessHandler, which clears the busy flag and shows a notice dialog. A Timer posts CLOSE_NOTICE
 * two seconds later; that closes the dialog and, only after success, returns the new password with
 * the playback details through setResult. While onProcessing is set, Back, Cancel and Save do
 * nothing.
 */
package com.dallatia.rxcam.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.util.AppUtil;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class UpdatePasswdActivity extends Activity
{
	private static final String TAG = UpdatePasswdActivity.class
			.getSimpleName();

	private EditText mPasswdEditText;
	private EditText mCheckPasswordEditText;
	private TextView mShowErrorTextView;

	private Handler mHandler;

	private String password;

	private String sessionid;
	private String sessionAppendStr;
	/**
	 * Static, so every instance shares it; it is set when the reset request starts and cleared by
	 * the handler, and blocks Back, Cancel and a second Save in between.
	 */
	private static boolean onProcessing;
	private static final int REQUEST_COMPLETE = 301;
	private static final int REQUEST_ERROR = 302;
	private static final int CLOSE_NOTICE = 303;
	/**
	 * Carries the outcome from the result message to the later CLOSE_NOTICE message, so the close
	 * step knows whether to return data.
	 */
	private static boolean isChangeSuccess;

	private AlertDialog.Builder noticeBuilder;
	private AlertDialog noticeDialog;

	private int pwdRequestCode;
	private int playRequestCode;
	private String deviceName;
	private int channel;

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.updatepasswd);

		Bundle bundle = this.getIntent().getExtras();
		sessionid = bundle.getString("ddnsid");
		sessionAppendStr = bundle.getString("appendStr");
		pwdRequestCode = bundle.getInt("pwdReqCode");
		playRequestCode = bundle.getInt("playReqCode");
		deviceName = bundle.getString("devicename");
		channel = bundle.getInt("channel");
		initView();
		initHeadListener();

		mHandler = new ProcessHandler(this);
	}

	private void initView()
	{
		mPasswdEditText = (EditText) findViewById(R.id.update_password);
		mCheckPasswordEditText = (EditText) findViewById(R.id.update_check_password);
		// Both fields stop at six characters, so longer input is cut off while typing.
		mCheckPasswordEditText.setFilters(new InputFilter[]
		{ new InputFilter.LengthFilter(6) });
		mPasswdEditText.setFilters(new InputFilter[]
		{ new InputFilter.LengthFilter(6) });
		mShowErrorTextView = (TextView) findViewById(R.id.show_error);

		noticeBuilder = new AlertDialog.Builder(this)
				.setTitle(R.string.notice);

	}

	private void initHeadListener()
	{
		HeadLayout headLayout = (HeadLayout) findViewById(R.id.change_password_head);
		headLayout.setTitle(R.string.undo, R.string.reset_password,
				R.string.save);
		headLayout.undo_layout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!onProcessing)
				{
					finish();
				}
			}
		});
		headLayout.next_layout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (!onProcessing)
				{
					String passwd = mPasswdEditText.getText().toString();
					String checkPasswd = mCheckPasswordEditText.getText()
							.toString();
					// The checks run in order and only the first failing one sets the error text;
					// a password equal to ApplicationAttr.DefaultPassword is refused even if its
					// letter case differs.
					if (passwd.equalsIgnoreCase(ApplicationAttr.DefaultPassword))
					{
						mShowErrorTextView
								.setText(R.string.password_is_default);
					}
					// Password has not been entered
					else if (passwd == null
							|| passwd.equals("")
							|| (checkPasswd == null || checkPasswd.equals("")))
					{
						mShowErrorTextView
								.setText(R.string.device_password_null);
					}
					// check the two entered passwords equal or not
					else if (!passwd.equals(checkPasswd))
					{
						mShowErrorTextView
								.setText(R.string.password_not_match);

					}
					// check entered password is limited or not
					else if (!AppUtil.checkStrIsNumCharSymbol(passwd)
							|| !AppUtil.checkStrIsNumCharSymbol(checkPasswd))
					{

					}
					else
					{
						onProcessing = true;
						// At this point checkPasswd equals passwd, so either value could be stored
						// for the result.
						password = checkPasswd;

						Runnable r = new Runnable()
						{
							public void run()
							{
								SCDevice sd = SCDevice.getInstance();
								// Turns the session id and append string from the extras into the
								// numeric id the reset call needs.
								int pSessionId = sd.getDeviceId(sessionid,
										sessionAppendStr);
								int code = sd.resetUserPassword(pSessionId,
										password);
								// Any positive return counts as success; zero or a negative value
								// such as -1 reports failure.
								int msg = code > 0 ? REQUEST_COMPLETE
										: REQUEST_ERROR;
								// The network call runs off the UI thread; mHandler was created in
								// onCreate on the main thread, so the dialog is shown there.
								mHandler.sendEmptyMessage(msg);
							}
						};
						new Thread(r).start();
					}
				}
			}
		});
	}

	/**
	 * Static with a weak reference, so messages still queued do not keep a finished activity in
	 * memory.
	 */
	static class ProcessHandler extends Handler
	{
		WeakReference<UpdatePasswdActivity> mWeakReference;

		public ProcessHandler(UpdatePasswdActivity activity)
		{
			mWeakReference = new WeakReference<UpdatePasswdActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			UpdatePasswdActivity activity = mWeakReference.get();
			// Every message clears the busy flag, including CLOSE_NOTICE, which arrives after the
			// flag is already clear.
			onProcessing = false;
			switch(msg.what)
			{
			case REQUEST_COMPLETE:
				isChangeSuccess = true;
				activity.showDoneNotice();
				break;
			case REQUEST_ERROR:
				isChangeSuccess = false;
				activity.showFailNotice();
				break;
			case CLOSE_NOTICE:
				activity.hideNotice();
				if(isChangeSuccess)
				{
					activity.processUpdataPasswd();
				}
				break;
			}
		}

	}

	private void showDoneNotice()
	{
		noticeBuilder.setMessage(getResources().getString(
				R.string.reset_password_success)
				+ "\n\n");
		noticeDialog = noticeBuilder.show();
		// The Timer fires once after 2000 ms on its own thread, so it posts to the handler instead
		// of touching the dialog; cancel then ends that timer thread.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask()
		{

			@Override
			public void run()
			{
				mHandler.sendEmptyMessage(CLOSE_NOTICE);
				timer.cancel();
			}
		}, 2000);
	}

	/**
	 * Same two-second flow as showDoneNotice, but isChangeSuccess is false, so CLOSE_NOTICE only
	 * closes the dialog and the user stays on this screen.
	 */
	private void showFailNotice()
	{
		noticeBuilder.setMessage(getResources().getString(
				R.string.reset_password_fail)
				+ "\n\n");
		noticeDialog = noticeBuilder.show();
		final Timer timer = new Timer();
		timer.schedule(new TimerTask()
		{

			@Override
			public void run()
			{
				mHandler.sendEmptyMessage(CLOSE_NOTICE);
				timer.cancel();
			}
		}, 2000);
	}

	private void hideNotice()
	{
		noticeDialog.dismiss();
	}

	private void processUpdataPasswd()
	{
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("passwd", password);
		bundle.putInt("playReqCode", playRequestCode);
		bundle.putString("devicename", deviceName);
		bundle.putInt("channel", channel);
		intent.putExtras(bundle);
		// The caller receives pwdRequestCode as the result code, and the bundle carries the
		// password with playReqCode, devicename and channel from the incoming extras.
		setResult(pwdRequestCode, intent);
		finish();
	}

	@Override
	public void onBackPressed()
	{
		// Back is ignored while a request is running, so the worker's result always finds this
		// activity.
		if (!onProcessing)
		{
			super.onBackPressed();
		}
	}
}
