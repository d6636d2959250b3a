/*
 * Shows one page of camera viewer cells in a grid and lets the user drag one cell onto another to
 * swap them, or double-tap to switch to a full-screen pager over the same cells. A page begins at
 * currPageIndex = sequenceNumber * showViews in the adapter's view list and in the shared
 * LiveMiniView list, and page-relative cell positions are offset by it everywhere. A touch goes
 * down to pointToPosition and processDown, which capture the cell's VideoViewer; a long press sets
 * isOnTouch; moves then float the viewer in a WindowManager window; and the release removes that
 * window before onDrop swaps or restores the cell. resetCount turns a requested count into a
 * column count and cell count, which layoutDragViewWidthAndHeight uses for sizes and spans. Sizing
 * and touch paths use mAdapter without a null check, so an adapter has to be set first.
 */
package com.dallatia.rxcam.customwidget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayout;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ListAdapter;

import com.dallatia.rxcam.activity.LiveActivity;
import com.dallatia.rxcam.viewdata.DragGridViewAdapter;
import com.dallatia.rxcam.viewdata.LiveMiniView;
import com.dallatia.rxcam.viewidget.FixedScroller;
import com.dallatia.rxcam.viewidget.Intents;
import com.dallatia.rxcam.viewidget.VideoViewer;
import com.dallatia.rxcam.viewidget.VideoViewerLayout;

import java.lang.reflect.Field;
import java.util.List;

/**
 * A grid of video viewers that supports dragging a viewer onto another to swap them
 * and a full-screen mode backed by a <code>ViewPager</code>.
 */

@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class MultiViewLayout extends GridLayout {

	/** Called when a video view is clicked or swapped */
	public interface OnDragMultiViewListener {
		/**
		 * Receives the page-relative position of the selected cell.
		 */
		public void itemPositionClick(int position);
		/**
		 * Receives the list index, page offset included, of the cell a viewer was dropped into.
		 */
		public void itemsCountChange(int selectedPageIndex);
	}
	
	/**
	 * Sentinel for "no cell", returned by pointToPosition and kept in dragPosition and
	 * dropPosition.
	 */
	private static final int INVALID_POSITION = -1;
	private static final String TAG = MultiViewLayout.class.getSimpleName();

	// 4窗格
	public static final int SHOW_FOUR_WINDOWS = 4;
	// 6窗格
	public static final int SHOW_SIX_WINDOWS = 6;
	// 8窗格
	public static final int SHOW_EIGHT_WINDOWS = 8;
	// 9窗格
	public static final int SHOW_NINE_WINDOWS = 9;
	// 16窗格
	public static final int SHOW_SIXTEEN_WINDOWS = 16;

	public static final int SHOW_WINDOWS = 32;

	private final int FLING_MIN_DISTANCE = 50;
	private final int FLING_MIN_VELOCITY = 100;

	/**
	 * Set by a long press and cleared on release or cancel; moves only drag, and releases only
	 * drop, while it is true.
	 */
	public boolean isOnTouch = false;

	
	/**
	 * 0 when the first cell of the page is selected, 2 for the last, 1 for any other, as set in
	 * videoViewClick.
	 */
	public int mNextView = 0;

	/**
	 * Used as the column count and as the divisor of both width and height, so each plain cell
	 * gets a 1/n by 1/n share of the layout.
	 */
	private int gridLayoutRows = 1;
	/**
	 * Number of cells that layoutDragViewWidthAndHeight sizes, which can be more than showViews,
	 * as 4 for a request of 3.
	 */
	private int itemsCount = 1;
	private int showViews;
	/**
	 * Page-relative index of the selected cell; the double tap and full-screen paging act on it.
	 */
	private int selectedDragItemPosition = 0;
	/**
	 * Index of this page's first cell in the shared lists, e.g. page 2 with 4 views starts at 8.
	 */
	private int currPageIndex = 0;
	private VideoViewer selectedVideoViewer;
	private OnDragMultiViewListener dragItemClickListener;
	private Handler mHandler;
	private WindowManager windowManager;
	private WindowManager.LayoutParams windowParams;
	private int halfItemHeight;
	private int halfItemWidth;
	private int dragOffsetX;
	private int dragOffsetY;

	private DragGridViewAdapter mAdapter = null;
	/**
	 * While true, layoutDragViewWidthAndHeight leaves the cells alone; resizeDragItem adds the
	 * cells and then clears it.
	 */
	private boolean isFirstShow = true;
	
	private int dragPosition = INVALID_POSITION;
	private int dropPosition = INVALID_POSITION;
	public boolean isScaledToFull = false;
	
	private int mWidth = 0;
	private int mHeight = 0;
	
	private VideoViewer dragVideoViewer;
	private boolean gotDragView = false;

	
	/**
	 * whether the <code>ViewPager</code> is scrolling
	 */
	private boolean isViewPageScrolling = false;


	/**
	 * Created on the first switch to full screen and reused after that.
	 */
	private FullScreenVideoPageAdapter fullScreenVideoPageAdapter;
	
	FullScreenVideoPageChangeListener fullScreenVideoPageChangeListener;
	

	/**
	 * Adds currPageIndex, so the position must be page-relative.
	 */
	public boolean isUseVideoView(int position) {
		return mLiveMiniViewList.get(currPageIndex + position).isUsed();
	}

	private List<LiveMiniView> mLiveMiniViewList;
	private ViewPager mViewPager;
	private int sequenceNumber;
	public MultiViewLayout(Context context) {
		super(context);
	}
	public MultiViewLayout(Context context, int sequenceNumber, int showViews, List<LiveMiniView> liveMiniViewList) {
		// Runs the AttributeSet constructor first, whose resetCount sees showViews as 0 and sets
		// one column and one cell until a resize runs.
		this(context, null);
		this.sequenceNumber = sequenceNumber;
		currPageIndex = sequenceNumber * showViews;
		this.showViews = showViews;
		this.mLiveMiniViewList = liveMiniViewList;
		mViewPager = new ViewPager(context);
		// Swaps the pager's private scroller for a FixedScroller with an accelerate-decelerate
		// curve; if the field is missing or cannot be set, the exception is swallowed and the
		// pager keeps its own scroller.
		try {
			Field mScroller;
			mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			AccelerateDecelerateInterpolator sInterpolator = new AccelerateDecelerateInterpolator();
			FixedScroller scroller = new FixedScroller(mViewPager.getContext(), sInterpolator);
			mScroller.set(mViewPager, scroller);
		} catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
		}
	}
	
	public MultiViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		// Long press and double tap are found by this detector, which onTouchEvent and the pager's
		// touch listener both feed.
		mGesture = new GestureDetector(context,new ViewOnTouchListener(),new Handler());
		initWindowParams();
		resetCount(this.showViews);
	}

	/**
	 * Does its work once per drag, guarded by gotDragView, on the first move after a long press.
	 */
	private void addDragViewInWindow() {
		if (!gotDragView) {
			if (this.dragVideoViewer != null) {
				layoutPopVideoViewer(selectedDragItemPosition);
				// Tells onDrop that a viewer really left its cell, so a swap is allowed.
				isPopVideoViewer = true;
				if (isUseVideoView(selectedDragItemPosition)) {
					
					if (dragVideoViewer.isShowProgressBar()) {
						dragVideoViewer.hideGLSurfaceViewInLoading();
					} else {
						dragVideoViewer.showGLSurfaceView(true, false);
					}
				}
				// The window gets the viewer only when it has no parent, and isAddViewSuccessful
				// records this so onDrag and stopDrag touch only a window view that was added
				// here.
				if (dragVideoViewer.getParent() == null) {
					windowManager.addView(dragVideoViewer, windowParams);
					isAddViewSuccessful = true;
				}
				gotDragView = true;
			}
		}
	}
	
	
	private boolean isAddViewSuccessful = false;


	/**
	 * Any earlier floating viewer is removed first; the window is then placed so that the finger
	 * sits at the viewer's center.
	 */
	private void captureDragView(VideoViewer childView, int x, int y) {
		stopDrag();
		// Screen x is the local x plus dragOffsetX, so with local x 300, a zero offset and a 200
		// px wide viewer the window's left edge is at 200.
		windowParams.x = dragOffsetX + x - halfItemWidth;
		windowParams.y = dragOffsetY + y - halfItemHeight;
		this.dragVideoViewer = childView;
	}


	private void initWindowParams() {
		windowParams = new WindowManager.LayoutParams();
		// Top-left gravity makes windowParams.x and y absolute offsets from the screen's top-left
		// corner, matching the raw coordinates used in onDrag.
		windowParams.gravity = Gravity.TOP | Gravity.LEFT;
		windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		// NOT_TOUCHABLE and NOT_FOCUSABLE keep the floating window out of the touch stream, so
		// moves and the release still reach this layout.
		windowParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

		windowParams.format = PixelFormat.UNKNOWN;
		windowParams.windowAnimations = 0;

		windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
	}
	

	/**
	 * Integer division gives each plain cell its size, e.g. 1080 x 720 with 3 columns gives 360 x
	 * 240.
	 */
	private void layoutDragViewWidthAndHeight(int w, int h) {
		int newWidth = w / gridLayoutRows;
		int newHegith = h / gridLayoutRows;
		int count = itemsCount;
		// In the first show and in pager mode no cell is resized, but the adapter is still
		// notified below.
		if (!isFirstShow && !isOnViewPagerMode) {
			for (int i = 0; i < count; i++) {
				VideoViewerLayout child = obtainView(currPageIndex + i);
				child.setVisibility(View.VISIBLE);
				MultiViewLayout.LayoutParams params = (MultiViewLayout.LayoutParams) child.getLayoutParams();
				if (i == 0) {
					Spec rowSpec = spec(0, 1);
					Spec columnSpec = spec(0, 1);
					params.width = newWidth;
					params.height = newHegith;
					// With 6 cells on 3 columns the first cell spans 2 x 2, so 4 + 5 = 9 slots
					// fill the grid; with 8 cells on 4 columns it spans 3 x 3, so 9 + 7 = 16.
					if (itemsCount == 6) {
						rowSpec = spec(0, 2);
						columnSpec = spec(0, 2);
						params.width = newWidth * 2;
						params.height = newHegith * 2;
					} else if (itemsCount == 8) {
						rowSpec = spec(0, 3);
						columnSpec = spec(0, 3);
						params.width = newWidth * 3;
						params.height = newHegith * 3;
					}
					params.columnSpec = columnSpec;
					params.rowSpec = rowSpec;
				} else {
					params.width = newWidth;
					params.height = newHegith;
				}
				// A cell in use shows its surface, or its loading state while the progress bar is
				// up; an unused cell hides the surface.
				if (isUseVideoView(i)) {
					if (child.getVideoViewer().isShowProgressBar()) {
						child.getVideoViewer().hideGLSurfaceViewInLoading();
					} else {
						child.getVideoViewer().showGLSurfaceView(true, false);
					}
				} else {
					child.getVideoViewer().hideGLSurfaceView();
				}
				child.setLayoutParams(params);
				
			}
		}
		mAdapter.notifyDataSetChanged(); 
	}

	/**
	 * The pop size is the cell's current width and height, so the floating viewer matches the cell
	 * it left.
	 */
	private void layoutPopVideoViewer(int selectedItem) {
		int count = mAdapter.getVideoViewerLayoutList().size();
		if (selectedItem >= 0 && selectedItem < count) {
			VideoViewerLayout child = mAdapter.getVideoViewerLayoutList().get(currPageIndex + selectedItem);

			child.setPopVideoViewer(child.getWidth(), child.getHeight());
			child.popVideoViewer();
		}

	}

	/**
	 * The surface comes back only when visible is true and the viewer is not loading; every other
	 * case hides it.
	 */
	private void layoutPushVideoViewer(int selectedItem, boolean visiable) {
		int count = mAdapter.getVideoViewerLayoutList().size();
		if (selectedItem >= 0 && selectedItem < count) {
			VideoViewerLayout child = mAdapter.getVideoViewerLayoutList().get(currPageIndex + selectedItem);
			child.pushVideoViewer();
			VideoViewer vv = child.getVideoViewer();
			if (visiable && !vv.isShowProgressBar()) {
				vv.showGLSurfaceView(true, false);

			} else {
				vv.hideGLSurfaceView();
			}
		}
	}
	private void onDrag(int x, int y) {
		addDragViewInWindow();
		if (dragVideoViewer != null) {
			// The window is moved only when addDragViewInWindow added the viewer to it.
			if (isAddViewSuccessful) {
				windowParams.x = dragOffsetX + x - halfItemWidth;
				windowParams.y = dragOffsetY + y - halfItemHeight;
				windowManager.updateViewLayout(dragVideoViewer, windowParams);
			}
		}
	}
	private boolean isPopVideoViewer = false;

	private void onDrop(int x, int y) {
		// A drop outside every cell keeps the last dropPosition, which is the drag start after a
		// press, so the viewer goes back to its own cell.
		int p = pointToPosition(x, y);
		if (p != INVALID_POSITION) {
			dropPosition = p;
		}
		if (dropPosition != dragPosition) {
			// Without a popped viewer nothing is swapped and the cells stay as they were.
			if (isPopVideoViewer) {
				swapVideoViewer(dragPosition, dropPosition);
			}
		} else {
			// 将按下的VideoView重新显示在它原来的位置上
			layoutPushVideoViewer(dragPosition, isUseVideoView(dragPosition));
		}
		isPopVideoViewer = false;
	}

	private void stopDrag() {
		if (this.dragVideoViewer != null) {
			if (gotDragView) {
				if (isAddViewSuccessful) {
					// Removed synchronously, because onDrop right after puts this viewer back into
					// a cell and a view can have only one parent.
					windowManager.removeViewImmediate(dragVideoViewer);
				}
				gotDragView = false;
				isAddViewSuccessful = false;
			}
			this.dragVideoViewer = null;
		}
		
	}

	public ListAdapter getAdapter() {
		return mAdapter;
	}

	public int getCurrPageIndex() {
		return currPageIndex;
	}

	public int getSelectedDragItemPosition() {
		return selectedDragItemPosition;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public int getShowViews() {
		return showViews;
	}

	public boolean isScaledToFull() {
		return isScaledToFull;
	}
	


	/**
	 * The index includes the page offset; a null convertView is passed, so the view is whatever
	 * the adapter returns for that index.
	 */
	public VideoViewerLayout obtainView(int position) {
		return (VideoViewerLayout) mAdapter.getView(position, null, this);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Kept so the later resize calls, which get no size, can work out cell sizes.
		this.mWidth = w;
		this.mHeight = h;
		layoutDragViewWidthAndHeight(w, h);
		// The cell sizes were set during this layout pass, which measured the cells before; the
		// pass that applies them is requested once this one is over.
		post(this::requestLayout);
	}
	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean consume = false;
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	        	// Returning false on a down means this layout gets no more events of the gesture,
	        	// and the gesture detector does not see it either.
	        	if (isViewPageScrolling || isScaledToFull) {
					return consume;
				}
	            dropPosition = dragPosition = pointToPosition(x, y);
	            if (dragPosition == INVALID_POSITION) {
	            	// A press between cells resets the selection to the page's first cell.
	            	selectedDragItemPosition = 0;
	    			return consume;
	            }
	            // Only captures the viewer; it floats only after a long press sets isOnTouch and a
	            // move follows.
	            processDown(dragPosition, x, y, event);
	            break;
	        case MotionEvent.ACTION_MOVE:
	        	if (isScaledToFull || isViewPageScrolling) {
	    			break;
	    		}
	        	if (dragVideoViewer != null && dragPosition != INVALID_POSITION && selectedDragItemPosition != INVALID_POSITION) {
					if (isOnTouch == true) {
						onDrag(x, y);
					}
				}
	        	break;
	        case MotionEvent.ACTION_UP:
	        	if (!isScaledToFull && !isViewPageScrolling && dragVideoViewer != null && dragPosition != INVALID_POSITION
	        			&& selectedDragItemPosition != INVALID_POSITION) {
					if (isOnTouch == true) {
						// The floating window has to go before onDrop puts the viewer back into a
						// cell.
						stopDrag();
		                onDrop(x, y);
		                // After a swap the selection follows the viewer to the cell it was dropped
		                // on.
		                selectedDragItemPosition = dropPosition;
					}
				}
	        	isOnTouch = false;
	            break;
	        case MotionEvent.ACTION_CANCEL:
	        	// A parent took the gesture: the viewer goes back to its own cell.
	        	if (dragVideoViewer != null && dragPosition != INVALID_POSITION && isOnTouch) {
	        		stopDrag();
	        		layoutPushVideoViewer(dragPosition, isUseVideoView(dragPosition));
	        		isPopVideoViewer = false;
	        	}
	        	isOnTouch = false;
	        	break;
	        default:
	            break;
	    }
		// Every event that gets this far goes to the detector, so double taps and long presses are
		// seen, and returning true keeps the rest of the gesture coming.
		mGesture.onTouchEvent(event);
	    return true;
	}
	
	/**
     * @param x the x-coordinate
     * @param y the y-coordinate
     * @return the position on the current page of the visible child whose bounds
     * contain the x-cordinate/y-cordinate, or INVALID_POSITION if no match was found.
     */
	public int pointToPosition(int x, int y) {
		// Hit rects are in this layout's coordinates, so x and y must be local touch coordinates.
		Rect childRect = new Rect();
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			// Cells are taken from the adapter by index rather than by child order, and the first
			// visible one that contains the point wins.
			VideoViewerLayout child = obtainView(currPageIndex + i);
			if (child.getVisibility() == View.VISIBLE) {
				child.getHitRect(childRect);
				if (childRect.contains(x, y)) {
					return i;
				}
			}
		}
		return INVALID_POSITION;
	}
	public void processDown(int dragPosition, int x, int y, MotionEvent event) {
		// 获取按下的VideoView对象
		videoViewClick(dragPosition);
		// videoViewClick has just set selectedDragItemPosition to dragPosition, so this is the
		// pressed cell's viewer.
		selectedVideoViewer = ((VideoViewerLayout) mAdapter.getItem(selectedDragItemPosition + currPageIndex)).getVideoViewer();
		if (selectedVideoViewer != null) {
			if (null != event) {
				// Raw minus local gives this layout's screen offset, which turns later local moves
				// into window positions; a null event keeps the earlier offsets.
				dragOffsetX = (int) (event.getRawX() - x);
				dragOffsetY = (int) (event.getRawY() - y);
			}
			halfItemWidth = selectedVideoViewer.getWidth() / 2;
			halfItemHeight = selectedVideoViewer.getHeight() / 2;
			captureDragView(this.selectedVideoViewer, x, y);
		}
	}

	/**
	 * Only the page's first showViews cells are removed.
	 */
	public void removeVideoViews() {
		VideoViewerLayout viewerLayout = null;
		for (int i = 0; i < showViews; i++) {
			viewerLayout = obtainView(currPageIndex + i);
			removeView(viewerLayout);
		}
	}

	/**
	 * Requests map as: 0 to 1 gives 1 column and 1 cell, 2 to 4 gives 2 and 4, 5 to 6 gives 3 and
	 * 6, 7 to 8 gives 4 and 8, 9 gives 3 and 9, above 9 gives 4 and 16; a negative count matches
	 * no branch and keeps the last values.
	 */
	public void resetCount(int count) {
		if (count >= 0 && count < 2) {
			gridLayoutRows = 1;
			itemsCount = 1;
		} else if (1 < count && count < 5) {
			gridLayoutRows = 2;
			itemsCount = 4;
		} else if (4 < count && count < 7) {
			gridLayoutRows = 3;
			itemsCount = 6;
		} else if (6 < count && count <= 8) {
			gridLayoutRows = 4;
			itemsCount = 8;
		} else if (8 < count && count <= 9) {
			gridLayoutRows = 3;
			itemsCount = 9;
		} else if (count > 9) {
			gridLayoutRows = 4;
			itemsCount = 16;
		}

		// The span of a former first cell may not fit the new column count, which then throws;
		// layoutDragViewWidthAndHeight gives the first cell its span again.
		for (int i = 0; i < getChildCount(); i++) {
			MultiViewLayout.LayoutParams params = (MultiViewLayout.LayoutParams) getChildAt(i).getLayoutParams();
			params.rowSpec = params.columnSpec = spec(UNDEFINED);
			getChildAt(i).setLayoutParams(params);
		}
		this.setColumnCount(gridLayoutRows);
	}

	

	/**
	 * Uses adapter item 0 itself, not offset by currPageIndex.
	 */
	public void resetFirstVideoViewersBGColor() {
		selectedDragItemPosition = 0;
		VideoViewerLayout child = (VideoViewerLayout) mAdapter.getItem(0);
		child.setBgColor(false);

	}

	/**
	 * Builds the cells only on the first show or when the grid is empty; later calls only resize
	 * them.
	 */
	public void resizeDragItem() {
		resetCount(showViews);
		if (isFirstShow || this.getChildCount() == 0) {
			int newWidth = mWidth / this.gridLayoutRows;
			int newHegith = mHeight / this.gridLayoutRows;
			VideoViewerLayout viewer = null;
			for (int i = 0; i < showViews; i++) {
				viewer = obtainView(currPageIndex + i);
				MultiViewLayout.LayoutParams params = new MultiViewLayout.LayoutParams();
				params.width = newWidth;
				params.height = newHegith;
				// Each cell gets its viewer back with the surface hidden, and
				// layoutDragViewWidthAndHeight then picks the surface state.
				viewer.pushVideoViewer();
				viewer.getVideoViewer().hideGLSurfaceView();
				if (getChildAt(i) != null) {
					this.removeViewAt(i);
				}
				this.addView(viewer, params);
			}
			isFirstShow = false;
		}
		layoutDragViewWidthAndHeight(mWidth, mHeight);
	}

	/**
	 * Changes how many cells the page shows and works out its start again, e.g. page 1 going to 9
	 * views starts at index 9.
	 */
	public void resizeDragItem(int selectedCount) {
		int currShow = this.showViews;
		currPageIndex = sequenceNumber * selectedCount;
		this.showViews = selectedCount;
		resetCount(selectedCount);
		int newWidth = mWidth / gridLayoutRows;
		int newHegith = mHeight / gridLayoutRows;

		// The first page changes only the difference: going from 4 to 9 keeps cells 0 to 3 and
		// adds 4 to 8, and going down removes the extra cells.
		if (sequenceNumber == 0) {
			if (selectedCount > currShow) {
				for (int i = 0; i < currShow; i++) {
					VideoViewerLayout viewer = obtainView(currPageIndex + i);
					viewer.hidePTZArrowTool();
				}
				for (int i = currShow; i < selectedCount; i++) {
					VideoViewerLayout viewer = obtainView(currPageIndex + i);
					MultiViewLayout.LayoutParams params = new MultiViewLayout.LayoutParams();
					params.width = newWidth;
					params.height = newHegith;
					viewer.pushVideoViewer();
					viewer.getVideoViewer().hideGLSurfaceView();
					viewer.hidePTZArrowTool();		
					this.addView(viewer, params);
				}
			} else {
				for (int i = selectedCount; i < currShow; i++) {
					VideoViewerLayout viewer = obtainView(currPageIndex + i);
					viewer.hidePTZArrowTool();
					this.removeView(viewer);
				} 
			}
		} else {
			// Other pages add every cell for the new count.
			for (int i = 0; i < selectedCount; i++) {
				VideoViewerLayout viewer = obtainView(currPageIndex + i);
				MultiViewLayout.LayoutParams params = new MultiViewLayout.LayoutParams();
				params.width = newWidth;
				params.height = newHegith;
				viewer.pushVideoViewer();
				viewer.getVideoViewer().hideGLSurfaceView();
				viewer.hidePTZArrowTool();		
				this.addView(viewer, params);
			}
		}

		layoutDragViewWidthAndHeight(mWidth, mHeight);

	}
	/**
	 * Does nothing when already full screen; the double-tap handler sets isScaledToFull only after
	 * this returns.
	 */
	public void resizeDragItemByFullScreen(boolean isSelected) {
		if (!isScaledToFull) {
			// Grid cells must leave this layout first, because the pager adds the same views as
			// its pages.
			removeAllViews();
			this.isOnViewPagerMode = true;
			this.setColumnCount(1);
			ViewGroup.LayoutParams param = null; 
			for (int i = 0; i < this.showViews; i++) {
				VideoViewerLayout videoViewerLayout = obtainView(currPageIndex + i);
				if (param == null) {
					param = new ViewGroup.LayoutParams(mWidth, mHeight);
				}
				videoViewerLayout.setLayoutParams(param);
			}
			if (fullScreenVideoPageAdapter == null) {
				fullScreenVideoPageAdapter = new FullScreenVideoPageAdapter();
			}
			mViewPager.setAdapter(fullScreenVideoPageAdapter);
			// An offscreen limit equal to the page count keeps every camera page attached while
			// swiping.
			mViewPager.setOffscreenPageLimit(showViews);
			
			if (null == fullScreenVideoPageChangeListener) {
				fullScreenVideoPageChangeListener = new FullScreenVideoPageChangeListener();
			}
			mViewPager.setOnPageChangeListener(fullScreenVideoPageChangeListener);
			
			// Feeds the gesture detector from pager touches, so a double tap can return to the
			// grid.
			mViewPager.setOnTouchListener(onTouchListener);
			
			this.params = new MultiViewLayout.LayoutParams();
			this.params.width = MultiViewLayout.LayoutParams.FILL_PARENT;
			this.params.height = MultiViewLayout.LayoutParams.FILL_PARENT;
			this.addView(mViewPager, this.params);
			if (isSelected) {
				// Opens the pager on the selected cell so the same camera fills the screen.
				mViewPager.setCurrentItem(selectedDragItemPosition);
			}
			
		}
		
	}
	
	private GestureDetector mGesture;
	class ViewOnTouchListener extends GestureDetector.SimpleOnGestureListener {  
	    @Override  
	    public boolean onDoubleTap(MotionEvent e) {
	    	// Taken before the toggle, so it is the cell that was selected when the double tap
	    	// came.
	    	VideoViewerLayout viewerLayout = obtainView(selectedDragItemPosition + currPageIndex);
    		if (isScaledToFull) {
    			resizeDragItemByNormalScreen();
    			// The PTZ arrows are hidden when leaving full screen, and shown on entering it
    			// only for a cell in use and when LiveActivity.isShowPTZTool is set.
    			if (isUseVideoView(selectedDragItemPosition)) {
    				viewerLayout.hidePTZArrowTool();
				}
				isScaledToFull = false;
				if (mHandler != null) {
					mHandler.sendEmptyMessage(Intents.ACTION_RESET_ALL_VIDEO_WINDOWS_NORMALSCREEN);
				}
    		} else {
    			resizeDragItemByFullScreen(true);
    			if (isUseVideoView(selectedDragItemPosition)) {
    				if (LiveActivity.isShowPTZTool) {
    					viewerLayout.showPTZArrowTool();
					}
    				
				}
				isScaledToFull = true;
				if (mHandler != null) {
					mHandler.sendEmptyMessage(Intents.ACTION_RESET_ALL_VIDEO_WINDOWS_FULLSCREEN);
				}
    		}
	        return super.onDoubleTap(e);  
	    } 
	    
	    @Override
	    public void onLongPress(MotionEvent e) {
			isOnTouch = true;
	    	super.onLongPress(e);
	    }
	} 
	
	
	public void resizeDragItemByNormalScreen() {
		// Detaches the cell views from the pager so the grid can add them again.
		mViewPager.removeAllViews();
		this.removeView(mViewPager);
		resizeDragItemByNormalScreen(showViews);
		
	}

	public void resizeDragItemByNormalScreen(int selectedCount) {
		resetCount(selectedCount);
		int newWidth = mWidth / this.gridLayoutRows;
		int newHegith = mHeight / this.gridLayoutRows;
		for (int i = 0; i < selectedCount; i++) {
			VideoViewerLayout child = obtainView(currPageIndex + i);

			MultiViewLayout.LayoutParams params = new MultiViewLayout.LayoutParams();
			params.width = newWidth;
			params.height = newHegith;
			child.pushVideoViewer();
			child.getVideoViewer().hideGLSurfaceView();
			child.hidePTZArrowTool();
			this.addView(child, params);
		}
		// Cleared before the relayout, because layoutDragViewWidthAndHeight skips all cells while
		// in pager mode.
		isOnViewPagerMode = false;
		layoutDragViewWidthAndHeight(mWidth, mHeight);
		
	}
	/**
	 * set adapter to <code>MultiViewLayout</code>.
	 */
	public void setAdapter(DragGridViewAdapter adapter) {
		mAdapter = adapter;
		resizeDragItem();
	}

	public void setDragGridViewAdapter(DragGridViewAdapter mAdapter) {
		this.mAdapter = mAdapter;

	}

	public void setFirstShow(boolean isFirstShow) {
		this.isFirstShow = isFirstShow;
	}

	public void setOnDragMultiViewListener(OnDragMultiViewListener dragItemClickListener) {
		this.dragItemClickListener = dragItemClickListener;
	}
	
	/**
	 * Only stores the count; nothing is laid out again until a resize call.
	 */
	public void setShowViews(int showViews) {
		this.showViews = showViews;
	}

	/**
	 * set if ViewPager starts scrolling
	 */
	public void setViewPageScrolling(boolean isViewPageScrolling) {
		this.isViewPageScrolling = isViewPageScrolling;
	}
	
	public void setViewPagerCurrentItem(int position) {
		mViewPager.setCurrentItem(position);
	}
	public void setmHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}


	/**
	 * Both positions are page-relative; each viewer is popped from its cell and pushed into the
	 * other, and then the list entries are swapped to match.
	 */
	public void swapVideoViewer(int selectFrom, int selectTo) {
		if (mAdapter != null) {
			VideoViewerLayout itemSrc = (VideoViewerLayout) mAdapter.getItem(currPageIndex + selectFrom);
			VideoViewerLayout itemNew = (VideoViewerLayout) mAdapter.getItem(currPageIndex + selectTo);

			VideoViewer child = itemNew.getVideoViewer();
			VideoViewer cur = itemSrc.getVideoViewer();

			itemNew.popVideoViewer();
			itemSrc.popVideoViewer();
			cur.setBgWidthHeight(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

			child.setBgWidthHeight(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
			itemNew.pushVideoViewer(cur);
			itemSrc.pushVideoViewer(child); 
			
			// set returns the entry it replaced, so tempView is the old entry at selectFrom, e.g.
			// with offset 4 and a swap of 0 and 2 it exchanges entries 4 and 6.
			LiveMiniView tempView = mLiveMiniViewList.set(currPageIndex + selectFrom, mLiveMiniViewList.get(currPageIndex + selectTo));
			mLiveMiniViewList.set(currPageIndex + selectTo, tempView);
			// The record buttons find a cell's view by its anchor, which must stay its list index.
			mLiveMiniViewList.get(currPageIndex + selectFrom).setViewAnchorPoint(currPageIndex + selectFrom);
			tempView.setViewAnchorPoint(currPageIndex + selectTo);
			//根据item的状态来分别设置surfaceview
				if (isUseVideoView(selectFrom)) {
					if (itemSrc.getVideoViewer().isShowProgressBar()) {
						itemSrc.getVideoViewer().hideGLSurfaceViewInLoading();
					} else {
						itemSrc.getVideoViewer().showGLSurfaceView(true, false);
					}
				} else {
					itemSrc.getVideoViewer().hideGLSurfaceView();
				}
				if (isUseVideoView(selectTo)) {
					if (itemNew.getVideoViewer().isShowProgressBar()) {
						itemNew.getVideoViewer().hideGLSurfaceViewInLoading();
					} else {
						itemNew.getVideoViewer().showGLSurfaceView(true, false);
					}
				} else {
					itemNew.getVideoViewer().hideGLSurfaceView();
				}
			// dragItemClickListener is used without a null check here and in videoViewClick.
			dragItemClickListener.itemsCountChange(currPageIndex + selectTo);
		}

	}

	
	/**
	 * Sets the drag, drop and selected positions to the same cell, so a release with no move finds
	 * no difference and restores the cell.
	 */
	public void videoViewClick(int selectedItem) {
		dropPosition = selectedItem;
		dragPosition = selectedItem;
		selectedDragItemPosition = selectedItem;
		dragItemClickListener.itemPositionClick(selectedDragItemPosition);
		if (selectedItem == 0) {
			mNextView = 0;
		} else if (selectedItem == showViews - 1) {
			mNextView = 2;
		} else {
			mNextView = 1;
		}
	}
	
	
	private boolean isOnViewPagerMode;
	/** viewpager params */
	private GridLayout.LayoutParams params;
	
	/**
	 * Returns false so the pager still handles its own swipes after the detector has seen the
	 * event.
	 */
	View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			mGesture.onTouchEvent(event);
			return false;
		}
	};

	int oldselectedPos = 0;
	/**
	 * Pages are the grid's own cell views, taken from the adapter at the page offset;
	 * instantiateItem returns the view itself, which is why isViewFromObject compares by identity.
	 */
	class FullScreenVideoPageAdapter extends PagerAdapter {
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes a page only when its position is within the current count.
			if (position < showViews) {
				MultiViewLayout.this.oldselectedPos = position;
				container.removeView(obtainView(currPageIndex + position));
			}
			
		}

		@Override
		public int getCount() {
			return showViews;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			VideoViewerLayout videoViewerLayout = obtainView(currPageIndex + position);
			container.addView(videoViewerLayout);
			return videoViewerLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		/**
		 * Changes the outer layout's showViews, which the grid code also reads.
		 */
		public void setCount(int count) {
			MultiViewLayout.this.showViews = count;
		}
	}
	
	
	class FullScreenVideoPageChangeListener implements ViewPager.OnPageChangeListener {
		
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Swiping to a page makes it the selected cell, so the listener is told and a double
			// tap returns to the grid with that cell selected.
			oldselectedPos = selectedDragItemPosition;
			videoViewClick(position);
			
		}
		
	}
	
	
}
