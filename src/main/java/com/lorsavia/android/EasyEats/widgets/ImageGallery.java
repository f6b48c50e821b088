/*
 * A Gallery of images that moves one item per swipe and forwards taps, pans and zooms to a
 * GalleryListener, by default the hosting context when it implements that interface. Touches go
 * only to a gesture detector: onScroll drags the items through Gallery's own scroll handling,
 * onFling steps the selection, and on release the selected item is scrolled back to the centre.
 * selectedPosition mirrors the Gallery's selection through the setSelection overrides, and
 * selectionChanged records that a fling moved it until a caller clears it.
 */
package com.lorsavia.android.EasyEats.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.lorsavia.android.EasyEats.touch.ZoomTouchListener;

public class ImageGallery extends Gallery implements GestureDetector.OnGestureListener, ZoomTouchListener.ZoomListener {
    
    @SuppressWarnings("unused")
    private static final String TAG = "ImageGallery";
    
    public interface GalleryListener {
        boolean onSingleTap(MotionEvent e);
        
        void onPanRightEnd();
        
        void onPanLeftEnd();
        
        void onZoomInEnd();
        
        void onZoomOutEnd();
    }
    
    /**
     * Index of the selected item as tracked here; kept in step with Gallery by the setSelection
     * overrides, which onFling also calls.
     */
    private int selectedPosition;
    
    /* Track if the selection has changed */
    private boolean selectionChanged = false;
    
    /**
     * Stays null when the context is not a GalleryListener and setListener is not called; every
     * callback checks for null.
     */
    private GalleryListener listener;
    
    private GestureDetector gestureDetector;
    
    public ImageGallery(Context context) {
        super(context);
        if (context instanceof GalleryListener) {
            listener = (GalleryListener) context;
        }
        gestureDetector = new GestureDetector(this);
    }
    
    public ImageGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (context instanceof GalleryListener) {
            listener = (GalleryListener) context;
        }
        gestureDetector = new GestureDetector(this);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Gallery's own onTouchEvent is not called, so Gallery only moves through the onScroll
        // forwarded below and the explicit scroll on release.
        boolean handled = gestureDetector.onTouchEvent(event);
        View selected = getSelectedView();
        int action = event.getAction();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && selected != null) {
            // Gallery lays items out with a drag's offset until it ends a movement of its own, which
            // it never does here: scrolling the selected item back to the centre clears it.
            super.onScroll(event, event, selected.getLeft() + selected.getWidth() / 2 - getWidth() / 2, 0);
        }
        return handled;
    }
    
    /**
     * Swipes left and right
     * 
     * <pre>
     *                    velocityX &gt; 0 (left to right)
     *      (e1.x,e1.y) .                . (e2.x,e2.y)
     *                     
     *     (e1.x,e1.y) .                  . (e2.x,e2.y)
     *                    velocityX &lt; 0 (right to left)
     * </pre>
     * 
     * @see android.view.GestureDetector.OnGestureListener#onFling(android.view.MotionEvent,
     *      android.view.MotionEvent, float, float)
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean ret = false;
        if (e1 != null && e2 != null) {
            // ZoomTouchListener.isSwipe decides whether the fling is a swipe. A swipe toward the
            // right moves to the previous item and one toward the left to the next, clamped at the
            // first and last items.
            if (ZoomTouchListener.isSwipe(e1, e2, velocityX)) {
                if (e2.getX() > e1.getX()) {
                    if (this.selectedPosition > 0) {
                        this.selectedPosition--;
                        this.setSelection(this.selectedPosition);
                        selectionChanged = true;
                    }
                } else {
                    int count = this.getCount();
                    if (this.selectedPosition < count - 1) {
                        this.selectedPosition++;
                        this.setSelection(this.selectedPosition);
                        selectionChanged = true;
                    }
                }
                
                // A swipe is reported handled even at either end where the selection does not
                // move, and selectionChanged is then left as it was.
                ret = true;
            }
        }
        return ret;
    }
    
    @Override
    public boolean onDown(MotionEvent e) {
        // Claiming the down event makes onTouchEvent return true for it, so this view keeps
        // receiving the rest of the gesture.
        return true;
    }
    
    @Override
    public void onLongPress(MotionEvent e) {
    }
    
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Passing the drag to Gallery's scroll handling moves the items with the finger.
        return super.onScroll(e1, e2, distanceX, distanceY);
    }
    
    @Override
    public void onShowPress(MotionEvent e) {
    }
    
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Without a listener the tap is reported unhandled.
        boolean ret = false;
        if (this.listener != null) {
            ret = this.listener.onSingleTap(e);
        }
        
        return ret;
    }
    
    @Override
    public void onScrollChanged(int oldx, int oldy, int newx, int newy) {
        super.onScrollChanged(oldx, oldy, newx, newy);
    }
    
    public void resetSelectedImage() {
        // Only a selected child that is a WSImageView is reset; other children are left alone.
        View child = getSelectedView();
        if (child != null && child instanceof WSImageView) {
            ((WSImageView) child).resetImage();
        }
    }
    
    /**
     * 
     * @param listener The listener to set.
     */
    public void setListener(GalleryListener listener) {
        this.listener = listener;
    }
    
    /**
     * 
     * @return The listener.
     */
    public GalleryListener getListener() {
        return listener;
    }
    
    @Override
    public void setSelection(int pos, boolean animate) {
        super.setSelection(pos, animate);
        // Records the position just passed, which onFling steps from.
        this.selectedPosition = pos;
    }
    
    @Override
    public void setSelection(int pos) {
        super.setSelection(pos);
        this.selectedPosition = pos;
    }
    
    /**
     * 
     * @param selectionChanged The selectionChanged to set.
     */
    public void setSelectionChanged(boolean selectionChanged) {
        this.selectionChanged = selectionChanged;
    }
    
    /**
     * 
     * @return The selectionChanged.
     */
    public boolean isSelectionChanged() {
        return selectionChanged;
    }
    
    /**
     * The ZoomListener callbacks are passed on as the listener's matching End callbacks, and
     * dropped when there is no listener.
     */
    @Override
    public void onPanLeft() {
        if (listener != null) {
            listener.onPanLeftEnd();
        }
    }
    
    @Override
    public void onPanRight() {
        if (listener != null) {
            listener.onPanRightEnd();
        }
    }
    
    @Override
    public void onZoomIn() {
        if (listener != null) {
            listener.onZoomInEnd();
        }
    }
    
    @Override
    public void onZoomOut() {
        if (listener != null) {
            listener.onZoomOutEnd();
        }
    }
    
}
