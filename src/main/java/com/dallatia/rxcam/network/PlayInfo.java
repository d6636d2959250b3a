/*
 * Gives named connection, login, preview and playback status events fixed integer codes, read
 * through getValue. The codes come in bands: 0-3 connection, 100-108 login, 121-122 link type,
 * 200-208 preview, 300-305 recorded playback, 1001-1002 search completion, then 2001 and 9999.
 */
package com.dallatia.rxcam.network;

public enum PlayInfo
{
  NetMsgConnectStart(0),
  NetMsgConnectSuccess(1),
  NetMsgConnectFail(2),
  NetMsgConnectClosed(3),
  NetMsgLoginRequest(100),
  NetMsgLoginSuccess(101),
  NetMsgLoginUserLogined(102),
  NetMsgLoginNoUserName(103),
  NetMsgLoginPasswordError(104),
  NetMsgLoginFail(105),
  NetMsgLoginNoRight(106),
  NetMsgIpFilter(107),
  NetMsgOverMaxUser(108),
  NetTypeP2P(121),
  NetTypeP2PRelay(122),
  NetMsgPreviewWaitLogin(200),
  NetMsgPreviewOpenStream(201),
  NetMsgPreviewOpenStreamSuccess(202),
  NetMsgPreviewOpenStreamFail(203),
  NetMsgPreviewStreamClosed(204),
  NetMsgPreviewDevOffLine(205),
  NetMsgPreviewDevOnLine(206),
  NetMsgPreviewCloseVideo(207),
  NetMsgPreviewMaxPrevNumErr(208),
  NetMsgRecordPlayClosed(300),
  NetMsgRecordPlayNoData(301),
  NetMsgRecordPlayWaitLogin(302),
  NetMsgRecordPlayOpenStream(303),
  NetMsgRecordPlayOpenStreamSuccess(304),
  NetMsgRecordPlayOpenStreamFail(305),
  NetMsgSearchMonthDone(1001),
  NetMsgSearchDayDone(1002),
  NetMsgCrashReport(2001),
  PlayMsgMediaEnd(9999);
  
  /**
   * Set by the constructor. It equals ordinal() only for the first four constants, so any lookup
   * must match on this value rather than on position.
   */
  int value;
  
  PlayInfo() {}
  
  PlayInfo(int value)
  {
    this.value = value;
  }
  
  public int getValue()
  {
    return this.value;
  }
}
