/*
 * Turns touches on the oscilloscope view into changes to its cursors, channel positions, time and
 * vertical offsets, and axis scales. onTouch first gives every event to the gesture and scale
 * detectors. On press it picks a cursor or channel label within reach of the finger. One-finger
 * moves drag that item or pan the view, and two-finger moves zoom around the pinch midpoint from
 * start values taken on the first pinch move. Selection indices, mode flags and last-touch
 * coordinates persist between events, so they depend on down, move and up arriving in order.
 */
package app.circuit.view;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import app.util.PaintUtil;
import com.taldavan.circuitsafari.FullscreenActivity;

public class TouchController implements View.OnTouchListener {

    public KnobModes oscilloscope;
    public FullscreenActivity activity;
    public androidx.core.view.GestureDetectorCompat gestureDetector;
    public ScaleGestureDetector scaleDetector;
    /**
     * Pinch mode flags. They are chosen on the first two-finger move and cleared on release or on
     * the next one-finger move; while one is set, later two-finger moves zoom that axis.
     */
    public boolean panningHorizontal;
    public boolean panningVertical;
    public float lastTouchX;
    public float lastTouchY;
    public float startSpanX;
    public float startSpanY;
    /**
     * The latest event given to onTouch; all coordinate reads in the switch use it.
     */
    public MotionEvent lastEvent;
    public boolean pointerTracking;
    public int pointerDeviceId;
    public HorizontalAxisController xAxis;
    /**
     * Set when a one-finger move dragged a channel, so that release commits the scope state once.
     */
    public boolean channelDragged;
    /**
     * 0 or 1 for the cursor grabbed at press, or -1 when none was within reach.
     */
    public int selectedCursorIndex;
    /**
     * Index in getChannels() of the label grabbed at press, or -1.
     */
    public int selectedChannelIndex;
    /**
     * Pinch start values, captured together on the first two-finger move. The zoom methods scale
     * from these rather than from current values, so repeated moves do not compound the zoom.
     */
    public double startXUnitsPerPixel;
    public float startVerticalScale;
    public float startFocusX;
    public float startFocusY;
    public double startXOffset;
    public float startVerticalOffset;




    public TouchController(FullscreenActivity activity, KnobModes oscilloscope){
        this.activity=activity;
        this.oscilloscope=oscilloscope;


// The double-tap listener is what reports confirmed single taps, which close the overlay or place
// the cursors.
gestureDetector=new androidx.core.view.GestureDetectorCompat(activity,new GestureListener());
        gestureDetector.setOnDoubleTapListener(new DoubleTapListener());
        scaleDetector=new ScaleGestureDetector(activity,new ScaleListener());

        xAxis=new HorizontalAxisController(activity,oscilloscope);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        lastEvent=event;
        gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        float dx;
        float dy;

        // getAction() is not masked, so second-finger down and up events match no case; only the
        // first press, every move and the final release are handled.
        switch(event.getAction()){

            case MotionEvent.ACTION_DOWN:

                // Press point in parent coordinates: multiply by getScale1, apply the view's scale
                // and translation, then PaintUtil.toParentCoordinate with the (1 - scale) factor
                // and the view size.
                float lastTouchXRaw=lastEvent.getX(0)*oscilloscope.getScale1();
                lastTouchXRaw = lastTouchXRaw * oscilloscope.getScaleX() + oscilloscope.getTranslationX();
                lastTouchX = PaintUtil.toParentCoordinate((1 - oscilloscope.getScaleX()), oscilloscope.getWidth(), 2f, lastTouchXRaw);
                float lastTouchYRaw =lastEvent.getY(0)*oscilloscope.getScale1();

                lastTouchYRaw = lastTouchYRaw * oscilloscope.getScaleY() + oscilloscope.getTranslationY();
                lastTouchY = PaintUtil.toParentCoordinate((1 - oscilloscope.getScaleY()), oscilloscope.getHeight(), 2f, lastTouchYRaw);


                // Time at the screen's left edge. For a reversed scope it is minus the x offset;
                // otherwise it is current time minus offset minus the screen width in units.
                // Example: time 10, offset 2, 0.01 units per pixel and width 500 give 10 - 2 - 5 =
                // 3.
                double offset = oscilloscope.reversed ? -oscilloscope.getXOffsetInUnits() : oscilloscope.getOscilloscopeBuffer().getCurrentTime() - oscilloscope.getXOffsetInUnits() - oscilloscope.getXUnitsPerPixel() * oscilloscope.getWidth();
                float minCursorDist = Float.MAX_VALUE;
                int closestCursor = 0;
                // Cursors can only be grabbed in a strip along the bottom edge, 30 scaled units
                // plus 20 dp high.
                if (event.getY() * oscilloscope.getScale1() > oscilloscope.getHeight() - 1 - oscilloscope.toPixels(oscilloscope.getScale1() * 30) - (float) 20 * activity.density) {
                    for (int i = 0; i < 2; i++) {
                        // Pixel distance between the touch x and the cursor's screen x, which is
                        // (position - left-edge time) / units per pixel; only cursors 0 and 1 are
                        // checked.
                        float dist = Math.abs((float) ((oscilloscope.getCursorPosition(i) - offset) / oscilloscope.getXUnitsPerPixel()) - event.getX() * oscilloscope.getScale1());
                        if (dist < minCursorDist) {

                            minCursorDist = dist;
                            closestCursor = i;
                        }
                    }
                }
                // Outside the strip minCursorDist stays at Float.MAX_VALUE, so no cursor is
                // selected.
                if (minCursorDist < 20 * activity.density) {
                    selectedCursorIndex = closestCursor;
                } else {
                    selectedCursorIndex = -1;
                }


                float minChannelDist = Float.MAX_VALUE;
                int closestChannel = 0;
                int i = 0;
                for (KnobModes.ChannelSlot ch : oscilloscope.getChannels()) {
                    // Skipped slots still advance i, so i always matches the slot's index in
                    // getChannels().
                    if (ch == null || oscilloscope.hidden) {
                        i++;
                        continue;
                    }
                    String s = ch.meter.getLabel();
                    if (s == null) s = "";
                    // Label area width: 20 dp, plus 12 scaled units, plus the label's text width;
                    // the touch must lie left of this plus two text gaps.
                    float labelFieldSize = (float) 20 * activity.density + oscilloscope.toPixels(oscilloscope.getScale1() * 12) + oscilloscope.getPaint().measureText(s);
                    if (event.getX()* oscilloscope.getScale1() < labelFieldSize + 2 * oscilloscope.getTextGap()) {
                        double y=oscilloscope.getVerticalOriginInPixels()-oscilloscope.getVerticalOffsetInPixels();
                        double channelY=oscilloscope.getChannelPositionInPixels(i)+y;
                        // Distance from the touch to the label's vertical centre, which sits 4
                        // scaled units plus half a text height above the channel line, minus half
                        // a text height. A touch inside the label's height therefore gives a
                        // negative value.
                        float dist=(float)Math.abs(channelY-oscilloscope.toPixels(oscilloscope.getScale1() * 4)-oscilloscope.getPaint().getTextSize()/2-event.getY()*oscilloscope.getScale1())-oscilloscope.getPaint().getTextSize()/2;
                        // the last label within reach wins
                        if (dist < 20 * activity.density) {
                            minChannelDist = dist;
                            closestChannel = i;
                        }
                    }
                    i++;
                }
                if (minChannelDist < 20 * activity.density) {
                    selectedChannelIndex=closestChannel;
                } else {
                    selectedChannelIndex = -1;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // One finger: the new point is converted just as at press, and dx and dy are the
                // movement in parent pixels since the last handled event.
                if(lastEvent.getPointerCount()==1){
                    if(lastEvent==null) throw new AssertionError();

                    float newXRaw=lastEvent.getX(0)*oscilloscope.getScale1();
                    newXRaw=newXRaw*oscilloscope.getScaleX()+oscilloscope.getTranslationX();
                    float newX=PaintUtil.toParentCoordinate((1-oscilloscope.getScaleX()),oscilloscope.getWidth(),2f,newXRaw);
                    float newYRaw=lastEvent.getY(0)*oscilloscope.getScale1();
                    newYRaw=oscilloscope.getScaleY()*newYRaw+oscilloscope.getTranslationY();
                    float newY=PaintUtil.toParentCoordinate((1-oscilloscope.getScaleY()),oscilloscope.getHeight(),2f,newYRaw);
                    dx=newX-lastTouchX;
                    dy=newY-lastTouchY;
                    // The first one-finger move after a pinch only clears the pinch flags and
                    // updates lastTouch, so the next move is measured from this point.
                    if(panningHorizontal||panningVertical){
                        panningHorizontal=false;
                        panningVertical=false;
                    }else {
                        // A grabbed cursor follows mostly horizontal motion and moves by dx pixels
                        // converted to time units. A grabbed channel follows the remaining, mostly
                        // vertical, motion.
                        if (selectedCursorIndex >= 0 && Math.abs(dx) > Math.abs(dy)) {
                            int cursorIndex = selectedCursorIndex;
                            double cursorPosition = oscilloscope.getCursorPosition(cursorIndex);
                            oscilloscope.setCursorPosition(cursorIndex, cursorPosition + oscilloscope.getXUnitsPerPixel() * dx);
                        } else if (selectedChannelIndex >= 0 && Math.abs(dx) <= Math.abs(dy)) {
                            int selectedChannel = selectedChannelIndex;
                            // New pixel position p + dy becomes channel units as -(p + dy) / scale
                            // / height * 8 / 0.95. Example: height 800, scale 1 and p + dy = -95
                            // give 95 / 800 * 8 / 0.95 = 1.0.
                            oscilloscope.setChannelPosition(selectedChannel, (float) (-(oscilloscope.getChannelPositionInPixels(selectedChannel) + dy) / oscilloscope.getVerticalScale() / (float)oscilloscope.getHeight() * 8.0 / 0.95f));
                            channelDragged = true;
                        } else {

                            // Otherwise the view pans. x pans when |dx| exceeds half of |dy|, and
                            // y pans when |dy| exceeds half of |dx|, so dx 10 with dy 6 pans both
                            // axes. The vertical offset moves opposite to dy.
                            if (Math.abs(dx) > Math.abs(dy) / 2) {
                                double value = oscilloscope.getXOffsetInUnits();
                                oscilloscope.setXOffsetInUnits(value + oscilloscope.getXUnitsPerPixel() * dx);
                            }
                            if (Math.abs(dy) > Math.abs(dx) / 2) {
                                float value = oscilloscope.getVerticalOffsetInPixels();
                                oscilloscope.setVerticalOffsetInPixels(value - dy);
                            }
                        }
                    }
                    lastTouchX=newX;
                    lastTouchY=newY;
                    oscilloscope.invalidate();
                    break;
                }

                // Pinch points are scaled and translated like the single touch but are not passed
                // through toParentCoordinate.
                if (lastEvent.getPointerCount() == 2) {
                    float px1 = lastEvent.getX(0) * oscilloscope.getScale1();
                    px1 = px1 * oscilloscope.getScaleX() + oscilloscope.getTranslationX();
                    float px2Raw = lastEvent.getX(1) * oscilloscope.getScale1();
                    px2Raw = px2Raw * oscilloscope.getScaleX() + oscilloscope.getTranslationX();
                    float px2=px2Raw;
                    float py1Raw= lastEvent.getY(0) * oscilloscope.getScale1();
                    py1Raw= py1Raw * oscilloscope.getScaleY() + oscilloscope.getTranslationY();
                    float py1=py1Raw;
                    float py2Raw=lastEvent.getY(1) * oscilloscope.getScale1();
                    py2Raw=py2Raw * oscilloscope.getScaleY() + oscilloscope.getTranslationY();
                    float py2=py2Raw;
                    float spanx = Math.abs(px1 - px2);
                    float spany = Math.abs(py1 - py2);
                    float focusX = (px1 + px2) / 2;
                    float focusY = (py1 + py2) / 2;
                    // Zoom applies only from the second two-finger move on, because the flags and
                    // start values are set further down on the first one.
                    if (panningHorizontal) {
                        zoomHorizontal(focusX, spanx / startSpanX);
                    }
                    if (panningVertical) {
                        zoomVertical(focusY, spany / startSpanY);
                    }
                    if (!panningHorizontal && !panningVertical) {
                        // A tracked pointer device forces one axis: vertical when zoom is locked,
                        // horizontal otherwise. For other input an axis is chosen when its span
                        // exceeds half the other span, so spans 300 and 200 select both axes.
                        if (pointerTracking && lastEvent.getDeviceId() == pointerDeviceId) {
                            if (activity.zoomLocked) {
                                panningHorizontal = false;
                                panningVertical = true;
                            } else {
                                panningHorizontal = true;
                                panningVertical = false;
                            }
                        } else {
                            panningHorizontal = Math.abs(spanx) > Math.abs(spany / 2);
                            panningVertical = Math.abs(spany) > Math.abs(spanx / 2);
                        }
                        startXUnitsPerPixel = oscilloscope.getXUnitsPerPixel();
                        startVerticalScale = oscilloscope.getVerticalScale();
                        startXOffset = oscilloscope.getXOffsetInUnits();
                        startVerticalOffset = oscilloscope.getVerticalOffsetInPixels();
                        startFocusX = focusX;
                        startFocusY = focusY;
                        startSpanX = spanx;
                        startSpanY = spany;
                    }
                    oscilloscope.invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                panningHorizontal=false;
                panningVertical=false;
                if(channelDragged){
                    channelDragged = false;
                    activity.gestureHelper.reset();
                    oscilloscope.scopeState.commit();
                    activity.refreshDisplay();
                }
                break;





        }

        // Returning true for every action keeps the rest of the gesture coming to this listener.
        return true;
    }




    /**
     * Scale becomes start scale times ratio. The start offset and the start focus distance from
     * the vertical origin are both rescaled by new/start scale, and the current focus distance is
     * then subtracted. Example: start scale 1, ratio 2, start offset 10, origin 100 and both foci
     * at 150 give vo 20, ysz 120 and offset 70.
     */
    public void zoomVertical(float focusY, float ratio) {
        float scale = startVerticalScale * ratio;
        oscilloscope.setVerticalScale(scale);
        float vo = startVerticalOffset;
        float originPixels = oscilloscope.getVerticalOriginInPixels();
        vo = oscilloscope.getVerticalScale() * vo / startVerticalScale;
        float ysz = (startFocusY - originPixels) * oscilloscope.getVerticalScale() / startVerticalScale + vo;
        oscilloscope.setVerticalOffsetInPixels((ysz) - (focusY - oscilloscope.getVerticalOriginInPixels()));
    }

    /**
     * The ratio is current span over start span, so doubling the finger spread halves units per
     * pixel. The new offset keeps the time that lay under the starting focus under the current
     * focus, using the left-edge formula from the press handling. In a reversed scope the time at
     * x is -offset + x * units; otherwise it is current time - offset - (width - x) * units.
     */
    public void zoomHorizontal(float focusX, float ratio) {

        double scale = startXUnitsPerPixel / ratio;
        oscilloscope.setXUnitsPerPixel(scale);
        if (oscilloscope.reversed) {
            oscilloscope.setXOffsetInUnits(startXOffset + focusX * oscilloscope.getXUnitsPerPixel() - startFocusX * startXUnitsPerPixel);
        } else {
            double offsett=startXOffset-(oscilloscope.getWidth()-focusX)*oscilloscope.getXUnitsPerPixel();
            oscilloscope.setXOffsetInUnits(offsett+(oscilloscope.getWidth()-startFocusX)*startXUnitsPerPixel);

        }


    }

    /**
     * Scaling is computed in onTouch from raw pointer positions; this listener only accepts the
     * gesture.
     */
    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {


        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return true;
        }
    }





    /**
     * Every callback reports the event as consumed. onDown also prints a separator line to
     * standard output.
     */
    public class GestureListener implements GestureDetector.OnGestureListener {
        @Override
        public void onShowPress(MotionEvent e) {

        }
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
        return true;
        }
        @Override
        public boolean onDown(MotionEvent e) {
            System.out.println("-------------------------------");
        return true;
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return true;
        }
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {


        }






    }

    public class DoubleTapListener implements GestureDetector.OnDoubleTapListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // While the overlay is visible or touch is locked, a tap only hides the overlay and
            // does nothing else.
            if (activity.overlayView.getVisibility() == View.VISIBLE || activity.isTouchLocked()) {
                activity.overlayView.setVisibility(View.INVISIBLE);
                activity.hideOverlay();

                return true;
            }
            // Left-edge time, computed as in the press handling.
            double offset = oscilloscope.reversed ? -oscilloscope.getXOffsetInUnits() : oscilloscope.getOscilloscopeBuffer().getCurrentTime() - oscilloscope.getXOffsetInUnits() - oscilloscope.getXUnitsPerPixel() * oscilloscope.getWidth();

            // A tap in the bottom strip moves both cursors to the tapped time. The menu opens only
            // when the scope is not recording.
            if (((e.getY() * oscilloscope.getScale1() > (oscilloscope.getHeight() - 1) / oscilloscope.getScale1() - 30 * oscilloscope.getScale1() / 2 - (float) 20 * activity.density)))
            {
                for (int i = 0; i < 2; i++) {

                    oscilloscope.setCursorPosition(i, ((double) (e.getX() * oscilloscope.getScale1())) * oscilloscope.getXUnitsPerPixel() + offset);

                }
                if (!oscilloscope.isRecording()) oscilloscope.getActivity().showMenu();

            }
            oscilloscope.invalidate();
            return true;
        }


        /**
         * Notified when a double-tap occurs.
         *
         * @param e The down motion event of the first tap of the double-tap.
         * @return true if the event is consumed, else false
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }


        /**
         * Notified when an event within a double-tap gesture occurs, including
         * the down, move, and up events.
         *
         * @param e The motion event that occurred during the double-tap gesture.
         * @return true if the event is consumed, else false
         */
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return true;
        }
    }

}
