/*
 * Turns preview-view status callbacks into Android Handler messages. ViewInfoUpdate filters for
 * view 1 and maps the PlayInfo preview code to an Intents constant; viewUpdate posts a refresh
 * message carrying the channel and count. Nothing is sent when the handler is null.
 */
package com.dallatia.rxcam.mediamanager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dallatia.rxcam.network.PlayInfo;
import com.dallatia.rxcam.viewidget.Intents;

public class LiveVideoViewerManager extends VideoViewerManager {

	private static final String TAG = LiveVideoViewerManager.class
			.getSimpleName();
	private Handler mHandler;

	public LiveVideoViewerManager(Handler handler) {
		mHandler = handler;
	}

	/**
	 * An unmatched code leaves what at its default of 0, yet the message is still sent; view and
	 * start_time are not read.
	 */
	private void processPreviewAction(int view, int msg, int start_time,
			int end_time, int channel) {
		Message msgMessage = new Message();
		if (msg == PlayInfo.NetMsgPreviewWaitLogin.getValue()) {
			msgMessage.what = Intents.NET_MSG_PREVIEW_WAIT_LOGIN;// 等待登录
		} else if (msg == PlayInfo.NetMsgPreviewOpenStream.getValue()) {
			msgMessage.what = Intents.NET_MSG_PREVIEW_OPEN_STREAM;// 开启直播视频流
		} else if (msg == PlayInfo.NetMsgPreviewOpenStreamSuccess.getValue()) {
			msgMessage.what = Intents.NET_MSG_PREVIEW_OPEN_STREAM_SUCCESS;// 直播视频流打开成功
		} else if (msg == PlayInfo.NetMsgPreviewOpenStreamFail.getValue()) {
			msgMessage.what = Intents.NET_MSG_PREVIEW_OPEN_STREAM_FAIL;// 直播视频流打开失败
		} else if (msg == PlayInfo.NetMsgPreviewStreamClosed.getValue()) {
			msgMessage.what = Intents.NET_MSG_PREVIEW_STREAM_CLOSED;// 直播网络视频流关闭
		} else if (msg == PlayInfo.NetMsgPreviewDevOffLine.getValue()) {
			msgMessage.what = Intents.NET_MSG_PREVIEW_DEV_OFF_LIVE;// 设备离线
		} else if (msg == PlayInfo.NetMsgPreviewDevOnLine.getValue()) {
			msgMessage.what = Intents.NET_MSG_PREVIEW_DEV_ON_LIVE;// 设备上线
		} else if (msg == PlayInfo.NetMsgPreviewCloseVideo.getValue()) {
			msgMessage.what = Intents.NET_MSG_PREVIEW_CLOSE_VIDEO;// 关闭通道流
		} else if (msg == PlayInfo.NetMsgPreviewMaxPrevNumErr.getValue()) {
			msgMessage.what = Intents.NET_MSG_PREVIEW_MAX_PREV_NUM_ERR;// 超过最大同时预览路数

		}
		Bundle bundle = new Bundle();
		// The "dvrId" entry carries the end_time argument.
		bundle.putInt("dvrId", end_time);
		bundle.putInt("channel", channel);
		msgMessage.setData(bundle);
		if (mHandler != null) {
			mHandler.sendMessage(msgMessage);
		}

	}

	/**
	 * Calls with any view other than 1 are ignored.
	 */
	@Override
	public void ViewInfoUpdate(int view, int msg, int start_time, int end_time,
			int channel) {
		// 1: preview view
		if (view == 1)
			processPreviewAction(view, msg, start_time, end_time, channel);
	}

	/**
	 * Message.obtain takes a pooled message; arg1 is the channel and arg2 the count, with no
	 * bundle attached.
	 */
	@Override
	public void viewUpdate(int channel, int num) {
		if (mHandler != null) {
			Message msg = Message.obtain();
			msg.what = Intents.ACTION_REFRESH_VIDEO_VIEW;
			msg.arg1 = channel;
			msg.arg2 = num;
			mHandler.sendMessage(msg);
		}
	}

}
