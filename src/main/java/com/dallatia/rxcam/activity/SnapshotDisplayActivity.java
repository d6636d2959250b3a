/*
 * Shows one device's snapshot images full screen in a swipeable pager, with a tap-toggled menu to
 * email, slide-show or delete the current image. The pager adapter's constructor reads the
 * device's image names and channels from the images table, so deviceName must be set from the
 * intent extras before the adapter is built. imageInfoList and imgViewCacheList are shared by the
 * adapter, the page listener and the delete path, and they must keep the same length and order.
 * Slide-show ticks come from a background Timer and reach the pager through mHanlder on the UI
 * thread.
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
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.util.AppUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SnapshotDisplayActivity extends Activity { 
	
	private String imageName;
	private String deviceName;
	
	private ImageButton image_send_btn;
	private ImageButton image_del_btn;
	private ImageButton image_play_btn;
	
	private String imageDIR;
	/**
	 * Start page index from the "position" extra; stays 0 when the intent has no extras.
	 */
	private int imagePostion = 0;
	
	private TextView image_name;
	private TextView image_channel;
	private TextView image_devicename;
	private TextView image_position_text;
	
	private Timer playTimer;
	private Handler mHanlder;
	private boolean isImagePlaying;
	
	/**
	 * Order matters: the click listener compares index 0 with send, 1 with play and 2 with delete.
	 */
	private int[] imageButtons = {
            R.id.image_send_btn,
            R.id.image_play_btn,
            R.id.image_delete_btn
    };
	
	private RelativeLayout snapshotMenuLayout;
	private LinearLayout snapshotMenuLayoutBottom;
	
	private ImagePagerAdapter imagePagerAdapter;
	private ViewPager mViewPager;
	
	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every event still goes to super below, so the pager keeps handling swipes while taps
		// toggle the menu.
		switch (ev.getAction()) {
		    case MotionEvent.ACTION_DOWN:{
			    rawX = ev.getX();
			    rawY = ev.getY();
			    break;
		    }
		    case MotionEvent.ACTION_UP:{
				// a tap (no horizontal swipe) toggles the menu
			    if(Math.abs(ev.getX() - rawX) < FLING_MIN_DISTANCE){
					if(snapshotMenuLayout.isShown()){
						Rect rect = new Rect();
						// A tap that went down inside the bottom bar's hit rectangle leaves the
						// menu shown, so pressing its buttons does not hide it.
						snapshotMenuLayoutBottom.getHitRect(rect);
						if (!rect.contains((int)rawX,(int)rawY)) {
							snapshotMenuLayout.setVisibility(View.GONE);
						}
						
					}else{
						snapshotMenuLayout.setVisibility(View.VISIBLE);
					}
				}
			    break;
		    }
		    default:
		        break;
		}
	    return super.dispatchTouchEvent(ev);
	}
	
	private ArrayList<ImageNameChannel> imageInfoList = new ArrayList<ImageNameChannel>();
	/**
	 * Index-aligned with imageInfoList. A null entry means that page's view has not been built
	 * yet or was destroyed, so both lists must always change at the same index together.
	 */
	ArrayList<ImageView> imgViewCacheList = new ArrayList<ImageView>();

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Removes the rows matching both this device and the given image name. Nothing runs against
	 * the database when getSqlDB returns null, but the helper is closed either way.
	 */
	private void deleteImageDB(String deviceName, String imageName) {
		DBhelper dbHelper = DBhelper.getInstance(this);
		SQLiteDatabase sqlDB = dbHelper.getSqlDB();
		
		if (sqlDB != null) {
			String deleteImageStmt = "delete from images where devicename='"
					+ AppUtil.sqliteEscape(deviceName) + "' AND imagename=?";
			sqlDB.execSQL(deleteImageStmt, new Object[] { imageName });
		}
		dbHelper.close();
	}

	/**
	 * Removes the current image's database row, its file if present, and its entries in both lists
	 * at the same index. Because getItemPosition returns POSITION_NONE, notifyDataSetChanged makes
	 * the pager rebuild every live page from the shortened lists.
	 */
	private void deleteImage() {
		int currentItem = mViewPager.getCurrentItem();
		if(currentItem != -1 && (currentItem < imageInfoList.size()) ) {
		  	String imgPath = imageDIR + imageInfoList.get(currentItem).name;
		  	File imageFile = new File(imgPath);

		  	deleteImageDB(deviceName, imageInfoList.get(currentItem).name);
		  	if (imageFile.exists()) {
		  		imageFile.delete();
		  	}
            imgViewCacheList.remove(currentItem);
            imageInfoList.remove(currentItem);
            imagePagerAdapter.notifyDataSetChanged();
            // The pager announces no page when the next image takes over the same index.
            if (mViewPager.getCurrentItem() < imageInfoList.size()) {
                new ImagePageChangeListener().onPageSelected(mViewPager.getCurrentItem());
            }
		}
	}
	
	private void initButtons(){
		image_send_btn = (ImageButton) findViewById(R.id.image_send_btn); 
		image_play_btn = (ImageButton) findViewById(R.id.image_play_btn);
		image_del_btn = (ImageButton) findViewById(R.id.image_delete_btn);
		image_send_btn.setOnClickListener(imageBtnListener);
		image_play_btn.setOnClickListener(imageBtnListener);
		image_del_btn.setOnClickListener(imageBtnListener);
	}

	private void initHandler() {
		// Created in onCreate on the UI thread, so handleMessage runs there and may move the
		// pager, which the Timer thread cannot do directly.
		this.mHanlder = new Handler() {
			public void handleMessage(Message msg) {
				playNextImage();
			}
		};
	}
	
	/**
	 * Advances one page and wraps to the first after the last: with 4 images, index 3 goes to 0.
	 */
	private void playNextImage() {
		int currentIndex = mViewPager.getCurrentItem();
		if (currentIndex < imageInfoList.size() - 1) {
			currentIndex++;
		} else {
			currentIndex = 0;
		}
		mViewPager.setCurrentItem(currentIndex, true);
	}

	/**
	 * Shares the current image file through a chooser, with subject from resources and a body
	 * naming the device and the image's channel.
	 */
	private void sendImage() {
		int currentItem = mViewPager.getCurrentItem();
		if(currentItem != -1 && (currentItem < imageInfoList.size()) ) {
			File file = new File(imageDIR + imageInfoList.get(currentItem).name);
        	Intent intent = new Intent(Intent.ACTION_SEND);
            String subject = this.getString(R.string.subject);
            String bodyText = "\n" + this.getString(R.string.device) + " : " + deviceName + "\n\n"
                    + this.getString(R.string.channel) + " : " + imageInfoList.get(currentItem).channel;
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, bodyText);
            if (file != null) {
            	intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            	intent.setType("application/octet-stream");
            	startActivity(Intent.createChooser(intent, getString(R.string.choose_email_sender)));
            }
		}
	}
	
	@Override
	protected void onDestroy() {
		// A slide show still running ends with the screen.
		if (playTimer != null) {
			// Cancelling stops further ticks, so no messages reach mHanlder after the screen is
			// gone.
			playTimer.cancel();
			playTimer = null;
		}
		super.onDestroy();
	}

	private void setHeadListener(){
		HeadLayout cameraInfoHead = (HeadLayout)findViewById(R.id.remoteplayback_head);
		cameraInfoHead.setTitle(R.string.undo, R.string.menu_images_title, 0);
		// The header's back area closes this screen.
		cameraInfoHead.undo_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SnapshotDisplayActivity.this.finish();
			}
		});
	}
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.snapshotdisplay);
		
		imageDIR = ApplicationAttr.getSnapshotImageDir();
		image_name = (TextView) this.findViewById(R.id.image_name_text);
		image_channel  = (TextView) this.findViewById(R.id.image_channel_text);
		image_devicename = (TextView) this.findViewById(R.id.image_device_text);
		image_position_text = (TextView) this.findViewById(R.id.image_position_text);
		snapshotMenuLayout = (RelativeLayout)findViewById(R.id.snapshot_menu_layout);
		snapshotMenuLayoutBottom = (LinearLayout)findViewById(R.id.snapshot_menu_bottom_layout);
		
		initButtons();
		
		setHeadListener();
		
		// Extras are read before the adapter is created because its database query filters on
		// deviceName.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			deviceName = bundle.getString("devicename");
			imageName = bundle.getString("imagename");
			imagePostion = bundle.getInt("position");
			image_devicename.setText(deviceName);
			image_name.setText(imageName);
		}
		
		mViewPager = (ViewPager) findViewById(R.id.snapshot_viewpager);
		imagePagerAdapter = new ImagePagerAdapter(this);
		// Up to 4 pages on each side stay built, so as many as 9 decoded bitmaps can be held in
		// the cache at once.
		mViewPager.setOffscreenPageLimit(4);
		mViewPager.setAdapter(imagePagerAdapter);
		mViewPager.setOnPageChangeListener(new ImagePageChangeListener());
		mViewPager.setCurrentItem(imagePostion);
		// Labels are set directly for the start page; position 2 of 5 images shows "3/5".
		if( null != bundle && imageInfoList.size() > imagePostion){
			image_channel.setText(this.getString(R.string.channel) + imageInfoList.get(imagePostion).channel);
			image_position_text.setText((imagePostion + 1) + "/" + imgViewCacheList.size());
		}
		// Set up last; the play button needs mHanlder before its first tick, which comes at least
		// 500 ms after a press.
		initHandler();
	}

   /**
    * Pixel threshold below which a touch's horizontal travel counts as a tap rather than a swipe.
    */
   private static final int FLING_MIN_DISTANCE = 5;
	private float rawX;
	private float rawY;

	
	private View.OnClickListener imageBtnListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v.getId() == imageButtons[0]) { /* send to email */
				sendImage();
			} else if (v.getId() == imageButtons[1]) { /* play slide show */
			    // The play button toggles: a second press cancels the timer and restores the play
			    // icon.
			    if (isImagePlaying) {
			    	isImagePlaying = false;
			    	if (playTimer != null) {
			    		playTimer.cancel();
			    		playTimer = null;
			    	}
			    	v.setBackgroundResource(R.drawable.image_play_1);
			    } else {
			    	isImagePlaying = true;
			    	v.setBackgroundResource(R.drawable.play_pause);
			    	TimerTask task = new TimerTask() {
						
						@Override
						public void run() {
							// Runs on the Timer thread and only posts an empty message; the page
							// change happens in mHanlder.
							mHanlder.sendEmptyMessage(0);
						}
					};
					
					// A cancelled Timer cannot be reused, so stopping sets playTimer to null and
					// starting again creates a new one here.
					if  (playTimer == null) {
					  playTimer = new Timer();
					}
					
					// First advance after 0.5 s, then one every 2.5 s until stopped or destroyed.
					playTimer.schedule(task, 500, 2500);
			    }
				
			}
			
			if (v.getId() == imageButtons[2]) {//delete image
				// Deletion only happens after the user confirms; cancel just closes the dialog.
				new AlertDialog.Builder(SnapshotDisplayActivity.this)
	             .setTitle(getString(R.string.delete_file))
	             .setPositiveButton(getString(R.string.confirm),
	                         new DialogInterface.OnClickListener() {
	                             public void onClick(DialogInterface dialog, int which) {
	                            	 deleteImage();
	                             }
	                         })
	             .setNegativeButton(getString(R.string.cancel),
	                         new DialogInterface.OnClickListener() {
	                             public void onClick(DialogInterface dialog, int which) {}
	                         }).show();
			}
		}
	};
	
	/**
	 * One row of the images table: the file name within imageDIR and its channel.
	 */
	class ImageNameChannel{
		String name;
		String channel;
	}
    
    class ImagePageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
    
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    
		}

		@Override
		public void onPageSelected(int position) {
			// position must be within imageInfoList; deleteImage checks this before calling in
			// directly.
			image_name.setText(imageInfoList.get(position).name);
			image_channel.setText(getString(R.string.channel) + imageInfoList.get(position).channel);
			image_position_text.setText((position + 1) + "/" + imgViewCacheList.size());
		}
    	
    }

    class ImagePagerAdapter extends PagerAdapter {

    	private Context mContext;

    	/**
    	 * Loads the rows first so resetImageViews can size the cache to match them.
    	 */
    	public ImagePagerAdapter(Context context) {
    		mContext = context;
    		getImagesFromDB();
    		resetImageViews();
    	}

    	/**
    	 * Appends this device's image rows in query order, without clearing first, then closes the
    	 * cursor and the helper.
    	 */
    	private void getImagesFromDB() {
    		DBhelper db = DBhelper.getInstance(mContext);
    		String imageStmt = "select imagename,channel from images where devicename='"
					+ AppUtil.sqliteEscape(deviceName) + "'";
    		Cursor cursor = db.getSqlDB().rawQuery(imageStmt, null);
    		while (cursor.moveToNext()) {
			   ImageNameChannel imageInfo = new ImageNameChannel();
    		   imageInfo.name = cursor.getString(0);
    		   imageInfo.channel = cursor.getString(1);
    		   imageInfoList.add(imageInfo);
    		}
    		cursor.close();
    		db.close();

    	}
    	
    	@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
    		container.removeView((View) object);		
    		// A page out of the pager's reach lets its picture go. After a delete the position is
    		// the old one, so only a slot still holding this view is emptied.
    		if (position < imgViewCacheList.size() && imgViewCacheList.get(position) == object) {
    			imgViewCacheList.set(position, null);
    		}
    	}

		@Override
		public int getCount() {
			return imageInfoList.size();
		}

		@Override
		public int getItemPosition(Object object) {
			 // POSITION_NONE makes every notifyDataSetChanged destroy and re-instantiate the live
			 // pages. Views still in the cache are reused, so after a delete only the missing
			 // pages decode again.
			 return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
    		// A page's file is decoded again only after its page was destroyed. Until then later
    		// calls reuse the cached view.
    		ImageView imageView = imgViewCacheList.get(position);
    		if(imageView == null) {
    			imageView = new ImageView(mContext);
    			// Decodes the file at full size; the view fills the container and FIT_CENTER
    			// scales the bitmap to fit.
    			Bitmap bmp = BitmapFactory.decodeFile(imageDIR + imageInfoList.get(position).name);
    			imageView.setImageBitmap(bmp);
    			imageView.setAdjustViewBounds(true);  
                imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
                ViewGroup.LayoutParams.FILL_PARENT));  
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);  
                imgViewCacheList.set(position, imageView);
    		}
    		container.addView(imageView);
    		return imageView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
    		// instantiateItem returns the ImageView itself as the page key, so identity is enough
    		// here.
    		return view == object;
		}
	  
		/**
		 * Gives each image row a null slot, meaning no view is built yet.
		 */
		public void resetImageViews() {
			imgViewCacheList.clear();
			int size = imageInfoList.size();
			for (int i = 0; i < size; i++) {
				imgViewCacheList.add(null);
			}
		}
		
    }

}
