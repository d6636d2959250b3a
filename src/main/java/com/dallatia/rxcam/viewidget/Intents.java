/*
 * Integer codes shared between screens and their handlers. There are result tags that say which
 * screen to reinitialize, and Message codes for live view (101–124), the playback time bar
 * (201–208), password updates (301–302), local playback (401–404) and snapshots (501). NET_MSG
 * codes 0–27 follow the NetMsg messages named in their header. The mode popup sends
 * ACTION_SELECTED_SHOWVIEWS_MODE with the chosen window count in arg1. The result tags and the
 * NET_MSG codes both start at 0, so a value only has meaning together with the path it arrives on.
 */
package com.dallatia.rxcam.viewidget;

public class Intents {
    /**
     * 返回登录界面的tag定义为0，预览界面的tag定义为1，
     * 回放界面的tag定义为2，返回哪个界面初始化相应数据
     */
    public static final int PROCESS_LOGIN_RESULT    = 0;
    /**
     * Result tags 0–2 have the same numbers as NET_MSG_CONNECT_START through NET_MSG_CONNECT_FAIL,
     * so the two sets must not be handled in one switch.
     */
    public static final int PROCESS_LIVE_RESULT     = 1;
    public static final int PROCESS_PLAYBACK_RESULT = 2;

    /********************************************************************
     * Actions
     *********************************************************************/
    /*****************************************************************
     * 对打开的多个页面的打开模式，以及显示window的数量的选择
     *****************************************************************/
    public static final int ACTION_SELECTED_SHOWVIEWS_MODE = 101;     // 选择显示窗口的数量
    public static final int ACTION_PLAY_VIDEOS_BY_DEVICE_MANAGER = 102;// 选择播放视频
    /**
     * No constant here takes 103 or 104, so the live-view codes jump from 102 to 105.
     */
    public static final int ACTION_HIDE_VIDEO_VIEW              = 105;            // 不显示视频页面的时候隐藏视频
    public static final int ACTION_USER_NO_RIGHT                = 106;            // 本地通道号超过用户权限
    public static final int ACTION_USE_CHANNEL_NO_RIGHT         = 107;            // 远程用户权限超出范围
    public static final int ACTION_STOP_RELAY_VIDEO             = 108;            // 当前远程Grid不显示视频播放，包括停止播放和隐藏Live按钮
    public static final int ACTION_REFRESH_VIDEO_VIEW           = 109;            // 刷新当前远程视频显示，停止播放后重新跳转播放实时视频
    public static final int ACTION_PTZ_TOOL_SHOW                = 110;            // 显示云台控制页面
    public static final int ACTION_PTZ_TOOL_HIDE                = 111;            // 隐藏云台控制页面
    public static final int ACTION_PTZ_ARROW_UP                 = 112;            // 开始向上旋转摄像头
    public static final int ACTION_PTZ_ARROW_DOWN               = 113;            // 开始向下旋转摄像头
    public static final int ACTION_PTZ_ARROW_LEFT               = 114;            // 开始向左旋转摄像头
    public static final int ACTION_PTZ_ARROW_RIGHT              = 115;            // 开始向右旋转摄像头
    public static final int ACTION_PTZ_STOP                     = 116;            // 停止旋转摄像头
    /**
     * Channel and page stepping, full and normal screen reset, data restore and menu-timer reset
     * take the consecutive codes 117–124. A new live-view code must not reuse any value in this
     * range.
     */
    public static final int ACTION_PLAY_PREVIOUS_CHANNEL        = 117;
    public static final int ACTION_PLAY_NEXT_CHANNEL            = 118;
    public static final int ACTION_RESET_ALL_VIDEO_WINDOWS_FULLSCREEN   = 119;
    public static final int ACTION_RESET_ALL_VIDEO_WINDOWS_NORMALSCREEN = 120;
    public static final int ACTION_PLAY_PREVIOUS_PAGE           = 121;
    public static final int ACTION_PLAY_NEXT_PAGE               = 122;
    public static final int ACTION_RESTORE_DATA                 = 123;
    public static final int ACTION_RESET_HIDE_MENU_TIME         = 124;

    /******************************************************************
     * 对回放界面的TimeBar初始化的action
     ******************************************************************/
    public static final int ACTION_INIT_DEFAULT_TIME_BAR    = 201;
    /**
     * Time-bar codes 201–208 drive the playback screen. ACTION_COLOSE_WAIT_DIALOG must be
     * referenced by exactly that spelling.
     */
    public static final int ACTION_REFRESH_TIME_BAR_INFO    = 202;
    public static final int ACTION_PLAY_IN_PROGRESS         = 203;
    public static final int ACTION_RESET_DEFAULT_TIME_BAR   = 204;
    public static final int ACTION_REFRESH_TIME_BAR         = 205;
    public static final int ACTION_COLOSE_WAIT_DIALOG       = 206;
    public static final int ACTION_SEARCH_CHANNEL_DAY       = 207;
    public static final int ACTION_SEARCH_DAY_DONE          = 208;

    /******************************************************************
     * 根据NetMsg定义的error message action
     ******************************************************************/
    public static final int NET_MSG_CONNECT_START               = 0;
    /**
     * Connection codes 0–3 are followed by login codes 4–12, live-preview codes 13–21 and
     * recorded-playback codes 22–27. Because the header ties these values to NetMsg, changing one
     * here breaks the match with messages coming from the network layer.
     */
    public static final int NET_MSG_CONNECT_SUCCESS             = 1;
    public static final int NET_MSG_CONNECT_FAIL                = 2;
    public static final int NET_MSG_CONNECT_CLOSED              = 3;
    public static final int NET_MSG_LOGIN_REQUEST               = 4;
    public static final int NET_MSG_LOGIN_SUCCESS               = 5;
    public static final int NET_MSG_LOGIN_USER_LOGINED          = 6;
    public static final int NET_MSG_LOGIN_NO_USER_NAME          = 7;
    public static final int NET_MSG_LOGIN_PASSWORD_ERROR        = 8;
    public static final int NET_MSG_LOGIN_FAIL                  = 9;
    public static final int NET_MSG_LOGIN_NO_RIGHT              = 10;
    public static final int NET_MSG_IP_FILTER                   = 11;
    public static final int NET_MSG_OVER_MAX_USER               = 12;
    public static final int NET_MSG_PREVIEW_WAIT_LOGIN          = 13;
    public static final int NET_MSG_PREVIEW_OPEN_STREAM         = 14;
    public static final int NET_MSG_PREVIEW_OPEN_STREAM_SUCCESS = 15;
    public static final int NET_MSG_PREVIEW_OPEN_STREAM_FAIL    = 16;
    public static final int NET_MSG_PREVIEW_STREAM_CLOSED       = 17;    // 网络断开——“显示”
    public static final int NET_MSG_PREVIEW_DEV_OFF_LIVE        = 18;
    public static final int NET_MSG_PREVIEW_DEV_ON_LIVE         = 19;    // 恢复连接——“隐藏”
    public static final int NET_MSG_PREVIEW_CLOSE_VIDEO         = 20;
    public static final int NET_MSG_PREVIEW_MAX_PREV_NUM_ERR    = 21;
    public static final int NET_MSG_RECORD_PLAY_CLOSED          = 22;    // 网络断开——“显示”
    public static final int NET_MSG_RECORD_PLAY_NO_DATA         = 23;
    public static final int NET_MSG_RECORD_PLAY_WAIT_LOGIN      = 24;
    public static final int NET_MSG_RECORD_PLAY_OPEN_STREAM     = 25;
    public static final int NET_MSG_RECORD_PLAY_OPEN_STREAM_SUCCESS = 26;
    public static final int NET_MSG_RECORD_PLAY_OPEN_STREAM_FAIL = 27;

    /************************************************************************
     * 安全信息更新的定义
     *************************************************************************/
    public static final int ACTION_UPDATE_PASSWD_SUCCESS = 301;     // 更新密码成功
    public static final int ACTION_UPDATE_PASSWD_FAIL    = 302;     // 更新密码失败

    
    /**
     * ------------------------
     * 本地回放相关消息 Action
     * ------------------------
     */
    public static final int ACTION_LOCAL_PLAY_SUCCESS       = 401; // 本地回放成功
    /**
     * Local playback codes 401–404 report the play result, seek-bar refreshes and the end of
     * playback.
     */
    public static final int ACTION_LOCAL_PLAY_FAIL           = 402; // 本地回放失败
    public static final int ACTION_LOCAL_PLAY_REFRESH_SEEKBAR = 403; // 更新SeekBar
    public static final int ACTION_LOCAL_PLAY_END            = 404;
    
    
    /**
     * The only code in the 500 range, signalling that all snapshots have finished.
     */
    public static final int ACTION_SNAPSHOT_ALL_FINISH       = 501;
}
