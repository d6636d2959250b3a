package com.dallatia.rxcam.network;

/**
 * Output argument of SCDevice.getDeviceInfo, passed on to MobileAPI.getDeviceProperty. No caller
 * reads any property of the device yet, so it holds no fields.
 */
public class DeviceProperty
{
}
