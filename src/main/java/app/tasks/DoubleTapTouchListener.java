/*
 * Turns raw touches on a toolbar view into two actions: a confirmed single tap calls the toolbar
 * item's onSelected, and a double tap runs the given Runnable. Every event goes to one
 * GestureDetector built in the constructor. The plain gesture callbacks do nothing; all the
 * behavior sits in the attached double-tap listener.
 */
package app.tasks;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.taldavan.circuitsafari.FullscreenActivity;

public class DoubleTapTouchListener implements View.OnTouchListener {

    public final FullscreenActivity.ToolbarItem clickHandler;
    public final Runnable doubleTapAction;

    public GestureDetector gestureDetector;

    public DoubleTapTouchListener(FullscreenActivity.ToolbarItem clickHandler, Runnable doubleTapAction) {
        this.clickHandler = clickHandler;
        this.doubleTapAction = doubleTapAction;
        // The detector uses the static FullscreenActivity.instance as its context, so that field
        // must be set before any listener is created.
        this.gestureDetector = new GestureDetector(FullscreenActivity.instance, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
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
        });

        // GestureDetector fires onSingleTapConfirmed only once the double-tap window passes with
        // no second tap. So the single-tap action comes slightly late and never fires together
        // with a double tap.
        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                clickHandler.onSelected();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                DoubleTapTouchListener.this.doubleTapAction.run();
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector's own return value is ignored, and true claims every event of the gesture
        // for this view.
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
