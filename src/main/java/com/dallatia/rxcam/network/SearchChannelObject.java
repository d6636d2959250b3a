package com.dallatia.rxcam.network;

/**
 * One recording span of a day, as returned by SCDevice.searchDayDetail, which fills the fields by
 * name. Times are the recorder's clock time of day; type is the record type: 1 normal, 2 alarm, 4
 * motion, 8 I/O.
 */
public class SearchChannelObject
{
  public int type;
  public int startHour;
  public int startMin;
  public int startSec;
  public int endHour;
  public int endMin;
  public int endSec;
}
