/*
 * Touch listener that turns a single tap on a view into a ToolbarItem selection. Every touch event
 * is fed to a GestureDetector. Only onSingleTapUp acts, by calling listener.onSelected; the other
 * gesture callbacks do nothing.
 */
package app.tasks;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.taldavan.circuitsafari.FullscreenActivity;

public class GestureTouchListener implements View.OnTouchListener {
    public final FullscreenActivity.ToolbarItem listener;
    public GestureDetector detector;

    public GestureTouchListener(FullscreenActivity.ToolbarItem listener) {
        this.listener = listener;
        // The detector takes FullscreenActivity.instance as its context, read once at
        // construction, rather than the touched view's context.
        detector = new GestureDetector(FullscreenActivity.instance, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning false here does not stop taps from being detected, because onTouch
                // itself claims every event and passes it to the detector.
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                GestureTouchListener.this.listener.onSelected();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        detector.onTouchEvent(event);
        // Returning true consumes every event. The detector therefore receives the whole
        // down-to-up sequence, and the view's own click and scroll handling never sees these
        // events.
        return true;
    }
}
