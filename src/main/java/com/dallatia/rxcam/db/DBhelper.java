/*
 * Process-wide holder of one writable SQLite handle, opened through DBOpenHelper. getInstance
 * creates the instance on first use and again after destroy has cleared it. destroy closes the
 * handle and the helper, so the next getInstance reopens the database. getAllDevices maps each
 * dvr_usr row to an EyeHomeDevice, and delDevice removes a device's rows from two tables by name.
 */
package com.dallatia.rxcam.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class DBhelper {
	private static DBhelper dbHelper = null;
	private SQLiteDatabase db = null;
	private SQLiteOpenHelper dbOpenHelper = null;
	/**
	 * Static, so it outlives the instance; destroy resets it to null.
	 */
	private static Context context = null;

	private DBhelper(Context context) {
		DBhelper.context = context;
		try {
			if (DBOpenHelper.DATABASE_NAME == null)
				DBOpenHelper.DATABASE_NAME = ApplicationAttr.getEyehomedbdir();

			// If opening fails, the exception is printed and db stays null.
			dbOpenHelper = new DBOpenHelper(DBhelper.context);
			db = dbOpenHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * DBhelper单实例访问接口, 避免重复创建数据库句柄
	 * 
	 * @param context
	 * @return 返回DBhelper实例
	 */
	public static synchronized DBhelper getInstance(Context context) {
		if (dbHelper == null) {
			dbHelper = new DBhelper(context);
		} else if (DBhelper.context == null) {
			dbHelper = new DBhelper(context);
		}
		return dbHelper;
	}

	/**
	 * 不建议用户调用此函数,建议使用destroy()方法
	 */
	public void close() {
		
	}
	public void delDevice(String name)
	{
		// Both deletes match on device name, so every row with that name is removed from each
		// table.
		db.execSQL("delete from dvr_usr where devicename=?", new Object[] { name });
		db.execSQL("delete from channelinfo where devicename=?", new Object[] { name });
	}
	/**
	 * 确保资源都被实际资源得到释放,建议在Activity: onDestroy()中调用
	 */
	public void destroy() {
		// The handle is closed before the helper, then the static references are cleared so
		// getInstance builds a fresh instance.
		if (db != null) {
			db.close();
			db = null;
		}

		if (dbOpenHelper != null) {
			dbOpenHelper.close();
			dbOpenHelper = null;
		}

		if (dbHelper != null) {
			dbHelper = null;
		}
		if (context != null)
			context = null;
	}

	/**
	 * 获取数据库dvr_usr中所有数据
	 * 
	 * @return 返回有数据时，返回EyeHomeDevice实例数组; 否则返回null
	 */
	public EyeHomeDevice[] getAllDevices() {
		EyeHomeDevice eqpts[] = null;
		int i = 0;

		if (db == null) {
			System.err.println("DB invalid status");
		}

		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from dvr_usr ", null);
			if (cursor == null)
				return eqpts;
		} catch (Exception e) {
				e.printStackTrace();
				// A failed query is reported here and returns null, as an empty table does.
				return eqpts;
		}
		if (cursor.getCount() == 0) {
			cursor.close();
			return eqpts;
		}

		EyeHomeDevice eqpt = null;
		// create temporary array to save all EyeHomeDevices
		eqpts = new EyeHomeDevice[cursor.getCount()];
		// Name and channel count are looked up by column name; the other fields are read by
		// position in the version 5 layout: id, name, ip, port, user, password, channels, ddnsid,
		// use flag.
		int nameColumn=cursor.getColumnIndex("devicename");
		int chnumColumn=cursor.getColumnIndex("chnum");
		while (cursor.moveToNext()) {

			eqpt = new EyeHomeDevice();
			// save temporary device from database
			eqpt.setDevDBid(cursor.getInt(0));
			eqpt.setDeviceName(cursor.getString(nameColumn));
			eqpt.setDeviceIP(cursor.getString(2));
			eqpt.setDevicePort(cursor.getInt(3));
			eqpt.setUsrName(cursor.getString(4));
			eqpt.setUsrPassword(cursor.getString(5));
			eqpt.setChannelNum(cursor.getInt(chnumColumn));
			String ddnsid=cursor.getString(7);
			eqpt.setDdnsid(ddnsid);
			int usedddnsid=cursor.getInt(8);
			// Only the value 1 enables DDNS; any other value leaves the device's default
			// untouched.
			if(usedddnsid==1){
				eqpt.setUseDDNSid(true);
			}
			eqpts[i] = eqpt;
			i++;
		}
		cursor.close();
		return eqpts;

	}
	/**获取当前DB*/
	public SQLiteDatabase getSqlDB(){
		return db;
	}
}
