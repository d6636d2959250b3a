/*
 * Callback contract for media and status events. SCDevice.setDataUpdater registers one
 * implementation with MobileAPI and keeps the first non-null receiver it is given.
 */
package com.dallatia.rxcam.network;

public interface DataReceiverInterface {
    void audioFrame(byte[] data, int offset, int length);

    void audioInit(int channel, int sampleRate, int bits, int format, int reserved);

    void update(int type, int arg1, int arg2, int arg3, int arg4);

    void videoFrame(byte[] data, long timeStamp, long frameTime, int channel, int viewId);

    void videoInit(int width, int height, int format, int extra1, int extra2);

    void viewUpdate(int channel, int viewId);
}
