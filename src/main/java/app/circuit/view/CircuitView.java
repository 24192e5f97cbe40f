/*
 * Draws the current page of the circuit held by the simulator service, and turns touch,
 * mouse-wheel and gesture input into editing and simulation actions on it. Pan and zoom are kept
 * in the service's channelLayout and read through the overridden translation and scale accessors,
 * so onDraw and screenToWorld use the same mapping: world = screen / scale - translation.
 * TouchListener sees each event first, records touchPoint and the nearest part, then feeds the
 * event to a GestureDetector (GestureListener, TapListener) and a ScaleGestureDetector
 * (ScaleListener). Those listeners share per-gesture fields such as nearestTouchedPart,
 * selectedParts, moved, multiTouch and editStarted. Most edits push an undo state on the
 * CircuitEditor, replace or re-save parts and nets, stop the simulation and call refreshView,
 * which hands a routing problem to a background RouteWorker thread.
 */
package app.circuit.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import app.tasks.LogBuffer;
import app.tasks.TextUtil;

import app.automaton.CircuitElement;
import app.automaton.CircuitSolver;
import app.automaton.Element2;
import app.automaton.NetworkPort;
import app.automaton.SimulationError;

import app.circuit.editor.CircuitEditor;
import app.circuit.editor.CircuitState;
import app.circuit.editor.Pin;

import circuit.element.Switchable;
import circuit.element.ElementProperty;
import circuit.element.ModelElement;
import circuit.element.NetElement;
import circuit.element.Part;
import circuit.element.PotentiometerModel;
import circuit.element.ScopeElement;
import circuit.element.SheetSettings;
import circuit.element.SpiceSimulation;
import circuit.element.SubcircuitElement;
import circuit.element.SwitchElement;

import app.drawing.layout.CircuitDrawable;
import app.drawing.layout.DrawState;
import app.drawing.layout.RouteWorker;
import app.drawing.layout.WireRouteTask;
import app.drawing.layout.WireTracer;

import app.circuit.parts.AbstractSimulatedPart;
import app.circuit.parts.AbstractSwitch;
import app.circuit.parts.ActivityIntResolver;
import app.circuit.parts.ElementInterface;
import app.circuit.parts.FrameSymbol;
import app.circuit.parts.Labeled;
import app.circuit.parts.NetNameSymbol;
import app.circuit.parts.Potentiometer;
import app.circuit.parts.PushbuttonSwitch;
import app.circuit.parts.ScopeProbe;
import app.circuit.parts.SwitchComponent;
import app.circuit.parts.TextLabel;

import app.util.PreconditionUtils;


import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Shows the circuit and handles the editing gestures on it.
 * </p>
 */

public class CircuitView extends View {

    /**
     * Default scale per unit of display density, used by the constructor when no scale has been
     * stored yet; at density 2 the starting scale is 0.8.
     */
    private static final float HOME_INDEX = 0.4f;

    /**
     * Shared sans-serif typeface set on the base paint in the constructor.
     */
    public static final Typeface sansTypeface = Typeface.SANS_SERIF;

    /**
     * Squared click radius.
     */
    private static final float CLICK_RADIUS_SQ = 900;

    /**
     * Host activity; nearly every method reaches the simulator service, the editor, the overlay
     * and secondary views, the rulers and the toolbar through it.
     */
    public FullscreenActivity activity;

    /**
     * Base paint whose colour and stroke are set by setColorScheme; onDraw and startRouting pass
     * copies of it, so changes made to those copies leave this one untouched.
     */
    public Paint paint = new Paint();

    /**
     * Holds the worker thread that startRouting starts when no routing problem is pending.
     */
    public RouteWorker routerThread;

    /**
     * Set in onSizeChanged; onScroll uses these pixel sizes to cap how far the view can be panned.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * World coordinates of the latest touch event, updated on every event in TouchListener; onDraw
     * builds a 60 by 60 world-unit rectangle around it for DrawState.
     */
    public PointF localTouchPoint = new PointF();
    /**
     * Receives every event passed on by TouchListener; its long press is turned on only for a
     * non-mouse touch that starts away from any part.
     */
    public GestureDetectorCompat gestureDetector;
    public ScaleGestureDetector scaleDetector;

    /**
     * World point of the latest event, set at the top of TouchListener.onTouch; alignSelection,
     * commitMove and duplicateSelection derive their grid offset from it, so they rely on a touch
     * having set it.
     */
    public PointF touchPoint;
    /**
     * Raw screen position of the previous event: onTouch writes these after the detectors have
     * run, so inside onScroll they still hold the prior event's position, which the knob-turning
     * code uses as the last step's start.
     */
    public float lastRawX;
    public float lastRawY;
    /**
     * Pan offset saved at ACTION_DOWN; onFling writes it back so the scrolling done during a
     * page-changing swipe does not persist.
     */
    public float savedTranslationX;
    public float savedTranslationY;
    /**
     * Set when a second pointer goes down and cleared in onDown; while true, onScroll neither
     * turns a knob nor drags parts.
     */
    public boolean multiTouch;
    /**
     * Set by any ACTION_MOVE and cleared in onDown; a two-finger touch that ends without moving
     * opens the context menu at ACTION_UP.
     */
    public boolean moved;
    /**
     * Keeps one undo state per gesture: the first knob step or drag step pushes undo and sets
     * this, and onDown clears it for the next gesture.
     */
    public boolean editStarted;
    /**
     * Clone of the part nearest the touch, found at ACTION_DOWN, or null; the pushbutton,
     * potentiometer, context-menu, fling and commitMove paths all branch on it.
     */
    public ElementInterface nearestTouchedPart;
    /**
     * Set in onDown to an empty list, or to the editor's selected copies when the gesture starts
     * on a selected part; a non-empty list makes onScroll drag instead of pan and makes ACTION_UP
     * stop the simulation.
     */
    public Collection<ElementInterface> selectedParts;
    /**
     * When true, onScroll builds a rubber-band rectangle and reselects the parts inside it;
     * ACTION_UP always clears it.
     */
    public boolean selectingRegion;
    /**
     * World rectangle of the current rubber band, or null when none is shown; the overlay reads it
     * through getRegionSelectingRectangle.
     */
    public RectF selectingRectangle;
    /**
     * Part chosen for placing; the next single tap on an empty spot saves it, and most other taps
     * and the context menu clear it.
     */
    public ElementInterface partToAdd;
    /**
     * Mirrors the colour last passed to setBackgroundColor so getBackgroundColor can return it.
     */
    public int backgroundColor;
    /**
     * Highlight colour picked by setColorScheme from the activity's day or night value.
     */
    public int highlightColor;
    public ColorScheme colorScheme;
    /**
     * Set when a knob turn writes a new wiper position; ACTION_UP then stops the simulation once
     * and clears it.
     */
    public boolean dirty;
    /** Set by ViewSizeListener when the user has resized the view. */
    public boolean firstDraw;

    /**
     * Sets up the paint, the touch listener and both gesture detectors, then restores the scale
     * from the service's layout; a stored width of zero means no scale has been saved, so
     * HOME_INDEX times density is used.
     */
    public CircuitView(FullscreenActivity activity) {
        super(activity);

        Bitmap segmentsImage = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Handler h = new Handler(Looper.getMainLooper());

        // Must be assigned before the invalidate call below, because the overridden invalidate
        // also reaches activity.overlayView.
        this.activity = activity;
        routerThread = new RouteWorker(activity);

        paint.setTypeface(sansTypeface);
        paint.setTextSize(28);
        paint.setStrokeWidth(4);

        invalidate();

        // The touch listener receives raw events first and forwards each one to both detectors
        // itself.
        setOnTouchListener(new TouchListener());
        gestureDetector = new GestureDetectorCompat(activity, new GestureListener());
        gestureDetector.setOnDoubleTapListener(new TapListener());
        scaleDetector = new ScaleGestureDetector(activity, new ScaleListener());

        // A width of zero here is the marker for no saved scale; any other value is reused so zoom
        // survives a new view.
        float scale = SimulatorService.instance.channelLayout.width;
        if (scale == 0) {
            scale = HOME_INDEX * activity.density;
        }
        setScale(scale);
    }

    /**
     * Pan and scale live in the service's channelLayout, not in the View's own translation. A new view
     * therefore reads the scale saved there in its constructor.
     */
    @Override
    public float getTranslationX() {
        // The offset is in world units and applied after scaling in onDraw, so a world x appears
        // at screen (x + originX) * scale; the Y accessors below work the same way.
        return getViewStore().originX;
    }

    @Override
    public void setTranslationX(float translationX) {
        getViewStore().originX = translationX;
    }

    @Override
    public float getTranslationY() {
        return getViewStore().originY;
    }

    @Override
    public void setTranslationY(float translationY) {
        getViewStore().originY = translationY;
    }

    /**
     * Pixels per world unit, stored in the layout's width field; setScale applies no limits,
     * zoomAt clamps.
     */
    public float getScale() {
        return getViewStore().width;
    }

    public void setScale(float scale) {
        getViewStore().width = scale;
    }

    /**
     * Reports the service's edit mode instead of the layout-editor preview flag; throughout the
     * listeners a touch operates switches and knobs unless the view is both in edit mode and the
     * simulator is stopped.
     */
    @Override
    public boolean isInEditMode() {
        return activity.simulatorService.editMode;
    }

    /**
     * Returns the editor, not the circuit itself; the circuit state is reached through
     * getCircuit().getCircuit().
     */
    private CircuitEditor getCircuit() {
        return activity.simulatorService.editor;
    }

    private SimulatorService getSimulatorService() {
        return activity.simulatorService;
    }

    /**
     * Records the colour before passing it on so the getter can report it.
     */
    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        super.setBackgroundColor(color);
    }

    public RectF getRegionSelectingRectangle() {
        return selectingRectangle;
    }

    /**
     * Selects the paint colour, background and highlight applied by setColorScheme.
     */
    public enum ColorScheme {
        NIGHT,
        DAY
    }

    public RouteWorker getRouterThread() {
        return routerThread;
    }

    public void setHasFocus(boolean hasFocus) {

    }

    /**
     * Also redraws the overlay view so it stays in step with the schematic.
     */
    @Override
    public void postInvalidate() {
        super.postInvalidate();
        activity.overlayView.postInvalidate();
    }

    /**
     * Every redraw of this view also redraws the overlay, which is why the constructor sets
     * activity before its first invalidate.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        activity.overlayView.invalidate();
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public Paint getPaint() {
        return paint;
    }

    public ColorScheme getColorScheme() {
        return colorScheme;
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public ElementInterface getPartToAdd() {
        return partToAdd;
    }

    public void setOnTouchNearestTouchedPart(ElementInterface nearestTouchedPart) {
        this.nearestTouchedPart = nearestTouchedPart;
    }

    public void setSelectingRegion(boolean selectingRegion) {
        this.selectingRegion = selectingRegion;
    }

    public void setPartToAdd(ElementInterface partToAdd) {
        this.partToAdd = partToAdd;
    }

    public ElementInterface getOnTouchNearestTouchedPart() {
        return nearestTouchedPart;
    }

    /**
     * Pan and zoom are read from and written to the service's channelLayout, so a new CircuitView
     * on the same service starts from the saved values.
     */
    public ChannelLayout getViewStore() {
        return activity.simulatorService.channelLayout;
    }

    /**
     * DAY draws black on the day background, NIGHT white on the night background; both set stroke
     * width 4 and pick the matching highlight colour.
     */
    public void setColorScheme(ColorScheme colorScheme) {
        this.colorScheme = colorScheme;

        switch (colorScheme) {
        case DAY:
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(4);
            setBackgroundColor(activity.dayBackgroundColor);
            highlightColor = activity.dayHighlightColor;
            break;
        case NIGHT:
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(4);
            setBackgroundColor(activity.nightBackgroundColor);
            highlightColor = activity.nightHighlightColor;
            break;
        default:
            // Reached only by a value outside the two handled cases.
            throw new AssertionError();
        }
    }

    /**
     * Swaps the live circuit with the top of the undo stack: the current state is pushed onto the
     * redo stack, the popped state is copied in, and restoreFrom reconciles it with the pre-undo
     * snapshot. The netlist, layers, menu items and the current page's simulated-part shapes are
     * then refreshed. The simulation stop, reroute and toolbar refresh at the end run even when
     * there was nothing to undo.
     */
    public void undo() {
        CircuitEditor circuit = getCircuit();
        if (!circuit.undoStack.isEmpty()) {
            // Snapshot taken before anything changes; restoreFrom uses it and its revision decides
            // below whether the service's circuit is marked changed.
            CircuitState previous = new CircuitState(circuit.getCircuit());
            for (int i = 0; i < circuit.getCircuit().getLayerCount(); i++) {
                for (ElementInterface part : circuit.getCircuit().getPartMap(i).values()) {
                    // Requires every part on every layer to have bounds before the state is
                    // snapshotted and replaced.
                    TextUtil.check(part.getBounds() != null);
                }
            }
            circuit.redoStack.push(new CircuitState(circuit.getCircuit()));
            CircuitState restored = circuit.undoStack.pop();
            // If the editor shows a page the restored state lacks, for example page 3 when the
            // restored state has 2 layers, it moves to page 0 before the copy so it never points
            // past the last layer.
            if (circuit.getPageIndex() >= restored.getLayerCount()) {
                circuit.setPage(0);
            }
            CircuitState.copy(restored, circuit.getCircuit());
            circuit.restoreFrom(previous, circuit.getCircuit());
            // After restoreFrom the page index is clamped again to the last existing layer.
            if (circuit.getPageIndex() >= circuit.getCircuit().getLayerCount()) {
                circuit.setPage(circuit.getCircuit().getLayerCount() - 1);
            }
            for (int i = 0; i < circuit.getCircuit().getLayerCount(); i++) {
                for (ElementInterface part : circuit.getCircuit().getPartMap(i).values()) {
                    TextUtil.check(part.getBounds() != null);
                }
            }
            for (int i = 0; i < circuit.getCircuit().getLayerCount(); i++) {
                for (ElementInterface part : circuit.getCircuit().getPartMap(i).values()) {
                    // Clears the mirrored flag that knob turning sets on replaced parts, so every
                    // restored part starts without it.
                    part.setMirrored(false);
                }
            }
            // The editor's circuit netlist is rebuilt before the service's circuit is updated from
            // it, and layers are refreshed afterwards.
            circuit.getCircuit().buildNetlist();
            circuit.activity.simulatorService.circuit.updateNetlist();
            circuit.getCircuit().refreshLayers();
            // Undo controls go inactive only once the stack is empty; redo controls are always
            // turned on, since a state was just pushed there.
            if (circuit.undoStack.isEmpty()) {
                circuit.activity.undoMenuItem.setActive(false);
                circuit.activity.undoButton.setActive(false);
            }
            circuit.activity.redoMenuItem.setActive(true);
            circuit.activity.redoButton.setActive(true);
            circuit.updateUi();
            circuit.activity.onCircuitChanged();
            // Only the simulated parts on the current page get their shapes recomputed.
            for (ElementInterface part : circuit.getPagePartValues()) {
                if (part instanceof AbstractSimulatedPart) {
                    part.invalidateShape();
                    part.updateShape();
                }
            }
            // The service's circuit is flagged as changed only when the restored revision differs
            // from the one before the undo.
            if (previous.revision != circuit.getCircuit().revision) {
                SimulatorService.instance.circuitChanged = true;
            }
            circuit.activity.changeNotifier.notifyChange();
        }
        // Runs whether or not anything was undone.
        getCircuit().stopSimulation();
        refreshView();
        activity.toolbarView.invalidate();
        activity.onHistoryChanged();
    }

    /**
     * Mirror of undo with the stacks swapped: the current state goes onto the undo stack, the top
     * of the redo stack is restored, undo controls are turned on, and redo controls go inactive
     * once the redo stack empties.
     */
    public void redo() {
        CircuitEditor circuit = getCircuit();
        if (!circuit.redoStack.isEmpty()) {
            CircuitState previous = new CircuitState(circuit.getCircuit());
            for (int i = 0; i < circuit.getCircuit().getLayerCount(); i++) {
                for (ElementInterface part : circuit.getCircuit().getPartMap(i).values()) {
                    TextUtil.check(part.getBounds() != null);
                }
            }
            circuit.undoStack.push(new CircuitState(circuit.getCircuit()));
            CircuitState restored = circuit.redoStack.pop();
            // Same guard as in undo: a page index the restored state lacks falls back to page 0
            // before copying.
            if (circuit.getPageIndex() >= restored.getLayerCount()) {
                circuit.setPage(0);
            }
            CircuitState.copy(restored, circuit.getCircuit());
            circuit.restoreFrom(previous, circuit.getCircuit());
            for (int i = 0; i < circuit.getCircuit().getLayerCount(); i++) {
                for (ElementInterface part : circuit.getCircuit().getPartMap(i).values()) {
                    TextUtil.check(part.getBounds() != null);
                }
            }
            for (int i = 0; i < circuit.getCircuit().getLayerCount(); i++) {
                for (ElementInterface part : circuit.getCircuit().getPartMap(i).values()) {
                    part.setMirrored(false);
                }
            }
            circuit.getCircuit().buildNetlist();
            circuit.activity.simulatorService.circuit.updateNetlist();
            circuit.getCircuit().refreshLayers();
            if (circuit.redoStack.isEmpty()) {
                circuit.activity.redoMenuItem.setActive(false);
                circuit.activity.redoButton.setActive(false);
            }
            circuit.activity.undoMenuItem.setActive(true);
            circuit.activity.undoButton.setActive(true);
            circuit.updateUi();
            circuit.activity.onCircuitChanged();
            for (ElementInterface part : circuit.getPagePartValues()) {
                if (part instanceof AbstractSimulatedPart) {
                    part.invalidateShape();
                    part.updateShape();
                }
            }
            if (previous.revision != circuit.getCircuit().revision) {
                SimulatorService.instance.circuitChanged = true;
            }
            circuit.activity.changeNotifier.notifyChange();
        }
        getCircuit().stopSimulation();
        refreshView();
        activity.toolbarView.invalidate();
        activity.onHistoryChanged();
    }

    /**
     * Reruns the router with a callback that does nothing; edits call this to get wires rerouted
     * and the views redrawn.
     */
    public void refreshView() {
        startRouting(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * Reruns the wire router.
     * @param callback Run when the router finishes, or at once if a routing
     *                 job is already pending.
     */
    public void startRouting(Runnable callback) {
        // Requires the service to be ready; frame symbols on the page are reshaped before the
        // routing problem is built so their extents reflect the current page.
        TextUtil.check(activity.simulatorService.isReady());
        for (ElementInterface element : getCircuit().getPagePartValues()) {
            if (element instanceof FrameSymbol) {
                element.invalidateShape();
                element.updateShape();
            }
        }
        TextUtil.check(activity.simulatorService.isReady());

        // Locals captured once so the problem is built from one consistent editor and paint.
        RouteWorker router = routerThread;
        CircuitEditor page = getCircuit();
        Paint paint = this.paint;

        for (ElementInterface element: page.getPagePartValues()) {
            TextUtil.check(element.getBounds() != null);
        }

        // The problem snapshots the current page's part map, the pin nets and a copy of the paint;
        // if building it throws RoutingException, the views are still redrawn but no routing
        // starts and the callback is never run.
        RouteWorker.SchematicProblem problem;
        try {
            problem = new RouteWorker.SchematicProblem(page, page.getCircuit().getPartMap(
                    page.getPageIndex()), page.getPinNets(), this, new Paint(paint));
        } catch (RouteWorker.RoutingException e) {
            activity.overlayView.invalidate();
            activity.secondaryView.invalidate();
            invalidate();
            return;
        }

        PreconditionUtils.check(SimulatorService.instance != null);
        // getAndSet swaps this problem in atomically and returns the one it replaced; only when
        // none was pending is a new worker thread started with the callback. Otherwise the older
        // pending problem is replaced by this one and the callback runs at once on the calling
        // thread.
        if (SimulatorService.instance.pendingProblem.getAndSet(problem) == null) {
            router.worker = new Thread(new WireRouteTask(router, callback));
            router.worker.start();
        } else {
            callback.run();
        }

        // Redraws the overlay, secondary view and this view whether or not a thread was started.
        activity.overlayView.invalidate();
        activity.secondaryView.invalidate();
        invalidate();
    }

    /**
     * Fetches a copy of the part from the circuit by its label, pushes undo, then rotates and
     * reshapes the copy and replaces it in the editor, so the undo snapshot still holds the
     * unrotated part; the simulation is stopped and wires rerouted.
     */
    public void rotatePartCounterClockwise(ElementInterface part) {
        CircuitEditor circuit = getCircuit();
        ElementInterface part1 = circuit.getCircuit().copyPart(part.getLabel());
        getCircuit().pushUndo();
        part1.rotateCounterClockwise();
        part1.invalidateShape();
        part1.updateShape();
        getCircuit().replacePart(part1, part1);
        getCircuit().stopSimulation();
        refreshView();
    }

    /**
     * Returns before pushing undo when no part was touched. Otherwise it builds copies of the
     * selection shifted by a grid offset taken from touchPoint and saves them, together with the
     * nets whose connections lie wholly inside the selection, through saveParts and saveNets.
     */
    public void alignSelection() {
        if (nearestTouchedPart == null) {
            return;
        }

        // Push an undo state.
        getCircuit().pushUndo();

        // The whole selection when the touched part is selected, otherwise just the touched part.
        List<ElementInterface> partsToRemove = getSelectedParts();

        // Collect the connected pins of the selected parts.
        ArrayList<Pin> pinsToRemove = new ArrayList<>();
        for (ElementInterface part : partsToRemove) {
            // Pin numbers start at 1 and count null pin slots too, so a part whose second slot is
            // null yields pins 1 and 3.
            int index = 1;
            for (PointF point : part.getPins()) {
                if (point != null) {
                    pinsToRemove.add(new Pin(part, index));
                }
                index++;
            }
        }

        // Snap the offset to the grid.
        int scale = Math.round(20);
        TextUtil.check(scale == 20);

        // Math.round returns an int, so dividing by scale is integer division: touchPoint.x of
        // 137.6 rounds to 138, 138 / 20 is 6, and 6 * 5 gives an offset of 30.
        float qualifiedXPoint = Math.round(touchPoint.x) / scale * 5;
        float qualifiedYPoint = Math.round(touchPoint.y) / scale * 5;

        // Copy the selected parts, moved by the offset.
        ArrayList<ElementInterface> partsToMove = new ArrayList<>();
        for (ElementInterface part : partsToRemove) {
            ElementInterface copyPart = (ElementInterface) part.clone();
            // Copies of an ActivityIntResolver whose node is enabled get their scope channel
            // property set to "off".
            if (copyPart instanceof ActivityIntResolver
                    && ((Switchable) copyPart.getNode()).isEnabled()) {
                copyPart.setStringProperty(
                        ScopeElement.scopeChannel, "off");
            }
            // Passes the part's position minus the grid offset; a part at (100, 40) with offset
            // (30, 30) is given (70, 10).
            copyPart.translate(part.getPosition().x - qualifiedXPoint,
                    part.getPosition().y - qualifiedYPoint);
            partsToMove.add(copyPart);
        }

        getCircuit().saveParts(partsToMove);
        getCircuit().setRunning(true);

        // Keep the parts of the nets that lie within the selection.
        List<Set<Pin>> oldNets = getCircuit().getNetList();
        ArrayList<Set<Pin>> newNets = new ArrayList<>();
        // For each net, remainState keeps the pins outside the selection and loopBuilder the
        // selected ones; a net is kept only if more than one selected pin remains, so {A1, A2, B1}
        // with A selected gives {A1, A2}, while {A1, B1} gives a single pin and is dropped.
        for (Set<Pin> pins : oldNets) {
            Set<Pin> remainState = new HashSet<>(pins);
            Set<Pin> loopBuilder = new HashSet<>(pins);

            remainState.removeAll(pinsToRemove);
            loopBuilder.removeAll(remainState);

            if (loopBuilder.size() > 1) {
                newNets.add(loopBuilder);
            }
        }
        getCircuit().saveNets(newNets);
    }

    /**
     * Works on a clone, so the stored part changes only through replacePart after the undo
     * snapshot; the clone is flipped top to bottom, reshaped and swapped in, then the simulation
     * stops and wires are rerouted.
     */
    public void flipPart(ElementInterface part) {
        ElementInterface copy = (ElementInterface) part.clone();
        getCircuit().pushUndo();
        copy.flipTopBottom();
        copy.updateShape();
        getCircuit().replacePart(copy, copy);
        getCircuit().stopSimulation();
        refreshView();
    }

    /**
     * Same clone, undo, replace sequence as flipPart, rotating the part's front panel and also
     * redrawing the secondary view.
     */
    public void rotatePartFrontPanel(ElementInterface part) {
        ElementInterface copy = (ElementInterface) part.clone();
        getCircuit().pushUndo();
        copy.rotateFrontPanel();
        copy.invalidateShape();
        copy.updateShape();
        getCircuit().replacePart(copy, copy);
        getCircuit().stopSimulation();
        activity.secondaryView.invalidate();
        refreshView();
    }

    /**
     * Same clone, undo, replace sequence as flipPart, mirroring the part left to right.
     */
    public void mirrorPart(ElementInterface part) {
        ElementInterface copy = (ElementInterface) part.clone();
        getCircuit().pushUndo();
        copy.mirrorLeftRight();
        copy.updateShape();
        getCircuit().replacePart(copy, copy);
        getCircuit().stopSimulation();
        refreshView();
    }

    /**
     * Squared distance from the point to the nearest point of the rectangle, zero when inside;
     * point (15, 5) against (0, 0, 10, 10) gives dx = 5, dy = 0 and a result of 25.
     */
    public float rectDistanceSquared(PointF point, float left, float top,
                                     float right, float bottom) {
        float dx = Math.max(Math.max(left - point.x, point.x - right), 0f);
        float dy = Math.max(Math.max(top - point.y, point.y - bottom), 0f);
        return dy * dy + dx * dx;
    }

    /**
     * Convenience form taking the bounds as a RectF; the hit tests compare its result with
     * CLICK_RADIUS_SQ.
     */
    public float distanceSquaredTo(PointF point, RectF bounds) {
        return rectDistanceSquared(point, bounds.left, bounds.top, bounds.right,
                bounds.bottom);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Only pointer-class sources such as a mouse are handled; their wheel zooms around the
        // cursor.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_SCROLL:
                float ticks = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                // exp(ticks / 10) makes one tick up about 1.105 and one tick down about 0.905, so
                // equal numbers of up and down ticks cancel out exactly.
                float zoomBy = (float) Math.exp(ticks / 10);
                zoomAt(event.getX(), event.getY(), zoomBy);
                return true;
            }
        }

        // Other sources and actions fall through to the default handling.
        return super.onGenericMotionEvent(event);
    }

    public void setFirstDraw(boolean firstDraw) {
        this.firstDraw = firstDraw;
    }

    /**
     * Stores the new size for the pan limits in onScroll.
     */
    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        viewWidth = width;
        viewHeight = height;
        invalidate();
    }

    /**
     * Zooms around the given screen point, keeping the scale within its limits.
     */
    public final void zoomAt(float x, float y, float zoomBy) {
        // The old scale is kept because the translation correction below needs both the old and
        // the new scale.
        float oldScale = getScale();
        setScale(getScale() * zoomBy);

        // Clamps the scale to between 0.025 and 12.5 times density; at density 2 that is 0.05 to
        // 25 pixels per world unit.
        if (getScale() < 0.025f * activity.density) {
            setScale(0.025f * activity.density);
        }
        else if (getScale() > 12.5f * activity.density) {
            setScale(12.5f * activity.density);
        }

        // Keeps the world point under (x, y) still: with x = 100, old scale 1, translation 0 the
        // world x is 100; at scale 2 the translation becomes 0 + 50 - 100 = -50, and 100 / 2 + 50
        // is again 100.
        setTranslationX(getTranslationX() + x / getScale() - x / oldScale);
        setTranslationY(getTranslationY() + y / getScale() - y / oldScale);

        // Rulers are redrawn because their marks depend on pan and zoom.
        invalidate();
        activity.horizontalRuler.invalidate();
        activity.verticalRuler.invalidate();
    }

    /**
     * Convert touch event coordinates to world coordinates.
     */
    public static PointF screenToWorld(CircuitView circuitView, float x, float y) {
        // Inverse of onDraw's scale-then-translate; at scale 2 with translation (10, 0), screen
        // (100, 50) maps to world (40, 25).
        return new PointF(
            x / circuitView.getScale() - circuitView.getTranslationX(),
            y / circuitView.getScale() - circuitView.getTranslationY());
    }

    public static RectF touchRect(CircuitView view, PointF localTouchPoint) {
        // CLICK_RADIUS_SQ / 30 is 30 world units, so this is a 60 by 60 square around the point,
        // the same size onDraw passes to DrawState.
        return new RectF(
                localTouchPoint.x - CLICK_RADIUS_SQ / 30,
                localTouchPoint.y - CLICK_RADIUS_SQ / 30,
                localTouchPoint.x + CLICK_RADIUS_SQ / 30,
                localTouchPoint.y + CLICK_RADIUS_SQ / 30);
    }

    /**
     * Returns without drawing when there is no service or the circuit has no layers; otherwise it
     * draws in world coordinates by scaling and translating the canvas, then hands a DrawState
     * snapshot to CircuitDrawable.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (activity.simulatorService == null) {
            return;
        }
        PreconditionUtils.check(activity.simulatorService.circuit != null);
        if (activity.simulatorService.circuit.getLayerCount() == 0) {
            return;
        }

        long calculationStart = System.nanoTime();
        // Every path after this save reaches a restore, including the early return for a null
        // editor, so the canvas state stays balanced.
        canvas.save();
        canvas.scale(getScale(), getScale());
        canvas.translate(getTranslationX(), getTranslationY());
        PreconditionUtils.check(activity.simulatorService.logger != null);
        // A null editor is logged to the service's log buffer instead of being drawn.
        if (getCircuit() == null) {
            LogBuffer log = activity.simulatorService.logger;
            log.addLine("Circuit is null");
            canvas.restore();
            return;
        }

        PreconditionUtils.check(localTouchPoint != null);

        // The state is built fresh for every frame from the current page's parts, nets,
        // selections, route cache and a paint copy, with a 60-unit square around the latest touch
        // point.
        DrawState drawState = new DrawState(
                getCircuit().getPagePartValues(),
                getCircuit().getPinNets(), getCircuit().getSelectedParts(),
                getCircuit().getSelectedIndex(),
                getCircuit().getLastIndex(), getCircuit().getSelectedPin(),
                getCircuit().cache,
                new Paint(paint), getScale(),
                new RectF(localTouchPoint.x - 30,
                        localTouchPoint.y - 30,
                        localTouchPoint.x + 30,
                        localTouchPoint.y + 30),
                activity.density);

        CircuitDrawable circuitDrawable = new CircuitDrawable(activity, drawState);
        circuitDrawable.draw(canvas);
        canvas.restore();
    }

    /**
     * First handler for every event: computes touchPoint, finds the nearest part on ACTION_DOWN,
     * forwards the event to both detectors, and handles pushbutton press and release, the
     * two-finger tap menu, and end-of-gesture cleanup.
     */
    public class TouchListener implements View.OnTouchListener {
        /**
         * True once a second finger has gone down during the current touch; reset on ACTION_DOWN.
         */
        public boolean pointerDown;

        /**
         * @see GestureListener
         * @see ScaleGestureDetector
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // While a blocking operation runs the event is not consumed and neither detector sees
            // it.
            if (activity.blockingOperation != null) {
                return false;
            }

            touchPoint = screenToWorld(CircuitView.this, event.getX(), event.getY());

            RectF localTouchRect = touchRect(CircuitView.this, touchPoint);
            float nearestDistanceSq = Float.MAX_VALUE;

            // The nearest-part search runs only on ACTION_DOWN and before the detectors, so
            // onDown, onLongPress and onScroll see its result; only parts whose bounds meet the
            // 60-unit square count, and since a point inside bounds scores 0 and the comparison is
            // strict, the first such part in iteration order wins among overlapping ones.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                nearestTouchedPart = null;

                // Find the part nearest to the touch point.
                Iterator<ElementInterface> partValues =
                        getCircuit().getPagePartValues().iterator();
                while (partValues.hasNext()) {
                    ElementInterface part = partValues.next();
                    TextUtil.check(part.getBounds() != null);
                    if (!RectF.intersects(localTouchRect, part.getBounds())) {
                        continue;
                    }

                    float distanceSq = distanceSquaredTo(
                        touchPoint, part.getBounds());
                    if (distanceSq < nearestDistanceSq) {
                        nearestDistanceSq = distanceSq;
                        // A clone is kept, so later reads of it do not follow edits made to the
                        // stored part.
                        nearestTouchedPart = (ElementInterface) part.clone();
                    }
                }

                // Long press is enabled only when the first pointer is not a mouse and no part
                // lies near the touch.
                gestureDetector.setIsLongpressEnabled(
                        event.getToolType(0) != MotionEvent.TOOL_TYPE_MOUSE &&
                        nearestTouchedPart == null);
            }

            // Both detectors get every event, gestures before scaling, so a pinch can also produce
            // scroll callbacks.
            gestureDetector.onTouchEvent(event);
            scaleDetector.onTouchEvent(event);
            // Recorded after the detectors run so that onScroll compares against the previous
            // event's raw position.
            lastRawX = event.getRawX();
            lastRawY = event.getRawY();
            localTouchPoint = screenToWorld(CircuitView.this, event.getX(), event.getY());

            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                multiTouch = true;
            }

            // The masked action lets ACTION_POINTER_DOWN match whatever pointer index it carries.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                pointerDown = false;
                // Save scroll position, in case we later swipe left or right.
                savedTranslationX = getTranslationX();
                savedTranslationY = getTranslationY();

                // When operating (not both edit mode and stopped), pressing a pushbutton replaces
                // it with a clone whose switched flag is true; ACTION_UP below sets it back to
                // false.
                if (!(isInEditMode() && SimulatorService.instance.isStopped()) &&
                        nearestTouchedPart instanceof PushbuttonSwitch) {
                    ElementInterface copy = (ElementInterface) nearestTouchedPart.clone();
                    copy.setOptionFlag(SwitchElement.isSwitchedProperty, true);
                    copy.invalidateShape();
                    copy.updateShape();
                    getCircuit().replacePart(copy, copy);
                    invalidate();
                }
                break;
            }

            case MotionEvent.ACTION_MOVE:
                moved = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                pointerDown = true;
                break;
            }
            case MotionEvent.ACTION_UP: {
                // A second finger that went down without any movement counts as a two-finger tap:
                // the touched part becomes the first selected copy, or null, and the context menu
                // opens.
                if (pointerDown && !moved) {
                    if (getCircuit().getSelectedPartCopies().isEmpty()) {
                        nearestTouchedPart = null;
                    } else {
                        nearestTouchedPart = getCircuit().getSelectedPartCopies()
                                .iterator().next();
                    }
                    showPartContextMenu();
                }

                // The gesture is over, so any rubber band is removed and the overlay redrawn if
                // one was showing.
                selectingRegion = false;
                if (selectingRectangle != null) {
                    selectingRectangle = null;
                    activity.overlayView.invalidate();
                }

                // A connected touched part is looked up again by label, its mirrored flag cleared,
                // and it is replaced in the editor.
                if (nearestTouchedPart != null) {
                    if (nearestTouchedPart.isConnected()) {
                        nearestTouchedPart = getCircuit().findPart(nearestTouchedPart.getLabel());
                        nearestTouchedPart.setMirrored(false);
                        getCircuit().replacePart(nearestTouchedPart, nearestTouchedPart);
                    }
                }

                // Releases a pushbutton pressed at ACTION_DOWN by replacing it with a clone whose
                // switched flag is false.
                if (!(isInEditMode() && SimulatorService.instance.isStopped()) &&
                        nearestTouchedPart instanceof PushbuttonSwitch) {
                    ElementInterface copy = (ElementInterface) nearestTouchedPart.clone();
                    copy.setOptionFlag(SwitchElement.isSwitchedProperty, false);
                    copy.invalidateShape();
                    copy.updateShape();
                    getCircuit().replacePart(copy, copy);
                    invalidate();
                }

                // A drag (non-empty selectedParts) or a knob turn (dirty) stops the simulation
                // once here, at the end of the gesture, not on each scroll step.
                if (!selectedParts.isEmpty() || dirty) {
                    dirty = false;
                    getCircuit().stopSimulation();
                }

                break;
            }
            }
            return true;
        }
    }

    public class GestureListener implements GestureDetector.OnGestureListener {
        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        /**
         * Holding an operable pushbutton keeps it pressed instead of opening the context menu.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            if (!(isInEditMode() && SimulatorService.instance.isStopped()) &&
                    nearestTouchedPart instanceof PushbuttonSwitch) {
                return;
            }

            showPartContextMenu();
        }

        /**
         * Resets the per-gesture flags and decides whether this gesture drags the selection; the
         * nearest part is found the same way as in TouchListener but kept as the stored object so
         * the selection's contains test can match it.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            long startTick = System.nanoTime();

            PointF localTouchPoint = screenToWorld(CircuitView.this, e.getX(), e.getY());

            editStarted = false;
            multiTouch = false;
            moved = false;

            RectF localTouchRect = touchRect(CircuitView.this, localTouchPoint);

            // A fresh empty list makes onScroll pan unless the gesture started on a part that is
            // already selected.
            selectedParts = new ArrayList<>();
            float nearestDistancesq = Float.MAX_VALUE;
            ElementInterface nearestPart = null;
            for (ElementInterface part : getCircuit().getPagePartValues()) {
                if (!RectF.intersects(localTouchRect, part.getBounds())) {
                    continue;
                }

                float distSquared = distanceSquaredTo(
                    localTouchPoint, part.getBounds());

                if (distSquared < nearestDistancesq) {
                    nearestDistancesq = distSquared;
                    nearestPart = part;
                }
            }

            // Dragging a selected part moves the whole selection.
            if (nearestPart != null && getCircuit().getSelectedPartCopies()
                    .contains(nearestPart)) {
                selectedParts = getCircuit().getSelectedPartCopies();
            }

            return true;
        }

        /**
         * Fast horizontal swipes change the page.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // Ignores flings that are slow or short: at density 2 the swipe must exceed 2000
            // pixels per second and 400 raw pixels of horizontal travel.
            if (Math.abs(velocityX) / activity.density <= 1000 ||
                    Math.abs(e1.getRawX() - e2.getRawX()) / activity.density <= 200) {
                return true;
            }

            // On an operable potentiometer a fling is part of turning the knob, not a page change.
            if (!(isInEditMode() && SimulatorService.instance.isStopped()) &&
                    nearestTouchedPart instanceof Potentiometer) {
                return true;
            }

            // Mostly vertical swipes are ignored so only horizontal swipes change pages.
            if (Math.abs(e1.getRawX() - e2.getRawX()) <=
                    Math.abs(e1.getRawY() - e2.getRawY())) {
                return true;
            }

            // Restore the scroll position saved when the touch began.
            setTranslationX(savedTranslationX);
            setTranslationY(savedTranslationY);

            // A swipe to the right moves back a page, with the selection cleared; on page 0 it
            // instead opens the emissive view when any part on any layer is emissive. A swipe to
            // the left calls nextPage.
            if (e1.getRawX() < e2.getRawX()) {
                if (getCircuit().getPageIndex() == 0) {
                    boolean hasEmissive = false;
                    for (int i = 0; i < getCircuit().getCircuit().getLayerCount(); i++) {
                        Collection<ElementInterface> values = getCircuit()
                                .getCircuit().getPartMap(i).values();
                        for (ElementInterface part : values) {
                            if (part.isEmissive()) {
                                hasEmissive = true;
                                break;
                            }
                        }
                    }
                    if (hasEmissive) {
                        activity.openEmissiveView();
                    }
                } else {
                    CircuitEditor editor = getCircuit();
                    if (editor.getPageIndex() > 0) {
                        editor.clearSelection();
                        editor.setPage(editor.getPageIndex() - 1);
                    }
                }
            } else {
                getCircuit().nextPage();
            }
            return true;
        }

        /**
         * Chooses one of four actions in priority order: rubber-band selection, knob turning,
         * dragging the selection, or panning. p1 is where the gesture began and p2 where the
         * finger is now; distanceX and distanceY are this step's movement in screen pixels,
         * divided by scale into world units.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            long startTick = System.nanoTime();

            PointF p1 = new PointF(
                    e1.getX() / getScale() - getTranslationX(),
                    e1.getY() / getScale() - getTranslationY());

            PointF p2 = new PointF(
                    e2.getX() / getScale() - getTranslationX(),
                    e2.getY() / getScale() - getTranslationY());

            float distX = distanceX / getScale();
            float distY = distanceY / getScale();

            if (selectingRegion) {
                float left = p1.x;
                float right = p2.x;

                // Swaps the ends so left is never greater than right; the same is done for top and
                // bottom.
                if (!(left < right)) {
                    right = left;
                    left = p2.x;
                }

                float top = p1.y;
                float bottom = p2.y;

                if (!(top < bottom)) {
                    bottom = top;
                    top = p2.y;
                }

                selectingRectangle = new RectF(left, top, right, bottom);
                // The selection is rebuilt from scratch on every step, so shrinking the band also
                // deselects parts.
                getCircuit().clearSelection();

                for (ElementInterface part : getCircuit().getPagePartValues()) {
                    if (RectF.intersects(selectingRectangle,
                            part.getBounds())) {
                        getCircuit().selectPart(part);
                    }
                }

                invalidate();
                return true;
            }

            // Turning a potentiometer's knob.
            if (!multiTouch && selectedParts.isEmpty() &&
                    !(isInEditMode() && SimulatorService.instance.isStopped()) &&
                    nearestTouchedPart instanceof Potentiometer) {
                // Works on a clone of the knob. Angles are measured around the point where the
                // gesture began: offset is the finger's total displacement from e1, and newOffset
                // adds once more the step since the previous event, taken from lastRawX and
                // lastRawY.
                ElementInterface simulatedPart = (ElementInterface) nearestTouchedPart.clone();
                PointF lastPos = new PointF(e1.getRawX(), e1.getRawY());
                PointF currentPos = new PointF(e2.getRawX(), e2.getRawY());
                float deltaX = e2.getRawX() - lastRawX;
                float deltaY = e2.getRawY() - lastRawY;
                app.circuit.parts.CircuitElement pot = (Potentiometer) simulatedPart;
                PotentiometerModel oldState = (PotentiometerModel) pot.elementData;

                float offsetX = currentPos.x - lastPos.x;
                float offsetY = currentPos.y - lastPos.y;
                float newOffsetX = deltaX + offsetX;
                float newOffsetY = deltaY + offsetY;

                double distFromCenter = Math.sqrt(offsetY * offsetY + offsetX * offsetX);

                double distFromCenterNew = Math.sqrt(
                        newOffsetY * newOffsetY + newOffsetX * newOffsetX);

                // Both vectors must be at least 30 dp long, since near the start point a tiny
                // movement would swing the angle wildly.
                double minDistance = activity.density * 30.0F;
                if (distFromCenter >= minDistance &&
                        distFromCenterNew >= minDistance &&
                        selectedParts.isEmpty()) {
                    double oAngle = Math.atan2(offsetY, offsetX) * 180 / Math.PI;

                    double tAngle = Math.atan2(newOffsetY, newOffsetX) * 180 / Math.PI;

                    if (!editStarted) {
                        getSimulatorService().editor.pushUndo();
                        editStarted = true;
                    }

                    // Wraps the difference into the range -180 to 180; going from 170 to -170
                    // degrees gives -340, corrected to +20.
                    double deltaAngle = tAngle - oAngle;

                    if (deltaAngle > 180) {
                        deltaAngle -= 360;
                    } else if (deltaAngle < -180) {
                        deltaAngle += 360;
                    }

                    // 300 degrees of finger rotation spans the whole 0 to 100 wiper range, so a
                    // 30-degree turn adds 10, clamped at both ends.
                    final double maxAngle = 300;
                    double newWiperPos = deltaAngle * 100 / maxAngle + oldState.wiperPosition.numericValue;

                    if (newWiperPos > 100) {
                        newWiperPos = 100;
                    }

                    if (newWiperPos < 0) {
                        newWiperPos = 0;
                    }

                    pot.setDoubleProperty(PotentiometerModel.wiperProperty, newWiperPos);
                    dirty = true;

                    // The replaced knob is flagged mirrored; ACTION_UP clears the flag for
                    // connected parts and undo and redo clear it on every part.
                    simulatedPart.setMirrored(true);
                    getCircuit().replacePart(simulatedPart, simulatedPart);
                    // The touched part now follows the new state, so the next step starts from the
                    // updated wiper position.
                    nearestTouchedPart = (ElementInterface) simulatedPart.clone();
                    activity.overlayView.invalidate();
                }
                // Consumes the scroll even when the finger is too close to the start to turn the
                // knob.
                return true;
            }

            // If we have selected a part, and are dragging it, then move the part.
            if (!multiTouch && !selectedParts.isEmpty()) {
                // Snap the movement to the grid.
                int scale = Math.round(20);
                TextUtil.check(scale == 20);
                // Total drag since the gesture began is rounded and snapped to a multiple of 20 by
                // integer division; the previous total adds back this step's distance. A total of
                // 47 snaps to 40 and a previous 37 to 20, giving an offset of 20, so parts move
                // only when a grid line is crossed; Java division truncates toward zero, so -7
                // snaps to 0 and -27 to -20.
                float newX = Math.round(p2.x - p1.x) / scale * scale;
                float newY = Math.round(p2.y - p1.y) / scale * scale;
                float oldX = Math.round(p2.x + distX - p1.x) / scale * scale;
                float oldY = Math.round(p2.y + distY - p1.y) / scale * scale;

                float newOffsetX = newX - oldX;
                float newOffsetY = newY - oldY;
                if (newOffsetX != 0 || newOffsetY != 0) {
                    // Undo is pushed once, before the first part of the first moving step.
                    for (ElementInterface part : selectedParts) {
                        if (!editStarted) {
                            getCircuit().pushUndo();
                            editStarted = true;
                        }
                        // A quarter of the snapped offset is added to each position, so a 20-unit
                        // step becomes 5.
                        part.translate(
                                newOffsetX / 4 + part.getPosition().x,
                                newOffsetY / 4 + part.getPosition().y);
                        part.updateShape();
                        getCircuit().replacePart(part, part);

                        invalidate();
                        refreshView();
                    }
                }
            }
            // Otherwise, move the background.
            else {
                // Panning subtracts this step's distance, so the content follows the finger.
                setTranslationX(getTranslationX() - distX);
                setTranslationY(getTranslationY() - distY);

                // Caps the translation so the world origin stays at least 25 world units inside
                // the right edge; with viewWidth 1000 and scale 2 the cap is 475. The same is done
                // vertically below.
                if (getTranslationX() > viewWidth / getScale() - 25) {
                    setTranslationX(viewWidth / getScale() - 25);
                }

                if (getTranslationY() > viewHeight / getScale() - 25) {
                    setTranslationY(viewHeight / getScale() - 25);
                }

                // The lower limit is (5 - findWidth) * 20 world units, so findWidth 50 gives
                // -900.
                if (getTranslationX() < (5 -
                        CircuitState.findWidth(
                        getCircuit().getPagePartValues())) * 5 * 4.0F) {
                    setTranslationX((5 -
                            CircuitState.findWidth(
                                    getCircuit().getPagePartValues())) *
                            5 * 4.0F);
                }

                // Same lower limit on the vertical axis, using findHeight instead of findWidth.
                if (getTranslationY() < (5 -
                        CircuitState.findHeight(
                                getCircuit().getPagePartValues())) *
                        5 * 4.0F) {
                    setTranslationY((5 -
                            CircuitState.findHeight(
                                    getCircuit().getPagePartValues())) *
                            5 * 4.0F);
                }

                // Rulers are redrawn because the pan moved the visible coordinates.
                invalidate();
                activity.horizontalRuler.invalidate();
                activity.verticalRuler.invalidate();
            }
            return true;
        }
    }

    public class TapListener implements GestureDetector.OnDoubleTapListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A secondary mouse button click opens the context menu straight away.
            if (e.getButtonState() == MotionEvent.BUTTON_SECONDARY) {
                showPartContextMenu();
                return true;
            }
            PointF localTouchPoint = screenToWorld(CircuitView.this,
                    e.getX(), e.getY());

            RectF localTouchRect = touchRect(CircuitView.this, localTouchPoint);
            float nearestDistanceSq = Float.MAX_VALUE;
            // singleSelection is set only when exactly one part is selected; already-connected
            // pins can be picked only on that part.
            Collection<ElementInterface> selection = getCircuit().getSelectedParts();
            ElementInterface singleSelection = null;
            if (selection.size() == 1) {
                singleSelection = selection.iterator().next();
            }
            // Ends up as a Pin, an Integer wire net index, a part, or null; the branches below
            // switch on its type.
            Object touchedItem = null;

            // Whether the chosen pin already belongs to a net; it changes the score below and
            // blocks new connections to that pin.
            boolean sawWire = false;

            // Set when any pickable pin lies in the touch square; parts then lose their
            // click-radius bonus.
            boolean gotInnerPart = false;

            // Find the pin nearest to the touch point.
            Collection<ElementInterface> partValues =
                    getCircuit().getPagePartValues();
            for (ElementInterface part : partValues) {
                int index = 1;
                // Pin numbers count from 1 and include null slots, matching the numbering used
                // when nets are built.
                for (PointF wire : part.getPins()) {
                    if (wire == null ||
                            !localTouchRect.contains(wire.x, wire.y)) {
                        index++;
                        continue;
                    }

                    Pin possibleWire = new Pin(part, index);
                    boolean inNet = false;
                    // Linear scan over every net to learn whether this pin is already connected.
                    for (Set<Pin> net : getCircuit().getNetList()) {
                        if (net.contains(possibleWire)) {
                            inNet = true;
                            break;
                        }
                    }

                    // A connected pin only counts on the single selected part.
                    if (inNet && (!part.equals(
                            singleSelection) || part instanceof NetNameSymbol ||
                            part instanceof ScopeProbe ||
                            !SimulatorService.instance.allowPinRewiring)) {
                        index++;
                        continue;
                    }

                    gotInnerPart = true;
                    // A pin's score is its squared distance minus CLICK_RADIUS_SQ, so a pin 10
                    // units away scores 100 - 900 = -800.
                    float distanceSq = ((wire.y - localTouchPoint.y) *
                            (wire.y - localTouchPoint.y) +
                            (wire.x - localTouchPoint.x) *
                                    (wire.x - localTouchPoint.x)) -
                            CLICK_RADIUS_SQ;
                    if (distanceSq < nearestDistanceSq) {
                        nearestDistanceSq = distanceSq;
                        touchedItem = possibleWire;
                        sawWire = inNet;
                    }

                    index++;
                }
            }

            // A connected pin gets a further -900, so -800 becomes -1700, making it harder for a
            // wire or part to beat it.
            if (sawWire) {
                nearestDistanceSq -= CLICK_RADIUS_SQ;
            }

            // Find the nearest wire segment.
            Integer lastSelectedNetIndex = null;
            boolean onWire = false;
            int pathIndex = 0;
            // Scores each wire segment by the squared distance to its bounding box minus 900,
            // counting it only when negative, that is within 30 units; pathIndex is the net index
            // stored as touchedItem, componentIndex the path within that net.
            for (List<List<PointF>> paths : getCircuit().cache.outlines) {
                int componentIndex = 0;
                for (List<PointF> path : paths) {
                    PointF lastPoint = null;
                    for (PointF nextPoint : path) {
                        if (lastPoint != null) {
                            float rectDistance = rectDistanceSquared(
                                    localTouchPoint,
                                    Math.min(lastPoint.x, nextPoint.x),
                                    Math.min(lastPoint.y, nextPoint.y),
                                    Math.max(lastPoint.x, nextPoint.x),
                                    Math.max(lastPoint.y, nextPoint.y)) - CLICK_RADIUS_SQ;
                            if (rectDistance < 0 &&
                                    rectDistance < nearestDistanceSq) {
                                touchedItem = pathIndex;
                                lastSelectedNetIndex = componentIndex;
                                nearestDistanceSq = rectDistance;
                                onWire = true;
                            }
                        }
                        lastPoint = nextPoint;
                    }
                    componentIndex++;
                }
                pathIndex++;
            }

            // A part competes with its squared distance to its bounds, minus a 900 bonus only when
            // no pin was found and the touch is either off every wire or inside the part; a part
            // 10 units away, off any wire, scores -800.
            for (ElementInterface part : getCircuit().getPagePartValues()) {
                if (!RectF.intersects(localTouchRect, part.getBounds())) {
                    continue;
                }

                float distSqToPart = distanceSquaredTo(
                        localTouchPoint, part.getBounds());
                float scaleFactorSq = !gotInnerPart &&
                        (!onWire || distSqToPart == 0) ? CLICK_RADIUS_SQ : 0;

                float distSqWithScaling = distSqToPart - scaleFactorSq;
                if (distSqWithScaling < nearestDistanceSq) {
                    nearestDistanceSq = distSqWithScaling;
                    touchedItem = part;
                }
            }


            // When operating, tapping a switch is consumed: a SwitchComponent is toggled to the
            // opposite of its node's current switched state, with undo pushed and the simulation
            // stopped; other switches are left as they are.
            if (!(isInEditMode() && SimulatorService.instance.isStopped()) &&
                    touchedItem instanceof AbstractSwitch) {
                if (touchedItem instanceof SwitchComponent) {
                    ElementInterface partToToggle = (ElementInterface) touchedItem;
                    getSimulatorService().editor.pushUndo();
                    boolean newState =
                            !((SwitchElement) partToToggle.getNode()).switchedState.enabled;
                    partToToggle.setOptionFlag(SwitchElement.isSwitchedProperty, newState);
                    getSimulatorService().editor.stopSimulation();
                    partToToggle.invalidateShape();
                    partToToggle.updateShape();
                    getCircuit().replacePart(partToToggle, partToToggle);
                }
                partToAdd = null;
                activity.clearPartToAdd();
                invalidate();
                return true;
            }

            else if (activity.popupView.getVisibility() == View.VISIBLE &&
                    touchedItem instanceof ElementInterface) {
                // Hide the popup and edit the tapped part.
                activity.popupView.setVisibility(View.INVISIBLE);
                // Opens the editor on all selected copies when the tapped part is among them and
                // all are the same type; otherwise on this part alone.
                ElementInterface copyPart = (ElementInterface)
                        ((ElementInterface) touchedItem).clone();
                if (getCircuit().getSelectedPartCopies().contains(touchedItem)
                        && getCircuit().allSameType()) {
                    activity.showPartEditor(getCircuit().getSelectedPartCopies(), copyPart);
                } else {
                    activity.showPartEditor(Collections.singleton(copyPart),
                            (ElementInterface) copyPart.clone());
                }
                return true;
            }
            else if (activity.popupView.getVisibility() == View.VISIBLE ||
                    activity.isPanelOpen()) {
                // Hide the popup and close the panel.
                activity.popupView.setVisibility(View.INVISIBLE);
                // A tap anywhere while the popup or a panel is open only closes them.
                activity.closePanel();
            }
            else if (activity.topBar.getVisibility() == View.INVISIBLE &&
                    activity.sidePanel.getVisibility() != View.VISIBLE) {
                // Show the hidden bars.
                activity.topBar.setVisibility(View.VISIBLE);
                // A tap while the bars are hidden, and the side panel is not shown, only brings
                // the bars back.
                activity.bottomBar.setVisibility(View.VISIBLE);
            } else {
                // A tap on empty space either places the part chosen for adding or clears every
                // selection.
                if (touchedItem == null) {
                    // Place the part chosen for adding.
                    if (partToAdd != null) {
                        List<ElementInterface> partsToAdd = new ArrayList<>();

                        // A new frame is cloned and filled with the company name, author, file
                        // name without extension and current date from the service.
                        if (partToAdd instanceof FrameSymbol) {
                            partToAdd = (ElementInterface) partToAdd.clone();
                            // Fill in the sheet properties.
                            partToAdd.setStringProperty(SheetSettings.companyNameProperty,
                                    activity.simulatorService.companyName);
                            partToAdd.setStringProperty(SheetSettings.drawnByProperty,
                                    activity.simulatorService.authorName);
                            partToAdd.setStringProperty(SheetSettings.titleProperty,
                                    TextUtil.stripExtension(activity.simulatorService.circuit.fileName));
                            partToAdd.setStringProperty(SheetSettings.dateProperty,
                                    TextUtil.currentDate());
                        }
                        partsToAdd.add(partToAdd);

                        // The new part is saved with an empty net list, add mode is left, and
                        // duplicateSelection then places copies at the tap's grid offset using
                        // touchPoint.
                        getCircuit().saveParts(partsToAdd);
                        getCircuit().setRunning(true);
                        getCircuit().saveNets(new ArrayList<>());

                        // Switch back to selection mode.
                        partToAdd = null;
                        activity.clearPartToAdd();
                        duplicateSelection();
                    } else {
                        // Undo is pushed only when there was a net, pin or part selection to
                        // clear.
                        boolean hasNetSelection = getCircuit().getSelectedIndex() != null ||
                                getCircuit().getSelectedPin() != null ||
                                !getCircuit().getSelectedPartCopies().isEmpty();
                        if (hasNetSelection) {
                            getCircuit().pushUndo();
                        }

                        if (getCircuit().getSelectedIndex() != null) {
                            getCircuit().setSelectedIndex(null);
                            activity.horizontalRuler.invalidate();
                            activity.verticalRuler.invalidate();
                        }

                        getCircuit().selectPin(null);
                        getCircuit().getCircuit().parts = new LinkedHashSet<>();
                        getCircuit().updateUi();
                    }
                    invalidate();
                    return true;
                }
                // Tapped a wire.
                else if (touchedItem instanceof Integer) {
                    // Tapping a wire has three outcomes: a pending pin not yet connected joins the
                    // tapped net; a different selected net, with no wire chosen, is merged with
                    // it; otherwise the selection toggles between the net, one of its wires, and
                    // nothing.
                    getCircuit().pushUndo();
                    for (ElementInterface selectedPart : getCircuit().getSelectedPartCopies()) {
                        getCircuit().deselectPart(selectedPart);
                    }

                    int index = (Integer) touchedItem;
                    Pin selectedPin = getCircuit().getSelectedPin();

                    boolean alreadyInNet = false;
                    // alreadyInNet keeps a pending pin that is already connected from joining a
                    // second net.
                    if (selectedPin != null) {
                        for (Set<Pin> pins : getCircuit().getPinNets()) {
                            if (pins.contains(selectedPin)) {
                                alreadyInNet = true;
                            }
                        }
                    }

                    // Labeled block: break connect skips the commit steps when only the selection
                    // changed.
                    connect:
                    {
                        Set<Pin> net;
                        if (selectedPin != null && !alreadyInNet && index < getCircuit().getNetList().size()) {
                            net = getCircuit().getNetList().get(index);
                            // The net is removed, changed, and added back through addConnectionSet
                            // below so the circuit records the new set.
                            TextUtil.check(getCircuit().removeNet(net));
                            net.add(getCircuit().getSelectedPin());
                        }
                        else if (getCircuit().getSelectedIndex() != null && getCircuit().getSelectedIndex() != index &&
                                getCircuit().getLastIndex() == null && index < getCircuit().getNetList().size() &&
                                getCircuit().getSelectedIndex() < getCircuit().getNetList().size()) {

                            net = getCircuit().getNetList().get(index);
                            Set<Pin> net2 = getCircuit().getNetList().get(getCircuit().getSelectedIndex());
                            TextUtil.check(getCircuit().removeNet(net));
                            TextUtil.check(getCircuit().removeNet(net2));
                            // Merges the selected net into the tapped one; {A1, B2} merged with
                            // {C1} gives {A1, B2, C1}.
                            net.addAll(net2);
                        }
                        else {
                            if (getCircuit().getSelectedIndex() != null &&
                                    getCircuit().getSelectedIndex() == index) {
                                // A second tap on the selected net picks the tapped wire within
                                // it, and a third tap drops that wire choice again.
                                if (getCircuit().getLastIndex() == null) {
                                    getCircuit().setLastIndex(lastSelectedNetIndex);
                                } else {
                                    getCircuit().setLastIndex(null);
                                }
                            } else {
                                getCircuit().setSelectedIndex(index);
                                getCircuit().setLastIndex(null);
                            }
                            activity.horizontalRuler.invalidate();
                            activity.verticalRuler.invalidate();
                            break connect;
                        }

                        // Commits the changed net, clears net selection, marks the file modified,
                        // stops the simulation and reroutes.
                        getCircuit().getCircuit().addConnectionSet(net);
                        getCircuit().setSelectedIndex(null);
                        getCircuit().setLastIndex(null);
                        activity.simulatorService.markModified();
                        getCircuit().stopSimulation();
                        refreshView();
                    }

                    invalidate();
                }
                // Tapped a pin.
                else if (touchedItem instanceof Pin) {
                    // Tapping a pin connects it to a pending pin, adds it to the selected net, or
                    // else makes it the pending pin.
                    getCircuit().pushUndo();
                    for (ElementInterface selectedPart : getCircuit().getSelectedPartCopies()) {
                        getCircuit().deselectPart(selectedPart);
                    }

                    Pin selectedPin = (Pin) touchedItem;
                    // Two different pins, the tapped one not already connected, become a new
                    // two-pin net.
                    if (getCircuit().getSelectedPin() != null && !sawWire &&
                            !selectedPin.equals(getCircuit().getSelectedPin())) {
                        // Add net connecting pins.
                        ArrayList<Pin> newLink = new ArrayList<>();
                        newLink.add(selectedPin);
                        newLink.add(getCircuit().getSelectedPin());
                        getCircuit().getCircuit().addConnectionSet(newLink);

                        getCircuit().selectPin(null);
                        activity.simulatorService.markModified();
                        getCircuit().stopSimulation();
                        refreshView();
                    }
                    else if (getCircuit().getSelectedIndex() != null && !sawWire &&
                            getCircuit().getSelectedIndex() < getCircuit().getNetList().size()) {
                        // The tapped unconnected pin joins the selected net, which is removed and
                        // added back with it.
                        Set<Pin> net = getCircuit().getNetList().get(getCircuit().getSelectedIndex());
                        TextUtil.check(getCircuit().removeNet(net));
                        net.add(selectedPin);
                        getCircuit().getCircuit().addConnectionSet(net);
                        getCircuit().setSelectedIndex(null);
                        getCircuit().setLastIndex(null);
                        activity.simulatorService.markModified();
                        getCircuit().stopSimulation();
                        refreshView();
                    }
                    else {
                        // The pin waits for the next tap on a pin or wire.
                        getCircuit().selectPin(selectedPin);
                    }

                    invalidate();
                }
                // Otherwise, select or deselect the clicked part.
                else if (touchedItem instanceof ElementInterface) {
                    // Tapping a part clears net and pin selection and toggles the part's
                    // membership in the selection.
                    ElementInterface selectedPart = (ElementInterface) touchedItem;
                    getCircuit().pushUndo();
                    getCircuit().setSelectedIndex(null);
                    getCircuit().setLastIndex(null);
                    getCircuit().selectPin(null);

                    if (getCircuit().getSelectedPartCopies().contains(selectedPart)) {
                        getCircuit().deselectPart(selectedPart);
                    } else {
                        getCircuit().selectPart(selectedPart);
                    }

                    invalidate();
                    activity.horizontalRuler.invalidate();
                    activity.verticalRuler.invalidate();
                }

                // Every branch of this last case leaves add mode.
                partToAdd = null;
                activity.clearPartToAdd();
            }

            return true;
        }

        /**
         * Double tap looks only at wires and parts, with no pin search; a wire opens a scope probe
         * editor for its net, a part opens the part editor.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Reset any mode to select/move a part.
            partToAdd = null;
            activity.clearPartToAdd();

            // Find the nearest part under the point.
            PointF localTouchPoint = screenToWorld(CircuitView.this,
                    e.getX(), e.getY());

            RectF localTouchRect = touchRect(CircuitView.this, localTouchPoint);
            Object touchedItem = null;
            boolean onWire = false;
            float nearestDistanceSq = Float.MAX_VALUE;

            // Find the nearest wire segment.
            int pathIndex = 0;
            // Same segment scoring as the single tap, without recording which path inside the net
            // was hit.
            for (List<List<PointF>> paths : getCircuit().cache.outlines) {
                for (List<PointF> path : paths) {
                    PointF lastPoint = null;
                    for (PointF nextPoint : path) {
                        if (lastPoint != null) {
                            float rectDistance = rectDistanceSquared(
                                    localTouchPoint,
                                    Math.min(lastPoint.x, nextPoint.x),
                                    Math.min(lastPoint.y, nextPoint.y),
                                    Math.max(lastPoint.x, nextPoint.x),
                                    Math.max(lastPoint.y, nextPoint.y))
                                    ;

                            rectDistance -= CLICK_RADIUS_SQ;
                            if (rectDistance < 0 &&
                                    rectDistance < nearestDistanceSq) {
                                nearestDistanceSq = rectDistance;
                                touchedItem = pathIndex;
                                onWire = true;
                            }
                        }

                        lastPoint = nextPoint;
                    }
                }
                pathIndex++;
            }

            // Find the nearest part.
            for (ElementInterface part : getCircuit().getPagePartValues()) {
                if (!RectF.intersects(localTouchRect, part.getBounds())) {
                    continue;
                }

                float distSqToPart = distanceSquaredTo(
                    localTouchPoint, part.getBounds());
                // The part gets the 900 bonus unless a wire was hit and the touch lies outside the
                // part's bounds.
                float distSqWithScaling = distSqToPart -
                        (onWire && distSqToPart != 0 ? 0 : CLICK_RADIUS_SQ);

                if (distSqWithScaling < nearestDistanceSq) {
                    nearestDistanceSq = distSqWithScaling;
                    touchedItem = part;
                }
            }

            if (touchedItem != null) {
                // When double-clicking a wire, add a scope probe on its net.
                if (touchedItem instanceof Integer) {
                    // An index past the pin nets is consumed without action.
                    Integer netIndex = (Integer) touchedItem;
                    if (netIndex >= getCircuit().getPinNets().size()) {
                        return true;
                    }
                    // The net index is recorded on the activity before the checks below, so it is
                    // set even when no probe opens.
                    activity.scopeNetIndex = netIndex;
                    // The first pin of the net is used to reach the solver's net and node; a node
                    // with a name yields a probe bound to that node's model and named after the
                    // net.
                    Iterator<Pin> pins = getCircuit().getPinNets().get(netIndex).iterator();
                    if (pins.hasNext()) {
                        Pin pin = pins.next();
                        CircuitSolver.Net signal =
                                getCircuit().findPart(pin.getReferenceDesignator())
                                        .getModel().getPinSignal(pin.pinNumber);
                        if (signal != null) {
                            CircuitSolver.Node node = signal.node;
                            if (node != null && node.netName != null) {
                                Element2 model = node.nodeModel;
                                model.setState(SimulatorService.instance.circuit);
                                app.circuit.parts.CircuitElement probe = new ScopeProbe();
                                probe.setModel(model);
                                probe.setValueText(node.netName);
                                activity.showPartEditor(Collections.singletonList(probe), probe);
                                return true;
                            }
                        }
                        // The message says "restart" when the simulator is playing and the signal
                        // or its node is missing, otherwise "start", for example when the node
                        // exists but has no net name.
                        String msg = "You must "
                                + (SimulatorService.instance.isPlaying() &&
                                        (signal == null || signal.node == null)
                                        ? "re" : "")
                                + "start the simulator before connecting this net to the oscilloscope";
                        SimulatorService.showMessage(msg);
                    }
                } else {
                    // When double-clicking a part, open its editing dialog on a copy.
                    boolean contained =
                        getCircuit().getSelectedPartCopies().contains(touchedItem);

                    // The editor always gets a copy, so edits reach the circuit only when the
                    // editor applies them.
                    ElementInterface part = (ElementInterface) ((ElementInterface) touchedItem).clone();

                    if (contained && getCircuit().allSameType()) {
                        activity.showPartEditor(
                                getCircuit().getSelectedPartCopies(), part);
                    } else {
                        activity.showPartEditor(Collections.singleton(part),
                                (ElementInterface) part.clone());
                    }
                }
            }

            return true;
        }

        /**
         * Consuming these events keeps the second tap from also acting as a single tap.
         */
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return true;
        }
    }

    /**
     * Pinch zoom keeps the point between the fingers fixed, using zoomAt with the detector's focus
     * and factor.
     */
    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoomAt(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
            return true;
        }

    }

    /**
     * Leaves add mode and clears both net and wire context flags, so the menu opens for parts.
     */
    public void showPartContextMenu() {
        partToAdd = null;
        activity.clearPartToAdd();
        activity.contextForNet = false;
        activity.contextForWire = false;
        activity.openContextMenu(this);
    }

    /**
     * Returns when no part was touched. Otherwise it stops the models of the moved parts and
     * removes their pins from every net, keeping the connections among the moved parts; the parts
     * are shifted by the grid offset, removed and saved again with those internal nets, with
     * running set to false.
     */
    public void commitMove() {
        if (nearestTouchedPart == null) {
            return;
        }

        PreconditionUtils.check(getCircuit() != null);

        // Push an undo state.
        getCircuit().pushUndo();

        List<ElementInterface> partsToRemove = getSelectedParts();

        // Every moved part must have a model, which is stopped before its pins leave the nets.
        for (ElementInterface part : partsToRemove) {
            PreconditionUtils.check(part != null);
            PreconditionUtils.check(part.getModel() != null);
            part.getModel().stop();
        }

        // Remove the selected parts' pins from their nets.
        ArrayList<Pin> pinsToRemove = new ArrayList<>();
        for (ElementInterface part : partsToRemove) {
            int index = 1;
            for (PointF point : part.getPins()) {
                if (point != null) {
                    pinsToRemove.add(new Pin(part, index));
                }
                index++;
            }
        }
        List<Set<Pin>> oldNets = getCircuit().getNetList();
        ArrayList<Set<Pin>> newNets = new ArrayList<>();

        for (Set<Pin> oldNet : oldNets) {
            // Each net is removed and added back without the moved pins; with A and B moving, {A1,
            // B1, C1} returns as {C1} and remainState {A1, B1} is kept as an internal net.
            TextUtil.check(getCircuit().removeNet(oldNet));
            Set<Pin> remainState = new HashSet<>(oldNet);
            PreconditionUtils.requireNets(oldNet != null);

            oldNet.removeAll(pinsToRemove);
            remainState.removeAll(oldNet);

            getCircuit().getCircuit().addConnectionSet(oldNet);

            if (remainState.size() > 1) {
                newNets.add(remainState);
            }
        }

        // Snap the offset to the grid.
        int scale = Math.round(20);
        TextUtil.check(scale == 20);

        PreconditionUtils.requireTouchPoint(touchPoint != null);
        // Same grid offset as alignSelection; touchPoint must be set.
        float qualifiedXPoint = Math.round(touchPoint.x) / scale * 5;
        float qualifiedYPoint = Math.round(touchPoint.y) / scale * 5;

        // Move the parts and take them out of the circuit before saving them again.
        for (ElementInterface part : partsToRemove) {
            PreconditionUtils.requirePosition(part.getPosition() != null);
            part.translate(part.getPosition().x - qualifiedXPoint,
                    part.getPosition().y - qualifiedYPoint);
            getCircuit().deselectPart(part);
            // Each part is deselected before removal so no selection refers to a removed part.
            getCircuit().removePart(part);
        }

        getCircuit().saveParts(partsToRemove);
        getCircuit().saveNets(newNets);
        getCircuit().setRunning(false);

        // If any parts were commands, rebuild the netlist and refresh the simulated parts.
        boolean foundCommand = false;
        // A TextLabel whose directive text starts with "." counts as a simulator command, and any
        // such part triggers a netlist rebuild below.
        for (ElementInterface part : partsToRemove) {
            if (part instanceof TextLabel) {
                SpiceSimulation node = (SpiceSimulation)
                        part.getNode();
                if (node.directiveText().startsWith(".")) {
                    foundCommand = true;
                }
            }
        }

        if (foundCommand) {
            // The editor's circuit netlist is rebuilt before the service's circuit is updated,
            // then the page's simulated parts are reshaped.
            PreconditionUtils.requireCircuitState(getCircuit().getCircuit() != null);
            getCircuit().getCircuit().buildNetlist();
            PreconditionUtils.check(activity != null);
            PreconditionUtils.check(activity.simulatorService != null);
            PreconditionUtils.check(activity.simulatorService.circuit != null);
            activity.simulatorService.circuit.updateNetlist();
            PreconditionUtils.check(getCircuit().getPagePartValues() != null);
            for (ElementInterface part : getCircuit().getPagePartValues()) {
                if (part instanceof AbstractSimulatedPart) {
                    PreconditionUtils.check(part != null);
                    part.invalidateShape();
                    part.updateShape();
                }
            }
        }

        getCircuit().stopSimulation();
        refreshView();
        activity.simulatorService.markModified();
    }

    /**
     * Deletes the selected parts: returns when nothing is selected; otherwise it pushes undo,
     * stops their models, removes their pins from every net, removes the parts, rebuilds the
     * netlist when a command was among them, then stops the simulation and reroutes.
     */
    public void updateConnections() {
        if (getCircuit().getSelectedPartCopies().isEmpty()) {
            return;
        }

        // Push an undo state.
        getCircuit().pushUndo();

        for (ElementInterface part : getCircuit().getSelectedPartCopies()) {
            part.getModel().stop();
        }

        // Remove the selected parts' pins from their nets.
        ArrayList<Pin> pinsToRemove = new ArrayList<>();
        for (ElementInterface part : getCircuit().getSelectedPartCopies()) {
            int index = 1;
            for (PointF point : part.getPins()) {
                if (point != null) {
                    pinsToRemove.add(new Pin(part, index));
                }
                index++;
            }
        }
        List<Set<Pin>> oldNets = getCircuit().getNetList();

        // Each net is removed and added back without the deleted parts' pins.
        for (Set<Pin> oldNet : oldNets) {
            TextUtil.check(getCircuit().removeNet(oldNet));
            Set<Pin> remainState = new HashSet<>(oldNet);

            oldNet.removeAll(pinsToRemove);
            remainState.removeAll(oldNet);
            getCircuit().getCircuit().addConnectionSet(oldNet);
        }

        // If any parts were commands, rebuild the netlist and refresh the simulated parts.
        boolean foundCommand = false;
        for (ElementInterface part : getCircuit().getSelectedPartCopies()) {
            if (part instanceof TextLabel) {
                SpiceSimulation node = (SpiceSimulation)
                        part.getNode();
                if (node.directiveText().startsWith(".")) {
                    foundCommand = true;
                }
            }
        }

        // Remove the selected parts from the circuit.
        for (ElementInterface part : getCircuit().getSelectedPartCopies()) {
            getCircuit().deselectPart(part);
            getCircuit().removePart(part);
        }

        if (foundCommand) {
            getCircuit().getCircuit().buildNetlist();
            activity.simulatorService.circuit.updateNetlist();
            for (ElementInterface part : getCircuit().getPagePartValues()) {
                if (part instanceof AbstractSimulatedPart) {
                    part.invalidateShape();
                    part.updateShape();
                }
            }
        }

        getCircuit().stopSimulation();
        refreshView();
        activity.simulatorService.markModified();
    }

    /**
     * Splits the selected net. With no wire chosen, the net is dropped and each probe or open
     * net-name symbol in it keeps only a net joining its own pins 1 and 2. With a wire chosen,
     * that wire is cut out and the remaining pins are regrouped by which end of the cut wire they
     * still reach.
     */
    public void connectNets() {
        // Make sure the selected net is valid.
        if (getCircuit().getSelectedIndex() == null) {
            return;
        }

        getCircuit().pushUndo();

        // The selected index must point at an existing net.
        PreconditionUtils.check(getCircuit().getSelectedIndex() <
                getCircuit().getNetList().size());

        Set<Pin> oldNet = getCircuit().getNetList().get(
                getCircuit().getSelectedIndex());

        TextUtil.check(getCircuit().removeNet(oldNet));

        if (getCircuit().getLastIndex() == null) {
            Set<ElementInterface> sockets = new HashSet<>();
            for (Pin pin : oldNet) {
                ElementInterface socket =
                        getCircuit().findPart(pin.getReferenceDesignator());
                if (socket instanceof ScopeProbe ||
                        (socket instanceof NetNameSymbol &&
                                ((NetElement) socket.getNode()).netState == NetElement.NetState.OPEN)) {
                    sockets.add(socket);
                }
            }

            for (ElementInterface socket : sockets) {
                Set<Pin> newNet = new HashSet<>();
                newNet.add(new Pin(socket, 1));
                newNet.add(new Pin(socket, 2));
                getCircuit().getCircuit().addConnectionSet(newNet);
            }
        } else {
            // Returns when the selected net has no routed paths cached; the net has already been
            // removed by then.
            if (getCircuit().getSelectedIndex() >=
                    getCircuit().cache.paths.size()) {
                return;
            }

            // Copies the list so removing the chosen wire does not alter the route cache.
            List<List<Point>> subnets =
                    new ArrayList<>(getCircuit().cache.paths.get(
                    getCircuit().getSelectedIndex()));

            if (getCircuit().getLastIndex() >= subnets.size()) {
                return;
            }

            List<Point> wire = subnets.get(getCircuit().getLastIndex());
            PreconditionUtils.check(wire.size() > 0);
            // intValue selects remove(int), removing by position; passing the Integer would call
            // remove(Object).
            subnets.remove(getCircuit().getLastIndex().intValue());
            // Maps each endpoint to the paths that start or end there, for the search from both
            // ends of the removed wire.
            Map<Point, Collection<List<Point>>> neighbors = WireTracer.indexByEndpoint(
                    subnets);

            Set<Point> firstNeighbors = new HashSet<>();

            collectConnected(wire.get(0), neighbors, firstNeighbors);

            Set<Point> secondNeighbors = new HashSet<>();
            collectConnected(wire.get(wire.size() - 1), neighbors,
                    secondNeighbors);

            Set<Pin> firstNet = new HashSet<>();
            Set<Pin> lastNet = new HashSet<>();
            for (Pin pin : oldNet) {
                PointF pinLocation = null;
                for (ElementInterface element : getCircuit().getPartCopies()) {
                    if (pin.isOnPart(element)) {
                        pinLocation = element.getPinPosition(pin.pinNumber);
                        break;
                    }
                }
                TextUtil.check(pinLocation != null);
                // Pin positions are snapped with a grid of 20 so they match the path points; a pin
                // reachable from neither end is dropped from both halves.
                if (firstNeighbors.contains(RouteWorker.toGridPoint(pinLocation,
                        20))) {
                    firstNet.add(pin);
                } else if (secondNeighbors.contains(
                        RouteWorker.toGridPoint(pinLocation, 20))) {
                    lastNet.add(pin);
                }
            }

            // A probe or open net-name symbol with one pin on each side keeps the two halves
            // joined, so they are merged back into one net.
            for (Pin pin : firstNet) {
                ElementInterface part =
                        getCircuit().findPart(pin.getReferenceDesignator());

                if ((part instanceof ScopeProbe ||
                        (part instanceof NetNameSymbol &&
                        ((NetElement) part.getNode()).netState == NetElement.NetState.OPEN)) &&
                        lastNet.contains(new Pin(part, pin.pinNumber == 1 ? 2 : 1))) {
                    firstNet.addAll(lastNet);
                    lastNet.clear();
                    break;
                }
            }

            // Only non-empty halves are added as nets.
            if (!firstNet.isEmpty()) {
                getCircuit().getCircuit().addConnectionSet(firstNet);
            }
            if (!lastNet.isEmpty()) {
                getCircuit().getCircuit().addConnectionSet(lastNet);
            }
        }

        getCircuit().setSelectedIndex(null);
        getCircuit().stopSimulation();
        refreshView();
        activity.simulatorService.markModified();
    }

    /**
     * Returns a new list: all selected copies when the touched part is in the selection, otherwise
     * a list holding only the touched part, which may be null.
     */
    public final List<ElementInterface> getSelectedParts() {
        boolean selected = getCircuit().getSelectedParts()
                .contains(nearestTouchedPart);
        List<ElementInterface> selectedCopies = new ArrayList<>();
        if (selected) {
            for (ElementInterface part : getCircuit().getSelectedPartCopies()) {
                selectedCopies.add(part);
            }
        } else {
            selectedCopies.add(nearestTouchedPart);
        }

        return selectedCopies;
    }

    /**
     * Copies the editor's parts at the touch grid offset and selects the copies in place of the
     * old selection. When the circuit has started, each copy gets a new designator, copies of the
     * same source sharing one model. Nets are rebuilt with pins remapped to the copies, models are
     * reset, and either the simulation restarts for the new devices or the wires are rerouted.
     */
    public void duplicateSelection() {
        if (getCircuit().getParts().isEmpty()) {
            return;
        }

        // Maps a source reference designator to its first copy, so later copies of it reuse that
        // copy's designator and model.
        Map<String, ElementInterface> modelMap = new HashMap<>();

        // Push an undo state.
        getCircuit().pushUndo();

        // Old copies are unselected.
        for (ElementInterface part : getCircuit().getSelectedParts()) {
            getCircuit().deselectPart(part);
        }

        // Snap the offset to the grid.
        int scale = Math.round(20);
        TextUtil.check(scale == 20);

        // Same integer-division offset as alignSelection, here added to each position.
        float qualifiedXPoint = Math.round(touchPoint.x) / scale * 5;
        float qualifiedYPoint = Math.round(touchPoint.y) / scale * 5;
        Set<CircuitElement> converters = new HashSet<>();
        Map<String, ElementInterface> partNetlistLines  = new LinkedHashMap<>();
        boolean hasDevice = false;
        for (ElementInterface part : getCircuit().getParts()) {
            PointF position = new PointF(
                    part.getPosition().x,
                    part.getPosition().y);
            position.x += qualifiedXPoint;
            position.y += qualifiedYPoint;

            // The source part is moved to the shifted position and then copied, so the copy starts
            // at the new place.
            part.translate(position.x, position.y);
            ElementInterface copy = part.createWithLabels(
                    Collections.singletonList(activity.simulatorService.circuit));
            hasDevice |= copy instanceof AbstractSimulatedPart;
            if (getCircuit().getCircuit().started) {
                // Give the copy a fresh designator; copies of the same part share one model.
                String prefix = copy.getModel().getType();
                // The first copy of a designator gets the model type followed by the circuit's
                // counter for that type; later copies of the same designator reuse it and its
                // model.
                ElementInterface elm = modelMap.get(copy.getNode().getReferenceDesignator());
                String designator;
                if (elm == null) {
                    designator = prefix + activity.simulatorService.circuit
                            .getCounter(prefix);
                    modelMap.put(copy.getNode().getReferenceDesignator(), copy);
                } else {
                    designator = elm.getNode()
                            .getReferenceDesignator();
                    copy.setModel(elm.getModel());
                }
                Part node = copy.getNode();
                // Keeps whatever followed the old designator; text "R1 10k" with old designator
                // "R1" and new "R7" becomes "R7 10k".
                copy.setValueText(designator + node.referenceDesignator.text.substring(
                        node.getReferenceDesignator().length()));
                copy.setNetlistLine(activity.simulatorService.circuit);
            }

            converters.add(copy.getModel());
            if (copy instanceof Labeled) {
                // A valid labeled model loads its parameters from the scope found in the circuit
                // for its model name.
                if (((ModelElement) copy.getNode()).isValid()) {
                    ModelElement model = (ModelElement) copy.getNode();
                    model.loadParameters(model.findScope(
                            getCircuit().getCircuit(),
                            model.getModelName()));
                }
            }

            // A new frame takes its properties from the first existing frame.
            if (copy instanceof FrameSymbol) {
                // The labeled loop stops at the first frame found on any layer; the reference
                // designator property is skipped so the copy keeps its own.
                layers:
                for (int i = 0;
                     i < activity.simulatorService.circuit.getLayerCount(); i++) {
                    for (ElementInterface elem :
                            activity.simulatorService.circuit.getPartMap(i).values()) {
                        if (elem instanceof FrameSymbol) {
                            for (ElementProperty elementProperty :
                                    elem.getNode()) {
                                if (elementProperty ==
                                        Part.referenceDesignatorProperty) {
                                    continue;
                                }
                                copy.setLabelProperty(elementProperty,
                                        elementProperty.readText(
                                                elem.getNode()));
                            }
                            break layers;
                        }
                    }
                }
            }
            copy.invalidateShape();
            copy.updateShape();
            // Keyed by the source part's label, so the net remapping below can find each pin's
            // copy.
            partNetlistLines.put(part.getLabel(), copy);
            getCircuit().addPart(copy);
            getCircuit().selectPart(copy);
            // A probe or open net-name symbol added while the editor has no nets gets a net
            // joining its own pins 1 and 2.
            if ((copy instanceof ScopeProbe ||
                    (copy instanceof NetNameSymbol &&
                    ((NetElement) copy.getNode()).netState == NetElement.NetState.OPEN)) &&
                    getCircuit().getNets().isEmpty()) {

                Set<Pin> connectionSet = new HashSet<>();
                Pin pin1 = new Pin(copy, 1);
                Pin pin2 = new Pin(copy, 2);
                connectionSet.add(pin1);
                connectionSet.add(pin2);
                getCircuit().getCircuit().addConnectionSet(connectionSet);
            }
        }

        // Every pin must belong to a duplicated part; probes and open net names also bring both of
        // their own pins into the new net.
        for (Set<Pin> net : getCircuit().getNets()) {
            Set<Pin> newNet = new HashSet<>();
            for (Pin oldPin : net) {
                ElementInterface replacement =
                        partNetlistLines.get(oldPin.getReferenceDesignator());
                TextUtil.check(replacement != null);
                newNet.add(new Pin(replacement, oldPin.pinNumber));
                if (replacement instanceof ScopeProbe ||
                        (replacement instanceof NetNameSymbol &&
                                ((NetElement) replacement.getNode()).netState == NetElement.NetState.OPEN)) {
                    newNet.add(new Pin(replacement, 1));
                    newNet.add(new Pin(replacement, 2));
                }
            }
            getCircuit().getCircuit().addConnectionSet(newNet);
        }

        activity.simulatorService.circuit.refreshLayers();

        // Each copy's model is rotated and deselected; network ports get a step of one over the
        // sample rate, so 48000 gives about 0.0000208, and a SimulationError becomes an
        // AssertionError.
        for (CircuitElement converter : converters) {
            converter.rotate();
            try {
                if (converter instanceof NetworkPort) {
                    NetworkPort cnv = (NetworkPort) converter;
                    converter.setScale2(1.0 / activity.simulatorService.getSampleRate());
                }
            } catch (SimulationError e) {
                throw new AssertionError();
            }
            converter.deselect();
        }

        boolean foundCommand = false;
        for (ElementInterface part : getCircuit().getParts()) {
            if (part instanceof TextLabel) {
                SpiceSimulation node = (SpiceSimulation)
                        part.getNode();
                if (node.directiveText().startsWith(".")) {
                    foundCommand = true;
                }
            }
        }

        // Same command check and rebuild as commitMove, over all of the editor's parts.
        if (foundCommand) {
            getCircuit().getCircuit().buildNetlist();
            activity.simulatorService.circuit.updateNetlist();

            for (ElementInterface part : getCircuit().getPagePartValues()) {
                if (part instanceof AbstractSimulatedPart) {
                    part.invalidateShape();
                    part.updateShape();
                }
            }
        }

        getCircuit().stopSimulation();
        getCircuit().setRunning(true);

        // When any copy is a simulated part, the simulation restarts for the instance names of
        // those copies with a no-op callback, and refreshView is not called here.
        if (hasDevice) {
            Set<String> deviceIds = new HashSet<>();
            Set<ElementInterface> newParts = new HashSet<>(partNetlistLines.values());
            for (ElementInterface part : newParts) {
                if (part instanceof AbstractSimulatedPart) {
                    deviceIds.add(((SubcircuitElement) part.getNode())
                            .instanceName);
                }
            }

            activity.restartSimulation(activity.simulatorService.circuit,
                deviceIds, false, new Runnable() {
                @Override
                public void run() {
                }
            });

        } else {
            refreshView();
        }
    }

    /**
     * @param start starting point on graph
     * @param neighbors graph of pieces
     * @param endpoints place to collect result of search, if not already in it
     */
    public static void collectConnected(Point start,
                                        Map<Point, Collection<List<Point>>> neighbors, Set<Point> endpoints) {
        // Depth-first search: the endpoints set doubles as the visited set, so cycles end; with
        // paths A-B and B-C, starting at A collects {A, B, C}. The recursion depth grows with the
        // length of a chain.
        endpoints.add(start);
        if (neighbors.get(start) == null) {
            return;
        }

        for (List<Point> neighborPath : neighbors.get(start)) {
            // Find the other endpoint of the connected path.
            int jump;
            // The path may list the point at either end; the other end is its last or first
            // element, and a path listing it at neither end fails the assertion.
            if (neighborPath.get(0).equals(start)) {
                jump = neighborPath.size() - 1;
            } else if (neighborPath.get(neighborPath.size() - 1).equals(start)) {
                jump = 0;
            } else {
                throw new AssertionError();
            }

            // Recurse.
            Point newStart = neighborPath.get(jump);
            if (!endpoints.contains(newStart)) {
                collectConnected(newStart, neighbors, endpoints);
            }
        }
    }

    /**
     * Uses the same 20 world units per findWidth unit as the pan limit in onScroll.
     */
    public static float gridWidth(Collection<ElementInterface> parts) {
        // A findWidth of 10 gives 201.
        return CircuitState.findWidth(parts) * 5 * 4.0F + 1.0F;
    }

    /**
     * Height counterpart, using findHeight with the same factor and extra unit.
     */
    public static float gridHeight(Collection<ElementInterface> parts) {
        return CircuitState.findHeight(parts) * 5 * 4.0F + 1.0F;
    }

    /**
     * @param circuitView View to be queried
     * @return Circuit editor currently under the view
     */
    public static CircuitEditor circuitOf(CircuitView circuitView) {
        // Lets static callers reach the private editor accessor.
        return circuitView.getCircuit();
    }
}
