/*
 * A ListView that shows one item at a time and pages between items on vertical swipes instead of
 * scrolling freely. Touches go only to a gesture detector, so the list's own scrolling never runs;
 * a fling, or a release at least 5% of the screen height from where the touch began, goes to
 * handleVerticalSwipe, which moves selectedPosition by one and copies the selected document and
 * index onto the application. setSelectionFromTop keeps selectedPosition and the top and bottom
 * padding in step with the position.
 */
package com.lorsavia.android.EasyEats.widgets;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.lorsavia.android.EasyEats.LorsaviaApplication;
import com.lorsavia.webreader.view.data.DocumentDetails;

public class ImageListView extends ListView implements GestureDetector.OnGestureListener {
    
    private static final String TAG = "ImageListView";
    
    private GestureDetector gestureDetector;
    
    private int halfWidth;
    
    private int quarterWidth;
    
    private int screenHeight;
    
    /** Adjusts top offset position of selected child */
    private int topOffset;
    
    /** Adjusts padding at the top and bottom of entire list */
    private int verticalPadding;
    
    private int selectedPosition;
    
    private Context context;
    
    public ImageListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }
    
    public ImageListView(Context context) {
        super(context);
        this.context = context;
        init();
    }
    
    /**
     * On a 1080 by 1920 screen this gives halfWidth 540, quarterWidth 270 and both topOffset and
     * verticalPadding 96, so the list starts with 96 pixels of top padding.
     */
    private void init() {
        gestureDetector = new GestureDetector(this);
        
        DisplayMetrics dm = getResources().getDisplayMetrics();
        
        halfWidth = (int) (dm.widthPixels * 0.5);
        screenHeight = dm.heightPixels;
        quarterWidth = (int) (dm.widthPixels * 0.25);
        topOffset = (int) (dm.heightPixels * 0.05);
        verticalPadding = (int) (dm.heightPixels * 0.05);
        setPadding(0, verticalPadding, 0, 0);
        setDividerHeight(0);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning the detector's result, true for a down because onDown returns true, keeps this
        // view receiving the gesture; onScroll consumes drags without moving the list.
        return gestureDetector.onTouchEvent(event);
    }
    
    private float touchStartX = 0;
    
    private float touchStartY = 0;
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = false;
        switch (ev.getAction()) {
            // The start point is kept across events so the release below can measure the vertical
            // distance travelled.
            case MotionEvent.ACTION_DOWN:
                touchStartY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                // On a 1920-pixel-high screen the threshold is 96 pixels; a shorter movement is
                // left alone, and a longer one pages by one item and, by returning true, is taken
                // from the child.
                if (Math.abs(ev.getY() - touchStartY) >= (screenHeight * 0.05f)) {
                    intercepted = handleVerticalSwipe(touchStartY, ev.getY());
                }
                break;
            
        }
        return intercepted;
    }
    
    public boolean handleVerticalSwipe(float startY, float endY) {
        // A downward finger movement (end below start) goes to the previous item, an upward one to
        // the next; neither moves past the first or last item.
        if (endY > startY) {
            if (this.selectedPosition > 0) {
                this.selectedPosition--;
                this.setSelectionFromTop(this.selectedPosition, topOffset);
            }
        } else {
            int count = this.getCount();
            if (this.selectedPosition < count - 1) {
                this.selectedPosition++;
                // The offset subtracts the current top padding because setSelectionFromTop removes
                // it for any item past the first: moving on from item 0 with 96 pixels of padding
                // gives an offset of 0.
                this.setSelectionFromTop(this.selectedPosition, topOffset - getPaddingTop());
            }
        }
        // Runs even when nothing moved at an end, so the application always matches
        // selectedPosition; an empty list has no item to store. Adapter items must be DocumentDetails.
        if (this.selectedPosition < getCount()) {
            LorsaviaApplication app = (LorsaviaApplication) context.getApplicationContext();
            app.setSelectedDocument((DocumentDetails) getAdapter().getItem(this.selectedPosition));
            app.setSelectedDocumentIndex(this.selectedPosition);
        }
        return true;
    }
    
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean handled = false;
        if (e1 != null && e2 != null) {
            handled = handleVerticalSwipe(e1.getY(), e2.getY());
        }
        return handled;
    }
    
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }
    
    @Override
    public void onLongPress(MotionEvent e) {
    }
    
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        Log.d(TAG, "onScroll");
        return true;
    }
    
    @Override
    public void onShowPress(MotionEvent e) {
    }
    
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }
    
    @Override
    public void onScrollChanged(int oldx, int oldy, int newx, int newy) {
        Log.d(TAG, "onScrollChanged");
        super.onScrollChanged(oldx, oldy, newx, newy);
    }
    
    /**
     * @return Returns the selectedPosition.
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }
    
    /**
     * @param selectedPosition The selectedPosition to set.
     */
    public void setSelectedPosition(int selectedPosition) {
        // Item 0 sits topOffset below the top, middle items get topOffset minus the current top
        // padding, and the last item gets offset 0.
        int offset = 0;
        if (selectedPosition == 0) {
            offset = topOffset;
        } else if (selectedPosition < getCount() - 1) {
            offset = topOffset - getPaddingTop();
        }
        this.setSelectionFromTop(selectedPosition, offset);
    }
    
    @Override
    public void setSelectionFromTop(int position, int y) {
        super.setSelectionFromTop(position, y);
        // Stored before the padding branches below, which read it.
        this.selectedPosition = position;
        
        // if 0 then we are the last issue and first issue so put some padding on both sides
        if (this.selectedPosition == 0 && getCount() == 1) {
            setPadding(0, verticalPadding, 0, verticalPadding);
        } else if (this.selectedPosition == 0) {
            setPadding(0, verticalPadding, 0, 0);
        } else if (selectedPosition == getCount() - 1) {
            // Android 2.3 gets only half the bottom padding on the last position
            String version = Build.VERSION.RELEASE;
            if (version != null && version.startsWith("2.3")) {
                setPadding(0, 0, 0, (int) (verticalPadding * 0.5));
            } else {
                setPadding(0, 0, 0, verticalPadding);
            }
        } else {
            setPadding(0, 0, 0, 0);
        }
    }
    
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
    }
    
    /**
     * Invalidate the adapter attached to this view, this will cause the view to be rendered with
     * new version of the adapter.
     */
    public void invalidateAdapter() {
        // The adapter must be a BaseAdapter; any other adapter type throws ClassCastException
        // here, while a missing adapter is ignored.
        BaseAdapter adapter = (BaseAdapter) getAdapter();

        if (null != adapter) {
            adapter.notifyDataSetInvalidated();
        }
    }
}
