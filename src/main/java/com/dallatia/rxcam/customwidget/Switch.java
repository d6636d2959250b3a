/*
 * Draws a two-state switch to the right of the CompoundButton's text and lets the user either tap
 * it or drag its thumb. onMeasure sizes the track from the off drawable's intrinsic size and the
 * track padding. onLayout places the track against the right padding and resets the thumb offset
 * from the checked state. onDraw paints the track, then the thumb clipped to the track's inner
 * area. onTouchEvent moves through idle, down and dragging modes: a drag updates mThumbPosition,
 * and on release stopDrag picks the new checked state from fling velocity or thumb position.
 */
package com.dallatia.rxcam.customwidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.CompoundButton;

import com.dallatia.rxcam.R;

/**
 * A two-state toggle switch widget. The user may drag the thumb back and forth
 * to choose the selected option, or simply tap to toggle as if it were a
 * checkbox. The track and the on/off thumbs are drawn from drawables.
 */
public class Switch extends CompoundButton {
    /**
     * Drawable that is drawn on the thumb.
     */
    private Drawable mThumbDrawable;

    /**
     * Drawable that is drawn behind the thumb (the track).
     */
    private Drawable mBackgroundDrawable;
    
    /**
     * The on and off thumb images. onDraw picks one each frame by thumb position. onMeasure reads
     * the track height and thumb width from the off image without a null check, so the style has
     * to supply it.
     */
    private Drawable mSwitchOnDrawable;
    private Drawable mSwitchOffDrawable;
    
    /**
     * State set merged into the drawable state when checked.
     */
    private static final int[] CHECKED_STATE_SET = {
        android.R.attr.state_checked
    };

    /**
     * Scratch rectangle that receives drawable padding during measure, layout, draw and hit
     * testing; its contents are only meaningful right after the getPadding call that fills it.
     */
    private final Rect mTempRect = new Rect();

    /**
     * Intrinsic width of the off thumb, set in onMeasure and used by the scroll range, the hit
     * test and the thumb bounds.
     */
    private int mThumbWidth;

    /**
     * Lower bound on the track width from the style, 0 when unset.
     */
    private int mSwitchMinWidth;
	/**
	 * Gap between the text and the track, added only when the text is non-empty (see
	 * getCompoundPaddingRight).
	 */
	private int mSwitchPadding;
    /**
     * Scaled system slop: how far a press must move before it becomes a drag, and the margin added
     * around the thumb for hit testing.
     */
    private int mTouchSlop;
    /**
     * Pixels per second above which a release counts as a fling, compared with the velocity that
     * stopDrag computes over a 1000 ms unit.
     */
    private int mMinFlingVelocity;
    
    // Current position of the thumb
    private float mThumbPosition;

    /**
     * Width required to draw the switch track and thumb.
     */
    private int mSwitchWidth;
    /**
     * Track height, taken from the off drawable's intrinsic height in onMeasure.
     */
    private int mSwitchHeight;

    /**
     * Track edges in view coordinates, written at the end of onLayout and read by onDraw and
     * hitThumb; they are zero until the first layout.
     */
    private int mSwitchLeft;
    private int mSwitchTop;
    private int mSwitchRight;
    private int mSwitchBottom;


    /**
     * IDLE ignores moves, DOWN means the press landed on the thumb but has not passed the slop,
     * and DRAGGING means moves shift the thumb.
     */
    private static final int TOUCH_MODE_IDLE = 0;
    private static final int TOUCH_MODE_DOWN = 1;
    private static final int TOUCH_MODE_DRAGGING = 2;

    // Touch mode
    private int mTouchMode;
    // X position of the last touch event
    private float mTouchX;
    // Y position of the last touch event
    private float mTouchY;
    /**
     * One tracker for the view's life, fed every event; it is cleared only when an up or cancel
     * ends a gesture that was not a drag.
     */
    private VelocityTracker mVelocityTracker = VelocityTracker.obtain();

    public Switch(Context context) {
        this(context, null);
    }

    public Switch(Context context, AttributeSet attrs) {
        // Uses the theme's customSwitchStyle attribute as the default style, so themes can style
        // switches without per-view attributes.
        this(context, attrs, R.attr.customSwitchStyle);
    }

    public Switch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        

      // Reads the track, the on and off thumbs, the minimum width and the text gap; missing
      // dimensions fall back to 0 and missing drawables to null.
      TypedArray a =
      context.obtainStyledAttributes(attrs, R.styleable.Custom_Switch, defStyleAttr, 0);
      mBackgroundDrawable = a.getDrawable(R.styleable.Custom_Switch_background);
      mSwitchOffDrawable = a.getDrawable(R.styleable.Custom_Switch_drawableOff);
      mSwitchOnDrawable = a.getDrawable(R.styleable.Custom_Switch_drawableOn);
      mSwitchMinWidth = a.getDimensionPixelSize(R.styleable.Custom_Switch_minWidth, 0);
      mSwitchPadding = a.getDimensionPixelSize(R.styleable.Custom_Switch_padding, 0);
      a.recycle();

        // Slop and fling thresholds are scaled to the screen density.
        final ViewConfiguration config = ViewConfiguration.get(context);
        mTouchSlop = config.getScaledTouchSlop();
        mMinFlingVelocity = config.getScaledMinimumFlingVelocity();

        // Refresh display with current params
        refreshDrawableState();
        // Runs the overriding setChecked so the thumb offset matches the inherited checked state;
        // onLayout recomputes it once the sizes are known.
        setChecked(isChecked());
    }

    /**
     * Applies the new state at once; setChecked snaps the thumb to 0 or to the full scroll range.
     */
    private void animateThumbToCheckedState(boolean newCheckedState) {
        // TODO Animate!
        setChecked(newCheckedState);
    }

    /**
     * Sends a copy of the event as ACTION_CANCEL to CompoundButton, so it drops its pressed state
     * and does not turn the gesture into a click. The copy is recycled and the original is left to
     * the caller.
     */
    private void cancelSuperTouch(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    /**
     * Returns whether the thumb position is past the middle of the track.
     */
    private boolean getTargetCheckedState() {
        // True at or past half the range. Example: range 40 gives threshold 20 by integer
        // division, so a thumb at 19.5 reads as off and one at 20 as on.
        return mThumbPosition >= getThumbScrollRange() / 2;
    }

    /**
     * Calculate the distance in pixels the thumb can travel.
     * 
     * @return the scroll range of the thumb in the x direction
     */
    private int getThumbScrollRange() {
        if (mBackgroundDrawable == null) {
            return 0;
        } else {
            mBackgroundDrawable.getPadding(mTempRect);
            // The track width minus one thumb and the track's inner padding. Example: track 100,
            // thumb 40, padding 5 and 5 gives 50.
            return mSwitchWidth - mThumbWidth - mTempRect.left - mTempRect.right;
        }
    }

    /**
     * Returns true if the event was in the thumb, false otherwise.
     */
    private boolean hitThumb(float x, float y) {
        // The hit box starts at the track's left edge plus the rounded thumb offset, widened left
        // by the slop, and spans the thumb width plus the on drawable's left and right padding.
        // Vertically it is the track grown by the slop above and below. The comparisons are
        // strict, so points on the border miss.
        mSwitchOnDrawable.getPadding(mTempRect);
        final int thumbTop = mSwitchTop - mTouchSlop;
        // Adding 0.5 before the int cast rounds the non-negative offset to the nearest pixel; for
        // example 12.6 becomes 13.
        final int thumbLeft = mSwitchLeft + (int) (mThumbPosition + 0.5f) - mTouchSlop;
        final int thumbRight = thumbLeft + mThumbWidth +
                mTempRect.left + mTempRect.right + mTouchSlop;
        final int thumbBottom = mSwitchBottom + mTouchSlop;
        return x > thumbLeft && x < thumbRight && y > thumbTop && y < thumbBottom;
    }

    /**
     * Stop dragging the thumb (if it was being dragged), cancel the superclass
     * touch events, and animate the thumb to its final position.
     */
    private void stopDrag(MotionEvent ev) {
        // Returns to idle first, so the events that follow are treated as a new gesture.
        mTouchMode = TOUCH_MODE_IDLE;

        // No longer possible to report a click if we're in the drag mode.
        final boolean cancelSuperTouch =
                (ev.getAction() != MotionEvent.ACTION_UP) || !isEnabled();

        // The superclass gets a cancel even on a normal release, because a drag must not also
        // count as a tap that toggles the state.
        cancelSuperTouch(ev);

        // A cancel event or a disabled view keeps the current checked state and snaps the thumb
        // back to match it.
        if (cancelSuperTouch) {
            // Do nothing and cancel any pressed or focus states.
            animateThumbToCheckedState(isChecked());
        } else {
            // Velocity is in pixels per second. Example: with a minimum fling of 50, a release at
            // +300 forces on and one at -300 forces off wherever the thumb sits; at 30 the thumb
            // position decides.
            mVelocityTracker.computeCurrentVelocity(1000);
            final float xvel = mVelocityTracker.getXVelocity();
            final boolean newChecked;
            if (Math.abs(xvel) > mMinFlingVelocity) {
                // The thumb has been flung left/right
                newChecked = (xvel > 0);
            } else {
                // How much has the thumb moved
                newChecked = getTargetCheckedState();
            }
            animateThumbToCheckedState(newChecked);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // mThumbDrawable stays null until the first onDraw chooses a thumb, hence the null check
        // below.
        final int[] myDrawableState = getDrawableState();

        if (mThumbDrawable != null) {
            mThumbDrawable.setState(myDrawableState);
        }
        if (mBackgroundDrawable != null) {
            mBackgroundDrawable.setState(myDrawableState);
        }
        invalidate();
    }

    @Override
    public int getCompoundPaddingRight() {
        // Reserves room on the right for the whole track so the text lays out to its left.
        // Example: base 8, track 100 and gap 10 with text gives 118.
        int padding = super.getCompoundPaddingRight() + mSwitchWidth;
        if (!TextUtils.isEmpty(getText())) {
            padding += mSwitchPadding;
        }
        return padding;
    }
    
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so the checked state can be merged without growing the array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The superclass draws the text first; the track and thumb are painted over it.
        super.onDraw(canvas);

        int switchLeft = mSwitchLeft;
        int switchTop = mSwitchTop;
        int switchRight = mSwitchRight;
        int switchBottom = mSwitchBottom;

        mBackgroundDrawable.setBounds(switchLeft, switchTop, switchRight, switchBottom);
        mBackgroundDrawable.draw(canvas);

        // save and restore bracket the clip so it applies only to the thumb.
        canvas.save();

        mBackgroundDrawable.getPadding(mTempRect);
        int switchInnerLeft = switchLeft + mTempRect.left;
        // Clipping to the track's inner area hides any part of the thumb that, together with its
        // own padding, reaches past the track's padded edges.
        canvas.clipRect(switchLeft + mTempRect.left, switchTop,
                switchRight - mTempRect.right, switchBottom);

        // The image follows which side of the midpoint the thumb is on, not the checked state, so
        // it flips mid-drag as the thumb crosses the middle.
        mThumbDrawable = getTargetCheckedState() ? mSwitchOnDrawable : mSwitchOffDrawable;
        mThumbDrawable.getPadding(mTempRect);
        final int thumbPos = (int) (mThumbPosition + 0.5f);
        // The thumb's padding lies outside its content width. Example: inner left 10, offset 20,
        // padding 3 and 3, width 40 gives bounds 27 to 73.
        int thumbLeft = switchInnerLeft - mTempRect.left + thumbPos;
        int thumbRight = switchInnerLeft + thumbPos + mThumbWidth +
        		mTempRect.right;

        mThumbDrawable.setBounds(thumbLeft, switchTop, thumbRight, switchBottom);
        mThumbDrawable.draw(canvas);

        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Layout snaps the thumb to the end that matches the checked state, using the sizes stored
        // by the preceding onMeasure.
        mThumbPosition = isChecked() ? getThumbScrollRange() : 0;

        // The track is right-aligned inside the right padding; its left edge comes from the width
        // stored in onMeasure.
        int switchRight = getWidth() - getPaddingRight();
        int switchLeft = switchRight - mSwitchWidth;
        int switchTop;
        int switchBottom;
        // Only the vertical gravity bits choose the placement; unrecognised values take the TOP
        // branch.
        switch (getGravity() & Gravity.VERTICAL_GRAVITY_MASK) {
            default:
            case Gravity.TOP:
                switchTop = getPaddingTop();
                switchBottom = switchTop + mSwitchHeight;
                break;

            case Gravity.CENTER_VERTICAL:
                // Centres the track within the padded height. Example: padding 4 and 4, height 48,
                // track 20 gives (4+48-4)/2 - 10 = 14, with bottom 34.
                switchTop = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2 -
                        mSwitchHeight / 2;
                switchBottom = switchTop + mSwitchHeight;
                break;

            case Gravity.BOTTOM:
                switchBottom = getHeight() - getPaddingBottom();
                switchTop = switchBottom - mSwitchHeight;
                break;
        }

        mSwitchLeft = switchLeft;
        mSwitchTop = switchTop;
        mSwitchBottom = switchBottom;
        mSwitchRight = switchRight;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final Rect padding = mTempRect;
        mBackgroundDrawable.getPadding(padding);

        // The track must hold two thumbs plus its padding. Example: thumb 40, padding 5 and 5,
        // minimum 60 gives max(60, 90) = 90.
        final int thumbWidth = mSwitchOffDrawable.getIntrinsicWidth();
        final int switchWidth = Math.max(mSwitchMinWidth,
        		thumbWidth * 2 + padding.left + padding.right);
        final int switchHeight = mSwitchOffDrawable.getIntrinsicHeight();

        mThumbWidth = thumbWidth;

        switch (widthMode) {
            case MeasureSpec.AT_MOST:
                widthSize = Math.min(widthSize, switchWidth);
                break;
        }
        switch (heightMode){
            case MeasureSpec.AT_MOST:
                heightSize = Math.min(heightSize, switchHeight);
                break;
        }

        // Stored before super.onMeasure, which reads getCompoundPaddingRight and therefore
        // mSwitchWidth to leave room for the track.
        mSwitchWidth = switchWidth;
        mSwitchHeight = switchHeight;

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Raises the height to the track height when the text alone measures shorter, so the track
        // fits.
        if (getMeasuredHeight() < switchHeight) {
            setMeasuredDimension(getMeasuredWidth(), switchHeight);
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	
        mVelocityTracker.addMovement(ev);
        
        final int action = ev.getActionMasked();
        switch (action) {
        case MotionEvent.ACTION_DOWN: {
        	final float x = ev.getX();
        	final float y = ev.getY();
        	// Only a press on the thumb, slop included, arms a drag. The event still reaches the
        	// superclass below, so a press can end as a normal tap.
        	if (isEnabled() && hitThumb(x, y)) {
        		mTouchMode = TOUCH_MODE_DOWN;
        		mTouchX = x;
        		mTouchY = y;
        	}
        	break;
        }
        
        case MotionEvent.ACTION_MOVE: {
        	switch (mTouchMode) {
        	case TOUCH_MODE_IDLE:
        		// Didn't target the thumb, treat normally.
        		break;

        	case TOUCH_MODE_DOWN: {
        		final float x = ev.getX();
        		final float y = ev.getY();
        		// Moving past the slop on either axis starts a drag. The parent is told not to
        		// intercept, so a scrolling container cannot take the gesture, and the event is
        		// consumed.
        		if (Math.abs(x - mTouchX) > mTouchSlop
        				|| Math.abs(y - mTouchY) > mTouchSlop) {
        			mTouchMode = TOUCH_MODE_DRAGGING;
        			getParent().requestDisallowInterceptTouchEvent(true);
        			mTouchX = x;
        			mTouchY = y;
        			return true;
        		}
        		break;
			}
			
			case TOUCH_MODE_DRAGGING: {
				final float x = ev.getX();
				// The old offset plus the horizontal move since the last event, clamped to the
				// range. Example: range 50, thumb 45, move +10 gives 55, clamped to 50. mTouchX
				// advances only when the offset changes, so overshoot past an end must be undone
				// before the thumb moves back.
				final float dx = x - mTouchX + mThumbPosition;
				final float newPos = Math.max(0,
						Math.min(dx, getThumbScrollRange()));
				if (newPos != mThumbPosition) {
					mThumbPosition = newPos;
					mTouchX = x;
					invalidate();
				}
				return true;
			}
        	}
        	break;
        }

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL: {
        	// A drag ends in stopDrag and is consumed. Otherwise the mode resets and the event
        	// goes to the superclass, which may toggle by click.
        	if (mTouchMode == TOUCH_MODE_DRAGGING) {
        		stopDrag(ev);
        		return true;
			}
        	mTouchMode = TOUCH_MODE_IDLE;
        	mVelocityTracker.clear();
        	break;
        	
        }
        }
        
        return super.onTouchEvent(ev);
    }

    @Override
    public void setChecked(boolean checked) {
    	super.setChecked(checked);
    	// Snaps the thumb to the end matching the new state, then redraws.
    	mThumbPosition = checked ? getThumbScrollRange() : 0;
    	invalidate();
    }
    
    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Lets the track and the currently chosen thumb schedule invalidation through this view.
        return super.verifyDrawable(who) || who == mThumbDrawable
        		|| who == mBackgroundDrawable;
    }
}
