/*
 * Sends pan-tilt-zoom commands by turning each method into one MobileAPI.ptzControl call with a
 * PTZcommand code. Move and lens methods put 0 in the fourth argument and pass speed and flag
 * through unchanged. presetPoint puts the preset index in that slot instead.
 */
package com.dallatia.rxcam.network;

import com.dallatia.rxcam.MobileAPI;

public class PTZController
{
  /**
   * Copied once from SCDevice.mobileApi and never re-read, so it stays null if that static field
   * was null when the controller was built.
   */
  private MobileAPI mobileApi = null;
  
  /**
   * The device argument is not used. SCDevice.getInstance() must run first so that its constructor
   * has filled SCDevice.mobileApi.
   */
  public PTZController(SCDevice device)
  {
    this.mobileApi = SCDevice.mobileApi;
  }
  
  /**
   * Speed and flag reach the native call without range checks. The fourth argument is 0 here;
   * presetPoint uses that slot for the preset index.
   */
  public void cameraFocusFar(int sessionId, int channelId, int speed, int flag)
  {
    this.mobileApi.ptzControl(sessionId, channelId, PTZcommand.PTZ_CMD_CAM_FOCUS_FAR.getValue(), 0, speed, flag);
  }
  
  public void cameraFocusNear(int sessionId, int channelId, int speed, int flag)
  {
    this.mobileApi.ptzControl(sessionId, channelId, PTZcommand.PTZ_CMD_CAM_FOCUS_NEAR.getValue(), 0, speed, flag);
  }
  
  public void cameraIrisClose(int sessionId, int channelId, int speed, int flag)
  {
    this.mobileApi.ptzControl(sessionId, channelId, PTZcommand.PTZ_CMD_CAM_IRIS_CLOSE.getValue(), 0, speed, flag);
  }
  
  public void cameraIrisOpen(int sessionId, int channelId, int speed, int flag)
  {
    this.mobileApi.ptzControl(sessionId, channelId, PTZcommand.PTZ_CMD_CAM_IRIS_OPEN.getValue(), 0, speed, flag);
  }
  
  public void cameraZoomin(int sessionId, int channelId, int speed, int flag)
  {
    this.mobileApi.ptzControl(sessionId, channelId, PTZcommand.PTZ_CMD_CAM_ZOOM_IN.getValue(), 0, speed, flag);
  }
  
  public void cameraZoomout(int sessionId, int channelId, int speed, int flag)
  {
    this.mobileApi.ptzControl(sessionId, channelId, PTZcommand.PTZ_CMD_CAM_ZOOM_OUT.getValue(), 0, speed, flag);
  }
  
  public void directionDown(int sessionId, int channelId, int speed, int flag)
  {
    this.mobileApi.ptzControl(sessionId, channelId, PTZcommand.PTZ_CMD_DIR_DOWN.getValue(), 0, speed, flag);
  }
  
  public void directionLeft(int sessionId, int channelId, int speed, int flag)
  {
    this.mobileApi.ptzControl(sessionId, channelId, PTZcommand.PTZ_CMD_DIR_LEFT.getValue(), 0, speed, flag);
  }
  
  /**
   * Method names put the horizontal direction first while the constants put the vertical one
   * first, so LeftDown sends DIR_DOWN_LEFT.
   */
  public void directionLeftDown(int sessionId, int channelId, int speed, int flag)
  {
    this.mobileApi.ptzControl(sessionId, channelId, PTZcommand.PTZ_CMD_DIR_DOWN_LEFT.getValue(), 0, speed, flag);
  }
  
  public void directionLeftUp(int sessionId, int channelId, int speed, int flag)
  {
    this.mobileApi.ptzControl(sessionId, channelId, PTZcommand.PTZ_CMD_DIR_UP_LEFT.getValue(), 0, speed, flag);
  }
  
  public void directionRight(int sessionId, int channelId, int speed, int flag)
  {
    this.mobileApi.ptzControl(sessionId, channelId, PTZcommand.PTZ_CMD_DIR_RIGHT.getValue(), 0, speed, flag);
  }
  
  public void directionRightDown(int sessionId, int channelId, int speed, int flag)
  {
    this.mobileApi.ptzControl(sessionId, channelId, PTZcommand.PTZ_CMD_DIR_DOWN_RIGHT.getValue(), 0, speed, flag);
  }
  
  public void directionRightUp(int sessionId, int channelId, int speed, int flag)
  {
    this.mobileApi.ptzControl(sessionId, channelId, PTZcommand.PTZ_CMD_DIR_UP_RIGHT.getValue(), 0, speed, flag);
  }
  
  public void directionUp(int sessionId, int channelId, int speed, int flag)
  {
    this.mobileApi.ptzControl(sessionId, channelId, PTZcommand.PTZ_CMD_DIR_UP.getValue(), 0, speed, flag);
  }
  
  // "SET" stores the preset, anything else moves to it; only presets 1..255 are accepted.
  public void presetPoint(int sessionId, int channelId, String action, int presetIndex, int flag)
  {
    // A null action, or an index such as 0 or 256, sends nothing and reports nothing, since the
    // method returns void.
    if ((action != null) && (presetIndex > 0) && (presetIndex < 256)) {
      if (action.equals("SET")) {
        // Preset commands pass a fixed 100 in the speed position. The "SET" check is
        // case-sensitive, so "set" moves to the preset instead.
        this.mobileApi.ptzControl(sessionId, channelId, PTZcommand.PTZ_CMD_PRESET_SET.getValue(), presetIndex, 100, flag);
      } else {
        this.mobileApi.ptzControl(sessionId, channelId, PTZcommand.PTZ_CMD_PRESET_GOTO.getValue(), presetIndex, 100, flag);
      }
    }
  }
}
