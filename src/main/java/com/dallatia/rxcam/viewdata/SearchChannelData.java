/*
 * Holds the search criteria for one device: its name and a year, month and day, plus a channel
 * that is set separately.
 */
package com.dallatia.rxcam.viewdata;

public class SearchChannelData {
	
	private String deviceName;
	private int month;
	private int year;
	private int days;
	/**
	 * Not set by the constructor, so it stays 0 until setChannel is called.
	 */
	private int channel;
	
	/**
	 * Arguments come year, month, days, then name, which is not the order the fields are declared
	 * in.
	 */
	public SearchChannelData(int year, int month, int days, String deviceName) {
		super();
		this.year = year;
		this.month = month;
		this.days = days;
		this.deviceName = deviceName;
	}
	
	public int getChannel() {
		return channel;
	}
	public int getDays() {
		return days;
	}
	public String getDeviceName() {
		return deviceName;
	}
	public int getMonth() {
		return month;
	}
	public int getYear() {
		return year;
	}
	public void setChannel(int channel) {
		this.channel = channel;
	}
	public void setDays(int days) {
		this.days = days;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	public void setMonth(int month) {
		this.month = month;
	}
	public void setYear(int year) {
		this.year = year;
	}
}
