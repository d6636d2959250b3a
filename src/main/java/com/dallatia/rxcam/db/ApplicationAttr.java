/*
 * Holds app-wide feature flags and constants, plus static directory paths that are set at runtime
 * and read later. Each directory setter joins a root (external storage or the data directory) with
 * the given name and, for most, a fixed subfolder. No separator is inserted between the root and
 * the name. The path fields are plain mutable statics, so each getter returns null until its
 * setter has run.
 */
package com.dallatia.rxcam.db;

import android.os.Environment;

public class ApplicationAttr {
	
	/**是否启用NEON*/
	public static boolean CPU_ENABLED_NEON=true;
	public static String DisabledNeonLibraryPath="ffmpeg";
	
	/**多语言支持*/
	public static final boolean SUPPORT_MULTI_LANGUAGE = true;
	
	/**网络yp2p server*/
	public static final boolean USE_P2P_FEATURE=false;
	
	/**ddnsID需要支持*/
	public static final boolean USE_DDNSID_FEATURE=true;
	
	/**HTTP服务器*/
	public static final String HttpServerURL = "http://www.server.example";
	/*************是否限制设备权限标志**********************/
	public final static boolean AUTHORITY_LIMITE=true;
	/**是否检测密码长度*/
	public final static boolean PASSWORD_LENGTH_LIMITE=false;
	
	public final static boolean CHANGE_DEFAULT_PASSWORD=false;
	
    /**
     * APP唯一标识
     */
	public static final String AppendUniqueString="UNIQUESTRING";
    
    /**前端默认密码*/
	public static final String DefaultPassword = "000000";
    
    /**
     * Both roots are resolved once, when the class loads.
     */
    public final static String SDCARDPATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    
    public final static String DataDir=Environment.getDataDirectory().getAbsolutePath();
      
    public static String EyeHomeDBDir;
    
    public static String CrashLogDir;
    
    public static String RecordVideoDir;
    
    public static String SnapshotImageDir;
    
    public static String P2PStartupDir;
    public static void setEyehomedbdir(String databasename){
    	// The result is the data directory path followed by the name unchanged; DBOpenHelper
    	// appends its file name directly, so the name needs a trailing separator.
    	EyeHomeDBDir = DataDir+databasename;
    }
    public static String getEyehomedbdir(){
    	return EyeHomeDBDir;
    }
    public static void setCrashLogSaveDir(String crashdirname){
    	// Example: the name /app gives the external storage path followed by /app/crashlog/.
    	CrashLogDir = SDCARDPATH+crashdirname + "/crashlog/";
    }
    public static String getCrashLogSaveDir(){
    	return CrashLogDir;
    }
    public static void setRecordVideoDir(String dirname){
    	RecordVideoDir = SDCARDPATH+dirname +"/record/";
    }
    public static String getRecordVideoDir(){
    	return RecordVideoDir;
    }
    
    public static void setSnapshotImageDir(String dirname){
    	SnapshotImageDir = SDCARDPATH+dirname +"/images/";
    }
    public static String getSnapshotImageDir(){
    	return SnapshotImageDir;
    }
	public static final String DEVICE_LOGIN_FINISH_ACTION = "DeviceLoginFinishAction";
	
	/**设置P2P启动外网相关的DIR*/
	public static void setP2PStartupDir(String directoryname){
		 // Stored exactly as given, with no root prepended, unlike the other directory setters.
		 P2PStartupDir=directoryname;
	}
	
	public static String getP2PStartupDir(){
		 return P2PStartupDir;
	}
	

	
}
