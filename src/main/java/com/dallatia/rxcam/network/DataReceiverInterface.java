package com.dallatia.rxcam.network;

/**
 * Receiver of media and status callbacks, registered with MobileAPI through
 * SCDevice.setDataUpdater.
 */
public interface DataReceiverInterface {
    void audioFrame(byte[] p0, int p1, int p2);

    void audioInit(int p0, int p1, int p2, int p3, int p4);

    void update(int p0, int p1, int p2, int p3, int p4);

    void videoFrame(byte[] p0, long p1, long p2, int p3, int p4);

    void videoInit(int p0, int p1, int p2, int p3, int p4);

    void viewUpdate(int p0, int p1);
}
