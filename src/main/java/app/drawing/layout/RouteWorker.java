/*
 * Turns circuit elements from the editor into grid-based routing inputs on a 20-unit grid. Element
 * bounds become obstacle rects, each net's pins become a set of grid points, and probe elements
 * and open net-name elements become two-way wire pairs. SchematicProblem does all of this in its
 * constructor and stops with a RoutingException when a pin's position cannot be found. Its
 * collections have the shapes that RouteGrid's constructor takes, and the class also holds a
 * worker thread that awaitWorker joins.
 */
package app.drawing.layout;

import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import app.tasks.TextUtil;
import app.circuit.editor.CircuitEditor;
import app.circuit.editor.CircuitState;
import app.circuit.editor.Pin;
import circuit.element.NetElement;
import app.circuit.parts.ElementInterface;
import app.circuit.parts.NetNameSymbol;
import app.circuit.parts.ScopeProbe;
import app.circuit.view.CircuitView;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RouteWorker {

    public Thread worker;
    public boolean finished;

    public RouteWorker(FullscreenActivity app) {
        worker = new Thread();
    }

    /**
     * Converts a bounds rect to grid cells, shrunk by half a cell and widened by the margin.
     */
    public static Rect toGridRect(RectF r, float grid) {
        // With grid 20 the offset is 10: left 100 gives (100 - 8.933333 + 10) / 20 ≈ 5.05, rounded
        // to 5, and right 200 gives (200 + 8.933333 - 10) / 20 ≈ 9.95, rounded to 10.
        float offset = grid / 2;
        return new Rect(Math.round((r.left - 8.933333F + offset) / grid),
                Math.round((r.top - 8.933333F + offset) / grid),
                Math.round((r.right + 8.933333F - offset) / grid),
                Math.round((r.bottom + 8.933333F - offset) / grid));
    }

    public static Point toGridPoint(PointF p, float grid) {
        // Math.round rounds halves up: (130, 49) with grid 20 gives 6.5 → 7 and 2.45 → 2, so the
        // point is (7, 2).
        return new Point(Math.round(p.x / grid), Math.round(p.y / grid));
    }

    public void awaitWorker() {
        try {
            worker.join();
        } catch (InterruptedException e) {
            // An interrupt while waiting becomes an unchecked AssertionError rather than a checked
            // exception.
            throw new AssertionError();
        }
    }

    public static class RoutingException extends Exception {
        public RoutingException(WireRouteTask solver) {
            super();
        }
    }

    // problem generator class
    public static class SchematicProblem {
        /**
         * One set per net group, in netGroups order; pins that round to the same cell collapse
         * into one point.
         */
        public Collection<Set<Point>> netPoints = new ArrayList<>();
        /**
         * allPoints takes every non-null pin point of every element; terminals leaves out the pins
         * of probes and open net names.
         */
        public Collection<Point> allPoints = new HashSet<>(), terminals = new HashSet<>();
        public Collection<Rect> obstacles = new ArrayList<>();
        /**
         * Each pair is stored in both directions, so either end finds the other.
         */
        public Map<Point, Point> wirePairs = new HashMap<>();
        /**
         * Pins from different nets that round to the same cell share one list.
         */
        public Map<Point, List<Pin>> pinsAt = new HashMap<>();
        public CircuitEditor schematic;
        public CircuitView layout;
        public List<Set<Pin>> netGroups;
        public Map<String, ElementInterface> elements;
        // summary counts
        public int pageWidth, segmentCount, pageHeight;

        public SchematicProblem(CircuitEditor schematicView,
                         Map<String, ElementInterface> elements,
                         List<Set<Pin>> netGroups,
                         CircuitView netView,
                         Paint paint)
                throws RoutingException {
            this.schematic = schematicView;
            this.layout = netView;
            this.netGroups = netGroups;
            this.elements = elements;
            // generate bounds
            for (ElementInterface element : elements.values()) {
                TextUtil.check(element.getBounds() != null);
                // sub bounds
                for (RectF r : element.getSubBounds()) {
                    if (r == null) continue;
                    // convert RectF to Rect
                    obstacles.add(toGridRect(r, 20.0F));
                }
                // main bounds
                RectF r = element.getBounds();
                if (r != null) {
                    // convert
                    obstacles.add(toGridRect(r, 20.0F));
                }
            }
            // close boundaries
            for (Rect r : obstacles) {
                // toGridRect rounds right and bottom to the last covered cell; adding one makes
                // them exclusive, as Rect expects, so (5,5,10,10) becomes (5,5,11,11).
                r.set(r.left, r.top, r.right + 1, r.bottom + 1);
            }
            // group points by net
            for (Collection<Pin> netGroup : netGroups) {
                Set<Point> grid = new HashSet<>();
                for (Pin pin : netGroup) {
                    PointF pin_xy = null;
                    // Every element is checked, so the position comes from the last element, in
                    // iteration order, that the pin is on.
                    for (ElementInterface e : elements.values()) {
                        if (!pin.isOnPart(e))
                            continue;
                        // get the position
                        pin_xy = e.getPinPosition(pin.pinNumber);
                    }
                    // convert pin to Point
                    if (pin_xy == null) {
                        // When no element carries the pin, the editor selects its part, a message
                        // is shown and construction stops.
                        SimulatorService.instance.editor.selectPart(SimulatorService.instance.editor.findPart(pin.getReferenceDesignator()));
                        SimulatorService.showMessage("Cannot route schematic due to " + pin);
                        throw new RoutingException(null);
                    }
                    Point small = toGridPoint(pin_xy, 20.0F);
                    List<Pin> pins = pinsAt.get(small);
                    if (pins == null) {
                        pins = new ArrayList<>();
                        pinsAt.put(small, pins);
                    }
                    pins.add(pin);

                    grid.add(small);
                }
                netPoints.add(grid);
            }
            // find all wire segments
            for (ElementInterface e : elements.values()) {
                List<PointF> pins = e.getPins();
                // A ScopeProbe always counts as a wire; a NetNameSymbol counts only when its
                // node's net state is OPEN.
                boolean isWire = e instanceof ScopeProbe;
                boolean isNetName = (e instanceof NetNameSymbol)
                        && ((NetElement) e.getNode())
                        .netState == NetElement.NetState.OPEN;
                if (isWire || isNetName) {
                    // The first two pins become the pair's ends, so these elements must have at
                    // least two pins.
                    Point p0 = toGridPoint(pins.get(0), 20.0F);
                    Point p1 = toGridPoint(pins.get(1), 20.0F);
                    wirePairs.put(p0, p1);
                    wirePairs.put(p1, p0);
                }
                // add all endpoints
                for (PointF pin : pins) {
                    if (pin == null) continue;
                    Point p = toGridPoint(pin, 20.0F);
                    allPoints.add(p);
                    if (isWire || (isNetName && ((NetElement) e.getNode())
                            .netState == NetElement.NetState.OPEN))
                        continue;
                    // otherwise it is a terminal
                    terminals.add(p);
                }
            }
            // get summary
            segmentCount = CircuitState.findTextHeight(elements.values());
            pageWidth = CircuitState.findWidth(elements.values());
            pageHeight = CircuitState.findHeight(elements.values());
        }
    }
}
