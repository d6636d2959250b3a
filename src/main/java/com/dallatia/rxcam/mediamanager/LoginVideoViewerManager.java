/*
 * Turns login-view status callbacks into Android Handler messages. ViewInfoUpdate first calls the
 * empty base hook, then handles view 0 by mapping each PlayInfo connection or login code to its
 * Intents constant. The message carries a bundle with the device id and channel. viewUpdate only
 * delegates to the empty base method, so refresh events post nothing here.
 */
package com.dallatia.rxcam.mediamanager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dallatia.rxcam.network.PlayInfo;
import com.dallatia.rxcam.viewidget.Intents;

public class LoginVideoViewerManager extends VideoViewerManager {

	private static final String TAG = LoginVideoViewerManager.class
			.getSimpleName();
	private Handler mHandler;

	public LoginVideoViewerManager(Handler mHandler) {
		super();
		this.mHandler = mHandler;
	}

	/**
	 * The chain compares the code against each PlayInfo value in turn; an unmatched code still
	 * sends a message whose what is 0. view and start_time are not read.
	 */
	private void processLoginAction(int view, int msg, int start_time,
			int end_time, int channel) {
		Message msgMessage = new Message();
		if (msg == PlayInfo.NetMsgConnectStart.getValue()) {
			msgMessage.what = Intents.NET_MSG_CONNECT_START;// 网络连接开始
		} else if (msg == PlayInfo.NetMsgConnectFail.getValue()) {
			msgMessage.what = Intents.NET_MSG_CONNECT_FAIL;// 网络连接失败
		} else if (msg == PlayInfo.NetMsgConnectClosed.getValue()) {
			msgMessage.what = Intents.NET_MSG_CONNECT_CLOSED;// 网络连接关闭
		} else if (msg == PlayInfo.NetMsgLoginRequest.getValue()) {
			msgMessage.what = Intents.NET_MSG_LOGIN_REQUEST;// 网络连接登录请求
		} else if (msg == PlayInfo.NetMsgLoginSuccess.getValue()) {
			msgMessage.what = Intents.NET_MSG_LOGIN_SUCCESS;// 网络连接登录成功
		} else if (msg == PlayInfo.NetMsgLoginUserLogined.getValue()) {
			msgMessage.what = Intents.NET_MSG_LOGIN_USER_LOGINED;// 网络用户已经登陆
		} else if (msg == PlayInfo.NetMsgLoginNoUserName.getValue()) {
			msgMessage.what = Intents.NET_MSG_LOGIN_NO_USER_NAME;// 网络用户名不存在
		} else if (msg == PlayInfo.NetMsgLoginPasswordError.getValue()) {
			msgMessage.what = Intents.NET_MSG_LOGIN_PASSWORD_ERROR;// 网络用户密码不正确
		} else if (msg == PlayInfo.NetMsgLoginFail.getValue()) {
			msgMessage.what = Intents.NET_MSG_LOGIN_FAIL;// 登录失败
		} else if (msg == PlayInfo.NetMsgLoginNoRight.getValue()) {
			msgMessage.what = Intents.NET_MSG_LOGIN_NO_RIGHT;// 无权限登录
		} else if (msg == PlayInfo.NetMsgIpFilter.getValue()) {
			msgMessage.what = Intents.NET_MSG_IP_FILTER;// IP被过滤
		} else if (msg == PlayInfo.NetMsgOverMaxUser.getValue()) {
			msgMessage.what = Intents.NET_MSG_OVER_MAX_USER;// 超过最大用户数
		}
		Bundle bundle = new Bundle();
		// The "dvrId" entry carries the end_time argument, as in the other managers.
		bundle.putInt("dvrId", end_time);
		bundle.putInt("channel", channel);
		msgMessage.setData(bundle);
		if (mHandler != null) {
			mHandler.sendMessage(msgMessage);
		}
		
	}

	@Override
	public void ViewInfoUpdate(int view, int msg, int start_time, int end_time,
			int channel) {
		super.ViewInfoUpdate(view, msg, start_time, end_time, channel);
		// 0: login view
		if (view == 0) {
			// Logs the numeric login-success code on every view-0 callback, whatever msg is.
			Log.i(TAG, "NetMsgLoginSuccess value===========" + PlayInfo.NetMsgLoginSuccess.getValue());
			processLoginAction(view, msg, start_time, end_time, channel);
		}
	}

	@Override
	public void viewUpdate(int channel, int num) {
		super.viewUpdate(channel, num);
	}

}
