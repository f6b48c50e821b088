/*
 * Exposes per-pointer coordinates, the pointer count and pointer ids of a touch by forwarding them
 * to the MotionEvent that the superclass keeps in its event field.
 */
package com.lorsavia.android.EasyEats.touch;

import android.view.MotionEvent;

public class MultiTouchEventWrapper extends TouchEventWrapper {
    
    protected MultiTouchEventWrapper(MotionEvent event) {
        super(event);
    }
    
    @Override
    public float getX(int index) {
        return event.getX(index);
    }
    
    @Override
    public float getY(int index) {
        return event.getY(index);
    }
    
    @Override
    public int getPointerCount() {
        return event.getPointerCount();
    }
    
    @Override
    public int getPointerId(int pointerIndex) {
        return event.getPointerId(pointerIndex);
    }
}
