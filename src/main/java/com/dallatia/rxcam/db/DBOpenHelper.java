/*
 * Opens the device database and moves older schemas to version 5. DATABASE_NAME is built when the
 * class initialises, from ApplicationAttr's database directory, so setEyehomedbdir must run first;
 * otherwise the path begins with the text null. onCreate only logs. onUpgrade rebuilds dvr_usr
 * when the target is 5: it renames the table, recreates it, copies the rows and drops the old
 * copy.
 */
package com.dallatia.rxcam.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {
	public static String DATABASE_NAME = ApplicationAttr.getEyehomedbdir()+ "equipment.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing database files.
	 */
	private static final int dbVersion=5;
	
	public DBOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, dbVersion );
	}

	public DBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		System.out.println("SQLiteOpenHelper create");
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		System.out.println("SQLiteOpenHelper onOpen");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A table older than version 4 first gets the two DDNS columns, so the rebuild below finds
		// the eight columns it copies.
		if(oldVersion<4){
			db.execSQL("alter table dvr_usr add column ddnsid int;");
			db.execSQL("alter table dvr_usr add column useddnsid int default 0;");
		}
		// The rebuild keys on the target version, not the old one, so it runs for any upgrade that
		// ends at 5.
		if(newVersion==5){
			//先改表名
			db.execSQL(" alter table dvr_usr rename to temp ;");
			//重新建表
			db.execSQL("create  table dvr_usr(id integer PRIMARY KEY AUTOINCREMENT,"
					+ "devicename TEXT "
					+",deviceip varchar(100),"
					+ "deviceport int DEFAULT 9000,"
					+ "usrname varchar(20) DEFAULT 'admin',"
					+ "usrpwd varchar(20) DEFAULT '',"
					+ "chnum int DEFAULT 4 ,"
					+ "ddnsid int ,"
					+ "useddnsid int DEFAULT 0 "
					+");");//end sql
			//找出temp中所有的数据
			Cursor cursor = db.rawQuery("select * from temp ", null);
			// Old columns 1 to 8 are copied in order; the old id at position 0 is replaced by null
			// so AUTOINCREMENT assigns a fresh id.
			if (cursor != null && cursor.getCount() >= 1) {
				//取出数据并插入到新表 dvr_usr
				while (cursor.moveToNext()) {
					db.execSQL("insert into dvr_usr values(null,?,?,?,?,?,?,?,?); ",
							new Object[] {
									cursor.getString(1),
									cursor.getString(2),
									cursor.getInt(3),
									cursor.getString(4),
									cursor.getString(5),
									cursor.getInt(6),
									cursor.getString(7),
									cursor.getInt(8)
							});
				}
			}
			// The cursor over temp is closed before temp is dropped.
			if (cursor != null) {
				cursor.close();
			}
			//删除临时表
			db.execSQL("drop table temp ;");
		}
	}
}
