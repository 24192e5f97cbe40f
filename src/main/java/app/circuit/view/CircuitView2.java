/*
 * Draws the editor's circuit parts on a scaled and shifted canvas, and turns touch, gesture,
 * mouse-wheel and fling input into panning, zooming, selection, dragging parts, toggling switches
 * and turning potentiometers. On each touch event the raw TouchListener runs first. On ACTION_DOWN
 * it picks the nearest emissive part under a small square around the finger, then passes the event
 * to the gesture and scale detectors, whose listeners act on that shared selection. Positions are
 * kept in circuit units: a screen point maps as screen / scale - offset, and onDraw applies the
 * inverse by scaling and then translating. Edits go through the editor from getCircuit, which
 * takes an undo snapshot before changing anything and stores changed parts with replacePart.
 */
package app.circuit.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;
import app.tasks.TextUtil;
import app.drawing.layout.CircuitDrawable;
import app.drawing.layout.PcbLayer;
import app.circuit.editor.CircuitEditor;
import app.circuit.editor.CircuitState;
import circuit.element.PotentiometerModel;
import circuit.element.SwitchElement;
import app.circuit.parts.CircuitElement;
import app.circuit.parts.ColoredComponent;
import app.circuit.parts.ElementInterface;
import app.circuit.parts.Potentiometer;
import app.circuit.parts.PushbuttonSwitch;
import app.circuit.parts.SwitchComponent;
import app.util.PaintUtil;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CircuitView2 extends View {
    public static final int ZERO;
    /**
     * Screen pixels per circuit unit. It starts at density * 0.4, and zoomAt keeps it between
     * density * 0.025 and density * 12.5; setScale itself does not clamp.
     */
    public float scale;
    /**
     * Translation in circuit units applied after scaling, so a circuit point p appears on screen
     * at (p + offset) * scale.
     */
    public float offsetY, offsetX;

    public ScaleGestureDetector scaleDetector;
    /**
     * A clone of the part picked on the latest ACTION_DOWN, or null when the touch hit nothing;
     * the tap, double-tap and scroll handlers all act on it.
     */
    public ElementInterface selectedElement;
    public boolean selectingRegion;
    /**
     * The rubber-band rectangle in circuit units, rebuilt on each scroll while selectingRegion is
     * set and cleared on ACTION_UP.
     */
    public RectF selectionRect;
    /**
     * Set while a potentiometer wiper is being turned, so that ACTION_UP stops the simulation once
     * at release.
     */
    public boolean rotating;
    /**
     * The offsets at ACTION_DOWN; onFling restores them so the scroll made during a swipe is
     * undone.
     */
    public float panStartY, panStartX;
    /**
     * Updated only after the detectors have handled the event, so inside onScroll these still hold
     * the previous event's raw position.
     */
    public float lastRawX, lastRawY;
    /**
     * Set when a second pointer goes down and cleared in onDown; while it is set, scrolling skips
     * potentiometer turning and part dragging and falls through to panning.
     */
    public boolean multiTouch;
    public FullscreenActivity activity;
    public PointF touchPoint;
    public GestureDetectorCompat gestureDetector;
    /**
     * The parts moved by a drag. It is reset to empty on every ACTION_DOWN and filled only in
     * layout edit mode when the touch lands on an already selected part.
     */
    public Set<ElementInterface> selectedSet;
    /**
     * Set in onSizeChanged and used to bound panning.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Limits each gesture to one undo snapshot; it is reset on ACTION_DOWN and set by the first
     * wiper turn or part move.
     */
    public boolean snapshotTaken;

    static {
        ZERO = 0;
    }

	public CircuitView2(FullscreenActivity activity) {
		super(activity);
		this.activity = activity;
		offsetX = 0f;
		offsetY = 0f;
        selectedSet = new HashSet<ElementInterface>();

        // The view is made focusable and requests focus so that key events reach onKeyUp.
        setFocusable(true);
		requestFocus();
		setFocusableInTouchMode(true);
		setOnTouchListener(new TouchListener());
        gestureDetector = new GestureDetectorCompat(activity, new GestureListener());
        GestureDetectorCompat detectorImpl = gestureDetector;
        // Attaching the double-tap listener to the same detector means onSingleTapConfirmed fires
        // only once a second tap can no longer come.
        detectorImpl.setOnDoubleTapListener(new TapListener());
        scaleDetector = new ScaleGestureDetector(activity, new ScaleListener());
        // Initial zoom: 0.4 circuit units map to one dp, so at density 2 one unit is 0.8 pixels.
        setScale(activity.density*0.4f);
	}

    /**
     * Handles confirmed single taps and double taps, using the part that TouchListener picked on
     * ACTION_DOWN.
     */
    public class TapListener implements GestureDetector.OnDoubleTapListener{
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Outside layout edit mode, a pushbutton is pressed and released in onTouch, so a tap
            // on one changes nothing here.
            if (!(isInEditMode() && SimulatorService.instance.isLayoutMode()) && selectedElement instanceof PushbuttonSwitch){
                return true;
            }
            // Tapping a toggle switch records an undo snapshot, then sets the switched flag to the
            // opposite of the model's current state. It then stops the simulation, rebuilds the
            // shape and stores the part back.
            if ((!isInEditMode() || !SimulatorService.instance.isLayoutMode()) && selectedElement instanceof SwitchComponent){
                activity.simulatorService.editor.pushUndo();
                selectedElement.setOptionFlag(SwitchElement.isSwitchedProperty, !((SwitchElement)selectedElement.getNode()).switchedState.enabled);
                activity.simulatorService.editor.stopSimulation();
                selectedElement.invalidateShape();
                selectedElement.updateShape();
                getCircuit().replacePart(selectedElement, selectedElement);
            } else {
                // The instanceof test only rules out null. With the properties panel open, a tap
                // on a part hides the panel and opens the part editor.
                if (activity.propertiesPanel.getVisibility() == VISIBLE && selectedElement instanceof ElementInterface) {
                    activity.propertiesPanel.setVisibility(INVISIBLE);
                    ElementInterface selectedCopy = (ElementInterface) selectedElement.clone();
                    // The editor gets the whole selection when the tapped part is in it and all
                    // selected parts share a type; otherwise it gets only this part.
                    if (getCircuit().getSelectedPartCopies().contains(selectedElement) && getCircuit().allSameType())
                        activity.showPartEditor(getCircuit().getSelectedPartCopies(), selectedCopy);
                    else {
                        // A single part goes in as a one-element set holding a clone, with a
                        // further clone of that clone as the second argument.
                        activity.showPartEditor(Collections.singleton(selectedCopy), (ElementInterface) selectedCopy.clone());
                    }
                    return true;
                }
                // With the panel open and no part under the finger, the tap only closes the panel.
                if (activity.propertiesPanel.getVisibility() == VISIBLE) {
                    activity.propertiesPanel.setVisibility(INVISIBLE);
                    return true;
                }
                // When the bars are hidden, a tap brings both back and leaves the selection alone.
                if (activity.topBar.getVisibility() == INVISIBLE) {
                    activity.topBar.setVisibility(VISIBLE);
                    activity.bottomBar.setVisibility(VISIBLE);
                    return true;
                }
                // Otherwise the tap toggles the tapped part in or out of the selection, and a tap
                // on empty space clears the selection; each case takes an undo snapshot first.
                if (selectedElement != null) {
                        activity.simulatorService.editor.pushUndo();
                    if (activity.simulatorService.editor.getSelectedParts().contains(selectedElement)) {

                        activity.simulatorService.editor.deselectPart(selectedElement);
                    } else {
                        activity.simulatorService.editor.selectPart(selectedElement);
                    }
                } else {
                        activity.simulatorService.editor.pushUndo();
                    activity.simulatorService.editor.clearSelection();
                }
            }
            invalidate();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap on empty space or on a pushbutton is consumed without opening the
            // editor.
            if (selectedElement == null || selectedElement instanceof PushbuttonSwitch)
                return true;
            // Uses the same rule as a single tap for whether the editor gets the whole selection
            // or just this part.
            ElementInterface selectedCopy = (ElementInterface) selectedElement.clone();
            if (getCircuit().getSelectedPartCopies().contains(selectedElement) && getCircuit().allSameType())
                activity.showPartEditor(getCircuit().getSelectedPartCopies(), selectedCopy);
            else {
                activity.showPartEditor(Collections.singleton(selectedCopy), (ElementInterface) selectedCopy.clone());
            }
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return true;
        }
    }

    /**
     * Runs before the detectors, so their listeners see the part picked for the current gesture.
     */
    public class TouchListener implements OnTouchListener {

		@Override
		public boolean onTouch(View view, MotionEvent e) {
			final float x = e.getX();
			final float y = e.getY();
            // Example: at scale 2 with offsetX 10, a touch at x = 100 maps to 100 / 2 - 10 = 40.
            touchPoint = new PointF(((x / getScale()) - offsetX), ((y / getScale()) - offsetY));
            // A square 60 circuit units wide around the touch; on screen it is 60 * scale pixels
            // wide, so it shrinks as the user zooms out.
            RectF touchRect =new RectF(touchPoint.x-30f,touchPoint.y-30f,touchPoint.x+30f,touchPoint.y+30f);
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                panStartX = offsetX;
                panStartY = offsetY;
                // A new empty set means a plain touch never drags anything.
                selectedSet = new HashSet<ElementInterface>();
                if (isInEditMode() && SimulatorService.instance.isLayoutMode())
                    for (ElementInterface elementSelected : activity.simulatorService.editor.getSelectedPartCopies())
                        if (elementSelected.isEmissive()) {
                            RectF test = elementSelected.getHitBounds();
                            if (RectF.intersects(touchRect, test)) {
                                // Touching any selected part takes the whole selected set, so the
                                // selection moves as a group.
                                selectedSet = getCircuit().getSelectedPartCopies();
                                break;
                            }

                        }
            }
            if (e.getAction() == MotionEvent.ACTION_DOWN){
                // pick the element whose hit bounds lie closest to the touch point
                float closestDistance = Float.MAX_VALUE;
                selectedElement = null;
                for (int i = 0; i < activity.simulatorService.circuit.getLayerCount(); i++) {
                    Iterator iterator = PaintUtil.layerIterator(activity.simulatorService.circuit, i);
                    while (iterator.hasNext()) {
                        ElementInterface joe = (ElementInterface) iterator.next();
                        if (!joe.isEmissive())
                            continue;
                        if (RectF.intersects(touchRect, joe.getHitBounds())){
                            RectF hitRect = joe.getHitBounds();
                            // These are the per-axis gaps from the touch point to the rectangle,
                            // zero when the point is inside. For a rectangle spanning 50 to 70 and
                            // x = 40, dx = max(10, -30, 0) = 10.
                            float dx = Math.max(Math.max(hitRect.left - touchPoint.x, touchPoint.x - hitRect.right), 0);
                            float dy = Math.max(Math.max(hitRect.top - touchPoint.y, touchPoint.y - hitRect.bottom), 0);
                            float distance = dy * dy + dx * dx;
                            // The comparison uses squared distance, and the strict less-than keeps
                            // the earlier part, in layer order, when two parts tie.
                            if (distance < closestDistance) {
                                closestDistance = distance;
                                // A clone is kept, so changes reach the circuit only through
                                // replacePart.
                                selectedElement = (ElementInterface) joe.clone();
                            }

                        }
                    }
                }
            }
            gestureDetector.onTouchEvent(e);
            scaleDetector.onTouchEvent(e);
            // Recorded after the detectors run; this is why onScroll sees the previous event's raw
            // position here.
            lastRawX = e.getRawX();
            lastRawY = e.getRawY();
            if (e.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                multiTouch = true;
            }
            // Because getAction is unmasked, only the first pointer going down and the last
            // pointer going up match these cases.
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    snapshotTaken = false;
                    // Outside layout edit mode, putting a finger on a pushbutton closes it
                    // straight away.
                    if (!isInEditMode() || !SimulatorService.instance.isLayoutMode())
                    if (selectedElement instanceof PushbuttonSwitch){
                        PushbuttonSwitch p = (PushbuttonSwitch)selectedElement;
                        p.setOptionFlag(SwitchElement.isSwitchedProperty, true);
                        p.dirty = true;
                        p.updateShape();
                        getCircuit().replacePart(p, p);
                        invalidate();
                    }
                    // Long-press detection is turned off at the start of each gesture.
                    gestureDetector.setIsLongpressEnabled(false);
                    break;
                case MotionEvent.ACTION_UP:
                    selectingRegion = false;
                    if(selectionRect != null){
                        selectionRect = null;
                        invalidate();
                    }
                    // After a wiper turn, the simulation is stopped once at release rather than on
                    // every scroll step.
                    if (rotating) {
                        activity.simulatorService.editor.stopSimulation();
                        rotating = false;
                    }

                    // On release, every closed pushbutton on every layer is opened, not only the
                    // one under the finger.
                    if (!isInEditMode() || !SimulatorService.instance.isLayoutMode())
                        for (int i = 0; i < activity.simulatorService.circuit.getLayerCount(); i++) {
                            Iterator iterator = PaintUtil.layerIterator(SimulatorService.instance.circuit, i);
                            while (iterator.hasNext()) {
                                ElementInterface element = (ElementInterface) iterator.next();
                                if (element instanceof PushbuttonSwitch) {
                                    PushbuttonSwitch p = (PushbuttonSwitch) element;
                                    if (p.isClosed()) {
                                        p.setOptionFlag(SwitchElement.isSwitchedProperty, false);
                                        p.dirty = true;
                                        p.updateShape();
                                        getCircuit().replacePart(p, p);
                                    }
                                }
                            }
                            invalidate();
                        }
                        break;

            }
			return true;
		}
	}
    public class GestureListener implements GestureDetector.OnGestureListener {


        @Override
        public boolean onDown(MotionEvent e) {
            System.nanoTime();
            // Each new gesture starts as single-touch until ACTION_POINTER_DOWN sets multiTouch.
            multiTouch = false;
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
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            System.nanoTime();
            // e1 is the gesture's down event, so these two points span the whole drag so far, in
            // circuit units.
            PointF previousPixel = new PointF(((e1.getX() / getScale()) - offsetX), ((e1.getY() / getScale()) - offsetY));
            PointF currentPixel = new PointF(((e2.getX() / getScale()) - offsetX), ((e2.getY() / getScale()) - offsetY));
            // distanceX is the previous screen x minus the current one for this step only;
            // dividing by scale turns it into circuit units.
            float newOffsetX = distanceX / getScale();
            float newOffsetY = distanceY / getScale();
            if(selectingRegion){
                float xStart = previousPixel.x;
                float xEnd = currentPixel.x;
                float yStart = previousPixel.y;
                float yEnd = currentPixel.y;
                // The corners are swapped where needed so that left is at most right and top at
                // most bottom, whichever way the user drags.
                if(!(yStart < yEnd)){
                    yStart = currentPixel.y;
                    yEnd = previousPixel.y;
                }
                if(!(xStart < xEnd)){
                    xStart = currentPixel.x;
                    xEnd = previousPixel.x;
                }

                selectionRect = new RectF(xStart,yStart,xEnd,yEnd);

                // The selection is rebuilt from scratch on every step, so parts the shrinking
                // rectangle no longer touches drop out.
                getCircuit().clearSelection();
                for (int i = 0; i < getCircuit().getCircuit().getLayerCount(); i++)
                    for (ElementInterface elm : getCircuit().getCircuit().getPartMap(i).values()) {
                        if (!elm.isEmissive())
                            continue;
                        if (RectF.intersects(selectionRect, elm.getHitBounds()))
                            getCircuit().selectPart(elm);
                    }
                invalidate();

            } else if (!multiTouch && selectedSet.isEmpty() && selectedElement instanceof Potentiometer) {
                PointF previousTouch = new PointF(e1.getRawX(), e1.getRawY());
                PointF currentTouch = new PointF(e2.getRawX(), e2.getRawY());
                // This holds the movement since the previous event, in raw pixels.
                float previousX = e2.getRawX() - lastRawX;
                float previousY = e2.getRawY() - lastRawY;
                CircuitElement elm = (Potentiometer) selectedElement;
                PotentiometerModel pot = (PotentiometerModel) elm.elementData;
                float deltaX = currentTouch.x - previousTouch.x;
                float deltaY = currentTouch.y - previousTouch.y;
                // The second vector is the last step plus the whole down-to-current vector, and
                // the wiper follows the angle between it and the down-to-current vector.
                previousTouch.x = previousX + deltaX;
                previousTouch.y = previousY + deltaY;
                double currentDistance = Math.sqrt(deltaY * deltaY + deltaX * deltaX);
                double previousDistance = Math.sqrt(previousTouch.y * previousTouch.y + previousTouch.x * previousTouch.x);
                // Both vectors must be at least 30 dp long so that angles taken close to the start
                // point do not jump.
                if (currentDistance >= activity.density * 30.0f &&
                        previousDistance >= activity.density * 30.0f) if (selectedSet.isEmpty()) {
                    double angleCurrent = Math.atan2(deltaY, deltaX) * 180 / Math.PI;
                    double anglePrevious = Math.atan2(previousTouch.y, previousTouch.x) * 180 / Math.PI;
                    if (!snapshotTaken) {
                        activity.simulatorService.editor.pushUndo();
                        snapshotTaken = true;
                    }
                    // The difference is wrapped into the range -180 to 180, so 350 becomes -10.
                    double angleDelta = anglePrevious - angleCurrent;
                    if (angleDelta > 180.0f) {
                        angleDelta -= 360.0f;
                    } else {
                        if (angleDelta < -180.0F) {
                            angleDelta += 360.0f;
                        }
                    }
                    // 300 degrees of turn span the full 0 to 100 wiper range: with the wiper at
                    // 50, a 30-degree difference gives 50 + 10 = 60, and the result is then
                    // clamped to 0..100.
                    angleDelta = pot.wiperPosition.numericValue + ((1.0d * angleDelta) * 100 / 300d);
                    if (angleDelta > 100.0f) {
                        angleDelta = 100.0f;
                    } else {
                        if (angleDelta < 0) {
                            angleDelta = 0.0f;
                        }
                    }

                    elm.setDoubleProperty(PotentiometerModel.wiperProperty, angleDelta);
                    rotating = true;
                    selectedElement.invalidateShape();
                    selectedElement.updateShape();
                    getCircuit().replacePart(selectedElement, selectedElement);
                    invalidate();
                }
            } else if (!multiTouch && !selectedSet.isEmpty()) {
                // Dragging snaps to a 20-unit grid; the check asserts that the rounded value is
                // exactly 20.
                int gridmask = Math.round(20.0f);
                TextUtil.check(gridmask == 20.0f);
                // Math.round returns an int, so the integer division drops the remainder toward
                // zero: a drag of 47 gives 40, and -47 gives -40.
                float dx = Math.round(currentPixel.x - previousPixel.x) / gridmask * gridmask;
                float dy = Math.round(currentPixel.y - previousPixel.y) / gridmask * gridmask;
                // Adding newOffset undoes this step, so dh and dv are the snapped totals at the
                // previous event.
                float dh = Math.round(currentPixel.x + newOffsetX - previousPixel.x) / gridmask * gridmask;
                float dv = Math.round(currentPixel.y + newOffsetY - previousPixel.y) / gridmask * gridmask;
                // What is left is the grid distance crossed by this event alone. Going from a
                // total of 38 (snapped to 20) to 41 (snapped to 40) gives 20, and nothing moves
                // until a grid line is crossed.
                dx = dx - dh;
                dy = dy - dv;
                if (dx != 0 || dy != 0) {
                    for (ElementInterface selected : selectedSet) {
                        if (!snapshotTaken) {
                            getCircuit().pushUndo();
                            snapshotTaken = true;
                        }
                        PointF currentPos = new PointF(selected.getCenter().x, selected.getCenter().y);
                        // Parts move by a quarter of the grid step, so each 20-unit crossing
                        // shifts them 5 units.
                        currentPos.x = dx / 4 + currentPos.x;
                        currentPos.y = dy / 4 + currentPos.y;
                        selected.setPosition(currentPos);
                        selected.updateShape();
                        getCircuit().replacePart(selected, selected);
                        invalidate();
                    }
                }
            } else {
                // A finger moving right gives a negative distanceX, which raises the offset and
                // moves the drawing right with the finger.
                offsetX -= newOffsetX;
                offsetY -= newOffsetY;
                // Keeps the circuit origin at least 25 circuit units inside the right and bottom
                // edges: its screen position, offset * scale, stays at or below size - 25 * scale.
                if (offsetX > viewWidth / getScale() - 25.0f)
                    offsetX = viewWidth / getScale() - 25.0f;
                if (offsetY > viewHeight / getScale() - 25.0f)
                    offsetY = viewHeight / getScale() - 25.0f;
                // The lower bound depends on the parts' extent: a findWidth of 30 gives (5 - 30) *
                // 20 = -500.
                if (offsetX < (5.0f - CircuitState.findWidth(getCircuit().getPagePartValues())) * 5.0f * 4.0f)
                    offsetX = (5.0f - CircuitState.findWidth(getCircuit().getPagePartValues())) * 5.0f * 4.0f;
                if (offsetY < (5.0f - CircuitState.findHeight(getCircuit().getPagePartValues())) * 5.0f * 4.0f)
                    offsetY = (5.0f - CircuitState.findHeight(getCircuit().getPagePartValues())) * 5.0f * 4.0f;

            }
            invalidate();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            ((FullscreenActivity) getContext()).onCanvasLongPress();
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling counts only if it is faster than 1000 dp per second and longer than 200 dp
            // horizontally, and more horizontal than vertical.
            if (Math.abs(velocityX) / activity.density > 1000f &&
                    Math.abs(e1.getRawX() - e2.getRawX()) / activity.density > 200f &&
                    Math.abs(velocityX) > Math.abs(velocityY)) {
                // The pan from ACTION_DOWN is restored, so a swipe never leaves the view scrolled;
                // only a leftward fling (negative velocity) also moves to the next screen and
                // redraws both canvases.
                offsetX = panStartX;
                offsetY = panStartY;
                if (velocityX < 0) {
                    activity.showNextScreen();
                    activity.primaryCanvas.invalidate();
                    activity.secondaryCanvas.invalidate();
                }
            }
            return true;
        }

     }

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoomAt(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
            return true;
        }
    }

    /**
     * Zooms about a focus point while keeping the circuit point under it fixed. The scale is
     * clamped before the new offset is worked out, so the offset always matches the scale actually
     * used.
     */
    public final void zoomAt(float focusX, float focusY, float scaleFactor) {
        float oldScale = getScale();
        setScale(getScale() * scaleFactor);

        if (getScale() < (activity.density * 0.025f))
            setScale(activity.density * 0.025f);
        else if (getScale() > (activity.density * 12.5f))
            setScale(activity.density * 12.5f);

        // From 2 to 4 with focus 100 and offset 0, the offset becomes 25 - 50 = -25; the point
        // under the focus stays 100 / 2 - 0 = 100 / 4 + 25 = 50.
        offsetX = focusX / getScale() - focusX / oldScale + offsetX;
        offsetY = focusY / getScale() - focusY / oldScale + offsetY;

        invalidate();
    }

    /**
     * Returns the editor rather than the circuit; editing calls and selection queries go through
     * it.
     */
    public CircuitEditor getCircuit() {
        return activity.simulatorService.editor;

    }

    /**
     * Arms rubber-band selection for the following scroll events; ACTION_UP clears it.
     */
    public void setSelectingRegion(boolean bool) {
        selectingRegion = bool;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    public RectF getRegionSelectingRectangle(){ return selectionRect; }




    /**
     * Returns the service's editMode flag; every mode check in this view pairs it with
     * isLayoutMode.
     */
    @Override
    public boolean isInEditMode() {
        return SimulatorService.instance.editMode;
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.save();
        // Scaling comes before translating, so offsets are in circuit units and everything is
        // drawn in circuit coordinates.
        canvas.scale(getScale(), getScale());
        canvas.translate(offsetX, offsetY);
        // The selection rectangle is drawn before the parts, so parts paint over it.
        if (selectionRect != null) {
            Paint regionPaint = new Paint();
            regionPaint.setColor(Color.YELLOW);
            regionPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(selectionRect, regionPaint);
        }
        Paint paint;
        // Every part is drawn for the front panel layer.
        PcbLayer pcbLayer = PcbLayer.FRONT_PANEL_LAYER;
        System.nanoTime();
        // A yellow stroke copy of the base paint, used to outline the hit bounds of selected
        // parts.
        paint = new Paint(FullscreenActivity.instance.circuitView.getPaint());
        paint.setColor(Color.YELLOW);
        paint.setStyle(Paint.Style.STROKE);
        CircuitEditor circuitEditor = activity.simulatorService.editor;

        {
            Paint gridPaint = new Paint(FullscreenActivity.instance.circuitView.getPaint());
            gridPaint.setAntiAlias(true);
            gridPaint.setStyle(Paint.Style.STROKE);
            gridPaint.setColor(Color.DKGRAY);
            // The grid is drawn only in layout edit mode.
            if (isInEditMode() && SimulatorService.instance.isLayoutMode())
                CircuitDrawable.drawGrid(canvas, gridPaint, getScale(), null, activity.density);
        }

        {
            for (int k = 0; k < circuitEditor.getPageCount(); k++) {

                for (final ElementInterface circuitElement : circuitEditor.getCircuit().getPartMap(k).values()) {

                    if (circuitElement.isEmissive()) {
                        // Each part's shape is rebuilt on every frame before it is drawn.
                        circuitElement.updateShape();
                        boolean selected = circuitEditor.getSelectedParts().contains(circuitElement);
                        // Selected parts are drawn green, a ColoredComponent uses its own resolved
                        // color, and any other part uses the base paint color; the stroke width is
                        // the same in every case.
                        circuitElement.drawElement(canvas, pcbLayer,
                                selected ? Color.GREEN : circuitElement instanceof ColoredComponent ? ((ColoredComponent) circuitElement).resolve(activity) : FullscreenActivity.instance.circuitView.getPaint().getColor() , selected ? FullscreenActivity.instance.circuitView.getPaint().getStrokeWidth() : FullscreenActivity.instance.circuitView.getPaint().getStrokeWidth(), false);
                        if (selected)
                            canvas.drawRect(circuitElement.getHitBounds(), paint);
                    }

                }

            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Consumes every key release.
        return true;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Mouse-wheel zoom about the cursor. Using exp means one notch up (1.0) scales by about
        // 1.105 and one notch down by about 0.905, so up then down returns to the same scale
        // unless a limit was hit.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
            if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                float scrollY = event.getAxisValue(MotionEvent.AXIS_VSCROLL);

                float scaleFactor = (float) Math.exp(scrollY / 10f);

                zoomAt(event.getX(), event.getY(), scaleFactor);

                return true;
            }
        }


        return super.onGenericMotionEvent(event);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The size is kept for the pan limits in onScroll.
        viewWidth = w;
        viewHeight = h;
        invalidate();
    }

    }
