/*
 * Maps each pan, tilt, zoom, focus, iris and preset action to a fixed int code from 0 to 15. The
 * codes follow declaration order, but getValue() is the code sent, so a reordered or added
 * constant must keep its number.
 */
package com.dallatia.rxcam.network;

/**
 * Pan/tilt/zoom commands sent through MobileAPI.ptzControl as their getValue() codes.
 */
public enum PTZcommand
{
  PTZ_CMD_DIR_UP(0),
  PTZ_CMD_DIR_DOWN(1),
  PTZ_CMD_DIR_LEFT(2),
  PTZ_CMD_DIR_RIGHT(3),
  PTZ_CMD_DIR_UP_LEFT(4),
  PTZ_CMD_DIR_UP_RIGHT(5),
  PTZ_CMD_DIR_DOWN_LEFT(6),
  PTZ_CMD_DIR_DOWN_RIGHT(7),
  PTZ_CMD_CAM_ZOOM_IN(8),
  PTZ_CMD_CAM_ZOOM_OUT(9),
  PTZ_CMD_CAM_FOCUS_NEAR(10),
  PTZ_CMD_CAM_FOCUS_FAR(11),
  PTZ_CMD_CAM_IRIS_OPEN(12),
  PTZ_CMD_CAM_IRIS_CLOSE(13),
  PTZ_CMD_PRESET_SET(14),
  PTZ_CMD_PRESET_GOTO(15);
  
  int value;
  
  PTZcommand(int value)
  {
    this.value = value;
  }
  
  public int getValue()
  {
    return this.value;
  }
}
