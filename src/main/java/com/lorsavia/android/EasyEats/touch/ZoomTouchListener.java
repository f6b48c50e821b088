/*
 * Drives a WSImageView's zoom matrix from touch events through a three-state mode. In NONE, events
 * are forwarded to the listener view; in DRAG, the image pans from a snapshot matrix by the
 * tracked finger's offset; in ZOOM, that snapshot is scaled about the two fingers' midpoint. Every
 * change goes through apply, which clamps zoom and position before setting the matrix, and finish
 * reports the gesture's result to the ZoomListener. A static weak reference to the last zoomed
 * image lets shouldHandleFling block page turns while that page is zoomed.
 */
package com.lorsavia.android.EasyEats.touch;

import android.content.res.Resources;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

import com.lorsavia.android.EasyEats.util.MovingAverage;
import com.lorsavia.android.EasyEats.widgets.WSImageView;

import java.lang.ref.WeakReference;

/**
 * Pinch zoom and one-finger pan of a WSImageView's image through its matrix. Touches that do
 * not zoom or pan go on to the listener when it is a view (the page gallery), so a swipe on an
 * unzoomed page still turns it.
 */
public class ZoomTouchListener implements View.OnTouchListener {

    /**
     * Told when a gesture ends. onPanLeft: the image has moved away from its fitted position
     * (zoomed or panned); onPanRight: it is back at its fitted position; onZoomIn / onZoomOut: a
     * zoomed image was zoomed further in or out.
     */
    public interface ZoomListener {
        void onZoomIn();

        void onZoomOut();

        void onPanLeft();

        void onPanRight();
    }

    /**
     * The largest zoom that apply lets through, as a multiple of the fitted scale.
     */
    private static final float MAX_ZOOM = 3f;

    /** A zoom this close to 1 counts as the fitted image. */
    private static final float MIN_ZOOM = 1.02f;

    /** Swipe thresholds in dp and dp per second. */
    private static final float SWIPE_MIN_DISTANCE = 60;
    private static final float SWIPE_MIN_VELOCITY = 200;

    /**
     * Gesture modes, kept in mode between events.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    /** The image last left zoomed; while it is zoomed and on screen flings do not turn pages. */
    private static WeakReference<WSImageView> zoomedView = new WeakReference<WSImageView>(null);

    private final WSImageView image;
    private final ZoomListener listener;
    private final MovingAverage distance = new MovingAverage(3);
    /**
     * startMatrix is the image matrix from when the current drag or pinch began. matrix is rebuilt
     * from it on every move, so small errors from one move do not build up over the gesture.
     */
    private final Matrix startMatrix = new Matrix();
    private final Matrix matrix = new Matrix();

    private int mode = NONE;
    private int pointerId;
    private float startX, startY, startDistance, midX, midY, startZoom;
    /**
     * wasZoomed and startZoom record the image's state at ACTION_DOWN, so finish can tell what the
     * whole gesture changed.
     */
    private boolean wasZoomed;

    public ZoomTouchListener(WSImageView image, ZoomListener listener) {
        this.image = image;
        this.listener = listener;
    }

    /**
     * Whether a fling turns the page: mostly horizontal, long and fast enough, and no page is
     * zoomed.
     */
    public static boolean shouldHandleFling(MotionEvent e1, MotionEvent e2, float velocityX) {
        WSImageView zoomed = zoomedView.get();
        if (e1 == null || e2 == null || (zoomed != null && zoomed.isZoomed() && zoomed.isShown())) {
            return false;
        }
        // The thresholds scale with screen density. At density 2, for example, a fling needs more
        // than 120 px of horizontal travel, more horizontal than vertical travel, and a speed
        // above 400 px/s.
        float density = Resources.getSystem().getDisplayMetrics().density;
        float dx = Math.abs(e2.getX() - e1.getX());
        float dy = Math.abs(e2.getY() - e1.getY());
        return dx > dy && dx > SWIPE_MIN_DISTANCE * density
                && Math.abs(velocityX) > SWIPE_MIN_VELOCITY * density;
    }

    public static boolean isSwipe(MotionEvent e1, MotionEvent e2, float velocityX) {
        return shouldHandleFling(e1, e2, velocityX);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        TouchEventWrapper touch = new MultiTouchEventWrapper(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // An unzoomed image hands the gesture to the gallery from its first event, so a
                // swipe can turn the page. A zoomed image pans instead.
                wasZoomed = image.isZoomed();
                startZoom = zoom(image.getImageMatrix());
                if (wasZoomed) {
                    startDrag(touch, 0);
                } else {
                    mode = NONE;
                    forward(v, event, event.getAction());
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (touch.getPointerCount() == 2 && image.isLoaded()) {
                    if (mode == NONE) {
                        // If the gallery was receiving this gesture, it is sent a cancel, so the
                        // pinch is not also taken as a swipe.
                        forward(v, event, MotionEvent.ACTION_CANCEL);
                    }
                    startDistance = spacing(touch);
                    distance.fill(startDistance);
                    // The midpoint at the start of the pinch stays the pivot for the whole pinch
                    // and for apply's zoom clamp.
                    midX = (touch.getX(0) + touch.getX(1)) / 2;
                    midY = (touch.getY(0) + touch.getY(1)) / 2;
                    startMatrix.set(image.getImageMatrix());
                    mode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // startDistance > 0 avoids dividing by zero when both fingers landed on the same
                // point.
                if (mode == ZOOM && touch.getPointerCount() >= 2 && startDistance > 0) {
                    // Scale is measured from the start of the pinch. For example, a start spacing
                    // of 200 px and an averaged spacing of 300 px give 1.5, applied to startMatrix
                    // about the midpoint.
                    float scale = distance.addAndAverage(spacing(touch)) / startDistance;
                    matrix.set(startMatrix);
                    matrix.postScale(scale, scale, midX, midY);
                    apply(matrix);
                } else if (mode == DRAG) {
                    // The finger is found by id because pointer indexes shift when other fingers
                    // lift. If it is gone, the move is ignored.
                    int index = indexOf(touch, pointerId);
                    if (index >= 0) {
                        matrix.set(startMatrix);
                        matrix.postTranslate(touch.getX(index) - startX, touch.getY(index) - startY);
                        apply(matrix);
                    }
                } else if (mode == NONE) {
                    forward(v, event, event.getAction());
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (mode == ZOOM) {
                    // The finger left on the screen goes on panning.
                    startDrag(touch, event.getActionIndex() == 0 ? 1 : 0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mode == NONE) {
                    forward(v, event, event.getAction());
                } else {
                    finish();
                }
                // Resetting the mode ends the gesture; the next ACTION_DOWN reads the image state
                // afresh.
                mode = NONE;
                break;
        }
        // Always consuming the event keeps the rest of the gesture coming to this listener,
        // including the events it forwards.
        return true;
    }

    private void startDrag(TouchEventWrapper touch, int index) {
        pointerId = touch.getPointerId(index);
        startX = touch.getX(index);
        startY = touch.getY(index);
        // Taking the snapshot here, also when a pinch turns into a pan, makes the pan start from
        // the image as it is now, so it does not jump.
        startMatrix.set(image.getImageMatrix());
        mode = DRAG;
    }

    /** Tells the listener how the gesture changed the image. */
    private void finish() {
        float zoom = zoom(image.getImageMatrix());
        // A zoom of 1.02 or less counts as fitted and the zoom matrix is cleared, so a near-1
        // remainder of a pinch snaps back to the fitted image.
        boolean zoomed = image.isZoomed() && zoom > MIN_ZOOM;
        if (!zoomed) {
            image.setZoomMatrix(null);
        }
        // Only a zoomed result is remembered; anything else clears the reference, so flings turn
        // pages again.
        zoomedView = new WeakReference<WSImageView>(zoomed ? image : null);
        if (listener == null) {
            return;
        }
        // Worked cases: startZoom 1.5 ending at 2.0 gives onZoomIn, and 1.5 to 1.2 gives
        // onZoomOut. A pan that keeps 1.5, or a first zoom from fitted, gives onPanLeft. Returning
        // from zoomed to fitted gives onPanRight.
        if (!zoomed) {
            if (wasZoomed) {
                listener.onPanRight();
            }
        } else if (!wasZoomed || zoom == startZoom) {
            listener.onPanLeft();
        } else if (zoom > startZoom) {
            listener.onZoomIn();
        } else {
            listener.onZoomOut();
        }
    }

    /**
     * Keeps the zoom between 1 and MAX_ZOOM and the image over the view, then shows m.
     */
    private void apply(Matrix m) {
        float zoom = zoom(m);
        if (zoom < 1 || zoom > MAX_ZOOM) {
            // Scales back into range about the pinch midpoint. For example, zoom 4 gives f = 0.75
            // and ends at 3; zoom 0.5 gives f = 2 and ends at 1.
            float f = Math.max(1, Math.min(MAX_ZOOM, zoom)) / zoom;
            m.postScale(f, f, midX, midY);
        }
        float[] values = new float[9];
        m.getValues(values);
        float x = values[Matrix.MTRANS_X];
        float y = values[Matrix.MTRANS_Y];
        // Each axis offset is bounded by comparing the scaled image size with the view size.
        m.postTranslate(bound(x, image.imageWidth * values[Matrix.MSCALE_X], image.viewWidth) - x,
                bound(y, image.imageHeight * values[Matrix.MSCALE_Y], image.viewHeight) - y);
        image.setZoomMatrix(m);
    }

    /** A larger image covers the view; a smaller one stays inside it. */
    private static float bound(float offset, float size, float view) {
        // Example: a view of 1000 and an image of 1500 allow offsets from -500 to 0, so no gap
        // shows. A view of 1000 and an image of 800 allow offsets from 0 to 200, so the image
        // cannot leave the view.
        return Math.max(Math.min(0, view - size), Math.min(Math.max(0, view - size), offset));
    }

    /** The matrix scale relative to the fitted image. */
    private float zoom(Matrix m) {
        float[] values = new float[9];
        m.getValues(values);
        // baseScaleX is the fitted scale. When it is not positive, the zoom is taken as 1.
        return image.baseScaleX > 0 ? values[Matrix.MSCALE_X] / image.baseScaleX : 1;
    }

    private static float spacing(TouchEventWrapper touch) {
        float dx = touch.getX(0) - touch.getX(1);
        float dy = touch.getY(0) - touch.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private static int indexOf(TouchEventWrapper touch, int id) {
        for (int i = 0; i < touch.getPointerCount(); i++) {
            if (touch.getPointerId(i) == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Hands the event, moved into the listener's coordinates, to the listener when it is a view.
     */
    private void forward(View v, MotionEvent event, int action) {
        if (listener instanceof View) {
            View target = (View) listener;
            int[] from = new int[2];
            int[] to = new int[2];
            v.getLocationOnScreen(from);
            target.getLocationOnScreen(to);
            // A copy is sent so the caller's event keeps its own action and coordinates; the copy
            // is recycled once the target has handled it.
            MotionEvent copy = MotionEvent.obtain(event);
            copy.setAction(action);
            // Shifts the copy by this view's screen position minus the target's. For example, a
            // view at x 0 and a target at x -100 move the event's x by +100.
            copy.offsetLocation(from[0] - to[0], from[1] - to[1]);
            target.onTouchEvent(copy);
            copy.recycle();
        }
    }
}
