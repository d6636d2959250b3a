/*
 * Process-wide singleton that passes network callbacks on to registered observers through one
 * shared DataObservable. update() and viewUpdate() forward their arguments unchanged to
 * notifyViewInfo and notifyViewData. The audio and video callbacks of the receiver interface have
 * empty bodies. Observers register and unregister through this class rather than on the observable
 * itself.
 */
package com.dallatia.rxcam.viewidget;

import com.dallatia.rxcam.network.DataReceiverInterface;
import com.dallatia.rxcam.network.PlayInfo;
import com.dallatia.rxcam.util.CrashHandler;
import com.dallatia.rxcam.util.DataObservable;
import com.dallatia.rxcam.util.DataObserver;

public class DataUpdater implements DataReceiverInterface {
    private static final String TAG = DataUpdater.class.getSimpleName();
    private DataObservable      observable;
    private static DataUpdater  dataUpdater = null;

    private DataUpdater() {
        if (observable == null)
            observable = new DataObservable();
    }
    
    /**
     * Synchronized so that concurrent first calls from different threads create only one instance
     * and therefore one observable.
     */
    public static synchronized DataUpdater getInstance() {
        if (dataUpdater == null) {
            dataUpdater = new DataUpdater();
        }

        return dataUpdater;
    }

    public void registerObserver(DataObserver dataObserver) {
        observable.registerObserver(dataObserver);
    }

    public void unRegisterObserver(DataObserver dataObserver) {
        observable.unRegisterObserver(dataObserver);
    }

    public void update(int devId, int channel, int type, int msgType, int errCode) {
        // A crash-report message first writes the channel value, as a string, to the crash file.
        // It is then still passed to observers like any other message.
        if (devId == PlayInfo.NetMsgCrashReport.getValue()) {
            // 崩溃报告，保存日志信息到文件
            CrashHandler.saveCrashInfo2File(String.valueOf(channel));
        }
        observable.notifyViewInfo(devId, channel, type, msgType, errCode);
    }

    public void viewUpdate(int type, int objId) {
        observable.notifyViewData(type, objId);
    }

    @Override
    public void audioFrame(byte[] data, int offset, int length) {
    }

    @Override
    public void audioInit(int channel, int sampleRate, int bits, int format, int reserved) {
    }

    @Override
    public void videoFrame(byte[] data, long timeStamp, long frameTime, int channel, int viewId) {
    }

    @Override
    public void videoInit(int width, int height, int format, int extra1, int extra2) {
    }
}
