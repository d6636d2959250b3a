/*
 * Lists every device that has rows in the local videos table, with its recording count and the
 * address and port or DDNS name saved for it in dvr_usr. Tapping a row opens RecordVideosActivity
 * with that device name. recordsDevices queries the database and fills videosLocation together
 * with four parallel arrays indexed the same way, and VideoInfoAdapter reads them by list
 * position. onResume reloads them on every resume, creating the adapter on the first data and
 * refreshing it afterwards. It finishes the activity if an earlier non-empty list becomes empty.
 */
package com.dallatia.rxcam.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.util.AppUtil;

public class RecordManagerActivity extends Activity 
{
	private final static String TAG = RecordManagerActivity.class.getSimpleName();
	
	/**
	 * Device names from the last recordsDevices call, one per list row; null when the database
	 * holds none.
	 */
	private String[] videosLocation = null;
	/**
	 * Per-device values indexed by the device's position in videosLocation. recordsDevices sizes
	 * each array to the number of devices.
	 */
	private String[] videoDDNSName = null;
	private String[] videoIPAddress = null;
	private int[] videoPorts = null;
	private int[] videosCount = null;
	
	/**
	 * 获得所有可回放设备
	 */
	
	private String[] recordsDevices() {
			
		String [] allDevices = null;
		Cursor cursor = null;
		DBhelper dbHelper = DBhelper.getInstance(RecordManagerActivity.this);

		SQLiteDatabase sqlDB = dbHelper.getSqlDB();
		// Returns null when the database is unavailable or no device has videos. Otherwise it
		// returns one name per distinct devicename, in query order.
		if (sqlDB != null) {
			cursor = sqlDB
					.rawQuery(
							"select devicename from videos group by devicename",
							null);

			if (cursor == null) {
				dbHelper.close();
				
				return null;
			} else if (cursor.getCount() == 0) {
				cursor.close();
				dbHelper.close();

				return null;
			}

			// All arrays are sized to the distinct-device count, so each index refers to the same
			// device across them.
			allDevices = new String[cursor.getCount()];
			videoDDNSName = new String[allDevices.length];
			videoIPAddress = new String[allDevices.length];
			videoPorts = new int[allDevices.length];
			videosCount = new int[allDevices.length];
			int idxName = cursor.getColumnIndex("devicename");
			
			int len = allDevices.length;
			for(int idx = 0; idx < len; idx++) {
				// Stops early if the cursor runs out, leaving the later slots null or 0.
				if(!cursor.moveToNext()) {
					break;				
				}
				
				allDevices[idx] = cursor.getString(idxName);
				
				// Device names go through AppUtil.sqliteEscape before being quoted into the SQL
				// text.
				Cursor tmpCursor = sqlDB
						.rawQuery(
								"select count(*) from videos where devicename='"
										+ AppUtil.sqliteEscape(allDevices[idx])
										+ "'",
								null);
				if(tmpCursor != null && tmpCursor.getCount() > 0) {
					tmpCursor.moveToNext();
					int tmpCount = tmpCursor.getInt(0);
					// A zero count leaves the slot at its initial 0.
					if(tmpCount > 0) {
						videosCount[idx] = tmpCount;	
					}
				}
				else {
					videosCount[idx] = 0;
				}
				
				if(tmpCursor != null) {
					tmpCursor.close();
				}
				
				// A reload may put another device at this position, so its old values go first.
				videoDDNSName[idx] = null;
				videoIPAddress[idx] = null;
				videoPorts[idx] = 0;
				// 获取设备DDNS信息
				tmpCursor = sqlDB.rawQuery("select deviceip, deviceport, ddnsid, useddnsid from dvr_usr where devicename='" + AppUtil.sqliteEscape(allDevices[idx]) + "'", null);
				if(tmpCursor != null && tmpCursor.getCount() > 0) {

					tmpCursor.moveToNext();
					
					// Columns follow the select order: 0 deviceip, 1 deviceport, 2 ddnsid, 3
					// useddnsid. The DDNS id is kept only when useddnsid is 1, and only the first
					// matching dvr_usr row is read. With no row, the address stays null and the
					// port stays 0.
					if(tmpCursor.getInt(3) == 1) {
						videoDDNSName[idx] = tmpCursor.getString(2);
					}
					
					videoIPAddress[idx] = tmpCursor.getString(0);
					videoPorts[idx] = tmpCursor.getInt(1);
				}

				if(tmpCursor != null) {
					tmpCursor.close();
				}
			}
		
			cursor.close();
			dbHelper.close();
		}
		
		return allDevices;		
	}
	
	private void setHeadListener() {
		
		HeadLayout headLayout = (HeadLayout)findViewById(R.id.remoteplayback_head);	
		
		headLayout.setTitle(R.string.undo, R.string.menu_record_title, 0);	
		
		headLayout.undo_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recordmanager);
		
		setHeadListener();
		
		listView = (ListView)findViewById(R.id.recordmainlistview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// position indexes videosLocation directly, matching the adapter's row order.
				bundle.putString("devicename", videosLocation[position]);

				intent.setClass(RecordManagerActivity.this, RecordVideosActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}
	
	private VideoInfoAdapter videoInfoAdapter = null;
	private ListView listView = null;

	@Override
	protected void onResume() {

		// The database path is initialised first when unset, because recordsDevices opens the
		// database.
		if (ApplicationAttr.getEyehomedbdir() == null
				|| ApplicationAttr.getEyehomedbdir().equalsIgnoreCase("")) {
			AppUtil.initDBPath(RecordManagerActivity.this);
		}
		
		videosLocation = recordsDevices();
		// The adapter is created only once data exists. Later resumes notify it so it rereads the
		// replaced arrays through the activity fields.
		if(videoInfoAdapter == null && videosLocation != null) {
			videoInfoAdapter = new VideoInfoAdapter(this);
    		listView.setAdapter(videoInfoAdapter);   		
		}
		else if(videoInfoAdapter != null) {
			if(videosLocation == null) {
				finish();
			}
			videoInfoAdapter.notifyDataSetChanged();
		}		
		
		super.onResume();
	}
	
	class VideoInfoAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		VideoInfoAdapter(Context context)
		{ 
		   mInflater = LayoutInflater.from(context);
		} 
		
		class ViewHolder {  
			 
	        TextView deviceText;
	        TextView deviceipText;
	        TextView deviceportText;
	        TextView infoCountText;
	    }
		
		@Override
		public int getCount() {
			
			// The row count follows videosLocation, so an empty reload yields zero rows.
			return videosLocation != null ? videosLocation.length : 0;
		}

		@Override
		public Object getItem(int position) {

			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final ViewHolder holder;
			   
	        // ViewHolder keeps the row's TextViews on the recycled view, so they are looked up
	        // only when a row is first inflated.
	        if (convertView == null) { 
	        	
	        	convertView = mInflater.inflate(R.layout.record_info, null);  
	        	holder = new ViewHolder(); 
	        	holder.deviceText = (TextView)convertView.findViewById(R.id.record_info_name_text);	 	        	
	        	holder.deviceipText = (TextView)convertView.findViewById(R.id.record_info_deviceip);
	        	holder.deviceportText = (TextView)convertView.findViewById(R.id.record_info_deviceport);
	        	holder.infoCountText = (TextView)convertView.findViewById(R.id.record_info_counts_text);	            
	        	convertView.setTag(holder); 
	        }
	        else {
		           
        		holder = (ViewHolder)convertView.getTag();
        	}
			
	        holder.deviceText.setText(videosLocation[position]);
	        holder.infoCountText.setText(videosCount[position] + " " + getString(R.string.videos));

	        // A device with no dvr_usr row is shown as deleted. The label is written into the
	        // array, so it persists until the next reload.
	        if(videoIPAddress[position] == null) {
	        	videoIPAddress[position] = getResources().getString(R.string.device_deleted);
	        }
	        
	        // A DDNS name takes precedence over the IP, and its port field is left blank. When the
	        // IP is shown, the port appears only if it is positive.
	        if(videoDDNSName[position] == null || videoDDNSName[position].equals("")) {
		    	holder.deviceipText.setText(" " + videoIPAddress[position]);
		    	
		    	if(videoPorts[position] > 0)
		    		holder.deviceportText.setText(" " + videoPorts[position]);
		    	else
		    		holder.deviceportText.setText(" ");
	        }
	        else {
	        	holder.deviceipText.setText(" " + videoDDNSName[position]);
	        	holder.deviceportText.setText(" ");
	        }
				        			
			return convertView;
		}
		
	}
	
}
