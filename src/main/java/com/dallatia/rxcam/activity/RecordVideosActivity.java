/*
 * Lists the video recordings saved for one device and lets the user play or delete them. Rows come
 * from the videos table into `video`, where each entry holds the video name and then the channel.
 * In normal mode a tap opens VideoPlayActivity. In edit mode taps and checkboxes toggle row
 * positions in `videoIDList`. Rows can be deleted in three ways: the delete button removes the
 * selected rows, a long press removes one row, and the clear button removes every row on a worker
 * thread that reports back through `mHandler`. Entries in `videoIDList` are indexes into `video`,
 * so the selection is cleared after any removal shifts the rows.
 */
package com.dallatia.rxcam.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.util.AppUtil;
import com.dallatia.rxcam.util.CrashHandler;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class RecordVideosActivity extends Activity {

	private static final String TAG = RecordVideosActivity.class.getSimpleName();
	/**
	 * Read from the "devicename" extra in onCreate and used in every query and row label. It stays
	 * empty when the intent has no extras.
	 */
	private String deviceName = "";
	private RecordVideosAdapter videosAdapter = null;
	/**
	 * File names from the table are appended to this directly to build file paths.
	 */
	private final String RECORD_DIR = ApplicationAttr.RecordVideoDir;
	/**
	 * Set by loadVideos from DBhelper. The delete paths skip the table update while it is null.
	 */
	private SQLiteDatabase db = null;

	/**
	 * Each entry is a two-item list: index 0 is the video name and index 1 is the channel as a
	 * string. A row's position equals its index here.
	 */
	private ArrayList<List<String>> video = new ArrayList<List<String>>();
	/**
	 * Positions of the rows checked in edit mode. The contains checks keep each position in the
	 * list at most once.
	 */
	private LinkedList<Integer> videoIDList = new LinkedList<Integer>();
	private boolean isEdit = false;

	private ListView listView = null;
	private LinearLayout videoEditBar = null;
	private TextView textView = null;

	private Button delVideoButton, clearVideoButton;
	private Handler mHandler = null;

	/**
	 * Invoked by ProcessHandler on message 0, which the clear-all worker sends when it finishes.
	 */
	private void dataStateChanged() {
		videosAdapter.notifyDataSetChanged();
	}

	private void setHeadListener() {
		HeadLayout head = (HeadLayout) findViewById(R.id.remoteplayback_head);
		head.setTitle(R.string.undo, R.string.menu_record_title, R.string.edit);
		textView = head.next_tv;

		head.undo_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RecordVideosActivity.this.finish();
			}
		});

		head.next_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leaving edit mode drops the selection, so the checkboxes come back unchecked the
				// next time edit mode is entered.
				isEdit = !isEdit;
				if (isEdit) {
					textView.setText(getString(R.string.cancel));
					videoEditBar.setVisibility(View.VISIBLE);
				} else {
					textView.setText(getString(R.string.edit));
					videoEditBar.setVisibility(View.GONE);
					videoIDList.clear();
				}
				// Invalidating makes the list rebind every row, so getView shows or hides each
				// checkbox for the new mode.
				videosAdapter.notifyDataSetInvalidated();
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

		listView = (ListView) findViewById(R.id.recordmainlistview);
		videoEditBar = (LinearLayout) findViewById(R.id.video_edit);

		delVideoButton = (Button) findViewById(R.id.video_del_btn);
		clearVideoButton = (Button) findViewById(R.id.video_clear_btn);

		delVideoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With nothing selected, no dialog is shown.
				if (videoIDList.size() < 1)
					return;

				new AlertDialog.Builder(RecordVideosActivity.this)
						.setTitle(getString(R.string.delete_file))
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (videosAdapter != null) {
											// "PART" removes the selected rows before it returns,
											// so the redraw that follows already sees the shorter
											// list.
											videosAdapter.deleteVideoFile("PART");
											videosAdapter
													.notifyDataSetChanged();
										}
									}
								})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
			}
		});

		clearVideoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// An empty list shows no dialog.
				if (video.size() < 1)
					return;

				new AlertDialog.Builder(RecordVideosActivity.this)
						.setTitle(getString(R.string.delete_file))
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (videosAdapter != null) {
											// "ALL" deletes the files on a worker thread. The list
											// is emptied and redrawn on this thread when that
											// thread finishes.
											videosAdapter.deleteVideoFile("ALL");
											videosAdapter
													.notifyDataSetChanged();
										}
										if (isEdit) {
											textView.setText(getString(R.string.edit));
											videoEditBar
													.setVisibility(View.GONE);
										}
									}
								})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();

			}
		});

		Bundle bundle = getIntent().getExtras();
		if (null != bundle) {
			// This must run before the adapter is built, because the adapter's constructor queries
			// by deviceName.
			deviceName = bundle.getString("devicename");
		}

		// The handler must exist before any clear-all runs, since the worker posts to it.
		mHandler = new ProcessHandler(this);
		videosAdapter = new RecordVideosAdapter(RecordVideosActivity.this);
		listView.setAdapter(videosAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {

				if (!isEdit) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("devicename", deviceName);
					// Only the bare video name from index 0 is passed, not the full path under
					// RECORD_DIR.
					bundle.putString("videopath", video.get(position).get(0));
					bundle.putString("channel", video.get(position).get(1));

					intent.putExtras(bundle);
					intent.setClass(RecordVideosActivity.this,
							VideoPlayActivity.class);

					startActivity(intent);
				} else {
					// In edit mode a tap toggles the position. For example, tapping row 2 twice
					// adds 2 and then removes it.
					if (!videoIDList.contains(position)) {
						videoIDList.add(position);
					} else if (videoIDList.contains(position)) {
						// Integer.valueOf makes this call remove(Object) on the value; remove(int)
						// would drop the element at that index instead.
						videoIDList.remove(Integer.valueOf(position));
					}

					videosAdapter.notifyDataSetChanged();
				}
			}
		});

		// Deletes one row right away: first its table row, then its file, then its list entry.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

            @Override
            public boolean onItemLongClick( AdapterView< ? > parent,
                                    View view, final int pos, long id ){
                new AlertDialog.Builder( RecordVideosActivity.this )
                        .setTitle( R.string.delete )
                        .setPositiveButton( R.string.delete, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick( DialogInterface dialog, int which ){
                                        String filename = video.get( pos ).get( 0 );

                                        if( db != null ){

                                                        String sql = "delete from videos where devicename='" + AppUtil.sqliteEscape( deviceName )
                                                                        + "' AND videoname='" + AppUtil.sqliteEscape( filename )
                                                                        + "'";

                                                        db.execSQL( sql );
                                        }
                                        String videoPath = RECORD_DIR + filename;
                                        
                                        File videofile = new File( videoPath );
                                        if( videofile.exists() ){
                                        	videofile.delete();
                                        }
                                        video.remove( pos );
                                        // Removing a row shifts every later position down by one,
                                        // so any stored selection would point at the wrong rows.
                                        videoIDList.clear();
                                        videosAdapter.notifyDataSetChanged();
                            }
                        } )
                        .setNegativeButton( R.string.cancel, null )
                        .show();
                // Returning true consumes the long press, so the item-click handler does not also
                // fire.
                return true;
            }} );
        
		setHeadListener();
	}

	/**
	 * Holds the activity only through a weak reference. If the activity is gone, it saves a
	 * crash-info entry and drops the message. Only message 0 has an effect.
	 */
	static class ProcessHandler extends Handler {

		WeakReference<RecordVideosActivity> mWeakReference = null;

		public ProcessHandler( RecordVideosActivity act ){
			mWeakReference = new WeakReference<RecordVideosActivity>( act );
		}

		@Override
		public void handleMessage( Message message ){
			if( mWeakReference != null ){
				RecordVideosActivity activity = mWeakReference.get();
				if( activity == null ){
					CrashHandler.saveCrashInfo2File("RecordVideosActivity-888");
					return;
				}

				switch( message.what ){
					case 0:
						activity.dataStateChanged();
						break;
					default:
						break;
				}

			} else{
				CrashHandler.saveCrashInfo2File("RecordVideosActivity-889");
			}
		}
	}

	/**
	 * Draws rows from the activity's `video` list and fills that list in its constructor.
	 */
	class RecordVideosAdapter extends BaseAdapter {

		private Context mContext = null;
		private LayoutInflater mInflater = null;

		public RecordVideosAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			loadVideos();
		}

		/**
		 * Removes the table rows matching this device and video name, with both values escaped
		 * through AppUtil.sqliteEscape. It does nothing while db is null.
		 */
		private void deleteVideoDB(String deviceName, String videoName) {
			if (db != null) {
				String sql = "delete from videos where devicename='"
						+ AppUtil.sqliteEscape(deviceName) + "' AND videoname='"
						+ AppUtil.sqliteEscape(videoName) + "'";
				db.execSQL(sql);

			}
		}

		/**
		 * Accepts "PART" for the selected rows or "ALL" for every row. Any other string does
		 * nothing.
		 */
		private void deleteVideoFile(String type) {
			File videofile = null;
			if ("PART".equals(type)) {
				
				String videoPath = null;
				int len = videoIDList.size();
				if (len > 0) {
					// The selected positions are copied into an array that AppUtil.BubbleSort
					// orders. For example, a selection of 3, 0, 5 becomes 0, 3, 5, and the loop
					// removes 5, then 3, then 0. Removing 0 first would move the old row 3 to
					// index 2.
					int[] idSort = new int[len];
					int k = 0;
					Iterator<Integer> iter = videoIDList.iterator();

					while (iter.hasNext()) {
						idSort[k] = iter.next();
						k++;
					}

					AppUtil.BubbleSort(idSort);

					// remove from the highest index down so lower indexes stay valid
					for (int i = idSort.length - 1; i >= 0; i--) {
						int id = idSort[i];
						String fileName = video.get(id).get(0);
						String deviceName = RecordVideosActivity.this.deviceName;
						deleteVideoDB(deviceName, fileName);
						videoPath = RECORD_DIR + fileName;
						videofile = new File(videoPath);
						
						if (videofile.exists()) {
							videofile.delete();
						}
						video.remove(id);
					}
				}
				// The selection is emptied even when nothing was selected.
				videoIDList.clear();
			} else if ("ALL".equals(type)) {
				// The worker goes through a copy, since the list itself changes only on the UI
				// thread.
				final List<List<String>> allVideos = new ArrayList<List<String>>(video);
				// The table and file deletes for every row run here, off the UI thread.
				new Thread() {
					@Override
					public void run() {
						String videoPath = null;
						File videofile = null;
						for (List<String> list : allVideos) {
							String fileName = list.get(0);
							String deviceName = RecordVideosActivity.this.deviceName;
							deleteVideoDB(deviceName, fileName);
							videoPath = RECORD_DIR + fileName;
							videofile = new File(videoPath);
							if (videofile.exists()) {
								videofile.delete();
							}
						}
						// The list is emptied only after every file has been handled, on the
						// handler's thread, where message 0 then redraws.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								video.clear();
							}
						});
						// The Handler runs the posted Runnable and this message in the order they
						// were sent. The list is therefore already empty when the redraw calls
						// getCount.
						mHandler.sendEmptyMessage(0);
					}
				}.start();
			}
		}

		private boolean isFileExist(String fileName) {
			String videoFileName = RECORD_DIR + fileName;
			File videoFile = new File(videoFileName);
			return videoFile.exists();
		}

		/**
		 * Sets up the database path if it is unset, then reads every video row for deviceName. A
		 * null or empty cursor shows the "no video file" toast and leaves `video` empty.
		 */
		private void loadVideos() {
			if (ApplicationAttr.getEyehomedbdir() == null
					|| ApplicationAttr.getEyehomedbdir()
							.equalsIgnoreCase("")) {
				AppUtil.initDBPath(mContext);
			}
			String sql = "select channel,videoname from videos where devicename='"
					+ AppUtil.sqliteEscape(deviceName) + "'";
			DBhelper dbhelper = DBhelper.getInstance(RecordVideosActivity.this);
			db = dbhelper.getSqlDB();
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor == null) {
				Toast.makeText(RecordVideosActivity.this,
						getString(R.string.novideofile), Toast.LENGTH_SHORT)
						.show();
			} else if (cursor.getCount() == 0) {
				Toast.makeText(RecordVideosActivity.this,
						getString(R.string.novideofile), Toast.LENGTH_SHORT)
						.show();
				cursor.close();
			} else {

				while (cursor.moveToNext()) {
					List<String> map = new LinkedList<String>();
					// The query selects the channel first and the name second, but the entry
					// stores the name first. A channel of 3 is stored as "3".
					String channel = String.valueOf(cursor.getInt(0));
					map.add(cursor.getString(1));
					map.add(channel);
					video.add(map);
				}
				cursor.close();
				dbhelper.close();
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return video.size();
		}

		@Override
		public Object getItem(int position) {

			// Returns the position itself, not the row data.
			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		/**
		 * Reuses row views through ViewHolder. Each bind sets the text, the checkbox visibility
		 * and the checked state from `video`, isEdit and videoIDList.
		 */
		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {

			ViewHolder holder = null;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.record_videos_list,
						null);
				holder = new ViewHolder();
				holder.pathText = (TextView) convertView
						.findViewById(R.id.video_name);
				holder.channelText = (TextView) convertView
						.findViewById(R.id.video_channel);
				holder.deviceText = (TextView) convertView
						.findViewById(R.id.video_device);

				holder.checkSelect = (CheckBox) convertView
						.findViewById(R.id.multiple_checkbox);
				holder.checkSelect.setChecked(false);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag(); // 获取组件
			}

			holder.pathText.setText(video.get(position).get(0));
			holder.channelText.setText(getString(R.string.channel)
					+ video.get(position).get(1));
			holder.deviceText.setText(deviceName);

			// With no selection left, a reused view cannot carry over a checked box from its
			// previous row.
			if (videoIDList.size() == 0)
				holder.checkSelect.setChecked(false);
			
			// The listener is replaced on every bind so it refers to this row's position. Because
			// it is set before the final setChecked, that call fires it, but it only adds or
			// removes the same position again.
			holder.checkSelect
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								if (!videoIDList.contains(position)) {
									videoIDList.add(position);
								}
							} else {
								if (videoIDList.contains(position)) {
									videoIDList.remove(Integer.valueOf(position));
								}
							}
						}
					});

			// The checkbox is shown, with a deep blue background, only in edit mode.
			if (isEdit) {
				holder.checkSelect.setBackgroundColor(getResources().getColor(
						R.color.deepblue));
				holder.checkSelect.setVisibility(View.VISIBLE);
			} else
				holder.checkSelect.setVisibility(View.GONE);

			// The checked state always follows videoIDList, so recycled views do not keep the
			// state of the row they last showed.
			holder.checkSelect.setChecked(videoIDList.contains(position));
			
			return convertView;
		}

		class ViewHolder {
			TextView pathText;
			TextView channelText;
			TextView deviceText;
			CheckBox checkSelect;
		}
	}
}
