/*
 * Holds one device's record: its database id, network address and port, login credentials, channel
 * count, DDNS id with a flag, login state and type, connect status and user rights. It has no
 * logic beyond getters, setters and a shallow clone. Some accessors lock on the instance and
 * others do not, so which fields are guarded depends on the accessor used.
 */
package com.dallatia.rxcam.db;

import com.dallatia.rxcam.network.UserRightParam;

public class EyeHomeDevice implements Cloneable {

	/**
	 * Stays -1 until setDevDBid assigns a value; no other field starts negative except
	 * connectStatus.
	 */
	private int devDBid = -1;

	private int dvrId = 0;
	private String deviceName = "";
	private String deviceIP = "";
	private int devicePort = 0;

	private String usrName = "";
	private String usrPassword = "";
	private int channelNum = 0;

	private String ddnsid = "";
	private boolean isUseDDNSid = false;
	private boolean logined = false;
	private int loginType = 0;

	private int deviceType = 0;
	/**
	 * Starts at -1 rather than 0, so a fresh device reports a status distinct from any zero code.
	 */
	private int connectStatus = -1;

	/**
	 * Null until setUsrRight is called; getUsrRight returns it as stored.
	 */
	private UserRightParam usrRight = null;

	public EyeHomeDevice() {
		super();
	}

	/**
	 * Object.clone copies every field, so the usrRight object is shared by the original and the
	 * copy, while the String and primitive fields cannot be changed through either one;
	 * implementing Cloneable keeps super.clone from throwing.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public synchronized int getChannelNum() {
		return channelNum;
	}

	public int getConnectStatus() {
		return connectStatus;
	}

	public synchronized String getDdnsid() {
		return ddnsid;
	}

	public synchronized int getDevDBid() {
		return devDBid;
	}

	/**
	 * Reads the field written by setDeviceIP; the two names differ but refer to the same deviceIP.
	 */
	public synchronized String getDevIP() {
		return deviceIP;
	}

	public synchronized String getDeviceName() {
		return deviceName;
	}

	public synchronized int getDevicePort() {
		return devicePort;
	}

	public int getDeviceType() {
		return deviceType;
	}

	/**
	 * 获取dvrId
	 */
	public int getDvrId() {
		return dvrId;
	}

	/**
	 * 获取登录设备的类型
	 */
	public int getLoginType() {
		return loginType;
	}

	public synchronized String getUsrName() {
		return usrName;
	}

	public synchronized String getUsrPassword() {
		return usrPassword;
	}

	public UserRightParam getUsrRight() {
		return usrRight;
	}

	public synchronized boolean isLogined() {
		return logined;
	}

	public synchronized boolean isUseDDNSid() {
		return isUseDDNSid;
	}

	public void setChannelNum(int channelNum) {
		this.channelNum = channelNum;
	}

	public void setConnectStatus(int connectStatus) {
		this.connectStatus = connectStatus;
	}

	public synchronized void setDdnsid(String ddnsid) {
		this.ddnsid = ddnsid;
	}

	public synchronized void setDevDBid(int devId) {
		this.devDBid = devId;
	}

	public synchronized void setDeviceIP(String deviceIP) {
		this.deviceIP = deviceIP;
	}

	public synchronized void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public synchronized void setDevicePort(int devicePort) {
		this.devicePort = devicePort;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public void setDvrId(int dvrId) {
		this.dvrId = dvrId;
	}

	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}

	public synchronized void setLogined(boolean logined) {
		this.logined = logined;
	}

	public synchronized void setUseDDNSid(boolean isUseDDNSid) {
		this.isUseDDNSid = isUseDDNSid;
	}

	public synchronized void setUsrName(String usrName) {
		this.usrName = usrName;
	}

	public synchronized void setUsrPassword(String usrPassword) {
		this.usrPassword = usrPassword;
	}

	public void setUsrRight(UserRightParam usrRight) {
		this.usrRight = usrRight;
	}

}
