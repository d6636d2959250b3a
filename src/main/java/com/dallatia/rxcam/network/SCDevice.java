package com.dallatia.rxcam.network;

import android.util.SparseArray;

import com.dallatia.rxcam.MobileAPI;
import com.dallatia.rxcam.db.ApplicationAttr;

/**
 * Singleton facade over MobileAPI. It also maps the device IDs it hands out to a unique login
 * string, so the same device gets the same ID back.
 */
public class SCDevice {
    /**
     * Next new device ID. It starts at 1 and only grows, so IDs freed by logout or destroyAll are
     * not handed out again.
     */
    private static int				AUTO_DVRID				= 1;

    private DataReceiverInterface	updater					= null;
    /**
     * Static, so every instance shares it. destroyAll empties it.
     */
    private static SparseArray<String>	sessionId_deviceIdMap	= new SparseArray<String>();
    private static SCDevice			scDevice				= null;
    /**
     * Public and static so that PTZController and the static snapshot helpers can use it without
     * an instance. It is set lazily.
     */
    public static MobileAPI			mobileApi				= null;

    private SCDevice() {
        if (mobileApi == null) {
            mobileApi = MobileAPI.getInstance();
        }
    }

    /**
     * Empties the ID map but leaves AUTO_DVRID and the singleton as they are. IDs issued after
     * this keep counting up from where they were.
     */
    public static void destroyAll() {
        if (sessionId_deviceIdMap != null) {
            sessionId_deviceIdMap.clear();
        }
        if (mobileApi != null) {
            mobileApi.destroyAll();
        }
    }

    /**
     * for Singleton mode.
     * @return the shared instance.
     */
    public static synchronized SCDevice getInstance() {
        // The method is synchronized, so concurrent first calls still create only one instance.
        if (scDevice == null) {
            scDevice = new SCDevice();
        }

        return scDevice;
    }

    /**
     * Insert device ID into SparseArray field. If the key or the value already
     * exists, this operation will be denied.
     * @param sessionID - device ID used as key.
     * @param macAddressh - unique device string stored as value.
     */
    private void insertDeviceId(int sessionID, String macAddressh) {
        // Null or blank strings are never stored.
        if (macAddressh == null || "".equals(macAddressh.trim())) {
            return;
        }

        // SparseArray.indexOfValue compares values with ==, not equals. Interning makes equal
        // strings the same reference, so the lookups here and in getDeviceId find them.
        macAddressh = macAddressh.intern();
        // Both the key and the value must be new. A duplicate of either leaves the existing
        // mapping untouched.
        if (sessionId_deviceIdMap.indexOfKey(sessionID) < 0
            && sessionId_deviceIdMap.indexOfValue(macAddressh) < 0) {
            sessionId_deviceIdMap.put(sessionID, macAddressh);
        }
    }

    /**
     * These static helpers fetch MobileAPI themselves, so they work even if getInstance() has
     * never been called.
     */
    public static void releaseSnapshotCapture() {
        if (mobileApi == null) {
            mobileApi = MobileAPI.getInstance();
        }
        mobileApi.releaseSnapshotCapture();
    }

    public static int snapshot(int sessionId, int channelId, String path, int delaySecond) {
        if (mobileApi == null) {
            mobileApi = MobileAPI.getInstance();
        }
        return mobileApi.snapshot(sessionId, channelId, path, delaySecond);
    }

    public static void snapshotCapture() {
        if (mobileApi == null) {
            mobileApi = MobileAPI.getInstance();
        }
        mobileApi.snapshotCapture();
    }

    public byte[] getChannelName(final int sessionId) {
        return mobileApi.getChannelName(sessionId);
    }

    public int getChannelNum(final int sessionId) {
        return mobileApi.getChannelNum(sessionId);
    }

    /**
     * Get unique device ID.
     * @param login IpAddress or unique string.
     * @param port IP port or N/A
     * @return device ID integer, -1 if login is empty.
     */
    public int getDeviceId(final String login, final String port) {
        int DVRId = -1;
        if (login != null && !"".equals(login.trim())) {
            // Trimming happens after concatenation, so only leading spaces of login and trailing
            // spaces of port are removed. A null port becomes the text "null".
            String uniqueStr = (login + port).trim().intern();
            int index = sessionId_deviceIdMap.indexOfValue(uniqueStr);
            if (index < 0) {
                // This call takes the current counter value, and the next new device gets one
                // more.
                DVRId = AUTO_DVRID;
                AUTO_DVRID++;
                insertDeviceId(DVRId, uniqueStr);
            } else {
                // keyAt turns the value's index back into the device ID stored with it.
                DVRId = sessionId_deviceIdMap.keyAt(index);
            }
        }

        return DVRId;
    }

    public int getDeviceInfo(final int sessionId, DeviceProperty deviecProperty) {
        return mobileApi.getDeviceProperty(sessionId, deviecProperty);
    }

    public int getDeviceType(int sessionId) {
        return mobileApi.getDeviceType(sessionId);
    }

    /**
     * Get parameters.
     * @param sessionId - session ID.
     * @param channelId - channel ID.
     * @param param - channel parameters.
     * @return if operation was successful or failed.
     */
    public int getParam(final int sessionId, final int channelId, final ChannelParam param) {
        return mobileApi.getParam(sessionId, channelId, param);
    }

    public long getPlayTime(final int sessionId, final int type) {
        return mobileApi.getPlayTime(sessionId, type);
    }

    public int getUserRight(int sessionId, UserRightParam retUserRightParm) {
        return mobileApi.getUserRight(sessionId, retUserRightParm);
    }

    /**
     * SDK initialization.
     * @return ret - if initialization was successful or failed.
     */
    public int init() {
        return mobileApi.init();
    }

    /**
     * Initialization for the P2P protocol.
     * @param mac - mac.
     * @return ret - if initial was successful or failed.
     */
    public int initP2P(final String mac) {
        return mobileApi.initP2P(mac);
    }

    /**
     * Check the login user if is admin or not.
     * @param sessionId - session ID.
     * @return ret - whether the login user is admin.
     */
    public int isAdmin(final int sessionId) {
        return mobileApi.isAdmin(sessionId);
    }

    /**
     * Enable or disable previewing sound.
     * @param sessionId - session ID.
     * @param channelId - channel ID.
     * @param nApkOption - sound option.
     * @return - if operation was successful or failed.
     */
    public int liveMute(final int sessionId, final int channelId, final int nApkOption) {
        return mobileApi.liveMute(sessionId, channelId, nApkOption);
    }

    /**
     * Previewing start.
     * @param sessionId - session ID.
     * @param channelId - channel ID.
     * @param streamType - stream type.
     * @return - ret - success or error code.
     */
    public int liveStart(final int sessionId, final int channelId, final int streamType) {
        return mobileApi.liveStart(sessionId, channelId, streamType);
    }

    /**
     * Start record during previewing.
     * @param sessionId - session ID.
     * @param channelId - channel ID.
     * @param filePath - record saving path.
     * @return - if operation was successful or failed.
     */
    public int liveStartRecord(final int sessionId, final int channelId, final String filePath) {
        return mobileApi.liveStartRecord(sessionId, channelId, filePath);
    }

    /**
     * Previewing stop.
     * @param sessionId - session ID.
     * @param channelId - channel ID.
     * @return if stopping was successful or failed.
     */
    public int liveStop(final int sessionId, final int channelId) {
        // Audio is stopped before the preview stream; playStop follows the same order.
        mobileApi.audioStop();
        return mobileApi.liveStop(sessionId, channelId);
    }

    /**
     * Stop record during previewing.
     * @param sessionId - session ID.
     * @param channelId - channel ID.
     * @return - if operation was successful or failed.
     */
    public int liveStopRecord(final int sessionId, final int channelId) {
        return mobileApi.liveStopRecord(sessionId, channelId);
    }

    /**
     * Login to device.
     * @param login - device ip address.
     * @param port - device ip port.
     * @param userName - login user name.
     * @param password - login user password.
     * @param macAddress - unique serial number for device or N/A.
     * @param handle - handle passed on to the login.
     * @return - ret, the result of the login, -1 if any of the first four
     *         arguments is null.
     */
    public int loginDevice(final String login, final String port, final String userName,
                           final String password, final String macAddress, final int handle) {
        // This order (address, port, user, password) is the order handed to MobileAPI.login.
        String[] deviceInfo = new String[] { login, port, userName, password };
        int DVRId = -1;
        int sessionId = -1;
        if (login != null && port != null && userName != null && password != null) {
            // A non-blank MAC decides the device ID on its own, so the same unit reached at
            // different addresses keeps one ID. The fixed suffix just completes the key string.
            if (macAddress != null && !"".equals(macAddress.trim())) {
                DVRId = getDeviceId(macAddress, ApplicationAttr.AppendUniqueString);
            } else {
                DVRId = getDeviceId(login, port);
            }

            // DVRId goes in, and the session ID returned by MobileAPI is what the caller gets
            // back.
            sessionId = mobileApi.login(deviceInfo, DVRId, handle);
        }

        return sessionId;
    }

    /**
     * Logout device after operation.
     * @param sessionId - session ID.
     */
    public int logoutDevice(final int sessionId) {
        // The map entry keyed by this sessionId is removed, and the method always returns 1
        // whatever the logout did.
        mobileApi.loginOut(sessionId);
        sessionId_deviceIdMap.remove(sessionId);
        return 1;
    }

    public void opengl2Init() {
        mobileApi.opengl2Init();
    }

    /**
     * Record fast forward during playing back.
     * @param sessionId - session ID.
     * @param channelId - channel ID.
     * @param speed - fast forward speed.
     */
    public void playFF(final int sessionId, final int channelId, final int speed) {
        mobileApi.playFF(sessionId, channelId, speed);
    }

    /**
     * Enable or disable playing back mute mode.
     * @param sessionId - session ID.
     * @param channelId - channel ID.
     * @param muteFlag - mute flag.
     */
    public void playMute(final int sessionId, final int channelId, final int muteFlag) {
        mobileApi.playMute(sessionId, channelId, muteFlag);
    }

    /**
     * Pause during playing back.
     * @param sessionId - session ID.
     * @param channelId - channel ID.
     * @return -ret - result code.
     */
    public int playPause(final int sessionId, final int channelId) {
        return mobileApi.playPause(sessionId, channelId);
    }

    /**
     * Recording during playing back REC button.
     * @param sessionId - session ID.
     * @param channelId - channel ID.
     * @param filePath - record saving path.
     */
    public int playRecordStart(final int sessionId, final int channelId, final String filePath) {
        return mobileApi.playRecordStart(sessionId, channelId, filePath);
    }

    /**
     * Stop recording During play back REC button.
     * @param sessionId - session ID.
     * @param channelId - channel ID.
     */
    public int playRecordStop(final int sessionId, final int channelId) {
        return mobileApi.playRecordStop(sessionId, channelId);
    }

    /**
     * Resume during playing back.
     * @param sessionId -session ID.
     * @param channelId -channel ID.
     * @return -ret - result code.
     */
    public int playResume(final int sessionId, final int channelId) {
        return mobileApi.playResume(sessionId, channelId);
    }

    /**
     * Seek with time during playing back.
     * @param sessionId - session ID.
     * @param channelId - channel ID.
     * @param year - start year.
     * @param month - start month.
     * @param day - start day.
     * @param hour - start hour.
     * @param minute - start minute.
     * @param second - start second.
     * @param endHOur - end hour.
     * @param endMinute - end minute.
     * @param endSecond - end second.
     * @return seek result.
     */
    public int playSeek(final int sessionId, final int channelId, final int year,
                        final int month, final int day, final int hour, final int minute,
                        final int second, final int endHOur, final int endMinute, final int endSecond) {
        return mobileApi.playSeek(sessionId, channelId, year, month, day, hour, minute, second,
                                  endHOur, endMinute, endSecond);
    }

    /**
     * Start playing back.
     * @param sessionId - session ID.
     * @param channelId - channel ID.
     * @param playbackType - playback type.
     * @param year - start year.
     * @param month - start month.
     * @param day - start day.
     * @param hour - start hour.
     * @param minute - start minute.
     * @param second - start second.
     * @param endTime - end time.
     * @param endSecond - end second.
     * @return ret - result of the request.
     * */
    public int playStart(final int sessionId, final int channelId, final int playbackType,
                         final int year, final int month, final int day, final int hour,
                         final int minute, final int second, final int endTime, final int endSecond) {
        return mobileApi.playStart(sessionId, channelId, playbackType, year, month, day, hour,
                                   minute, second, endTime, endSecond);
    }

    public int playStop(final int sessionId, final int channelId) {
        mobileApi.audioStop();
        return mobileApi.playStop(sessionId, channelId);
    }

    /**
     * For previewing single view
     * @param sessionId session Id.
     * @param viewIndex the view to be opened.
     */
    public void render(int sessionId, int viewIndex) {
        mobileApi.render(sessionId, viewIndex);

    }

    public int resetUserPassword(final int sessionId, final String password) {
        return mobileApi.resetUserPassword(sessionId, password);
    }

    /**
     * Enquire video information of a day.
     * @param sessionId -session ID.
     * @param channelId -channel ID.
     * @param year - year
     * @param month - month
     * @param type - search type
     * @param streamType - stream type
     * @return -searchDay - search result, -1 if sessionId is not positive or
     *         channelId is negative.
     */
    public int searchDay(final int sessionId, final int channelId, final int year, final int month,
                         final int type, final int streamType) {
        if (sessionId <= 0 || channelId < 0) {
            return -1;
        }

        return mobileApi.searchDay(sessionId, channelId, year, month, type, streamType);
    }

    /**
     * Enquire detail searching by today.
     * @param sessionId - session ID.
     * @param channelId - channel ID.
     * @return SearchChannelObject[] - search result in array form.
     */
    public SearchChannelObject[] searchDayDetail(final int sessionId, final int channelId) {
        return mobileApi.searchDayDetail(sessionId, channelId);
    }

    /**
     * Enquire video information by month.
     * @param sessionId -session ID.
     * @param channelId -channel ID.
     * @param year - current year.
     * @return - search month result.
     */
    public int searchMonth(final int sessionId, final int channelId, final int year) {
        return mobileApi.searchMonth(sessionId, channelId, year);
    }

    /**
     * The first non-null receiver sticks. Later calls cannot replace it, but each one registers
     * the stored receiver with MobileAPI again. A null before any receiver is set only prints a
     * message.
     */
    public void setDataUpdater(DataReceiverInterface updater) {
        if (this.updater == null) {
            this.updater = updater;
        }

        if (this.updater != null) {
            mobileApi.setDataUpdater(this.updater);
        } else {
            System.err.println("DataReceiverInterface is null");
        }
    }

    public void setFocusedView(int sessionId, int viewIndex) {
        mobileApi.setFocusedView(sessionId, viewIndex);
    }

    public void setMediaMode(boolean isNative) {
        // true becomes 0 and false becomes 1 for the native call.
        int mediaMode = (isNative) ? 0 : 1;

        mobileApi.setNativeMediaMode(mediaMode);
    }

    /**
     * Set parameters.
     * @param sessionId - session ID.
     * @param channelId - channel ID.
     * @param param - channel parameters.
     * @return return if operation was successful or failed.
     */
    public int setParam(final int sessionId, final int channelId, final ChannelParam param) {
        return mobileApi.setParam(sessionId, channelId, param);
    }

}
