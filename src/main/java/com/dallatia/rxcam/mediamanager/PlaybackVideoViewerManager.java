/*
 * Turns playback-view and record-search callbacks into Android Handler messages. ViewInfoUpdate
 * sends view 2 to the record-play mapping and matches other view values against the day and month
 * search-done codes. viewUpdate posts a refresh message with channel and count, then calls the
 * empty base method. Nothing is sent when the handler is null.
 */
package com.dallatia.rxcam.mediamanager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dallatia.rxcam.network.PlayInfo;
import com.dallatia.rxcam.viewidget.Intents;

public class PlaybackVideoViewerManager extends VideoViewerManager {

	private static final String TAG = PlaybackVideoViewerManager.class
			.getSimpleName();
	private Handler mHandler;

	public PlaybackVideoViewerManager(Handler mHandler) {
		super();
		this.mHandler = mHandler;
	}

	/**
	 * An unmatched code still sends a message whose what is 0; view and start_time are not read.
	 */
	private void processPlayRecordAction(int view, int msg, int start_time,
			int end_time, int channel) {
		Message msgMessage = new Message();
		if (msg == PlayInfo.NetMsgRecordPlayClosed.getValue()) {
			msgMessage.what = Intents.NET_MSG_RECORD_PLAY_CLOSED;// 关闭回放视频流
		} else if (msg == PlayInfo.NetMsgRecordPlayNoData.getValue()) {
			msgMessage.what = Intents.NET_MSG_RECORD_PLAY_NO_DATA;// 没有数据
		} else if (msg == PlayInfo.NetMsgRecordPlayWaitLogin.getValue()) {
			msgMessage.what = Intents.NET_MSG_RECORD_PLAY_WAIT_LOGIN;// 等待登录
		} else if (msg == PlayInfo.NetMsgRecordPlayOpenStream.getValue()) {
			msgMessage.what = Intents.NET_MSG_RECORD_PLAY_OPEN_STREAM;// 打开回放视频流
		} else if (msg == PlayInfo.NetMsgRecordPlayOpenStreamSuccess.getValue()) {
			msgMessage.what = Intents.NET_MSG_RECORD_PLAY_OPEN_STREAM_SUCCESS;// 打开视频流成功
		} else if (msg == PlayInfo.NetMsgRecordPlayOpenStreamFail.getValue()) {
			msgMessage.what = Intents.NET_MSG_RECORD_PLAY_OPEN_STREAM_FAIL;// 打开视频流失败
		}
		Bundle bundle = new Bundle();
		bundle.putInt("dvrId", end_time);
		bundle.putInt("channel", channel);
		msgMessage.setData(bundle);
		if (mHandler != null) {
			mHandler.sendMessage(msgMessage);
		}

	}

	/**
	 * Every day-search result posts the same action; only the bundle with end_time as "dvrId" and
	 * the channel varies.
	 */
	private void processSearchDayRes(int view, int msg, int start_time,
			int end_time, int channel) {
		Message msgMessage = new Message();
		msgMessage.what = Intents.ACTION_SEARCH_DAY_DONE;
		Bundle bundle = new Bundle();
		bundle.putInt("dvrId", end_time);
		bundle.putInt("channel", channel);
		msgMessage.setData(bundle);
		if (mHandler != null) {
			mHandler.sendMessage(msgMessage);
		}
	}

	/**
	 * Unlike the other handlers, this attaches no bundle: msg is passed in arg1 and the other
	 * arguments are dropped.
	 */
	private void processSearchMonRes(int view, int msg, int start_time,
			int end_time, int channel) {
		Message msgMessage = new Message();
		msgMessage.what = Intents.ACTION_SEARCH_CHANNEL_DAY;
		msgMessage.arg1 = msg;
		if (mHandler != null)
			mHandler.sendMessage(msgMessage);
	}

	/**
	 * The view argument is compared with PlayInfo search codes, and view == 2 is tested first, so
	 * a search code equal to 2 would reach the record-play mapping.
	 */
	@Override
	public void ViewInfoUpdate(int view, int msg, int start_time, int end_time,
			int channel) {
		super.ViewInfoUpdate(view, msg, start_time, end_time, channel);
		// 2: playback view
		if (view == 2) {
			processPlayRecordAction(view, msg, start_time, end_time, channel);
		} else if (view == PlayInfo.NetMsgSearchDayDone.getValue()) {
			processSearchDayRes(view, msg, start_time, end_time, channel);
		} else if (view == PlayInfo.NetMsgSearchMonthDone.getValue()) {
			processSearchMonRes(view, msg, start_time, end_time, channel);
		}
	}

	@Override
	public void viewUpdate(int channel, int num) {
		if (mHandler != null) {
			Message msg = new Message();
			msg.what = Intents.ACTION_REFRESH_VIDEO_VIEW;
			msg.arg1 = channel;
			msg.arg2 = num;
			mHandler.sendMessage(msg);

		}
		super.viewUpdate(channel, num);
	}

}
