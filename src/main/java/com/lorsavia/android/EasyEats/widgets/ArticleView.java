/*
 * A WebView that turns a horizontal fling into a request to its host activity to show the previous
 * or next article, on platform versions before Honeycomb; from Honeycomb on, touches go straight
 * to the WebView.
 */
package com.lorsavia.android.EasyEats.widgets;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.lorsavia.android.EasyEats.activities.ArticleActivity;

public class ArticleView extends WebView implements GestureDetector.OnGestureListener {
    
    @SuppressWarnings("unused")
    private static final String TAG = "ArticleView";
    
    private GestureDetector gestureDetector = null;
    
    private final float swipeThreshold = 5f;
    
    public ArticleView(Context context) {
        super(context);
        initGestureDetector();
    }
    
    public ArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestureDetector();
    }
    
    public ArticleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initGestureDetector();
    }
    
    public void initGestureDetector() {
        gestureDetector = new GestureDetector(getContext(), this);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Swipe detection is only used before Honeycomb
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // The detector sees the event first; when it reports the event handled, such as a
            // horizontal fling, the short-circuit skips the WebView's own handling of that event.
            return gestureDetector.onTouchEvent(ev) || super.onTouchEvent(ev);
        } else {
            return super.onTouchEvent(ev);
        }
    }
    
    ///////////// GestureDetector.OnGestureListener /////////////
    @Override
    public boolean onDown(MotionEvent e) {
        // Returning false leaves the down event unclaimed by the detector, so the WebView handles
        // it.
        return false;
    }
    
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean ret = false;
        if (e1 != null && e2 != null) {
            float xDistance = e2.getX() - e1.getX();
            float yDistance = e2.getY() - e1.getY();
            
            // A fling counts as a swipe only when it moves more than 5 pixels sideways and at
            // least as far sideways as vertically: from x 100 to 300 with a y change of 50 gives
            // +200, a rightward swipe to the previous article.
            if (Math.abs(xDistance) > swipeThreshold && Math.abs(xDistance) >= Math.abs(yDistance)) {
                // Horizontal swipe
                ret = true;
                
                // The view's context must be an ArticleActivity; any other context throws
                // ClassCastException here.
                ArticleActivity aActivity = (ArticleActivity) getContext();
                if (xDistance > 0) {
                    aActivity.showPreviousArticle();
                } else {
                    aActivity.showNextArticle();
                }
            }
        }
        
        return ret;
    }
    
    @Override
    public void onLongPress(MotionEvent e) {
    }
    
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }
    
    @Override
    public void onShowPress(MotionEvent e) {
    }
    
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
}
