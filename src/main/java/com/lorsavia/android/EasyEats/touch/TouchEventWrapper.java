/*
 * Wraps a MotionEvent behind pointer queries that take an index but always answer for the first
 * pointer and report a count of 1. Code written against this type therefore works unchanged with
 * the multi-pointer subclass.
 */
package com.lorsavia.android.EasyEats.touch;

import android.view.MotionEvent;

/**
 * Pointer queries on a MotionEvent seen as a single pointer: every index reads the first one.
 * MultiTouchEventWrapper answers for each pointer.
 */
public class TouchEventWrapper {

    protected MotionEvent event;

    public TouchEventWrapper(MotionEvent event) {
        this.event = event;
    }

    public float getX(int index) {
        return event.getX();
    }

    public float getY(int index) {
        return event.getY();
    }

    public int getPointerCount() {
        return 1;
    }

    public int getPointerId(int pointerIndex) {
        // Returns the first pointer's id for any index, so a lookup by id matches at index 0 or
        // not at all.
        return event.getPointerId(0);
    }
}
