/*
 * Serves the video viewer layouts from VideoViewerModule as the cells of a draggable grid. The
 * constructor wires each layout to the given handler and touch listener and copies them into a
 * list in array order. Each position's view is the stored layout object itself. exchange swaps two
 * positions in that list and refreshes the grid, which changes the on-screen order without
 * touching the module's array.
 */
package com.dallatia.rxcam.viewdata;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dallatia.rxcam.mediamanager.VideoViewerModule;
import com.dallatia.rxcam.viewidget.VideoViewerLayout;

import java.util.ArrayList;
import java.util.List;

public class DragGridViewAdapter extends BaseAdapter 
{

	private static final String TAG = DragGridViewAdapter.class.getSimpleName();
	
	public VideoViewerModule videoViewerModule = null;
	private ArrayList<VideoViewerLayout> videoViewerLayoutList = null;

	private VideoViewerLayout videoViewsLayout[] = null;
	private Context context = null;

	/**
	 * leftMenuListener goes only on each viewer's live-plus button; the handler is set on the
	 * whole layout.
	 */
	public DragGridViewAdapter(Context context, View.OnTouchListener leftMenuListener, Handler mHandler) {
		
		this.context = context;
		videoViewerLayoutList = new ArrayList<VideoViewerLayout>();
		videoViewerModule = VideoViewerModule.getInstance(this.context);
		videoViewsLayout  = videoViewerModule.getVideoViewsLayout();
		for(int i = 0; i < videoViewsLayout.length; i++){
			videoViewsLayout[i].setmHandler(mHandler);
			videoViewsLayout[i].setBgColor(true);
			videoViewsLayout[i].getVideoViewer().getmLivePlusImageBtn().setOnTouchListener(leftMenuListener);
			videoViewerLayoutList.add(i,videoViewsLayout[i]);
		}	
	}
	
	@Override
	public int getViewTypeCount()
	{
		// All cells share one view type, matching the constant 0 returned by getItemViewType.
		return 1;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() 
	{
		return this.videoViewerLayoutList.size();
	}

	
	@Override
	public View getItem(int position) 
	{
		return this.videoViewerLayoutList.get(position);
	}
	
	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public int getItemViewType(int position) 
	{
		return 0;
	}
	
	public List<VideoViewerLayout> getVideoViewerLayoutList()
	{
		return this.videoViewerLayoutList;
	}
	
	/**
	 * convertView is ignored: each position owns one live layout, so that same instance is
	 * returned every time.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		return this.videoViewerLayoutList.get(position);
	}

	public void exchange(int startPosition, int endPosition)
	{
		// Does nothing when both positions are equal or either one is at or past the end of the
		// list.
		if (startPosition != endPosition						   && 
			startPosition < this.videoViewerLayoutList.size() 	   && 
			endPosition   < this.videoViewerLayoutList.size()) 
		{
			VideoViewerLayout endUserDataArr   = this.videoViewerLayoutList.get(endPosition);			
			// set returns the element it replaces, so this one call stores the end item at the
			// start and yields the old start item. For example, with [A,B,C], exchange(0,2) gives
			// set(0,C) returning A, then set(2,A), leaving [C,B,A].
			VideoViewerLayout startUserDataArr = this.videoViewerLayoutList.set(startPosition, endUserDataArr);
			this.videoViewerLayoutList.set(endPosition, startUserDataArr);
			notifyDataSetChanged();
		}
	}
}
