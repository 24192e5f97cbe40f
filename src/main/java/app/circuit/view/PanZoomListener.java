/*
 * Pans and pinch-zooms a view by writing its scale and translation. onTouch passes each event to
 * gesture and scale detectors whose callbacks do nothing, then handles the raw actions itself.
 * ACTION_DOWN records the starting translation, scale and touch anchor. One-pointer moves drag the
 * view within its parent's bounds, and two-pointer moves turn the change in finger distance into a
 * factor for zoomAround. The firstTouch flag, the anchor fields and the span carry state from one
 * event to the next, so each gesture must begin with ACTION_DOWN.
 */
package app.circuit.view;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import app.util.PreconditionUtils;

import app.util.PaintUtil;

import com.taldavan.circuitsafari.FullscreenActivity;

public class PanZoomListener implements View.OnTouchListener {

    public final View view;

    public final GestureDetectorCompat gestureDetector;
    public final ScaleGestureDetector scaleDetector;

    /**
     * Translation at the start of the gesture, refreshed after each one-finger move; zoomAround
     * measures the pinch focus relative to it.
     */
    public float panStartX, panStartY;
    /**
     * anchor is the last touch point in parent coordinates, zoomFocus is where the current pinch
     * started, and lastSpan is the previous finger distance, with 0 meaning none yet.
     */
    public float anchorX, anchorY, zoomFocusX, zoomFocusY, lastSpan;
    public float translationX = 0;
    public float translationY = 0;

    public MotionEvent lastEvent;

    /**
     * Set once a pinch has recorded its focus, so later two-finger moves zoom. A one-finger move
     * that sees it set re-anchors without panning, so lifting one finger after a pinch does not
     * make the view jump.
     */
    public boolean firstTouch;

    /**
     * View scale at the start of the gesture; zoomAround divides by it, so it must stay non-zero.
     */
    public float startScale;

    public PanZoomListener(Activity activity, View view) {
        startScale = 1f;
        this.view = view;
        // The detectors receive every event, but all their callbacks just return true, so all
        // movement comes from the switch in onTouch.
        gestureDetector = new GestureDetectorCompat(activity, new GestureListener());
        GestureDetector.OnDoubleTapListener doubleTapListener = new DoubleTapListener();

        gestureDetector.setOnDoubleTapListener(doubleTapListener);

        scaleDetector = new ScaleGestureDetector(activity, new ScaleListener());

        String[] strings = FullscreenActivity.labels;
        float density = activity.getResources().getDisplayMetrics().density;
    }

    public class GestureListener implements GestureDetector.OnGestureListener {
        public boolean onDown(MotionEvent event) {
            return true;
        }

        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            return true;
        }

        public void onLongPress(MotionEvent event) {}

        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            return true;
        }

        public void onShowPress(MotionEvent event) {}

        public boolean onSingleTapUp(MotionEvent event) {
            return true;
        }
    }

    public class DoubleTapListener implements GestureDetector.OnDoubleTapListener {
        public boolean onDoubleTap(MotionEvent event) {
            return true;
        }

        public boolean onDoubleTapEvent(MotionEvent e) {
            return true;
        }

        public boolean onSingleTapConfirmed(MotionEvent e) {
            return true;
        }
    }

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        public boolean onScale(ScaleGestureDetector gd) {
            return true;
        }
    }

    public float getScale() {throw null;}

    public void setScale(float value) {throw null;}

    public float getTranslationX() {return translationX;}
    public float getTranslationY() {return translationY;}

    /**
     * Multiplies the scale by factor, clamped to 0.25 through 5 (4 times 1.5 gives 6, stored as
     * 5). It then picks the translation that puts the first pinched point, rescaled from
     * startScale to the new scale, under (x, y).
     */
    public void zoomAround(float x, float y, float factor) {
        float newScale = getScale() * factor;
        if (newScale < 0.25f) {
            setScale(0.25f);
        } else if (newScale > 5) {
            setScale(5f);
        } else {
            setScale(newScale);
        }

        // Example: width 100, x 60, zoomFocusX 60, panStartX 0, startScale 1 and a new scale of 2
        // give 10 minus (60 - 50) times 2, a translation of -10.
        float translateX = x - view.getWidth() / 2;
        float deltaX = zoomFocusX - (panStartX + view.getWidth() / 2);
        deltaX = deltaX * getScale();
        deltaX = deltaX / startScale;

        float translationX = translateX - deltaX;
        setTranslationX(translationX);

        float translateY = y - view.getHeight() / 2;
        float translationDeltaY = zoomFocusY - (panStartY + view.getHeight() / 2);
        translationDeltaY = translationDeltaY * getScale();

        translationDeltaY = translationDeltaY / startScale;

        float translationY = translateY - translationDeltaY;
        setTranslationY(translationY);

        view.setScaleX(getScale());
        view.setScaleY(getScale());
        view.setTranslationX(getTranslationX());
        view.setTranslationY(getTranslationY());

        anchorX = x;
        anchorY = y;

    }

    public boolean isZoomEnabled() {
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // lastEvent is set before use, so the null check in the move branch never fires.
        lastEvent = event;

        gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        float count;
        float focusX;
        float centerX;
        float focusY;
        // getAction is compared unmasked, so only plain DOWN, MOVE and UP are handled. Other
        // actions, including extra pointers going down or up, fall through, and the event is still
        // consumed.
        switch (event.getAction()) {

            case MotionEvent.ACTION_MOVE:

                if (event.getPointerCount() == 1) {
                    if (lastEvent == null) {
                        throw new AssertionError();
                    }
                    // Touch x is converted from view to parent coordinates by scale and
                    // translation, then passed to edgeOffset with the scale's complement, the
                    // width and 2.
                    count = lastEvent.getX(0) * view.getScaleX() + view.getTranslationX();
                    focusX = PaintUtil.edgeOffset(1 - view.getScaleX(), view.getWidth(), 2f, count);

                    centerX = lastEvent.getY(0) * view.getScaleY() + view.getTranslationY();
                    focusY = PaintUtil.edgeOffset(1 - view.getScaleY(), view.getHeight(), 2f, centerX);

                    if (firstTouch) {
                        firstTouch = false;
                        anchorX = focusX;
                        anchorY = focusY;
                    } else if (view.getParent() != null) {

                        // Translation limits that keep the scaled view inside its parent. With
                        // width 100, scale 2 and parent width 300, leftEdge is 50 and rightEdge is
                        // 300 - 200 + 50 = 150, so the scaled view's left edge ranges from 0 to
                        // 100.
                        float leftEdge = ((view.getScaleX() - 1) * view.getWidth() / 2f);
                        float rightEdge = (((View) view.getParent()).getWidth() - (view.getWidth() * (view.getScaleX()))) + leftEdge;
                        float pX = (view.getTranslationX() + focusX) - anchorX;
                        if (pX < leftEdge) {
                            pX = leftEdge;
                        } else if (pX > rightEdge) {
                            pX = rightEdge;
                        }

                        float downEdge = ((view.getScaleY() - 1) * view.getHeight() / 2f);
                        float topEdge = (((View) view.getParent()).getHeight() - (view.getHeight() * (view.getScaleY()))) + downEdge;
                        float pY = (view.getTranslationY() + focusY) - anchorY;
                        if (pY < downEdge) {
                            pY = downEdge;
                        } else if (pY > topEdge) {
                            pY = topEdge;
                        }
                        setTranslationX(pX);
                        setTranslationY(pY);
                        view.setTranslationX(pX);
                        view.setTranslationY(pY);

                        anchorX = focusX;
                        anchorY = focusY;
                    }

                    // Restarts the pinch baselines from the current pose, so a pinch after this
                    // drag scales from it.
                    panStartX = view.getTranslationX();
                    panStartY = view.getTranslationY();
                    startScale = view.getScaleX();

                } else if (event.getPointerCount() == 2) {
                    float x1 = lastEvent.getX(0) * view.getScaleX() + view.getTranslationX();
                    x1 = PaintUtil.edgeOffset(1 - view.getScaleX(), view.getWidth(), 2f, x1);
                    float x2 = lastEvent.getX(1) * view.getScaleX() + view.getTranslationX();
                    x2 = PaintUtil.edgeOffset(1 - view.getScaleX(), view.getWidth(), 2f, x2);

                    float y1 = lastEvent.getY(0) * view.getScaleY() + view.getTranslationY();
                    y1 = PaintUtil.edgeOffset(1 - view.getScaleY(), view.getHeight(), 2f, y1);
                    float y2 = lastEvent.getY(1) * view.getScaleY() + view.getTranslationY();
                    y2 = PaintUtil.edgeOffset(1 - view.getScaleY(), view.getHeight(), 2f, y2);

                    float dx = x1 - x2;
                    float dy = y1 - y2;
                    float span = (float) Math.sqrt(dx * dx + dy * dy);
                    // The first two-finger move after ACTION_DOWN only records the span, because
                    // there is no earlier span to divide by.
                    if (lastSpan != 0) {
                        // Fingers moving from 100 to 120 pixels apart give a factor of 1.2.
                        float factor = span / lastSpan;
                        float cx = (x1 + x2) / 2;
                        float cy = (y1 + y2) / 2;
                        if (firstTouch) {
                            PreconditionUtils.check(getScale() > 0);
                            zoomAround(cx, cy, factor);
                        } else {
                            // On the first usable pinch move, the focus is stored as the fixed
                            // point for zoomAround and firstTouch is armed; zooming starts with
                            // the next move.
                            zoomFocusX = cx;
                            zoomFocusY = cy;
                            firstTouch = true;
                            anchorX = cx;
                            anchorY = cy;
                        }
                    }
                    lastSpan = span;
                }
                break;

            case MotionEvent.ACTION_DOWN:
                // Every gesture starts here: baselines and anchors are reset, and lastSpan is
                // cleared so a pinch measures a fresh span.
                panStartX = view.getTranslationX();
                panStartY = view.getTranslationY();
                startScale = view.getScaleX();

                count = lastEvent.getX(0) * view.getScaleX() + view.getTranslationX();
                focusX = PaintUtil.edgeOffset(1 - view.getScaleX(), view.getWidth(), 2f, count);
                anchorX = focusX;

                centerX = lastEvent.getY(0) * view.getScaleY() + view.getTranslationY();
                focusY = PaintUtil.edgeOffset(1 - view.getScaleY(), view.getHeight(), 2f, centerX);
                anchorY = focusY;
                zoomFocusX = anchorX;
                zoomFocusY = anchorY;
                lastSpan = 0;
                break;

            case MotionEvent.ACTION_UP:
                firstTouch = false;
                break;
        }
        return true;
    }

    public void setTranslationX(float translationX) {

        this.translationX = translationX;
    }

    public void setTranslationY(float translationY) {
        this.translationY = translationY;
    }
}
