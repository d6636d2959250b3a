/*
 * Holds per-user permission fields; SCDevice.getUserRight passes an instance on to
 * MobileAPI.getUserRight.
 */
package com.dallatia.rxcam.network;

public class UserRightParam
{
  public long BackupChannel;
  public long PlayBackChannel;
  public long PreviewChannel;
  public long PtzControlChannel;
  public int UserBackup;
  public int UserPlayBack;
  public int UserPreview;
  public int UserPtzControl;
  public long UserSetRight;
}
