package com.dallatia.rxcam.network;

/**
 * In/out argument of SCDevice.getParam and setParam, passed on to MobileAPI, which reads and fills
 * the fields by name. channelResolution, channelBitrate and channelfps hold positions in the lists
 * ChannelInfoSetActivity shows, not the values themselves; channelaudio 0 is off, any other value
 * on.
 */
public class ChannelParam implements Cloneable
{
  public int channelIndex;
  public byte[] channelName;
  public byte channelResolution;
  public int channelBitrate;
  public byte channelfps;
  public byte channelaudio;
  
  /**
   * The name bytes are copied too, so changing the copy's name leaves this one as it is.
   */
  @Override
  public ChannelParam clone() throws CloneNotSupportedException
  {
    ChannelParam param = (ChannelParam)super.clone();
    if (this.channelName != null)
      param.channelName = this.channelName.clone();
    return param;
  }
}
