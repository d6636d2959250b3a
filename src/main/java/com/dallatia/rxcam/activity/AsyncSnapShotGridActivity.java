/*
 * Shows a grid of snapshot thumbnails for one device, whose name comes from the launching intent
 * and selects rows of the SQLite images table. The adapter turns each stored file name into a full
 * path and decodes a thumbnail on an AsyncTask. A LoadedDrawable placeholder ties each ImageView
 * to its current worker, and finished thumbnails go into an LruCache keyed by path. Edit mode,
 * entered from the header or by a long press, tracks selected grid positions in imageSelectMap and
 * selectedItemCounts. Deleting removes the database rows and files, then sends message 0 to
 * ProcessHandler, which refreshes the delete button label and the grid.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.util.AppUtil;
import com.dallatia.rxcam.util.CrashHandler;
import com.dallatia.rxcam.viewidget.LoadedDrawable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class AsyncSnapShotGridActivity extends Activity {
	
	
	/**view 变量**/
	private Button clearImageBtn;
	private Button delImageBtn;
	
	/**逻辑变量**/
	private final String  IMAGE_DIR = ApplicationAttr.getSnapshotImageDir();
	/**
	 * Image file names in query order; an index here is the grid position used by imageSelectMap
	 * and by the display intent.
	 */
	private Vector<String> imagesList = new Vector<String>();
	private GridView snapshots = null;
	private SnapShotImagesAdapter snapshotAdapter = null;
	private LinearLayout imageDeleteBar = null;
	private String deviceName = "";
	private TextView textView = null;
	private int selectedItemCounts = 0;
	private boolean isDelete = false;
	/**
	 * Position to selected flag; getView unboxes the entry for every visible position, so initMap
	 * must rebuild it whenever imagesList changes length.
	 */
	private HashMap<Integer, Boolean> imageSelectMap = new HashMap<Integer, Boolean>();
	/**
	 * Cell size in pixels, kept at 128 unless onCreate derives it from MainActivity.width.
	 */
	private int itemWidth = 128;
	private Handler mHandler = null;
	
	class SnapShotImagesAdapter extends BaseAdapter {

		Context mContext;
		private SQLiteDatabase db = null;
		private DBhelper helper = null;
		public String imageDIR = "";
		private Bitmap defaultBitmap;
		public LruCache<String, Bitmap> imageLruCache;//现在统一使用该缓存

		SnapShotImagesAdapter(Context c) {
			mContext = c;
			imageDIR = IMAGE_DIR;
			helper = DBhelper.getInstance(mContext);
			db = helper.getSqlDB();
			defaultBitmap = BitmapFactory.decodeResource(c.getResources(),R.drawable.defaultimage);
			/***add to lurucache***/
			imageLruCache = new LruCache<String, Bitmap>(1024);//最多缓存1024张缩略图
			// Reads deviceName, so onCreate must set it before building the adapter; with an empty
			// name the list stays empty.
			loadImageSources();
			helper.close();
		}

		/**
		 * Returns true when getView should start a new load: no worker is attached, or the
		 * attached one is for another path and is cancelled. It returns false only when the same
		 * path is already loading. imgUrl is set in doInBackground, so a queued worker that has
		 * not started yet has a null url and is cancelled and replaced.
		 */
		public boolean cancelOnLoadDuplicateWorker(String url, ImageView imageView){
			boolean result = true;
			AsyncLoadImageWorker asyncLoadImageWorker = getAsyncLoadImageWorker(imageView);
			if (asyncLoadImageWorker != null) {
				String bitmapUrl = asyncLoadImageWorker.imgUrl;
				if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
					//取消正在加载的线程
					asyncLoadImageWorker.cancel(true);
				} else {
					result = false;
				}
			}
			return result;
		}
		
		/**
		 * Finds the worker through the view's current drawable; once a real bitmap is shown, or
		 * the view is null, there is no worker and this returns null.
		 */
		public AsyncLoadImageWorker getAsyncLoadImageWorker(ImageView imageView){
			if (imageView != null) {
				Drawable drawable = imageView.getDrawable();
				if (drawable instanceof LoadedDrawable) {
					LoadedDrawable loadedDrawable = (LoadedDrawable) drawable;
					return loadedDrawable.getLoadImageWorker();
				}
			}
			return null;
		}
		
		private void deleteImageDB(String devName,String imagename){
			if(null != db){
				// The device name is escaped into the SQL text while the image name is passed as a
				// bound argument.
				String sql = "delete from images where devicename='" + AppUtil.sqliteEscape(devName) + 
						"' AND imagename=?";
				db.execSQL(sql, new Object[]{imagename});
			}
		}

		private void loadImageSources() {
			// Clearing first means a reload never appends to old entries; the selection map is
			// then rebuilt to the new size with every entry false.
			imagesList.clear();
			if( null != db && !deviceName.equals("")){
				String sql = "select imagename from images where devicename='" + AppUtil.sqliteEscape(deviceName) + "'";
				Cursor cursor = db.rawQuery(sql, null);
				while(cursor.moveToNext()){
					imagesList.add(cursor.getString(0));
				}
				cursor.close();
			}
			initMap(imagesList.size());
			//刷新页面数据
			notifyDataSetChanged();
		}

		public int getCount() {
			return imagesList.size();
		}

		/**
		 * Returns the position itself, not the file name; callers read imagesList directly.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * 删除图片,并且DB中删除相关数据
		 * @param opeKey "PART"删除选中的图片, "ALL"删除全部图片
		 */
		private void deleteImageFile(String opeKey){
			// Every selection is dropped here whichever branch runs; PART rebuilds the map, and
			// ALL clears it later on the UI thread.
			selectedItemCounts = 0;
			final String imageDir = IMAGE_DIR;
			if("PART".equals(opeKey)){
				//删除部分图片
				Iterator<Map.Entry<Integer, Boolean>> imapProIt = imageSelectMap.entrySet().iterator(); 
				
				// Sized to the whole map, so slots without a selection keep -1 and are skipped by
				// the removal loop.
				int[] delImages = new int[imageSelectMap.size()];//存放被选中需要删除的图片
				for(int k = 0;k < imageSelectMap.size();k++){
					delImages[k] = -1;//初始化一下我们的排序数组
				}
				
				int j=0;//keep a pointer
				while(imapProIt.hasNext()){
					Map.Entry<Integer, Boolean> map = imapProIt.next();
					boolean isSelected = map.getValue();
					if (isSelected) {
						//map.getKey().intValue()该值即对应的键所在值(postion)
						delImages[j] = map.getKey();
						j++;
					}
				}
				
				//排序一下，确保元素从后往前删除
				AppUtil.BubbleSort(delImages);
				
				//从列表末尾开始删除
				for(int i=imageSelectMap.size()-1;i>=0;i--){
					if(delImages[i] >= 0){//element may be 0
						String imageName = imagesList.get(delImages[i]);//get image file name
						deleteImageDB(deviceName, imageName);
						String path = IMAGE_DIR+imageName;
						File file = new File(path);
						if(file.exists()){
							file.delete();
						}
						// delImages[i] is an int, so this is Vector.remove by index, not by value.
						imagesList.remove(delImages[i]);
					}
				}
				initMap(imagesList.size());
				mHandler.sendEmptyMessage(0);
			}else if("ALL".equals(opeKey)){
				//删除全部文件
				//启动子线程，防止阻塞界面
				// The worker goes through a copy; the list and the map change only on the UI thread.
				final Vector<String> allImages = new Vector<String>(imagesList);
				new Thread(){
					@Override
					public void run() {
						Iterator<String> it = allImages.iterator();
						while(it.hasNext()){
							String imagename = it.next();
							deleteImageDB(deviceName, imagename);
							String path = IMAGE_DIR+imagename;
							File file = new File(path);
							if(file.exists()){
								file.delete();
							}
						}
						// The runnable is queued on the same handler before message 0, so the list
						// is cleared before dataStateChanged redraws the grid.
						mHandler.post(new Runnable() {
							public void run() {
								imagesList.clear();//删除成功后，集合也一并清空
								initMap(imagesList.size());
							}
						});
						mHandler.sendEmptyMessage(0);
					}

				}.start();
			}
		}
		
		/**
		 * 加载缓存数据
		 * @param url 图片路径
		 * @return 缓存中的图片, 没有则为null
		 */
		public Bitmap loadCacheDrawable(String url) {
			return imageLruCache.get(url);
		}
		
		public void notifyDataSetChanged(){
			super.notifyDataSetChanged();
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ImageView img;
			// The full path is both the cache key and the url the worker decodes.
			final String imageurl = imageDIR + imagesList.get(position);			
			if (view == null) {
				img = new ImageView(mContext);
				img.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemWidth));
				img.setAdjustViewBounds(false);
				img.setScaleType(ImageView.ScaleType.FIT_CENTER);
				img.setPadding(8, 8, 8, 8);
			} else {
				img = (ImageView) view;
			}
			// convertView is reused when given, so the view may still carry a worker for a
			// different path; cancelOnLoadDuplicateWorker sorts that out.
			img.setTag(imageurl);
			Bitmap bitmap = loadCacheDrawable(imageurl);
			if(null == bitmap){
				//更新显示的内容
				boolean loadImageFlag = cancelOnLoadDuplicateWorker(imageurl, img);
				if(loadImageFlag){
					final AsyncLoadImageWorker loadImageWorker = new AsyncLoadImageWorker(imageLruCache, img);
					loadImageWorker.execute(imageurl);
					// The placeholder shows defaultBitmap and carries the worker, which lets
					// onPostExecute check that the view still belongs to this load.
					final LoadedDrawable loadedDrawable = new LoadedDrawable(loadImageWorker, defaultBitmap);
					img.setImageDrawable(loadedDrawable);
				}
			}else{
				img.setImageBitmap(bitmap);
			}
			
			//更新图片显示结果，设置背景色
			if(imageSelectMap.get(position)){
				img.setBackgroundColor(getResources().getColor(R.color.begonia_red));
			}else{
				img.setBackgroundColor(getResources().getColor(R.color.bg));
			}
			return img;
		}
	}
	
	/**
	 * Decodes one file off the UI thread and hands back a thumbnail; the view is held weakly so a
	 * pending load does not keep a discarded view alive.
	 */
	public class AsyncLoadImageWorker extends AsyncTask<String, Void, Bitmap> {

		public String imgUrl;
		private LruCache<String, Bitmap> imageLruCache;
		private final WeakReference<ImageView> imageViewReference;

		public AsyncLoadImageWorker(LruCache<String, Bitmap> cache, ImageView imageView) {
			imageLruCache = cache;
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			imgUrl = params[0];
			// The full file is decoded first; a missing or unreadable file gives null and is
			// neither shown nor cached.
			Bitmap bitmap = BitmapFactory.decodeFile(imgUrl);
			if (null != bitmap) {
				// Crops and scales to 128 by 128 and recycles the full-size bitmap passed in.
				bitmap = ThumbnailUtils.extractThumbnail(bitmap, 128, 128, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
			}
			return bitmap;
		}

		protected void onPostExecute(Bitmap bitmap) {

			if (isCancelled()) {
				bitmap = null;
			}

			if (null != imageViewReference) {
				ImageView imageView = imageViewReference.get();
				// If the view was recycled for another path, or was collected, its drawable no
				// longer points to this worker and the bitmap is not set.
				AsyncLoadImageWorker loadImageWorker = snapshotAdapter.getAsyncLoadImageWorker(imageView);
				if (this == loadImageWorker) {
					imageView.setImageBitmap(bitmap);
				}
			}
			
			// Cached even when the view has moved on, so the next getView for this path hits the
			// cache.
			if(null != bitmap){
				imageLruCache.put(imgUrl,bitmap);
			}
		}

	}
	
	private void dataStateChanged(){
		if(null != snapshotAdapter){
			// The label shows the selection count, for example Delete(3).
			delImageBtn.setText(getResources().getString(R.string.delete)+"("+selectedItemCounts+")");
			snapshotAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Restores the rule that every position 0 to length-1 has an entry; for length 4 the keys are
	 * 0 to 3, all false, and the count is 0.
	 */
	private void initMap(int length){
		selectedItemCounts = 0;
		imageSelectMap.clear();
		for(int i=0;i<length;i++){
			imageSelectMap.put(i, false);
		}
	}
	
	private void setHeadListener() {
		HeadLayout head = ((HeadLayout) findViewById(R.id.remoteplayback_head));// 头部菜单
		head.setTitle(R.string.undo, R.string.menu_images_title, R.string.edit);
		textView = head.next_tv;
		head.undo_layout.setOnClickListener(new View.OnClickListener() { //返回
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		head.next_layout.setOnClickListener(new View.OnClickListener() { // 切换编辑状态
			@Override
			public void onClick(View v) {
				// Leaving edit mode clears every selection so that re-entering starts with none.
				isDelete = !isDelete;
				if(isDelete){
					//更改名字
					textView.setText(getString(R.string.cancel));
					imageDeleteBar.setVisibility(View.VISIBLE);
				}else{
					//还原名字
					textView.setText(getString(R.string.edit));
					imageDeleteBar.setVisibility(View.GONE);
					//去掉之前选中的
					initMap(imagesList.size());
					dataStateChanged();
				}
			}
		});
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {// 如果设备状态改变,则直接跳过
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.snapshotgrid);
		
		snapshots = (GridView)findViewById(R.id.snapshot_gridview);
		//sanp grid item size
		if(MainActivity.width > 0){
			// A quarter of the stored width, capped at 192: 480 gives 120, and 1080 gives 270,
			// which becomes 192; if the width is 0 the default of 128 stays.
			itemWidth = MainActivity.width / 4;
			if(itemWidth > 192){
				itemWidth = 192;
			}
		}
		snapshots.setColumnWidth(itemWidth);
		snapshots.setSmoothScrollbarEnabled(true);
		
		imageDeleteBar = (LinearLayout)findViewById(R.id.snapshot_del_bar);
		delImageBtn = (Button)findViewById(R.id.image_del_btn);
		delImageBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog opens only when at least one image is selected.
				if(selectedItemCounts > 0){
					new AlertDialog.Builder(AsyncSnapShotGridActivity.this)
					.setTitle(getString(R.string.delete_file))
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if(null != snapshotAdapter){
								snapshotAdapter.deleteImageFile("PART");
							}
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
						}
					})
					.show();
				}
			}
		});
		
		clearImageBtn = (Button)findViewById(R.id.image_clear_btn);
		clearImageBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clear asks only when there is something to delete.
				if(imagesList.size() != 0){
					new AlertDialog.Builder(AsyncSnapShotGridActivity.this)
					.setTitle(getString(R.string.delete_file))
					.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if(null != snapshotAdapter){
								snapshotAdapter.deleteImageFile("ALL");
							}
							//重置textview内容,删除标记位清空
							isDelete = false;
							textView.setText(getString(R.string.edit));
							imageDeleteBar.setVisibility(View.GONE);
						}
					})
					.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
						}
					})
					.show();
				}
			}
		});
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			deviceName = extras.getString("devicename");
		}
		
		// Must exist before any deletion, since both delete paths send their refresh through it.
		mHandler = new ProcessHandler(this);
		//图片的数据信息
		snapshotAdapter = new SnapShotImagesAdapter(this);
		//设置适配器
		snapshots.setAdapter(snapshotAdapter);
		
		snapshots.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// Outside edit mode a tap opens the full view, passing the device, the file name
				// and the position.
				if(!isDelete){
					//跳转到显示界面
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("devicename", deviceName);
					bundle.putString("imagename", imagesList.get(position));
					bundle.putInt("position", position);
					intent.putExtras(bundle);
					intent.setClass(AsyncSnapShotGridActivity.this, SnapshotDisplayActivity.class);
					AsyncSnapShotGridActivity.this.startActivity(intent);
				}else{
					// Flips the flag and moves the count to match; a position missing from the map
					// counts as newly selected.
					if(imageSelectMap.containsKey(position)){
						boolean isSelected= imageSelectMap.get(position);
						if(isSelected){
							selectedItemCounts--;
						}else{
							selectedItemCounts++;
						}
						isSelected= !isSelected;
						imageSelectMap.put(position, isSelected);
					}else{
						imageSelectMap.put(position, true);
						selectedItemCounts++;
					}
					dataStateChanged();
				}
			}
		});
		
		snapshots.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			public boolean onItemLongClick(AdapterView<?> parent, View view,final int position, long id) {
				// A long press only enters edit mode with the pressed item selected; in edit mode
				// it does nothing. Returning true consumes the press, so no tap is also delivered.
				if(!isDelete){
					isDelete = !isDelete;
					textView.setText(getString(R.string.cancel));
					imageDeleteBar.setVisibility(View.VISIBLE);
					//先处理一下被选中状态
					selectedItemCounts++;
					imageSelectMap.put(position, true);//新增一个需要处理的数据
					dataStateChanged();
				}
				return true;
			}
		});
		setHeadListener();
	}
	
	@Override
	protected void onResume() {//有可能在snapshots中删除文件，因此刷新
		// Reloads from the database, which also clears any selection; on first start this repeats
		// the load done in the adapter constructor.
		if(null != snapshotAdapter){
			snapshotAdapter.loadImageSources();
		}
		super.onResume();
	}
	
	static class ProcessHandler extends Handler{
		WeakReference<AsyncSnapShotGridActivity> mWeakReference;
		
		public ProcessHandler(AsyncSnapShotGridActivity mAct){
			mWeakReference = new WeakReference<AsyncSnapShotGridActivity>(mAct);
		}
		
		/**
		 * Holds the activity weakly so queued messages do not keep it alive; if it is gone, a
		 * crash-info record with a fixed tag is written. Only message 0 is handled, and it
		 * refreshes the label and the grid.
		 */
		public void handleMessage(Message msg) {
			if(null != mWeakReference){
				AsyncSnapShotGridActivity mAct = mWeakReference.get();
				if(null == mAct){
					CrashHandler.saveCrashInfo2File("AsyncSnapShotGridActivity-888");
				}else{
					switch(msg.what){
					case 0:
						mAct.dataStateChanged();
						break;
					}
				}
			}else{
				CrashHandler.saveCrashInfo2File("AsyncSnapShotGridActivity-889");
			}
		}
	}
}
