/*
 * Lists each device that has snapshots, with a thumbnail of one of its images and its image count.
 * Tapping a row opens AsyncSnapShotGridActivity for that device. Every onResume reruns the
 * queries, refilling the device names and parallel arrays that the adapter reads by row position.
 * If no device has snapshots after the list is already showing, the activity finishes.
 */
package com.dallatia.rxcam.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.util.AppUtil;

public class SnapShotManagerActivity extends Activity {

	/**
	 * Device names, one per row. Null when the query found no snapshots.
	 */
	private String[] imagesLocation = null;
	/**
	 * Parallel arrays indexed like imagesLocation and filled by imagesDevices, which sizes them to
	 * the number of devices.
	 */
	private String[] imagesDDNSName = null;
	private String[] imagesName = null;
	private String[] imageIPAddress = null;
	private int[] imagePorts = null;
	/**
	 * Image count per device. An entry stays 0 when the count query returns nothing.
	 */
	private int[] imagesCount = null;
	private SnapshotInfoAdapter snapshotInfoAdapter = null;

	private ListView listView = null;

	/**
	 * Returns the device names from the images table, grouped by device, and rebuilds the parallel
	 * arrays to the same length. It returns null when there is no database, the cursor is null or
	 * no rows come back. For each device it also runs a count query and a lookup in dvr_usr.
	 */
	private String[] imagesDevices() {
		if (ApplicationAttr.getEyehomedbdir() == null
				|| ApplicationAttr.getEyehomedbdir()
						.equalsIgnoreCase("")) {
			AppUtil.initDBPath(this);
		}
		String[] devices = null;
		DBhelper dbhelper = DBhelper.getInstance(this);
		SQLiteDatabase db = dbhelper.getSqlDB();
		if (db != null) {
			String sql = "select devicename,imagename from images group by devicename";
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor == null) {
				dbhelper.close();
				return null;
			} else if (cursor.getCount() == 0) {
				cursor.close();
				dbhelper.close();
				return null;
			} else {
				devices = new String[cursor.getCount()];
				imagesDDNSName = new String[devices.length];
				imagesName = new String[devices.length];
				imageIPAddress = new String[devices.length];
				imagePorts = new int[devices.length];
				imagesCount = new int[devices.length];
				int deviceCol = cursor
						.getColumnIndex("devicename");
				int imageCol = cursor
						.getColumnIndex("imagename");
				// If the cursor runs out early, the loop stops and the remaining entries stay null
				// or 0.
				for (int i = 0; i < devices.length; i++) {
					if (cursor.moveToNext()) {
						devices[i] = cursor.getString(deviceCol);
						imagesName[i] = cursor.getString(imageCol);
						String sqlStr = "select count(*) from images where devicename='"
								+ AppUtil.sqliteEscape(devices[i]) + "'";
						Cursor cr = db.rawQuery(sqlStr, null);
						if (cr != null && cr.getCount() > 0) {
							cr.moveToNext();
							int count = cr.getInt(0);
							if (count > 0) {
								imagesCount[i] = count;
							}
						} else {
							imagesCount[i] = 0;
						}
						if (cr != null) {
							cr.close();
						}

						sqlStr = "select deviceip, deviceport, ddnsid, useddnsid  from dvr_usr where devicename='"
								+ AppUtil.sqliteEscape(devices[i]) + "'";
						Cursor cursorAddress = db.rawQuery(sqlStr, null);

						if (cursorAddress != null
								&& cursorAddress.getCount() > 0) {
							cursorAddress.moveToNext();
							// The DDNS name is stored only when useddnsid is 1; otherwise the
							// entry stays null. If dvr_usr has no row for the device, the IP entry
							// stays null and the port stays 0.
							if (cursorAddress.getInt(3) == 1) {
								imagesDDNSName[i] = cursorAddress.getString(2);
							}
							imageIPAddress[i] = cursorAddress.getString(0);
							imagePorts[i] = cursorAddress.getInt(1);
						}
						if (cursorAddress != null) {
							cursorAddress.close();
						}
					} else {
						break;
					}
				}
				cursor.close();
				dbhelper.close();
			}
		}
		return devices;
	}

	private void setHeadListener() {
		HeadLayout head = (HeadLayout) findViewById(R.id.remoteplayback_head);
		head.setTitle(R.string.undo, R.string.menu_images_title, 0);
		head.undo_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SnapShotManagerActivity.this.finish();
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration config) {

		super.onConfigurationChanged(config);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recordmanager);

		setHeadListener();

		listView = (ListView) findViewById(R.id.recordmainlistview);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("devicename", imagesLocation[position]);
				intent.setClass(SnapShotManagerActivity.this, AsyncSnapShotGridActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}

		});

	}

	@Override
	protected void onResume() {
		// Reloading on every resume means counts update after returning from the grid screen. The
		// adapter is created the first time devices exist. After that, an empty result finishes
		// the activity.
		imagesLocation = imagesDevices();
		if (snapshotInfoAdapter == null && imagesLocation != null) {
			snapshotInfoAdapter = new SnapshotInfoAdapter(
					SnapShotManagerActivity.this);
			listView.setAdapter(snapshotInfoAdapter);
		} else if (snapshotInfoAdapter != null) {
			if (imagesLocation == null) {
				finish();
			}
			snapshotInfoAdapter.notifyDataSetChanged();
		}
		super.onResume();
	}

	class SnapshotInfoAdapter extends BaseAdapter {

		private LayoutInflater mInflater = null;

		SnapshotInfoAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return (imagesLocation != null) ? imagesLocation.length : 0;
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
			ViewHolder holder;
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.image_info, null);

				holder = new ViewHolder();

				holder.infoIMG = (ImageView) convertView
						.findViewById(R.id.info_img);

				holder.infoNameText = (TextView) convertView
						.findViewById(R.id.info_name_text);

				holder.infoCountText = (TextView) convertView
						.findViewById(R.id.info_counts_text);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Decodes the file named for this device under SnapshotImageDir and scales it to an 80
			// by 80 thumbnail. OPTIONS_RECYCLE_INPUT lets ThumbnailUtils recycle the full-size
			// bitmap.
			Bitmap bitmap = BitmapFactory
					.decodeFile(ApplicationAttr.SnapshotImageDir + imagesName[position]);
			if (bitmap != null) {
				Bitmap imageThumb = ThumbnailUtils.extractThumbnail(bitmap, 80,
						80, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
				holder.infoIMG.setImageBitmap(imageThumb);

			} else {
				// Clearing the image keeps a reused row from showing the previous device's
				// thumbnail when the file cannot be decoded.
				holder.infoIMG.setImageDrawable(null);
			}
			holder.infoNameText.setText(imagesLocation[position]);
			// Shows the count followed by the "images" string. For example, a device with 12
			// snapshots shows 12 and then that word.
			holder.infoCountText.setText(String.valueOf(imagesCount[position])
					+ " " + getString(R.string.images));

			return convertView;
		}

		class ViewHolder {

			TextView infoNameText;

			TextView infoCountText;

			ImageView infoIMG;
		}
	}
}
